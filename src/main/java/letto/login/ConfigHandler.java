/*
 * Drives a step-by-step school setup. It seeds base tables, creates the first admin, and imports
 * departments, subjects, classes, teachers, teaching assignments and students from uploaded CSV
 * files, along with login-name mappings and student photos. Each import method parses a file into
 * unsaved entity objects and leaves them in impObjects, with a cols map naming the fields to show,
 * and keeps rejected lines in errObjects. saveToDatabase or saveToDatabaseSimple then writes them
 * in one JTA transaction. Done-flags and the active step are derived from database counts by
 * initStatus, then advanced after each save or reset by reEnable.
 */
package letto.login;

import daten.database.Abteilung;
import daten.database.Encoding;
import daten.database.Gegenstand;
import daten.database.Info;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Dorreza;
import daten.database.SchuelerKlasse;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.Selectable;
import daten.database.User;
import daten.math.Werte;
import daten.tools.Conf;
import daten.tools.DataParser;
import daten.tools.ENCRYPT;
import daten.tools.Tools;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Import;
import letto.components.Msg;
import letto.config.ConfigApplication;
import letto.imp.ImportDatabaseException;
import letto.imp.InitDB;
import letto.moodle;

import melnoRa.dialoge.ConfigBean;

import org.apache.commons.io.FileUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;

/**
 * Diese Klasse dient der Durchführung der Schnell-Konfiguration 
 *
 */
@Named("config")
@ViewScoped
public class ConfigHandler implements Serializable {
	private static final long serialVersionUID = -2400871801641955363L;
	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	@Inject
	private Login login;
	@Inject 
	private moodle m;
	@Inject
	private ConfigApplication confAppl;
	@Inject
	private ConfigBean conf;
	
	/**
	 * Done-flags, one per setup step. initStatus sets each one to true when it finds at least one
	 * matching row, and saveToDatabase or reEnable set or clear it afterwards.
	 */
	private boolean admin;
	private boolean abteilungen;
	private boolean gegenstand;
	private boolean klassen;
	private boolean lehrer;
	private boolean unterricht;
	private boolean dorreza;
	private boolean schueler;

	/**
	 * Character set for reading uploads. ISO is the default, and the choices offered are the three
	 * added in the constructor.
	 */
	private Encoding encoding = Encoding.ISO;
	private ArrayList<Encoding> encs;
	/**
	 * Column separator for every CSV split. It is passed to String.split as a regular expression,
	 * so a separator such as '|' or '.' must be escaped.
	 */
	private String csvTrennZeichen = ";";
	/**
	 * When true, importKlassen creates a new SchulTyp for an unknown type name instead of leaving
	 * the class without one.
	 */
	private boolean useSchulTyp;
	/**
	 * Schuljahr the setup works in, set by init from the current date. Class, teaching and student
	 * counts and lookups are limited to it.
	 */
	private Schuljahr sj;
	private List<Schuljahr> schuljahre;
	public List<Encoding> getEncodings() {
		return encs;
	}
	
	/**
	 * Step the view shows. Null means no step is chosen yet, which lets initStatus pick the first
	 * one not done.
	 */
	private Aktiv active = null;

	public Aktiv getActive() {
		return active;
	}

	public void setActive(Aktiv active) {
		this.active = active;
	}

	private List<Abteilung> abteilungsList;
	private List<SchulTyp> schultypList;
	private Abteilung selAbteilung;

	private String loginName = "";
	private String pwd = "";
	private String pwdWH = "";

	/**
	 * Objects parsed by the last import, waiting for confirmation. saveToDatabase picks its save
	 * path from the class of the first element.
	 */
	private List<?> impObjects;
	/**
	 * Raw CSV lines of the last import that could not be turned into objects.
	 */
	private List<?> errObjects;
	/**
	 * Column map of the last import. After parsing it is replaced by the display columns.
	 * getColName relies on the key order, and saveToDatabase copies the keys' fields onto existing
	 * users.
	 */
	private LinkedHashMap<String, Integer> cols = null;
	/**
	 * Subjects created during importLehrerSimple, keyed by their code. Repeated codes in one file
	 * share one object, and saveToDatabaseSimple persists them first.
	 */
	private HashMap<String,Gegenstand> neueGegenstaende = new HashMap<>();
	/**
	 * When true, teacher login names get the prefix 'l-' after reading, so 'abc' becomes 'l-abc'.
	 * The teacher imports store the value in the configuration, and init reads it back.
	 */
	private boolean addLehrerL = false;
	/**
	 * Rule initUser uses to build new student login names.
	 */
	private SchuelerName schuelerLoginName = SchuelerName.Vorname_Nachname;

	/**
	 * School entity reloaded by the student and simple teacher imports. getAbteilungen, initKlasse
	 * and initUser read it and add to its lists.
	 */
	private Schule schule;
	/**
	 * Filled by saveToDatabase with the toString of each object that failed (importErr) or was
	 * processed (importOK).
	 */
	private List<String> importErr = null;
	private List<String> importOK = null;

	/**
	 * Setup steps. initStatus checks them in this same order and makes the first one not yet done
	 * active.
	 */
	public enum Aktiv {
		Admin, Abteilungen, Gegenstand, Klassen, Lehrer, Unterricht, Schuelerdaten, Dorreza
	};

	/**
	 * Builds the encoding list offered for uploads, in the order UTF8, ISO, UTF16.
	 */
	public ConfigHandler() {
		encs =  new ArrayList<>();
		encs.add(Encoding.UTF8); 
		encs.add(Encoding.ISO); 
		encs.add(Encoding.UTF16); 
	}
	
	public void schnellImport() {
		m.setViewName("config/importSimple", "form_breadcrumbs,navigation_test", "config", "navigateTo");
	}

	/**
	 * Runs after injection and again at the start of most imports. It logs out users who are
	 * neither global nor admin, seeds the base tables if needed, picks the Schuljahr for today,
	 * loads all Schuljahre and the step status, and preselects the first department.
	 */
	@PostConstruct
	public void init()  {
		try {
			User u = login.getUser();
			// A user with an empty name passes this check. Any exception from these calls is
			// ignored and setup continues.
			if (!u.getIsGlobal() && !u.getIsAdmin() && !u.getName().isEmpty()) {
				login.logout();
				return;
			}
		}	catch (Exception e) {
			
		}
		// Seeding runs only while the activity type table is empty, so repeated init calls do not
		// insert the fixed rows twice.
		if (!isTablesInit()) {
			initTables();
		}

		try {
			// The Schuljahr lookup runs in its own transaction. On failure it is rolled back and
			// init stops before initStatus, leaving the lists and flags as they were.
			utx.begin();
			sj =  Import.getCurrentSchuljahr(new Date(), em);
			utx.commit();
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e1) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {

			}
			e1.printStackTrace();
			return;
		}
		// All Schuljahre are loaded for the selector; the working one stays the one chosen above.
		setSchuljahre(em.createNamedQuery("Schuljahr.findAll",Schuljahr.class).getResultList());
		initStatus();
		
		try {
			// The cast fails when the setting is missing or not a Boolean, and the field then
			// keeps its current value.
			addLehrerL = (Boolean) conf.get("addLehrerKuerzel");
		} catch (Exception e) {

		}

		// abteilungsList was just loaded by initStatus. With no departments, selAbteilung stays as
		// it was.
		if (abteilungsList.size() > 0) {
			selAbteilung = abteilungsList.get(0);
		}
	}

	/**
	 * Counts rows for each step in a fixed order and sets the matching done-flag. active is set
	 * only while still null, so the first step with no rows wins. Example: an admin and
	 * departments exist but no subjects, so active becomes Gegenstand and the later checks leave
	 * it alone.
	 */
	public void initStatus()  {
		Schule schule=login.getUser().getSchule();
		// Admins are counted per school of the logged-in user.
		long anzAdmin = em.createQuery("SELECT count(u) FROM User u where u.isAdmin = true and u.schule = :schule",Long.class).setParameter("schule", schule).getSingleResult();
		admin = anzAdmin > 0;
		if (!admin && active == null) {
			active = Aktiv.Admin;
		}
	
		long anz = em.createQuery("select count(a) from Abteilung a where a.schule = :schule", Long.class).setParameter("schule", login.getSchule())
				.getSingleResult();
		abteilungen = anz > 0;
		if (!abteilungen && active == null) {
			active = Aktiv.Abteilungen;
		}

		// Subjects are not filtered by school: every row of the findAll query is loaded and
		// counted.
		anz = em.createNamedQuery("Gegenstand.findAll").getResultList().size();
		gegenstand = anz > 0;
		if (!gegenstand && active == null) {
			active = Aktiv.Gegenstand;
		}

		// Classes count only for the current Schuljahr, so a new year shows the class step as open
		// again even when older classes exist.
		anz = em.createQuery("select count(k) from Klasse k join k.abteilung a where k.schuljahr =:sj and a.schule = :schule", Long.class).setParameter("schule", schule).setParameter("sj", sj).
				getSingleResult();
		klassen = anz > 0;
		if (!klassen && active == null) {
			active = Aktiv.Klassen;
		}

		anz = em.createQuery("SELECT count(u) FROM User u where u.isTeacher = true and u.schule = :schule",Long.class).setParameter("schule", schule).getSingleResult();
		lehrer = anz > 0;
		if (!lehrer && active == null) {
			active = Aktiv.Lehrer;
		}

		anz = em.createQuery("SELECT count(lk) FROM LehrerKlasse lk join lk.user u join lk.klasse k where k.schuljahr = :sj and u.schule = :schule",Long.class).setParameter("schule", schule).setParameter("sj", sj).getSingleResult();
		unterricht = anz > 0;
		if (!unterricht && active == null) {
			active = Aktiv.Unterricht;
		}

		anz = em.createQuery("SELECT count(sk) FROM SchuelerKlasse sk join sk.user u join sk.klasse k where k.schuljahr = :sj and u.schule = :schule",Long.class).setParameter("schule", schule).setParameter("sj", sj).getSingleResult();
		schueler = anz > 0;
		if (!schueler && active == null) {
			active = Aktiv.Schuelerdaten;
		}

		// The department and school type lists for the selectors are refreshed here, between the
		// step checks.
		abteilungsList = em.createNamedQuery("Abteilung.findAll", Abteilung.class).setParameter("schule", login.getSchule()).getResultList();
		schultypList = em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList();
		
		anz = em.createNamedQuery("Dorreza.findAll").getResultList().size();
		dorreza = anz > 0;
		if (!dorreza && active == null) {
			active = Aktiv.Dorreza;
		}

	}

	/**
	 * Treats the base tables as seeded once any ActivityType row exists.
	 */
	public boolean isTablesInit() {
		List<?> x = em.createNamedQuery("ActivityType.findAll").getResultList();
		return x.size()>0;
	}
	
	/**
	 * Inserts fixed rows into the base tables with native SQL, all in one transaction. Any failure
	 * rolls back every insert and shows an error. The IDs are fixed, and rows in later statements
	 * refer to IDs inserted by earlier ones, so the statements must run in this order.
	 */
	public void initTables() {
		try {
			utx.begin();
			String sql = "INSERT INTO `activitytype` (`ID`, `DESCRIPTION`, `IMAGENAME`) VALUES (1, 'Projekt', 'projekt.svg'), (2658, 'Test', 'test.jpg'), (87551, 'Folder', 'folder.png'), (100401, 'Dokument', 'pdf-24.png'), (100402, 'Abgabe', 'abgabe.png'), (100403, 'InetLink', 'link.svg');";
			em.createNativeQuery(sql).executeUpdate();
		   	sql = "INSERT INTO `beurteilungsconfig` (`ID`, `BESCHREIBUNG`, `CALCNOTE`, `DEFAULTSCHEMA`, `GEGENSTAENDE`, `NAME`, `SCHULSTUFEN`, `idUser`, `ANZEIGEKATALOG`, `SCHOWNOTENSCHUELER`, `MINPROZENT`) VALUES (6167759, '', 1, 1, NULL, 'default', NULL, NULL, 0, 0, 37.5); ";
		   	em.createNativeQuery(sql).executeUpdate();
			sql = "INSERT INTO `beurtGruppenDef` (`ID`, `GRUPPE`) VALUES (7768329, 'Mitarbeit'), (7768330, 'Prüfungen'), (7768331, 'Hausübungen'); ";
			em.createNativeQuery(sql).executeUpdate();
			sql = "INSERT INTO `beurtGruppe` (`ID`, `GEWICHTUNG`, `BEURTGRUPPENDEF_ID`, `BEURTEILUNGSCONFIG_ID`) VALUES (7768342, 2, 7768329, 6167759), (7768343, 5, 7768330, 6167759), (7768344, 1, 7768331, 6167759); ";
			em.createNativeQuery(sql).executeUpdate();
			sql = "INSERT INTO `beurteilungsartGlobal` (`ID`, `NAME`) VALUES (3456, 'Werkstätte'), (73301, 'Prüfung'), (73302, 'Mitarbeit'), (73303, 'SMÜ'), (73304, 'Test'), (1134564, 'Allgemeines'), (1134567, 'Projekt'), (2376432, 'Labor'), (6167751, 'Prüfung'), (6167752, 'Mitarbeit'), (6167753, 'SMÜ'), (6167754, 'Test'), (6167755, 'Hausübung'), (6167756, 'Labor'), (6167757, 'Allgemeines'), (6167758, 'Projekt'), (6167759, 'Werkstätte'), (12376432, 'Labor'), (21134563, 'Werkstätte'), (211345633, 'Hausübung');";
			em.createNativeQuery(sql).executeUpdate();
			sql = "INSERT INTO `beurteilungsart` (`ID`, `GEWICHTUNG`, `PROZANZEIGE`, `PROZVISIBLE`, `SUBBEURTEILUNGEN`, `ZWISCHENNOTEN`, `idConfig`, `idBeurteilungsart`, `beurteilungsarten_ORDER`, `BEZEICHNUNG`, `BEURTGRUPPE_ID`) VALUES (6167760, 5, 0, 1, '', 1, 6167759, 6167751, 1, '', 7768343), (6167766, 1, 0, 1, '', 0, 6167759, 6167752, 2, '', 7768342), (6167780, 1, 0, 0, '', 0, 6167759, 6167755, 3, '', 7768344), (6167785, 2, 0, 1, 'Prüfung,Mitarbeit,!Protokoll', 1, 6167759, 6167756, 4, '', 7768343), (6167792, 0, 0, 0, '', 1, 6167759, 6167757, 5, '', NULL), (6167799, 3, 0, 1, 'Mitarbeit, !Protokoll', 1, 6167759, 6167758, 6, '', 7768342), (6671147, 1, 0, 1, '', 1, 6167759, 6167759, 0, '', 7768343), (8237106, 2, 0, 1, '', 0, 6167759, 6167753, 7, '', 7768342), (8237114, 5, 0, 1, '', 1, 6167759, 6167754, 8, '', 7768343); ";
			em.createNativeQuery(sql).executeUpdate();
			sql = "INSERT INTO `bewertungen` (`ID`, `MINPROZENT`, `PROZENT`, `SYMBOL`, `TEXT`, `idBeurteilungsart`, `bewertungen_ORDER`) VALUES (6167761, 89, 100, '1', 'Sehr Gut', 6167760, 0), (6167762, 76, 81, '2', 'Gut', 6167760, 1), (6167763, 61, 69, '3', 'Befriedigend', 6167760, 2), (6167764, 50.1, 57, '4', 'Genügend', 6167760, 3), (6167765, 0, 42, '5', 'Nicht Genügend', 6167760, 4), (6167767, 87.5, 100, '+', '+', 6167766, 0), (6167768, 75, 80, '+~', '+~', 6167766, 1), (6167769, 62.5, 67, '~', '~', 6167766, 2), (6167781, 80, 100, '+', '+', 6167780, 0), (6167782, 50, 75, '~', '~', 6167780, 1), (6167783, 0, 38, '-', '-', 6167780, 2), (6167784, 0, 0, '¥', 'HÜ fehlt', 6167780, 3), (6167786, 87.5, 100, '1', '1', 6167785, 0), (6167787, 75, 81, '2', '2', 6167785, 1), (6167788, 62.5, 69, '3', '3', 6167785, 2), (6167789, 50, 57, '4', '4', 6167785, 3), (6167790, 0, 42, '5', '5', 6167785, 4), (6167791, 0, -1, '¥', '¥', 6167785, 5), (6167793, 0, -1, 'E', 'Elterngespräch', 6167792, 0), (6167794, 0, -1, 'T', 'Telefonat', 6167792, 1), (6167795, 0, -1, 'K', 'Längere Krankheit', 6167792, 2), (6167796, 0, -1, 'D', 'Disziplin', 6167792, 3), (6167797, 0, -1, 'F', 'Frühwarnungsgespräch', 6167792, 4), (6167798, 0, -1, 'X', 'Sonstiges', 6167792, 5), (6167800, 90, 100, '1', 'Sehr Gut', 6167799, 0), (6167801, 80, 85, '2', 'Gut', 6167799, 1), (6167802, 66, 75, '3', 'Befriedigend', 6167799, 2), (6167803, 50, 55, '4', 'Genügend', 6167799, 3), (6167804, 0, 38, '5', 'Nicht genügend', 6167799, 4), (6195713, 50, 55, '~-', '~-', 6167766, 3), (6195714, 0, 38, '-', '-', 6167766, 4), (6196504, 0, 0, '¥', NULL, 6167799, 5), (6671290, 87.5, 100, '1', 'Sehr Gut', 6671147, 0), (6671291, 75, 81, '2', 'Gut', 6671147, 1), (6671292, 62.5, 69, '3', 'Befriedigend', 6671147, 2), (6671293, 50.1, 57, '4', 'Genügend', 6671147, 3), (6671294, 0, 42, '5', 'Nicht Genügend', 6671147, 4), (6671295, 0, -1, '¥', NULL, 6671147, 5), (8237107, 87.5, 100, '+', '+', 8237106, 0), (8237108, 75, 80, '+~', '+~', 8237106, 1), (8237109, 62.5, 67, '~', '~', 8237106, 2), (8237110, 50, 55, '~-', '~-', 8237106, 3), (8237111, 0, 38, '-', '-', 8237106, 4), (8237115, 89, 100, '1', 'Sehr Gut', 8237114, 0), (8237116, 76, 81, '2', 'Gut', 8237114, 1), (8237117, 61, 69, '3', 'Befriedigend', 8237114, 2), (8237118, 50.1, 57, '4', 'Genügend', 8237114, 3), (8237119, 0, 42, '5', 'Nicht Genügend', 8237114, 4); ";
			em.createNativeQuery(sql).executeUpdate();
			sql = "INSERT INTO `schultyp` (`ID`, `BESCHREIBUNG`, `STARTSCHULSTUFE`, `TYP`) VALUES (2130502, NULL, 0, 'Abendschule'), (2130503, NULL, 0, 'Fachschule'), (2130504, NULL, 0, 'Höhere'); ";
			em.createNativeQuery(sql).executeUpdate();
			sql = "INSERT INTO `Info` (`ID`, `NAME`, `WERT`) VALUES (1, 'version', '203.0.113.80,Mon May 04 19:13:14 CEST 2015'), (4, 'db_change', '11'), (10, 'init', ''); ";
			em.createNativeQuery(sql).executeUpdate();
			sql = "INSERT INTO `symbolicrexexp` (`ID`, `HELP`, `NAME`, `REXEXP`) VALUES (1, NULL, 'Einfachbruch', 'regexp Einfachbruch'), (2, NULL, 'Keine Klammern', 'regExp keine Klammern'); ";
			em.createNativeQuery(sql).executeUpdate();
			sql = "INSERT INTO `category` (`ID`, `IDUSER`, `NAME`, `idParent`, `categories_ORDER`, `EINHEITENKORRTEXT`, `EINHEITENKORR`, `USEINTERNALCALC`) VALUES (2651, 0, '', NULL, NULL, NULL, NULL, 0), (2652, 0, '_temp', 2651, 1, NULL, NULL, 0), (2653, 0, 'Antriebstechnik', 2651, 2, NULL, NULL, 0), (2654, 0, 'Automatisierungstechnik', 2651, 3, NULL, NULL, 0), (2655, 0, 'Elektronik', 2651, 4, NULL, NULL, 0), (2656, 0, 'Energiesysteme', 2651, 5, NULL, NULL, 0), (2657, 0, 'Informatik', 2651, 6, NULL, NULL, 0), (2658, 0, 'Mechatronik', 2651, 7, NULL, NULL, 0), (2659, 0, 'Physik', 2651, 8, NULL, NULL, 0), (2660, 0, 'CPE', 2651, 9, NULL, NULL, 0), (2661, 0, 'Labor', 2651, 10, NULL, NULL, 0); ";
			em.createNativeQuery(sql).executeUpdate();
			utx.commit();
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (Exception e1) {

			}
			Msg.err("Fehler beim Import","");
			e.printStackTrace();
			return;
		}

	}

	/**
	 * Creates the first global admin from the form fields. It first checks that the login is not
	 * empty and that both password fields are filled and equal. The password is stored as its MD5
	 * hash. The page is redirected to the login page whether or not the insert succeeded.
	 */
	public void setAdmin() {
		if (loginName.length() == 0) {
			Msg.err("Das Login-Feld darf nicht leer sein!","");
			return;
		}

		if (pwd.length() == 0 || pwdWH.length() == 0 || !pwd.equals(pwdWH)) {
			Msg.err("Die Passwort-Felder dürfen nicht leer sein und müssen das gleiche Passwort enthalten!","");
			return;
		}

		User u = new User();
		u.setName(loginName);
		u.setPasswort(ENCRYPT.md5(pwd));
		u.setIsAdmin(true);
		u.setIsGlobal(true);
		try {
			utx.begin();
			em.persist(u);
			utx.commit();
			// The wizard moves on to departments only after a successful commit.
			active = Aktiv.Abteilungen;
			admin = true;
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
				| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		Login.redirect("letto/login.jsf");
	}

	/**
	 * Upload handler that reads with the selected encoding and the fixed column layout; import
	 * errors are only printed.
	 */
	public void importAbteilungen(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException,
	RollbackException, HeuristicMixedException, HeuristicRollbackException {
		try {
			importAbteilungen(event.getFile().getInputstream(),em, encoding, false);
		} catch (ImportDatabaseException | IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the key at position nr in the insertion order of cols, not the key whose value is
	 * nr. Example: with keys Name, Vorname, Nachname, Email and values 0, 1, 2, 5, position 3
	 * gives Email and 5 gives an empty string.
	 */
	public String getColName(int nr) {
		int i = 0;
		for (String s:cols.keySet()) {
			if (i == nr) {
				return s;
			}
			i++;
		}
		return "";
	}
	
	/**
	 * Parses departments into impObjects without saving them. In a database with no school, it
	 * first creates and saves a placeholder school together with Info and ActivityType data. With
	 * spaltenFaecher the first line is a header checked for the two column names; otherwise column
	 * 0 is the short name and column 1 the name.
	 */
	public void importAbteilungen(InputStream inputStream, EntityManager em, Encoding encode, boolean spaltenFaecher) throws ImportDatabaseException{
		init();
		String[] colNames = {"KurzBezeichnung","Name"};
		List<Schule> schulList = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		Schule schule;
		// Only when no school exists at all; otherwise the session's school is used.
		if (schulList.isEmpty()) {
			schule = new Schule();
			schule.setName("Schul-Name"); 
			
			try {
				utx.begin();
				em.persist(schule);
				InitDB.createInfo(em);
				InitDB.createActivityTypes(em);
				utx.commit();
			    // The school is put into the session only after the commit succeeds.
			    login.setSchule(schule);
			} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException
					| RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
				try {
					utx.rollback();
				} catch (IllegalStateException | SecurityException | SystemException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} else {
			schule = login.getSchule();
		}
		BufferedReader datei;
		try {
			datei = Import.getReader(inputStream, encode);
			String s;
			int ln = 0;
			if (spaltenFaecher) {
				s = datei.readLine();
				// Only the first line read goes through Werte.removeUnknownStartingChars. ln
				// counts lines, so the data loop applies it only when no header line was read.
				if (ln == 0) {
					s = Werte.removeUnknownStartingChars(s);
				}
				ln++;
				// An empty file has no header line and is reported as a missing column.
				if (s == null) {
					throw new ImportDatabaseException(ImportDatabaseException.MissingColumn);
				}
				cols = Import.checkColumns(s, colNames);
			} else {
				cols = new LinkedHashMap<>();
				cols.put("KurzBezeichnung", 0);
				cols.put("Name", 1);
			}

			ArrayList<Abteilung> impArrays = new ArrayList<>();
			while ((s = datei.readLine()) != null) {
				if (ln == 0) {
					s = Werte.removeUnknownStartingChars(s);
				}
				ln++;

				// Import.createDatabaseObject fills a new Abteilung from the line, using the
				// positions in cols.
				Abteilung a = (Abteilung) Import.createDatabaseObject("Abteilung", s, cols,csvTrennZeichen);	
				a.setSchule(schule);
				// Each department is linked to the school in memory only; nothing is written until
				// saveToDatabase.
				schule.getAbteilungs().add(a);
				impArrays.add(a);
			}
			impObjects = impArrays;

		} catch (IOException e1) {
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}

	}

	public void importGegenstand(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException,
	RollbackException, HeuristicMixedException, HeuristicRollbackException {
		try {
			importGegenstand(event.getFile().getInputstream(),em, encoding, false);
		} catch (ImportDatabaseException | IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Parses subjects by code. A code already in the database yields that entity carrying the name
	 * from the file, so saving updates it instead of adding a duplicate.
	 */
	public void importGegenstand(InputStream inputStream, EntityManager em, Encoding encode, boolean spaltenFaecher) throws ImportDatabaseException{
		init();
		String[] colNames = {"Kuerzel","Name"};

		ArrayList<Gegenstand> impGegenstand = new ArrayList<>();
		BufferedReader datei;
		try {
			datei = Import.getReader(inputStream, encode);
			String s;
			int ln = 0;
			if (spaltenFaecher) {
				s = datei.readLine();
				if (ln == 0) {
					s = Werte.removeUnknownStartingChars(s);
				}
				ln++;
				if (s == null) {
					throw new ImportDatabaseException(ImportDatabaseException.MissingColumn);
				}
				cols = Import.checkColumns(s, colNames);
			} else {
				cols = new LinkedHashMap<>();
				cols.put("Kuerzel", 0);
				cols.put("Name", 1);
			}

			while ((s = datei.readLine()) != null) {
				if (ln == 0) {
					s = Werte.removeUnknownStartingChars(s);
				}
				ln++;

				Gegenstand g = (Gegenstand) Import.createDatabaseObject("Gegenstand", s, cols,csvTrennZeichen);
				Gegenstand dbGegenstand = Gegenstand.find(g.getKuerzel(), em);
				if (dbGegenstand != null) {
					dbGegenstand.setName(g.getName());
					impGegenstand.add(dbGegenstand);
				} else {
					impGegenstand.add(g);
				}
			}
			impObjects = impGegenstand;

		} catch (IOException e1) {
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}
	}

	/**
	 * Simple teacher import from a header row with login, Nachname and Vorname, plus optional
	 * Gegenstaende. It builds teacher users and their class-subject links in memory and opens the
	 * preview dialog. The prefix setting is stored before init runs, so init reads back the same
	 * value.
	 */
	public void importLehrerSimple(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException,
		RollbackException, HeuristicMixedException, HeuristicRollbackException, ImportDatabaseException, IOException {
		conf.set("addLehrerKuerzel", addLehrerL, null);
		InputStream inputStream = event.getFile().getInputstream();
		String[] colNames = { "login", "Nachname", "Vorname",
				"?Gegenstaende", "?Passwort" };
		init();
		neueGegenstaende = new HashMap<>();

		// The school is reloaded so new departments and classes are attached to a current entity.
		schule = Schule.find(login.getSchule().getId(),em);
		Abteilung a = selAbteilung;
		// Without a selected department, the first department of the school is used. This throws
		// when the school has none.
		if (a == null) {
			a = schule.getAbteilungs().get(0);
		}
		BufferedReader datei;
		String s;
		ArrayList<String> impErrors = new ArrayList<>();
		// Existing classes of the current Schuljahr, by name and by alias. Classes created for
		// this file are added to the same map.
		HashMap<String,Klasse> klassen = getKlassen();
		ArrayList<User> impUser = new ArrayList<>();

		try {
			datei = null;
			try {
				datei = Import.getReader(inputStream, encoding);
			} catch (Exception e) {
				Msg.err("Fehler bei der Spaltendefinition des CSV-Files!", e.getMessage());
			}
			s = datei.readLine();
			s = Werte.removeUnknownStartingChars(s);
			if (s == null) {
				throw new ImportDatabaseException(ImportDatabaseException.MissingColumn);
			}
			LinkedHashMap<String,Integer> cols = Import.checkColumns(s, colNames);
			while ((s = datei.readLine()) != null) {
				// All double quotes are removed and the line is split on the separator. Fields are
				// then read at the positions found in the header.
				String [] fields = s.replaceAll("\"", "").split(csvTrennZeichen);
			
				String name = fields[cols.get("login")];
				String vorname = fields[cols.get("Vorname")];
				String nachname = fields[cols.get("Nachname")];
				String faecher = "";
				// A missing Gegenstaende column or a short row leaves the subject list empty.
				try {
				    faecher = fields[cols.get("Gegenstaende")];
				} catch (Exception e3) {
					
				}
				if (addLehrerL) {
					name = "l-"+name;
				}
				try {
					// Login names are stored in lower case. An existing user of the school with
					// that name is updated; otherwise a new one is created.
					name = name.toLowerCase();
					User u = User.findUser(name, login.getSchule(), em);
					if (u == null) {
						u = new User();
					}
					u.setSchule(schule);
					u.setName(name);
					u.setVorname(vorname);
					u.setNachname(nachname);
					u.setIsTeacher(true);
					// Only a user without a password gets one: the MD5 hash of the lower-case
					// surname, also stored as the temporary password.
					if (u.getPasswort() == null || u.getPasswort().isEmpty()) {
						u.setPasswort(ENCRYPT.md5(nachname.toLowerCase()));
						u.setTempPasswort(ENCRYPT.md5(nachname.toLowerCase()));
					}

					// Example: '1A:M,E-2B:D' gives the links 1A/M, 1A/E and 2B/D. A part without
					// ':' names only a class and adds nothing, and empty codes between commas are
					// skipped.
					if (!faecher.isEmpty()) {
						// klasse1:fach1,fach2-klasse2:fach3
						for (String info:faecher.split("-")) {
							String [] line = info.split(":");
							String klasse = line[0];
							if (line.length > 1 ) {
								for (String fach:line[1].split(",")) {
									if (!fach.isEmpty()) {
										// Ins Eintrag LehrerKlasse
										insEintragLehrfaecher(u,klasse, a, fach, klassen);
									}
								}
							}
						}
	
					}
					impUser.add(u);
				} catch (Exception e) {
					impErrors.add(s);
				}
			}

		} catch (IOException e1) {
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}
		// From here on, cols lists the fields shown in the preview rather than CSV positions.
		cols = new LinkedHashMap<>();
		cols.put("Name", 0);
		cols.put("Vorname", 1);
		cols.put("Nachname", 2);
		cols.put("Email", 3);
		impObjects = impUser;
		errObjects = impErrors;
		PrimeFaces.current().executeScript("openDialog('impObjects')");
	}

	/**
	 * Links a teacher to a class and subject in memory. The class is taken from the map or
	 * created, then moved to the given department. The subject is looked up in the database, then
	 * among subjects made earlier in this import, and is otherwise created and remembered.
	 */
	private void insEintragLehrfaecher(User u,String klasse, Abteilung abteilung, String fach, HashMap<String, Klasse> klassen) {
		Klasse k = initKlasse(klasse, klassen, true);
		k.setAbteilung(abteilung);

		Gegenstand g = Gegenstand.find(fach, em);
		if (g == null) {
			g = neueGegenstaende.get(fach);
		}
		if (g == null) {
			g = new Gegenstand();
			g.setKuerzel(fach);
			g.setName(fach);
			neueGegenstaende.put(fach, g);
		}
		// The link is added on all three sides, so each object graph already holds it before
		// saving.
		LehrerKlasse lk = new LehrerKlasse(u,k,g);
		u.getLehrerKlasses().add(lk);
		k.getLehrerKlasses().add(lk);
		g.getLehrerKlasses().add(lk);
	}

	/**
	 * Upload handler for the fixed-layout teacher file; import errors are only printed.
	 */
	public void importLehrer(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException,
	RollbackException, HeuristicMixedException, HeuristicRollbackException {
		try {
			importLehrer(event.getFile().getInputstream(),em, encoding, false);
		} catch (ImportDatabaseException | IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Teacher import with a fixed column layout and no header: login at 0, surname at 1, first
	 * name at 28, optional mail at 32. Rows with an empty first or last name are skipped without
	 * being listed as errors. Rows too short for the required columns go to the error list.
	 */
	public void importLehrer(InputStream inputStream, EntityManager em, Encoding encode, boolean spaltenFaecher) throws ImportDatabaseException{
		conf.set("addLehrerKuerzel", addLehrerL, null);
		init();
	
		BufferedReader datei;
		String s;
		ArrayList<User> impUser = new ArrayList<>();
		ArrayList<String> impErrors = new ArrayList<>();

		try {
			datei = Import.getReader(inputStream, encode);
			int ln = 0;
			while ((s = datei.readLine()) != null) {
				// With no header, only the very first line goes through
				// Werte.removeUnknownStartingChars.
				if (ln == 0) {
					s = Werte.removeUnknownStartingChars(s);
				}
				ln++;										
				String [] fields = s.replaceAll("\"", "").split(csvTrennZeichen);
				try {
					String name = fields[0];
					if (addLehrerL) {
						name = "l-"+name;
					}
					name = name.toLowerCase();
					
					User u = User.findUser(name, login.getSchule(), em);
					if (u == null) {
						u = new User();
						u.setName(name);
					}
	
					String nachname = fields[1];
					String vorname = fields[28];
					if (vorname.length()>0 && nachname.length()>0) {
						String mail;
						try {
							mail = fields[32];
						} catch (Exception e) {
							mail = "";
						}
						String svn = fields[3];
						if (svn.length()>10) {
							svn = svn.substring(0,10);
						}
						u.setName(name);
						u.setVorname(vorname);
						u.setNachname(nachname);
						u.setEmail(mail);
	
						u.setIsTeacher(true);
						if (u.getPasswort() == null || u.getPasswort().isEmpty() ) {
							u.setPasswort(ENCRYPT.md5(nachname.toLowerCase()));
							u.setTempPasswort(ENCRYPT.md5(nachname.toLowerCase()));
						}
						impUser.add(u);
					}
				} catch (Exception e) {
					impErrors.add(s);
				}
			}
			impObjects = impUser;
			errObjects = impErrors;
		} catch (IOException e1) {
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}
		cols = new LinkedHashMap<>();
		cols.put("Name", 0);
		cols.put("Vorname", 1);
		cols.put("Nachname", 2);
		cols.put("Email", 3);
	}

	/**
	 * Assigns directory login names and mail addresses to existing teachers. The file has header
	 * columns untis and ldap and an optional mail column. Users are matched by the lower-cased
	 * untis name, prefixed when the teacher prefix is on, and each match is saved in its own
	 * transaction.
	 */
	public void importLehrerUserNames(FileUploadEvent event) {
		InputStream inputStream = null;
		try {
			inputStream = event.getFile().getInputstream();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		EntityManager em = this.em;
		Encoding encode = encoding;
		ProcessInfo info = new ProcessInfo();
		
		String[] colNames = { "untis", "ldap", "?mail" };
		BufferedReader datei;
		String s;

		try {
			datei = Import.getReader(inputStream, encode);

			HashMap<String, Integer> cols = null;
			s = datei.readLine();
			if (s == null) {
				Msg.err("Erste Zeile konnte nicht gelesen werden", "");
				PrimeFaces.current().ajax().update(new String[] { "msg" });
				return;
			}
			s = Werte.removeUnknownStartingChars(s);
			s = s.replaceAll("\"", "");

			try {
				cols = Import.checkColumns(s, colNames);
			} catch (ImportDatabaseException e) {
				Msg.err("Fehlende Spalte im CSV-File: " + e.getInfo(),"Inhalt 1. Zeile:"+s);
				PrimeFaces.current().ajax().update(new String[] { "msg" });
				return;
			}
			// All users of the school are loaded once and looked up by exact stored name.
			List<User> userList = em.createNamedQuery("User.findSchule", User.class).setParameter("schule", login.getSchule()).getResultList();
			HashMap<String,User> usersByName = new HashMap<>();
			for (User u: userList) {
				usersByName.put(u.getName(), u);
			}
			while ((s = datei.readLine()) != null) {
				s = s.replaceAll("\"", "");
				try {
					// info.done grows by the byte length of each line, as a progress measure.
					info.done += s.getBytes().length;
					HashMap<String, String> f = Import.getFields("", s, cols);
					
					String name = f.get("untis");
					if (addLehrerL) {
						name = "l-"+name;
					}
					name = name.toLowerCase();
					
					String ldapName = f.get("ldap");
					String mail = "";
					try {
						mail = f.get("mail");
					}catch (Exception e) {
						
					} 
					// Rows without a matching user are ignored.
					User u = usersByName.get(name);
					if (u != null) {
						try {
							// A failure rolls back only this row's change and is shown; the loop
							// continues with the next row.
							utx.begin();
							u.setActiveDirectoryName(ldapName);
							if (!mail.isEmpty()) {
								u.setEmail(mail);
							}
							em.merge(u);
							utx.commit();
						} catch (Exception e) {
							try {
								utx.rollback();
							} catch ( IllegalStateException | SecurityException | SystemException e1) {							
							}
							Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					// Any other error in a row stops the loop; the outer catch then ends the
					// import with an error message.
					throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
				}
			}

		} catch (Exception e1) {
			Msg.err("Fehler beim Import", e1.getMessage());
			e1.printStackTrace();
			return;
		}

		Msg.info("Benutzerdaten wurden importiert", "");
		schueler = true;
	}
	
	public void importUnterricht(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException,
	RollbackException, HeuristicMixedException, HeuristicRollbackException {
		try {
			importUnterricht(event.getFile().getInputstream(),em, encoding, false);
		} catch (ImportDatabaseException | IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Parses teaching assignments, where each row names a class, a teacher and a subject. Without
	 * a header the columns are 4, 5 and 6. The class must exist in the current Schuljahr, and the
	 * teacher and subject must exist. Otherwise the single-result lookup throws and the row is
	 * recorded as an error.
	 */
	public void importUnterricht(InputStream inputStream, EntityManager em, Encoding encode, boolean spaltenUnterricht) throws ImportDatabaseException{
		String[] colNames = {"Klasse","Lehrer","Gegenstand"};  
		
		String s;
		ArrayList<String> impErrors = new ArrayList<>();
		ArrayList<LehrerKlasse> impLehrerKlasse = new ArrayList<>();
		BufferedReader datei;
		try {
			datei = Import.getReader(inputStream, encode);
			int ln = 0;

			LinkedHashMap<String, Integer> cols = null;
			if (spaltenUnterricht) {
				s = datei.readLine();
				if (ln == 0) {
					s = Werte.removeUnknownStartingChars(s);
				}
				ln++;
				if (s == null) {
					throw new ImportDatabaseException(ImportDatabaseException.MissingColumn);
				}
				
				cols = Import.checkColumns(s, colNames);
				
			} else {
				cols = new LinkedHashMap<>();
				cols.put("Klasse", 4);
				cols.put("Lehrer", 5);
				cols.put("Gegenstand", 6);
			}

			while ((s = datei.readLine()) != null) {
				if (ln == 0) {
					s = Werte.removeUnknownStartingChars(s);
				}
				ln++;
				try {
					String [] fields = s.replaceAll("\"", "").split(csvTrennZeichen);
					String klasse = fields[cols.get("Klasse")];
					// Teacher names are lower-cased before the prefix is added, matching how the
					// teacher imports store login names. Subject codes are upper-cased.
					String lehrer = fields[cols.get("Lehrer")].toLowerCase();
					try {
						if (addLehrerL) {
							lehrer = "l-"+lehrer;
						}
					} catch (Exception e1) {

					}
					String geg = fields[cols.get("Gegenstand")].toUpperCase();
					Klasse k = (Klasse) em.createNamedQuery("Klasse.find").setParameter("schule", login.getSchule()).setParameter("name",klasse).setParameter("sj", sj).getSingleResult();
					User u = (User) em.createNamedQuery("User.find").setParameter("name", lehrer).setParameter("schule", login.getSchule()).getSingleResult();
					// The subject code ORD creates no link. Instead it sets the teacher's ID as
					// idKV directly on the loaded class.
					if (geg.equals("ORD")) {
						k.setIdKV(u.getId());
					} else {
						Gegenstand g = (Gegenstand) em.createNamedQuery("Gegenstand.find").setParameter("kuerzel",geg).getSingleResult();
						LehrerKlasse lehrerklasse;
						try {
						    // An existing link is reused. If the lookup throws for any reason, a
						    // new unsaved link is built.
						    lehrerklasse = (LehrerKlasse) em.createNamedQuery("LehrerKlasse.find").setParameter("klasse", k).setParameter("lehrer", u).setParameter("geg", g).getSingleResult();
						} catch (Exception e) {
							lehrerklasse = new LehrerKlasse();
							lehrerklasse.setGegenstand(g);
							lehrerklasse.setKlasse(k);
							lehrerklasse.setUser(u);
						}
						impLehrerKlasse.add(lehrerklasse);
					}
				} catch (Exception e) {
					impErrors.add(s);
				}
			}

		} catch (IOException e1) {
			e1.printStackTrace();
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}
		cols = new LinkedHashMap<>();
		cols.put("Import Klassenzuordnung",0);
		impObjects = impLehrerKlasse;
		errObjects = impErrors;
	}


	/**
	 * Upload handler for the fixed-layout class file; import errors are only printed.
	 */
	public void importKlassen(FileUploadEvent event) throws NotSupportedException, SystemException, SecurityException, IllegalStateException,
	RollbackException, HeuristicMixedException, HeuristicRollbackException {
		try {
			importKlassen(event.getFile().getInputstream(),em, encoding, false);
		} catch (ImportDatabaseException | IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Parses classes from a fixed column layout without a header: name at 0, Schulstufe at 13,
	 * department short name at 14, school type at 21, alias at 28. Classes are created in, or
	 * updated on, the current Schuljahr's class list, which saveToDatabase later merges as a
	 * whole.
	 */
	public void importKlassen(InputStream inputStream, EntityManager em, Encoding encode, boolean spaltenFaecher) throws ImportDatabaseException {
		init();
	
		BufferedReader datei;
		String s;
		ArrayList<String> impErrors = new ArrayList<>();
		// The previous Schuljahr, used to carry over the school type and Dorreza from a class of
		// the same name.
		Schuljahr lastSj = Schuljahr.last(em);
		// Clearing the shared cache makes the following reads come from the database.
		em.getEntityManagerFactory().getCache().evictAll();
		List<Abteilung> abt = login.getSchule().getAbteilungs();
		List<SchulTyp> schultypen = em.createNamedQuery("SchulTyp.findAll",SchulTyp.class).getResultList();
		
		ArrayList<Klasse> impKlasse = new ArrayList<>();
		try {
			datei = Import.getReader(inputStream, encode);
			int ln = 0;
			while ((s = datei.readLine()) != null) {
				if (ln == 0) {
					s = Werte.removeUnknownStartingChars(s);
				}
				ln++;			
				Klasse k = null;

				String [] fields = s.replaceAll("\"", "").split(csvTrennZeichen);
				
				String name = "";
				String abtStr = "";
				String typStr = "";
				String alias = "";

				// A short row stops at the first missing index and keeps the fields read so far.
				// Example: a row with 20 fields has a name and department but an empty type and
				// alias.
				try {
					name = fields[0];
					abtStr = fields[14];
					typStr = fields[21];
					alias = fields[28];
				} catch (Exception e) {

				}
				try {
					
					if (name.equals("1AHET")) {
						System.out.println(name);
					}
					// The first character of the name is the Jahrgang, so '3AHET' gives 3. A name
					// that does not start with a digit, including an empty name, throws, and the
					// row goes to the error list.
					int jahrgang = Integer.parseInt(name.substring(0,1));
					int schulstufe = -1;
					// Schulstufe stays -1 when column 13 is missing or not a number.
					try {
						schulstufe = Integer.parseInt(fields[13]);
					} catch (Exception e) {
						
					}
					SchulTyp typ = null;
					if (typStr!=null & typStr.trim().length()>0) {
						typ = searchSchulTyp(schultypen,typStr);
						if (useSchulTyp && typ == null) {
							typ = new SchulTyp();
							typ.setTyp(typStr);
							schultypen.add(typ);
						}
					}
						
					// An existing class of the same name in this Schuljahr is updated; otherwise a
					// new one is added to its list.
					k = sj.findKlasse(name);
					if (k == null) {
						k = new Klasse();
						k.setSchuljahr(sj);
						sj.getKlasses().add(k);
					}
					
					k.setJahrgang(jahrgang);
					k.setSchulstufe(schulstufe);
					k.setName(name);
					
					k.setAlias(alias);
					if (typ!=null) {
						// The class is added to the type when the type does not yet list it, or
						// when the class is still unsaved (ID 0).
						if (!typ.getKlassen().contains(k) || k.getId()==0) {
							typ.getKlassen().add(k);
						}
						k.setSchultyp(typ); 
					}
 
					Abteilung a = searchAbteilung(abt,abtStr);
					if (a!=null) {
						k.setAbteilung(a);
						if (!a.getKlasses().contains(k)) {
							a.getKlasses().add(k);
						}
					}
					// Dorreza is cleared, then set to the last entry in the department's list
					// whose school type equals the class's and that is valid for this Schuljahr
					// and Jahrgang. A class without a department gets none from this loop.
					k.setDorreza(null);
					for (Dorreza lp: a != null ? a.getLehrplaene() : new ArrayList<Dorreza>()) {
						if (lp.getSchultyp().equals(k.getSchultyp()) && lp.isValid(sj, k.getJahrgang())) {
							k.setDorreza(lp);
							if (k.getId()==0 || !lp.getKlassen().contains(k)) { 
								lp.getKlassen().add(k);
							} 
						}
					}
					// A class of the same name in the previous Schuljahr overrides both the
					// Dorreza and the school type chosen above, even when they are null there.
					if (lastSj != null) {
						Klasse oldKlasse = lastSj.findKlasse(name);
						if (oldKlasse != null) {
							k.setDorreza(oldKlasse.getDorreza());
							k.setSchultyp(oldKlasse.getSchultyp());
						}
					}
					
					impKlasse.add(k);
				} catch (Exception e) {
					impErrors.add(s);
				}
			}

			impObjects = impKlasse;
			errObjects = impErrors;
			cols = new LinkedHashMap<>();
			cols.put("Name", 0);
			cols.put("Jahrgang", 1);
			cols.put("Schulstufe", 2);
			cols.put("Schultyp", 3);
			cols.put("Schuljahr", 4);
			cols.put("Dorreza", 5);

		} catch (IOException e1) {
			throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
		}
	}

	/**
	 * Exact match on the short name; returns null when none matches.
	 */
	private Abteilung searchAbteilung(List<Abteilung> abt, String name) {
		for (Abteilung a:abt) {
			if (a.getKurzBezeichnung().equals(name)) {
				return a;
			}
		}
		return null;
	}
	
	/**
	 * name is the receiver of equals, so types with a null name simply do not match.
	 */
	private SchulTyp searchSchulTyp(List<SchulTyp> typ, String name) {
		for (SchulTyp t:typ) {
			if (name.equals(t.getTyp())) {
				return t;
			}
		}
		return null;
	}

	public List<SchuelerName> getSchuelerNames() {
		return Arrays.asList(SchuelerName.values());
	}
		
	/**
	 * Liefert die Zieldatei eines Zip-Eintrags und weist Einträge ab,
	 * die außerhalb des Zielverzeichnisses liegen würden (Zip-Slip).
	 */
	private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        return fileInDir(destinationDir, zipEntry.getName());
    }

	/**
	 * Liefert die Datei mit dem angegebenen Namen im Zielverzeichnis und weist Namen ab,
	 * die außerhalb des Zielverzeichnisses liegen würden.
	 */
	private static File fileInDir(File destinationDir, String name) throws IOException {
        File destFile = new File(destinationDir, name);

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        // The separator is appended so that a sibling such as '/data/photos2/x' does not pass as
        // being inside '/data/photos'. Canonical paths resolve '..' first, so '../x.jpg' is
        // rejected, and so is a name that resolves to the directory itself.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }

        return destFile;
    }
	
	/**
	 * Stores uploaded photos in the directory from the pathUserPhotos setting. A single .jpg is
	 * copied unchanged under its upload name. Each entry of a .zip is written out and resized to
	 * 150 pixels wide. Any other file name is refused with a message.
	 */
	public void importSchuelerFotos(FileUploadEvent event) throws IOException {
		InputStream inputStream =  event.getFile().getInputstream();
        byte[] buffer = new byte[1024];
        File destDir = new File(Conf.Get("pathUserPhotos"));
        try {
            // Creating the directory fails when it already exists; that and any other failure here
            // are ignored.
            Files.createDirectory(destDir.toPath());
        }catch (Exception e) {
        	
        }
        if (event.getFile().getFileName().endsWith(".jpg")) {
        	// The name check keeps the file inside the photo directory.
        	File newFile = fileInDir(destDir, event.getFile().getFileName());
        	FileUtils.copyInputStreamToFile(inputStream, newFile);
        } else if (event.getFile().getFileName().endsWith(".zip") ){
	        try (ZipInputStream zis = new ZipInputStream(inputStream)) {
	        ZipEntry zipEntry = zis.getNextEntry();
	        while (zipEntry != null) {
	            File newFile = newFile(destDir, zipEntry);
	            try (FileOutputStream fos = new FileOutputStream(newFile)) {
	            int len;
	            // The 1024-byte buffer is reused for every entry; read returns data only up to the
	            // end of the current entry.
	            while ((len = zis.read(buffer)) > 0) {
	                fos.write(buffer, 0, len);
	            }
	            fos.close();
	            }
	            // A height of -1 keeps the aspect ratio.
	            compressImage(newFile, 150,-1);
	            zipEntry = zis.getNextEntry();
	        }
	        zis.closeEntry();
	        zis.close();
	        }
        } else {
        	inputStream.close();
        	Msg.err("Falscher Datentyp!","Bilder konnten nicht importiert werden!");
        	return;
        }
	}

	/**
	 * resize image to the given width (height -1 keeps the aspect ratio) and save it as jpg
	 * @param img
	 */
	public static void compressImage(File img, int width, int height) {
	    try {
	    	BufferedImage image =  ImageIO.read(img);
	         
	        // getScaledInstance accepts -1 and keeps the ratio itself, but the target
	        // BufferedImage needs a real height, which is computed next.
	        Image tmp = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
	        
	        if (height == -1) {
	        	// Example: a 600 by 800 image at width 150 gives (800 / 600) * 150 = 200.
	        	height = (int)(((double)(image.getHeight())/image.getWidth())*width); 
	        }
	        
	        // The three-byte BGR type has no alpha channel, which matches JPEG output.
	        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
	 	   	Graphics2D g2d = resized.createGraphics();
	 	   	g2d.drawImage(tmp, 0, 0, null);
	 	   	g2d.dispose();

	    	// The result overwrites the source file as JPEG, whatever its original format;
	    	// IOExceptions are ignored.
	    	File output  = new File(img.getAbsolutePath());
	        ImageIO.write(resized, "jpg", output);
	    } catch(IOException e) {
	        
	    }
	}
	
	/**
	 * compress image to jpg with given quality 0..1
	 * @param img
	 */
	public static void compressImage(File img, float faktor) {
		try {
	        // The image is read completely before the FileOutputStream opens, because opening the
	        // same path truncates it.
	        BufferedImage image =  ImageIO.read(img);
	 
	        File compressedImageFile = new File(img.getAbsolutePath());
	        try (OutputStream os =new FileOutputStream(compressedImageFile)) {
	 
	        Iterator<ImageWriter> writers =  ImageIO.getImageWritersByFormatName("jpg");
	        // Takes the first JPEG writer. Explicit mode is needed for the quality value to take
	        // effect.
	        ImageWriter writer = writers.next();
	 
	        try (ImageOutputStream ios = ImageIO.createImageOutputStream(os)) {
	        writer.setOutput(ios);
	 
	        ImageWriteParam param = writer.getDefaultWriteParam();
	        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	        param.setCompressionQuality(faktor);
	        writer.write(null, new IIOImage(image, null, null), param);
	        
	        writer.dispose();
	        }
	        }
	 
	    } catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * Renames existing students to the login names in a file with header columns SokratesID and
	 * Loginname. Students are matched by their stored SokratesID, so users without one are never
	 * matched. Each rename is saved in its own transaction.
	 */
	public void importSchuelerUserNames(FileUploadEvent event) throws IOException {
		InputStream inputStream = event.getFile().getInputstream();
		EntityManager em = this.em;
		Encoding encode = encoding;

		ProcessInfo info = new ProcessInfo();
		
		String[] colNames = { "SokratesID", "Loginname" };
		BufferedReader datei;
		String s;

		try {
			datei = Import.getReader(inputStream, encode);

			HashMap<String, Integer> cols = null;
			s = datei.readLine();
			if (s == null) {
				Msg.err("Erste Zeile konnte nicht gelesen werden", "");
				PrimeFaces.current().ajax().update(new String[] { "msg" });
				return;
			}
			s = Werte.removeUnknownStartingChars(s);
			s = s.replaceAll("\"", "");

			try {
				cols = Import.checkColumns(s, colNames);
			} catch (ImportDatabaseException e) {
				Msg.err("Fehlende Spalte im CSV-File: " + e.getInfo(),"Inhalt 1. Zeile:"+s);
				PrimeFaces.current().ajax().update(new String[] { "msg" });
				return;
			}
			List<User> userList = em.createNamedQuery("User.findSchule", User.class).setParameter("schule", login.getSchule()).getResultList();
			HashMap<String,User> usersBySokrates = new HashMap<>();
			for (User u: userList) {
				if (u.getSokratesID() != null && u.getSokratesID().length()>0) {
					usersBySokrates.put(u.getSokratesID(), u);
				}
			}
			while ((s = datei.readLine()) != null) {
				s = s.replaceAll("\"", "");
				try {
					info.done += s.getBytes().length;
					HashMap<String, String> f = Import.getFields("", s, cols);
					
					String sokratesID = f.get("SokratesID");
					String userName = f.get("Loginname");
					User u = usersBySokrates.get(sokratesID);
					if (u != null) {
						try {
							utx.begin();
							u.setName(userName);
							em.merge(u);
							utx.commit();
						} catch (Exception e) {
							try {
								utx.rollback();
							} catch ( IllegalStateException | SecurityException | SystemException e1) {							
							}
							Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
				}
			}

		} catch (Exception e1) {
		}

		Msg.info("Benutzerdaten wurden importiert", "");
		schueler = true;
	}

	/**
	 * Returns the school's departments keyed by short name. The schule field must be set first.
	 * When the school has none, one is created named after the school, with at most the first
	 * three characters as its short name ('Beispielschule' gives 'Bei', 'AB' stays 'AB'), and
	 * saved with the school. The map is built from the list read before that, so it is empty in
	 * this case.
	 */
	private HashMap<String, Abteilung>  getAbteilungen() {
		List<Abteilung> abt = em.createNamedQuery("Abteilung.findAll", Abteilung.class).setParameter("schule", login.getSchule()).getResultList();
		if (abt.size() == 0) {
			Abteilung a = new Abteilung();
			a.setName(schule.getName());
			if (schule.getName().length()>2) {
				a.setKurzBezeichnung(schule.getName().substring(0, 3));
			} else {
				a.setKurzBezeichnung(schule.getName());
			}
			schule.getAbteilungs().add(a);
			a.setSchule(schule);
			try {
				utx.begin();
				schule = em.merge(schule);
				utx.commit();
				login.setSchule(schule);
				confAppl.initSchulen();
			} catch (Exception e) {
				try {
					utx.rollback();
				} catch (Exception e1) {

				}
				Msg.err("Abteilung konnte nicht erstellt werden", e.getMessage());
			}
		}

		HashMap<String, Abteilung> abteilungen = new HashMap<>();
		for (Abteilung a : abt) {
			abteilungen.put(a.getKurzBezeichnung(), a);
		}
		return abteilungen;
	}


	/**
	 * Loads the current Schuljahr's classes of the school into a map under both name and alias, so
	 * a file may name a class either way. getAbteilungen runs first so that at least one
	 * department exists for initKlasse to fall back on.
	 */
	private HashMap<String,Klasse> getKlassen() {
		getAbteilungen();
		List<Klasse> kl = em.createQuery("select k from Klasse k where k.schuljahr = :sj and k.abteilung.schule =:schule", Klasse.class)
				.setParameter("schule", schule).setParameter("sj", sj).getResultList();
		HashMap<String, Klasse> klassen = new HashMap<>();
		for (Klasse k : kl) {
			klassen.put(k.getName(), k);
			if (k.getAlias()!=null && !k.getAlias().isEmpty()) {
				klassen.put(k.getAlias(), k);
			}
			
		}
		return klassen;
	}

	/**
	 * Returns the class for a name from the map. When it is missing, the method returns null
	 * unless erzeugeKlasse is set. In that case it creates a class in the school's first
	 * department for the current Schuljahr and stores it in the map, so later rows reuse it.
	 */
	private Klasse initKlasse(String klasse, HashMap<String, Klasse> klassen, boolean erzeugeKlasse){
		Klasse k = klassen.get(klasse);
		if (!erzeugeKlasse && k == null) {
			return k;
		}

		Abteilung a = null;

		if (k != null) {
			a = k.getAbteilung();
		}
		if (a == null) {
			a = schule.getAbteilungs().get(0);
		}
		
		if (k == null) {
			k = new Klasse();
			k.setName(klasse);
			k.setAbteilung(a);
			a.getKlasses().add(k);
			k.setSchuljahr(sj);
			k.setSchuelerKlasses(new ArrayList<SchuelerKlasse>());
			klassen.put(klasse, k);
		}
		return k;
	}

	/**
	 * Builds or updates one student from a parsed row and enrolls them in the row's class. Returns
	 * null when the class is unknown and may not be created. Existing students are found only by
	 * SokratesID. A new student gets a login name by the chosen rule, made unique against
	 * usersByName, which is then updated so later rows see it.
	 */
	private User initUser(HashMap<String, String> f, HashMap<String, Klasse> klassen, boolean erzeugeKlasse,
			HashMap<String, User> usersByName, HashMap<String, User> usersByVorNachGeb, HashMap<String, User>  usersBySokrates){
		User u = null;

		// Term suffixes are dropped from the class name, so '3AHET_WS' and '3AHETws' both become
		// '3AHET'. The lower-case forms are removed only at the end of the name.
		String klasse = f.get("Klasse").trim().replaceAll("_WS","").replaceAll("_SS","").replaceAll("ws$","").replaceAll("ss$","");
		Klasse k = initKlasse(klasse, klassen, erzeugeKlasse);
		if (k == null) {
			return null;
		}
		String vorname = f.get("Vorname");
		String nachname = f.get("Familienname");
		String sokratesID = "";
		try {
			sokratesID =  f.get("Schülerkennzahl");
		}catch (Exception e) {
			
		}
		
		String mail = "";
		try {
			mail = f.get("Mailadresse 1 (Grunddaten)");
		} catch (Exception e) {

		}

		String  name = (vorname+"."+nachname);
		name = name.toLowerCase();
		name = Tools.removeUmlaute(name);
		// Only the first word of each name goes into the login: first name 'Ab Cd' with surname
		// 'Ef Gh' gives 'ab.ef'.
		String ersterVorname = vorname.split(" ")[0];
		String ersterNachname = nachname.split(" ")[0];
		String sollName = "";
		switch(schuelerLoginName) {
			// With an empty SokratesID this case falls through to the name rule. Otherwise the
			// last six characters are used, so '1234567890' gives '567890'.
			case SokratesID:
				if (!sokratesID.isEmpty()) {
					sollName = sokratesID.substring(sokratesID.length()-6);
					break;
				}
			case Vorname_Nachname:
			default: 
				sollName = ersterVorname+"."+ersterNachname;  
				sollName = sollName.toLowerCase();
				sollName = Tools.removeUmlaute(sollName);
				break;
		}
		if (sokratesID.isEmpty()) {
			// ohne Schülerkennzahl wird aus Schulname und Loginname eine eindeutige Kennzahl gebildet
			String fullName = schule.getName()+sollName;
			// Example: school 'HTL' and login 'ab.ef' give 'HTLabef', which is read as a base-36
			// number and kept as its decimal string.
			fullName = fullName.replaceAll("[^a-zA-Z0-9]", "");
			fullName = fullName.replaceAll("\\s+","");
			BigInteger number = new BigInteger(fullName,36);
			sokratesID = number.toString();
		}
			
		// Lookup by SokratesID only; an existing user keeps its login name.
		u = usersBySokrates.get(sokratesID);

		if (u == null) {
			u = new User();
			int i = 1;
			// Collisions add a counter: if 'ab.ef' is taken the result is 'ab1.ef', then 'ab2.ef'.
			// With SokratesID the counter is appended, as in '5678901'.
			while(usersByName.containsKey(sollName)) {
				switch(schuelerLoginName) {
					case SokratesID:
						sollName = sokratesID.substring(sokratesID.length()-6)+i; break;
					case Vorname_Nachname:
					default: sollName = ersterVorname+i+"."+ersterNachname;  sollName = sollName.toLowerCase();
					sollName = Tools.removeUmlaute(sollName);
				}
				i++;
			}
			
			u.setName(sollName);
		}
		
		// Registers the name so a later row cannot produce the same login.
		if (!usersByName.containsKey(sollName)) {
			usersByName.put(sollName, u);
		}

		u.setVorname(vorname);
		u.setNachname(nachname);
		u.setSokratesID(sokratesID);

		// As with teachers, only a user without a password gets the surname-based one.
		if (u.getPasswort() == null || u.getPasswort().isEmpty()) {
			u.setPasswort(ENCRYPT.md5(nachname.toLowerCase()));
			u.setTempPasswort(ENCRYPT.md5(nachname.toLowerCase()));
		}
		u.setIsAdmin(false);
		u.setIsStudent(true);
		u.setIsTeacher(false);
		u.setSchule(schule);
		u.setEmail(mail);

		SchuelerKlasse schuelerklasse = null;
		List<SchuelerKlasse> sk = em.createNamedQuery("SchuelerKlasse.find",SchuelerKlasse.class).setParameter("klasse", k).setParameter("schueler", u).getResultList();
		// A missing or zero Katalognummer gives the next number in the class, e.g. 25 when 24
		// students are already enrolled. An existing enrollment only gets its number updated.
		Integer katNr = 0;
		try {
			katNr =  DataParser.parseInt(f.get("Katalognummer")); 
		}catch (Exception e) {
			
		} 
		if (katNr == 0) {
			katNr = k.getSchuelerKlasses().size() + 1;
		}
		
		if (sk.size() == 0) {
			schuelerklasse = new SchuelerKlasse();
			schuelerklasse.setKlasse(k);
			schuelerklasse.setUser(u);
			schuelerklasse.setKatNr(katNr);
			u.getSchuelerKlasses().add(schuelerklasse);
			k.getSchuelerKlasses().add(schuelerklasse);
		} else {
			schuelerklasse = sk.get(0);
			schuelerklasse.setKatNr(katNr);
		}
		return u;
	}

	/**
	 * Student list import: the SokratesID column is optional and unknown classes are created.
	 */
	public void importSchuelerList(FileUploadEvent event) throws IOException {
		init();
		String[] colNames = { "Klasse", "?Schülerkennzahl", "Familienname", "Vorname", "?Mailadresse 1 (Grunddaten)" };
		importSchueler(event.getFile().getInputstream(), colNames, true, new ProcessInfo());
	}

	/**
	 * Import of a file with a required Schülerkennzahl column: only existing classes are accepted,
	 * and rows naming other classes become errors.
	 */
	public void importSchuelerSokrates(FileUploadEvent event) throws IOException {
		init();
		String[] colNames = { "Klasse", "Schülerkennzahl", "Familienname", "Vorname", "?Mailadresse 1 (Grunddaten)" };
		importSchueler(event.getFile().getInputstream(), colNames, false, new ProcessInfo());

	}

	/**
	 * Reads the header, collects the known classes and users of the school, then turns each row
	 * into a student through initUser and opens the preview dialog. Any exception while reading
	 * shows its text and leaves the previous impObjects in place.
	 */
	public void importSchueler(InputStream inputStream, String[] colNames, boolean erzeugeKlassen, ProcessInfo info) {
		info.done = 0;
		BufferedReader datei;
		String s;

		ArrayList<String> impErrors = new ArrayList<>();
		ArrayList<User> impSchueler = new ArrayList<>();
		schule = Schule.find(login.getSchule().getId(),em);
		
		try {
			datei = Import.getReader(inputStream, encoding);

			HashMap<String, Integer> cols = null;
			s = datei.readLine();
			if (s == null) {
				Msg.err("Erste Zeile konnte nicht gelesen werden", "");
				PrimeFaces.current().ajax().update(new String[] { "msg" });
				return;
			}
			s = Werte.removeUnknownStartingChars(s);
			s = s.replaceAll("\"", "");
			try {
				cols = Import.checkColumns(s, colNames);
			} catch (ImportDatabaseException e) {
				Msg.err("Fehlende Spalte im CSV-File: " + e.getInfo(),"Inhalt 1. Zeile:"+s);
				PrimeFaces.current().ajax().update(new String[] { "msg" });
				return;
			}
			HashMap<String, Klasse> klassen = new HashMap<>();
			getAbteilungen();
			
			// With class creation, only the first department's classes of the current Schuljahr
			// are preloaded, and without aliases. Otherwise getKlassen supplies the classes of all
			// departments, including aliases.
			if (erzeugeKlassen ) {
				for (Klasse k:schule.getAbteilungs().get(0).getKlasses()) {
					if (k.getSchuljahr().equals(sj)) {
						klassen.put(k.getName(), k);
					}
				}
			} else { 
				klassen = getKlassen();
			}
			List<User> userList = em.createNamedQuery("User.findSchule", User.class).setParameter("schule", schule).getResultList();
			HashMap<String, User> usersByName = new HashMap<>();
			HashMap<String, User> usersByVorNachGeb = new HashMap<>();
			HashMap<String, User>  usersBySokrates = new HashMap<>();
			for (User u : userList) {
				usersByName.put(u.getName(), u);
				usersByVorNachGeb.put(u.getVorname() + u.getNachname() + u.getBirthdate(), u);
				if (u.getSokratesID() != null && u.getSokratesID().length()>0) {
					usersBySokrates.put(u.getSokratesID(), u);
				}
			}
			while ((s = datei.readLine()) != null) {
				s = s.replaceAll("\"", "");
				info.done += s.getBytes().length;
				HashMap<String, String> f = Import.getFields("", s, cols);
				User u = initUser(f, klassen, erzeugeKlassen, usersByName, usersByVorNachGeb, usersBySokrates);
				if (u != null) {
					impSchueler.add(u);
				} else {
					impErrors.add(s);
				}
			}

		} catch (Exception e) {
			Msg.err(e.toString(), "Fehler beim Import");
			return;
		}
		impObjects = impSchueler;
		errObjects = impErrors;
		cols = new LinkedHashMap<>();
		cols.put("Name", 0);
		cols.put("Vorname", 1);
		cols.put("Nachname", 2);
		cols.put("Email", 5);

		PrimeFaces.current().executeScript("openDialog('impObjects')");

	}

	/**
	 * Writes the objects from the last import in one transaction. Users are matched by name in the
	 * school: an existing user gets the display fields copied and the new enrollments attached,
	 * extra duplicates are removed, and a new user is persisted or merged. Subjects and
	 * departments go through Import.changeDatabaseObject, teaching links are persisted when
	 * missing, and classes are saved by merging the Schuljahr. Afterwards the flags and next step
	 * are set by object type and the session's school is reloaded.
	 */
	public void saveToDatabase() {
		importErr = new ArrayList<>();
		importOK = new ArrayList<>();
		// Clears the shared cache so the duplicate checks below read current rows.
		em.getEntityManagerFactory().getCache().evictAll();
		
		// When nothing was imported there is nothing to save, and the step stays unchanged.
		if (impObjects.isEmpty()) {
			return;
		}

		// Example: 'daten.database.User' becomes 'User', or 'Schueler' when the first user is a
		// student. The first element decides the path for the whole list.
		String className = impObjects.get(0).getClass().getName().replace("daten.database.", "");
		className = className.equals("User") && ((User)impObjects.get(0)).getIsStudent() ? "Schueler":className;
		try {
			utx.begin();

			// importKlassen attached the classes to the Schuljahr's list, so this path merges only
			// the Schuljahr.
			if (!className.equals("Klasse")) {
				for (Object a : impObjects) {
					try {
						switch (className) {
						case "User":
						case "Schueler":
							User u = (User) a;
							TypedQuery<User> q = em.createNamedQuery("User.find",User.class).setParameter("name",u.getName()).setParameter("schule", login.getSchule());
							try {
								User dbObj = q.getSingleResult();
								// The keys of cols, set by the import method, decide which fields
								// are copied, e.g. Name, Vorname, Nachname and Email.
								for (String field : cols.keySet()) {
									Import.setFieldInDatabaseObject(dbObj, field, Import.getFieldInDatabaseObject(u, field));	
								}				
								for (SchuelerKlasse sk: u.getSchuelerKlasses()) {
									if (!dbObj.getSchuelerKlasses().contains(sk)) {
										dbObj.getSchuelerKlasses().add(sk);
										sk.setUser(dbObj);
									}
								}
								
								em.merge(dbObj);
							} catch (NoResultException e) {
								u.setSchule(login.getSchule());
								if (Import.isIdSet(u)) {
									em.merge(u);
								} else {
									em.persist(u);
								}
							} catch (NonUniqueResultException e) {
								// Keeps the first match, removes the rest, and copies the fields
								// onto the kept one.
								List<?> list = q.getResultList();
								Object dbObj = list.get(0);
								for (int i = 1; i < list.size(); i++) {
									em.remove(list.get(i));
								}
								for (String field : cols.keySet()) {
									Import.setFieldInDatabaseObject(dbObj, field, Import.getFieldInDatabaseObject(a, field));
								}
							} catch (IllegalStateException e) {
								// This reaches the per-object catch below, so the object is listed
								// in importErr.
								throw new ImportDatabaseException(ImportDatabaseException.IO_Error);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case "Gegenstand":
							Import.changeDatabaseObject(a, "Gegenstand.find", "Kuerzel", cols,em);
							break;
						case "Abteilung":
							Import.changeDatabaseObject(a, "Abteilung.Kurzbez", "KurzBezeichnung", cols,em);
							break;
						case "LehrerKlasse":
							LehrerKlasse lk = (LehrerKlasse) a;

							TypedQuery<LehrerKlasse> q1 = em.createNamedQuery("LehrerKlasse.find",LehrerKlasse.class).setParameter("klasse", lk.getKlasse()).setParameter("lehrer",lk.getUser()).setParameter("geg", lk.getGegenstand());
							try {
								q1.getSingleResult();
							} catch (NoResultException e) {
								em.persist(lk);
							} catch(NonUniqueResultException e) {
								List<?> list = q1.getResultList();
								for (int i = 1; i < list.size(); i++) {
									em.remove(list.get(i));
								}
							}
							break;
						}
						// Reached only when the switch did not throw. Exceptions caught inside the
						// user case still count the object as processed.
						importOK.add(a.toString());
					} catch (Exception e) {
						importErr.add(a.toString());
					}
				}
			} else { // Eintragen Klassen
				// The managed copy replaces the field, so later work uses it.
				sj = em.merge(sj);
			}
			utx.commit();
			// Reloaded because importKlassen may have created new school types.
			schultypList = em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList();
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e) {
			}
			Msg.err("Fehler beim Import der Abteilungen", e1.getMessage());
			return;
		}

		// Each save moves the wizard to the next step: departments to subjects, subjects to
		// classes, classes to teachers, teachers to teaching, and teaching to students. Student
		// saves only set their flag. Saving teachers also marks the setup as done.
		switch (className) {
		case "Abteilung":
			active = Aktiv.Gegenstand;
			abteilungen = true;
			abteilungsList = em.createNamedQuery("Abteilung.findAll", Abteilung.class).setParameter("schule", login.getSchule()).getResultList();
			break;
		case "Gegenstand":
			active = Aktiv.Klassen;
			gegenstand = true;
			break;
		case "Klasse":
			active = Aktiv.Lehrer;
			klassen = true;
			break;
		case "LehrerKlasse":
			active = Aktiv.Schuelerdaten;
			unterricht = true;
			break;
		case "User":
			active = Aktiv.Unterricht;
			lehrer = true;
			setConfigOK();
			break;
		case "Schueler":
			schueler = true;
			break;

		}
		Schule schule =  Schule.find(login.getSchule().getId(),em);
		login.setSchule(schule); // zum Aktualisieren der Sessiondaten
		confAppl.init();
	}

	/**
	 * Saves the result of importLehrerSimple. New subjects are persisted first, then the school
	 * with its new departments and classes is merged, then each imported user. Afterwards it sets
	 * the application setting alleGegenstaende and clears the active step and the teacher flag.
	 */
	public void saveToDatabaseSimple() {
		try {
			utx.begin();
			for (String key:neueGegenstaende.keySet()) {
				em.persist(neueGegenstaende.get(key));
			}
			schule = em.merge(schule);
			for (Object a:impObjects) {
				em.merge(a);
			}
			utx.commit();
		    login.setSchule(schule);
		    confAppl.initSchulen();
			Msg.info("Alle Benutzer wurden importiert", "");
			confAppl.set("alleGegenstaende", true, false, false, "Anzeige aller Gegenstände bei Lehrer-Klassenzuteilung ", false, schule, false);
			confAppl.init();
			active = null;
			lehrer = false;
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (Exception e1) {

			}
			Msg.err("Abteilung konnte nicht erstellt werden", e.getMessage());
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Sets the Info row 'init' to 'OK', creating it when missing, in its own transaction; errors
	 * are only printed.
	 */
	private void setConfigOK() {
		try {
			utx.begin();
			List<Info> info = em.createNamedQuery("Info.find",Info.class).setParameter("name","init").getResultList();
			if (info.size() == 0) {
				Info i = new Info("init","OK");
				em.persist(i);
			} else {
				Info i = info.get(0);
				i.setWert("OK");
				em.merge(i);
			}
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
	 * Reopens the teacher step only when a department is chosen.
	 */
	public void enableLehrerImport() {
		if (selAbteilung == null) {
			Msg.err("Sie haben keine Abteilung für den Import gewählt!",
					"Bitte wählen Sie eine Abteilung aus.");
			return;
		}
		reEnable("Lehrer");
	}

	public void enableSchuelerImport() {
		if (selAbteilung == null) {
			Msg.err("Sie haben keine Abteilung für den Import gewählt!",
					"Bitte wählen Sie eine Abteilung aus.");
			return;
		}
		reEnable("Schueler");
	}

	/**
	 * Reopens a step by clearing its done-flag and making it active. Unknown names change nothing,
	 * and 'Admin' has no case.
	 */
	public void reEnable(String what) {
		switch (what) {
		case "Abteilungen":
			active = Aktiv.Abteilungen;
			abteilungen = false;
			break;
		case "Gegenstand":
			active = Aktiv.Gegenstand;
			gegenstand = false;
			break;
		case "Klassen":
			active = Aktiv.Klassen;
			klassen = false;
			break;
		case "Lehrer":
			active = Aktiv.Lehrer;
			lehrer = false;
			break;
		case "Schueler":
			schueler = false;
			active = Aktiv.Schuelerdaten;
			break;
		case "Unterricht":
			active = Aktiv.Unterricht;
			unterricht = false;
			break;
		case "Dorreza":
			dorreza = false;
			active = Aktiv.Dorreza;
			break;
		}
	}

	/**
	 * Returns a field value as text for the preview table. A numeric fieldName is a column
	 * position resolved through getColName, so '1' with keys Name, Vorname gives 'Vorname'; other
	 * names are used as they are. A null value gives an empty string, and a field that cannot be
	 * read gives the object's toString.
	 */
	public String fieldInDatabaseObject(Object obj, String fieldName) {
		try {
			int i = Integer.parseInt(fieldName);
			fieldName = getColName(i);
		} catch (Exception e) {

		}
		try {
			Object o = Import.getFieldInDatabaseObject(obj, fieldName);
			return o!=null ? o.toString():"";
		} catch (ImportDatabaseException e) {
			return obj.toString();
		}
	}
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(boolean abteilungen) {
		this.abteilungen = abteilungen;
	}

	public boolean isGegenstand() {
		return gegenstand;
	}

	public void setGegenstand(boolean gegenstand) {
		this.gegenstand = gegenstand;
	}

	public boolean isKlassen() {
		return klassen;
	}

	public void setKlassen(boolean klassen) {
		this.klassen = klassen;
	}

	public boolean isLehrer() {
		return lehrer;
	}

	public void setLehrer(boolean lehrer) {
		this.lehrer = lehrer;
	}

	public boolean isSchueler() {
		return schueler;
	}

	public void setSchueler(boolean schueler) {
		this.schueler = schueler;
	}

	public boolean isUnterricht() {
		return unterricht;
	}

	public void setUnterricht(boolean unterricht) {
		this.unterricht = unterricht;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getPwdWH() {
		return pwdWH;
	}

	public void setPwdWH(String pwdWH) {
		this.pwdWH = pwdWH;
	}

	public LinkedHashMap<String, Integer> getCols() {
		return cols;
	}

	public void setCols(LinkedHashMap<String, Integer> cols) {
		this.cols = cols;
	}

	public List<?> getImpObjects() {
		return impObjects;
	}

	public void setImpObjects(List<?> impObjects) {
		this.impObjects = impObjects;
	}

	public List<?> getErrObjects() {
		return errObjects;
	}

	public void setErrObjects(List<?> errObjects) {
		this.errObjects = errObjects;
	}

	public boolean isDorreza() {
		return dorreza;
	}

	public void setDorreza(boolean dorreza) {
		this.dorreza = dorreza;
	}


	public List<Abteilung> getAbteilungsList() {
		return abteilungsList;
	}

	public void setAbteilungsList(List<Abteilung> abteilungsList) {
		this.abteilungsList = abteilungsList;
	}

	public Abteilung getSelAbteilung() {
		return selAbteilung;
	}

	public void setSelAbteilung(Abteilung selAbteilung) {
		this.selAbteilung = selAbteilung;
	}

	public List<SchulTyp> getSchultypList() {
		return schultypList;
	}

	public void setSchultypList(List<SchulTyp> schultypList) {
		this.schultypList = schultypList;
	}

	public List<Schuljahr> getSchuljahre() {
		return schuljahre;
	}

	public void setSchuljahre(List<Schuljahr> schuljahre) {
		this.schuljahre = schuljahre;
	}

	public Schuljahr getSj() {
		return sj;
	}

	public void setSj(Schuljahr sj) {
		this.sj = sj;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}

	public boolean isUseSchulTyp() {
		return useSchulTyp;
	}

	public void setUseSchulTyp(boolean useSchulTyp) {
		this.useSchulTyp = useSchulTyp;
	}

	public SchuelerName getSchuelerLoginName() {
		return schuelerLoginName;
	}

	public void setSchuelerLoginName(SchuelerName schuelerLoginName) {
		this.schuelerLoginName = schuelerLoginName;
	}


	/**
	 * Choices for how new student login names are built.
	 */
	public static enum SchuelerName implements Selectable {
	    Vorname_Nachname,
	    SokratesID;

	    @Override
	    public String getText() {
	        // Example: Vorname_Nachname is shown as 'Vorname.Nachname'.
	        return this.toString().replaceAll("_", ".");
	    }

	    @Override
	    public int getId() {
	        // The ID is the ordinal, so reordering the constants changes the IDs.
	        return this.ordinal();
	    }
	}
	
	public String getCsvTrennZeichen() {
		return csvTrennZeichen;
	}

	public void setCsvTrennZeichen(String csvTrennZeichen) {
		this.csvTrennZeichen = csvTrennZeichen;
	}

	public boolean isAddLehrerL() {
		return addLehrerL;
	}

	public void setAddLehrerL(boolean addLehrerL) {
		this.addLehrerL = addLehrerL;
	}

 
}
