/*
 * Session-scoped CDI bean behind the course pages: it holds the current class, subject container
 * and folder, and writes changes to activities (links, folders, uploaded documents, renames,
 * visibility, moves, deletes) through JPA inside the injected UserTransaction. Navigation runs
 * through navigateTo, which branches on a TreeLink name or on the object the link carries, and
 * then calls setViewName. setViewName turns a short view name into a facelet path and records a
 * ViewHistory entry (bean, method, parameters) on viewStack. backToOldView pops an entry and
 * replays its method to rebuild an earlier page. Test pages are handled by the injected
 * TestHandler. init must run after injection, because it builds the Navigation and performs the
 * first forced navigation.
 */
package letto;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityMember;
import daten.database.ActivityType;
import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.BeurteilungsartGlobal;
import daten.database.Dokument;
import daten.database.InetLink;
import daten.database.KatalogFremdlehrer;
import daten.database.Klasse;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Schuljahr;
import daten.database.Semestrierung;
import daten.database.TestVersuch;
import daten.database.User;
import daten.tools.CalcErgebnisse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.beurteilung.AlleBeurteilungen;
import letto.beurteilung.AlleBeurteilungenUser;
import letto.components.Msg;
import letto.components.Navigation;
import letto.components.TreeLink;
import letto.components.ViewHistory;
import letto.config.ConfigApplication;
import letto.config.KlassenConf;
import letto.config.SchuleConf;
import letto.config.UserBean;
import letto.login.Login;

import melnoRa.dialoge.ConfigBean;
import melnoRa.dialoge.CreateTest;
import melnoRa.neu.TestTree;
import melnoRa.neu.Tree;

import org.primefaces.PrimeFaces;
import org.primefaces.event.DragDropEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeSelectEvent;

@Named("moodle")
@SessionScoped
public class moodle implements Serializable {

   private static final long serialVersionUID = 1L;

   @PersistenceContext
   private EntityManager em;

   @Resource
   private UserTransaction utx;

   @Inject
   private Login l;

   @Inject
   private TestHandler tests;

   @Inject
   private ConfigBean conf;

   @Inject
   private ConfigApplication confApplication;

   @Inject
   private KlassenConf klassenConf;

   /*
    * Icon des Servers
    */
   private String serverIcon = "";

   /**
    * Built in init and again in refreshNavigation from em, l and this bean; it supplies the tree
    * paths passed to setCurrentTreeLink for subjects and activities.
    */
   private Navigation nav;

   private boolean loadDialogs = false;

   /**
    * Kept as a pair by setCurrentTreeLink, which moves the current link into oldTreeLink on each
    * call; code that assigns currentTreeLink directly does not update oldTreeLink.
    */
   private TreeLink currentTreeLink;
   private TreeLink oldTreeLink;

   /**
    * Heading text assembled from the class, subject, folder and school-year names whenever a
    * class, subject or folder is opened.
    */
   private String courseName;

   /**
    * Flipped by changeEditMode; getEditMode turns it into the label of the toggle button.
    */
   private boolean editCourse = false;

   /**
    * Set to false or true by the two example-collection menu entries just before they redirect to
    * the editor page.
    */
   private boolean edit = false;

   private Klasse klasse;
   /**
    * Container that new links, folders and documents are added to, and whose activity list the
    * drag-and-drop line numbers index into; it holds either a LehrerKlasse or a folder Activity.
    */
   private Activities folder;
   private LehrerKlasse lk;

   /**
    * Form inputs: string1 is the name for newLink, newFolder and changeActivityName, and string2
    * is the address for newLink.
    */
   private String string1;
   private String string2;

   /**
    * Upload error text for the page; importDocument clears it at the start of each call, and so
    * does resetError.
    */
   private String error = "";

   /**
    * Activity that selectAct and changeActivityName work on, set from the page or through
    * setActivityName.
    */
   private Activity activity;

   /**
    * Maps a LehrerKlasse id to the activities that carry an assessment for the pupil; filled only
    * for pupils, by selectGegenstand and selectKlasse.
    */
   private HashMap<Integer, List<Activity>> individualBeurteilungen = new HashMap<Integer, List<Activity>>();

   /**
    * Link the user asked for while an unfinished test was open; navigateForce follows it once the
    * user confirms leaving the test.
    */
   private TreeLink followLink;

   private StatistikInfo statistik = new StatistikInfo();

   // Versuche in diesem Ordner
   private HashMap<Integer, TestVersuch> versucheInFolder;

   /**
    * Facelet path of the centre area, always stored in the normalised form built by setViewName,
    * for example "letto/views/folder.xhtml".
    */
   private String viewName = "letto/views/uebersicht.xhtml";

   /**
    * Kennzeichnen ob die eigenen Daten in der Übersicht gezeigt werden oder nicht
    */
   private boolean ownData = true;

   /**
    * Entry for the page now shown; stays null until the first setViewName call, and backToOldView
    * sets it back to null before a replay.
    */
   private ViewHistory currentView = null;

   /**
    * History of earlier pages, created in init; setViewName pushes onto it and backToOldView pops
    * from it.
    */
   private Stack<ViewHistory> viewStack;

   /**
    * Result entry for a single pupil, filled by schuelerBeurteilungen.
    */
   private AlleBeurteilungenUser schuelerErgebnisse;

   // Fächer des Benutzers, nach Klassenname
   private HashMap<String, List<LehrerKlasse>> beurteilungenFaecher;

   /**
    * Empty; all setup waits for init, because the injected fields are not yet available in the
    * constructor.
    */
   public moodle() {

   }

   public void endlos() {
      int i = 2;
      double x = 3.24512313;
      while (i > 0) {
         x = x * Math.PI;
      }
   }

   /**
    * Plain (non-forced) navigation, so an open test is checked first; the page changes through
    * viewName.
    */
   public String followLink(TreeLink l) {
      navigateTo(l, false);
      return "";
   }

   /**
    * Needs either one assessment type chosen (mode) or the all-types box (sel) ticked.
    * CalcErgebnisse builds the competence text for the current lk, which the statistik view then
    * shows.
    */
   public String showKompetenz() {
      if (!statistik.sel && statistik.mode == null) {
         Msg.warn("Bitte eine Testart wählen oder alle Testarten ankreuzen!", "");
         return "";
      }
      statistik.ergText = new CalcErgebnisse(lk, em).showKompetenzen(statistik.komp, statistik.mode, statistik.sel, statistik.sort).txt;
      setViewName("statistik", "moodle", "showKompetenz", (Object[]) null);
      return "";
   }

   public String showErgebnisse() {

      // When "all types" is ticked, the selected mode is ignored and null is passed, so results
      // for every type are computed.
      BeurteilungsartGlobal mode = statistik.sel ? null : statistik.mode;

      statistik.ergText = new CalcErgebnisse(lk, em).showErgebnisse(mode).txt;
      setViewName("noten", "moodle", "showErgebnisse", (Object[]) null);

      return "";
   }

   public String newLink() throws Exception {

      // Both the name and the address must be non-empty; otherwise nothing is created and the
      // inputs are kept for correction.
      if (string1.length() == 0 || string2.length() == 0) {
         return "";
      }

      // The inputs are cleared only after createLink returns, so the form starts empty for the
      // next entry.
      createLink(string1, string2);

      string1 = "";
      string2 = "";

      return "";
   }

   public String newFolder() throws Exception {

      // A folder name is required; an empty input leaves everything unchanged.
      if (string1.length() == 0) {
         return "";
      }

      createFolder(string1);
      string1 = "";

      return "";
   }

   public void changeEditMode() {
      editCourse = !editCourse;
   }

   /**
    * Label for the toggle button: it offers to switch off while editing is on, and to switch on
    * otherwise.
    */
   public String getEditMode() {
      return editCourse ? "Bearbeiten ausschalten" : "Bearbeiten einschalten";
   }

   /**
    * Takes a off the member's activity list, and deletes the member entity once that list is
    * empty; otherwise the member is merged. This method opens no transaction, so the caller must
    * supply the EntityManager and an active transaction.
    */
   public void delActivityMember(ActivityMember t, Activity a, EntityManager em) {
      t.getActivities().remove(a);

      if (t.getActivities().size() == 0)
         em.remove(t);
      else
         em.merge(t);

   }

   /**
    * Deletes one activity after a rights check: with no rights the call stops, and a teacher of
    * type fremdLehrer may delete only entries they created. A folder that still has entries is
    * refused with a message. The entity is then unlinked from its parent and removed in one
    * transaction.
    */
   public String deleteActivity(Activity a) {

      // Berechtigungen prüfen:
      LehrerKlasse lk = a.getLehrerKlasse();
      LehrerKlasse.KatalogRechte r = lk.checkRechte(l.getUser());
      if (r == LehrerKlasse.KatalogRechte.keineRechte) {
         Msg.err("Sie haben keine Rechte zum Löschen dieses Tests!", "");
         return "";
      } else if (r == LehrerKlasse.KatalogRechte.fremdLehrer && !l.getUser().equals(a.getErsteller())) {
         Msg.err("Sie haben diesen Test nicht erstellt!", "Sie haben daher keine Rechte zum Löschen dieses Tests!");
         return "";
      }

      // Applies to any activity with children, so a folder has to be emptied entry by entry first.
      if (a.getActivities().size() > 0) {
         Msg.err("Dieser Ordner enthält noch Daten und kann somit nicht gelöscht werden!",
               "Entfernen Sie vor dem Löschen alle Einträge.");
         return "";
      }

      try {

         utx.begin();

         if (a.isFolder() && a.getActivities().size() > 0) {
            return "";
         }

         // The parent's list has to drop the entry first; otherwise the parent would still
         // reference the removed row.
         a.getParent().getActivities().remove(a);
         // The passed object may be detached from an earlier request, and em.remove accepts only a
         // managed instance, so the managed copy returned by merge is the one removed.
         a = em.merge(a);
         em.remove(a);

         utx.commit();

      } catch (Exception e) {
         try {
            utx.rollback();

         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }
         e.printStackTrace();
      }
      return "";

   }

   /**
    * Adds a web-link activity to the current folder. With no current folder nothing happens. The
    * link text and an InetLink object are created together, and each one points at the other.
    */
   public void createLink(String name, String link) throws Exception {
      if (folder == null) {
         return;
      }

      if (!link.startsWith("http")) {
         link = "http://" + link;
      }

      try {
         utx.begin();

         // The folder is looked up again inside the transaction, so the list change below is
         // applied to an instance that belongs to this EntityManager.
         if (folder instanceof LehrerKlasse)
            folder = LehrerKlasse.find(((LehrerKlasse) folder).getId(), em);
         else if (folder instanceof Activity)
            folder = Activity.find(((Activity) folder).getId(), em);

         InetLink l = new InetLink();
         l.setLink(link);

         Activity a = new Activity();
         // getSingleResult throws when no activity type named "InetLink" exists; the catch below
         // then rolls back and no link is created.
         ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name", "InetLink").getSingleResult();
         a.setActivityType(type);
         a.setName(name);
         a.setVisible(true);
         // The new entry hangs either under a folder Activity or directly under a LehrerKlasse,
         // depending on what the current container is.
         if (folder instanceof Activity)
            a.setParentFolder((Activity) folder);
         else if (folder instanceof LehrerKlasse)
            a.setLehrerKlasse((LehrerKlasse) folder);

         folder.getActivities().add(a);

         l.setActivity(a);
         a.setLinks(l);

         // the new link is stored itself, so the managed folder keeps it with its position
         em.persist(a);
         folder = em.merge(folder);

         // Reloaded so the cached class, and with it the tree shown on the page, contains the new
         // entry.
         klasse = Klasse.find(klasse.getId(), em);
         utx.commit();

      } catch (Exception e) {
         try {
            utx.rollback();

         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }
         e.printStackTrace();
      }

   }

   /**
    * Creates a folder activity in the current container. Unlike createLink, the new Activity is
    * not persisted on its own; it is saved only through em.merge(folder).
    */
   public void createFolder(String name) throws Exception {

      if (folder == null) {
         return;
      }

      try {
         utx.begin();

         Activity a = new Activity();
         ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name", "Folder").getSingleResult();
         a.setActivityType(type);
         a.setName(name);
         a.setVisible(true);
         if (folder instanceof Activity)
            a.setParentFolder((Activity) folder);
         else if (folder instanceof LehrerKlasse)
            a.setLehrerKlasse((LehrerKlasse) folder);

         folder.getActivities().add(a);

         // merge returns the managed instance, so the field switches to it and later changes to
         // the list act on the stored state.
         folder = em.merge(folder);
         klasse = Klasse.find(klasse.getId(), em);

         utx.commit();

      } catch (Exception e) {
         try {
            utx.rollback();

         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }
         e.printStackTrace();
      }

   }

   /**
    * Stores an uploaded file as a document activity. The target is the current folder, or, with no
    * folder, the subject picked out by the upload component's client id. An identical earlier
    * upload, found by MD5 hash, is reused instead of storing the bytes again.
    */
   public void importDocument(FileUploadEvent event) throws Exception {

      error = "";

      Activities imp = null;

      if (folder != null)
         imp = folder;
      else {

         // Parses ids such as "form_uebersicht:lk:2:upload": view, optional lk and act_List
         // numbers, then the action part. The lk number is an index into
         // klasse.getLehrerKlasses(), not an entity id, so the id must contain that segment.
         Pattern p = Pattern.compile("(?<view>\\w+):(lk:(?<lk>\\d+):)?(act_List:(?<line>\\d+):)?(?<art>\\w+)");
         String x = event.getComponent().getClientId();
         Matcher m1 = p.matcher(x);

         if (!m1.matches()) {
            return;
         }

         int lk = Integer.parseInt(m1.group("lk"));
         imp = klasse.getLehrerKlasses().get(lk);
      }

      // The limit is 5,000,000 bytes. A larger file sets the error text and is not stored.
      if (event.getFile().getSize() > 5000000) {
         error = "Die Größe der Datei überschreitet 5MB. Sie können nur Dateien bis 5MB hochladen! "
               + "Verwenden Sie stattdessen einen Link auf eine Datei in der Cloud (zB. Dropbox,...)";
         return;
      }

      try {

         utx.begin();

         Dokument d = new Dokument();
         d.setContent(event.getFile().getContents());

         String name = event.getFile().getFileName();
         // Splits only at the last dot: "bericht.v2.pdf" gives "bericht.v2" and "pdf", so the type
         // becomes "pdf". A name without a dot gives one token, and the type is left unset.
         String[] tokens = name.split("\\.(?=[^\\.]+$)");
         if (tokens.length == 2) {
            d.setTyp(tokens[1]);
         }
         d.setFileSize(event.getFile().getSize());
         d.calcMD5();
         try {
            // If a document with the same hash exists, it replaces the new object, and that stored
            // document is then attached to the new activity below. NoResultException means none
            // exists, and the fresh object is kept.
            d = Dokument.findMD5(d.getMd5(), em);
         } catch (NoResultException e) {
            // kein gleiches Dokument vorhanden, das neue wird verwendet
         }

         Activity a = new Activity();
         ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find").setParameter("name", "Dokument").getSingleResult();
         a.setActivityType(type);
         a.setName(event.getFile().getFileName());
         a.setVisible(true);
         if (imp instanceof Activity)
            a.setParentFolder((Activity) imp);
         else if (imp instanceof LehrerKlasse)
            a.setLehrerKlasse((LehrerKlasse) imp);

         imp.getActivities().add(a);

         d.setActivity(a);
         a.setDokument(d);

         // Only the container is merged; the new activity and document are stored together with
         // it. The class, and the folder when present, are then reloaded so the page lists the
         // upload.
         imp = em.merge(imp);
         klasse = reload(klasse);
         if (folder != null)
            folder = reload(folder);

         utx.commit();

      } catch (Exception e) {
         try {
            utx.rollback();

         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }
         e.printStackTrace();
      }

   }

   /**
    * Renames the chosen activity to string1, using the same rights rule as deleteActivity: no
    * rights stops the call, and a fremdLehrer may only change entries they created. The name is
    * set on the object before the transaction, so it shows in the session even when the merge
    * fails.
    */
   public String changeActivityName() {

      LehrerKlasse lk = activity.getLehrerKlasse();
      LehrerKlasse.KatalogRechte r = lk.checkRechte(l.getUser());
      if (r == LehrerKlasse.KatalogRechte.keineRechte) {
         Msg.err("Sie haben keine Rechte zum Löschen dieses Tests!", "");
         return "";
      } else if (r == LehrerKlasse.KatalogRechte.fremdLehrer && !l.getUser().equals(activity.getErsteller())) {
         Msg.err("Sie haben diesen Test nicht erstellt!", "Sie haben daher keine Rechte zum Löschen dieses Tests!");
         return "";
      }

      activity.setName(string1);
      try {
         utx.begin();
         em.merge(activity);
         utx.commit();
      } catch (Exception e) {
         try {
            utx.rollback();
         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }
         Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
         e.printStackTrace();
      }

      return "";
   }

   /**
    * Flips the visibility flag on the passed object and saves it in one transaction; on failure
    * the error is shown as a message.
    */
   public void changeVisibility(Activity a) {
      try {
         utx.begin();
         a.setVisible(!a.isVisible());
         a = em.merge(a);
         utx.commit();
      } catch (Exception e) {
         try {
            utx.rollback();
         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }
         Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
         e.printStackTrace();
      }
   }

   /**
    * Opens the folder view for one subject: it sets the tree link, the current container and lk,
    * and builds the heading as "class -- subject( year  )". For pupils it then collects the
    * activities with assessments: the pupil's own assessments, assessments whose parent belongs to
    * the pupil, and class-wide assessments either directly on the subject or below a parent on it.
    */
   public String selectGegenstand(LehrerKlasse lk) {

      setCurrentTreeLink(nav.getPath(lk));

      folder = lk;
      this.lk = lk;
      courseName = lk.getKlasse().getName() + " -- " + lk.getGegenstand().getName() + "( " + lk.getKlasse().getSchuljahr().getName() + "  )";
      setViewName("folder", "moodle", "selectGegenstand", lk);

      if (l.isSchueler()) {

         List<Beurteilung> beurt = em
               .createQuery("select b from Beurteilung b join b.lehrerKlasse lk where lk = :lk and b.user = :user and b.activity != null",
                     Beurteilung.class)
               .setParameter("lk", lk).setParameter("user", l.getUser()).getResultList();
         // The first query resets the map through the setter; the three later queries only add to
         // it.
         setIndividualBeurteilungen(beurt);

         beurt = em
               .createQuery(
                     "select b from Beurteilung b join b.parent par join par.lehrerKlasse lk where lk = :lk and par.user = :user and b.activity != null",
                     Beurteilung.class)
               .setParameter("lk", lk).setParameter("user", l.getUser()).getResultList();
         addIndividualBeurteilungen(beurt);

         String sql = "select b from KlassenBeurteilung b join b.lehrerKlasse lk where lk = :lk and b.activity != null";

         List<KlassenBeurteilung> kbeurt = em.createQuery(sql, KlassenBeurteilung.class).setParameter("lk", lk).getResultList();
         addKlassenBeurteilungen(kbeurt);

         sql = "select b from KlassenBeurteilung b join b.parent par join par.lehrerKlasse lk where lk = :lk and b.activity != null";
         kbeurt = em.createQuery(sql, KlassenBeurteilung.class).setParameter("lk", lk).getResultList();
         addKlassenBeurteilungen(kbeurt);
      }

      return "";
   }

   /**
    * Varargs helper that returns its arguments as an array, used to pass an argument list as one
    * element of another array.
    */
   public static Object[] param(Object... par) {
      return par;
   }

   /**
    * Same collection of assessed activities as selectGegenstand, but over every subject of the
    * class k. This method sets no view; callers set it afterwards.
    */
   public String selectKlasse(Klasse k) {
      this.klasse = k;
      courseName = k.getName() + "( " + k.getSchuljahr().getName() + "  )";

      if (l.isSchueler()) {

         String sql = "select b from Beurteilung b join b.lehrerKlasse lk where lk.klasse = :klasse and b.user = :user and b.activity != null";
         List<Beurteilung> beurt = em.createQuery(sql, Beurteilung.class).setParameter("klasse", k).setParameter("user", l.getUser())
               .getResultList();
         setIndividualBeurteilungen(beurt);

         beurt = em
               .createQuery(
                     "select b from Beurteilung b join b.parent par join par.lehrerKlasse lk where lk.klasse = :klasse and par.user = :user and b.activity != null",
                     Beurteilung.class)
               .setParameter("klasse", k).setParameter("user", l.getUser()).getResultList();
         addIndividualBeurteilungen(beurt);

         sql = "select b from KlassenBeurteilung b join b.lehrerKlasse lk where lk.klasse = :klasse and b.activity != null";
         List<KlassenBeurteilung> kbeurt = em.createQuery(sql, KlassenBeurteilung.class).setParameter("klasse", k).getResultList();
         addKlassenBeurteilungen(kbeurt);

         sql = "select b from KlassenBeurteilung b join b.parent par join par.lehrerKlasse lk where lk.klasse = :klasse and b.activity != null";
         kbeurt = em.createQuery(sql, KlassenBeurteilung.class).setParameter("klasse", k).getResultList();
         addKlassenBeurteilungen(kbeurt);
      }

      return "";
   }

   public String showErgebnisse(LehrerKlasse lk) {

      this.lk = lk;
      setViewName("statistikSelect", "moodle", "showErgebnisse", lk);

      return "";
   }

   /**
    * Replaces the whole map, so activities from an earlier class or subject do not carry over.
    */
   public void setIndividualBeurteilungen(List<Beurteilung> beurt) {
      individualBeurteilungen = new HashMap<Integer, List<Activity>>();
      addIndividualBeurteilungen(beurt);
   }

   /**
    * Groups activities by the LehrerKlasse id of each assessment and creates the list on first
    * use. The same activity can appear more than once when several assessments or queries match
    * it.
    */
   public void addIndividualBeurteilungen(List<Beurteilung> beurt) {
      for (Beurteilung b : beurt) {
         if (individualBeurteilungen.containsKey(b.getLehrerKlasse().getId())) {
            List<Activity> act = individualBeurteilungen.get(b.getLehrerKlasse().getId());
            act.add(b.getActivity());
         } else {
            List<Activity> act = new ArrayList<Activity>();
            act.add(b.getActivity());
            individualBeurteilungen.put(b.getLehrerKlasse().getId(), act);
         }
      }
   }

   /**
    * Same grouping as addIndividualBeurteilungen, for class-wide assessments; each newly created
    * key is also printed to standard output.
    */
   public void addKlassenBeurteilungen(List<KlassenBeurteilung> beurt) {
      for (KlassenBeurteilung b : beurt) {
         if (individualBeurteilungen.containsKey(b.getLehrerKlasse().getId())) {
            List<Activity> act = individualBeurteilungen.get(b.getLehrerKlasse().getId());
            act.add(b.getActivity());
         } else {
            List<Activity> act = new ArrayList<Activity>();
            act.add(b.getActivity());
            individualBeurteilungen.put(b.getLehrerKlasse().getId(), act);
            System.out.println(b.getLehrerKlasse().getId());
         }
      }
   }

   /**
    * Lookup is by LehrerKlasse id only; it returns null when that subject has no entry, and an
    * empty list for any folder Activity.
    */
   public List<Activity> getIndividualBeurteilungen(Activities x) {
      if (x instanceof LehrerKlasse) {
         LehrerKlasse lk = (LehrerKlasse) x;
         return individualBeurteilungen.get(lk.getId());
      }
      return new ArrayList<Activity>();
   }

   /**
    * Only web-link activities open in a new browser window; every other type gets an empty target.
    */
   public String getTarget(Activity a) {
      return a.getActivityType().getDescription().equals("InetLink") ? "_blank" : "";
   }

   public void onActivityDrop(DragDropEvent ddEvent) {

      Pattern p = Pattern.compile("(?<view>\\w+):(lk:(?<lk>\\d+):)?(act_List:(?<line>\\d+):)?(?<art>\\w+)");
      Matcher m1 = p.matcher(ddEvent.getDragId());
      Matcher m2 = p.matcher(ddEvent.getDropId());

      if (m1.matches()) {
         int lkDrag;
         int lkDrop;
         // The dragged id must carry an act_List line number; that number is the entry's index in
         // its container's list.
         int lineDrag = Integer.parseInt(m1.group("line"));
         int lineDrop;
         switch (m1.group("view")) {
         case "form_folder":
            break;
         case "form_uebersicht":

            if (!m2.matches())
               return;

            lkDrag = Integer.parseInt(m1.group("lk"));
            lkDrop = Integer.parseInt(m2.group("lk"));
            // Dragging between two different subjects is not supported, so such a drop does
            // nothing.
            if (lkDrag != lkDrop)
               return;

            // A drop target without a line number gives -1.
            lineDrop = m2.group("line") != null ? Integer.parseInt(m2.group("line")) : -1;
            LehrerKlasse lk = klasse.getLehrerKlasses().get(lkDrag);

            switch (m2.group("art")) {
            // "move" puts the dragged entry into the entry it was dropped on; "changePos" reorders
            // it within the same subject. The class is reloaded afterwards so the overview shows
            // the change.
            case "move":
               // Verschieben in einen anderen Ordner
               Activity droped = lk.getActivities().get(lineDrop);
               Activity draged = lk.getActivities().get(lineDrag);
               moveActivity(lk, droped, draged);
               klasse = reload(klasse);
               return;

            case "changePos":
               // Eintrag wird in diesem Ordner unterschiedlich gereiht
               moveActivity(lk, lineDrag, lineDrop);
               klasse = reload(klasse);
               return;
            }

            break;
         default:
            return;
         }

         // A drop on the parent area moves the entry one level up: into the folder's parent
         // folder, or into the subject when the folder sits directly under it. Only folder
         // Activities have such a parent.
         if (ddEvent.getDropId().equals("form_folder:dropParent")) {

            if (!(folder instanceof Activity))
               return;

            Activity f = (Activity) folder;
            Activities parent = f.getParentFolder() != null ? f.getParentFolder() : f.getLehrerKlasse();

            Activity dragged = f.getActivities().get(lineDrag);
            moveActivity(folder, parent, dragged);
            return;
         }

         if (!m2.matches())
            return;

         lineDrop = m2.group("line") != null ? Integer.parseInt(m2.group("line")) : -1;

         List<Activity> activities = folder.getActivities();

         switch (m2.group("art")) {
         case "move":
            // Verschieben in einen anderen Ordner
            Activity dropped = activities.get(lineDrop);
            Activity dragged = folder.getActivities().get(lineDrag);
            moveActivity(folder, dropped, dragged);
            break;

         case "changePos":
            // Eintrag wird in diesem Ordner unterschiedlich gereiht
            moveActivity(folder, lineDrag, lineDrop);
            break;
         }
         // Reloaded after either action, so the displayed list matches the stored order and
         // contents.
         folder = reload(folder);
      }
   }

   /**
    * Verschieben innerhalb eines Ordners
    */
   private void moveActivity(Activities folder, int oldPos, int newPos) {
      // Removes the entry first and then inserts it again. When it moves up, newPos is raised by
      // one so it lands after the target. Example: in [A,B,C,D], dragging D (3) onto B (1) gives
      // [A,B,D,C]. Dragging A (0) onto C (2) gives [B,C,A,D], because the removal already shifted
      // C down.
      Activity dragged = folder.getActivities().remove(oldPos);

      if (oldPos > newPos)
         newPos++;

      folder.getActivities().add(newPos, dragged);

      try {
         utx.begin();
         // The whole container is merged, so the new list order is what gets stored.
         em.merge(folder);
         utx.commit();
      } catch (Exception e) {
         try {
            utx.rollback();

         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }

         Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
         e.printStackTrace();
      }

   }

   /**
    * Verschieben von einem Ordner (from) in einen anderen (to)
    */
   private void moveActivity(Activities from, Activities to, Activity a) {

      // An entry that is not in the source list is left alone, which guards against stale line
      // numbers.
      if (!from.getActivities().contains(a))
         return;

      from.getActivities().remove(a);
      to.getActivities().add(a);

      // The entry hangs under exactly one parent, so the other reference is cleared. Only the
      // moved activity is merged; the two lists are changed in memory only.
      if (to instanceof LehrerKlasse) {
         a.setParentFolder(null);
         a.setLehrerKlasse((LehrerKlasse) to);
      } else {
         a.setParentFolder((Activity) to);
         a.setLehrerKlasse(null);
      }

      try {
         utx.begin();
         a = em.merge(a);
         utx.commit();
      } catch (Exception e) {
         try {
            utx.rollback();
         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }
         Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
         e.printStackTrace();
      }
   }

   /**
    * Opens the activity held in the activity field; a null field does nothing.
    */
   public String selectAct() {
      selectActivity(activity);
      return "";
   }

   public String selectActivity(Activity a) {
      return selectActivity(a, false);
   }

   /**
    * Opens an activity according to its type. A document is sent as a file download, a web link
    * redirects the browser, a folder becomes the current container, and a test goes to createTest;
    * any other type shows the overview. The showResults flag is passed on only to createTest.
    */
   public String selectActivity(Activity a, boolean showResults) {

      if (a == null)
         return "";

      // A failure while building the tree path is ignored, so the activity still opens even
      // without a breadcrumb.
      try {
         setCurrentTreeLink(nav.getActivityPath(a));
      } catch (Exception e) {
      }

      if (a.getActivityType().getDescription().equals("Dokument")) {

         // Dokument als Download senden
         Dokument d = a.getDokument();
         if (d == null)
            return "";
         FacesContext fc = FacesContext.getCurrentInstance();
         ExternalContext ec = fc.getExternalContext();
         // The response is reset and filled by hand. The MIME type is guessed from the file name
         // and falls back to application/octet-stream, and the attachment disposition makes the
         // browser save the file.
         ec.responseReset();
         String mimeType = ec.getMimeType(a.getName());
         ec.setResponseContentType(mimeType != null ? mimeType : "application/octet-stream");
         ec.setResponseContentLength(d.getContent().length);
         ec.setResponseHeader("Content-Disposition", "attachment; filename=\"" + a.getName() + "\"");

         try {
            OutputStream output = ec.getResponseOutputStream();
            output.write(d.getContent());
            output.flush();
         } catch (IOException e) {
            e.printStackTrace();
         }

         // Marks the response as complete, so JSF renders no page after the file bytes.
         fc.responseComplete();

         return "";
      }

      if (a.getActivityType().getDescription().equals("InetLink")) {

         InetLink link = a.getLinks();
         if (link == null)
            return "";
         FacesContext fc = FacesContext.getCurrentInstance();
         ExternalContext ec = fc.getExternalContext();

         try {
            ec.redirect(link.getLink());
         } catch (IOException e) {
            e.printStackTrace();
         }

         return "";
      }

      switch (a.getActivityType().getDescription()) {
      case "Folder":
         folder = a;
         klasse = getKlasse(a);
         setViewName("folder", "moodle", "selectActivity", a);
         courseName = klasse.getName() + " -- " + a.getName();

         Activity parent = a.getActivity();
         String title = " > " + a.getName();

         // Climbs through parent folders until it reaches one hanging under a subject. Each step
         // puts " > name" in front, so the heading reads as the class name followed by the folder
         // chain that ends in this folder.
         while (parent.getLehrerKlasse() == null) {
            parent = parent.getParentFolder().getActivity();
            title = " > " + parent.getName() + title;
         }

         Klasse k = parent.getLehrerKlasse().getKlasse();
         courseName = k.getName() + title;

         // Only for school years marked as always valid: the user's attempts at tests sitting
         // directly in this folder are collected and keyed by test activity id. When several
         // attempts exist for one test, the one returned last by the query is kept.
         if (klasse.getSchuljahr().isImmerGueltig()) {
            List<TestVersuch> versuche = em
                  .createQuery("select v from TestVersuch v join v.test t join t.activity a where a.parentFolder = :act and v.user = :u",
                        TestVersuch.class)
                  .setParameter("act", a).setParameter("u", l.getUser()).getResultList();
            versucheInFolder = new HashMap<Integer, TestVersuch>();
            for (TestVersuch v : versuche) {
               versucheInFolder.put(v.getTest().getActivity().getId(), v);
            }
         }

         break;

      case "Test":
         createTest(a, showResults);
         return "";

      default:
         setViewName("uebersicht", "moodle", "selectActivity", a);
      }

      return "";
   }

   /**
    * The edit toggle is shown only on the overview and folder views, and is found by a substring
    * match on the view path.
    */
   public boolean isShowEditMode() {
      if (viewName.contains("uebersicht"))
         return true;
      if (viewName.contains("folder"))
         return true;
      return false;
   }

   public void changeOwnDataMode() {
      ownData = !ownData;
   }

   /**
    * Runs after injection. External users start on the topic-subscription view and everyone else
    * on the school-year view. Navigation has to be built before its selected link is used, and the
    * first navigation is forced so that no open test is checked.
    */
   @PostConstruct
   public void init() {
      viewStack = new Stack<>();
      viewName = getUser().isExtern() ? "letto/views/fragenAbos.xhtml" : "letto/views/showSchuljahr.xhtml";
      nav = new Navigation(em, l, this);
      setCurrentTreeLink(nav.getSelectedLink());
      navigateTo(nav.getSelectedLink(), true);

      String img = (String) conf.get("image");
      // Wraps the base64 image from the configuration in an img tag; the page embeds this string
      // as HTML.
      serverIcon = "<img alt='Embedded Image' width='100%' src='data:image/jpg+xml;charset=utf-8;base64," + img + "'>";
   }

   /**
    * Rebuilds the server icon from the current configuration, as init does, and refreshes the
    * school licence on the login bean.
    */
   public void refreshImage() {
      String img = (String) conf.get("image");
      serverIcon = "<img alt='Embedded Image' width='100%' src='data:image/jpg+xml;charset=utf-8;base64," + img + "'>";
      l.setLicenceSchule(l.getSchule());
   }

   /**
    * A new Navigation replaces the old one, so the tree is built again from the database.
    */
   public void refreshNavigation() {
      nav = new Navigation(em, l, this);
   }

   public String getMathJax() {
      return "<script type='text/javascript' src='http://cdn.mathjax.org/mathjax/latest/MathJax.js?config=TeX-AMS-MML_HTMLorMML'></script>";
   }

   /**
    * Dispatches on the runtime type to the matching reload method; any other Activities type gives
    * null.
    */
   public Activities reload(Activities f) {
      if (f instanceof LehrerKlasse)
         return reload((LehrerKlasse) f);
      else if (f instanceof Activity)
         return reload((Activity) f);
      else
         return null;
   }

   /**
    * Looks the activity up again by its id through Activity.find, so callers continue with the
    * instance this lookup returns instead of the session copy.
    */
   public Activity reload(Activity a) {
      a = Activity.find(a.getId(), em);
      return a;
   }

   /**
    * Same fresh lookup by id, for a class.
    */
   public Klasse reload(Klasse k) {
      k = Klasse.find(k.getId(), em);
      return k;
   }

   /**
    * Same fresh lookup by id, for a subject.
    */
   public LehrerKlasse reload(LehrerKlasse lk) {
      lk = LehrerKlasse.find(lk.getId(), em);
      return lk;
   }

   /**
    * Prepares a test activity. The subject comes from the class-wide assessment when there is one,
    * otherwise from the activity itself. An always-valid school year switches the TestHandler to
    * question-collection mode, where the test starts or resumes at once. In normal mode a teacher
    * asking for results gets the results view, and everyone else gets the start page.
    */
   public void createTest(Activity a, Boolean showResults) {

      LehrerKlasse lk = a.getKlassenBeurteilung() != null ? a.getKlassenBeurteilung().getLehrerKlasse() : a.getLehrerKlasse();
      if (lk.getKlasse().getSchuljahr().isImmerGueltig()) {
         tests.setLocalMode(TestHandler.LocalMode.fragesammlung);
      } else
         tests.setLocalMode(TestHandler.LocalMode.normal);
      // From here on a is the activity as returned by loadTest.
      a = tests.loadTest(a.getId());

      if (tests.getLocalMode() == TestHandler.LocalMode.normal) {
         if (showResults && l.getUser().getIsTeacher()) {
            setViewName("tests/testresults", "moodle", "createTest", a, showResults);
         }
         else
            setViewName("tests/testStart", "moodle", "createTest", a, showResults);
      } else {
         // With no attempt yet, the test starts with its first test group; otherwise the first
         // stored attempt is reopened.
         if (tests.getVersuche().size() == 0) {
            tests.startTest(a.getTest().getTestGruppe().get(0));
         } else {
            tests.openTestVersuch(tests.getVersuche().get(0));
         }
      }

   }

   /**
    * Loads a test for its results view. The mode is chosen as in createTest, but here the subject
    * is always taken from the activity itself.
    */
   public void showTestResults(Activity a) {
      if (a.getLehrerKlasse().getKlasse().getSchuljahr().isImmerGueltig()) {
         tests.setLocalMode(TestHandler.LocalMode.fragesammlung);
      } else
         tests.setLocalMode(TestHandler.LocalMode.normal);
      tests.loadTest(a.getId());
      setViewName("tests/testresults", "moodle", "showTestResults", a);
   }

   /**
    * Climbs the parent folders until an activity hangs under a subject, and returns that subject's
    * class. The loop requires every folder chain to end at a subject.
    */
   public static Klasse getKlasse(Activity a) {
      Activity parent = a;
      while (parent.getLehrerKlasse() == null) {
         parent = parent.getParentFolder().getActivity();
      }

      return parent.getLehrerKlasse().getKlasse();
   }

   public void reloadPage() {
      try {
         FacesContext fc = FacesContext.getCurrentInstance();
         ExternalContext ec = fc.getExternalContext();
         // Redirects to the current request URI; getRequestURI leaves out the query string, so the
         // page reloads without its parameters.
         ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public void sessionExpired() {
      Login.redirect("sessionExpired.jsf");
   }

   public void userActive() {
   }

   public void followTestLink(TreeLink l) {
      navigateTo(l, false);
   }

   /**
    * The selected tree node must carry a TreeLink as its data; the link is then followed without
    * force.
    */
   public void onTestSelect(NodeSelectEvent event) {
      TreeLink l = (TreeLink) event.getTreeNode().getData();
      followTestLink(l);
   }

   /**
    * Action variant of navigateTo without force, returning an empty outcome.
    */
   public String navig(TreeLink l) {
      navigateTo(l, false);
      return "";
   }

   /**
    * Central navigation. Unless forced, an unfinished test attempt is saved first, and in normal
    * mode the user gets an abort message instead of the target page. Entries of the test menu keep
    * the loaded test. All other targets clear the test, set the tree link and pick a view by link
    * name, or, in the default case, by the type of the link's object.
    */
   public void navigateTo(TreeLink l, Boolean force) {

      if (!force) {
         if (tests.getTest() != null) {
            if (tests.getTestVersuch() != null) {
               if (!tests.getTestVersuch().isFinished()) {
                  try {
                     if (tests.getLocalMode() != TestHandler.LocalMode.lokal) { // prüfen ob Test aktiv ==> lokaler Test wird nie beendet
                        utx.begin();
                        TestVersuch v = tests.getTestVersuch();
                        Date d = new Date();

                        try {
                           // Stores the remaining time and restarts the clock. Example: 600
                           // seconds open time and a start 90 seconds ago give 510 seconds, and
                           // the start becomes now. If the calculation throws, the time is left
                           // unchanged and only the start is reset.
                           int rest = v.getOpenTestTime() - (int) ((d.getTime() - v.getStart().getTime()) / 1000);
                           v.setOpenTestTime(rest);
                        } catch (Exception e) {

                        }

                        v.setStart(d);
                        v = em.merge(v);
                        tests.setTestVersuch(v);
                        utx.commit();
                     }

                  } catch (SecurityException | IllegalStateException | RollbackException | HeuristicMixedException
                        | HeuristicRollbackException | SystemException | NotSupportedException e) {
                     try {
                        utx.rollback();
                     } catch (IllegalStateException | SecurityException | SystemException e1) {
                        e1.printStackTrace();
                     }
                     e.printStackTrace();
                  }

                  // In normal mode the target link is kept and the abort dialog is shown;
                  // navigateForce finishes the navigation once the user confirms.
                  if (tests.getLocalMode() == TestHandler.LocalMode.normal) {

                     setViewName("tests/testAbortMsg", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
                     followLink = l;
                     return;
                  }

               }
            }
         }
      }

      // Reached only when no unfinished attempt blocks the way (or the call is forced), so the
      // open attempt is dropped before any page change.
      tests.clearTestVersuch();

      if (l == null)
         return;

      // Test-menu entries return right after their work and keep the loaded test, since they act
      // on it.
      switch (l.getName()) {
      case "Fragen bearbeiten":
         Tree tree = (Tree) findBean("tree");
         tree.setSelectedQuestions(null);
         TestTree testTree = (TestTree) findBean("testtree");
         testTree.workWith(tests.getTest(), true);
         return;

      case "Ergebnisse":
         tests.showErgebnisse(this.tests.getA());
         setViewName("tests/testresults", "form_breadcrumbs,navigation_test,questResult,ergTable", "test", "showErgebnisse", this.tests.getA());
         return;

      case "Testeinstellungen":
         CreateTest create = (CreateTest) findBean("createtest");
         if (create != null)
            create.changeActivity(this.tests.getA(), true);
         return;

      // With an open attempt, the first question area is selected when none is chosen yet; if that
      // fails, an error page is shown. Without an attempt, the start page is shown.
      case "Zum Test":
         if (this.tests.getTestVersuch() != null) {
            try {
               if (tests.getDetail() == null) {
                  tests.selQuestionBereich(0, 0);
               }

               setViewName("tests/testfrage", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);

            } catch (Exception e) {
               setViewName("tests/testQuestionError", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
            }
         } else {
            setViewName("tests/testStart", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         }
         return;

      case "Test Beenden":
         setViewName("tests/testEnd", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         tests.setScoreNotStartedTests(false);
         return;

      }
      // Setting template and bean method
      tests.clearTest();

      // Every target below changes the tree selection; the current link moves into oldTreeLink.
      setCurrentTreeLink(l);
      switch (l.getName()) {

      case "Dorreza":
         Login.redirect("dorreza/index.jsf");
         break;

      case "Startseite":
         setViewName("startPage", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;

      case "Klasse":
         setViewName("klassen", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         klassenConf.loadKlassen();
         break;

      case "Kursverwaltung":
         setViewName("config/kursverwaltung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;

      case "Daten-Import UNTIS":
         setViewName("config/config", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;

      case "Import ohne UNTIS":
         setViewName("config/importSimple", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;

      case "Benutzer":
         getUserBean().init();
         setViewName("config/usersAdmin", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Klassenzuordnung":
         getUserBean().init();
         setViewName("config/userKlassenzuordnung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "AD-Check":
         setViewName("config/adCheck", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Lehrer anlegen":
         setViewName("config/lehrer", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;


      // The empty view name leaves viewName empty, so the next getViewName call runs init again.
      // The tree link is restored to the previous one, undoing the change above before the
      // redirect.
      case "Beispielsammlung":
         setViewName("", "", "beispiele", "", (Object) null);
         edit = false;
         currentTreeLink = oldTreeLink;
         Login.redirect("makeLetto/edit.jsf");
         break;

      case "Beispiele editieren":
         // The parameters go in as a single array holding an empty string and a nested null array,
         // which the history entry stores unchanged.
         setViewName("", "", "beispiele", "", new Object[] { "", param((Object) null) });
         edit = true;
         currentTreeLink = oldTreeLink;
         Login.redirect("makeLetto/edit.jsf");
         break;

      case "Profil anzeigen":
         setViewName("config/userProfile", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Mein Profil":
         setViewName("config/userProfile", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Lizenzverwaltung":
         setViewName("config/lizenzverwaltung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Update Letto":
         setViewName("config/updateLetto", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;

      // Navigationspunkt Konfiguration
      case "Globale Konfiguration":
         setViewName("config/globalconf", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "ADMIN Globale Konfiguration":
         setViewName("config/globalconf", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "User-Konfiguration":
         setViewName("config/userconf", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Pluginverwaltung":
         setViewName("config/pluginverwaltung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Organisation":
         getSchuleConfBean().init();
         setViewName("config/organisation", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Themen-Abos":
         setViewName("config/abos", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Schule":
         getSchuleConfBean().init();
         setViewName("config/schule", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Schultyp":
         setViewName("config/schultypen", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Abteilung":
         getSchuleConfBean().init();
         setViewName("config/abteilung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Kategorien":
         setViewName("config/kategorien", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Kategorie-Zuteilung-Abteilung":
         setViewName("config/categoriezuteilung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Fachzuteilung-Abteilung":
         setViewName("config/fachzuteilung", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Gegenstände":
         setViewName("config/gegenstand", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         klassenConf.loadKlassen();
         break;
      case "Beurteilung":
         setViewName("config/beurteilungsart", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Gegenstand-Dorreza":
         setViewName("config/gegenstandDorreza", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Status der Fragesammlungen":
         // A null bean name means setViewName records no new history entry here while a current
         // entry exists.
         setViewName("fragenAbos", "form_breadcrumbs,navigation_test", null, null, l, force);
         break;

      case "Schuljahr":
         setViewName("config/schuljahre", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;

      case "Statistik":
         setViewName("config/statistik", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      case "Schul-Konfigurationen":
         setViewName("config/schulen", "form_breadcrumbs,navigation_test", null, null, l, force);
         break;
      case "Database-Dump":
         setViewName("config/dumpDatabase", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);
         break;
      default:
         // Links without a fixed name open by the type of their object: an activity, a class, a
         // subject or a school year; anything else shows the generic link list.
         Object obj = l.getObject();

         if (obj instanceof Activity) {
            selectActivity((Activity) obj);
            return;
         }

         else if (obj instanceof Klasse) {

            // The class is reloaded so its subjects and activities are current before selectKlasse
            // collects the assessments.
            klasse = (Klasse) obj;
            klasse = reload(klasse);
            courseName = klasse.getName() + "( " + klasse.getSchuljahr().getName() + "  )";
            selectKlasse(klasse);
            setViewName("uebersicht", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);

         } else if (obj instanceof LehrerKlasse) {
            LehrerKlasse lk = (LehrerKlasse) obj;
            lk = reload(lk);
            klasse = lk.getKlasse();
            folder = lk;
            // Same attempt map as for a folder, but for tests sitting directly under the subject.
            if (klasse.getSchuljahr().isImmerGueltig()) {
               List<TestVersuch> versuche = em
                     .createQuery("select v from TestVersuch v join v.test t join t.activity a where a.lehrerKlasse = :act and v.user = :u",
                           TestVersuch.class)
                     .setParameter("act", lk).setParameter("u", this.l.getUser()).getResultList();
               versucheInFolder = new HashMap<Integer, TestVersuch>();
               for (TestVersuch v : versuche) {
                  versucheInFolder.put(v.getTest().getActivity().getId(), v);
               }
            }
            courseName = lk.getKlasse().getName() + " -- " + lk.getGegenstand().getName() + "( " + lk.getKlasse().getSchuljahr().getName()
                  + "  )";
            setViewName("folder", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);

         } else if (obj instanceof Schuljahr) {
            showSchuljahr(l);
         }

         else
            setViewName("showLinks", "form_breadcrumbs,navigation_test", "moodle", "navigateTo", l, force);

         break;
      }
   }

   private UserBean getUserBean() {
      // Looks up the CDI bean named "users" by hand. iterator().next() throws when no bean has
      // that name, and init is then run on the returned reference.
      BeanManager bm = CDI.current().getBeanManager();
      Bean<?> bean = bm.getBeans("users").iterator().next();
      CreationalContext<?> ctx = bm.createCreationalContext(bean);
      UserBean ub = (UserBean) bm.getReference(bean, UserBean.class, ctx);

      return ub;
   }

   private SchuleConf getSchuleConfBean() {
      // Same manual lookup as getUserBean, for the bean named "schuleConf".
      BeanManager bm = CDI.current().getBeanManager();
      Bean<?> bean = bm.getBeans("schuleConf").iterator().next();
      CreationalContext<?> ctx = bm.createCreationalContext(bean);
      SchuleConf ub = (SchuleConf) bm.getReference(bean, SchuleConf.class, ctx);

      return ub;
   }

   /**
    * Without an assessment configuration for the subject, pupils see no results.
    */
   public boolean showStudentResults(LehrerKlasse lk) {
      BeurteilungsConfig conf = lk.getBeurteilungsKonfiguration(em);
      if (conf == null) {
         return false;
      }
      return conf.isSchowNotenSchueler();
   }

   public void schuelerBeurteilungen(LehrerKlasse lk, User schueler, Semestrierung sem) {

      // recalcSum has to run before the totals are read; the entry is then chosen by the pupil's
      // id, which gives null when the pupil has no results.
      AlleBeurteilungen erg = new AlleBeurteilungen(lk, false, sem, schueler, em, confApplication.getOnlineTests());
      erg.recalcSum();

      schuelerErgebnisse = erg.getBeurteilungen().get(schueler.getId());

   }

   /**
    * Builds, per class under a school-year link, the subjects the user takes part in: subjects
    * they own whose catalogue is not disabled, and subjects where they are listed as a
    * KatalogFremdlehrer. The map is keyed by class name, so two classes with the same name share
    * one entry and the later one wins. A subject can appear twice when both rules match.
    */
   public void showSchuljahr(TreeLink link) {

      beurteilungenFaecher = new HashMap<String, List<LehrerKlasse>>();

      for (TreeLink x : link.getChildren()) {
         if (x.getObject() instanceof Klasse) {
            Klasse k = (Klasse) x.getObject();
            k = Klasse.find(k.getId(), em);
            Vector<LehrerKlasse> faecher = new Vector<LehrerKlasse>();
            for (LehrerKlasse lk : k.getLehrerKlasses()) {
               if (lk.getUser().equals(l.getUser()) && !lk.isDisableKatalog()) {
                  faecher.add(lk);
               }
               for (KatalogFremdlehrer fl : lk.getFremdLehrer()) {
                  if (fl.getUser().equals(l.getUser())) {
                     faecher.add(fl.getLehrerKlasse());
                  }
               }
            }

            beurteilungenFaecher.put(k.getName(), faecher);
         }
      }

      setViewName("showSchuljahr", "moodle", "showSchuljahr", link);
      setCurrentTreeLink(link);
   }

   /**
    * Resolves a bean by evaluating the EL expression "#{beanName}" in the current FacesContext;
    * the cast to the caller's type is unchecked.
    */
   public static <T> T findBean(String beanName) {
      FacesContext context = FacesContext.getCurrentInstance();
      return (T) context.getApplication().evaluateExpressionGet(context, "#{" + beanName + "}", Object.class);
   }

   /**
    * Merges the current user's profile and shows an info message only after the commit succeeds.
    */
   public void saveUser() {
      try {
         utx.begin();
         em.merge(getUser());
         utx.commit();
         FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Meldung", "Profil wurde gespeichert!");

         FacesContext.getCurrentInstance().addMessage(null, message);

      } catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException
            | HeuristicMixedException | HeuristicRollbackException e) {
         try {
            utx.rollback();
         } catch (IllegalStateException | SecurityException | SystemException e1) {
         }

         Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
         e.printStackTrace();
      }
   }

   /**
    * Called after the user confirms leaving a test: the attempt and question are cleared first so
    * that navigateTo no longer blocks. Without a remembered link, the top history entry is
    * discarded and backToOldView replays the one below it.
    */
   public void navigateForce() {

      this.tests.clearTestVersuch();
      this.tests.clearQuestion();

      if (followLink != null) {
         this.navigateTo(followLink, true);
      } else {
         viewStack.pop();
         backToOldView();
      }
   }

   /**
    * Pushes the current entry and replays it at once, so the current page's method runs again with
    * the same parameters.
    */
   public void reloadFromStack() {
      viewStack.push(currentView);
      backToOldView();
   }

   public User getLoggedUser() {
      return l.getLoggeduser();
   }

   public User getUser() {
      return l.getUser();
   }

   /**
    * An empty view name (for example after the example-collection redirect) triggers init again,
    * so the page always has a view to render.
    */
   public String getViewName() {
      if (viewName == null || viewName.isEmpty())
         init();
      return viewName;
   }

   public ViewHistory setViewName(String viewName, String beanName, String methodName, Object... params) {
      return setViewName(viewName, "", beanName, methodName, params);
   }

   /**
    * Normalises the view: "folder" becomes "letto/views/folder.xhtml", a leading "/" is stripped
    * from an absolute path, and an empty name stays empty. The previous entry is pushed only when
    * a bean name is given and a current entry exists. Without a bean name, viewName changes but
    * the history does not.
    */
   public ViewHistory setViewName(String viewName, String update, String beanName, String methodName, Object... params) {

      if (viewName == null)
         viewName = "";

      if (!viewName.isEmpty())
         if (viewName.startsWith("/"))
            viewName = viewName.substring(1);
         else
            viewName = "letto/views/" + viewName + ".xhtml";

      if (beanName != null && !beanName.isEmpty() && currentView != null) {

         if (currentView != null)
            viewStack.push(currentView);

         currentView = new ViewHistory(viewName, beanName, methodName, params);
         currentView.setUpdate(update);
      }

      // Covers the first call and replays from backToOldView, where currentView is null: the entry
      // is created without pushing anything.
      if (currentView == null) {
         currentView = new ViewHistory(viewName, beanName, methodName, params);
         currentView.setUpdate(update);
      }

      this.viewName = viewName;

      return currentView;
   }

   /**
    * An empty bean name means the history is left as it is; only the shown view changes.
    */
   public void setViewNameNoStack(String viewName) {
      setViewName(viewName, "", "", (Object[]) null);
   }

   public void setViewNameNoStackBack(String viewName) {
      // The top history entry becomes the current one again before the view is set, so the history
      // shrinks by one.
      if (!viewStack.isEmpty()) {
         ViewHistory viewHistory = viewStack.pop();
         currentView = viewHistory;
      }

      setViewName(viewName, "", "", (Object[]) null);
   }

   /**
    * Ändert das aktuelle View
    */
   public void changeCurrentView(String viewName, String update, String beanName, String methodName, Object... params) {
      // Replaces the current entry without pushing, without normalising the view name, and without
      // changing viewName.
      currentView = new ViewHistory(viewName, beanName, methodName, params);
      currentView.setUpdate(update);
   }

   /**
    * Normalises the name as setViewName does, but records no history and keeps currentView
    * unchanged.
    */
   public void setViewName1(String viewName) {

      if (viewName.startsWith("/"))
         viewName = viewName.substring(1);
      else
         viewName = "letto/views/" + viewName + ".xhtml";
      this.viewName = viewName;
   }

   /**
    * Goes back one page by popping an entry and running its stored method. currentView is cleared
    * first, so the replayed setViewName creates a fresh entry without pushing. Any entries the
    * replay pushes anyway are removed afterwards by trimming the stack back to its earlier size.
    * If the method throws, the call stops with currentView still null.
    */
   public void backToOldView() {

      if (viewStack.isEmpty())
         return;

      ViewHistory viewHistory = viewStack.pop();
      currentView = null;
      int anz = viewStack.size();

      try {
         viewHistory.callMethod();
      } catch (Exception e) {
         return;
      }

      // The stored update list holds component ids separated by commas, and it is sent only during
      // an ajax request.
      if (!viewHistory.getUpdate().isEmpty()) {
         String[] upd = viewHistory.getUpdate().split(",");
         if (PrimeFaces.current().isAjaxRequest())
            PrimeFaces.current().ajax().update(Arrays.asList(upd));
      }
      while (viewStack.size() > anz) {
         viewStack.pop();
      }

      if (viewName == null || viewName.isEmpty())
         init();
   }

   /**
    * Runs the current entry's method again, refreshes its components and restores its view. If the
    * method throws, nothing else changes.
    */
   public void loadCurrentView() {
      try {
         currentView.callMethod();

      } catch (Exception e) {
         return;
      }
      String[] upd = currentView.getUpdate().split(",");
      if (PrimeFaces.current().isAjaxRequest())
         PrimeFaces.current().ajax().update(Arrays.asList(upd));
      viewName = currentView.getView();
   }

   public EntityManager em() {
      return em;
   }

   public UserTransaction utx() {
      return utx;
   }

   public String getCourseName() {
      return courseName;
   }

   public void setCourseName(String courseName) {
      this.courseName = courseName;
   }

   public boolean isEditCourse() {
      return editCourse;
   }

   public void setEditCourse(boolean editCourse) {
      this.editCourse = editCourse;
   }

   public Activities getFolder() {
      return folder;
   }

   public void setFolder(Activities folder) {
      this.folder = folder;
   }

   public Klasse getKlasse() {
      return klasse;
   }

   public void setKlasse(Klasse klasse) {
      this.klasse = klasse;
   }

   public String getString1() {
      return string1;
   }

   public void setString1(String string1) {
      this.string1 = string1;
   }

   public String getString2() {
      return string2;
   }

   public void setString2(String string2) {
      this.string2 = string2;
   }

   public Activity getActivity() {
      return activity;
   }

   public void setActivity(Activity activity) {
      this.activity = activity;
   }

   /**
    * Prepares the rename dialog: the chosen activity and its current name go into the form field.
    */
   public void setActivityName(Activity activity) {
      this.activity = activity;
      this.string1 = activity.getName();
   }

   public String getError() {
      return error;
   }

   public void setError(String error) {
      this.error = error;
   }

   public String resetError() {
      error = "";
      return "";
   }

   public LehrerKlasse getLk() {
      return lk;
   }

   public void setLk(LehrerKlasse lk) {
      this.lk = lk;
   }

   public StatistikInfo getStatistik() {
      return statistik;
   }

   public void setStatistik(StatistikInfo statistik) {
      this.statistik = statistik;
   }

   public Navigation getNav() {
      return nav;
   }

   public void setNav(Navigation nav) {
      this.nav = nav;
   }

   public TreeLink getCurrentTreeLink() {
      return currentTreeLink;
   }

   public TreeLink getOldTreeLink() {
      return oldTreeLink;
   }

   /**
    * Forced navigation to the previous tree link, skipping the test check; it returns the link
    * that is current afterwards.
    */
   public TreeLink navToOldTreeLink() {
      if (oldTreeLink != null) {
         navigateTo(oldTreeLink, true);
      }
      return currentTreeLink;
   }

   /**
    * Moves the current link into oldTreeLink before replacing it, which is what navToOldTreeLink
    * later goes back to.
    */
   public void setCurrentTreeLink(TreeLink currentTreeLink) {
      this.oldTreeLink = this.currentTreeLink;
      this.currentTreeLink = currentTreeLink;
   }

   public boolean isOwnData() {
      return ownData;
   }

   public void setOwnData(boolean ownData) {
      this.ownData = ownData;
   }

   public String getServerIcon() {
      return serverIcon;
   }

   public void setServerIcon(String serverIcon) {
      this.serverIcon = serverIcon;
   }

   public HashMap<String, List<LehrerKlasse>> getBeurteilungenFaecher() {
      return beurteilungenFaecher;
   }

   public void setBeurteilungenFaecher(HashMap<String, List<LehrerKlasse>> beurteilungenFaecher) {
      this.beurteilungenFaecher = beurteilungenFaecher;
   }

   public AlleBeurteilungenUser getSchuelerErgebnisse() {
      return schuelerErgebnisse;
   }

   public void setSchuelerErgebnisse(AlleBeurteilungenUser schuelerErgebnisse) {
      this.schuelerErgebnisse = schuelerErgebnisse;
   }

   public boolean isLoadDialogs() {
      return loadDialogs;
   }

   public void setLoadDialogs(boolean loadDialogs) {
      this.loadDialogs = loadDialogs;
   }

   public boolean isEdit() {
      return edit;
   }

   public void setEdit(boolean edit) {
      this.edit = edit;
   }

   public HashMap<Integer, TestVersuch> getVersucheInFolder() {
      return versucheInFolder;
   }

   public void setVersucheInFolder(HashMap<Integer, TestVersuch> versucheInFolder) {
      this.versucheInFolder = versucheInFolder;
   }

   /**
    * Form state of the statistics page, read by showKompetenz and showErgebnisse. ergText holds
    * the text produced by CalcErgebnisse.
    */
   public class StatistikInfo {

      /**
       * Assessment type chosen for the statistics; ignored when sel is set.
       */
      private BeurteilungsartGlobal mode;
      /**
       * True when every assessment type is ticked instead of a single mode.
       */
      private boolean sel;
      private boolean komp;
      private boolean sort;

      private String ergText;

      public StatistikInfo() {

      }

      public BeurteilungsartGlobal getMode() {
         return mode;
      }

      public void setMode(BeurteilungsartGlobal mode) {
         this.mode = mode;
      }

      public boolean isSel() {
         return sel;
      }

      public void setSel(boolean sel) {
         this.sel = sel;
      }

      public boolean isSort() {
         return sort;
      }

      public void setSort(boolean sort) {
         this.sort = sort;
      }

      public boolean isKomp() {
         return komp;
      }

      public void setKomp(boolean komp) {
         this.komp = komp;
      }

      public String getErgText() {
         return ergText;
      }

      public void setErgText(String ergText) {
         this.ergText = ergText;
      }

   }

}
