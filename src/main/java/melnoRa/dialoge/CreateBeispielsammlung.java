/*
 * Turns the category selected in the question tree into a question collection: a LehrerKlasse for
 * the chosen class, subject and current user, holding folders and tests that mirror the category
 * hierarchy. openDialog fills the lists of school years, departments, classes and subjects and
 * picks a default for each. The change handlers then keep these selection fields consistent as the
 * user edits them. createBeispielsammlung finds or creates the Gegenstand by name and gets or
 * builds the LehrerKlasse through addZuteilung. It then builds activities recursively and merges
 * the result in a final transaction. A separate set of methods edits and saves the cost list of
 * the LehrerKlasse held in lk.
 */
package melnoRa.dialoge;

import daten.database.Abteilung;
import daten.database.Activities;
import daten.database.Activity;
import daten.database.ActivityType;
import daten.database.Category;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.SchulTyp;
import daten.database.Schuljahr;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.ConfigApplication;
import letto.login.Login;

import melnoRa.neu.Data;
import melnoRa.neu.TestTree;
import melnoRa.neu.Tree;

import org.primefaces.PrimeFaces;
import org.primefaces.event.CellEditEvent;

@Named("bp")
@ViewScoped
public class CreateBeispielsammlung implements Serializable {

	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Inject
	private Login login;

	@Inject
	private ConfigBean conf;

	@Inject
	private ConfigApplication confApplication;

	@Inject
	private Tree tree;

	@Inject
	private TestTree testtree;

	@Inject
	private Data data;

	private Category selCat;

	private List<Schuljahr> schuljahre;

	private List<Abteilung> abteilungen;
	private Schuljahr schuljahr;
	private Abteilung abteilung;
	private List<Klasse> klassen;
	private Klasse klasse;
	private List<LehrerKlasse> lehrerFaecher;
	private Gegenstand gegenstand;
	/**
	 * Target of the cost-editing methods; setLk must run before addKosten, loeschenKosten or
	 * saveKosten use it.
	 */
	private LehrerKlasse lk;

	private String newThema = "";

	private String fragesammlung = "";
	/**
	 * Maps each subject name to itself for selection; subjects with the same name collapse into
	 * one entry.
	 */
	private Map<String, String> fragesammlungen = new HashMap<String, String>();

	private List<Gegenstand> gegenstaende;

	
	/**
	 * Kosten bearbeiten 
	 */

	public void setLk(LehrerKlasse lk) {
		this.lk = lk;
		lk.setKostenList(null); // setzt List neu auf
	}

	@PostConstruct
	public void init() {
	}

	/**
	 * Order matters: the first school year and department become the defaults, then the first
	 * class. changeSchuljahr reloads the classes and the user's assignments, and only then are the
	 * subjects loaded for that trio.
	 */
	public void openDialog() {

		 selCat = tree.getSelCat();

		schuljahre = em.createQuery("select s from Schuljahr s where s.immerGueltig = true", Schuljahr.class)
				.getResultList();
		abteilungen = em.createNamedQuery("Abteilung.findAll", Abteilung.class)
				.setParameter("schule", login.getSchule())
				.getResultList();


		// An empty result gives null, and loadKlassen returns an empty list for null arguments, so
		// klasse also becomes null.
		schuljahr = schuljahre.size() > 0 ? schuljahre.get(0) : null;
		abteilung = abteilungen.size() > 0 ? abteilungen.get(0) : null;
		klassen = loadKlassen(schuljahr, abteilung);
		klasse = klassen.size() > 0 ? klassen.get(0) : null;

		changeSchuljahr();
		
		// schuljahre holds only years with immerGueltig true, so a default year picked here takes
		// the first branch in loadGegenstaende.
		gegenstaende = loadGegenstaende(schuljahr, abteilung, klasse);

		fragesammlungen = new HashMap<String, String>();
		for (Gegenstand g : gegenstaende) {
			fragesammlungen.put(g.getName(), g.getName());
		}

		// The proposed collection name defaults to the text of the selected category.
		fragesammlung = selCat.getText();

	}

	/**
	 * Returns false when no class is selected or when any assignment of that class already has a
	 * subject with exactly this name; the comparison is case-sensitive, so an existing "Mathe"
	 * blocks "Mathe" but not "mathe".
	 */
	public boolean checkFragesammlungsName(String fragesammlung) {
		
		if(klasse==null) return false;
		
		for (LehrerKlasse lk : klasse.getLehrerKlasses()) {
			if (lk.getGegenstand().getName().equals(fragesammlung))
				return false;
		}
		
		return true;

	}

	public void validateName(FacesContext context, UIComponent component, Object value)
			throws ValidatorException {

		String msg = "Eine Beispielsammlung mit diesem Namen existiert bereits in diesem Fachbereich";

		if (!checkFragesammlungsName((String) value)) {
			// Throwing a ValidatorException makes JSF reject the input and show this message.
			throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehlerhafte Eingabe", msg));
		}
	}

	public void changeSchuljahr() {
		klassen = loadKlassen(schuljahr, abteilung);
		setLehrerKlasses(schuljahr, login.getUser());
	}
	
	public void changeKlasse() {
		gegenstaende = loadGegenstaende(schuljahr, abteilung, klasse);
	}

	public void changeAbteilung() {
		klassen = loadKlassen(schuljahr, abteilung);
		// The class is cleared because the previous choice may not belong to the new department.
		klasse = null;
	}

	public void createNewThema() {
		if (newThema.isEmpty()) {
			Msg.err("Das Thema darf nicht leer sein!", "Gebes Sie bitte ein neues Thema ein!");
			return;
		}

		Klasse k = new Klasse();
		k.setAbteilung(abteilung);
		k.setName(newThema);
		k.setSchuljahr(schuljahr);

		try {
			utx.begin();
			em.persist(k);
			utx.commit();
			// changeAbteilung sets klasse to null, so the new class can only be selected after it.
			changeAbteilung();
			klasse = k;
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {
			}
			Msg.err("Fehler beim Speichern des Themas", e.getMessage());
			e.printStackTrace();
		}

		// The dialog is hidden whether or not saving succeeded; on failure the error message stays
		// visible.
		PrimeFaces.current().executeScript("PF('newThemaDialog').hide();");

	}

	public void createBeispielsammlung() {
		Category c = tree.getSelCat();

		
		// The subject is looked up by name, and the first match is reused if there are several.
		List<Gegenstand> geg = em.createNamedQuery("Gegenstand.findName", Gegenstand.class)
				.setParameter("name", fragesammlung)
				.getResultList();
			
		
			Gegenstand g;
			if (geg.size() > 0) {
				g = geg.get(0);
			} else {
				g = new Gegenstand();
				g.setName(fragesammlung);
				// Worked example: a 25-character name gives a kuerzel of its first 19 characters;
				// names of 20 characters or fewer are kept whole.
				g.setKuerzel(fragesammlung.length() > 20 ? fragesammlung.substring(0, 19) : fragesammlung);

				try {
					// The new subject is committed in its own transaction, so it stays stored even
					// if the final merge below fails.
					utx.begin();
					em.persist(g);
					utx.commit();
				} catch (Exception e) {
					try {
						utx.rollback();
					} catch (Exception e1) {
					}
					Msg.err("Fehler beim Speichern der Fachzuteilung", e.getMessage());
					e.printStackTrace();
					return;
				}
			}

			
			this.gegenstand = g;
			// addZuteilung reads the field gegenstand, which is why the subject is assigned to it
			// first.
			LehrerKlasse lk = addZuteilung();
			// addZuteilung has already shown a warning
			if (lk == null)
				return;

			// Questions sitting directly in the root category become a test at the top level of
			// the assignment; subcategories are handled by processCategory.
			if (c.getQuestions().size() > 0)
				addTest(lk, c);

			processCategory(c, lk);

			try {
				utx.begin();
				// Activities, tests and groups built above exist only in memory until this merge;
				// data.reload runs only after a successful commit.
				em.merge(lk);
				utx.commit();
				data.reload(true);
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (Exception e1) {
				}
				Msg.err("Fehler beim Speichern der Fachzuteilung", e.getMessage());
				e.printStackTrace();
			}

		
	}

	/**
	 * Example: a subcategory A with 3 questions and a child B gives a test "A" and a folder "A"
	 * side by side under parent, and B is processed inside that folder. A subcategory with neither
	 * questions nor children adds nothing.
	 */
	private void processCategory(Category c, Activities parent) {
		for (Category sub : c.getCategories()) {
			if (sub.getQuestions().size() > 0)
				addTest(parent, sub);

			if (sub.getCategories().size() > 0) {
				Activity a = createActivity(parent, "Folder", sub.getName());

				processCategory(sub, a);

			}
		}

	}

	/**
	 * Builds one test with a single group "Gruppe 1" and adds one TestFrage per question, in
	 * category order; the test mode comes from the application configuration.
	 */
	private Activity addTest(Activities folder, Category cat) {

		Activity a = createActivity(folder, "Test", cat.getName());

		Test t = new Test();
		a.setTest(t);
		t.setActivity(a);
		t.setMode(confApplication.getUebungsMode());

		TestGruppe g = new TestGruppe();
		g.setGruppenName("Gruppe 1");
		g.setTest(t);
		t.getTestGruppe().add(g);

		for (Question qu : cat.getQuestions()) {
			g.getTestFragen().add(new TestFrage(qu, g));
		}

		return a;

	}

	private Activity createActivity(Activities folder, String actType, String name) {

		// A null folder yields null without creating anything.
		if (folder == null)
			return null;

		Activity a = new Activity();
		// Under standard JPA, getSingleResult throws if no ActivityType has this name, or if
		// several do.
		ActivityType type = (ActivityType) em.createNamedQuery("ActivityType.find")
				.setParameter("name", actType)
				.getSingleResult();
		a.setActivityType(type);
		a.setVisible(true);
		a.setName(name);

		// The owner link is set according to the folder's runtime type; in every case the activity
		// is added to the folder's list.
		if (folder instanceof Activity) {
			a.setParentFolder((Activity) folder);
		} else if (folder instanceof LehrerKlasse) {
			a.setLehrerKlasse((LehrerKlasse) folder);
		}
		folder.getActivities().add(a);

		return a;
	}

	/**
	 * Warns and returns null if no class or subject is selected. An existing assignment for the
	 * same class, subject and user is reused. Otherwise a new one is linked into all three
	 * collections and flagged as user-added, but it is not persisted here; the caller merges it.
	 */
	public LehrerKlasse addZuteilung() {

		if (klasse == null) {
			Msg.warn("Bitte wählen Sie eine Klasse aus!", "");
			return null;
		}

		if (gegenstand == null) {
			Msg.warn("Bitte wählen Sie einen Gegenstand aus!", "");
			return null;
		}

		List<LehrerKlasse> lks = em.createQuery(
				"select lk from LehrerKlasse lk where lk.klasse = :klasse and lk.gegenstand = :geg and lk.user = :user",
				LehrerKlasse.class)
				.setParameter("klasse", klasse)
				.setParameter("geg", gegenstand)
				.setParameter("user", login.getUser())
				.getResultList();

		if (lks.size() > 0) {
			return lks.get(0);
		}
		LehrerKlasse lk = new LehrerKlasse();
		lk.setGegenstand(gegenstand);
		gegenstand.getLehrerKlasses().add(lk);

		lk.setKlasse(klasse);
		klasse.getLehrerKlasses().add(lk);

		lk.setUser(login.getUser());
		login.getUser().getLehrerKlasses().add(lk);

		lk.setUserAdded(true);

		

		return lk;

	}

	
	private List<Gegenstand> loadGegenstaende(Schuljahr schuljahr, Abteilung abteilung, Klasse klasse){
		List<Gegenstand> gegenstaende;
		try {
			// If the configuration value is not a Boolean, the cast throws and the catch below
			// returns an empty list.
			boolean x = (Boolean) conf.get("alleGegenstaende");

			if (schuljahr.isImmerGueltig()) {
				gegenstaende = em.createQuery("SELECT distinct g FROM Schuljahr sj join sj.klasses k join k.lehrerKlasses lk join lk.gegenstand g where sj = :sj order by g.name",Gegenstand.class)
						.setParameter("sj", this.schuljahr).getResultList();
			} else if (x) {

				gegenstaende = new ArrayList<Gegenstand>();
				for (SchulTyp schulTyp : login.getSchule().getSchulTypen()) {

					// Subjects are gathered from every school type of the school, so a subject
					// shared by two types appears twice.
					gegenstaende.addAll(schulTyp.getGegenstaende());
				}
			} else {

				// group by g returns each subject once, even if several assignments in the class
				// use it.
				gegenstaende = em.createQuery("SELECT g FROM Gegenstand g, LehrerKlasse lk, Klasse k  \twhere lk.gegenstand = g and lk.klasse = k and  k.schuljahr = :schuljahr and k.abteilung = :abt and  k = :klasse group by g order by g.name",Gegenstand.class)
						.setParameter("schuljahr", schuljahr)
						.setParameter("abt", abteilung)
						.setParameter("klasse", klasse)
						.getResultList();
			}

			// nichts gefunden: alle Gegenstände laden
			if (gegenstaende.size() == 0)
				gegenstaende = em.createNamedQuery("Gegenstand.findAll", Gegenstand.class).getResultList();
			

		} catch (Exception e) {
			// Any failure, including a query error, yields an empty list rather than null.
			gegenstaende = new ArrayList<Gegenstand>();

		}
		
		return gegenstaende;
	}

	/**
	 * Kosten bearbeiten
	 */
	

	public void onCellEditKosten(CellEditEvent event) {
		Object oldValue = event.getOldValue();
		Object newValue = event.getNewValue();

		// Only reports the change as an info message; nothing is stored until saveKosten runs.
		if (newValue != null && !newValue.equals(oldValue)) {
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Cell Changed",
					"Old: " + oldValue + ", New:" + newValue);
			FacesContext.getCurrentInstance().addMessage(null, msg);
		}
	}

	public void loeschenKosten(LehrerKlasse.Kosten k) {
		lk.getKostenList().remove(k);
	}

	public void addKosten() {
		// The new entry is an inner-class instance bound to lk, with "10-0" as its starting value.
		lk.getKostenList().add(lk.new Kosten("10-0"));
	}

	public void saveKosten() {
		// lk.saveKosten runs before the merge, and the merged instance replaces lk so later edits
		// act on the managed copy; the test tree is updated only after a successful commit.
		lk.saveKosten();

		try {
			utx.begin();
			lk = em.merge(lk);
			utx.commit();
			testtree.update(lk, null);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {
			}
			Msg.err("Fehler beim Speichern des Themas", e.getMessage());
			e.printStackTrace();
		}
	}

	public void setLehrerKlasses(Schuljahr sj, User u) {
		// Selects every assignment of the user in any class of the given school year, across all
		// departments.
		TypedQuery<LehrerKlasse> q = em.createQuery(
				"select lk from LehrerKlasse lk join lk.klasse k where k.schuljahr = :sj and lk.user = :user",
				LehrerKlasse.class)
				.setParameter("sj", sj)
				.setParameter("user", u);

		this.lehrerFaecher = q.getResultList();

	}

	private List<Klasse> loadKlassen(Schuljahr schuljahr, Abteilung abteilung) {
		List<Klasse> klassen;
		// Both a school year and a department are needed; otherwise an empty list is returned,
		// never null.
		if (schuljahr != null && abteilung != null) {
			klassen = em.createQuery(
					"SELECT k FROM Klasse k where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name",Klasse.class)
					.setParameter("schuljahr", schuljahr).setParameter("abt", abteilung).getResultList();
		} else {
			klassen = new ArrayList<Klasse>();
		}
		return klassen;
	}

	public Category getSelCat() {
		return selCat;
	}

	public void setSelCat(Category selCat) {
		this.selCat = selCat;
	}

	public List<Schuljahr> getSchuljahre() {
		return schuljahre;
	}

	public void setSchuljahre(List<Schuljahr> schuljahre) {
		this.schuljahre = schuljahre;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public Schuljahr getSchuljahr() {
		return schuljahr;
	}

	public void setSchuljahr(Schuljahr schuljahr) {
		this.schuljahr = schuljahr;
	}

	public Abteilung getAbteilung() {
		return abteilung;
	}

	public void setAbteilung(Abteilung abteilung) {
		this.abteilung = abteilung;
	}

	public List<Klasse> getKlassen() {
		return klassen;
	}

	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}

	public Klasse getKlasse() {
		return klasse;
	}

	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}

	public List<LehrerKlasse> getLehrerFaecher() {
		return lehrerFaecher;
	}

	public void setLehrerFaecher(List<LehrerKlasse> lehrerFaecher) {
		this.lehrerFaecher = lehrerFaecher;
	}

	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}

	public void setGegenstaende(List<Gegenstand> gegenstaende) {
		this.gegenstaende = gegenstaende;
	}

	public Gegenstand getGegenstand() {
		return gegenstand;
	}

	public void setGegenstand(Gegenstand gegenstand) {
		this.gegenstand = gegenstand;
	}

	public String getNewThema() {
		return newThema;
	}

	public void setNewThema(String newThema) {
		this.newThema = newThema;
	}

	public String getFragesammlung() {
		return fragesammlung;
	}

	public void setFragesammlung(String fragesammlung) {
		this.fragesammlung = fragesammlung;
	}

	public Map<String, String> getFragesammlungen() {
		return fragesammlungen;
	}

	public void setFragesammlungen(Map<String, String> fragesammlungen) {
		this.fragesammlungen = fragesammlungen;
	}

	public LehrerKlasse getLk() {
		return lk;
	}

}
