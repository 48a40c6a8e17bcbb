/*
 * Backs a JSF view for managing a school's users: searching students and teachers by school year,
 * department, class and name; creating, editing, merging and deleting users; resetting passwords;
 * and assigning users to classes and subjects. The search filter fields feed search(), whose
 * results land in users, schueler or lehrer. A parallel set of *Zuteilung fields drives the
 * assignment side, where each change method reloads the next dependent list: year and department
 * give classes, a class gives subjects, and a subject gives catalogs. Every write begins the
 * injected UserTransaction by hand, merges, persists or removes, and commits; on an exception it
 * rolls back and reports through Msg or a FacesMessage. The user being edited is held in
 * aktuellerUser, and bulk operations work on the table selection in selUsers.
 */
package letto.config;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.KatalogFremdlehrer;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;
import daten.tools.ENCRYPT;
import daten.tools.Tools;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;
import letto.moodle;

import melnoRa.dialoge.ConfigBean;

import org.primefaces.event.TabChangeEvent;

/**
 * Exposed to EL as "users" and view-scoped, so filters, selections and loaded lists survive the
 * AJAX requests of one view; Serializable because view-scoped state may be stored between
 * requests.
 */
@Named(value = "users") @ViewScoped
public class UserBean implements Serializable{

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager em;
	
	@Resource
	private UserTransaction utx;

	@Inject private Login l;
	@Inject private moodle m;
	
	@Inject private ConfigBean conf;
	
	/**
	 * Only used to call initSchulTypen after saveGegenstand links a subject to a school type.
	 */
	@Inject private ConfigApplication confAppl;
	
	private List<Schuljahr> schuljahre;
	private List<Abteilung> abteilungen;
	private List<Klasse> klassen;
	/**
	 * Result table of the search form; written by search(), the loadSchueler variants and
	 * loadLehrer.
	 */
	private List<User> users;
	
	private Schuljahr schuljahr;
	private Abteilung abteilung;
	private Klasse klasse;
	/**
	 * Filter strings start as "" rather than null because search() calls isEmpty() on each; a null
	 * value would throw before any query runs.
	 */
	private String loginname = "";
	private String adName = "";
	private String vorname = "";
	private String nachname = "";
	private String passwordSetzen = "";
	
	
	
	private String loginnameZuteilung = "";
	private String vornameZuteilung = "";
	private String nachnameZuteilung = "";
	
	/**
	 * Assignment-side selection, kept apart from schuljahr/abteilung/klasse so that picking a
	 * class to assign does not change the search filters.
	 */
	private Schuljahr schuljahrZuteilung;
	private Abteilung abteilungZuteilung;
	private Klasse klasseZuteilung;
	private List<Klasse> klassenZuteilung;
	private List<Gegenstand> gegenstaendeZuteilung;
	/**
	 * Filled by changeGegenstandZuteilung with the catalogs matching all four assignment
	 * selections.
	 */
	private List<LehrerKlasse> kataloge;
	private LehrerKlasse lk;
	
	private Gegenstand gegenstandZuteilung;
	private Gegenstand neuerGegenstand = new Gegenstand();
	
	/**
	 * School year whose teacher assignments are shown for aktuellerUser; set by setAktuellerUser
	 * and addKlasse, and reused by loeschenLehrerKlasse when it reloads lehrerFaecher.
	 */
	private Schuljahr schuljahrAnzeige;
	private User aktuellerUser;
	private List<User> selUsers;
	
	/**
	 * Set by changeUsername when another user of the same school has the entered name; takeData
	 * resets it to null after merging.
	 */
	private User doubleUser;
	
	/**
	 * Alle adds no role condition to the query, Lehrer requires isTeacher and Schüler requires
	 * isStudent.
	 */
	private SearchMode searchMode = SearchMode.Alle;
	public enum SearchMode { Alle, Lehrer, Schüler};
	
	/**
	 * Filled by loadUsers (both lists) and changeKlasse (schueler only), separately from the users
	 * result table.
	 */
	List<User> schueler ;
	List<User> lehrer;
	
	/** String neuer Schüler (Vorname, Nachname) */
	private String neuerSchueler = "";
	/**
	 * Keyed by subject abbreviation; filled by neuerGegenstand() and read by checkGegenstand().
	 * When two subjects share an abbreviation, the later one overwrites the earlier one.
	 */
	private HashMap<String, Gegenstand> gegMap = new LinkedHashMap<>();
	/**
	 * Rebuilt from scratch on each setUserAddedLehrerKlassen call.
	 */
	private ArrayList<LehrerKlasse> addedKlassen;
	/**
	 * Result of setLehrerKlasses, served to the view by getLehrerKlasses().
	 */
	private List<LehrerKlasse> lehrerFaecher;
	
	/**
	 * Runs once after injection. Both filter sets start at the current school year and the first
	 * department of the school, and both class lists are loaded from them; the departments stay
	 * null if the school has none, which makes loadKlassen return empty lists. For the Admin role
	 * the search filters are cleared afterwards, so the first search() covers the whole school,
	 * while klassen keeps the classes loaded before.
	 */
	@PostConstruct
	public void init() {
		schuljahre = em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList();
		abteilungen = em.createNamedQuery("Abteilung.findAll", Abteilung.class).setParameter("schule", l.getSchule()).getResultList();
		schuljahr = Schuljahr.current(em);
		schuljahrZuteilung = Schuljahr.current(em);
		if (abteilungen.size()>0) {
			abteilung = abteilungen.get(0);
			abteilungZuteilung = abteilungen.get(0);
		}
		klassen = loadKlassen(schuljahr, abteilung);
		klassenZuteilung = loadKlassen(schuljahrZuteilung, abteilungZuteilung);

		klasse = null;
		// Also loads the teacher assignments of the user returned by l.getUser() for the current
		// year, which initialises lehrerFaecher and addedKlassen.
		changeSchuljahrZuteilung();
		if (l.getCurrentRole()==Login.UserModes.Admin) {
			schuljahr = null; //keine Eingrenzung bei Administrator
			abteilung = null;
			klasse = null;
		}
	}
	
	/**
	 * Builds one SelectItem per enum constant in declaration order, with the constant as value and
	 * its name as label: three items, Alle, Lehrer and Schüler.
	 */
	public SelectItem[] getSearchModes() {
		SelectItem[] items = new SelectItem[SearchMode.values().length];
		int i = 0;
		for (SearchMode g: SearchMode.values()) {
			items[i++] = new SelectItem(g, g.toString());
		}
		return items;
	}
	
	/**
	 * Returns the classes of one year and department, sorted by name. If either argument is null
	 * it returns a new empty list rather than null, so the view can always iterate the result.
	 */
	private List<Klasse> loadKlassen(Schuljahr schuljahr, Abteilung abteilung) {
		List<Klasse> klassen;
		if ((schuljahr!=null) && (abteilung!=null)) {
			klassen = em.createQuery("SELECT k FROM Klasse k where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name", Klasse.class)
				.setParameter("schuljahr", schuljahr).setParameter("abt", abteilung).getResultList();
		} else {
			klassen = new ArrayList<>();
		}
		return klassen;
	}

	/**
	 * Returns null for a null class. Otherwise the subject source depends on the class: a year
	 * marked isImmerGueltig gives every subject; if the "alleGegenstaende" setting is false, the
	 * subjects of all the school's types are used (a subject shared by two types appears twice);
	 * if it is true, only subjects already taught somewhere in the class's year and department are
	 * used. An empty result falls back to all subjects, and any exception gives an error message
	 * and an empty list.
	 */
	private List<Gegenstand> loadGegenstaende(Klasse klasse) {
		if (klasse==null) return null;
		Schuljahr schuljahr = klasse.getSchuljahr();
		Abteilung abteilung = klasse.getAbteilung();
		List<Gegenstand> gegenstaende;
		try {			
			// The value is cast to Boolean and unboxed; a non-Boolean or null value throws here,
			// and the catch below then returns an empty list.
			boolean x = (Boolean) conf.get("alleGegenstaende");
			if (schuljahr.isImmerGueltig()) {
				gegenstaende = em.createQuery("SELECT g FROM Gegenstand g order by g.name",Gegenstand.class).getResultList();
			} else if (!x) {
				gegenstaende = new ArrayList<>();
				for (SchulTyp schulTyp : l.getSchule().getSchulTypen()) {
					gegenstaende.addAll(schulTyp.getGegenstaende());
				}
			} else {
				// "group by g" keeps each subject once even when several classes of the year teach
				// it.
				gegenstaende = em.createQuery("SELECT g FROM Gegenstand g, LehrerKlasse lk, Klasse k " + //
					" \twhere lk.gegenstand = g and lk.klasse = k and "//
					+ " k.schuljahr = :schuljahr and k.abteilung = :abt "//
					+ " group by g order by g.name",Gegenstand.class)//
					.setParameter("schuljahr", schuljahr).setParameter("abt", abteilung).getResultList();
			}
			if (gegenstaende.size()==0) gegenstaende = em.createNamedQuery("Gegenstand.findAll",Gegenstand.class).getResultList();
		} catch (Exception e) {
			Msg.err("Fehler beim Laden der Gegenstände", e.getMessage());
			gegenstaende = new ArrayList<>();
		}
		return gegenstaende;
	}
	
	/**
	 * Fills schueler and lehrer for class k with no name filters and selects k on both the search
	 * and the assignment side. Because k is passed, the query filters by class id; a null k
	 * instead lists the whole school.
	 */
	public void loadUsers(Klasse k) {
		schueler = search(null, null, k, SearchMode.Schüler, "", "", "", "");
		lehrer = search(null, null, k, SearchMode.Lehrer, "", "", "", "");
		klasse = k;
		klasseZuteilung = k;
	}

	/** lädt alle Schüler, die im Namen den String enthalten, oder deren Nachname/Vorname beginnt mit dem String.
	 * 
	 * @param name
	 * @param nachname
	 * @param vorname
	 */
	public void loadSchueler(String name, String nachname, String vorname) {
		// Matching is by prefix only: each non-empty argument is bound as "value%", and the
		// AD-name filter is left empty.
		users = search(null, null, null, SearchMode.Schüler, name, "", nachname, vorname);
	}

	public void loadSchueler(Klasse klasse) {
		users = search(null, null, klasse, SearchMode.Schüler, "", "", "", "");
	}

	public void loadLehrer(Klasse klasse) {
		users = search(null, null, klasse, SearchMode.Lehrer, "", "", "", "");
	}

	/**
	 * Reloads the students of the current search class into users and clears the assignment class.
	 */
	public void changeUserTab(TabChangeEvent event) {
		loadSchueler(klasse);
		klasseZuteilung = null;
	}

	/**
	 * Unlike the other loadSchueler variants, this one passes the form's adName field, so the
	 * AD-name filter from the form still applies.
	 */
	public List<User> loadSchueler(Klasse klasse, String loginname, String nachname, String vorname) {
		return search(null, null, klasse, SearchMode.Schüler, loginname, adName, nachname, vorname);
	}
	
	/**
	 * Runs the query with every search-form field and stores the result in the table list.
	 */
	public void search() {
		users = search(schuljahr, abteilung, klasse, searchMode, loginname, adName, nachname, vorname);
	}

	/**
	 * Builds JPQL step by step. With no year, department or class it selects the school's users
	 * directly. Otherwise it joins teacher and student assignments with a class k and keeps users
	 * that have at least one assignment in k; then it narrows k. A class id takes precedence, so
	 * year and department are ignored when a class is given. Text filters become prefix LIKE
	 * parameters: nachname "Mai" is bound as "Mai%" and matches "Maier". All four strings and
	 * searchMode must be non-null.
	 */
	public List<User> search(Schuljahr schuljahr, Abteilung abteilung, Klasse klasse, 
			SearchMode searchMode, String loginname, String adName, String nachname, String vorname) {
		String sql = "";
		if ((abteilung == null) && (schuljahr==null) && (klasse==null)) {
			sql = "SELECT distinct u FROM User u where u.schule = :schule ";			
		} else {
			// distinct removes the duplicate rows that the two left joins produce for users with
			// several assignments.
			sql += "SELECT distinct u FROM User u left join u.lehrerKlasses lk left join  u.schuelerKlasses sk, Klasse k " 
					+ "where u.schule = :schule "
					+ " and (lk != null or sk != null) and ( "
					+ "(lk in (select lk from LehrerKlasse lk where lk.klasse = k) or lk=null) and " 
					+ " (sk in (select sk from SchuelerKlasse sk where sk.klasse = k) or sk=null) ) ";
		}
		if (klasse!=null) {
			sql +=" and k.id = " + klasse.getId();
		} else {
			if (abteilung!=null) sql += " and k.abteilung.id = " + abteilung.getId();
			if (schuljahr!=null) sql += " and k.schuljahr.id = " + schuljahr.getId();
		}
		sql += (searchMode.equals(SearchMode.Lehrer)?" and u.isTeacher = true ":"");
		sql += (searchMode.equals(SearchMode.Schüler)?" and u.isStudent = true ":"");
		sql += (!loginname.isEmpty() ? " and u.name like :loginname " : "");
		sql += (!nachname.isEmpty() ? " and u.nachname like :nachname " : "");
		sql += (!vorname.isEmpty() ? " and u.vorname like :vorname " : "");
		sql += (!adName.isEmpty() ? " and u.activeDirectoryName like :adName " : "");
		sql += " order by u.nachname, u.vorname";
		// gecachte Entitäten verwerfen, damit aktuelle Daten gelesen werden
		em.getEntityManagerFactory().getCache().evictAll();
		TypedQuery<User> query = em.createQuery(sql, User.class).setParameter("schule", l.getSchule());
		if (!loginname.isEmpty()) query.setParameter("loginname", loginname + "%");
		if (!nachname.isEmpty()) query.setParameter("nachname", nachname + "%");
		if (!vorname.isEmpty()) query.setParameter("vorname", vorname + "%");
		if (!adName.isEmpty()) query.setParameter("adName", adName + "%");
		return query.getResultList();
	}

	/**
	 * Requires selUsers to be non-null; an empty selection only shows a message. All selected
	 * users get passwort and tempPasswort set to ENCRYPT.md5(passwordSetzen) in one transaction,
	 * so a failure on any user rolls back all of them. Exceptions from the rollback itself are
	 * ignored.
	 */
	public void updatePasswordSchueler() {
		if (selUsers.size()==0) {
			Msg.err("Es wurde kein Benutzer ausgewählt!", "Bitte markieren Sie die Benutzer, für die das Passwort geändert werden soll!");
			return;
		}
		try {
			utx.begin();
			for (User u : selUsers) {
				u.setPasswort(ENCRYPT.md5(passwordSetzen));
				u.setTempPasswort(ENCRYPT.md5(passwordSetzen));
				em.merge(u);
			}
			utx.commit();
			Msg.info("Passwort wurde neu gesetzt!","");
		} catch (Exception e) {
			try {
				Msg.err("Fehler beim Speichern des Passwortes", "");
				utx.rollback();
				e.printStackTrace();
			} catch (IllegalStateException | SecurityException | SystemException e1) { }
		}
	}
	
	/**
	 * The old class may not belong to the new year, so the selection is cleared together with the
	 * reload.
	 */
	public void changeSchuljahr() {
		klassen = loadKlassen(schuljahr, abteilung);
		klasse = null;
	}
	public void changeAbteilung() {
		klassen = loadKlassen(schuljahr, abteilung);
		klasse = null;
	}

	/**
	 * Forces the mode to Schüler and loads the class's students into schueler only; the users
	 * table is not touched.
	 */
	public void changeKlasse() {
		searchMode = SearchMode.Schüler;
		schueler = search(null, null, klasse, SearchMode.Schüler, "", "", "", "");
	}
	
	// => Zuteilungen 
	public void changeSchuljahrZuteilung() {
		klassenZuteilung = loadKlassen(schuljahrZuteilung, abteilungZuteilung);
		setLehrerKlasses(schuljahrZuteilung, l.getUser());
		setUserAddedLehrerKlassen(schuljahrZuteilung);
	}
	
	/**
	 * Only the class list is reloaded; klasseZuteilung keeps its previous value.
	 */
	public void changeAbteilungZuteilung() {
		klassenZuteilung = loadKlassen(schuljahrZuteilung, abteilungZuteilung);
	}
	
	/**
	 * Yields null when no class is selected (see loadGegenstaende).
	 */
	public void changeKlasseZuteilung() {
		gegenstaendeZuteilung = loadGegenstaende(klasseZuteilung);
	}

	/**
	 * Returns every catalog of the chosen subject in the chosen class. Because the class must also
	 * match the chosen year and department, a class from another year or department gives an empty
	 * list.
	 */
	public void changeGegenstandZuteilung() {
		kataloge = em.createQuery("SELECT distinct lk FROM Gegenstand g, LehrerKlasse lk, Klasse k " + 
				" \twhere lk.gegenstand = g and lk.klasse = k and "//
				+ " k.schuljahr = :schuljahr and k.abteilung = :abt and " //
				+ " k = :klasse and g = :gegenstand"
				,LehrerKlasse.class)//
				.setParameter("schuljahr", schuljahrZuteilung).setParameter("abt", abteilungZuteilung)
				.setParameter("klasse", klasseZuteilung).setParameter("gegenstand", gegenstandZuteilung)
				.getResultList(); 
	}
	
	
	/** Hinzufügen des Users als Lehrer in einen Katalog 
	 * @param lk
	 */
	public void addLehrerToKatalog(LehrerKlasse lk) {
		User user = l.getUser();
		lk = LehrerKlasse.find(lk.getId(), em);
		if (lk.getUser().equals(user)) {
			Msg.warn("Sie sind der hauptverantwortliche Lehrer in diesem Katalog",
					"Sie können sich nicht selbst als Fremdlehrer eintragen.");
			return;
		}
		if (!lk.isFremdZugriff()) {
			Msg.warn("Der Zugriff auf diesen Katalog wurde vom Lehrer nicht freigegeben. ", 
					"Kontaktieren Sie bitte den Kollegen, um den Zugriff freizuschalten!");
			return;
		}
		for (KatalogFremdlehrer fl : lk.getFremdLehrer()) {
			if (fl.getUser().equals(user)) {
				Msg.warn("Sie sind in diesem Katalog bereits als Fremdlehrer eingetragen!","");
				return;
			}
		}
		KatalogFremdlehrer f = new KatalogFremdlehrer(user, lk);
		try {
			utx.begin();
			em.persist(f);
			utx.commit();
			user = User.findUser(l.getUser().getId(), em);
			l.setUser(user);
		} catch (Exception e) {
			try {
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) { }
			e.printStackTrace();
			Msg.err("Fehler beim Speichern der Zuordnung", e.getMessage());
		}
	}
	
	/**
	 * merge returns a managed copy, which is needed because JPA's remove rejects detached
	 * instances. After the commit the user is fetched again for l.setUser so the deleted link
	 * disappears.
	 */
	public void delFremdKatalog(KatalogFremdlehrer fk) {
		try {
			utx.begin();
			fk = em.merge(fk);
			em.remove(fk);
			utx.commit();
			User user = User.findUser(l.getUser().getId(), em);
			l.setUser(user);
		} catch (Exception e) {
			try {
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err("Fehler beim Speichern der Zuordnung", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Has two modes. When neuerSchueler holds text, a new student is created in klasse. Otherwise
	 * every selected student not yet in klasse is added to it. Both modes need klasse to be
	 * non-null; in the first it is dereferenced before the transaction starts.
	 */
	public void addSchuelerToKlasse() {
		if (!neuerSchueler.isEmpty()) {
			// After trimming, the text is split on single spaces and must give exactly two tokens:
			// "Anna Berger" works, while "Anna Maria Berger" or a double space between the names
			// gives three tokens and is rejected.
			String[] n = neuerSchueler.trim().split(" ");
			if (n.length!=2) {
				Msg.err("Der neue Schüler muss im Format Vorname LEERZEICHEN Nachname eingegeben werden!", "");
				return;
			}
			String vorname = n[0];
			String nachname = n[1];
			// The login name is "vorname.nachname", passed through Tools.removeUmlaute and
			// lowercased.
			String sollName = vorname + "." + nachname;
			sollName = Tools.removeUmlaute(sollName).toLowerCase();
			// The prefix query is not limited to the current school, so names from every school
			// count as taken.
			List<User> existing = em.createQuery("select u from User u where u.name like :name", User.class).setParameter("name", sollName+"%").getResultList();
			boolean found = false;
			HashMap<String, String> exist = new HashMap<>();
			for (User u : existing) {
				if (u.getName().equals(sollName)) found = true;
				exist.put(u.getName(),"");
			}
			// Underscores are appended until the name is free: if "max.muster" and "max.muster_"
			// both exist, the loop ends with "max.muster__".
			while (found) {
				sollName += "_"; // Unterstrich anhängen, bis der Name frei ist
				found = exist.containsKey(sollName);
			}
			Schule schule = l.getSchule();
			// School name and login name are joined, reduced to ASCII letters and digits, and read
			// as a base-36 number whose decimal form becomes the sokratesID. Example: "ab1" gives
			// 10·36² + 11·36 + 1 = 13357.
			String fullName = schule.getName() + sollName;
			// nur Buchstaben und Ziffern behalten (Basis 36) : //
			fullName = fullName.replaceAll("[^A-Za-z0-9]", "");
			fullName=fullName.replaceAll("\\s+","");
			BigInteger number = new BigInteger(fullName, 36);
			String sokratesID = number.toString();			
			User u = new User();
			u.setNachname(nachname);
			u.setVorname(vorname);
			u.setName(sollName);
			u.setSchule(schule);
			u.setSokratesID(sokratesID);
			u.setIsStudent(true);
			// The link is added to both the user's list and the class's list so that in-memory
			// views of both sides include the new student. KatNr is 0.
			SchuelerKlasse schuelerklasse = new SchuelerKlasse();
			schuelerklasse.setKlasse(klasse);
			schuelerklasse.setUser(u);
			schuelerklasse.setKatNr(0);
			u.getSchuelerKlasses().add(schuelerklasse);
			klasse.getSchuelerKlasses().add(schuelerklasse); 
			try {
				utx.begin();
				em.persist(u);
				utx.commit();
				neuerSchueler = "";
				// On success the input is cleared and the table is refreshed with the current
				// filters.
				search();
			} catch (Exception e) {
				// Takes the unsaved link back out of the class's in-memory list so the class does
				// not show a student that was never stored.
				klasse.getSchuelerKlasses().remove(schuelerklasse);
				Msg.err("Fehler beim Speichern des Schülers", e.getMessage());
				try {
					utx.rollback();				
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				e.printStackTrace();
			}
		} else {
			try {
				utx.begin();
				// nr counts positions in selUsers and advances for every selected user, students
				// or not. It sets the catalog number (nr+1, so the third selected user gets 3) and
				// is the index written in users.set. Students already in klasse are skipped.
				int nr = 0;
				for (User u : selUsers) {
					if (u.getIsStudent()) {
						SchuelerKlasse s = new SchuelerKlasse(u, klasse, nr+1);
						boolean found = false;
						for (SchuelerKlasse sk : u.getSchuelerKlasses()) {
							if (sk.getKlasse().equals(klasse)) {
								found = true;
								break;
							}
						}
						if (!found) {
							u.getSchuelerKlasses().add(s);
							u = em.merge(u);
							users.set(nr, u);
						}
					}
					nr++;
				}
				utx.commit();
				// After the commit the assignment class follows klasse, and the table is reloaded
				// with that class's students.
				klasseZuteilung = klasse;
				loadSchueler(klasseZuteilung);
			} catch (Exception e) {
				try {
					utx.rollback();				
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs an edited user, an assignment class and a department. A user that has never been saved
	 * (id 0) is saved first. A student gets a new SchuelerKlasse unless one already exists for the
	 * class. A teacher needs a subject and gets a new LehrerKlasse unless the same class and
	 * subject exist. For a user with neither role the error is shown, but execution still goes on
	 * to the merge below.
	 */
	public void addKlasse() {
		if ((aktuellerUser != null) && (klasseZuteilung != null) && (abteilungZuteilung != null)) {
			if (aktuellerUser.getId()==0) speichern();
			if (aktuellerUser.getIsStudent()) {
				// bestehende Zuteilungen prüfen, um doppelte Einträge zu vermeiden: 
				for (Iterator<SchuelerKlasse> iter = aktuellerUser.getSchuelerKlasses().iterator(); iter.hasNext(); ) {
					SchuelerKlasse s = iter.next();
					// Entries whose class is null are removed from the user's list while scanning,
					// so they neither block the duplicate check nor count toward katNr.
					if (s.getKlasse()==null) {
						iter.remove();
						continue; // klasse wurde gelöscht
					}
					if (s.getKlasse().equals(klasseZuteilung) && s.getUser().equals(aktuellerUser)) {
						// hier gibts schon einen eintrag
						FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Zuteilung existiert schon", "");
						FacesContext.getCurrentInstance().addMessage(null, message);
						return;
					}
				}
				// The catalog number continues the user's list: with two existing classes the new
				// one gets 3.
				int katNr = aktuellerUser.getSchuelerKlasses().size()+1;
				SchuelerKlasse sk = new SchuelerKlasse(aktuellerUser, klasseZuteilung, katNr);
				aktuellerUser.getSchuelerKlasses().add(sk);
				
			} else if (aktuellerUser.getIsTeacher()) {
				if (gegenstandZuteilung==null) {
					Msg.err("Für einen Lehrer muss bei einer Klassenuteilung auch der Gegenstand gewählt werden!", "Bitte Gegenstand auswählen!");
					return;
				}
				// bestehende Zuteilungen prüfen, um doppelte Fächer zu vermeiden: 
				for (LehrerKlasse l : aktuellerUser.getLehrerKlasses()) {
					try {
						if (l.getKlasse().equals(klasseZuteilung) && l.getUser().equals(aktuellerUser) && l.getGegenstand().equals(gegenstandZuteilung)) {
							// hier gibts schon einen eintrag
							FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Zuteilung existiert schon", "");
							FacesContext.getCurrentInstance().addMessage(null, message);
							return;
						}
					} catch (Exception e) { }
				}
				LehrerKlasse lk = new LehrerKlasse(aktuellerUser, klasseZuteilung, gegenstandZuteilung);
				aktuellerUser.getLehrerKlasses().add(lk);
				
			} else {
				Msg.err("Dieser User ist weder Schüler noch Lehrer! Es können somit keine Klassenzuteilungen erfolgen.",
						"Bitte wählen Sie bei den Benutzereinstellungen Lehrer oder Schüler aus!");
			}
			try {
				utx.begin();
				// The managed copy returned by merge replaces the field, so later edits act on it;
				// the teacher list and display year then follow the assigned class's year.
				aktuellerUser = em.merge(aktuellerUser);
				utx.commit();
				setLehrerKlasses(klasseZuteilung.getSchuljahr(), aktuellerUser);
				schuljahrAnzeige = klasseZuteilung.getSchuljahr();
			} catch (Exception e) {
				try {
					utx.rollback();				
				} catch (IllegalStateException | SecurityException | SystemException e1) { }
				e.printStackTrace();
			}
			// Runs whether or not the commit succeeded.
			resetZuteilungen();
		} else {
			Msg.err("Für eine Klassenzuteilung müssen Abteilung und Klasse sowie Gegenstand ausgewählt sein!",
					"Bitte wählen sie die gewünschten Daten aus den Listboxen aus.");
		}
	}

	/**
	 * Clears department and subject. Because abteilungZuteilung is now null, loadKlassen always
	 * returns an empty list here. klasseZuteilung is not cleared, so the subject list is reloaded
	 * for the class still selected.
	 */
	private void resetZuteilungen() {
		abteilungZuteilung = null;
		klassenZuteilung = null;
		gegenstandZuteilung = null;
		klassenZuteilung = loadKlassen(schuljahr, abteilungZuteilung);
		gegenstaendeZuteilung = loadGegenstaende(klasseZuteilung);
	}

	/**
	 * Starts an empty subject form and refreshes gegMap with every stored subject by abbreviation,
	 * for checkGegenstand to look up.
	 */
	public void neuerGegenstand() {
		neuerGegenstand = new Gegenstand();
		List<Gegenstand> geg = em.createNamedQuery("Gegenstand.findAll", Gegenstand.class).getResultList();
		for (Gegenstand g : geg) {
			gegMap.put(g.getKuerzel(), g);
		}
	}
	/**
	 * A known abbreviation swaps the form to the stored subject, so saving edits that subject. An
	 * unknown one resets id to 0 and name to "", so saveGegenstand stores a new record.
	 */
	public void checkGegenstand() {
		String abk = neuerGegenstand.getKuerzel();
		if (gegMap.containsKey(abk)) {
			neuerGegenstand = gegMap.get(abk) ;
		} else {
			neuerGegenstand.setId(0);
			neuerGegenstand.setName("");
		}
	}
	
	/**
	 * Uses two transactions. The first merges the subject (insert or update); the second links it
	 * to the school's first type and merges that type. If the second part fails, the subject from
	 * the first commit stays stored.
	 */
	public void saveGegenstand() {
		try {
			// Im Schultyp wird nur der erste eingetragen
			utx.begin();
			neuerGegenstand = em.merge(neuerGegenstand);
			utx.commit();
			// A school without types makes get(0) throw IndexOutOfBoundsException; the catch then
			// reports it while the subject is already committed.
			SchulTyp typ = l.getSchule().getSchulTypen().get(0);
			if (!typ.getGegenstaende().contains(neuerGegenstand)) typ.getGegenstaende().add(neuerGegenstand);
			if (!neuerGegenstand.getSchultypen().contains(typ)) neuerGegenstand.getSchultypen().add(typ);
			utx.begin();
			typ = em.merge(typ);
			utx.commit();
			confAppl.initSchulTypen();
			changeKlasseZuteilung();
		} catch (Exception e) {
			try {
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern des Gegenstandes", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates an unsaved user bound to the school from l.getSchule(); it is stored later by
	 * speichern.
	 */
	public void neuanlage() {
		aktuellerUser = new User();
		aktuellerUser.setSchule(l.getSchule());
	}
	
	/**
	 * A positive id means the user is already stored, so it is merged; anything else is persisted
	 * as new. Every failure is reported with the duplicate-user-name message, whatever the cause.
	 * Only a successful save re-runs search().
	 */
	public void speichern() {
		if (aktuellerUser==null) return;
		try {
			utx.begin();
			if (aktuellerUser.getId()>0) aktuellerUser = em.merge(aktuellerUser); 
			else em.persist(aktuellerUser);
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Doppelter Benutzername!", e.getMessage());
			e.printStackTrace();
			return;
		}
		search();		
	}
	
	/**
	 * Looks for another user of the same school with the entered name, leaving out the edited user
	 * by id, and keeps the first hit in doubleUser. aktuellerUser must be non-null.
	 */
	public void changeUsername() {
		String sql = "select u from User u where u.name like :name and u.schule = :schule and u.id != :id";
		List<User> u = em.createQuery(sql, User.class).setParameter("id", aktuellerUser.getId()).setParameter("schule", l.getSchule())
				.setParameter("name", aktuellerUser.getName()).getResultList();
		doubleUser = (u.size()>0 ? u.get(0) : null);
		if (doubleUser!=null) Msg.err("Doppelter User-Name!", "");
	}
	
		
	/** nimmt die Daten vom doppelten User und nimmt diese beim aktuellen User. Der alte wird gelöscht.
	 * @param u aktueller User
	 * @param delUser doppelter User
	 */
	public void takeData(User u, User delUser) {
		// der alte wird umbenannt:
		delUser.setName(delUser.getName() + "DELETE");
		
		u.setVorname(delUser.getVorname());
		u.setNachname(delUser.getNachname());
		u.setBirthdate(delUser.getBirthdate());
		u.setEmail(delUser.getEmail());
		u.setSVNr(delUser.getSVNr());
		u.setSokratesID(delUser.getSokratesID());
		u.setIsMann(delUser.getIsMann());
		u.setIsStudent(delUser.getIsStudent());
		u.setIsTeacher(delUser.getIsTeacher());
		u.setIsAdmin(delUser.getIsAdmin());
		for (SchuelerKlasse sk: delUser.getSchuelerKlasses()) {
			sk.setUser(u);
			if (!u.getSchuelerKlasses().contains(sk)) u.getSchuelerKlasses().add(sk);
		}
		// The student list is emptied after its entries were moved to u, so delUser no longer
		// lists them when it is merged and removed.
		delUser.getSchuelerKlasses().clear();
		for (LehrerKlasse lk : delUser.getLehrerKlasses()) {
			lk.setUser(u);
			if (!u.getLehrerKlasses().contains(lk)) u.getLehrerKlasses().add(lk);
		}
		try {
			utx.begin();
			// delUser is merged first because remove needs a managed instance; it is removed
			// before u is merged.
			delUser = em.merge(delUser);
			em.remove(delUser);
			u = em.merge(u);
			utx.commit();
			aktuellerUser = u;
			doubleUser = null;
			loadSchueler(klasse);
		} catch (Exception e) {
			try {
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * If the user can still be found afterwards (for example after a failed delete), it stays the
	 * edited user; otherwise the field is cleared.
	 */
	public void loeschen() {
		loeschenUser(aktuellerUser);
		if (aktuellerUser!=null && em.find(User.class, aktuellerUser.getId())==null) aktuellerUser = null;
	}
	
	/**
	 * The parameter shadows the field. Six collections are cleared on the passed object before
	 * merging, so the merged copy that gets removed carries no links. search() runs whether or not
	 * the delete succeeded.
	 */
	public void loeschenUser(User aktuellerUser) {
		if (aktuellerUser==null) return;
		try {
			utx.begin();
			aktuellerUser.getGruppeusers().clear();
			aktuellerUser.getLehrerKlasses().clear();
			aktuellerUser.getSchuelerKlasses().clear();
			aktuellerUser.getTestVersuche().clear();
			aktuellerUser.getBeurteilungen().clear();
			aktuellerUser.getNoten().clear();
			
			
			aktuellerUser = em.merge(aktuellerUser);
			em.remove(aktuellerUser);
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
			Msg.err("Fehler beim Löschen des Benutzers", e.getMessage());
		}
		search();
	}

	
	/** löscht die Lehrer-Klassenzuteilung
	 * @param lk
	 */
	public void loeschenLehrerKlasse(LehrerKlasse lk) {
		if (!lk.isEmpty()) {
			Msg.err("In dieser Klassenzuteilung wurden Tests oder Beurteilungen angelegt.", "Diese Zuteilung kann nicht gelöscht werden!");
			return;
		}
		aktuellerUser = lk.getUser();
		try {
			utx.begin();
			lk = em.merge(lk);
			em.remove(lk);
			utx.commit();
			if (klasse!=null) klasse = Klasse.find(klasse.getId(), em);
			if (klasseZuteilung!=null) klasseZuteilung = Klasse.find(klasseZuteilung.getId(), em);
			if (aktuellerUser!=null) { 
				aktuellerUser = User.findUser(aktuellerUser.getId(), em);
				setLehrerKlasses(schuljahrAnzeige, aktuellerUser);
			}
		} catch (Exception e) {
			try {
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
	}
	
	/** löscht die Schüler-Klassenzuteilung
	 * @param sk
	 */
	public void loeschenSchuelerKlasse(SchuelerKlasse sk) {
		User aktuellerUser = sk.getUser();
		if (aktuellerUser==null) return;
		try {
			utx.begin();
			sk.getSchuelerGruppen().clear();
			sk = em.merge(sk);
			em.remove(sk);
			utx.commit();
			aktuellerUser.getSchuelerKlasses().remove(sk);
		} catch (Exception e) {
			try {
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes every student and teacher assignment of each selected user to klasse in one
	 * transaction; one failure rolls back all users. Removal goes through the iterators so the
	 * lists can change while they are being walked.
	 */
	public void delFromKlasse() {
		try {
			utx.begin();
			for (User u : selUsers) {
				Iterator<SchuelerKlasse> i = u.getSchuelerKlasses().iterator();
				while (i.hasNext()) {
					SchuelerKlasse sk = i.next();
					// A null class on an assignment throws here and rolls back the whole batch.
					if (sk.getKlasse().equals(klasse)){
						sk = em.merge(sk);
						em.remove(sk);
						i.remove();
					}
				}
				Iterator<LehrerKlasse> l = u.getLehrerKlasses().iterator(); 
				while (l.hasNext()) {
					LehrerKlasse lk = l.next();
					if (lk.getKlasse().equals(klasse)) {
						lk = em.merge(lk);
						em.remove(lk);
						l.remove();
					}
				}
			} // foreach
			utx.commit();
		} catch (Exception e) {
			try {
				utx.rollback();				
			} catch (Exception e1) {}
			e.printStackTrace();
		}
		search();
	}

	/**
	 * Collects the self-added assignments of the user returned by l.getUser() in year sj, skipping
	 * repeats, and both stores and returns the list.
	 */
	public List<LehrerKlasse> setUserAddedLehrerKlassen(Schuljahr sj) {
		addedKlassen = new ArrayList<>();
		for (LehrerKlasse lk : l.getUser().getLehrerKlasses()) {
			if ((lk.getKlasse().getSchuljahr().equals(sj)) && lk.isUserAdded() && !addedKlassen.contains(lk)) addedKlassen.add(lk);
		}
		return addedKlassen;
	}

	public List<LehrerKlasse> getUserAddedLehrerKlassen() { return addedKlassen; }

	/**
	 * Shows the current year's assignments of the edited user.
	 */
	public void setLehrerKlassenSchuljahr() {
		setLehrerKlasses(Schuljahr.current(em), aktuellerUser); 
	}
	
	/**
	 * Loads all teacher assignments of user u in classes of year sj into lehrerFaecher.
	 */
	public void setLehrerKlasses(Schuljahr sj, User u) {
		TypedQuery<LehrerKlasse> q = em.createQuery("select lk from LehrerKlasse lk join lk.klasse k where k.schuljahr = :sj and lk.user = :user", LehrerKlasse.class)
			.setParameter("sj", sj).setParameter("user", u);
		lehrerFaecher = q.getResultList();
	}
	
	/**
	 * Saves an edited assignment, then refreshes the same lists as addFach2Lehrer and calls
	 * m.refreshNavigation().
	 */
	public void saveLehrerKlasse(LehrerKlasse lk) {
		try {
			utx.begin();
			em.merge(lk);
			utx.commit();
			klassenZuteilung = loadKlassen(schuljahrZuteilung, abteilungZuteilung);
			setLehrerKlasses(schuljahrZuteilung, l.getUser());
			setUserAddedLehrerKlassen(schuljahrZuteilung);
			m.refreshNavigation();
		} catch (Exception e) {
			try {
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Fachzuteilung", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
	}
		
	
	/**
	 * Creates an assignment for the user returned by l.getUser(). All three relations are linked
	 * on both sides in memory before persist. userAdded is set, so setUserAddedLehrerKlassen lists
	 * the new row; after the commit the assignment-side lists are reloaded.
	 */
	public void addFach2Lehrer() {
		if (klasseZuteilung==null) {
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie eine Klasse aus!", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				return;
		}
		if (gegenstandZuteilung==null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie einen Gegenstand aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;
		}
		LehrerKlasse lk = new LehrerKlasse();
		lk.setGegenstand (gegenstandZuteilung);
		gegenstandZuteilung.getLehrerKlasses().add(lk);
		lk.setKlasse(klasseZuteilung);
		klasseZuteilung.getLehrerKlasses().add(lk);
		lk.setUser(l.getUser());
		l.getUser().getLehrerKlasses().add(lk);
		lk.setUserAdded(true);
		try {
			utx.begin();
			em.persist(lk);
			l.setUser(lk.getUser());
			utx.commit();
			klassenZuteilung = loadKlassen(schuljahrZuteilung, abteilungZuteilung);
			setLehrerKlasses(schuljahrZuteilung, l.getUser());
			setUserAddedLehrerKlassen(schuljahrZuteilung);
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Gegenstandszuteilung wurde hinzugefügt!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			m.refreshNavigation();
		} catch (Exception e) {
			try {
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Fachzuteilung", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
	}

	/**
	 * Like addFach2Lehrer but for the edited user and without userAdded, so the row does not
	 * appear in addedKlassen. On success the search class follows the assignment class.
	 */
	public void addFach2Klasse() {
		if (klasseZuteilung==null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie eine Klasse aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;
		}
		if (gegenstandZuteilung==null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie einen Gegenstand aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;
		}
		if (aktuellerUser==null) {
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, "Bitte wählen Sie einen Lehrer aus!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			return;
		}
		LehrerKlasse lk = new LehrerKlasse();
		lk.setGegenstand (gegenstandZuteilung);
		gegenstandZuteilung.getLehrerKlasses().add(lk);
		lk.setKlasse(klasseZuteilung);
		klasseZuteilung.getLehrerKlasses().add(lk);
		lk.setUser(aktuellerUser);
		aktuellerUser.getLehrerKlasses().add(lk);
		try {
			utx.begin();
			em.persist(lk);
			utx.commit();
			klasse = klasseZuteilung;
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Gegenstandszuteilung wurde hinzugefügt!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
		} catch (Exception e) {
			try {
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Fachzuteilung", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
		}
	}

	/**
	 * Unlinks the assignment from the user before merge and remove. On success the user is fetched
	 * again and the lists are reloaded. On failure both links are restored in memory so the user's
	 * list matches the database again.
	 */
	public void delKlassenZuordnung(LehrerKlasse lk) {
		try {		
			utx.begin();			
			l.getUser().getLehrerKlasses().remove(lk);
			lk.setUser(null);
			lk = em.merge(lk);
			em.remove(lk);
			utx.commit();
			User u = User.findUser(l.getUser().getId(), em);
			l.setUser(u);
			klassenZuteilung = loadKlassen(schuljahrZuteilung, abteilungZuteilung);
			setLehrerKlasses(schuljahrZuteilung, l.getUser());
			setUserAddedLehrerKlassen(schuljahrZuteilung);
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Löschen der Gegenstandszuteilung!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			m.refreshNavigation();
		} catch (Exception e) {
			try {
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Löschen der Gegenstandszuteilung: Kann nicht gelöscht werden, weil schon tests in diesem Gegenstand angelegt wurden!", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
				utx.rollback();				
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			e.printStackTrace();
			l.getUser().getLehrerKlasses().add(lk);
			lk.setUser(l.getUser());
		}
	}
	
	

	/**
	 * Non-null after init, because changeSchuljahrZuteilung already ran setLehrerKlasses.
	 */
	public List<LehrerKlasse> getLehrerKlasses() {
		return lehrerFaecher;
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
	public List<Klasse> getKlassen() {
		return klassen;
	}
	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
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
	public Klasse getKlasse() {
		return klasse;
	}
	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}
	public String getLoginname() {
		return loginname;
	}
	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}
	public String getVorname() {
		return vorname;
	}
	public void setVorname(String vorname) {
		this.vorname = vorname;
	}
	public String getNachname() {
		return nachname;
	}
	public void setNachname(String nachname) {
		this.nachname = nachname;
	}
	public String getPasswordSetzen() {
		return passwordSetzen;
	}
	public void setPasswordSetzen(String passwordSetzen) {
		this.passwordSetzen = passwordSetzen;
	}
	public Schuljahr getSchuljahrZuteilung() {
		return schuljahrZuteilung;
	}
	public void setSchuljahrZuteilung(Schuljahr schuljahrZuteilung) {
		this.schuljahrZuteilung = schuljahrZuteilung;
	}
	public Abteilung getAbteilungZuteilung() {
		return abteilungZuteilung;
	}
	public void setAbteilungZuteilung(Abteilung abteilungZuteilung) {
		this.abteilungZuteilung = abteilungZuteilung;
	}
	public Klasse getKlasseZuteilung() {
		return klasseZuteilung;
	}
	public void setKlasseZuteilung(Klasse klasseZuteilung) {
		this.klasseZuteilung = klasseZuteilung;
	}
	public List<Klasse> getKlassenZuteilung() {
		return klassenZuteilung;
	}
	public void setKlassenZuteilung(List<Klasse> klassenZuteilung) {
		this.klassenZuteilung = klassenZuteilung;
	}
	public User getAktuellerUser() {
		return aktuellerUser;
	}
	/**
	 * Fetches the user again by id instead of keeping the passed object, so a null argument
	 * throws. It also resets the assignment selections, sets the display year to the current one
	 * and loads that year's teacher assignments.
	 */
	public void setAktuellerUser(User aktuellerUser) {
		this.aktuellerUser = User.findUser(aktuellerUser.getId(), em);
		resetZuteilungen();
		schuljahrAnzeige = Schuljahr.current(em);
		setLehrerKlasses(schuljahrAnzeige, aktuellerUser);
	}
	public List<Gegenstand> getGegenstaendeZuteilung() {
		return gegenstaendeZuteilung;
	}
	public void setGegenstaendeZuteilung(List<Gegenstand> gegenstaendeZuteilung) {
		this.gegenstaendeZuteilung = gegenstaendeZuteilung;
	}
	public Gegenstand getGegenstandZuteilung() {
		return gegenstandZuteilung;
	}
	public void setGegenstandZuteilung(Gegenstand gegenstandZuteilung) {
		this.gegenstandZuteilung = gegenstandZuteilung;
	}

	/**
	 * Returns the stored password value, or "" when no user is being edited.
	 */
	public String getUserPwd() { 
		return (aktuellerUser != null ? aktuellerUser.getPasswort() : ""); 
	}
	/**
	 * Only a non-blank value that differs from the stored password changes anything, and then only
	 * tempPasswort, which is set to ENCRYPT.md5(pwd). If the form posts back the unchanged value
	 * from getUserPwd, nothing happens. The change is stored by a later speichern.
	 */
	public void setUserPwd(String pwd) { 
		if (aktuellerUser != null && (pwd != null && pwd.trim().length()>0) && !aktuellerUser.getPasswort().equals(pwd)) {
			aktuellerUser.setTempPasswort(ENCRYPT.md5(pwd));
		}
	}
	
	public Schuljahr getSchuljahrAnzeige() {
		return schuljahrAnzeige;
	}
	public void setSchuljahrAnzeige(Schuljahr schuljahrAnzeige) {
		this.schuljahrAnzeige = schuljahrAnzeige;
	}
	public List<User> getSelUsers() {
		return selUsers;
	}
	public void setSelUsers(List<User> selUsers) {
		this.selUsers = selUsers;
	}
	public List<User> getUsers() {
		return users;
	}
	public void setUsers(List<User> users) {
		this.users = users;
	}
	public String getLoginnameZuteilung() {
		return loginnameZuteilung;
	}
	public void setLoginnameZuteilung(String loginnameZuteilung) {
		this.loginnameZuteilung = loginnameZuteilung;
	}
	public String getVornameZuteilung() {
		return vornameZuteilung;
	}
	public void setVornameZuteilung(String vornameZuteilung) {
		this.vornameZuteilung = vornameZuteilung;
	}
	public String getNachnameZuteilung() {
		return nachnameZuteilung;
	}
	public void setNachnameZuteilung(String nachnameZuteilung) {
		this.nachnameZuteilung = nachnameZuteilung;
	}

	public User getDoubleUser() {
		return doubleUser;
	}

	public void setDoubleUser(User doubleUser) {
		this.doubleUser = doubleUser;
	}

	public List<LehrerKlasse> getKataloge() {
		return kataloge;
	}

	public void setKataloge(List<LehrerKlasse> kataloge) {
		this.kataloge = kataloge;
	}

	public Gegenstand getNeuerGegenstand() {
		return neuerGegenstand;
	}

	public void setNeuerGegenstand(Gegenstand neuerGegenstand) {
		this.neuerGegenstand = neuerGegenstand;
	}

	public LehrerKlasse getLk() {
		return lk;
	}

	public void setLk(LehrerKlasse lk) {
		this.lk = lk;
	}

	/**
	 * Read by search() and by the four-argument loadSchueler as a prefix filter on the AD name.
	 */
	public String getAdName() { return adName; }
	public void setAdName(String adName) { this.adName = adName; }
	public SearchMode getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(SearchMode searchMode) {
		this.searchMode = searchMode;
	}

	public String getNeuerSchueler() {
		return neuerSchueler;
	}

	/**
	 * A non-empty value makes addSchuelerToKlasse create a new student instead of assigning the
	 * selected ones.
	 */
	public void setNeuerSchueler(String neuerSchueler) {
		this.neuerSchueler = neuerSchueler;
	}

	public List<User> getSchueler() {
		return schueler;
	}

	public void setSchueler(List<User> schueler) {
		this.schueler = schueler;
	}

	public List<User> getLehrer() {
		return lehrer;
	}

	public void setLehrer(List<User> lehrer) {
		this.lehrer = lehrer;
	}


	
}
