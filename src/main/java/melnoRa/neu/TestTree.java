/*
 * Session-scoped JSF bean that keeps one user's test tree and applies the user's edits to it. The
 * tree runs from class/subject entries down through activity folders and tests to test groups. It
 * also holds the selected node, the selected test questions and the point values the views
 * display. Each edit runs in a UserTransaction. The edit then re-reads or merges the entities,
 * refreshes the affected nodes through update or updateNodeForTestGruppe, and marks the result
 * through selectNode. Most user actions first call saveQuestion, which saves pending edits in the
 * question editor. If that save fails, the action hands its own name to the editor and returns
 * without doing anything else.
 */
package melnoRa.neu;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.Category;
import daten.database.FragenGruppe;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestTreeObject;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;
import letto.moodle;

import melnoRa.CopyObject;
import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.model.TreeNode;

@Named("testtree")
@SessionScoped
public class TestTree implements Serializable{
	private static final long serialVersionUID = 1L;

	@Inject private Data data;
	@Inject private Login login;
	@Inject private Tree tree;
	@Inject private Toolbar tb;
	@Inject private LettoWeb moodleWeb;
	@Inject private moodle m;
	
	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	
	/**
	 * Root of the displayed tree, replaced wholesale by init. findNode always starts its path walk
	 * here.
	 */
	private TestTreeNode onlineTests = new TestTreeNode();
	 
	private TestTreeNode selectedTestNode;
	private Test insertIntoTest;
	private TestFrage[] selectedTestQuestions;
	private TestFrage selectedTestQuestion;

	private String testQuestionPoints = "";
	
	/**
	 * Maps a question id to the name/date of every test activity of the current class that already
	 * contains that question, joined by "<br/>\n". It is rebuilt by setUsedQuestions and cleared
	 * by stopTestbearbeitung.
	 */
	private HashMap<Long,String> usedQuestions = new HashMap<>();
	
	/**
	 * Point total of the selected test group as text, written only by calcTestSum(TestGruppe).
	 */
	private String testPunktSumme = "";
 
	/**
	 * Set to this in init, so calls made through testTree reach this same session instance.
	 */
	private TestTree testTree; 

	public TestTreeNode getSelectedTestNode() {
		return selectedTestNode;
	}

	public void setSelectedTestNode(TestTreeNode selectedTestNode) {
		this.selectedTestNode = selectedTestNode;
	}

	@PostConstruct
	public void init() {
		this.testTree = this;
		// Rebuilds the whole tree from the database. deleteFolder also calls init after removing a
		// subject.
		onlineTests = loadTestTree(em, login.getUser());
	}
	
	/**
	 * Builds a fresh tree for user u. The query returns distinct pairs of a path string and a
	 * LehrerKlasse. It covers every class/subject the user owns or is attached to as a foreign
	 * teacher through fremdLehrer. The path has the form schoolYear/class/subjectShortName, with
	 * any '/' in the school year name replaced by '-'. For example, year "A/B", class "3a" and
	 * subject "M" give "A-B/3a/M". That makes three tree levels, which findNode later walks by
	 * splitting on '/'.
	 */
	public static TestTreeNode loadTestTree(EntityManager em, User u) {
		TestTreeNode treeTests = new TestTreeNode();
		
		boolean useCurrent =  u.isUseCurrentYear();
		String  sql = "SELECT distinct CONCAT( " +
			" FUNCTION('REPLACE', "+
			" sj.name, '/', '-') , '/' , k.name , '/' , g.kuerzel) , lk FROM LehrerKlasse lk "+
		"join lk.klasse k join lk.gegenstand g join lk.user u join k.schuljahr sj "+
		"left join lk.fremdLehrer fremd left join fremd.user fl "+
		"where (u = :user or fl = :user) ";
		// Only when the user has chosen to see the current school year is the query narrowed to
		// Schuljahr.current.
		if(useCurrent)
			sql += "and sj = :curSj ";
		sql += "order by sj.name, k.name, g.name";
		// Evicting the second-level cache makes the query and the later entity access read the
		// current database state rather than cached entities.
		em.getEntityManagerFactory().getCache().evictAll(); // Achtung: leert den gesamten Cache
		TypedQuery<Object[]> q = em.createQuery(sql, Object[].class)
				.setParameter("user", u );
		if(useCurrent)
			q.setParameter("curSj", Schuljahr.current(em));
		List<Object[]> listLK = q.getResultList();
		List<TestTreeNode> nodes = new ArrayList<>();
		for(Object[] le :listLK) {
			String path = (String)le[0];
			LehrerKlasse lk = (LehrerKlasse)le[1];
 			// Each new node is given treeTests, the root that is returned, together with the path
 			// that places it in the tree.
 			nodes.add(new TestTreeNode(lk, path, treeTests));
		}
		
		return treeTests;
	}
	
	/**
	 * Refreshes the node of parent and, if given, the node of obj, then selects the deepest one
	 * found. If obj is null or has no node, the parent node is selected instead. If the parent has
	 * no node, nothing changes at all.
	 */
	public void update(TestTreeObject parent, TestTreeObject obj) {
   		TestTreeNode par = findNode(getPath(parent), false);
   		if(par == null) return;
   		par.setData(parent);
   		par.reloadChildren();
   		TestTreeNode n = null;
   		if(obj == null || (n =findNode(getPath(obj), false)) == null) {
   			selectNode(par);
   			return;
   		}
 		n.setData(obj);
   		n.reloadChildren();
   		selectNode(n);
   	}

  
	/**
	 * Marks the selected node's test as the insertion target. For nodes with an activity, it also
	 * collects which questions the class's tests already use. Any exception in here is swallowed.
	 */
	public void workWithTest() {
		try {
			setInsertIntoTest(selectedTestNode != null ? selectedTestNode.getTest() : null);
			if(selectedTestNode.getActivity() != null) {
				LehrerKlasse lk = selectedTestNode.getActivity().getLehrerKlasse();
				setUsedQuestions(lk);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Selects the tree node of test t and optionally switches to the question editor page. For a
	 * test with more than one group, the path is extended by the first group's name, so that
	 * group's node is targeted. With parentIfNotFound set, findNode returns the deepest existing
	 * ancestor when the full path is missing.
	 */
	public void workWith(Test t, boolean loadLettoWeb) {
		if(t == null ||t.getActivity() == null) return;
		String path = getPath(t);
		if(t.getTestGruppe().size() > 1)
			path += "/"+t.getTestGruppe().get(0).getGruppenName();
		TestTreeNode node = findNode(path,true);
		if(node != null) {
			reloadTestCat(node);
			calcTestSum(node);
			setInsertIntoTest(t);
			selectNode(node);
			data.setSelTree(Data.SelTree.Test);
			tb.setSelection("tree", selectedTestNode);
		}
		if(loadLettoWeb) {
			m.setViewName("", "", "beispiele","",new Object[] {null});
			Login.redirect("makeLetto/edit.jsf");
		}
	}

	public HashMap<Long, String> getUsedQuestions() {
		return usedQuestions;
	}

	/**
	 * Walks all non-folder activities of the class and records, for each question used in a test,
	 * the activity's name/date. The contains check stops the same test being listed twice when it
	 * holds a question more than once. For example, question 7 in tests T1 and T2 maps to
	 * "T1<br/>\nT2".
	 */
	public void setUsedQuestions(LehrerKlasse lk) {
		usedQuestions = new HashMap<>();

		List<Activity> activities = getActivities(lk);
		for(Activity a : activities) {
			if(! a.isActivityTest()) continue;
			for(TestGruppe g : a.getTest().getTestGruppe())
				for(TestFrage tf : g.getTestFragen()) {
					long id = tf.getQuestion().getId();
					String name = a.getNameDate();
					if(usedQuestions.containsKey(id)) {
						String  n = usedQuestions.get(id);
						name = n.contains(name) ? n : n + "<br/>\n"+name;
					}
					usedQuestions.put(id, name);
				}
		}
	}
	
	/**
	 * Depth-first walk that adds every non-folder activity below folder to act and descends into
	 * subfolders; folders themselves are not added.
	 */
	private static void addActivities(Activity folder, List<Activity> act) {
		for(Activity a : folder.getActivities()) {
			if( ! a.isFolder()) act.add(a);
			if(a.isFolder()) addActivities(a, act);
		}
	}

	public List<Activity> getActivities(LehrerKlasse lk){
		List<Activity> act = new ArrayList<>();
		for(Activity a : lk.getActivities()) {
			if( ! a.isFolder()) act.add(a);
			if(a.isFolder()) addActivities(a, act);
		}		
		
		return act;
	}

	/**
	 * Looks up the node of group g by its path and reloads it. Returns null when the group has no
	 * node in the tree.
	 */
	public TestTreeNode reloadTestCat(TestGruppe g) {
		TestTreeNode n = findNode(g.getPath(login.getUser()), false);
		if(n != null)
			return reloadTestCat(n);
		return null;
	}
		
	/**
	 * Re-fetches the node's data entity by id, according to its type, and rebuilds the node's
	 * children so it shows the current database state. Nodes holding none of the four entity kinds
	 * are returned unchanged.
	 */
	public TestTreeNode reloadTestCat(TestTreeNode node) {
		em.getEntityManagerFactory().getCache().evictAll(); // Achtung: leert den gesamten Cache

		if(node.getLehrerKlasse() == null && node.getActivity() == null &&
				node.getTestGruppe() == null && node.getTest() == null) return node;
		TestTreeObject obj = (TestTreeObject)node.getData();
		if(obj instanceof LehrerKlasse)
			obj = LehrerKlasse.find(obj.getId(), em);
		if(obj instanceof Activity)
			obj = Activity.find(obj.getId(), em);
		if(obj instanceof Test)
			obj = Test.find(obj.getId(), em);
		// A group node's parent is also given fresh data. For a test with several groups where g
		// is a Bereich, that is g's parent group; otherwise it is the test's activity.
		if(obj instanceof TestGruppe) {
			TestGruppe g = TestGruppe.find(obj.getId(), em);
			obj = g;
			Test t = g.getTest();
			if(t.getTestGruppe().size() > 1 && g.isBereich())
				((TestTreeNode)node.getParent()).setData(g.getParent());
			else
				((TestTreeNode)node.getParent()).setData(t.getActivity());
		}
		node.setData(obj);
		node.reloadChildren();
		return node;
	}
	
	/**
	 * Returns true when the question editor saved successfully. Otherwise it passes callFunction,
	 * the name of the calling action, to moodleWeb.callFunction and returns false, and the caller
	 * stops.
	 */
	public boolean saveQuestion(String callFunction) {
		if(! moodleWeb.saveQuestion()) {
			moodleWeb.callFunction(this, callFunction);
			return false;
		}
		return true;
	}

	/**
	 * Returns the object's tree path with every "userName - " fragment removed. For example, "Name
	 * - A-B/3a/M" becomes "A-B/3a/M", so it matches the node names built by loadTestTree.
	 */
	private String getPath(TestTreeObject obj) {
		String path = obj.getPath(login.getUser());
		if(path.contains(login.getUser().getName() +" - "))
			path = path.replace(login.getUser().getName() +" - ", "");
		return path;
	}
	
	/**
	 * Moves the selection flag from the previous node to sel, expands every ancestor and clears
	 * their selection. It then runs the client script that scrolls the test tree into view.
	 */
	private void selectNode(TestTreeNode sel) {
		if(selectedTestNode != null)
			selectedTestNode.setSelected(false);
		selectedTestNode = sel;
 		sel.setSelected(true);
 		while((sel = (TestTreeNode)sel.getParent()) != null) {
			sel.setExpanded(true);
			sel.setSelected(false);
		}
		data.setSelTree(Data.SelTree.Test);
		PrimeFaces.current().executeScript("scrollTo('testTree')");
 	}


	public void stopTestbearbeitung() {
		setInsertIntoTest(null);
		usedQuestions = new HashMap<>();
	}

	/**
	 * Selects group g and shows one of its questions. That is the question tf in its own group, or
	 * the first one when tf is null or not in the list (indexOf gives -1, clamped to 0). When g
	 * has no node, a new detached node carries it, so the selection and sum still work.
	 */
	public void showGruppe(TestGruppe g, TestFrage tf) {
		TestGruppe tg = tf != null ? tf.getTestGruppe() : g;
		int pos = tf != null ? tg.getTestFragen().indexOf(tf) : 0;
		if(pos < 0) pos = 0;
		String path = getPath(g);
		TestTreeNode node = findNode(path, false);
		if(node == null) {
			node = new TestTreeNode();
			data.setSelTree(Data.SelTree.Test);
		}
		node.setData(g);
		selectNode(node);
		calcTestSum(node);
		setTestQuestionInList(tg, pos);
	}
	
	/**
	 * Folder-like nodes clear and reload their children on every expand, so the expanded view
	 * reflects the current activities.
	 */
	public void onNodeExpand(NodeExpandEvent event) {
		TestTreeNode node = (TestTreeNode) event.getTreeNode();
		// reload
		if(node.getData() instanceof Activities) {
			node.getChildren().clear();
			node.reloadChildren();
			node.setExpanded(true);
		}		
	}

	public void onNodeCollapse(NodeCollapseEvent event) {
		TestTreeNode node = (TestTreeNode) event.getTreeNode();
		node.setExpanded(false);
	}

	/**
	 * Runs after a tree click. It reloads the selected node from the database, recalculates the
	 * point sum, shows the group's first question and updates the toolbar and forms.
	 */
	public void onTestCategorySelect() {
		if(! saveQuestion("onTestCategorySelect")) return;
		reloadTestCat(selectedTestNode);
		calcTestSum(selectedTestNode);
		data.setSelTree(Data.SelTree.Test);
		selectedTestNode.setExpanded(true);
		setTestQuestionInList(getTestGruppe(), 0);
 		tb.setSelection("testtree", selectedTestNode);
		moodleWeb.updateQuestionFields("questionListForm,treeTests");
	}

	/**
	 * Appends questions from the clipboard to the selected group. A Question[] is inserted
	 * directly. A TestFrage[] is inserted through the questions it refers to, so new TestFrage
	 * rows are created. A copied Category is refused with an error.
	 */
	public void insertClipToTest() {
		if(! saveQuestion("insertClipToTest")) return;
		TestGruppe g = getTestGruppe();
		if(g == null) {
			Msg.err("Sie können hier keine Fragen über die Zwischenablage einfügen!",
					"Wählen Sie einen Test oder einen Ordner aus, in dem Sie die Rechte zum Einfügen besitzen");
			return;		
		}
		CopyObject copyObject = data.getCopyObject();
		if(copyObject == null) return;
		Object obj = copyObject.getCopyObject();
		if(obj instanceof Question[]) {
			g = insTestQuestion(g, (Question[])obj);
			updateNodeForTestGruppe(g);
			return;
		}
		if(obj instanceof TestFrage[]) {
			TestFrage[] tf = (TestFrage[])obj;
			Question[] questions = new Question[tf.length];   
			int i = 0;
			for(TestFrage frage : tf)
				questions[i++] = frage.getQuestion();
			g = insTestQuestion(g, questions);
			updateNodeForTestGruppe(g);
			return;
		}
		if(obj instanceof Category) {
			Msg.err("Geht nicht!","");
			return;
		}
			
		
	}
	/**
	 * Walks the tree from onlineTests, one '/'-separated name per level. Folder nodes not yet
	 * loaded get their children loaded first, once per node, through the activityLoaded flag. For
	 * example, with "A-B/3a/M/X" where X is missing, the result is the M node if parentIfNotFound
	 * is set, else null.
	 */
	public TestTreeNode findNode(String path, boolean parentIfNotFound) {
		String[] ac = path.split("/");
		TestTreeNode cat = onlineTests;
		for(String name : ac) {
			if( ! cat.isActivityLoaded() && cat.getData() instanceof Activities) {
				cat.reloadChildren();
				cat.setActivityLoaded(true);
			}
			TestTreeNode catChild = cat.findChild(name);
			if(catChild == null)
				return parentIfNotFound ? cat : null;
			cat = catChild;
		}
		return cat;
	}

 	public void calcTestSum(TestTreeNode c) {
 		if(c == null) return;
		calcTestSum(c.getTestGruppe());
	}
	
 	/**
 	 * A null group leaves testPunktSumme unchanged.
 	 */
 	public void calcTestSum(TestGruppe g) {
 		if(g == null) return;
 		setTestPunktSumme(g.calcTestSum() + "");
	}

	public void deleteFolder(TestTreeNode tcat) {
		deleteFolder(tcat,false);
	}

	/**
	 * Deletes the selected folder or a whole class/subject. A node with neither activity nor
	 * LehrerKlasse is ignored. Deleting a LehrerKlasse needs rights other than keineRechte or
	 * fremdLehrer, and is allowed only for a school year marked isImmerGueltig. After a successful
	 * delete the whole tree is rebuilt through init.
	 */
	public void deleteFolder(TestTreeNode tcat, boolean force) {
		Activity a = tcat.getActivity();
		if(a == null) {
			if(tcat.getLehrerKlasse() != null) {
				LehrerKlasse lk = tcat.getLehrerKlasse();
				LehrerKlasse.KatalogRechte r = lk.checkRechte(login.getUser());
				if(r == LehrerKlasse.KatalogRechte.keineRechte || r == LehrerKlasse.KatalogRechte.fremdLehrer) {
					Msg.err("Sie haben keine Rechte zum Löschen dieses Gegenstands!","");
					return;
				}
				if(! lk.getKlasse().getSchuljahr().isImmerGueltig()) {
					Msg.warn("Ganze Gegenstände können hier auch vom Administrator nicht gelöscht werden","");
					return;
				}
				
				try {
					utx.begin();
					lk = em.merge(lk );
					em.remove(lk);
					utx.commit();
					init();
				} catch (Exception e) {
					try { utx.rollback(); } catch (Exception e1) { }
					Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
		 			e.printStackTrace();
				}
			}
			return;
		}

		// A folder with contents is only deleted when force is set.
		if(tcat.getActivity().getActivities().size() > 0 && ! force) {
			Msg.warn("Ordner ist nicht leer und kann daher nicht gelöscht werden!","");
			return;
		}
		
		if(! darfLoeschen(a)) return;
		delActivity(a);
	}

	/**
	 * Owners may delete anything, and foreign teachers only activities they created themselves.
	 * Every refusal shows an error and returns false.
	 */
	private boolean darfLoeschen(Activity a) {
		LehrerKlasse.KatalogRechte r = a.getLehrerKlasse().checkRechte(login.getUser());
		if(r == LehrerKlasse.KatalogRechte.keineRechte ) {
			Msg.err("Sie haben keine Rechte zum Löschen dieses Tests!","");
			return false;
		}
		if(r == LehrerKlasse.KatalogRechte.fremdLehrer && ! login.getUser().equals(a.getErsteller())) {
			Msg.err("Sie haben diesen Test nicht erstellt!","Sie haben daher keine Rechte zum Löschen dieses Tests!");
			return false;
		}
		return true;
	}
	
	/**
	 * Checks group, then test, then folder, and runs the delete for the first kind that applies.
	 */
	public void deleteSelected() {
		TestTreeNode node = selectedTestNode;
		if(node.getTestGruppe() != null) 
			deleteTestGruppe(node);
		else if(node.getTest() != null) 
			deleteTest(node);
		else if(node.getActivity() != null  && node.getActivity().isFolder()) 
			deleteFolder(node);
 	}
	
	public void deleteTest(TestTreeNode tcat) {
		if(tcat == null) return;
		Activity a = tcat.getActivity();
		if(a == null || a.getTest() == null) {
			Msg.warn("Aktivität stellt keinen Test dar!","");
			return;
		}
		if(! darfLoeschen(a)) return;
		
		delActivity(a);
	}
 	
 	/**
 	 * Removes the group from its owner's collection first: the parent's Bereiche for a Bereich,
 	 * else the test's group list. It then merges and deletes the group and merges the owner, so
 	 * the owner no longer refers to it. Afterwards the owner's node is refreshed and selected.
 	 */
 	public void deleteTestGruppe(TestTreeNode tcat) {
		if(tcat == null) return;
		TestGruppe g = tcat.getTestGruppe();
		if(g == null) {
			Msg.warn("Der ausgewählte Knoten enthält keine Testgruppe!","");
			return;
		}
		if(! darfLoeschen(g.getTest().getActivity())) return;
		
		try {
			utx.begin();
			Object parent = null;
			if(g.isBereich()) {
				TestGruppe par = g.getParent();
				par.getBereiche().remove(g);
				parent = par;
			} else {
				Test par = g.getTest();
				par.getTestGruppe().remove(g);
				parent = par;
			}
			g = em.merge(g);
			em.remove(g);
			parent = em.merge(parent);
			utx.commit();
			update((TestTreeObject) parent, null);
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
 			e.printStackTrace();
		}
 	}

	/**
	 * Deletes an activity and then selects the sibling now at its former index, or the last one if
	 * it was last. For example, deleting index 2 of 3 leaves size 2, so index 1 is selected. In an
	 * emptied folder pos becomes -1, a is null, and update selects the folder itself.
	 */
	private void delActivity(Activity a) {
		Activities act = a.getParent();
		
		try {
			utx.begin();
			int pos = act.getActivities().indexOf(a);
			act.getActivities().remove(a);
			a.setParentFolder(null);
			a = em.merge(a);
			em.remove(a);
			utx.commit();
			pos = act.getActivities().size() > pos ? pos : act.getActivities().size() - 1;
			a = pos >= 0 ? act.getActivities().get(pos) : null;
			 
			update(act, a);
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
 			e.printStackTrace();
		}
	}
	
	public void updateTestTree(Activities act) {
	}

	public Activities getOrdner() {
		if(selectedTestNode == null) return null;
		if(selectedTestNode.getData() instanceof Activities)
			return  (Activities)selectedTestNode.getData();
		else 
			return null;
	}
	
	public boolean isTest() {
		if(selectedTestNode == null) return false;
		if(selectedTestNode.getTest() != null) return true;
 		return false;
	}

	public boolean isTestGroup() {
		if(selectedTestNode == null) return false;
		if(selectedTestNode.getTestGruppe() != null) return true;
 		return false;
	}
	
 	public Test getTest() {
		if(selectedTestNode == null) return null;
 		return selectedTestNode.getTest();
	}

	public TestGruppe getTestGruppe() {
		if(selectedTestNode == null) return null;
 		return selectedTestNode.getTestGruppe();
	}
	
	/**
	 * True for folders and also for class/subject nodes, both of which can contain activities.
	 */
	public boolean isTestFolder() {
		if(selectedTestNode == null) return false;
		if( ! selectedTestNode.isFolder() && selectedTestNode.getLehrerKlasse() == null) return false;
		return true;	}
	
	/**
	 * True only for a class/subject node whose school year is marked isImmerGueltig.
	 */
	public boolean isBeispielsammlung() {
		if(selectedTestNode == null) return false;
		if(selectedTestNode.getLehrerKlasse() == null) return false;
		LehrerKlasse lk = selectedTestNode.getLehrerKlasse();
		return(lk.getKlasse().getSchuljahr().isImmerGueltig()); 
	}
	public boolean isFolder() {
		if(selectedTestNode == null) return false;
		return selectedTestNode.isFolder();
	}
	public boolean isEmptyFolder() {
		if(selectedTestNode == null) return false;
		if(selectedTestNode.isFolder())
			if(selectedTestNode.getActivity().getActivities().size() == 0) return true;
		
		return false;
	}
	
	/**
	 * Makes the question at pos the single selected test question and loads its points into the
	 * edit field. When pos is out of range, the selection and points are cleared, and the editor
	 * is shown a null question.
	 */
	public void setTestQuestionInList(TestGruppe g, int pos) {
		Question q = null;
		if(g != null && g.getTestFragen().size() > pos) {
			TestFrage tf = g.getTestFragen().get(pos);
			q = tf.getQuestion();
			selectedTestQuestions = new TestFrage[1];
			selectedTestQuestions[0] = tf;
			testQuestionPoints  = tf.getPoints()+"";

			selectedTestQuestion = tf;
		} else {
			selectedTestQuestions = null;
			testQuestionPoints  = "";
		}
		moodleWeb.showQuestion(q);
		// Update the question edit
		PrimeFaces.current().ajax().update("questionListForm");
	}
	
	/**
	 * Questions come from the selected test questions when Data's selected node is a test-tree
	 * node. Otherwise they come from the question tree's selection.
	 */
	public void insTestQuestion(TestGruppe g) {
		TreeNode selNode = data.getSelNode();
		if(selNode instanceof TestTreeNode) {
			Vector<Question> questions = new Vector<>();
			if(selectedTestQuestions == null) {
				Msg.err("Zum Einfügen von Fragen in den Test wählen Sie bitte Fragen aus der Fragesammlung aus.",
						"Die selektierten Fragen können dann über den Gruppen-Button zum Test hinzugefügt werden.");
				return;
			}
			for(TestFrage tq :selectedTestQuestions)
				questions.add (tq.getQuestion());
			insTestQuestion(g,  questions.toArray(new Question[questions.size()]));
		} else
			insTestQuestion(g, tree.getSelectedQuestions()); 
 	}
	
	public void insTestQuestion(TestGruppe g, Question question) {
		Question[] arr = new Question[1];
		arr[0] = question;
		insTestQuestion(g, arr);
		
	}
	
	public void onTestQuestionSelect() {
		if(! saveQuestion("onTestQuestionSelect")) return;
		// Only the first of several selected test questions drives the editor, the toolbar and the
		// points field.
		selectedTestQuestion = selectedTestQuestions == null || selectedTestQuestions.length <= 0 ? null : selectedTestQuestions[0];
		Question q = selectedTestQuestion != null ? selectedTestQuestion.getQuestion() : null;
		moodleWeb.showQuestion(q);
		tb.setSelection("testquestion", q);
		testQuestionPoints  = selectedTestQuestion != null ? selectedTestQuestion.getPoints()+"" : "";
		moodleWeb.updateQuestionFields("questionListForm:ptsGes");
	}	
	
 	/**
 	 * Re-reads g by id, appends one new TestFrage per question in array order and reports their
 	 * names comma-separated. It then saves the group and makes its test the insertion target.
 	 * Returns the merged group, or null when g is null or saving fails.
 	 */
 	public TestGruppe insTestQuestion(TestGruppe g, Question[] questions) {
		if(g == null) return null;
		g = TestGruppe.find(g.getId(), em);
		StringBuilder sb = new StringBuilder();

		for(Question qu : questions) {
			g.getTestFragen().add(new TestFrage(qu, g));
			if(sb.length() > 0)
				sb.append(", ");
			sb.append(qu.getName());
		}
		Msg.info("Folgende Frage(n) wurden hinzugefügt:", sb.toString());
		try {
			utx.begin();
			g = em.merge(g);
			utx.commit();
			testTree.setInsertIntoTest(g.getTest());
			
			testTree.updateTestTree(g.getTest().getActivity());
			
			return g;
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
 			e.printStackTrace();
		}
		return null;
 	}

	
	public void isolateTestQuestions() {
		if(! saveQuestion("isolateTestQuestion")) return;
		isolateTestQuestion(selectedTestQuestions);
 	}

	/**
	 * Gives each listed test question its own complete clone of its question, with the id reset to
	 * 0, the changed flag cleared and no category. Edits to the test's copy therefore no longer
	 * touch the question in the collection. The original categories are collected so the
	 * collection tree can be reloaded after the transaction.
	 */
	public void isolateTestQuestion(TestFrage... selectedTestQuestions) {
		 
		TestTreeNode selCat = testTree.getSelectedTestNode();
		if(selCat == null) return;
		List<Category> cats = new ArrayList<>();
		try {
			utx.begin();
			for(TestFrage tf : selectedTestQuestions) {
				Question q = tf.getQuestion().cloneComplete();
				Category c = q.getCategory();
				if(! cats.contains(c)) cats.add(c);
				q.setChanged(false);
				q.setId(0L);
				q.setCategory(null);
				tf.setQuestion(q);
				tf = em.merge(tf);
				updateNodeForTestGruppe(tf.getTestGruppe());
			}
			utx.commit();
		} catch (Exception ex) {
			try { utx.rollback(); } catch (Exception e) { e.printStackTrace(); }
			Msg.err("Fehler beim Datenbankzugriff", ex.getMessage());
			ex.printStackTrace();
		}
		for(Category c : cats) data.reloadCategory(c);
		moodleWeb.updateQuestionFields("questionListForm,tree");
		
	}

	private TestGruppe getSelTestGroup() {
		return selectedTestNode != null ? selectedTestNode.getTestGruppe(): null;
	}

	/**
	 * Groups the selected test questions into one new FragenGruppe. Refused if any selected
	 * question is already grouped. The new number is one above the highest existing group number
	 * in this test group, or 0 if none exist. Every member gets the highest points among the
	 * selection. For example, numbers 0 and 2 with points 3 and 5 give number 3, and both members
	 * get 5.
	 */
	public void groupTestQuestion() {
		TestGruppe g = getSelTestGroup();
		if(selectedTestQuestions == null) return;
		if(selectedTestQuestions.length == 0) return;
		for(TestFrage tf : selectedTestQuestions) {
			if(tf.getGruppeVonFragen() != null) {
				Msg.err("Es darf keine Testfrage gruppiert sein!", "Bitte löschen zuerst alle Gruppierungen in den Testfragen!");
				return;
			}
		}
		
		int max = -1;
		double maxPoints = -100;
		for(TestFrage tf:g.getTestFragen()) 
			if(tf.getGruppeVonFragen() != null )
				if(tf.getGruppeVonFragen().getNr() > max)
					max = tf.getGruppeVonFragen().getNr();
		max ++;
		List<TestFrage> sel = Arrays.asList(selectedTestQuestions);
		for(TestFrage tf:g.getTestFragen()) 
			if(sel.contains(tf))
				if(tf.getPoints() > maxPoints)
					maxPoints = tf.getPoints();
		
		FragenGruppe fg = new FragenGruppe();
		fg.setAnzahl(1);
		fg.setNr(max);
		for(TestFrage tf:g.getTestFragen()) 
			if(sel.contains(tf)) {
				tf.setGruppeVonFragen(fg);
				tf.setPoints(maxPoints);
			}
		// Sorting with GruppierungComparator reorders the list according to the new grouping
		// before it is saved.
		Collections.sort(g.getTestFragen(), new TestFrage.GruppierungComparator());
		try {
			utx.begin();
			g = em.merge(g);
			utx.commit();
			insertIntoTest =  g.getTest();
			
			updateNodeForTestGruppe(g);
			
			// The selection is rebuilt from the saved group's list, in that list's order, keeping
			// the entries equal to the previous selection.
			Vector<TestFrage> selQ = new Vector<>(g.getTestFragen());
			selQ.retainAll(sel);
			selectedTestQuestions = new TestFrage[selQ.size()];
			selectedTestQuestions = selQ.toArray(selectedTestQuestions);
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err("Fehler beim Speichern der Frage", e.getMessage());
 			e.printStackTrace();
			return;
		}
		calcTestSum(g);
	}

	public void saveGruppierung(TestFrage tf) {
		try {
			utx.begin();
			tf = em.merge(tf);
			utx.commit();
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err("Fehler beim Speichern der Frage", e.getMessage());
 			e.printStackTrace();
		}
		
	}
	
	/**
	 * A test with several groups, or a Bereich, shows the group as its own node under the
	 * activity, so that node is selected. A single plain group is represented by the activity node
	 * itself.
	 */
	public void updateNodeForTestGruppe(TestGruppe g) {
		if(g.getTest().getTestGruppe().size() > 1)
			update(g.getTest().getActivity(), g);
		else if(g.isBereich()) {
			update(g.getTest().getActivity(),g);
		} else
			update(g.getTest().getActivity(), null);
	}

	/**
	 * Clears the grouping of the selected questions, re-sorts, saves the group and recalculates
	 * the sum. The questions keep their current points.
	 */
	public void removeGroupTestQuestion() {
		TestGruppe g = getSelTestGroup();
		if(selectedTestQuestions == null) return;
		if(selectedTestQuestions.length == 0) return;
	
		List<TestFrage> sel = Arrays.asList(selectedTestQuestions);
		for(TestFrage tf:g.getTestFragen()) 
			if(sel.contains(tf)) {
				tf.setGruppeVonFragen(null);
			}
		Collections.sort(g.getTestFragen(), new TestFrage.GruppierungComparator());

		try {
			utx.begin();
			g = em.merge(g);
			utx.commit();

			insertIntoTest = g.getTest();
			updateNodeForTestGruppe(g);
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err("Fehler beim Speichern der Frage", e.getMessage());
 			e.printStackTrace();
			return;
		}
		calcTestSum(g);
	}
	/**
	 * Icon file name from the question type, for example type Q gives "Q.gif", or "Q2.gif" when
	 * the question has no category.
	 */
	public String getIcon(TestFrage tf) {
 		String name = tf.getQuestion().getQuestionType().toString();
 		if(tf.getQuestion().getCategory() == null) 
 			name += "2";
 		return(name+".gif");
	}
	
	/**
	 * Deletes the selected test questions. The TestDetail rows that reference each one are removed
	 * first, then the question is detached from its group and deleted. Afterwards the question at
	 * the first deleted index is selected, or the new last one, and the selection is cleared when
	 * the group is empty.
	 */
	public void delTestQuestion() {
		if(! saveQuestion("delTestQuestion")) return;
		TestTreeNode n = testTree.getSelectedTestNode();
		if(n == null) return;
		TestGruppe tg = n.getTestGruppe(); // parent
		if(tg == null) return;
		if(selectedTestQuestions == null || selectedTestQuestions.length == 0) return;
		int pos = tg.getTestFragen().indexOf(selectedTestQuestions[0]);
		try {
			utx.begin();
			for(TestFrage tf : selectedTestQuestions) {
				List<TestDetail> details = em.createQuery("SELECT d FROM TestDetail d WHERE d.frage = :testfrage", TestDetail.class).
						setParameter("testfrage", tf).getResultList();
				for(TestDetail d: details) 
					em.remove(d);
				TestGruppe g = tf.getTestGruppe();
				g.getTestFragen().remove(tf);
				tf.setTestGruppe(null);
				tf = em.merge(tf);
				em.remove(tf);
				tg = em.merge(g);
				updateNodeForTestGruppe(g); 
			}
			
			utx.commit();
			
			pos = pos < tg.getTestFragen().size() ? pos : tg.getTestFragen().size()-1;
			if(pos >= 0 && pos < tg.getTestFragen().size()) {
				selectedTestQuestions = new TestFrage[1];
				selectedTestQuestions[0] = tg.getTestFragen().get(pos);
				Question q = selectedTestQuestions[0].getQuestion();
				selectedTestQuestion = tg.getTestFragen().get(pos);
				moodleWeb.showQuestion(q);
				tb.setSelection("testquestion", q);
			} else {
				selectedTestQuestions = null;
			}
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err("Fehler beim Speichern in der Datenbank", "");
 			e.printStackTrace();
		}
		moodleWeb.updateQuestionFields("questionListForm");

		calcTestSum(getSelectedTestNode());
	}

	/**
	 * Applies the typed points to the selected test question, and to every question in the same
	 * FragenGruppe so grouped questions keep equal points. A value that does not parse as a double
	 * prints "err" and saves nothing.
	 */
	public void changeTestPoint() {
		if(! saveQuestion("changeTestPoint")) return;
		TestTreeNode n = testTree.getSelectedTestNode();
		if(n == null) return;
		TestGruppe tg = n.getTestGruppe(); // parent
		int pos = tg.getTestFragen().indexOf(selectedTestQuestion);
		if(pos < 0) return;
		try {
			List<TestFrage> fragen = tg.getTestFragen();
			TestFrage frage = fragen.get(pos);
			double neuePunkte  =  Double.parseDouble(testQuestionPoints);
			frage.setPoints(neuePunkte); 
			if(frage.getGruppeVonFragen() != null)
				for(TestFrage tf : fragen)
					if(frage.getGruppeVonFragen().equals(tf.getGruppeVonFragen()))
						tf.setPoints(neuePunkte);
		} catch (Exception e) {
			System.out.println("err");
			return;
		}
		try {
			utx.begin();
  			tg = em.merge(tg);
			utx.commit();

			calcTestSum(n);
			updateNodeForTestGruppe(tg);
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
 			e.printStackTrace();
		}
	}

	/**
	 * The cell editor has already stored the new points on the row's TestFrage, looked up through
	 * the #{tf} expression. Here that value is copied to the other members of its FragenGruppe
	 * before the group is saved.
	 */
	public void onPointsEdit(CellEditEvent event) {
		if(! saveQuestion("onPointsEdit")) return;
		FacesContext context = FacesContext.getCurrentInstance();
		TestFrage frage = context.getApplication().evaluateExpressionGet(context, "#{tf}", TestFrage.class);
		TestGruppe tg = frage.getTestGruppe();
		List<String> upd = new Vector<>();
		int pos = tg.getTestFragen().indexOf(frage);
		if(pos < 0) return;
		try {
			List<TestFrage> fragen = tg.getTestFragen();
			double neuePunkte  =  frage.getPoints();
			if(frage.getGruppeVonFragen() != null) {
				int i = 0;
				for(TestFrage tf : fragen)
					if(frage.getGruppeVonFragen().equals(tf.getGruppeVonFragen())) {
						tf.setPoints(neuePunkte);
						upd.add("questionListForm:testquestions:"+i+":tpEdit");
					}
			}
		} catch (Exception e) {
			System.out.println("err");
			return;
		}
		saveTestGruppe(tg);
	}

	/**
	 * Merges the group, then recalculates the sum and refreshes its node; a null group is ignored.
	 */
	public void saveTestGruppe(TestGruppe tg) {
		if(tg == null) return;
		try {
			utx.begin();
  			tg = em.merge(tg);
			utx.commit();

			calcTestSum(tg); 
			updateNodeForTestGruppe(tg);
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
 			e.printStackTrace();
		}
	}
 
 	/**
 	 * For a Bereich, checks that the percentages of all sibling Bereiche add up to 100 within a
 	 * small tolerance. If not, the last Bereich absorbs the difference. For example, 30, 50 and 10
 	 * sum to 90, the others make 80, and the last is set to 20. When the others alone exceed 100
 	 * or are negative, an error is shown and nothing is saved.
 	 */
 	public void saveBereichProzent() {
		TestGruppe tg = getTestGruppe(); 
		if(tg == null) return;
		if(tg.isBereich()) {
			TestGruppe last = null;
			double sum = 0;
			for(TestGruppe b : tg.getParent().getBereiche()) {
				last = b.equals(tg) ? tg : b;
				sum += last.getProzentBereich();
			}
			if(sum < 99.99 || sum > 100.001) {
				if(tg.equals(last))
					Msg.err("Der Prozentwert des letzen Bereichs kann nicht geändert werden, da die Summe nicht mehr 100% ergibt!","");
				double x = sum - last.getProzentBereich();
				if(x > 100 || x < 0) {
					Msg.err("Der Prozentwert von 100% über alle Bereiche kann nicht erreicht werden!", "Korrigieren Sie bitte die Prozentwerte in den anderen Testbereichen!");
					return;
				}
				last.setProzentBereich(100.0-x);
				saveTestGruppe(last);
			} 
		}
		saveTestGruppe(tg);
	}

	/**
	 * Puts a copy of the selection array on the clipboard, together with Data's selected node and
	 * the cut flag, and lists the question names.
	 */
	public void copyTestQuestion(boolean cut) {
		StringBuilder sb = new StringBuilder();
		if(selectedTestQuestions == null) return;
		TestFrage cp[] = new TestFrage[selectedTestQuestions.length];
		int i = 0;
		for(TestFrage tf : selectedTestQuestions) {
			cp[i] = tf;
			if(sb.length() > 0)
				sb.append(", ");
			sb.append(tf.getQuestion().getName());
			i++;
		}
		if(! saveQuestion("copyTestQuestion")) return;
		if(selectedTestQuestions == null) return;
		if(selectedTestQuestions.length == 0) return;
		Msg.info("Kopieren von Test-Fragen in die Zwischenablage", sb.toString());
		data.setCopyObject(new CopyObject(data.getSelNode(), cp, cut));
		selectedTestQuestions = cp;
	}

	/**
	 * Moves the single selected test question by i places, for example -1 one step up. Both the
	 * old and the target position must be ungrouped or in the same FragenGruppe, so moves never
	 * cross a grouping. For example, pos 2 with i = -1 removes the question and reinserts it at
	 * index 1.
	 */
	public void moveTestQuestion(int i) {
		if(selectedTestQuestions.length != 1) {
			Msg.warn("Beim Verschieben darf nur eine Frage selektiert sein!","");
			return;
		}
		TestTreeNode n = testTree.getSelectedTestNode();
		if(n == null || n.getTestGruppe() == null) return;
		TestGruppe tg = n.getTestGruppe();
		TestFrage tf = selectedTestQuestions[0];
		int pos = tg.getTestFragen().indexOf(tf);
		if(pos+i < 0 || pos + i >= tg.getTestFragen().size()) {
			Msg.warn("Frage kann nicht mehr verschoben werden!", "");
			return;
		}
		FragenGruppe gr1 = tg.getTestFragen().get(pos).getGruppeVonFragen();
		FragenGruppe gr2 = tg.getTestFragen().get(pos+i).getGruppeVonFragen();
		if(gr1 != null || gr2 != null) {
			if(gr1 != null && ! gr1.equals(gr2)) {
				Msg.err("Testfragen können nicht über Gruppierungen von Fragen hinweg verschoben werden!", "");
				return;
			}
			if(gr2 != null && ! gr2.equals(gr1)) {
				Msg.err("Testfragen können nicht über Gruppierungen von Fragen hinweg verschoben werden!", "");
				return;
			}
		}
		
		tg.getTestFragen().remove(pos);
		tg.getTestFragen().add(pos + i, tf);
		try {
			utx.begin();
  			tg = em.merge(tg);
			utx.commit();
			testTree.setInsertIntoTest(tg.getTest());
			updateNodeForTestGruppe(tg);
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err("Fehler beim Speichern in der Datenbank", "");
 			e.printStackTrace();
		}
	}

	public String getTestTreeClass() {
		// CSS class that highlights the test tree when Data reports a test node as the current
		// selection.
		return data.isTestNode() ? "selectedNode" : ""; 
	}

	public Login getLogin() {
		return login;
	}

	public TestTreeNode getOnlineTests() {
		return onlineTests;
	}

	public void setOnlineTests(TestTreeNode onlineTests) {
		this.onlineTests = onlineTests;
	}

	public  Test getInsertIntoTest() {
		return
				insertIntoTest;
	}

	public void setInsertIntoTest(Test insertIntoTest) {
		
	
		this.insertIntoTest =
				insertIntoTest;
	}

	public TestFrage[] getSelectedTestQuestions() {
		return selectedTestQuestions;
	}

	public void setSelectedTestQuestions(TestFrage[] selectedTestQuestions) {
		this.selectedTestQuestions = selectedTestQuestions;
	}

	public TestFrage getSelectedTestQuestion() {
		return selectedTestQuestion;
	}

	public void setSelectedTestQuestion(TestFrage selectedTestQuestion) {
		this.selectedTestQuestion = selectedTestQuestion;
	}
 

	public String getTestQuestionPoints() {
		return testQuestionPoints;
	}

	public void setTestQuestionPoints(String testQuestionPoints) {
		this.testQuestionPoints = testQuestionPoints;
	}

	public String getTestPunktSumme() {
		return testPunktSumme;
	}

	public void setTestPunktSumme(String testPunktSumme) {
		this.testPunktSumme = testPunktSumme;
	}
 
}
