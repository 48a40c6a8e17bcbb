/*
 * Lets an administrator enter a teacher together with the classes and subjects that teacher
 * teaches in the current school year, and save the result. init checks the logged-in user, then
 * loads the current school year, the school's departments, all subjects keyed by short code and
 * this year's classes keyed by name; the autocomplete methods search these maps. loadLehrer turns
 * the stored user's LehrerKlasse links into form rows. saveLehrer compares the rows with the
 * stored links, adds the new ones, removes the dropped ones that have no data, and merges the user
 * in a transaction. Every other method needs init to have set lehrer.
 */
package letto.login;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;
import daten.tools.ENCRYPT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

@Named("userimport")
@ViewScoped 
public class UserImport implements Serializable {

	private static final long serialVersionUID = -1L;
	
	/**
	 * One form row: a class and the subjects taught in it. A row with no class and no subjects
	 * counts as empty, and findZuordnung reuses such a row.
	 */
	public class Zuordnung {
		private Klasse klasse = null;   // null wenn unbekannt
		private List<Gegenstand> gegenstaende = new Vector<Gegenstand>();  // null wenn unbekannt
		
		public List<Gegenstand> getGegenstaende() {
			return gegenstaende;
		}

		public void setGegenstaende(List<Gegenstand> gegenstaende) {
			this.gegenstaende = gegenstaende;
		}

		public Klasse getKlasse() {
			return klasse;
		}

		public void setKlasse(Klasse klasse) {
			this.klasse = klasse;
		}		
	}
	
	
	/**
	 * Holds the user being edited and its form rows. The constructor links the user to the school
	 * and adds one empty row, so the form starts with a slot to fill in.
	 */
	public class Lehrer {
		User u = new User();
		List<Zuordnung> zuordnungen = new Vector<Zuordnung>();
		
		public Lehrer(Schule schule) {
			u.setSchule(schule);
			addZuordnung();
		}
		
		public Zuordnung addZuordnung() {
			Zuordnung z = new Zuordnung();
			zuordnungen.add(z);
			return z;
		}

		public User getU() {
			return u;
		}

		public void setU(User u) {
			this.u = u;
		}

		public List<Zuordnung> getZuordnungen() {
			return zuordnungen;
		}

		public void setZuordnungen(List<Zuordnung> zuordnungen) {
			this.zuordnungen = zuordnungen;
		}
	}
	

	
	/**
	 * Current school year, set in init; it filters the classes and LehrerKlasse links and is given
	 * to new classes.
	 */
	private Schuljahr sj = null;
	/**
	 * Classes by name; if two classes share a name, the one loaded last wins.
	 */
	private HashMap<String, Klasse> klassen = new HashMap<String, Klasse>();
	/**
	 * Subjects by short code, from the database plus those registered in this view;
	 * changeGegenstand and addNewGegenstand add to it.
	 */
	private HashMap<String, Gegenstand> gegenstaende = new HashMap<String, Gegenstand>();
	/**
	 * Subjects registered in this view that were not loaded from the database; emptied after each
	 * save.
	 */
	private List<Gegenstand> neueGegenstaende = new Vector<Gegenstand>();
	
	private List<Abteilung> abteilungen = new Vector<Abteilung>();
	private Abteilung selAbteilung = null;
	
	/**
	 * Stays null when init stops at the user check or the catch.
	 */
	private Lehrer lehrer = null;

	@PostConstruct
	public void init() {
		try {
			User u = login.getUser();
			// Only global users, admins or a user with an empty name may continue. Any other user
			// is logged out, and init returns before anything is loaded.
			if( u.getIsGlobal() || u.getIsAdmin() || u.getName().isEmpty()) { 
				// OK
			}else{
				login.logout();
				return;
			}
		}catch(Exception e) {
			// kein Nutzer auf serverseite vorhanden, also jemand nicht angemeldetes versucht das zu laden
			// od. irgendein anderer Fehler
			return;
		}
		lehrer = new Lehrer(login.getSchule());
		sj = Schuljahr.current(em);
		Schule schule = login.getSchule();
		abteilungen = schule.getAbteilungs();
		// The first department is the default for classes created by completeKlasse and
		// addNewKlasse; it is null if the school has none.
		selAbteilung = abteilungen.size()>0? abteilungen.get(0):null;
		List<Gegenstand> geg = em.createNamedQuery("Gegenstand.findAll", Gegenstand.class).getResultList();
		for(Gegenstand g:geg) {
			gegenstaende.put(g.getKuerzel(), g);
		}
		
		// Classes are matched to the school through their department, and only classes of the
		// current school year are kept.
		List<Klasse> kl = em.createQuery("select k from Klasse k join k.abteilung a where k.schuljahr =:sj and a.schule = :schule", Klasse.class)
				.setParameter("schule", schule)
				.setParameter("sj", sj).getResultList();
		
		for(Klasse k:kl) {
			klassen.put(k.getName(), k);
		}
	}
	
	/**
	 * Laedt den Lehrer mit dem eingegebenen Namen samt seinen Zuordnungen im aktuellen Schuljahr;
	 * ist kein solcher Nutzer vorhanden, wird ein neuer Lehrer mit diesem Namen vorbereitet
	 */
	public void loadLehrer() {
		String name = "";
		// The rows are reset to a single empty row before loading, so findZuordnung fills that
		// slot first.
		lehrer.zuordnungen.clear();
		lehrer.addZuordnung();
		try {
			name = lehrer.u.getName();
		}catch(Exception e) {}             // falls kein Nutzer vorhanden ist wird an u leer zurückgegeben. trotzdem findeUser darauf loslassen
	    User u = User.findUser(name, login.getSchule(), em);
	    // For an unknown name, a fresh Lehrer keeps only the typed name and the form stays empty.
	    if(u==null) {
	        lehrer = new Lehrer(login.getSchule());     // nur den Namen übernehmen
	        lehrer.u.setName(name);
	        return;
	    }
	    lehrer.u = u;
	    // Each link of this year adds its subject to its class's row. Example: links 1A-M, 1A-E
	    // and 2B-M give the rows 1A [M, E], 2B [M] and one trailing empty row.
	    for(LehrerKlasse lk: u.getLehrerKlasses()) {
	    	if(lk.getKlasse().getSchuljahr().equals(sj)) {
	    		findZuordnung(lk.getKlasse()).gegenstaende.add(lk.getGegenstand());
	    	}
	    }
	}
	
	/**
	 * Speichert den Nutzer samt seinen Zuordnungen
	 */
	public void saveLehrer() {
		// Bestimmen welches Lehrerklassen vorhanden sind
		List<LehrerKlasse> remove = new Vector<LehrerKlasse>();
		List<LehrerKlasse> add = new Vector<LehrerKlasse>();
		// Collects one line for each link that could not be removed; it is shown as a warning
		// after the save.
		String ret = "";
		// Lehrerklassen des aktuellen Schuljahres
		List<LehrerKlasse> akt = new Vector<LehrerKlasse>();
		for(LehrerKlasse lk: lehrer.u.getLehrerKlasses()) {
    		if(lk.getKlasse().getSchuljahr().equals(sj)) akt.add(lk);
		}
		
		// First pass: a stored link of this year with no matching class and subject in any row is
		// removed only if it has no activities, assessments or grades; otherwise it is reported in
		// ret.
		for(LehrerKlasse lk: akt) {   // alle vorhandenen Klassen
			boolean found = false;
		    for(Zuordnung z: lehrer.zuordnungen) {   // alle im Formular vorhandenen Zuordnungen durchsuchen
		    	// Rows without a class or a subject list take no part in either pass.
		    	if( (z!=null) && (z.klasse != null) && (z.gegenstaende != null)) {
			    	for(Gegenstand g: z.gegenstaende ) {
			    		if(lk.getKlasse().equals(z.klasse) && lk.getGegenstand().equals(g)) {
			    			found = true;
			    			break;
			    		}
			    	}
			    	if(found) break;
		    	}
		    }
		    if(!found) {   // lk nicht vorhanden -> entfernen
		    	if(lk.getActivities().size()==0 && lk.getBeurteilungen().size()==0 && lk.getNoten().size()==0) remove.add(lk);
		    	else ret += lk.getKlasse().getName()+"-"+lk.getGegenstand().getName() + " konnte nicht gelöscht werden, weil Beurteilungen oder Tests vorhanden sind!\n";
		    }
		}

	    // Second pass: each class and subject pair in the form that has no stored link becomes a
	    // new LehrerKlasse. Example: stored 1A-M and form row 1A [M, E] add 1A-E and remove
	    // nothing.
	    for(Zuordnung z: lehrer.zuordnungen) {   // alle im Formular vorhandenen Zuordnungen durchsuchen
	    	if( (z!=null) && (z.klasse != null) && (z.gegenstaende != null)) {
		    	for(Gegenstand g: z.gegenstaende ) {
		    		boolean found = false;
		    		for(LehrerKlasse lk: akt) {
		    			if(lk.getKlasse().equals(z.klasse) && lk.getGegenstand().equals(g)) {
		    				found = true;
		    				break;
		    			}
		    		}
		    		if(!found) {   // lk nicht vorhanden -> hinzufuegen
		    			add.add(new LehrerKlasse(lehrer.u, z.klasse, g));
		    		}
		    	}
	    	}
		}
	    
	    User u=lehrer.u;  // damit es nicht zu lang wird
	    // Links are changed only on the user's in-memory list before the merge below.
	    u.getLehrerKlasses().removeAll(remove);
	    u.getLehrerKlasses().addAll(add);
	    
		// A user with neither a password nor a temporary password gets the md5 of the user name as
		// temporary password.
		if(u.getPasswort().isEmpty() && u.getTempPasswort().isEmpty()) u.setTempPasswort(ENCRYPT.md5(u.getName()));
		
	    u.setIsTeacher(true);
		
		try {
		    utx.begin();
			// merge returns the managed instance, which replaces u from here on.
			u = em.merge(u);
			utx.commit();
			// init also replaces lehrer with an empty Lehrer, so the saved user must be put back
			// before loadLehrer reads its name. init does not clear the maps; reloaded entries
			// overwrite those with the same key.
			init();    // Klassen und Fächer erneut laden, um wirklich alle aktuellen Änderungen zu haben
			lehrer.u = u;
			loadLehrer(); // und auch nochmal den User komplett frisch laden
			String info = u.getName();
			Msg.info("Neuer Lehrer wurde angelegt", info);
		}catch(Exception e) {
			// Errors in the rollback are ignored. The method returns before neueGegenstaende is
			// cleared, so the form keeps what was entered.
			try {
				utx.rollback();
			}catch(Exception e1) {}
			Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
			return;
		}
		
	    // When some links were kept, the saved teacher stays in the form next to the warning;
	    // otherwise the form starts again with a new empty teacher.
	    if(!ret.isEmpty()) Msg.warn(ret, "");
		else {
			lehrer = new Lehrer(login.getSchule());
		}
		neueGegenstaende.clear();
	}

	
	/**
	 * Returns the stored password value, or an empty string when no teacher or user is set.
	 */
	public String getUserPwd() {
		return lehrer!=null && lehrer.u!=null? lehrer.u.getPasswort():"";
	}
	
	/**
	 * A non-empty entry is stored as an md5 temporary password unless its md5 equals the stored
	 * password; the stored password itself is never changed here.
	 */
	public void setUserPwd(String pwd) {
		if(lehrer.u!=null && pwd!=null && !pwd.isEmpty() && !lehrer.u.getPasswort().equals(ENCRYPT.md5(pwd))) lehrer.u.setTempPasswort(ENCRYPT.md5(pwd));
	}
		
	   /**
	    *  findet die Zuordnung für k, oder erzeugt eine neue
	    */
	    private Zuordnung findZuordnung(Klasse k) {
	    	// A row that already has this class is reused first.
	    	for(Zuordnung z: lehrer.zuordnungen) {  // gefunden
	    		if(k.equals(z.klasse)) return z;
	    	}
	    	// Otherwise the first empty row takes the class, and a new empty row is added so the
	    	// form still has a free slot.
	    	for(Zuordnung z: lehrer.zuordnungen) {  // null-eintrag vorhanden
	    		if(z.klasse==null && (z.gegenstaende==null || z.gegenstaende.size()==0)) {  
	    			z.klasse = k;
	    			lehrer.addZuordnung();
	    			return z;
	    		}
	    	}
	    	// If no row is free, a new row is added and used directly, without an extra empty row.
	    	Zuordnung z = lehrer.addZuordnung();
	    	z.klasse = k;
	    	return z;
	    }
	   
	    /**
	     * Wird aufgerufen wenn irgendwo ein gegenstand ausgewählt wird; sind alle Einträge belegt, wird ein neuer geöffnet
	     */
	    public void changeGegenstand() {
	    	// full stays true only if every row has at least one subject; then one empty row is
	    	// added. Example: the rows 1A [M] and one empty row leave full false.
	    	boolean full = true;
	    	for(Zuordnung z: lehrer.zuordnungen) {
	    		if(z.gegenstaende==null) { full=false; continue; }
	    		if(z.gegenstaende.size()==0) { full=false; continue; }
	    		for(Gegenstand g:z.gegenstaende) {
	    			// A chosen subject whose short code is not in the map is registered as new.
	    			if(!gegenstaende.containsKey(g.getKuerzel())) {
	    				gegenstaende.put(g.getKuerzel(), g);
	    				neueGegenstaende.add(g);
	    			}
	    		}
	    	}
	    	if(full)lehrer.addZuordnung();
	    }
	    
	    
	    public List<Klasse> completeKlasse(String query) {
	    	// The match is a case-insensitive substring of the class name, so an empty query
	    	// returns every class. The order follows the HashMap and is not sorted.
	    	query = query.toLowerCase();
	    	List<Klasse> filtered = new ArrayList<Klasse>();
	         
	        for (String key:klassen.keySet()) {
	        	Klasse k = klassen.get(key);
	            if (k.getName().toLowerCase().contains(query)) {
	                filtered.add(k);
	            }
	        }
        	// If nothing matches, an unsaved class named with the upper-cased query is offered, in
        	// the current year and the selected department; it is not put into klassen.
        	if(filtered.size()==0) {  // mindestens eine Klasse in der Liste
        		Klasse k = new Klasse();
        		k.setName(query.toUpperCase());
        		k.setSchuljahr(sj);
        		k.setAbteilung(selAbteilung);
                filtered.add(k);	            		
        	}
	         
	        return filtered;
	    } 
	 
	    public List<Gegenstand> completeGegenstand(String query) {
	    	// Matches subjects the same way, by short code.
	    	query = query.toLowerCase();
	        List<Gegenstand> filtered = new ArrayList<Gegenstand>();
	         
	        for (String key:gegenstaende.keySet()) {
	        	Gegenstand g = gegenstaende.get(key);
	            if (g.getKuerzel().toLowerCase().contains(query)) {
	                filtered.add(g);
	            }
	        }
	        // neuer gegenstand wird nicht gespeichert, das passiert erst beim Speichern des Nutzers
	        if(filtered.size()==0) {
	        	// With add false, the new subject is offered but not registered.
	        	filtered.add(addNewGegenstand(query, false));
	        }
	        return filtered;
	    } 
	
	    /**
	     * Creates a subject with the upper-cased short code. With add true, it registers the
	     * subject in the map and in neueGegenstaende unless that code is already known. It always
	     * returns the new object, even when a subject with that code already exists.
	     */
	    public Gegenstand addNewGegenstand(String abk, boolean add) {
	    	Gegenstand g = new Gegenstand();
	    	g.setKuerzel(abk.toUpperCase());
	    	if(add) {
	    		if(!gegenstaende.containsKey(g.getKuerzel())) {
	    			gegenstaende.put(g.getKuerzel(), g);
	    			neueGegenstaende.add(g);
	    		}
	    	}
	    	return g;
	    }
	    
	    /**
	     * Like addNewGegenstand, but for classes in the current year and the selected department;
	     * a new class is not recorded in any list of new entries.
	     */
	    public Klasse addNewKlasse(String abk, boolean add) {
	    	Klasse k = new Klasse();
	    	k.setName(abk.toUpperCase());
	    	k.setSchuljahr(sj);
	    	k.setAbteilung(selAbteilung);
	    	if(add) {
	    		if(!klassen.containsKey(k.getName())) {
	    			klassen.put(k.getName(), k);
	    		}
	    	}
	    	return k;
	    }
	    
	   
	public Lehrer getLehrer() {
		return lehrer;
	}

	public void setLehrer(Lehrer lehrer) {
		this.lehrer = lehrer;
	}

	public Schuljahr getSj() {
		return sj;
	}

	public void setSj(Schuljahr sj) {
		this.sj = sj;
	}

	public HashMap<String, Klasse> getKlassen() {
		return klassen;
	}

	public void setKlassen(HashMap<String, Klasse> klassen) {
		this.klassen = klassen;
	}
	
	public HashMap<String, Gegenstand> getGegenstaende() {
		return gegenstaende;
	}

	public void setGegenstaende(HashMap<String, Gegenstand> gegenstaende) {
		this.gegenstaende = gegenstaende;
	}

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

	public List<Gegenstand> getNeueGegenstaende() {
		return neueGegenstaende;
	}

	public void setNeueGegenstaende(List<Gegenstand> neueGegenstaende) {
		this.neueGegenstaende = neueGegenstaende;
	}

	
    @PersistenceContext
    private EntityManager em;

	@Resource
    private UserTransaction utx;
	
	/**
	 * Supplies the logged-in user and the school, and handles the logout in init.
	 */
	@Inject
	private Login login;

 
}
