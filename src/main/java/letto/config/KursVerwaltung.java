/*
 * View-scoped JSF bean for managing courses, where a course is a class (Klasse) plus a subject
 * (Gegenstand) joined by one LehrerKlasse row per teacher, filtered by the selected department and
 * school year. init loads departments, school years and the school's teachers, then the course
 * list. The course picked into selKurs is what the teacher, deletion and import methods act on.
 * Each write runs in the injected UserTransaction, is rolled back in its catch, and reports to the
 * page through Msg. Student import has two steps: importTeilneher parses a CSV into pending users
 * for a preview dialog held by ConfigHandler, and saveToDatabase later persists them.
 */
package letto.config;

import daten.database.Abteilung;
import daten.database.Encoding;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;
import daten.math.Werte;
import daten.tools.ENCRYPT;
import daten.tools.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import dorreza.ImportGegenstand;

import letto.Import;
import letto.components.Msg;
import letto.imp.ImportDatabaseException;
import letto.login.ConfigHandler;
import letto.login.Login;
import letto.login.ProcessInfo;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;

@Named("kurse")
@ViewScoped
public class KursVerwaltung implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Used together with utx: every write method begins, commits and, on failure, rolls back the
	 * transaction explicitly.
	 */
	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;

	@Inject private Login login;
	@Inject private ConfigHandler conf;
	
	
	/**
	 * selAbteilung and selSchuljahr filter loadKurse and decide in which department and year
	 * neuerKurs looks up or creates a class.
	 */
	private List<Abteilung> abteilungen;
	private Abteilung selAbteilung;
	private List<Schuljahr> schuljahre;
	private Schuljahr selSchuljahr;
	private List<Kurs> kurse;
	private Kurs selKurs;

	/**
	 * Set by neuenKursVorbereiten and cleared again by kursSpeichern.
	 */
	private boolean neuerKurs;
	private boolean neuerVortragender;
	
	/**
	 * Teachers of the logged-in school, loaded in init and searched by completeVortragende.
	 */
	private List<User> vortragende;
	/**
	 * Teacher chosen in the form; kursSpeichern and addVortragenden consume it and reset it to
	 * null.
	 */
	private User vortragender;
	
	private boolean ungeradeWinterSemester = true;
	
	private HashMap<String,ImportGegenstand> notFound;
	/**
	 * Character encoding used to read the uploaded CSV.
	 */
	private Encoding encoding = Encoding.ISO;
		
	private List<User> completeVortragende;
	
	/**
	 * Runs once after injection. An empty school-year list makes get(0) throw out of init, while
	 * an empty department list is caught below, leaving selAbteilung and kurse null.
	 */
	@PostConstruct
	public void init() {
		abteilungen = em.createNamedQuery("Abteilung.findAll",Abteilung.class)
				.setParameter("schule", login.getSchule())
				.getResultList();
		
		schuljahre = em.createNamedQuery("Schuljahr.findAll",Schuljahr.class).getResultList();
		selSchuljahr = schuljahre.get(0);
		
		  vortragende = em.createQuery( "SELECT u FROM User u where u.schule =:schule and u.isTeacher = true ",User.class)
				  		  .setParameter("schule", login.getSchule())
				  		  .getResultList();
	
		try {
			selAbteilung = abteilungen.get(0);
			// loadKurse needs selAbteilung set first, so both stay inside the same try.
			loadKurse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds one Kurs per distinct class and subject pair reached through at least one
	 * LehrerKlasse, so a class without any teacher link is not listed. Two teachers teaching
	 * subject M in class 1A give two LehrerKlasse rows but, because of distinct, only one Kurs.
	 */
	public void loadKurse() {		
		kurse = em.createQuery("SELECT distinct new letto.config.Kurs(k,g) "
						   + "FROM Gegenstand g join g.lehrerKlasses lk join lk.klasse k "
						   + "where k.schuljahr = :sj and k.abteilung = :abt "
						   + "order by g.kuerzel, g.name",Kurs.class)
						   .setParameter("sj", selSchuljahr)
						   .setParameter("abt", selAbteilung)		
						   .getResultList();
	}
	
	/**
	 * Loads the teacher links of the chosen course so the page can list them.
	 */
	public void selectKurs(Kurs k) {		
		selKurs = k;
		selKurs.loadLehrer(em);
	}
	
	/**
	 * Unsaved placeholders filled by the form; kursSpeichern reads only the subject's abbreviation
	 * and name from them.
	 */
	public void neuenKursVorbereiten() {
		selKurs = new Kurs(new Klasse(), new Gegenstand());
		neuerKurs = true;
	}
		
	/**
	 * neuerKurs also uses the subject name as the class name, so a new course creates or reuses a
	 * class of that name.
	 */
	public void kursSpeichern() {
		neuerKurs(selKurs.getGegenstand().getKuerzel(), selKurs.getGegenstand().getName(), vortragender);
		neuerKurs = false;
		vortragender = null;
	}
	
	/**
	 * Calls neuerKurs with the current course's abbreviation and name, so it finds the existing
	 * class and subject by those values and adds a link for the chosen teacher.
	 */
	public void addVortragenden() {
		neuerKurs(selKurs.getGegenstand().getKuerzel(), selKurs.getGegenstand().getName(), vortragender);
		selKurs.loadLehrer(em);
		vortragender = null;
	}
	
	/**
	 * Only a link without activities and without assessments may be removed; otherwise an error is
	 * shown and nothing changes.
	 */
	public void delVortragenden(LehrerKlasse lk) {
		if (lk.getActivities().size() > 0) {
			Msg.err("Dieser Benutzer hat bereits in diesem Kurs Aktivitäten angelegt.", "Dieser Benutzer kann nicht mehr gelöscht werden!");
			return;
		}
		
		if (lk.getBeurteilungen().size() > 0) {
			Msg.err("Dieser Benutzer hat bereits in diesem Kurs Beurteilungen angelegt.", "Dieser Benutzer kann nicht mehr gelöscht werden!");
			return;
		}
		try {
			utx.begin();
			// The link comes from the view and may be detached; remove needs the managed copy
			// returned by merge.
			lk = em.merge(lk);
			em.remove(lk);
			
			utx.commit();
			Msg.info("Vortragender wurde erfolgreich gelöscht!", "");
			
			selKurs.loadLehrer(em);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Löschen des Vortragenden", "");
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the current links first so the emptiness check and the removal loop see up-to-date
	 * data.
	 */
	public void delKurs(Kurs k) {
		
		k.loadLehrer(em);
		
		boolean empty = true;
		
		for (LehrerKlasse lk : k.getLehrer()) {
			if (lk.getActivities().size() > 0 || lk.getBeurteilungen().size() > 0) {
				empty = false;
				break;
			}
		}
		
		if (!empty) {
			Msg.err("Dieser Kurs ist nicht mehr leer!", "Benutzer haben bereits Beurteiungen oder Tests angelegt und kann daher nicht mehr gelöscht werden!");
			return;
		}
		
		try {
			utx.begin();
			
			Klasse klasse = 	em.merge(k.getKlasse());
			Gegenstand gegenstand = em.merge(k.getGegenstand());
			
			// All teacher links of the course are removed before the class and subject are
			// considered for deletion.
			for (LehrerKlasse lk : k.getLehrer()) {
				lk = em.merge(lk);
				em.remove(lk);
			}
			
			// Because the count excludes the course's own subject, it does not depend on whether
			// the removals above were flushed. Example: class 1A also has subject E, so the count
			// is 1 and 1A stays; if subject M is used only in 1A, the second count is 0 and M is
			// removed.
			if (em.createQuery("select count(lk) from LehrerKlasse lk where lk.klasse = :klasse and lk.gegenstand <> :geg", Long.class)
					.setParameter("klasse", klasse)
					.setParameter("geg", gegenstand)
					.getSingleResult() == 0) em.remove(klasse);
			if (em.createQuery("select count(lk) from LehrerKlasse lk where lk.gegenstand = :geg and lk.klasse <> :klasse", Long.class)
					.setParameter("klasse", klasse)
					.setParameter("geg", gegenstand)
					.getSingleResult() == 0) em.remove(gegenstand);
			
			utx.commit();
			Msg.info("Kurs wurde erfolgreich gelöscht!", "");
			// init reloads every list and also resets the selected department and school year to
			// the first entries.
			init();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Löschen des Kurses", "");
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a CSV whose first line is a header and creates or updates one student per data line,
	 * enrolling each in the class of selKurs; selKurs must be set before the upload.
	 */
	public void importTeilneher(FileUploadEvent event) throws IOException {
			
			InputStream inputStream = event.getFile().getInputstream();
			// Header names handed to Import.checkColumns, which maps them to column indexes or
			// throws ImportDatabaseException naming what is missing.
			String colNames[] = {"kennung","nachname","vorname","?email"};

			ProcessInfo info = new ProcessInfo();
			// Adds up the byte length of each data line read.
			info.done = 0;
			
			ArrayList<String>  impErrors 	= new ArrayList<>();
			ArrayList<User>	impSchueler = new ArrayList<>();
			
			Schule schule = login.getSchule();
			
			try {
				String s;
				BufferedReader datei = Import.getReader(inputStream,encoding);
				HashMap<String,Integer> cols = null;
				s = datei.readLine();
				// An empty file shows an error, refreshes the "msg" component and stops.
				if (s == null) {
					Msg.err("Erste Zeile konnte nicht gelesen werden","");
					PrimeFaces.current().ajax().update("msg");
					return;
				}
				s = Werte.removeUnknownStartingChars(s);
				// Quotes are stripped so quoted header names still match.
				s = s.replaceAll("\"", "");
				try {
					cols = Import.checkColumns(s,colNames);
				} catch (ImportDatabaseException e) {
					Msg.err("Fehlende Spalte im CSV-File: " + e.getInfo(),"Inhalt 1. Zeile:" + s);
					PrimeFaces.current().ajax().update("msg");
					return;
				}
				
				  List<User> userList = 
						  em.createNamedQuery("User.findSchule",User.class).setParameter("schule", schule).getResultList();

				  HashMap<String,User> usersByName = new HashMap<>();
				  HashMap<String,User> usersByVorNachGeb = new HashMap<>();
				  HashMap<String,User> usersBySokrates = new HashMap<>();
				  
				  // Existing users are matched by Sokrates ID; users with a null or empty ID are
				  // not put into usersBySokrates and so can never be matched.
				  for (User u : userList) {
					  usersByName.put(u.getName(), u);
					  usersByVorNachGeb.put(u.getVorname() + u.getNachname() + u.getBirthdate(),u);
						
					  if (u.getSokratesID() != null && u.getSokratesID().length() > 0)  usersBySokrates.put(u.getSokratesID(),u);
				  }
				  
				  Klasse k;
				  
				  while ((s = datei.readLine() ) != null) {
					  
					  
					  s = s.replaceAll("\"", "");
					  info.done += s.getBytes().length;
					  
					  HashMap<String, String> f = Import.getFields("",s,cols);
					  
					  User u = null;
					  k = this.selKurs.getKlasse();
					  
					  String vorname = f.get("vorname");
					  String nachname = f.get("nachname");
					  String kennung = f.get("kennung");
					  String email = f.get("email");
					  
					  // Without a kennung an ID is derived: first tokens of first and last name as
					  // "vorname.nachname", lower case, umlauts removed, prefixed with the school
					  // name, stripped to letters and digits, then read as a base-36 number and
					  // written in decimal. Example: "ab" gives 10*36+11 = 371. The same name at
					  // the same school always yields the same kennung, so a re-import finds the
					  // same user.
					  if (kennung.isEmpty()) {
					
						  String ersterVorname = vorname.split(" ")[0];
						  String ersterNachname = nachname.split(" ")[0];
						  
						  String sollName = ersterVorname + "." + ersterNachname;
						  
						  sollName = sollName.toLowerCase();
						  sollName = Tools.removeUmlaute(sollName);
					  
						  //Einzigartige Kürzelbildung
						  String fullName = login.getSchule().getName() + sollName;
						  fullName = fullName.replaceAll("[^a-zA-Z0-9]", "");
					
						  fullName = fullName.replaceAll("\\s+", "");
						
						  BigInteger number = new BigInteger(fullName, 36);
						  
						  kennung = number.toString();						  
					  }
					  
					  kennung = kennung.toLowerCase();				
					  kennung = Tools.removeUmlaute(kennung); 					  
					  
						// A found user is updated in place rather than duplicated.
						u = usersBySokrates.get(kennung);
						
					  if (u == null) {
						  u = new User();
					  
						  int i = 1;
						  String name = kennung;
						  while (usersBySokrates.containsKey(kennung)) {
							  name = kennung + i;
							  i++;
						  }
						  
						  kennung = name;
					   }	
					  
						// Names, Sokrates ID and login name are overwritten from the row, so the
						// login name always equals kennung.
						u.setVorname(vorname);
						u.setNachname(nachname);
						u.setSokratesID(kennung);
						
						u.setName(kennung);
						
						u.setIsStudent(true);
						
						// The e-mail is only overwritten when the column has a value.
						if (!email.isEmpty()) u.setEmail(email);
						
						// Both passwords become the MD5 of the lowercased last name, but only when
						// the user has no password yet, so existing users keep theirs.
						if (u.getPasswort() == null || u.getPasswort().isEmpty()) {
							u.setPasswort(ENCRYPT.md5(nachname.toLowerCase()));
							u.setTempPasswort(ENCRYPT.md5(nachname.toLowerCase()));
						}
					
						// Role flags are reset, so the imported account is a student only, even if
						// it was admin or teacher before.
						u.setIsAdmin(false);
						u.setIsStudent(true);
						u.setIsTeacher(false);
						u.setSchule(login.getSchule());
										
						SchuelerKlasse schuelerklasse = null;
						
						List<SchuelerKlasse> sk = em.createNamedQuery("SchuelerKlasse.find",SchuelerKlasse.class)
										.setParameter("klasse", k)
										.setParameter("schueler", u)
										.getResultList();
						
						// Only a user without a membership in this class is linked on both sides
						// and queued; an already enrolled user is reported and not queued, so
						// saveToDatabase does not write its changes.
						if (sk.size() ==  0) {
						   schuelerklasse = new SchuelerKlasse();
						   schuelerklasse.setKlasse(k);
						   schuelerklasse.setUser(u);
						
						   u.getSchuelerKlasses().add(schuelerklasse);
						   k.getSchuelerKlasses().add(schuelerklasse);
						   
						   impSchueler.add(u);
						}
						else impErrors.add("Schon importiert: " + u.getNachname() + " " + u.getVorname());
				
				}
		} catch (Exception e) {
			Msg.err(e.toString(), "Fehler beim Import");
			return;
		} finally {
			inputStream.close();
		}
			
			
			// ConfigHandler holds the pending users, the error lines and the display columns for
			// the preview dialog opened below.
			conf.setImpObjects(impSchueler);
			conf.setErrObjects(impErrors);
			
			LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
			cols.put("Name", 0);
			cols.put("Vorname",1);
			cols.put("Nachname",2);
			cols.put("Email",5);
			
			
			conf.setCols(cols);
			
			PrimeFaces.current().executeScript("openDialog('impObjects')");
	}
	
	
	/**
	 * Persists the users queued by importTeilneher: users with an id above zero are merged, new
	 * ones persisted, then the class is merged and its managed copy stored back in selKurs.
	 */
	public void saveToDatabase() {

		@SuppressWarnings("unchecked")
		List<User> impObjects = (List<User>) conf.getImpObjects();
		
		if (impObjects.isEmpty()) return;
		
		Klasse k = this.selKurs.getKlasse();
		
		try {
			utx.begin();
		
			for (User u : impObjects) {	
				if (u.getId() > 0) u = em.merge(u);
				else em.persist(u);
		    }
		
			k = em.merge(k);
			this.selKurs.setKlasse(k);
			utx.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Import der Abteilungen",e.getMessage());
			return;
		}
		
		// The school is reloaded from the database and stored in login, then init refreshes every
		// list.
		Schule schule = Schule.find(login.getSchule().getId(),em);	
		login.setSchule(schule);
		
		init();
	}

	/**
	 * Reuses the first class whose name matches KursName in the selected year and department, and
	 * the first subject matching both name and abbreviation across all subjects, creating either
	 * when missing. An existing teacher link for the same user, class and subject is reused. u
	 * must not be null: setIsTeacher would throw before any transaction starts.
	 */
	public void neuerKurs(String nr, String KursName, User u) {
	
		List<Klasse> classes = em.createQuery(
			           "select k from Klasse k "
			           + "where k.schuljahr = :sj and k.abteilung = :abt "
			           + "and k.name like :name "
			           + "order by k.name",Klasse.class)
				   		   .setParameter("name", KursName)
				   		   .setParameter("sj", selSchuljahr)
				   		   .setParameter("abt", selAbteilung)
				   		   .getResultList();
		
		Klasse k;
		
		if (classes.size() > 0) k = classes.get(0);
		else {
			k = new Klasse();
			k.setName(KursName);
			k.setSchuljahr(selSchuljahr);
			k.setAbteilung(selAbteilung);
		}
		
		List<Gegenstand> geg = em.createQuery(
			           "select g from Gegenstand g "
			           + "where g.name like :name and g.kuerzel like :abk ",Gegenstand.class)
				   		   .setParameter("name", KursName)
				   		   .setParameter("abk", nr)
				   		   .getResultList();
		
		Gegenstand g;
		
		if (geg.size() > 0) g = geg.get(0);
		else {
			g = new Gegenstand(); 
			g.setName(KursName);
			g.setKuerzel(nr);		
		}
		
		List<LehrerKlasse> lks = 
				em.createQuery("select lk from LehrerKlasse lk where lk.gegenstand =:geg and lk.klasse =:klasse and lk.user =:user ",LehrerKlasse.class)
				  .setParameter("geg",g)
				  .setParameter("klasse",k)
				  .setParameter("user",u)
				  .getResultList();
		
		LehrerKlasse lk = (lks.size() > 0) ? lks.get(0) : new LehrerKlasse(u,k,g);
			
		u.setIsTeacher(true);
		u.setSchule(login.getSchule());
		
		try {
			utx.begin();
			
			// A user with id 0 came from completeVortragende; its temporary password is MD5-hashed
			// just before the first persist.
			if (u.getId() == 0) {
				u.setTempPasswort(ENCRYPT.md5(u.getTempPasswort()));
				em.persist(u);
			}
			
			// merge returns the managed copy, which is kept so the new Kurs below refers to
			// managed entities.
			if (g.getId() > 0) g = em.merge(g);
			else em.persist(g);

			if (k.getId() > 0) k = em.merge(k);
			else em.persist(k);
			
			em.persist(lk);
			utx.commit();
			// After commit the course list and ConfigHandler are refreshed and the saved course
			// becomes the selection with its teachers loaded.
			loadKurse();
			Msg.info("Kurs wurde erfolgreich erzeugt!", "");
			conf.init();
			selKurs = new Kurs(k,g);
			selKurs.loadLehrer(em);
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern des Kurses", "");
			e.printStackTrace();
		}
	}
	
	/**
	 * Case-sensitive substring match on the login name: "mei" matches "meier" but not "Meier", and
	 * an empty query matches every teacher. With no match, one unsaved teacher named after the
	 * query is offered; neuerKurs persists it because its id is 0.
	 */
	public List<User> completeVortragende(String query){
		List<User> lehrer = new ArrayList<>();
		
		for (User v : vortragende) if (v.getName().contains(query)) lehrer.add(v);
		
		if (lehrer.size() == 0) {
			User v = new User();
			v.setName(query);
			v.setIsTeacher(true);
			lehrer.add(v);
		}
		
		completeVortragende = lehrer;
		
		return lehrer;
	}
		
	public void delSelKlasses() {
		
		try {
			utx.begin();

			List<Klasse> selKlasse = new ArrayList<>();
			for (Iterator<Klasse> i = selKlasse.iterator(); i.hasNext();) {
				Klasse k = i.next();
				
				k = em.merge(k);
				em.remove(k);
			}
			
			// After commit the course list and ConfigHandler are reloaded; on failure the
			// transaction is rolled back and the exception text shown.
			utx.commit();
			loadKurse();
			Msg.info("Klasse wurde erfolgreich gelöscht!", "");
			conf.init();
		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Löschen von Klassen", e.toString());
			e.printStackTrace();
		}
	}
	
		/**
		 * Plain accessors for the JSF page. Setting selAbteilung or selSchuljahr does not reload
		 * the courses; loadKurse has to be called afterwards.
		 */
		public List<Abteilung> getAbteilungen() {
			return abteilungen;
		}
		public void setAbteilungen(List<Abteilung> abteilungen) {
			this.abteilungen = abteilungen;
		}
		public Abteilung getSelAbteilung() {
			return selAbteilung;
		}
		public void setSelAbteilung(Abteilung selAbteilung) {
			this.selAbteilung = selAbteilung;
		}
		public List<Schuljahr> getSchuljahre() {
			return schuljahre;
		}
		public void setSchuljahre(List<Schuljahr> schuljahre) {
			this.schuljahre = schuljahre;
		}
		public Schuljahr getSelSchuljahr() {
			return selSchuljahr;
		}
		public void setSelSchuljahr(Schuljahr selSchuljahr) {
			this.selSchuljahr = selSchuljahr;
		}
		public List<Kurs> getKurse() {
			return kurse;
		}
		public void setKurse(List<Kurs> kurse) {
			this.kurse = kurse;
		}
		public Kurs getSelKurs() {
			return selKurs;
		}
		public void setSelKurs(Kurs selKurs) {
			this.selKurs = selKurs;
		}
		public boolean isNeuerKurs() {
			return neuerKurs;
		}
		public void setNeuerKurs(boolean neuerKurs) {
			this.neuerKurs = neuerKurs;
		}
		public boolean isNeuerVortragender() {
			return neuerVortragender;
		}
		public void setNeuerVortragender(boolean neuerVortragender) {
			this.neuerVortragender = neuerVortragender;
		}
		public List<User> getVortragende() {
			return vortragende;
		}
		public void setVortragende(List<User> vortragende) {
			this.vortragende = vortragende;
		}
		public User getVortragender() {
			return vortragender;
		}
		public void setVortragender(User vortragender) {
			this.vortragender = vortragender;
		}
		public boolean isUngeradeWinterSemester() {
			return ungeradeWinterSemester;
		}
		public void setUngeradeWinterSemester(boolean ungeradeWinterSemester) {
			this.ungeradeWinterSemester = ungeradeWinterSemester;
		}

		public HashMap<String,ImportGegenstand> getNotFound() {
			return notFound;
		}

		public void setNotFound(HashMap<String,ImportGegenstand> notFound) {
			this.notFound = notFound;
		}

		public Encoding getEncoding() {
			return encoding;
		}

		public void setEncoding(Encoding encoding) {
			this.encoding = encoding;
		}

		public List<User> getCompleteVortragende() {
			return completeVortragende;
		}

		public void setCompleteVortragende(List<User> completeVortragende) {
			this.completeVortragende = completeVortragende;
		}

}
