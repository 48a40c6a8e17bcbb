/*
 * Session-scoped JSF bean behind the dialog that creates and edits activities (tests and folders)
 * of a teacher's class, including tests attached to individual or class assessments. One of the
 * create methods or changeActivity fills the edited activity `a`. For a new test, setTest chains
 * onChangeTestmode, onChangeTestGruppe and changeBereich to give it a name, a mode, groups and
 * areas, then opens the dialog. The dialog's inputs then go through the validators and onChange
 * handlers, which all work on `a`, gruppenzahl, testBereich and the chosen grouping. saveActivity
 * writes `a` in explicit UserTransactions, moves tests between groupings when needed, and
 * refreshes either the main view or the test tree, depending on lettoMode.
 */
package melnoRa.dialoge;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityMember;
import daten.database.ActivityType;
import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.Gruppierung;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.beurteilung.BeurteilungsHandler;
import letto.components.Msg;
import letto.config.ConfigApplication;
import letto.config.TestBereiche;
import letto.login.Login;
import letto.moodle;

import melnoRa.LettoWeb;
import melnoRa.neu.TestTree;
import melnoRa.neu.Tree;
import melnoRa.neu.TestTreeNode;

import org.primefaces.PrimeFaces;

/**
 * Session scope keeps one instance per user session, so the state set when the dialog opens is
 * still there when the save request arrives; that is also why the class must be Serializable.
 */
@Named("createtest")
@SessionScoped
public class CreateTest implements Serializable {
	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;
	/**
	 * Transactions are bean-managed: every write below is wrapped in its own begin/commit, with
	 * rollback in the catch.
	 */
	@Resource
	private UserTransaction utx;
	
	@Inject private TestTree testTree;
	@Inject private ConfigApplication confApplication;
	@Inject private ConfigBean conf;
	@Inject private Login l;
	@Inject private moodle m;
	@Inject private TestHandler testHandler;
	@Inject private LettoWeb lettoWeb;
	
	/**
	 * Central state: must be set by createTest, createTestBeurt, createTestKB, createFolder or
	 * changeActivity before the handlers and validators are called, since most of them dereference
	 * it without a null check.
	 */
	private Activity a; // gerade bearbeitete Activity
	/**
	 * Kept as a String for the input field; onChangeTestGruppe parses it with Integer.parseInt, so
	 * a non-numeric value throws NumberFormatException there.
	 */
	private String gruppenzahl; // Anzahl der Testgruppen, wenn Activity ein Test ist
	boolean lettoMode = false; // Mode für Lettzapp
	private List<Gruppierung> gruppierungen; // Liste aller Gruppierungen auf dem gleichen Level
	/**
	 * A null value here means saveActivity treats the test as the head of its own grouping (see
	 * the cases in saveActivity).
	 */
	private Gruppierung gruppierung; // bei der gerade bearbeiteten Test
	private BeurteilungsConfig beurtConf;
	/**
	 * Comma-separated area definitions of the form name-percent-minPercent, applied to every test
	 * group by changeBereich.
	 */
	private String  testBereich = "";
	private TestBereiche testBereiche; // Handler für die Eingabe der Bereiche

	
	@PostConstruct
	public void init() {
		// Starts without a test; createTest and changeActivity rebuild it so it never keeps a
		// previous test.
		testBereiche = new TestBereiche( (String) conf.get("testBereiche"), null); 

	}

	// Anlegen einer neuen Activity unter einem Tree-Node
	private Activity createActivity(TestTreeNode node, String actType) {
		// With no node there is no folder, and null is returned.
		if (node == null)
			return null;
		// A node for a class uses the LehrerKlasse as folder; otherwise the node's own activity is
		// the folder.
		Activities folder = node.getLehrerKlasse();
		if (folder == null)
			folder = node.getActivity();
		return createActivity(folder, actType);
	}

	// Anlegen eines neuen Tests, eines Folders oder einer Modulanmeldung
	private Activity createActivity(Activities folder, String actType) {
		if (folder == null)
			return null;

		List<Test> testsInFolder = new ArrayList<>(); // Liste aller Tests in diesem Folder

		// Stellt fest welche Tests und welche Gruppierungen vorhanden sind
		for (Activity act : folder.getActivities()) {
			if (act.isActivityTest()) {
				testsInFolder.add(act.getTest());
			}
		}

		// The query only runs when the folder holds tests, so an empty collection is never bound
		// to the IN parameter; otherwise the list is simply empty.
		if (testsInFolder.size() > 0) {
			// Bestimmt alle Gruppierungen auf dem gleichen Level
			gruppierungen = em.createQuery("select distinct g from Gruppierung g where g.tests in :Tests", Gruppierung.class)
							.setParameter("Tests", testsInFolder).getResultList();
		}
		else
			gruppierungen = new ArrayList<>();

		// Anlegen einer neuen Activity
		Activity a = new Activity();
		// getSingleResult throws if no type, or more than one, has this name.
		ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find")
				.setParameter("name", actType).getSingleResult();
		a.setActivityType(type);
		if (folder instanceof Activity)
			a.setParentFolder((Activity) folder);
		else if (folder instanceof LehrerKlasse)
			a.setLehrerKlasse((LehrerKlasse) folder);
		// Read only after the parent or class is set on the new activity.
		LehrerKlasse lk = a.getLehrerKlasse();
		this.setBeurtConf(lk.getBeurteilungsKonfiguration(em));

		return a;
	}

	// Erstellt einen neuen Beurteilungstest bei einer individuellen Beurteilung
	public void createTestBeurt(Beurteilung b) {
		// Links activity and assessment in both directions before setTest, because setTest already
		// opens the dialog on the new activity.
		a = new Activity();
		ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find")
				.setParameter("name", "Test").getSingleResult();
		a.setActivityType(type);
		a.setBeurteilung(b);
		b.setActivity(a);
		setTest();
		LehrerKlasse lk = b.getLehrerKlasse();
		BeurteilungsConfig conf = lk.getBeurteilungsKonfiguration(em);

		// Overrides the assessment kind that setTest/onChangeTestmode derived from the default
		// mode with the one configured for this assessment; likewise the generated name is
		// replaced below.
		Beurteilungsart ba = conf.getBeurteilungsart(b);
		a.getTest().setBeurteilungsart(ba);
		a.setName(b.getBeurteilungsartGlobal().getName());
		lettoMode = true;

	}

	// Erstellt einen neuen Beurteilungstest bei einer Kassenbeurteilung
	public void createTestKB(KlassenBeurteilung kb) {
		a = new Activity();
		ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find")
				.setParameter("name", "Test").getSingleResult();
		a.setActivityType(type);
		a.setKlassenBeurteilung(kb);
		kb.setActivity(a);
		setTest();
		// A sub-assessment takes class and assessment kind from its parent; a top-level one uses
		// itself.
		KlassenBeurteilung parent = kb.getParent();
		if (parent == null)
			parent = kb;
		LehrerKlasse lk = parent.getLehrerKlasse();
		BeurteilungsConfig conf = lk.getBeurteilungsKonfiguration(em);

		Beurteilungsart ba = conf.getBeurteilungsart(parent);
		a.getTest().setBeurteilungsart(ba);
		String name = kb.getName();
		// E.g. parent "Schularbeit" with sub-assessment "Teil A" gives the name "Schularbeit -
		// Teil A".
		if (kb.getParent() != null)
			name = kb.getParent().getName() + " - " + name;
		a.setName(name);
		lettoMode = true;

	}

	public void createFolder(TestTreeNode parent) {
	}

	public void createFolder(TestTreeNode parent, boolean lettoMode) {
		// Reuses createActivity so the groupings of the folder and the assessment config are
		// loaded as for a test.
		a = createActivity(parent, "Folder");
		a.setVisible(true);
		this.lettoMode = lettoMode;
	}

	// Bestimmt die Activity die geändert werden soll
	public void changeActivity(Activity activity, boolean letto) {
		// Edits the given activity in place; it becomes the state every later handler and
		// saveActivity work on.
		a = activity;
		LehrerKlasse lk = a.getLehrerKlasse();
		this.setBeurtConf(lk.getBeurteilungsKonfiguration(em));
		lettoMode = letto;

		if (a.isActivityTest()) {
			testBereiche = new TestBereiche((String) conf.get("testBereiche"), a.getTest());
			// Reads the areas from the first group only, so an edited test must have at least one
			// group; all groups get the same areas in changeBereich.
			testBereich = a.getTest().getTestGruppe().get(0).getBereichsDefinitions();
			gruppierung = null;
			if (a.getTest().getGruppierung() != null) {
				// Groupings are offered only for plain tests; tests attached to an assessment keep
				// gruppierung null.
				if (a.getKlassenBeurteilung() == null && a.getBeurteilung() == null) {
					gruppierung = a.getTest().getGruppierung();
					gruppenzahl = "" + a.getTest().getTestGruppe().size();
					List<Test> testsInFolder = new ArrayList<>(); // Liste aller Tests in diesem Folder
					for (Activity act: a.getParent().getActivities())
						if (act.isActivityTest())
							testsInFolder.add(act.getTest());
					
					gruppierungen = em.createQuery("select distinct g from Gruppierung g where g.tests in :Tests", Gruppierung.class)
									.setParameter("Tests", testsInFolder).getResultList();
					// When the grouping reports no first test, this test is added to its tests
					// before the comparison below reads getFirstTest again.
					if (gruppierung.getFirstTest()==null)
						gruppierung.getTests().add(a.getTest());
					// A test that heads its own grouping may not pick that grouping as target, so
					// it is removed from the choices and gruppierung is reset to null.
					if (gruppierung.getFirstTest().equals(a.getTest())) {
						gruppierungen.remove(a.getTest().getGruppierung());
						gruppierung = null;						
					}
				}
			}
			update("createTestDial", "openDialog('createTestDial');");
		} else {
			update("createFolder", "openDialog('createFolder');");
		}
	}

	// Erstellt einen neuen Test unter einem Tree-Folder
	public void createTest(Activities folder) {
		// Without an explicit mode the dialog works in lettoMode, so saving refreshes the main
		// view instead of the tree.
		createTest(folder, true);
	}

	public void createTest(Activities folder, boolean lettoMode) {
		a = new Activity();
		ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find")
				.setParameter("name", "Test").getSingleResult();
		a.setActivityType(type);
		if (folder instanceof Activity)
			a.setParentFolder((Activity) folder);
		else if (folder instanceof LehrerKlasse)
			a.setLehrerKlasse((LehrerKlasse) folder);
		setTest();
		this.lettoMode = lettoMode;
		// Rebuilt without a test so areas from a previously edited test do not leak into the new
		// one.
		testBereiche = new TestBereiche((String) conf.get("testBereiche"), null);
	}

	// Erstellt eine neue Test einer Activity
	private void setTest() {
		// Requires at least one configured online-test mode; its first entry is the default.
		Test t = new Test();
		t.setMode(confApplication.getOnlineTests().get(0));
		a.setTest(t);
		t.setActivity(a);
		// The order matters: onChangeTestmode names the test and adds "Gruppe 1" when there is no
		// group; gruppenzahl is then read from that count (1), and onChangeTestGruppe applies the
		// groups and areas.
		onChangeTestmode();
		gruppenzahl = "" + a.getTest().getTestGruppe().size();
		onChangeTestGruppe();
		update("createTestDial", "openDialog('createTestDial');");

	}

	// Löscht eine Frage in einem Test
	public void delTestQuestion(TestFrage q, TestGruppe g) {
		// Silently ignored when no activity or test is being edited; the removal is stored only by
		// a later saveActivity.
		if (a == null)
			return;
		Test t = a.getTest();
		if (t == null)
			return;
		// Only a question that belongs to the given group is detached, and its back reference is
		// cleared as well.
		if (g.getTestFragen().contains(q)) {
			g.getTestFragen().remove(q);
			q.setTestGruppe(null);
		}
	}

	// Diese Routine wird beim Markieren einer Testfrage in der angezeigten Liste aufgerufen
	public String selTestQuestion(TestFrage qu) {
		lettoWeb.showQuestion(qu.getQuestion());
		return "";
	}

	/**
	 * Throwing ValidatorException makes JSF reject the value and show the message; the date is
	 * checked against the school year of the edited activity's class.
	 */
	public void validateTestDate(FacesContext context, UIComponent component, Object value) {
		// Prüft ob das Datum im Schuljahr liegt
		if (!a.getLehrerKlasse().getKlasse().isDateOK((Date) value)) {
			FacesMessage msg = new FacesMessage("Datum passt nicht zum Schuljahr");
			throw new ValidatorException(msg);
		}
	}

	// Prüft den Namen des Tests der eingegeben wurde
	public void validateTestName(FacesContext context, UIComponent component, Object value) {
		String val = (String) value;
		// Slash and backslash are rejected as name characters.
		if (val.contains("/") || val.contains("\\"))
			throw new ValidatorException(new FacesMessage("Der Name darf keine Sonderzeichen enthalten!"));
		// Ist der Activitiy-Name mit diesem Namen schon vergeben?
		for (Activity x : a.getParent().getActivities()) {
			// A clash with a sibling is allowed only when it is the activity's own current name.
			// E.g. when editing "1. Test", keeping "1. Test" passes, while a new activity named
			// "2. Test" that is renamed to "1. Test" fails.
			if (x.getName().equals(value)) {
				if (!a.getName().equals(value)) {
					FacesMessage msg = new FacesMessage("Dieser Name ist schon vergeben!");
					throw new ValidatorException(msg);
				}
			}
		}
	}

	// Wird bei der Änderung der Beurteilungsart aufgerufen
	public void onChangeTestmode() {
		LehrerKlasse lk = a.getLehrerKlasse();
		BeurteilungsConfig conf = lk.getBeurteilungsKonfiguration(em);
		BeurteilungsartGlobal testArt = a.getTest().getMode();
		// anz is the number of this class's tests that have the chosen mode and feeds the
		// generated number.
		int anz = Activity.getTestAnz(lk, testArt);
		Beurteilungsart tba = conf.getBeurteilungsart(testArt, null, false);

		// Wird ein neuer Name zugewiesen oder der alte beibehalten?
		boolean found = false;
		for (BeurteilungsartGlobal ba : this.confApplication.getOnlineTests()) {
			// A name that is null, or that contains the name of any online-test mode, counts as
			// generated and is renumbered; any other name is kept. E.g. with two existing tests of
			// mode "Test" and the name "1. Test", the new name is "3. Test".
			if (a.getName() == null || a.getName().contains(ba.getName())) {
				found = true;
				break;
			}
		}
		if (found)
			a.setName((++anz) + ". " + testArt.getName());
		Test t = a.getTest();
		t.setMode(testArt != null ? testArt : confApplication.getOnlineTests().get(0));
		t.setBeurteilungsart(tba);
		a.setVisible(t.isVisible());
		gruppenzahl = "" + a.getTest().getTestGruppe().size();
		// Every mode change resets the test date to now.
		t.setTestDatum(new Date()); // weist automatisch das aktuelle Datum zu

		// A test always leaves this method with at least one group.
		if (t.getTestGruppe().size() == 0) {
			TestGruppe g = new TestGruppe();
			g.setGruppenName("Gruppe 1");
			g.setTest(t);
			t.getTestGruppe().add(g);
		}
	}

	// Verändert einen Bereich neu
	public void changeBereich() {
		Test t = a.getTest();
		if (testBereich == null)
			testBereich = "";
		// "".split(",") yields one empty element, so len is forced to 0 for an empty definition;
		// e.g. "A-40-50,B-60-50" gives len 2.
		String[] bereicheArray = testBereich.split(",");
		int len = testBereich.isEmpty() ? 0 : bereicheArray.length;
		for (TestGruppe g: t.getTestGruppe()) {
			// Areas can only be changed while no group holds questions; the check runs group by
			// group inside the same loop that trims.
			if (g.getTestFragen().size() > 0) {
				Msg.err("In einer Testgruppe sind Fragen definiert!", 
						"Bereiche können nur dann angelegt werden, wenn alle Testgruppen keine Fragen enthalten!");
				return;
			}
			// Surplus areas beyond the new count are dropped only if none of them holds questions;
			// otherwise nothing further is changed and an error is shown.
			if (g.getBereiche().size() > len) {
				boolean empty = true;
				for (int i=len; i<g.getBereiche().size(); i++) {
					if (g.getBereiche().get(i).getTestFragen().size()>0)
						empty = false;
				}
				if (!empty) {
					Msg.err("Es sind zu viele Bereiche für diese Definition in der aktuellen Testgruppe definiert!", 
							"Bitte korrigieren Sie zuerst die Bereiche in den Testgruppen!");
					return;
				}
				while (len<g.getBereiche().size())
					g.getBereiche().remove(len);
			}
		}
		int i=0;
		// An empty definition leaves every group without areas.
		if (len == 0) return;

		for (String ber: bereicheArray) {
			String[] x = ber.split("-");
			String bereich = x[0];
			double proz = 0;
			double minProz = 0;
			// Missing or non-numeric parts fall back to 0: the exception is swallowed, so "A"
			// gives percent 0 and minimum 0, and "A-40" gives 40 and 0.
			try { proz = Double.parseDouble(x[1]); } catch (Exception e) { }
			try { minProz = Double.parseDouble(x[2]); } catch (Exception e) { }
			for (TestGruppe g: t.getTestGruppe()) {
				TestGruppe b;
				// The i-th area of each group is reused when it exists, otherwise a new child
				// group is appended, so every group ends up with the same areas in the same order.
				if (g.getBereiche().size() >= i+1) {
					b = g.getBereiche().get(i);
				}
				else {
					b = new TestGruppe();
					b.setParent(g);
					g.getBereiche().add(b);
				}				
				b.setGruppenName(bereich);
				b.setProzentBereich(proz);
				b.setProzentForPositiv(minProz);
			}
			i++;
		}
	}

	// Wird aufgerufen um die Fragen des Testes zu ändern
	public void changeQuestions() {
		// Questions are edited only on a stored test, so a failed save stops here.
		if (!saveActivity())
			return;
		((Tree) moodle.findBean("tree")).setSelectedQuestions(null);
		testTree.workWith(a.getTest(), true);
	}

	// Speichert die aktuell bearbeitete Activity
	public boolean saveActivity() {

		LehrerKlasse lk = a.getLehrerKlasse();
		boolean klassenBeurteilung = a.getKlassenBeurteilung() != null;
		boolean beurteilung = a.getBeurteilung() != null;

		if (a.isActivityTest() && !lk.getKlasse().isDateOK(a.getTest().getTestDatum())) {
			Msg.warn("Achtung: ", "Das Datum dieses Online-Tests liegt ausserhalb der "
					+ "Gültigkeit des aktuellen Semesters oder Schuljahres!");
			return false;
		}

		// Ist es eine neue Activity oder nur eine Änderung einer alten?
		if (a.getId() == 0) {
			// Es ist eine neue Activity
			LehrerKlasse.KatalogRechte rights = lk.checkRechte(l.getUser());
			if (rights == LehrerKlasse.KatalogRechte.keineRechte) {
				Msg.err("Sie dürfen in diesem Gegenstand keine Tests anlegen!", "");
				return false;
			}
			// For a teacher outside the class, the creator is recorded on the activity.
			if (rights == LehrerKlasse.KatalogRechte.fremdLehrer)
				a.setErsteller(l.getUser());

			if (gruppierung != null)
				a.getTest().setGruppierung(gruppierung);
			ActivityMember par = null;		
			// Only plain activities join the parent's child list; the contains check keeps a
			// repeated save from adding the activity twice.
			if (!klassenBeurteilung && !beurteilung) {
				par = (ActivityMember) a.getParent();
				if (!par.getActivities().contains(a)) par.getActivities().add(a);
			}
			try {
				utx.begin();
				em.persist(a);
				if (beurteilung) {
					Beurteilung b = a.getBeurteilung();
					// The top-level assessment is merged and shown, so a sub-assessment opens its
					// parent's page.
					if (b.getParent() != null) b = b.getParent();
					b = em.merge(b);
					BeurteilungsHandler bh = (BeurteilungsHandler)moodle.findBean("beurteilung");
					bh.setBeurteilung(b);
					m.setViewName("beurteilung/neueBeurteilung", "beurteilung", "showBeurteilungIndivid", b, true);
				}
				if (klassenBeurteilung) {
					em.merge(a.getKlassenBeurteilung());
				}
				else {
					// Merging the parent also stores its updated child list.
					if (par != null) par = em.merge(par);					
				}
				utx.commit();
				if (!beurteilung && !klassenBeurteilung) {
					TestGruppe g = a.getTest().getTestGruppe().get(0);
					// A new test has no node yet: its folder (or course), loaded before, gets its children again.
					if (testTree.reloadTestCat(g) == null)
						testTree.reloadTestCat(testTree.findNode(g.getPath(l.getUser()), true));
				}
			} catch (NotSupportedException | SystemException
					| SecurityException | IllegalStateException
					| RollbackException | HeuristicMixedException
					| HeuristicRollbackException e) {
				
				// Rollback failures are ignored; the original stack trace is shown to the user.
				try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
				e.printStackTrace();
				Msg.warn("Fehler beim Anlegen des Tests", Arrays.toString(e.getStackTrace()));
				return false;
			}

		} else if (a.isActivityTest()){
			// Es ist eine veränderte Activity eines Tests
			
			// Durchführen der Veränderung der Gruppierung
			Gruppierung oldGruppierung = a.getTest().getGruppierung();
			Gruppierung newGruppierung = null;
			List<Activity> changed = new Vector<>();
			changed.add(a);

			// Four cases: a head test moving into another grouping takes all of its grouping's
			// tests along and its old grouping is deleted; a head test without a new choice
			// changes nothing; any other test with no choice gets a new grouping of its own;
			// otherwise it is moved into the chosen grouping. `changed` collects the other
			// activities to merge.
			if (a.getTest().isMainTestInGroup()) {
				if (gruppierung != null) {
					// Die Gruppierung wird in die neue übergeben
					for (Iterator<Test> i = oldGruppierung.getTests().iterator(); i.hasNext();) {
						Test grTest = i.next();
						changed.add(grTest.getActivity());
						i.remove();
						grTest.setGruppierung(gruppierung);
						gruppierung.getTests().add(grTest);
					}
					// The old grouping is deleted in its own transaction, before the moved
					// activities are merged.
					try {
						utx.begin();
						oldGruppierung = em.merge(oldGruppierung);
						em.remove(oldGruppierung);
						utx.commit();
					} catch (Exception e) {
						try {
							utx.rollback();
						} catch (IllegalStateException | SecurityException | SystemException e1) { }
						Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
						e.printStackTrace();
						return false;
					}
					oldGruppierung = null;
					newGruppierung = gruppierung;
				}
				else {
					// Nichts mehr machen, da keine Änderungen
					oldGruppierung = null;
				}
			} else {
				if (gruppierung == null) {
					changed.add(oldGruppierung.getFirstTest().getActivity());
					oldGruppierung.getTests().remove(a.getTest());
					// Eine neue Gruppierung wird auf dem gleichen Level angelegt
					newGruppierung = new Gruppierung();
					a.getTest().setGruppierung(newGruppierung);
					newGruppierung.getTests().add(a.getTest());
				} else {
					// Die Gruppierung wird geändert
					changed.add(oldGruppierung.getFirstTest().getActivity());
					oldGruppierung.getTests().remove(a.getTest());
					a.getTest().setGruppierung(gruppierung);
					gruppierung.getTests().add(a.getTest());
					newGruppierung = gruppierung;
				}
			}

			// `a` is merged separately below, and its managed copy replaces the field.
			changed.remove(a);
			try {
				utx.begin();
				a = em.merge(a);
				for (Activity act : changed) {
					em.merge(act);
				}

				utx.commit();

				// A second transaction marks the attempts of the first tests of the new and old
				// groupings; failures there are only printed, so the commit still runs.
				utx.begin();

				try {
					if (newGruppierung != null) newGruppierung.getFirstTest().markTestVersuche(em, false);
					if (oldGruppierung != null) oldGruppierung.getFirstTest().markTestVersuche(em, false);					
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				utx.commit();

			} catch (NotSupportedException | SystemException
					| SecurityException | IllegalStateException
					| RollbackException | HeuristicMixedException
					| HeuristicRollbackException e) {

				try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
			}
		}
		else {
			// Veränderte Activity, die kein Test ist
			try {
				utx.begin();
				a = em.merge(a);
				utx.commit();
			} catch (NotSupportedException | SystemException
					| SecurityException | IllegalStateException
					| RollbackException | HeuristicMixedException
					| HeuristicRollbackException e) {

				try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
				Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
			}			
		}

		// In lettoMode the activity is handed to the TestHandler and the main view is reloaded;
		// otherwise the tree node is updated and the tree, question list, toolbar button and
		// messages are re-rendered.
		if (lettoMode) {
			// Je nach Modus fällt jetzt die Nachbearbeitung aus
			this.testHandler.setA(a);
			m.loadCurrentView();
			this.update("main", null);
		}
		else {
			testTree.update(a.getParent(), a);
			testTree.workWithTest();
			this.update("treeTests:testTree,questionListForm,toolbarForm:beurtButt,msg", null);
		}

		PrimeFaces.current().executeScript("PF('createTestDial').hide();");

		return true;
	}

	/**
	 * ids holds comma-separated client ids to re-render; the script runs only when it is
	 * non-empty, e.g. update("main", null) only re-renders.
	 */
	public void update(String ids, String execute) {
		String[] upd = ids.split(",");
		PrimeFaces.current().ajax().update(Arrays.asList(upd));
		if (execute != null && execute.length() > 0) PrimeFaces.current().executeScript(execute);		
	}

	public List<Gruppierung.GroupModes> getGroupModes() {
		return Arrays.asList(Gruppierung.GroupModes.values());
	}

	/**
	 * Does nothing when no test is edited.
	 */
	public void onChangeTestGruppe() {
		if (a==null)
			return;

		Test t = a.getTest();
		if (t==null)
			return;

		int anz = Integer.parseInt(gruppenzahl);
		if (t.getTestGruppe().size()>anz) {
			// Surplus groups are removed from the end, so the remaining groups keep their names;
			// e.g. 3 groups with "1" removes indices 2 and 1.
			for (int i=t.getTestGruppe().size()-1; i>=anz; ) {
				t.getTestGruppe().remove(i--);
			}					
		}
		else {
			// Missing groups are appended with consecutive names; e.g. 1 group with "3" adds
			// "Gruppe 2" and "Gruppe 3".
			for (int k=t.getTestGruppe().size(); k<anz; k++) {
				TestGruppe g = new TestGruppe();
				g.setGruppenName("Gruppe " + (k+1));
				g.setTest(t);					
				t.getTestGruppe().add(g);
			}
		}
		// Re-applies the current areas so that new groups get them too.
		changeBereich();
	}

	public Activity getA() {
		return a;
	}

	public void setA(Activity a) {
		this.a = a;
	}

	public String getGruppenzahl() {
		return gruppenzahl;
	}

	public void setGruppenzahl(String gruppenzahl) {
		this.gruppenzahl = gruppenzahl;
	}

	public List<Gruppierung> getGruppierungen() {
		return gruppierungen;
	}

	public void setGruppierungen(List<Gruppierung> gruppierungen) {
		this.gruppierungen = gruppierungen;
	}

	public Gruppierung getGruppierung() {
		return gruppierung;
	}

	public void setGruppierung(Gruppierung gruppierung) {
		this.gruppierung = gruppierung;
	}

	public boolean isLettoMode() {
		return lettoMode;
	}

	public void setLettoMode(boolean lettoMode) {
		this.lettoMode = lettoMode;
	}

	public BeurteilungsConfig getBeurtConf() {
		return beurtConf;
	}

	public void setBeurtConf(BeurteilungsConfig beurtConf) {
		this.beurtConf = beurtConf;
	}

	public String getTestBereich() {
		return testBereich;
	}

	/**
	 * Only stores the text; the groups change when changeBereich runs.
	 */
	public void setTestBereich(String testBereich) {
		this.testBereich = testBereich;
	}

	public TestBereiche getTestBereiche() {
		return testBereiche;
	}

	public void setTestBereiche(TestBereiche testBereiche) {
		this.testBereiche = testBereiche;
	}

}
