/*
 * Edits the logged-in user's school: its departments (`Abteilung`), the main categories, and the
 * subjects (`Gegenstand`) of the selected department. `init` clears the JPA cache, reloads the
 * school through `Login`, selects the first department and loads that department's subjects. Each
 * change runs in its own user transaction. Afterwards the merged `Schule` is handed back to
 * `Login` and `ConfigHandler.init` is called, so other beans see the new state. Most methods work
 * on the department held in `abt`, which the page selects.
 */
package letto.config;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Schule;
import daten.database.Semestrierung;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.ConfigHandler;
import letto.login.Login;
import letto.login.LoginException;

import org.primefaces.event.CellEditEvent;

@Named
@ViewScoped
public class SchuleConf implements Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
    private EntityManager em;    
    @Resource
    private UserTransaction utx;
    /**
     * `l` supplies the current school and user, `conf` is re-initialised after each change, and
     * `globalConf` is re-initialised after `storeSchule`.
     */
    @Inject private Login l; 
    @Inject private ConfigApplication globalConf;
	@Inject private ConfigHandler conf;
    
	/**
	 * Replaced by the result of each merge, so it always refers to the copy returned last.
	 */
	private Schule schule;
	private List<Abteilung> abteilungen;
	/**
	 * Starts as an empty list so the page can render before `init` has run.
	 */
	private List<Category> categories = new ArrayList<Category>();
	/**
	 * Selection from the page, used by `addCat2Abt` and `delCat`.
	 */
	private List<Category> selCategories;
	private String neueAbteilung = "";
	private String neueKategorie = "";
	private Abteilung abt;
	private ArrayList<Klasse> klassen;
	/**
	 * Filled lazily by `getUserAddedLehrerKlassen` and never reset by `init`, so it keeps its
	 * first result for the lifetime of the view.
	 */
	ArrayList<LehrerKlasse> addedKlassen;
	/**
	 * Inline notice for a duplicate department name; it is cleared by `init`, `addAbteilung` and
	 * `delAbteilung`.
	 */
	private String msg = "";
	private List<Gegenstand> gegenstaende;
		
	@PostConstruct
    public void init() {
    	// Clearing the shared cache makes `find` read current rows rather than entities cached by
    	// other sessions.
    	em.getEntityManagerFactory().getCache().evictAll();
    	try {
    		// On failure an error is shown and `schule` keeps its previous value, which is null on
    		// the first call, and the method then returns early at the null check.
    		schule = Schule.find(l.getSchule().getId(), em);
    		l.setSchule(schule);
    	} catch (Exception e) {
    		Msg.err("Fehler beim Laden der Schule", e.toString());
    	}

		// Categories are loaded before the null check so they are shown even when no school could
		// be loaded.
		categories = em.createNamedQuery("Category.findMain",Category.class).getResultList();

		//Abteilungen laden
		if (schule == null)
			return;
		abteilungen = schule.getAbteilungs();		
		// Selects the first department by default, or null when the school has none.
		abt = abteilungen.size()>0 ? abteilungen.get(0) : null;
		
		loadGegenstaende();
		msg = "";
    }
	
	public List<Semestrierung> getSemestrierung()  {			
        return Arrays.asList(Semestrierung.values());        
	} 
	
	/**
	 * Legt eine neue Abteilung mit Standardnamen an und wählt sie aus.
	 */
	public void neueAbteilung() {
		// If a department with this default name already exists, `addAbteilung` returns null and
		// the selection is cleared.
		neueAbteilung = "Neue Abteilung";
		abt = addAbteilung();
	}
	
	/**
	 * Fügt eine neue Abteilung zur Tabelle hinzu
	 */
	public Abteilung addAbteilung() {		
		// The name is trimmed; an empty name returns null. A name is a duplicate only if it
		// matches exactly within the same school.
		msg = "";
		neueAbteilung = neueAbteilung.trim();
		if (neueAbteilung.length()==0)
			return null;
		
		//Abteilung vorhanden?
		for (Abteilung a : abteilungen)
			if (a.getName().equals(neueAbteilung) && (a.getSchule().equals(schule))) {
				msg = "Diese Abteilung ist schon vorhanden! Sie müssen eine neue Abteilungsbezeichnung eingeben.";
				return null;
			}
		
		Abteilung abt = new Abteilung();
		abt.setName(neueAbteilung);
		abt.setSchule(schule);
		
		//Kurzbezeichnung erzeugen
		String kurzBez = schule.getName().length()>3?schule.getName().substring(0, 3):schule.getName();		
		abt.setKurzBezeichnung(kurzBez);
		// The new department is not persisted on its own; it is saved by merging the school that
		// now contains it.
		schule.getAbteilungs().add(abt);
		
		try {
			utx.begin();
			schule = em.merge(schule);
			utx.commit();
			abteilungen = schule.getAbteilungs();
			l.setSchule(schule);
			conf.init();
			
			// Looks up the department's copy in the merged school by name, so the caller gets the
			// stored instance with its id. The local `abt` shadows the field, and after a failure
			// the unsaved instance is returned.
			for (Abteilung a : schule.getAbteilungs()) {				
				if (a.getName().equals(neueAbteilung)) {
					abt = a;
					break;
				}
			}
		} catch (Exception e) {
			try {
				utx.rollback();
				Msg.err("Fehler beim Speichern der Abteilunge", e.getMessage());
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern der Abteilung", e.toString());
			e.printStackTrace();			
		}
		
		neueAbteilung = "";
		return abt;
	}	
	
	/**
	 * Removes the selected department from the school and merges the school. Only transaction
	 * exceptions are caught, and on failure the user is told that classes or students still depend
	 * on the department.
	 */
	public void delAbteilung() {
		msg = "";
		if (abt==null)
			return;		
		try {
			utx.begin();
			
			schule.removeAbteilung(abt);
			schule = em.merge(schule);
			utx.commit();		
			
			abteilungen = schule.getAbteilungs();
			l.setSchule(schule);
			conf.init();
			
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Löschen der Abteilung ist nicht möglich, da noch Klassen, Schüler, etc dahinter liegen!", e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * An id above 0 means the department already exists and is merged; otherwise it is persisted.
	 * The school is then taken from the department itself.
	 */
	public void storeAbteilung() {
		if (abt == null)
			return;
		
		try {
			utx.begin();
			if (abt.getId()>0)
				abt = em.merge(abt);
			else
				em.persist(abt);
				
			utx.commit();		
			
			schule = abt.getSchule();
			l.setSchule(schule);
			conf.init();
			abteilungen = schule.getAbteilungs();
			Msg.info("Abteilungsdaten wurden erfolgreich gespeichert!","");
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Speichern der Abteilung ist nicht möglich! Datenbankfehler!", e.toString());
			e.printStackTrace();
		}
	}		
	
	public void storeSchule() {
		if (schule == null)
			return;		
			
		try {
			utx.begin();
			schule = em.merge(schule);
			utx.commit();		
			
			abteilungen = schule.getAbteilungs();
			l.setSchule(schule);
			conf.init();
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Speichern der Schuldaten fehlgeschlagen! Datenbankfehler!", e.toString());
			e.printStackTrace();			
		}
		// Runs whether or not the commit succeeded.
		globalConf.init();
	}	
	
	public void delUnusedAbteilung() {
		try {
			utx.begin();
			// Selects the user's departments that have no classes and deletes them in a single
			// transaction. The school comes from `l.getUser()`, not from the `schule` field.
			List<Abteilung> delAbt = em.createQuery("select a from Abteilung a where a.klasses is EMPTY and a.schule = :schule", Abteilung.class)
					.setParameter("schule", l.getUser().getSchule())
					.getResultList();
			
			for (Abteilung a : delAbt)
				em.remove(a);			
			
			utx.commit();			
			l.init();
			conf.init();
			
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Speichern der Schuldaten fehlgeschlagen! Datenbankfehler!", e.toString());
			e.printStackTrace();		
		}
		// Reloads this bean after `Login` and `ConfigHandler` have been refreshed.
		init();
	}		
	
	public void loadGegenstaende() {
		// Distinct subjects taught through a teacher-class assignment in any class of the selected
		// department, sorted by `kuerzel`.
		gegenstaende = em.createQuery("select distinct g from Gegenstand g join g.lehrerKlasses lk join lk.klasse k join k.abteilung a where a = :abt order by g.kuerzel",Gegenstand.class).setParameter("abt", abt).getResultList();		
	}
	
	/**
	 * Legt die neue Hauptkategorie unter der Wurzelkategorie an (die Wurzel, wenn nötig, auch) und lädt die Kategorien neu
	 */
	public void addCat() {		
		// Unlike department names, the category name is not trimmed; only an empty string is
		// ignored.
		if (neueKategorie.length()==0)
			return;		

		try {
			Category mainCat;
			Query qCat = em.createNamedQuery("Category.findRoot");
			try {
				mainCat = (Category)qCat.getSingleResult();
			} catch (NoResultException e) { //Main noch nicht vorhanden, daher hier anlegen
				utx.begin();
				mainCat = new Category();
				em.persist(mainCat);
				utx.commit();
			} catch (NonUniqueResultException e) {
				mainCat = (Category)qCat.getResultList().get(0);
			}
			utx.begin();
			// The root is merged into the second transaction so that adding the child to its
			// collection is tracked; the child itself is persisted explicitly.
			mainCat = em.merge(mainCat);
			Category cat = new Category();
			cat.setName(neueKategorie);
			cat.setParent(mainCat);
			mainCat.getCategories().add(cat);
			em.persist(cat);
			utx.commit();
			categories = em.createNamedQuery("Category.findMain",Category.class).getResultList();
			neueKategorie = "";
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Speichern der neuen Kategorie fehlgeschlagen! Datenbankfehler!", e.toString());
			e.printStackTrace();			
		}
	}		
	
	public void addCat2Abt() throws NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException, LoginException {	
		// A department that has not been saved yet has id 0 and is refused with a page message.
		if (abt.getId() == 0) {		
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Kategorie-Zuordnungen können erst nach erfolgtem Anlegen der Abteilung in der Datenbank erfolgen", "");
		    FacesContext.getCurrentInstance().addMessage(null, message);
		    return;
		}
	
		try {		
			//Cat-Zuordnung ändern
			for (Category c : selCategories) {
				// Adds only categories the department does not have yet, so choosing one twice
				// creates no duplicate.
				if (!abt.getCategories().contains(c))
					abt.getCategories().add(c);			
			}
			
			// The position is taken before the merge so that the managed copy of the department
			// can be read from the merged school's list at the same index.
			int pos = schule.getAbteilungs().indexOf(abt);
			
			utx.begin();
			schule = em.merge(schule);
			utx.commit();	
			abt = schule.getAbteilungs().get(pos);
			l.setSchule(schule);
			conf.init();
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Speichern der neuen Kategorie fehlgeschlagen! Datenbankfehler!", e.toString());
			e.printStackTrace();			
		}
	}		
		
	//Liefert die vom Benutzer hinzugefügten LehrerKlassen des aktuellen Schuljahres
	public List<LehrerKlasse> getUserAddedLehrerKlassen() {
		// Returns the cached list after the first call. Entries are kept only if their class's
		// school year covers today and they were added by the user, with duplicates skipped.
		if (addedKlassen!=null)
			return addedKlassen;
		addedKlassen = new ArrayList<>();
		Date cur = new Date();
		for (LehrerKlasse lk : l.getUser().getLehrerKlasses()) {
			if (lk.getKlasse().getSchuljahr().fitsDate(cur) && lk.isUserAdded() && !addedKlassen.contains(lk))
				addedKlassen.add(lk);
		}
		return addedKlassen;
	}
	
	public void delCatZuordnung(Category cat) {
		try {					
			abt.getCategories().remove(cat);
			utx.begin();
			abt = em.merge(abt);
			// `flush` sends the change to the database inside the transaction before the commit.
			em.flush();
			utx.commit();
				
			l.setSchule(abt.getSchule());
			conf.init();
		} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Löschen der Kategorie-Zuordnungen fehlgeschlagen! Datenbankfehler!", e.toString());
			e.printStackTrace();
		}
	}
	
	public void delCat() {
		String err = "";
		String done = "";		
		for (Category cat : selCategories) {
			// A category that still has subcategories is skipped and its name is added to `err`.
			// The others are each deleted in their own transaction, so one failure does not undo
			// the deletions already made.
			if (cat.getCategories().size() > 0) {
				err += cat.getName()+", ";				
			} else {
				try {
					utx.begin();
					cat = em.merge(cat);
					em.remove(cat);
					utx.commit();
					done += cat.getName()+", ";
				} catch (NotSupportedException | SystemException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
					try {
						utx.rollback();
					} catch (IllegalStateException | SecurityException | SystemException e1) {}
					Msg.err(cat.getName()+": Löschen der Kategorie fehlgeschlagen! Datenbankfehler!", e.toString());
					e.printStackTrace();
				}
			}
		}
		// A single warning sums up both lists; for example, A with a child and B without one
		// yields the skipped text with "A, " followed by the deleted text with "B, ".
		FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, (err.length()>0?"Folgende Kategorien wurden nicht gelöscht, da sie noch Daten enthalten: <br/>"+err:"")+(done.length()>0?"Gelöscht wurden: "+done:""), "");
	    FacesContext.getCurrentInstance().addMessage(null, message);
	    
	    //Reload
		this.categories = em.createNamedQuery("Category.findMain",Category.class).getResultList();
	}
	
	public void onGegenstandEdit(CellEditEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		// The edited row is read through the table's row variable "#{g}" rather than from the
		// event, then merged, and the list is reloaded.
		Gegenstand g = context.getApplication().evaluateExpressionGet(context, "#{g}", Gegenstand.class);
		try {
			utx.begin();
			g = em.merge(g);
			utx.commit();	
			loadGegenstaende();
		} catch (Exception e) {
			try {
				utx.rollback();
				Msg.err("Fehler beim Speichern des Gegenstandes", e.getMessage());
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err("Fehler beim Speichern des Gegenstandes", e.toString());
			e.printStackTrace();			
		}
	}
		
	public List<Klasse> getKlassen() {
		return klassen;
	} 

	public Abteilung getAbt() {
		return abt;
	}

	public void setAbt(Abteilung abt) {
		this.abt = abt;
	}

	public Schule getSchule() {
		return schule;
	}

	public void setSchule(Schule schule) {
		this.schule = schule;
	}

	public String getNeueAbteilung() {
		return neueAbteilung;
	}

	public void setNeueAbteilung(String neueAbteilung) {
		this.neueAbteilung = neueAbteilung;
	}

	public String getNeueKategorie() {
		return neueKategorie;
	}

	public void setNeueKategorie(String neueKategorie) {
		this.neueKategorie = neueKategorie;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<Category> getSelCategories() {
		return selCategories;
	}

	public void setSelCategories(List<Category> selCategories) {
		this.selCategories = selCategories;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public void setKlassen(ArrayList<Klasse> klassen) {
		this.klassen = klassen;
	}

	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}

	public void setGegenstaende(List<Gegenstand> gegenstaende) {
		this.gegenstaende = gegenstaende;
	}
}
