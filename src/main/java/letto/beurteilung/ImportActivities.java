/*
 * Imports activities and class assessments from an uploaded XML file into the teacher class
 * currently open in BeurteilungsHandler. importXML parses the file into imp and mirrors its
 * activity hierarchy as a tree of checkable nodes, all selected at first. changeSel keeps the
 * checkboxes consistent. doImport then walks the tree, drops unselected activities and re-links
 * test modes, assessment types, questions and competences to database records. It finally merges
 * the teacher class inside a user transaction. importXML must run first, because map, imp and
 * listKlassenBeurteilung come from it.
 */
package letto.beurteilung;

import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.BeurteilungsartGlobal;
import daten.database.Encoding;
import daten.database.KlassenBeurteilung;
import daten.database.Kompetenz;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLfileLTO;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Import;
import letto.components.Msg;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * Importiert Activities aus einer hochgeladenen XML-Datei in die aktuelle Lehrerklasse
 */
@Named
@ViewScoped
public class ImportActivities implements Serializable {

  private static final long serialVersionUID = 8295394056134471658L;

  @Inject private BeurteilungsHandler beurtHandler;

  @PersistenceContext private EntityManager em;

  @Resource private UserTransaction utx;

  /**
   * Passed unchanged to every find lookup that resolves imported references.
   */
  private boolean sameDB = true;

  private LehrerKlasse imp;
  private TreeNode root = new DefaultTreeNode(null);

  /**
   * Keyed by Activity.hashCode, so lookups work only with the same activity objects that built the
   * tree.
   */
  private HashMap<Integer, TreeNode> map = new HashMap<Integer, TreeNode>();

  private List<KlassenBeurteilung> listKlassenBeurteilung = new ArrayList<KlassenBeurteilung>();

  /**
   * Tree node payload that pairs an imported activity with its checkbox state.
   */
  public class SelectActivity {
    private Activity a;
    private boolean sel;

    public SelectActivity(Activity a, boolean sel) {
      this.a = a;
      this.sel = sel;
    }

    public Activity getA() {
      return a;
    }

    public void setA(Activity a) {
      this.a = a;
    }

    public boolean isSel() {
      return sel;
    }

    public void setSel(boolean sel) {
      this.sel = sel;
    }
  }

  /**
   * Depth-first: each activity gets its node before its children, and every node is registered in
   * map.
   */
  private void importSubNodes(Activity a, TreeNode parent) {
    TreeNode node = new DefaultTreeNode(new SelectActivity(a, true), parent);
    map.put(a.hashCode(), node);
    for (Activity act : a.getActivities()) importSubNodes(act, node);
  }

  /**
   * Import is refused in the summary view. Content that is not a LehrerKlasse leaves imp null.
   * Errors are printed and reported to the user.
   */
  public void importXML(FileUploadEvent event) {
    // Cleared before parsing, so a failed upload leaves no stale data from an earlier file.
    imp = null;
    map = new HashMap<Integer, TreeNode>();

    if (beurtHandler.getGlobal()) {
      Msg.err("Daten können nicht in der Summenansicht importiert werden!", "");
      return;
    }
    try (BufferedReader datei =
        Import.getReader(event.getFile().getInputstream(), Encoding.UTF8)) {

      XMLconfig xmlConf = new XMLconfig();
      Object impObj = XMLfileLTO.loadXML(datei, xmlConf);
      // If the file holds something else, imp stays null, the loop below throws, and the catch
      // reports the failure.
      if (impObj instanceof LehrerKlasse) imp = (LehrerKlasse) impObj;

      // A fresh root replaces the tree of any earlier upload.
      root = new DefaultTreeNode();
      for (Activity a : imp.getActivities()) importSubNodes(a, root);

      listKlassenBeurteilung = imp.getKlassenBeurteilungen();
    }
    catch (Exception e) {
      e.printStackTrace();
      Msg.err("Die Datei konnte nicht importiert werden!", "");
    }
  }

  /**
   * Clearing a box clears its whole subtree, and setting one also sets all its ancestors. A
   * selected child can never sit under an unselected parent, because importActivity drops the
   * whole subtree of an unselected activity.
   */
  public void changeSel(SelectActivity doc) {
    TreeNode node = map.get(doc.a.hashCode());
    changeChilds(node, doc.sel);
    if (doc.sel) changeParents(node.getParent(), true);
  }

  private void changeChilds(TreeNode n, boolean val) {
    // The root carries no SelectActivity, so recursion stops there.
    if (!(n.getData() instanceof SelectActivity)) return;
    SelectActivity a = (SelectActivity) n.getData();
    a.sel = val;
    for (TreeNode n2 : n.getChildren()) changeChilds(n2, val);
  }

  private void changeParents(TreeNode n, boolean val) {
    if (!(n.getData() instanceof SelectActivity)) return;
    SelectActivity a = (SelectActivity) n.getData();
    a.sel = val;
    changeParents(n.getParent(), val);
  }

  /**
   * Moves d into the school year while keeping day, month and time. Calendar months start at 0, so
   * a start month from January to July adds one to the year. A start in September of year Y gives
   * Y for months from September on and Y+1 for earlier months; a start in July of Y gives Y+1.
   */
  public static Date fitYearToDate(Date d, Schuljahr sj) {
    if (d == null) return null;
    Calendar c = Calendar.getInstance();
    c.setTime(sj.getVon());
    int ySj = c.get(Calendar.YEAR);
    int mSj = c.get(Calendar.MONTH);
    if (mSj < 7) ySj++;
    c.setTime(d);
    // Example with a school year starting 2023-09-01 (month 8): a date 2019-03-10 becomes
    // 2024-03-10 and 2019-11-05 becomes 2023-11-05. Setting the year on February 29 in a non-leap
    // year rolls forward to March 1, since Calendar is lenient.
    if (mSj >= 7 && c.get(Calendar.MONTH) < mSj) ySj++;
    c.set(Calendar.YEAR, ySj);
    return c.getTime();
  }

  /**
   * Returns false for activities that are not in the tree or are unselected, which tells the
   * caller to remove them. For kept ones, type, test mode, assessment type and questions are
   * swapped for database matches. Hidden start and stop state is reset, and dates are moved into
   * the target school year.
   */
  private boolean importActivity(Activity a, boolean sameDB) {
    TreeNode x = map.get(a.hashCode());
    if (x == null) return false;
    SelectActivity sel = (SelectActivity) x.getData();
    if (!sel.sel) return false;

    Schuljahr sj = beurtHandler.getLk().getKlasse().getSchuljahr();

    a.setActivityType(ActivityType.find(a.getActivityType(), sameDB, em));
    // Clears the id carried over from the file before the merge.
    a.setId(0);

    if (a.getTest() != null) {
      Test t = a.getTest();
      BeurteilungsartGlobal mode = BeurteilungsartGlobal.find(t.getMode(), sameDB, em);
      t.setMode(mode);
      // Imported tests start hidden and neither started nor stopped.
      a.setVisible(false);
      t.setBeurteilungsart(
          beurtHandler
              .getBeurtConf()
              .getBeurteilungsart(mode, t.getBeurteilungsart().getBezeichnung(), true));
      t.setTestStart(null);
      t.setTestStop(null);
      t.setStart(false);
      t.setStop(false);
      t.setTestDatum(fitYearToDate(t.getTestDatum(), sj));
      t.setTestStart(fitYearToDate(t.getTestStart(), sj));
      t.setTestStop(fitYearToDate(t.getTestStop(), sj));

      for (TestGruppe tg : t.getTestGruppe())
        for (TestFrage tf : tg.getTestFragen()) {
          Question q = Question.find(tf.getQuestion(), sameDB, em);
          tf.setQuestion(q);
        }
    }

    // Removing through the iterator prunes rejected children without
    // ConcurrentModificationException.
    Iterator<Activity> iter = a.getActivities().iterator();
    while (iter.hasNext()) {
      Activity act = iter.next();

      if (!importActivity(act, sameDB)) iter.remove();
    }

    return true;
  }

  /**
   * Reloads the current teacher class by id, attaches the kept top-level activities and every
   * class assessment to it, and merges it in one transaction. A failure inside the transaction is
   * rolled back and reported with its stack trace. Earlier failures, such as no file having been
   * loaded, end in the generic message.
   */
  public void doImport() {
    LehrerKlasse lk = beurtHandler.getLk();
    try {

      lk = LehrerKlasse.find(lk.getId(), em);

      Iterator<Activity> iter = imp.getActivities().iterator();
      while (iter.hasNext()) {
        Activity a = iter.next();
        if (importActivity(a, sameDB)) {
          a.setLehrerKlasse(lk);
          lk.getActivities().add(a);
        }
        else iter.remove();
      }

      for (int i = 0; i < listKlassenBeurteilung.size(); i++) {
        KlassenBeurteilung kb = listKlassenBeurteilung.get(i);

        Kompetenz k = null;
        // Each reference is resolved first by id and then by name; a lookup that throws counts as
        // no match, and a reference with neither match ends up null.
        try { k = Kompetenz.findID(kb.getSelKompetenz().getId(), em); }
        catch (Exception e) {}

        try {
          if (k == null)
            k = Kompetenz.find(kb.getSelKompetenz().getKompetenz(), em);
        }
        catch (Exception e) {}

        kb.setSelKompetenz(k);

        BeurteilungsartGlobal b = null;

        try {
          b = BeurteilungsartGlobal.findID(kb.getBeurteilungsartGlobal().getId(), em);
        }
        catch (Exception e) {}

        try {
          if (b == null)
            b =
                BeurteilungsartGlobal.findName(
                    kb.getBeurteilungsartGlobal().getName(), em);
        }
        catch (Exception e) {}
        kb.setBeurteilungsartGlobal(b);
        kb.setId(0);

        lk.getKlassenBeurteilungen().add(kb);
        kb.setLehrerKlasse(lk);
      }

      try {
        utx.begin();

        // merge returns the managed copy, and lk is reassigned so the handler receives that copy.
        lk = em.merge(lk);

        utx.commit();

        // Reloads the handler's view with the merged class before the form is re-rendered.
        beurtHandler.setLehrerKlasse(lk, new Date(), false);

        PrimeFaces.current().ajax().update("form_beurteilungen");
      }
      catch (Exception e) {
        try { utx.rollback(); }
        catch (Exception e1) {}
        Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      Msg.err("Import fehlgeschlagen!", "");
    }
  }

  public TreeNode getRoot() {
    return root;
  }

  public List<KlassenBeurteilung> getListKlassenBeurteilung() {
    return listKlassenBeurteilung;
  }

  public void setListKlassenBeurteilung(List<KlassenBeurteilung> listKlassenBeurteilung) {
    this.listKlassenBeurteilung = listKlassenBeurteilung;
  }

  public LehrerKlasse getImp() {
    return imp;
  }

  public void setImp(LehrerKlasse imp) {
    this.imp = imp;
  }
}
