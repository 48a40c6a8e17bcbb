/*
 * Session-scoped JSF bean that drives a PrimeFaces tree of question categories and the question
 * list of the selected category. init builds the root node from data's root category, and
 * selectNode keeps selNode, the expanded ancestors and the shown question in step; most actions
 * then read the selected Category through getSelCatFromNode or getSelCat. Nearly every editing
 * action first calls saveQuestion, which lets moodleWeb store the open question and, if that
 * fails, hands the action back to moodleWeb by name and stops it. Changes are written through
 * data.save, question counts are adjusted with data.changeQuestionCount, and the client is
 * refreshed through updateQuestionFields or PrimeFaces scripts. A second group of methods loads
 * Dorreza, Gegenstand and Kompetenz lists with JPQL queries so Kompetenzen can be assigned to
 * categories.
 */
package melnoRa.neu;

import daten.database.Category;
import daten.database.Encoding;
import daten.database.Gegenstand;
import daten.database.Kompetenz;
import daten.database.Dorreza;
import daten.database.Level;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.Schulstufen;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.UserRights;
import daten.database.UserRightsModes;
import daten.tools.Cmd;
import daten.tools.Conf;
import daten.tools.Tools;
import daten.tools.Variable;
import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLfile;
import daten.tools.xml.XMLfileLTO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import letto.Import;
import letto.TestHandler;
import letto.components.Msg;
import letto.login.Login;

import melnoRa.CopyObject;
import melnoRa.LettoWeb;
import melnoRa.dialoge.ConfigBean;

import org.eclipse.persistence.indirection.IndirectList;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * Registered under the EL name tree; session scope keeps selNode, selectedQuestions and the
 * Kompetenz selections between requests, which is why the class implements Serializable.
 */
@Named("tree")
@SessionScoped
public class Tree implements Serializable {

   private static final long serialVersionUID = 1L;


   @Inject
   private Data data; // Datenbasis
   @Inject
   private ConfigBean conf;
   @Inject
   private Login login;
   @Inject
   private TestHandler testHandler;
   @Inject
   private Toolbar tb;
   @Inject
   private TestTree testtree;
   /**
    * Self-reference that many methods use in place of this; init assigns it again.
    */
   private Tree tree = this;

   /**
    * Used for the JPQL searches, for keepStoredScripts during imports and, together with utx, for
    * deleting questions.
    */
   @PersistenceContext
   private EntityManager em;

   /**
    * Bean-managed transaction that wraps the merge and remove of each question in delQuestion.
    */
   @Resource
   private UserTransaction utx;

   
   /**
    * Root of the PrimeFaces tree model; it is always a CategoryTreeNode, which findNode relies on
    * when it casts root.
    */
   private TreeNode root; //von Primefaces
   /**
    * Currently selected category node; while it is null, getSelCat and getSelCatFromNode return
    * null.
    */
   private CategoryTreeNode selNode;
   /**
    * Questions selected in the question list; selQuestion and setQuestionInList replace it with a
    * one-element array, and many methods treat element 0 as the current question.
    */
   private Question[] selectedQuestions;
   /**
    * Insert rights of the user on the selected category, set only through setRechte and read by
    * isQuestionEnabled.
    */
   private UserRights rechte;
   /**
    * Working category for the single-Kompetenz dialog; loadSingleKompetenzen fills it and
    * onSingleKompetenzOK copies its Komp and Level to the selected category.
    */
   private Category tempCat;
   
   /**
    * One-shot flag: when set, the next onCategorySelect or onQuestionSelect clears it and returns
    * without doing anything else.
    */
   private boolean externChanged=false;
   /**
    * Holds the node last passed to selectNode.
    */
   CategoryTreeNode oldNode;

   /**
    * Name typed in for inserting or renaming a category; insUserCategory overwrites it with the
    * user name in lower case.
    */
   private String categName;
   /**
    * Categories read by importCategory and waiting for importCategoriesToDB, which sets the field
    * to null once they are inserted.
    */
   private List<Category> impCategories;
   /**
    * The value -2 makes importQuestion append at the end instead of inserting at the first
    * selected question.
    */
   private int importPos=-1;
   /**
    * When true, importCategoriesToDB merges the imported questions and subcategories into the
    * selected category instead of adding the imported category as a new child.
    */
   private boolean importWithoutNewFolder=false;
   
   @Inject
   private LettoWeb moodleWeb;
   
   /**
    * Kompetenz choices for the selected category; loadKompetenzForCat moves the ones already
    * assigned to the front.
    */
   private List<Kompetenz> kompetenzen;
   /**
    * Kompetenzen chosen in the dialog; onKompetenzOK writes this list to the category.
    */
   private List<Kompetenz> selKompetenzen=new ArrayList<>();
   /**
    * Optional Schulstufe filter for searchKompetenzen; null means no filter.
    */
   private Schulstufen selSchulstufe;
   /**
    * Optional semester filter; 0 means no filter.
    */
   private int selSemester;
   private List<Gegenstand> gegenstaende;
   private Gegenstand selGegenstand;
   private List<Dorreza> lehrplaene;
   private Dorreza selDorreza;
   /**
    * Base category for which loadGegenstaende last picked selGegenstand; when the base category
    * changes, a new pick is forced.
    */
   private Category lastSelBasisCategory;

   /**
    * Test groups filled by loadTests that contain any selected question.
    */
   List<TestGruppe> tests=new ArrayList<>();
   /**
    * Group chosen by the user for showTestGruppe.
    */
   TestGruppe selTestGruppe;

   
   /**
    * Stores the rights and pushes the resulting editor state to the client at once as
    * enableEditor(true) or enableEditor(false), so browser and isQuestionEnabled agree.
    */
   public void setRechte(UserRights r) {
      rechte=r;
      boolean en=isQuestionEnabled(); 
      PrimeFaces.current().executeScript("enableEditor("+en+");");
   }
   
   /**
    * Checks in order: no question in moodleWeb disables, a test node enables, known rights decide,
    * and only when no rights are set does a question held by testHandler enable the editor.
    */
   public boolean isQuestionEnabled() {
      if (moodleWeb.getQ()==null) return false; //ohne Frage Editor immer deaktiv
      if (data.isTestNode()) return true; //im Test immer erlaubt 
      if (rechte!=null)  return rechte.isEditable();
     
      
      return testHandler.getQ()!=null;// Zuweiseungsmodus
   }
   
   @PostConstruct
   public void init() {
   
      // Builds the whole node tree from data's root; moveCategory calls init again to rebuild it
      // after a move.
      root = new CategoryTreeNode(data.getRoot(),data, null);
      String selPath = (String) conf.get("lastSelectedCategory");
      Category c = data.getCategory(selPath);
      // Restores the category stored under lastSelectedCategory and shows its first question.
      selectNode(c,0);
      setRechte(c.checkRights(login.getUser(), null, UserRightsModes.Insert, null));
      tree=this;
   }
    
    /**
     * Resolves a category to its node by path and falls back to the deepest existing ancestor.
     */
    private CategoryTreeNode findNode(Category c) {
       return findNode(c.getCategoryPath(), true);
    }
   
    public boolean isTestNode() {
       return data.isTestNode();
    }
    
   /**
    * Walks from root one path segment at a time, e.g. "a/b/c" looks for a, then b under a, then c
    * under b. If c is missing, parentIfNotFound returns the node of a/b, otherwise null; a null or
    * empty path returns root.
    */
   private CategoryTreeNode findNode(String path, boolean parentIfNotFound) {
      CategoryTreeNode cat = (CategoryTreeNode) root;
      if (path == null || path.isEmpty())
         return cat;
      String[] parts = path.split("/");
      for (String name : parts) {
         CategoryTreeNode catChild = cat.findChild(name);
         if (catChild == null) {
            if (parentIfNotFound)
               return cat;
            else
               return null;
         }
         cat = catChild;
      }
      return cat;

   }

   /**
    * Reloads the drop node and the dragged node's parent from the model so the tree shows the
    * stored layout again, then reselects the dragged category under its parent.
    */
   private void resetDragOperation(CategoryTreeNode drag, CategoryTreeNode drop) {
      drop.reload();
      CategoryTreeNode n = findNode(drag.getCatPath(), true);
      n.reload();
      selectNode(n.findChild(drag.getName()),0);

   }

   /**
    * Refreshes the node of c's parent; any exception, such as from a null category, is swallowed
    * so the call never fails.
    */
   public void reloadParent(Category c) {
      try {
      CategoryTreeNode n = findNode(c.getParent());
      n.reload();
      }catch(Exception e) {}
     
   }
   
   /**
    * Each rejected case resets the drag and returns; only a non-root category the user may change,
    * dropped onto a category the user may change, becomes a real move.
    */
   public void onDragDrop(TreeDragDropEvent event) {
      CategoryTreeNode dragNode = (CategoryTreeNode) event.getDragNode();
      CategoryTreeNode dropNode = (CategoryTreeNode) event.getDropNode();

      Category dragged = dragNode.getDragData();
      Category dropped = (Category) dropNode.getData();
      
      if (dragged==null || dropped==null) {
         resetDragOperation(dragNode, dropNode);
         return;
      }
     
      // die Rootkategorie darf nicht verschoben werden
      if (dragged.getParent()==null) {
         resetDragOperation(dragNode, dropNode);
         return;
      }
      //darf eine Kategorie verschoben werden?
      if (!checkInsCateg("Sie haben nicht die Berechtigung zum Verschieben dieser Kategorie!",dragged)) {
         resetDragOperation(dragNode, dropNode);
         return;
      }
     //darf eine Kategorie in eine Kategorie eingefügt werden?
      if (!checkInsCateg("Sie haben nicht die Berechtigung zum Einfügen/Ändern in dieser Kategorie!",dropped)) {
         resetDragOperation(dragNode, dropNode);
         return;
      }
      // es sollen andere Kategorien verschoben werden
      if (dragged.getParent() != null && dropped!=null && dragged!=null) {
         // Looks up target, old parent and moved category in data by path; moveCategory does
         // nothing if any of them is null.
         Category to = data.getCategory(dropped.getPath());
         Category from=data.getCategory(dragged.getParentPath());
         Category copy=data.getCategory(dragged.getPath());
         
         // The drag is undone on the client first; moveCategory then changes the model, saves,
         // rebuilds the tree through init and selects the moved category.
         resetDragOperation(dragNode, dropNode);
         moveCategory(to, from, copy, event.getDropIndex()); 
      }else {
         resetDragOperation(dragNode, dropNode);
      }
      
   }

   /**
    * Runs after the user picks a node; if the open question cannot be saved, the selection is
    * handed to saveQuestion's retry and stops here.
    */
   public void onCategorySelect() {
      if (!saveQuestion("onCategorySelect"))return;
      data.setSelTree(Data.SelTree.Kategorie);
      if (externChanged) {externChanged=false;return;}
      
      // Reloads the category through data so the node and its question list match the stored state
      // before it is reselected.
      Category c = getSelCatFromNode(true);
      
      CategoryTreeNode n = findNode(c.getPath(), true);
      if (n != null) {
         n.reload();
         selectNode(n,0);
      }
     
      // Saves the path in the user's config so init can restore the same selection in the next
      // session.
      storeCategoryPath(c);
      // Rights are re-evaluated for each new category, which also switches the client editor on or
      // off.
      setRechte(c.checkRights(login.getUser(),null, UserRightsModes.Insert, null));
     
      tb.setSelection("tree", c);
      moodleWeb.updateQuestionFields("questionListForm,tree");
      
   }

   
   private void storeCategoryPath(Category c) {
     conf.set("lastSelectedCategory", c.getCategoryPath(), login.getUser());
    
   }

   
   public void onNodeSelect(NodeSelectEvent event) {
      // Only writes the text of the selected node's data to standard output.
      String node = event.getTreeNode().getData().toString();
      System.out.println(node);
   }
   
   
   public void onNodeExpand(NodeExpandEvent event) {
      // Records the expanded state in the server-side model so the node stays open when the tree
      // is rendered again.
      DefaultTreeNode node = (DefaultTreeNode) event.getTreeNode();
      node.setExpanded(true);
   }


   public void onNodeCollapse(NodeCollapseEvent event) {
      event.getTreeNode().setExpanded(false);
   }

   public void selectNode(Category c) {
	  selectNode(c,0);  
   }
   
   public void selectNode(Category c, int qPos) {
	  // Ignores null; a category not in the tree selects its nearest existing ancestor because
	  // findNode is called with parentIfNotFound.
	  if (c==null) return;
      CategoryTreeNode n = findNode(c.getCategoryPath(), true);
      selectNode(n,qPos);
   }  

   public void selectNodeQuestion(Category c, Question q) {
	  if (c==null) return;
      // If q is not in c, indexOf gives -1 and selQuestion keeps the current question selection
      // unless c has no questions.
      int pos = c.getQuestions().indexOf(q);
      selectNode(c,pos);
  }  
  
  
   /**
    * Deselects the old node, selects the new one, then shows the question at qPos and asks the
    * client to scroll to it.
    */
   private void selectNode(TreeNode sel,int qPos) {
      if (sel == null)
         return;
      if (selNode != null)
         selNode.setSelected(false);
      selNode = (CategoryTreeNode) sel;
      oldNode=selNode;
      sel.setSelected(true);
      //alle übergeordneten Knoten aufklappen und deselektieren
      while ((sel = sel.getParent()) != null) {
         sel.setExpanded(true);
         sel.setSelected(false);
      }
      data.setSelTree(Data.SelTree.Kategorie);
      selQuestion(qPos);
      PrimeFaces.current().executeScript("scroll()");
   }

   /**
    * Wraps the selected category's findEinheitenKorrText in a Variable, or an empty Variable when
    * nothing is selected.
    */
   public Variable getVariable() {
      Category c = getSelCat();
      if (c == null)
         return new Variable("");
      return new Variable(c.findEinheitenKorrText());
   }
   
   /**
    * Shared permission check for category operations: a missing category fails with a message, and
    * deeper categories need editable Insert rights, with msg shown on refusal unless it is null or
    * empty.
    */
   private boolean  checkInsCateg(String msg,Category selCat) {
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return false;
      }
      // darf eine Kategorie auf diesem Level eigefügt werden?
      if (selCat.getCategoryPath().split("/").length < 2) {
         if (login.getUser().getIsAdmin()) return true;
         Msg.err("Achtung","Einfügen / Ändern in einer Basiskategorie ist nicht möglich!");
         return false;
      }
      //keine Rechte
      UserRights r = selCat.checkRights(login.getUser(),null, UserRightsModes.Insert, null);
      if (!r.isEditable()) {
         if (msg!=null && !msg.isEmpty()) Msg.err("Achtung: "+msg,"");
         return false;
      }
      return true;
   }
   
   /**
    * Returns "dblclick" when the user has Change rights on the selected category, reloaded through
    * data, otherwise an empty string.
    */
   public String checkEdit(Category c) {
      Category selCat = getSelCatFromNode(true);
      UserRights r = selCat.checkRights(login.getUser(),null, UserRightsModes.Change, null);
      return r.isEditable()?"dblclick":"";
   }
   
   /**
    * Variant that redraws after saving.
    */
   public boolean saveQuestion(String callFunction,Object...params) {
      return saveQuestion(true,callFunction,params);
   }
   
   /**
    * Returns true when moodleWeb could store the open question. Otherwise moodleWeb.callFunction
    * receives this bean, the caller's method name and its arguments, e.g. "moveQuestions" with pos
    * and questions, and false tells the caller to stop.
    */
   public boolean saveQuestion(boolean redraw,String callFunction,Object...params) {
      CategoryTreeNode restore=selNode;
      if (!moodleWeb.saveQuestion(redraw)) {
         moodleWeb.callFunction(this,callFunction,params);
         return false;
      }
      return true;
   }
    
   /**
    * Inserts categName as a normal child of the selected category.
    */
   public void insertCategory() {
     
      insertCat(false,categName);
   }
   
   /**
    * Same as insertCategory, but the new category is marked global.
    */
   public void insertGlobalCategory() {
      insertCat(true,categName);
   }

   /**
    * Checks in order that the open question is saved, the parent exists, rights allow insertion,
    * the name is unused and not blank; each refusal shows a message and refreshes list and tree.
    */
   private void insertCat(boolean global, String categ) {
      
      if (!saveQuestion("insertCategory"))return;
      Category parent = getSelCatFromNode(true);
      if (parent == null) {
         Msg.err("Die Einfügekategorie konnte nicht gefunden werden!","");
         moodleWeb.updateQuestionFields("questionListForm,tree");
         return;
      }
        
      if (!checkInsCateg("Sie haben nicht die Berechtigung zum Einfügen in dieser Kategorie!", parent)) {
         moodleWeb.updateQuestionFields("questionListForm,tree");
         return;
      }
      
      // Prüfen ob die Kategorie schon existiert
      if (parent.findSubCategory(categ) != null) {
         Msg.warn("Diese Kategorie besteht bereits und kann damit nicht mehr eingefügt werden!", "");
         moodleWeb.updateQuestionFields("questionListForm,tree");
         return;
      }
      
      // Auf leere Kategorenamen prüfen
      if (categ != null && categ.trim().equals("")) {
         Msg.err("Es kann keine namenlose Kategorie eingefügt werden!", "");
         moodleWeb.updateQuestionFields("questionListForm,tree");
         return;
      }
      
      // A slash would split the path that findNode walks, so every slash becomes a dash, e.g.
      // "A/B" is stored as "A-B".
      if (categ.contains("/")) {
         categ = categ.replaceAll("\\/", "-");
         Msg.info("Im Kategorienamen können keine Schrägstriche verwendet werden!","Alle / wurden durch - ersetzt.");
      }
      
      // addCategory links the new category into the model and reloads selNode; data.save then
      // persists it before the new node is selected.
      CategoryTreeNode newNode = addCategory(categ, global);
      
      data.save("Fehler beim Einfügen der Kategorie","");
     
      
      selNode.setSelected(false);
      selectNode(newNode,0);
      moodleWeb.updateQuestionFields("questionListForm,tree");
      
   }
   
   /**
    * Puts the selected category on data's clipboard as a cut, together with its parent node;
    * moveClipToCategory consumes it later.
    */
   public void cutCategory() {
      
      Category selCat = getSelCatFromNode(true);
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      if (!checkInsCateg("Sie haben nicht die Berechtigung zum Kopieren aus dieser Kategorie!", selCat))return;
      data.setCopyObject(new CopyObject((CategoryTreeNode) selNode.getParent(), selCat, true));    
      
   }
   
   /**
    * Pastes the clipboard into the selected category: Question arrays go to moveQuestions at
    * position 0, TestFrage arrays are mapped to their questions first, and a Category is moved by
    * moveCategory to the end of the target's children.
    */
   public void moveClipToCategory() {
      
      if (!saveQuestion("moveClipToCategory"))return;
      
      Category selCat = getSelCatFromNode(true);
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      if (!checkInsCateg("Sie haben nicht die Berechtigung zum Einfügen/Ändern in dieser Kategorie!",selCat)) return;
          
      CopyObject copyObject = data.getCopyObject();
      if (copyObject==null) return;
      Object obj=copyObject.getCopyObject();
      
      if (obj instanceof Question[]) {
         moveQuestions(0,(Question[]) obj);
         return;
      }
      if (obj instanceof TestFrage[]) {
         TestFrage[] tf=(TestFrage[])obj;
         Question[] questions=new Question[tf.length];
         int i=0;
         for (TestFrage frage:tf) {
            questions[i++]=frage.getQuestion();
         }
         moveQuestions(0,questions);
         return;
      }

      if (obj instanceof Category) {
  
         Category c=(Category)obj;
         Category to=data.getCategory(getSelCat().getPath());
         Category from=data.getCategory(c.getParentPath());
         Category copy=data.getCategory(c.getPath());
         moveCategory(to, from, copy,-1);
         return;
      }
   }
   
   /**
    * Detaches copy from from and inserts it into to at pos when pos is a valid index, otherwise
    * appends; with three children, pos 1 inserts it as second while pos -1 or 5 appends. Then it
    * saves, rebuilds the tree and selects the moved category.
    */
   private void moveCategory(Category to,Category from,Category copy,int pos) {
      if (from==null || to==null || copy==null) return;
      
      from.getCategories().remove(copy);
      if (pos>=0 && pos<to.getCategories().size()) {
         to.getCategories().add(pos,copy);
      }else {
         to.getCategories().add(copy);
      }
      copy.setParent(to);
      data.save("","");
      tree.init();
      selectNode(copy);
      moodleWeb.updateQuestionFields("questionListForm,tree");
   }
   
   
   /**
    * Inserts the questions into the selected category starting at pos. A question not yet there is
    * moved when the clipboard holds a cut from a category node, with the source count lowered, and
    * cloned otherwise. A question already present is cloned as "… Kopie" if it is the only one,
    * else its name is collected for one error message.
    */
   public void moveQuestions(Integer pos,Question[] questions) {
      
      if (!saveQuestion("moveQuestions",pos,questions))return;
      StringBuilder msgString = new StringBuilder();
      Category selCat = getSelCatFromNode(true);
      CopyObject copyObject = data.getCopyObject();
      TreeNode delNode=copyObject.getFrom();
      Category delFromCat = delNode!=null?(Category)delNode.getData():null;
      // A negative pos counts as 0; x advances after each insert so the pasted questions keep
      // their order, e.g. pos 2 with three questions fills slots 2, 3 and 4.
      int x=(pos>=0?pos:0);
      
      for (Question qn:questions) {
         if (!selCat.getQuestions().contains(qn)) {
            if (copyObject.isCut() && delFromCat!=null) {
               // Frage wurde vorher ausgeschnitten
               // kommt aus demselben Tree
               if (delNode instanceof CategoryTreeNode) {
                  delFromCat.getQuestions().remove(qn);
                  data.changeQuestionCount(delFromCat.getCategoryPath(),-1,true);
               }else {
                  boolean isTestTree=delNode instanceof TestTreeNode;
               }
            }else {
               // Copy and paste inserts a clone and leaves the original in its own category.
               qn=qn.clone();
            }
            selCat.getQuestions().add(x++, qn);
            qn.setCategory(selCat);
            // The false argument goes to setKompetenzenToCategory; onSingleKompetenzOK passes the
            // same flag under the name deleteExisting.
            qn.setKompetenzenToCategory(selCat, false);
            data.changeQuestionCount(selCat.getCategoryPath(),1,true);
         }else {
            if (questions.length==1) {
               Question qClone = questions[0].clone();
               qClone.setName(qClone.getName()+" Kopie");
               qClone.setKompetenzenToCategory(selCat, false);
               // ++x places the copy one slot after the current insert position.
               selCat.getQuestions().add(++x,qClone);
               data.changeQuestionCount(selNode.getCategoryPath(),1,true);
             }else {
                if (msgString.length()>0) msgString.append(", ");
                msgString.append(qn.getName());
             }
         }
      }
      data.save("","");
      // Only a cut from a category node changes the source, so only then is that node reloaded.
      if (delNode!=null && copyObject.isCut() && delNode instanceof CategoryTreeNode)((CategoryTreeNode)delNode).reload();
      
      if (msgString.length()>0) Msg.err("Diese Fragen existieren schon in dieser Kategorie: \n"+msgString.toString(),"");
   
      moodleWeb.updateQuestionFields("questionListForm");
   }

   /**
    * Appends newCat to the selected category as it is, reloads selNode and returns the child node
    * found by the new name; saving is left to the caller.
    */
   private CategoryTreeNode addCategory(Category newCat) {
      Category selCat = getSelCatFromNode(false);
      selCat.getCategories().add(newCat);
      newCat.setParent(selCat);
      selNode.reload();
      return selNode.findChild(newCat.getName());

   }

   /**
    * Creates a category with the given name and global flag and hangs it under the selected
    * category.
    */
   private CategoryTreeNode addCategory(String name, boolean global) {
      Category newCat = new Category();
      newCat.setName(name);
      newCat.setGlobalCategory(global);

      return addCategory(newCat);
   }

   /**
    * Creates a child named after the user in lower case, e.g. user "Huber" gets "huber", unless a
    * subcategory of that name already exists.
    */
   public void insUserCategory() {
      if (!saveQuestion("insertCategory"))return;
      Category parent = getSelCatFromNode(true);
      if (parent == null) {
         Msg.err("Die Einfügekategorie konnte nicht gefunden werden!","");
         return;
      }
      categName=login.getUser().getName().toLowerCase();
        
      // Prüfen ob die Kategorie schon existiert
      if (parent.findSubCategory(categName) != null) {
         Msg.err("Diese Kategorie besteht bereits und kann damit nicht mehr eingefügt werden!", "");
         return;
      }
      
      // Auf leere Kategorenamen prüfen
      if (categName != null && categName.trim().equals("")) {
         Msg.err("Es kann keine namenlose Kategorie eingefügt werden!", "");
         return;
      }
      CategoryTreeNode newNode = addCategory(categName, false);
      data.save("Fehler beim Einfügen der Kategorie","");
    
      selNode.setSelected(false);
      selectNode(newNode,0);
      moodleWeb.updateQuestionFields("questionListForm,tree");
   }
   
   /**
    * Renames the selected category to categName in both the model and its node after an Insert
    * rights check, then saves.
    */
   public void changeCategory() {
      if (!saveQuestion("changeCategory"))return;
      Category c = getSelCatFromNode(true);
      if (c == null)
         return;
      UserRights r = c.checkRights(login.getUser(),null, UserRightsModes.Insert, null);
      if (!r.isEditable()) {
         Msg.err("Achtung: Sie haben nicht die Berechtigung zum Ändern dieser Kategorie!","");
         return;
      }
      c.setName(categName);
      selNode.setName(categName);
      data.save("Fehler beim Umbennenen einer Kategorie","");
      moodleWeb.updateQuestionFields("questionListForm,tree");
   }

   public void deleteCategory() {
      deleteCategory(false);
   }
   
   /**
    * Non-admins must pass checkInsCateg on the category. Without force, a category that still has
    * subcategories or questions is not deleted; the client is asked to open the delCategory dialog
    * instead.
    */
   public void deleteCategory(boolean force) {
      if (!saveQuestion("deleteCategory"))return;
      Category c = getSelCatFromNode(false);
     
      if (!login.getUser().getIsAdmin() && !checkInsCateg("Sie haben nicht die Berechtigung zum Löschen in dieser Kategorie!", c)) return;
      
      if (c.getCategories().size() > 0 && !force) {
        PrimeFaces.current().executeScript("openDialog('delCategory');");
        return;
      }
      if (c.getQuestions().size() > 0 && !force) {
         PrimeFaces.current().executeScript("openDialog('delCategory');");
         return;
      }
      
      // übergeordneter Knoten der zu löschenden Kategorie
      CategoryTreeNode parentNode = (CategoryTreeNode) selNode.getParent();
      int pos = parentNode.getChildren().indexOf(selNode);
      data.delCategory(c,force);
      //Knoten neu holen
      parentNode.reload();
     
      //einen Knoten wählen
      pos=parentNode.getChildCount()>pos?pos:parentNode.getChildCount()-1;
      CategoryTreeNode nextNode = pos>=0?(CategoryTreeNode) parentNode.getChildren().get(pos):parentNode;
      selectNode(nextNode,0);
      moodleWeb.updateQuestionFields("questionListForm,tree");
   }
   

   /**
    * Reads an uploaded file as UTF-8 LTO XML. A single Question is added to the selected category
    * and saved at once; a Category is only staged in impCategories after its ids are cleared and
    * is inserted later by importCategoriesToDB. Any exception ends in one error message.
    */
   public void importCategory(FileUploadEvent event) {
      try {
         impCategories = new ArrayList<Category>();
         InputStream inputStream = event.getFile().getInputstream();
         Encoding encode=Encoding.UTF8;
        
    
         BufferedReader datei = Import.getReader(inputStream, encode);
         XMLconfig xmlConf = new XMLconfig();
         Object impObj = XMLfileLTO.loadXML(datei, xmlConf);

         if (impObj instanceof Question) {
            Category parent = getSelCatFromNode(true);
            if (parent == null) {
              Msg.err("Keine Kategorie ausgewählt", "");
                return;
            }
             Question q=(Question)impObj;
             q.setId(0L); // eigene Zeilen für die Frage, ihre Texte, Antworten und Datensätze
             // clearIDs makes the same pair of calls for every question of an imported category.
             q.keepStoredScripts(em);
             parent.getQuestions().add(q);
             q.setCategory(parent);
             // Recounts the parent's questions after the add and before saving.
             Data.countQuestions(parent); 
             data.save("Fehler beim Einfügen der Kategorie", "");
             getSelNode().reload();
             moodleWeb.updateQuestionFields("questionListForm,tree");   
             PrimeFaces.current().executeScript("PF('impCatDialog').hide();");
         } 
         
         if (impObj instanceof Category) {
            Category c = (Category) impObj;
            clearIDs(c);
            impCategories = new ArrayList<Category>();
            impCategories.add(c);
         } 
      } catch (Exception e) {
         Msg.err("Fehler beim Importieren der Datei", "");
         e.printStackTrace();
      }
   }
   
   /**
    * Imports an uploaded LTO file into the selected category with the same rights and
    * base-category checks as insertQuestion. Each question goes before the first selected
    * question, or at the end when nothing is selected or importPos is -2; pos then names the slot
    * shown afterwards.
    */
   public void importQuestion(FileUploadEvent event) {
      
      //Frageprüfung selbst nachholen
      Category selCat = tree.getSelCat();
      
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         PrimeFaces.current().executeScript("questListEventEnd();");
         return;
      }
      
      UserRights r = selCat.checkRights(login.getUser(),null, UserRightsModes.Insert, null);
      if (!r.isEditable()) {
         Msg.err("Achtung","Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
         PrimeFaces.current().executeScript("questListEventEnd();");
         return;
      }
      // darf eine Frage auf diesem Level eigefügt werden?
      if (selCat.getCategoryPath().split("/").length < 2) {
         Msg.err("Achtung","Einfügen von Fragen in einer Basiskategorie ist nicht möglich!");
         PrimeFaces.current().executeScript("questListEventEnd();");
         return;
      }
      
      try {
      
         InputStream inputStream = event.getFile().getInputstream();
         Encoding encode=Encoding.UTF8;
        
    
         BufferedReader datei = Import.getReader(inputStream, encode);
         XMLconfig xmlConf = new XMLconfig();
         Object impObj = XMLfileLTO.loadXML(datei, xmlConf);

         int pos=-1;
         // A Category file contributes its questions one by one and its subcategories as new
         // children of selCat; the imported category itself is not added.
         if (impObj instanceof Category) {
            Category c = (Category) impObj;
            c.setId(0); //löschen der Category Id
            for (Question q:c.getQuestions()) {
               q.setCategory(selCat);
               q.setIdUser(login.getUser().getId());
               if (selectedQuestions.length != 0 && importPos!=-2) {
                  pos = selCat.getQuestions().indexOf(selectedQuestions[0]);
                  // If the selected question is not in the list, the new one goes just before the
                  // last element, e.g. with four questions it takes index 3 and the old last moves
                  // to 4.
                  if (pos<0) pos = selCat.getQuestions().size() - 1;
                  selCat.getQuestions().add(pos, q);
               }else {   
                  selCat.getQuestions().add(q);
                  pos= selCat.getQuestions().size() - 1;
               }
               
            }
            for (Category cat : c.getCategories()) {
               cat.setParent(selCat);
            }
            selCat.getCategories().addAll(c.getCategories());
            selCat.getCategoryPath();
            Data.countQuestions(selCat); 
         } 
         
         if (impObj instanceof Question) {
            Question q=(Question) impObj;
            q.setId(0L); //löschen der Question Id
            if (selectedQuestions.length != 0 && importPos!=-2) {
               pos = selCat.getQuestions().indexOf(selectedQuestions[0]);
               if (pos<0) pos = selCat.getQuestions().size() - 1;
               selCat.getQuestions().add(pos, q);
            }else {   
               selCat.getQuestions().add(q);
               pos= selCat.getQuestions().size() - 1;
            }
            q.setCategory(selCat);
            q.setIdUser(login.getUser().getId());
         } 
         data.save("","");
         // Adds one to the stored count for the category path after saving.
         data.changeQuestionCount(selCat.getPath(),1,true);
         selQuestion(pos);
        
       
      } catch (Exception e) {
         Msg.err("Fehler beim Importieren der Datei", "");
         e.printStackTrace();
      }

   }
   
   
   /**
    * Recursively resets the ids of the category, each of its questions and each descendant so that
    * saving stores them as new rows.
    */
   private void clearIDs(Category c) {
      for (Question q: c.getQuestions()) {
         q.setId(0L);
         q.keepStoredScripts(em);
      }
      c.setId(0);
      for (Category child:c.getCategories()) {
         clearIDs(child);
      }
     
   }
   
   /**
    * Inserts the staged impCategories under the selected category, recounts, saves and selects the
    * node of the last inserted path.
    */
   public void importCategoriesToDB() {
      Category parent = getSelCatFromNode(true);
      if (parent == null) {
         Msg.err("Keine Kategorie ausgewählt", "");
         return;
      }
      String path="";
      for (Category c : impCategories) {
         c.setId(0);
         // keine neue Kategorie
         if (importWithoutNewFolder) {
            // Fragen der aktuellen Kategorie zufügen
            for (Question q : c.getQuestions()) q.setCategory(parent);
            parent.getQuestions().addAll(c.getQuestions());
            for (Category cat:c.getCategories()) cat.setParent(parent);
            parent.getCategories().addAll(c.getCategories());
            // In merge mode the selection target stays the parent itself.
            path=parent.getCategoryPath();
            //Einfügen eine neue Kategorie
         } else {
            String name = c.getName();
            
            // A name clash is resolved by appending underscores until the name is free, e.g.
            // "Test" becomes "Test_" or "Test__".
            while (parent.contains(name))
               name += "_";
            c.setName(name);
            c.setParent(parent);
            parent.getCategories().add(c);
            c.getCategoryPath();
            path=c.getCategoryPath();
         }

      }
      Data.countQuestions(parent); 
      data.save("Fehler beim Einfügen der Kategorie", "");
      impCategories = null;
      getSelNode().reload();
      // findNode with fallback selects the parent if the new node cannot be found.
      setSelNode(findNode(path,true));
      moodleWeb.updateQuestionFields("questionListForm,tree");
   }

   /**
    * Builds an LTO XML document around the reloaded category and sends it as export.lto;
    * toLettoXML appends to the vector, whose parts are joined in order.
    */
   public void exportCategory() {
      
       Category c = getSelCatFromNode(true);
       if (c==null) {
          Msg.err(Conf.Res("Error.CategoryEmpty"),"");
          return;
       }
      Vector<String> xml = new Vector<>();
      String DatabaseInfo="sql";
      xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\"" + XMLfile.FILEVERSION.LETTO_XML_V1
            + "\" databaseinfo=\"" + DatabaseInfo + "\">\n");
      c.toLettoXML(xml, 1);
      xml.add("</letto>\n");

      String outXML="";
      for(String s:xml) outXML+=s;
      Tools.downloadString(outXML, "export.lto",Tools.ExportTyp.xml);
     
   }
   
   /**
    * Hands the reloaded selected category to moodleWeb for printing.
    */
   public void printCategory() {
      Category c = getSelCatFromNode(true);
      if (c==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }else {
         moodleWeb.setPrintObject(c);
      }
   }

   /**
    * Opens the rights page as a modal, draggable, resizable and closable PrimeFaces dynamic dialog
    * without passing any parameters.
    */
   public void rightsCategory() {

      Map<String, Object> options = new HashMap<>();
      options.put("modal", true);
      options.put("draggable", true);
      options.put("resizable", true);
      options.put("closable", true);
      options.put("includeViewParams", true);
      PrimeFaces.current().dialog().openDynamic("/makeLetto/dialoge/berechtigungen.xhtml", options, null);
   }

   /**
    * Prepares the Dorreza and Gegenstand lists for the selected category, then fills the Kompetenz
    * lists.
    */
   public void loadKompetenzen() {
      Category selCat=prepareDorreza();
      loadKompetenzForCat(selCat);
   }
   


   /**
    * kompetenzen becomes the search result for selDorreza and selGegenstand plus each Kompetenz
    * already assigned to the category, assigned ones first; result [A,B,C] with assigned [C,D]
    * gives [C,D,A,B]. Schulstufe and semester filters are cleared.
    */
   private void loadKompetenzForCat(Category selCat) {
      if (selCat==null) return;
     
      kompetenzen=searchKompetenzen(selDorreza, selGegenstand,null,0);
     
      // alle ausgewählten Kompetenzen der Kategorie in Tree-Auswahliste kopieren
      for (Kompetenz k:selCat.getKompetenzen()) {
         if (!kompetenzen.contains(k)) kompetenzen.add(k);
      }
     
      // alle zufgeordneten aus Komptenzen rauslöschen
      selKompetenzen=selCat.getKompetenzen();
      kompetenzen.removeAll(selKompetenzen);
      kompetenzen.addAll(0,selKompetenzen);
      selSchulstufe=null;
      selSemester=0;
   }

   /**
    * Takes Gegenstand, Dorreza and Schulstufe from the first Lehrinhalt of the category's single
    * Kompetenz; an exception stops the remaining assignments and is ignored.
    */
   public void loadSingleKompetenzen() {
      tempCat=prepareDorreza();
      if (tempCat==null) return;
      int schulstufe=0;
      Kompetenz k=tempCat.getKomp();
      if (k!=null) {
         try {
         selGegenstand=k.getLehrinhalte().get(0).getGegenstand();
         selDorreza=k.getLehrinhalte().get(0).getDorreza();
         // Jahrgang 9 maps to the first Schulstufen constant, e.g. Jahrgang 11 gives ordinal 2.
         selSchulstufe=Schulstufen.values()[k.getLehrinhalte().get(0).getJahrgang()-9];
         }catch(Exception e) {};
            
      }
   
      
      // ordinal plus 9 turns the constant back into a Jahrgang: ordinal 2 gives schulstufe 11,
      // while no Schulstufe keeps 0, meaning no filter.
      if (selSchulstufe!=null) schulstufe=(selSchulstufe.ordinal()+1+8);
     
      // A category without level defaults to Level.Grundlagen.
      if (tempCat.getLevel()==null) tempCat.setLevel(Level.Grundlagen);
      
      // This overload matches by entity and filters on Jahrgang only when schulstufe is above 0.
      selKompetenzen=searchKompetenzen(em,selDorreza, selGegenstand, schulstufe);
      
   }
   
   /**
    * Loads all Dorreza with the user's first, keeps selDorreza if still listed or otherwise takes
    * the first, then loads the Gegenstand list for the category's base category; returns the
    * reloaded selected category, or null after an error message.
    */
   private Category prepareDorreza() {
      Category selCat=getSelCatFromNode(true); 
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return null;
      }
      lehrplaene=loadLehrplaene(true);
      if ((selDorreza==null || !lehrplaene.contains(selDorreza)) && lehrplaene.size()>0) selDorreza=lehrplaene.get(0);
      if (selDorreza==null && lehrplaene.size()>0) selDorreza=lehrplaene.get(0);

      gegenstaende=loadGegenstaende(selDorreza, selCat);
      
      return selCat; 
   }

   
   /**
    * Kompetenzen linked to the Gegenstand through Lehrinhalte of the given Dorreza, one row per
    * Kompetenz through group by, ordered by Jahrgang, semester and Kompetenz text.
    */
   public List<Kompetenz> searchKompetenzen(EntityManager em, Dorreza dorreza, Gegenstand gegenstand, Integer schulstufe) {
      String sql = "select k";
      sql += " from Gegenstand g ";
      sql+=" join g.lehrinhalte li join li.kompetenzen k join li.dorreza lp";
      sql+=" where g = :g ";
      sql+=" and lp = :lp ";
      if (schulstufe>0) sql+=" and li.jahrgang=:schulstufe";
      sql += " group by k order by li.jahrgang, li.semester, k.kompetenz";
     
      TypedQuery<Kompetenz> q = em.createQuery(sql, Kompetenz.class);
      q.setParameter("g", gegenstand);
      q.setParameter("lp",dorreza);
      if (schulstufe>0) q.setParameter("schulstufe", schulstufe);
      List<Kompetenz> themen = q.getResultList();
      return themen;
   }
   
   /**
    * Wraps single values into lists; a null Gegenstand leaves its list empty, so the list overload
    * returns an empty result. getSchulstufe turns the enum into a Jahrgang.
    */
   public List<Kompetenz> searchKompetenzen(Dorreza lp, Gegenstand gegenstand, Schulstufen schulstufe, int semester) {
      List<Dorreza> lpList = new ArrayList<Dorreza>();
      lpList.add(lp);
      List<Gegenstand> gegList=new ArrayList<Gegenstand>();
      if (gegenstand!=null) gegList.add(gegenstand);
      Integer  schulStufe=getSchulstufe(schulstufe);
      return searchKompetenzen(em,lpList, gegList, schulStufe, semester);
   }

   
   /**
    * Joins the ids into comma-separated numbers, e.g. ids 4 and 7 give "4,7", and returns an empty
    * list when either list is empty. Jahrgang and semester are bound as parameters only when above
    * 0.
    */
   public List<Kompetenz> searchKompetenzen(EntityManager em, List<Dorreza> lehrplaene, List<Gegenstand> gegenstaende,
         Integer schulstufe, int semester) {
      String gegIDs = "";
      for (Gegenstand g : gegenstaende) {
         if (gegIDs.length() > 0) gegIDs += ",";
         gegIDs += g.getId();
      }

      String lpIDs = "";
      for (Dorreza lehrpl : lehrplaene) {
         if (lpIDs.length() > 0) lpIDs += ",";
         lpIDs += lehrpl.getId();
      }
      if (lpIDs == null || lpIDs.isEmpty() || gegenstaende == null || gegenstaende.size() == 0)
         return new ArrayList<Kompetenz>();
      String sql = "select k";
      sql += " from Gegenstand g ";
      sql+=" join g.lehrinhalte li join li.kompetenzen k join li.dorreza lp";
      sql+=" where g.id in (" + gegIDs + ")";
      sql+=" and lp.id in (" + lpIDs + ")";
      if (schulstufe!=null && schulstufe>0) sql+=" and li.jahrgang=:schulstufe";
      if (semester>0) sql+=" and li.semester=:semester";
      sql += " group by k order by li.jahrgang, li.semester, k.kompetenz";
      TypedQuery<Kompetenz> q = em.createQuery(sql, Kompetenz.class);
      if (schulstufe!=null && schulstufe>0) q.setParameter("schulstufe", schulstufe);
      if (semester>0) q.setParameter("semester", semester);
      List<Kompetenz> themen = q.getResultList();
      return themen;
   }

   /**
    * Runs after selDorreza changes: walks up to the base category, reloads its Gegenstand list,
    * preselects its first entry and clears Schulstufe and semester.
    */
   public void setDorreza() {
      Category cat = getSelCatFromNode(true);
      if (cat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      // Stops at a category whose path has one segment or that has no parent; loadGegenstaende
      // repeats the same walk.
      while (cat.getParent()!=null && cat.getCategoryPath().split("/").length>1) {
         cat=cat.getParent();
      }
      gegenstaende = loadGegenstaende(selDorreza, cat);
      if (gegenstaende.size() > 0) selGegenstand = gegenstaende.get(0);
      selSchulstufe = null;
      selSemester = 0;
 
   }

   /**
    * Reloads the Kompetenz lists for the selected category, without reloading it through data,
    * after selGegenstand changes.
    */
   public void setGegenstand() {
      Category selCat=getSelCatFromNode(false);
      loadKompetenzForCat(selCat);
   }
   
   /**
    * Adds the configured startSchulstufe to the enum's ordinal; null maps to 0, which the searches
    * read as no filter. With startSchulstufe 9, ordinal 2 gives 11.
    */
   private int getSchulstufe(Schulstufen st) {
      return st==null?0:st.ordinal()+(Integer)conf.get("startSchulstufe");
   }
   
   /**
    * Clears the semester, then searches with the new Schulstufe; if the Schulstufe was cleared to
    * null, selKompetenzen stays unchanged.
    */
   public void setSchulstufe() {
      selSemester = 0;
      if (selSchulstufe==null) return;
      selKompetenzen=searchKompetenzen(selDorreza, selGegenstand, selSchulstufe, selSemester);
      if (selKompetenzen.size()==0) Msg.warn("Es wurden keine passenden Kompetenzen gefunden!","");
   }

   /**
    * Searches with the current Schulstufe and semester; without a Schulstufe a semester change
    * triggers no search.
    */
   public void setSemester() {
      if (selSchulstufe==null) return;
      selKompetenzen=searchKompetenzen(selDorreza, selGegenstand, selSchulstufe, selSemester);
      if (selKompetenzen.size()==0) Msg.warn("Es wurden keine passenden Kompetenzen gefunden!","");
   }
   
   
   /**
    * First the Dorreza reached through the user's classes, grouped and ordered by how many of
    * those classes use each, most first; with loadAll every remaining Dorreza is appended after
    * them.
    */
   public List<Dorreza> loadLehrplaene(boolean loadAll) {
      
      String user = login.getUser().getName();
      
      String sql = "select l from Dorreza l join l.abteilung a join a.klasses kl join kl.lehrerKlasses lk  join lk.user u ";
      sql += " where u.name like :user";
      sql += " and kl.dorreza = l group by l order by count(l) desc";

      List<Dorreza> lehrplaene = em.createQuery(sql, Dorreza.class).setParameter("user", user).getResultList();
      
      // alle übrigen Lehrpläne hinter die des Users anhängen
      if (loadAll) {
         List<Dorreza> dorrezaFull = em.createQuery("select l from Dorreza l", Dorreza.class).getResultList();
         dorrezaFull.removeAll(lehrplaene);
         lehrplaene.addAll(dorrezaFull);
      }

      return lehrplaene;
   }

   /**
    * Orders Gegenstaende for the base category of c: first those linked to both lp and that
    * category, then other Gegenstaende of lp whose name contains the category name ignoring case,
    * then the rest of lp's. Without lp it returns the base category's own Gegenstaende.
    */
   public List<Gegenstand> loadGegenstaende(Dorreza lp, Category c) {
      
      // wenn die aktuelle Kateorie keine Basiskategorie ist, muss retro zu einem Parent gesurft werden
      Category cat = c;
      while (cat.getParent() != null && cat.getCategoryPath().split("/").length > 1) {
         cat = cat.getParent();
      }
      List<Gegenstand> gegenstaende=new ArrayList<Gegenstand>();
      if (lp==null)  return cat==null?gegenstaende:cat.getGegenstaende();
      if (cat!=null)gegenstaende=cat.getGegenstaende();
      

      // alle wechseln hinter den schon angelegten
      String sql="select distinct g from Dorreza lp join lp.lehrinhalte li join li.gegenstand g join g.categories c where lp = :lp and c = :cat";
      gegenstaende=em.createQuery(sql, Gegenstand.class).setParameter("cat", cat).setParameter("lp",lp).getResultList();
      
      String sql2="select distinct g from Dorreza lp join lp.lehrinhalte li join li.gegenstand g where lp = :lp ";
      List<Gegenstand> allGegenstaende=em.createQuery(sql2, Gegenstand.class).setParameter("lp",lp).getResultList();
      
      
      // alle Gegensände wechseln hinter die vorgereihten result
      if (cat!=null) {
         for (Gegenstand g:allGegenstaende) {
            if (g.getName().toLowerCase().contains(cat.getName().toLowerCase()) && !gegenstaende.contains(g)) {
               gegenstaende.add(g);
            }
         }
         
      }
      allGegenstaende.removeAll(gegenstaende);
      gegenstaende.addAll(allGegenstaende);
      

      // selGegenstand is picked anew when it is missing, no longer listed or the base category
      // changed; it becomes the first entry only if that name contains the category name, else
      // null. Base "Mathematik" with first entry "Angewandte Mathematik" picks that entry.
      if ((selGegenstand==null || !gegenstaende.contains(selGegenstand) || lastSelBasisCategory==null || !lastSelBasisCategory.equals(cat)) && gegenstaende.size()>0) { 
         lastSelBasisCategory=cat;
         if (gegenstaende.get(0).getName().toLowerCase().contains(cat.getName().toLowerCase())) {
            selGegenstand=gegenstaende.get(0);
         }else {
            selGegenstand=null;
         }
      }

      return gegenstaende;
   }

   
   /**
    * Copies Komp and Level from tempCat to the selected category and passes deleteExisting to each
    * of its questions' setKompetenzenToCategory, then refreshes list and tree and saves.
    */
   public void onSingleKompetenzOK(boolean deleteExisting) {
      Category ins=getSelCatFromNode(false);
      if (ins==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      ins.setKomp(tempCat.getKomp());
      ins.setLevel(tempCat.getLevel());
      for (Question q: ins.getQuestions()) {
         q.setKompetenzenToCategory(ins, deleteExisting);
      }
     
      PrimeFaces.current().ajax().update("questionListForm","tree");
      data.save("Fehler beim Updaten der Kompetenzen","");
      
   }

   
   /**
    * Finds the selected category among its parent's children by id, fetches data's instance of it
    * by path, gives it selKompetenzen and saves; an empty string is returned in every case.
    */
   public String onKompetenzOK() {
         
      Category c = getSelCatFromNode(true);
      if (c==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return "";
      }
      Category change=null;
      for (Category cat : c.getParent().getCategories()) {
         if (cat.getId() == c.getId()) {
            change=data.getCategory(cat.getCategoryPath());
            if (change!=null) change.setKompetenzen(selKompetenzen);
            break;
         }
      }
      if (change==null) {
         Msg.err("Geänderte Kategorie nicht gefunden","");
         return "";
      }
      data.save("Fehler beim Updaten der Kompetenzen", "");
      return "";
   }

   /**
    * Stores the unit correction text on the reloaded selected category and saves.
    */
   public void changeCategoryKorrText(String einheitenKorrText) {
      Category c = getSelCatFromNode(true);
      if (c==null) {
         Msg.err("Fehler beim Ändern der Kategoriebezeichnung","Kategorie wurde nicht gefunden");
         return;
      }
      c.setEinheitenKorrText(einheitenKorrText);
      data.save("Fehler beim Ändern der Kategoriebezeichnung", "");
   }

   /**
    * Handles a click in the question list; the open question is saved without redraw first, and an
    * externChanged flag swallows this one call.
    */
   public void onQuestionSelect() {
      if (!tree.saveQuestion(false,"onQuestionSelect")) return;
      
      // When moodleWeb forbids a change, the selection is forced back to moodleWeb's current
      // question.
      if (!moodleWeb.isChangeAllowed()) {
         selectedQuestions=new Question[1];
         selectedQuestions[0]=moodleWeb.getQ();
         moodleWeb.updateQuestionFields("questionListForm");
         return;
      }
      if (tree.isExternChanged()) {
    	  tree.setExternChanged(false);
    	  return;
      }
      
      if (selectedQuestions.length==0) return;
      
      // kommt manchmal auf leeren Kategorien vor...
      Question q=selectedQuestions[0];
      if (q==null) {
         Msg.warn("Kategorie ist nicht mehr ausgewählt","Diese Kategorie wird neu angezeigt");
         // A null first entry is still handed to showQuestion as null before the fields are
         // refreshed.
         moodleWeb.showQuestion(q);
         moodleWeb.updateQuestionFields();
         return;
      }
      
      Category c = getSelCat();
      if (c==null) {
         Msg.err("Frage in Kategorie nicht mehr vorhanden!","");
         return;
      }
      // The question must still be in the selected category; otherwise an error is shown and
      // nothing changes.
      int pos=c.getQuestions().indexOf(q);
      if (pos<0) {
         Msg.err("Frage in Kategorie nicht mehr vorhanden!","");
         return;
      }
      data.setSelTree(Data.SelTree.Kategorie);
      tb.setSelection("question",q);
      // With several questions selected that include the one open in moodleWeb, only its
      // Kompetenzen are set; otherwise the first selected question is shown.
      if (selectedQuestions.length > 1 && Arrays.asList(selectedQuestions).contains(moodleWeb.getQ())) {
         //Nur für den Fall Kompetenz multi select ist
         PrimeFaces.current().executeScript("questListEventEnd();");
         moodleWeb.setKompetenzen(q);
      }else {    
         moodleWeb.showQuestion(q);
         moodleWeb.updateQuestionFields();
      }
   }

   /**
    * -1 inserts at the first selected question; insertQuestionEnd passes -2 to append.
    */
   public void insertQuestion(String typ) {
        insertQuestion(typ, -1);
       
   }

   public void insertQuestionEnd(String typ) {
      insertQuestion(typ, -2);
   }
   
   /**
    * Creates a question of the named type, named "Neue " plus the resource text of typ, checks
    * Insert rights and rejects base categories before inserting it. The incoming pos only
    * separates -2 from other values; it is then replaced by the real index that selQuestion shows.
    */
   public void insertQuestion(String typ,int pos) {
      
      if (!tree.saveQuestion("insertQuestion"))return;
      QuestionType qTyp = QuestionType.getType(typ);
      if (qTyp==null) {
         Msg.err("Achtung","Dieser Fragetyp konnte nicht erzeugt werden!");
         PrimeFaces.current().executeScript("questListEventEnd();");
         return;
      }
      Category selCat = tree.getSelCat();
      
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         PrimeFaces.current().executeScript("questListEventEnd();");
         return;
      }
      Question qn = new Question(qTyp);
      qn.setName("Neue "+Conf.Res(typ));
      qn.setKompetenzenToCategory(selCat,true);
      
      UserRights r = selCat.checkRights(login.getUser(),null, UserRightsModes.Insert, null);
      if (!r.isEditable()) {
         Msg.err("Achtung","Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
         PrimeFaces.current().executeScript("questListEventEnd();");
         return;
      }
      // darf eine Frage auf diesem Level eigefügt werden?
      if (selCat.getCategoryPath().split("/").length < 2) {
         Msg.err("Achtung","Einfügen von Fragen in einer Basiskategorie ist nicht möglich!");
         PrimeFaces.current().executeScript("questListEventEnd();");
         return;
      }
      // add(pos) places the new question before the first selected one: with the selection at
      // index 3, the new one takes 3 and the old one moves to 4.
      if (selectedQuestions.length != 0 && pos!=-2) {
         pos = selCat.getQuestions().indexOf(selectedQuestions[0]);
         if (pos<0) pos = selCat.getQuestions().size() - 1;
         selCat.getQuestions().add(pos, qn);
      }else {   
         selCat.getQuestions().add(qn);
         pos= selCat.getQuestions().size() - 1;
      }
      qn.setCategory(selCat);
      qn.setIdUser(login.getUser().getId());
      data.save("", "");
      data.changeQuestionCount(selCat.getPath(), 1, true);
      selQuestion(pos);
   }
   
   public Question getSelQuestion() {
      //TODO selektierte Frage richtig holen
      if (selectedQuestions.length==0) return null;
      Question selQuestion = selectedQuestions[0];
      return selQuestion;
   }
   
   /**
    * Sets the new type on the list's instance of the selected question, marks it changed, saves
    * and loads it into the editor again through setQuestionInList.
    */
   public void changeQuestionType(String typ) {
      if (!tree.saveQuestion("changeQuestionType"))return;
      Question qu  = getSelQuestion();
      if (qu==null) return;
      Category selCat=tree.getSelCat();
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      int i=selCat.getQuestions().indexOf(qu);
      qu=selCat.getQuestions().get(i);
      QuestionType qTyp = QuestionType.getType(typ);
      qu.setQuestionType(qTyp);
      qu.setChanged();
      
      data.save("", "");
      //Frage im Editor austauschen
      setQuestionInList(selCat,i);
      moodleWeb.updateQuestionFields("questionListForm");
   }
   
   /**
    * Selects the question at pos when pos is a valid index; otherwise the selection stays and
    * showQuestion receives null.
    */
   public void setQuestionInList(Category c,int pos) {
      Question q=null;
      if (c.getQuestions().size() > pos && pos>=0) {
         q = c.getQuestions().get(pos);
      }else {
         q=null;
      }
      if (q!=null) {
         selectedQuestions=new Question[1];
         selectedQuestions[0]=q;
      }
      moodleWeb.showQuestion(q);
   }
   
   /**
    * Sorts the category's questions by name; for an EclipseLink IndirectList the delegate list is
    * sorted directly, other lists in place.
    */
   public void sortQuestions() {
      Category selCat = tree.getSelCat();
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      List<Question> list = selCat.getQuestions();
      if (list instanceof IndirectList<?>) {
         IndirectList<Question> iList = (IndirectList<Question>)list;
         Object sortTargetObject = iList.getDelegateObject();
         if (sortTargetObject instanceof List<?>) {
            List<Question> sortTarget = (List<Question>) sortTargetObject;
            Collections.sort(sortTarget, new QuestionCompare());
         }
      } else {
         Collections.sort(list, new QuestionCompare());
      }
      data.save("", "");
   }

  
   /**
    * Removes each selected question from the category and, in its own transaction, merges it and
    * deletes it from the database unless a TestFrage still refers to it; a referenced question is
    * kept with its category cleared. A failed transaction is rolled back and reported, and the
    * loop goes on with the next question.
    */
   public void delQuestion() {
    
      if (!tree.saveQuestion("delQuestion"))return;
      if (selectedQuestions.length==0) {
         Msg.err("Es ist keine Frgae selektiert","");
         return;
      }
      Category selCat = tree.getSelCat();
      
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      // Delete mode is checked here with em passed.
      UserRights check=selCat.checkRights(login.getUser(),null,UserRightsModes.Delete,em);
      if (!check.isEditable()) {
         Msg.err("Fehler","Keine Benutzerrechte!");
         return;
      }
      // After deletion, the question now at the old first index, or the last one, is selected.
      int pos = selCat.getQuestions().indexOf(selectedQuestions[0]);
      
      
      for (Question qDel:Arrays.asList(selectedQuestions)) {
         //Überprüfen ob es noch Zuordnungzu einem Test gibt
         boolean delFromDB = true;
         if (TestFrage.questionInTest(qDel, em)) {
           delFromDB = false;
         } 
         qDel.setCategory(null);
         selCat.getQuestions().remove(qDel);
         data.changeQuestionCount(selCat.getPath(), -1, true);
        
         try {
            utx.begin();
            qDel = em.merge(qDel);
            if (delFromDB) {
               em.remove(qDel);
            }
            utx.commit();
         } catch (Exception e) {
            try {
               utx.rollback();
            } catch (Exception e1) {
              }
            Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
         }
      }
      data.save("", "");
      selQuestion(pos);

   }
   
   /**
    * A q not in the selected category gives -1, which selQuestion(int) ignores.
    */
   public void selQuestion(Question q) {
      
      int i=tree.getSelCat().getQuestions().indexOf(q);
      selQuestion(i);
   
   }
   
   /**
    * An empty category clears moodleWeb's question; a negative pos returns without refresh.
    */
   public void selQuestion(int pos) {
      Category selCat=tree.getSelCat();
      if (selCat.getQuestions().size()==0) {
         moodleWeb.setQ(null);
         return;
      }
      if (pos<0) return;
         try {
            // A pos past the end is clamped to the last index, e.g. pos 7 in a list of five shows
            // index 4; exceptions while showing are ignored and the list is refreshed either way.
            pos=selCat.getQuestions().size()<=pos?tree.getSelCat().getQuestions().size()-1:pos;
            pos=pos<0?0:pos;
            selectedQuestions=new Question[1];
            selectedQuestions[0] = selCat.getQuestions().get(pos);
            moodleWeb.showQuestion(selectedQuestions[0]);
         }catch(Exception e) {}
         moodleWeb.updateQuestionFields("questionListForm");
         return;
   }
   
   /**
    * Puts the selected questions on data's clipboard with the selected node as source and cut as
    * the mode and lists their names in an info message; moveQuestions and moveQuestion read
    * source, mode and questions back later.
    */
   public void copyQuestion(boolean cut) {
      if (!tree.saveQuestion("copyQuestion"))return;
      StringBuilder sb = new StringBuilder();
      Question[] cp = new Question[selectedQuestions.length];
      int i = 0;
      for (Question q : selectedQuestions) {
         cp[i] = q;
         if (sb.length() > 0) sb.append(", ");
         sb.append(q.getName());
         i++;
      }
      Msg.info("Kopieren von Fragen in die Zwischenablage", sb.toString());
      Category selCat = tree.getSelCat();
      
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      data.setCopyObject(new CopyObject(tree.getSelNode(), cp, cut));
      try {
      Question q=selectedQuestions[0];
      tb.setSelection("question",q);
      selectedQuestions=cp;
      }catch(Exception e) {}
    }

   /**
    * Inserts a clone named "… Kopie" right after the first selected question, e.g. selected at
    * index 2 puts the clone at 3; if the selected one is last the clone is appended, then it is
    * selected.
    */
   public void cloneQuestion() {
  
      if (!tree.saveQuestion("cloneQuestion"))return;
      if (selectedQuestions.length==0) return;
      Category selCat = tree.getSelCat();
      
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      Question selQuestion = selectedQuestions[0];
      
      if (selQuestion==null) return;
      Question qClone = selQuestion.clone();
      qClone.setName(qClone.getName() + " Kopie");
      //einfügen nach der selektierten Frage
      List<Question> list = selCat.getQuestions();
      int pos = list.indexOf(selQuestion) + 1;
      if (pos >= 0 && pos < list.size()) {
         list.add(pos, qClone);
      } else {
         list.add(qClone);
         pos = list.indexOf(qClone);
      }
      qClone.setKompetenzenToCategory(selCat,false);
      data.save("", "");
      selQuestion(pos);

   }

   /**
    * Exports the first selected question in the same XML frame as exportCategory; the file name is
    * Cmd.renameFile of the question name plus .lto.
    */
   public void exportQuestion() {
      
      if (!tree.saveQuestion("exportQuestion"))return;
      if (selectedQuestions.length==0) return;
      Category selCat = tree.getSelCat();
      
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      Question selQuestion = selectedQuestions[0];
      
      if (selQuestion==null) return;

      Vector<String> xml = new Vector<>();
      String DatabaseInfo="sql";
      xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\"" + XMLfile.FILEVERSION.LETTO_XML_V1
            + "\" databaseinfo=\"" + DatabaseInfo + "\">\n");
      xml.add(selQuestion.toLettoXML(1));
      xml.add("</letto>\n");
      String outXML="";
      for(String s:xml) outXML+=s;
      Tools.downloadString(outXML, Cmd.renameFile(selQuestion.getName()) + ".lto",Tools.ExportTyp.xml);
     
   }

   /**
    * Pastes clipboard questions at the first selected question's index, or 0 without a selection;
    * only a source that is a CategoryTreeNode is handled.
    */
   public void moveQuestion() {
      
      if (!tree.saveQuestion("moveQuestion"))return;
      Category selCat = tree.getSelCat();
      UserRights r = selCat.checkRights(login.getUser(),null, UserRightsModes.Insert, null);
      if (!r.isEditable()) {
         Msg.err("Achtung","Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
         return;
      }
      if (selCat.getCategoryPath().split("/").length < 2) {
         Msg.err("Achtung","Einfügen von Fragen in einer Basiskategorie ist nicht möglich!");
         return;
      }
      
      
      // Einfügeposition ist die erste selektierte Frage
      int pos = 0;
      if (selectedQuestions.length> 0) {
         Question q=selectedQuestions[0];
         pos = selCat.getQuestions().indexOf(q);
      }
      
      // muss es ein Frage Objekt sein
      CopyObject copyObject = data.getCopyObject();
      if (copyObject==null) return;
      Object obj = copyObject.getCopyObject();
      if (!(obj instanceof Question[]) && !(obj instanceof TestFrage[])) return;
      Question[] questions;
      if (obj instanceof TestFrage[]) {
         TestFrage[] tf = (TestFrage[]) obj;
         questions=new Question[tf.length];
         int i=0;
         for (TestFrage frage:tf) {
            questions[i++]=frage.getQuestion();
         }
      }else {
         questions = (Question[]) obj;
      }
      
      // soll ein ausschneiden bedeuten das im selben TreeView
      if (copyObject.getFrom() instanceof CategoryTreeNode) {
         CategoryTreeNode n = (CategoryTreeNode) copyObject.getFrom();

         // entweder ganz einfach umsortiert werden, oder es sind aus einem Testbaum Fragen gekommen
         if (selCat == n.getData()) {
            
            if (questions == null || questions.length == 0) return;
            

            if (copyObject.isCut()) {
               for (Question qn : questions) {
                  // Removing first keeps each cut question only once in the list.
                  selCat.getQuestions().remove(qn);
                  selCat.getQuestions().add(pos, qn);
               }
            }else {
               for (Question qn : questions) {
                  Question qClone = qn.clone();
                  qClone.setName(qClone.getName() + " Kopie");
                  selCat.getQuestions().add(pos, qClone);
                  qClone.setCategory(selCat);
                  qClone.setKompetenzenToCategory(selCat, false);
                  data.changeQuestionCount(selCat.getPath(), 1, true);
               }
            }
            data.save("","");
         }else {
            tree.moveQuestions(pos, questions);
         }
         
      }

      moodleWeb.updateQuestionFields("questionListForm");
   }
 
   

   /**
    * Shifts the single selected question by i places, e.g. i = -1 moves index 3 to 2; a move that
    * would leave the list is refused with a warning.
    */
   public void moveQuestion(int i) {
      
      Category selCat = tree.getSelCat();
      int pos=-1;
      if (selectedQuestions.length!=1) {
         Msg.warn("Beim Verschieben darf nur eine Frage selektiert sein!","");
         return;
      }
      Question q=selectedQuestions[0];
      if (selCat==null) {
         Msg.err(Conf.Res("Error.CategoryEmpty"),"");
         return;
      }
      pos = selCat.getQuestions().indexOf(q);
      if (pos+i<0 || pos+i>=selCat.getQuestions().size()) {
         Msg.warn("Frage kann nicht mehr verschoben werden!","");
         return;
      }
      selCat.getQuestions().remove(pos);
      selCat.getQuestions().add(pos+i,q);
       data.save("Fehler beim Speichern in der Datenbank", "");
   }

   /**
    * Orders questions by name with String.compareTo, so the order is case-sensitive.
    */
   class QuestionCompare implements Comparator<Question> {

      @Override
      public int compare(Question o1, Question o2) {
         return o1.getName().compareTo(o2.getName());
      }
   }
   
   /**
    * Returns the selected node's category, or data's reloaded version of it when reload is true;
    * null when nothing is selected.
    */
   public Category getSelCatFromNode(boolean reload) {
      if (selNode==null) return null;
      Category c=(Category) selNode.getData();
      if (!reload) return c;
      return data.reloadCategory(c);
   }
   
   /**
    * True only for admins on a global category.
    */
   public boolean isMenuGlobal() {
      Category selCat = getSelCatFromNode(false);
      if (selCat==null) return false;
      if (selCat.isGlobalCategory() && login.getUser().getIsAdmin()) return true;
      return false;
   }
   
   /**
    * True for categories exactly three path segments deep, e.g. "a/b/c".
    */
   public boolean isMenuKompetenz() {
      Category selCat = getSelCatFromNode(false);
      if (selCat==null) return false;
      if (selCat.getCategoryPath().split("/").length==3) return true;
      return false;
   }
   
   /**
    * True for a one-segment category.
    */
   public boolean isMenuRoot() {
      Category selCat = getSelCatFromNode(false);
      if (selCat==null) return false;
      if (selCat.getCategoryPath().split("/").length==1) return true;
      return false;
   }
   
   /**
    * On a one-segment category, true while no subcategory with the user's name exists, the one
    * insUserCategory creates.
    */
   public boolean isMenuRootIns() {
      Category selCat = getSelCatFromNode(false);
      if (selCat==null) return false;
      if (selCat.getCategoryPath().split("/").length==1) return !selCat.existSubcat(login.getUser().getName());
      return false;
   }
   
   /**
    * True for non-admins when neither a user category can be inserted nor a deeper category is
    * selected.
    */
   public boolean isMenuNoRights() {
      boolean ret=!isMenuRootIns() && !isMenuKategory() && !login.getUser().getIsAdmin();
      return ret;
   }
   
   /**
    * True for any category below the base level.
    */
   public boolean isMenuKategory() {
      Category selCat = getSelCatFromNode(false);
      if (selCat==null) return false;
      if (selCat.getCategoryPath().split("/").length>1) return true;
      return false;
   }
   
   public boolean isMenuKategoryRights() {
      Category selCat = getSelCatFromNode(false);
      if (selCat==null) return false;
      UserRights check=selCat.checkRights(login.getUser(),null,UserRightsModes.Insert,null);
      return check.isEditable();
   }
   
   public boolean isMenuChangeKategory() {
      Category selCat = getSelCatFromNode(false);
      if (selCat==null) return false;
      UserRights check=selCat.checkRights(login.getUser(),null,UserRightsModes.Insert,null);
      if (check.isEditable() && !selCat.getName().equalsIgnoreCase(login.getUser().getName())) return true; //keine Benutzerkategorie darf geändert werden
      return false;
   }
   
   /**
    * Returns false in every case.
    */
   public boolean isMenuTest() {
      Category selCat = getSelCatFromNode(false);
      if (selCat==null) return false;
      return false;
   }

   /**
    * Toggles the private flag of the selected category and saves.
    */
   public void setCategoryPrivate() {
      Category c = getSelCat();
      c.setPrivateCategory(!c.isPrivateCategory());
      data.save("", "");
   }
   /**
    * Unlike getSelCatFromNode, this never reloads through data.
    */
   public Category getSelCat() {
      return selNode!=null?(Category)selNode.getData():null;
   }
   
   /**
    * CSS class marking the category tree as active unless data reports a test node.
    */
   public String getCatTreeClass() {
      return !data.isTestNode()?"selectedNode":"";
   }
   
   
   public List<Schulstufen> getSchulstufen() {
      return Arrays.asList(Schulstufen.values());
   }

   
   /**
    * Shows selTestGruppe in testtree, focused on the TestFrage of the first selected question
    * found in the group, else without a focused question.
    */
   public void showTestGruppe() {
      if (selectedQuestions==null || selTestGruppe==null) {
         Msg.err("Bitte wählen Sie eine Testgruppe aus","");
      }else {
         for (Question q : selectedQuestions) {
            for (TestFrage f : selTestGruppe.getTestFragen()) {
               if (f.getQuestion().equals(q)) {
                  testtree.showGruppe(selTestGruppe,f);
                  return;
               }
            }
         }
         testtree.showGruppe(selTestGruppe, null);
      }
   }
   
   /**
    * Fetches each TestGruppe, once, whose TestFragen reference any selected question, reached
    * through the tests that use the group.
    */
   public void loadTests() {
      tests=em.createQuery("select distinct g from Test t join t.testGruppe g join g.testFragen tf where tf.question in :questions ",TestGruppe.class).setParameter("questions", Arrays.asList(selectedQuestions)).getResultList();
    
   }
   
   //-------------- getter und setter -------------------
   public TreeNode getRoot() {
      return root;
   }

   public void setRoot(TreeNode root) {
      this.root = root;
   }

   public CategoryTreeNode getSelNode() {
      return selNode;
   }

   public void setSelNode(CategoryTreeNode selNode) {
      this.selNode = selNode;
   }

   public Question[] getSelectedQuestions() {
      return selectedQuestions;
   }

   public void setSelectedQuestions(Question[] selectedQuestions) {
      this.selectedQuestions = selectedQuestions;
   }

   public UserRights getRechte() {
      return rechte;
   }

   public Category getTempCat() {
      return tempCat;
   }

   public void setTempCat(Category tempCat) {
      this.tempCat = tempCat;
   }

   public boolean isExternChanged() {
      return externChanged;
   }

   public void setExternChanged(boolean externChanged) {
      this.externChanged = externChanged;
   }

   public String getCategName() {
      return categName;
   }

   public void setCategName(String categName) {
      this.categName = categName;
   }

   public List<Category> getImpCategories() {
      return impCategories;
   }

   public void setImpCategories(List<Category> impCategories) {
      this.impCategories = impCategories;
   }

   public int getImportPos() {
      return importPos;
   }

   public void setImportPos(int importPos) {
      this.importPos = importPos;
   }

   public boolean isImportWithoutNewFolder() {
      return importWithoutNewFolder;
   }

   public void setImportWithoutNewFolder(boolean importWithoutNewFolder) {
      this.importWithoutNewFolder = importWithoutNewFolder;
   }

   public List<Kompetenz> getKompetenzen() {
      return kompetenzen;
   }

   public void setKompetenzen(List<Kompetenz> kompetenzen) {
      this.kompetenzen = kompetenzen;
   }

   public List<Kompetenz> getSelKompetenzen() {
      return selKompetenzen;
   }

   public void setSelKompetenzen(List<Kompetenz> selKompetenzen) {
      this.selKompetenzen = selKompetenzen;
   }

   public Schulstufen getSelSchulstufe() {
      return selSchulstufe;
   }

   public void setSelSchulstufe(Schulstufen selSchulstufe) {
      this.selSchulstufe = selSchulstufe;
   }

   public int getSelSemester() {
      return selSemester;
   }

   public void setSelSemester(int selSemester) {
      this.selSemester = selSemester;
   }

   public List<Gegenstand> getGegenstaende() {
      return gegenstaende;
   }

   public void setGegenstaende(List<Gegenstand> gegenstaende) {
      this.gegenstaende = gegenstaende;
   }

   public Gegenstand getSelGegenstand() {
      return selGegenstand;
   }

   public void setSelGegenstand(Gegenstand selGegenstand) {
      this.selGegenstand = selGegenstand;
   }

   public List<Dorreza> getLehrplaene() {
      return lehrplaene;
   }

   public void setLehrplaene(List<Dorreza> lehrplaene) {
      this.lehrplaene = lehrplaene;
   }

   public Dorreza getSelDorreza() {
      return selDorreza;
   }

   public void setSelDorreza(Dorreza selDorreza) {
      this.selDorreza = selDorreza;
   }

   public List<TestGruppe> getTests() {
      return tests;
   }

   public TestGruppe getSelTestGruppe() {
      return selTestGruppe;
   }

   public void setSelTestGruppe(TestGruppe selTestGruppe) {
      this.selTestGruppe = selTestGruppe;
   }

   
   
 
}
