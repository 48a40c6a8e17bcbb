/*
 * Backs a view-scoped JSF page for the Klassen of one Abteilung in one Schuljahr, using the
 * Abteilung list of the logged-in Schule. init picks the first Schuljahr and first Abteilung, then
 * loadKlassen fills the Klasse and Dorreza lists for that pair; callers must rerun loadKlassen
 * after changing either selection. Edit and bulk actions (store, delete, assign Dorreza, Schultyp
 * or Semestrierung) each run in one UserTransaction, then reload the list and post a Msg; on any
 * exception they roll back and post an error instead. checkDorrezaKlasse collects missing
 * Lehrinhalte into notFound.
 */
package letto.config;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.Dorreza;
import daten.database.SchulTyp;
import daten.database.Schuljahr;
import daten.database.Semestrierung;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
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

import letto.components.Msg;
import letto.login.ConfigHandler;
import letto.login.Login;
import letto.moodle;

@Named("klassen")
@ViewScoped
public class KlassenConf implements Serializable{

	private static final long serialVersionUID = 1L;

	@PersistenceContext
    private EntityManager em;
	
	@Resource
	private UserTransaction utx;
	
	@Inject
	private moodle m;
	
	@Inject
	private Login login;
	
	@Inject
	private ConfigHandler conf;
	
	private List<Abteilung> abteilungen;
	private Abteilung selAbteilung;

	private List<Schuljahr> schuljahre;
	private Schuljahr selSchuljahr;
	
	private List<Klasse> klassen;
	/**
	 * Multi-selection from the table; every bulk action loops over it inside one transaction.
	 */
	private List<Klasse> selKlasse;
	/**
	 * The single Klasse being created or edited; storeKlasse saves whichever instance is held
	 * here.
	 */
	private Klasse klasse;

	private List<Dorreza> lehrplaene;
	private Dorreza selDorreza;

	private List<SchulTyp> schulTypen;
	private SchulTyp selSchulTyp;
	
	private List<Gegenstand> gegenstaende;
	
	/**
	 * Inputs for addSemestriertToKlasses only; ungeradeWinterSemester decides which Jahrgang
	 * parity gets the Wintersemester.
	 */
	private Semestrierung semestriert;
	private boolean ungeradeWinterSemester = true;

	/**
	 * Keyed by "Name (Kuerzel)" of a Gegenstand, with one entry per Gegenstand collecting all
	 * affected Schulstufen.
	 */
	private HashMap<String, ImportGegenstand> notFound;
	
	/**
	 * Builds a new list of every Semestrierung constant on each call, for use as a select list.
	 */
	public List<Semestrierung> getSemestrierung(){
		return Arrays.asList(Semestrierung.values());
	}
	
	@PostConstruct
	public void init(){
		// Only the Abteilungen are filtered by the login's Schule; Schuljahre, Dorreza and
		// SchulTypen are loaded unfiltered.
		abteilungen = em.createNamedQuery("Abteilung.findAll", Abteilung.class).setParameter("schule", login.getSchule()).getResultList();
		schuljahre = em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList();
		// Requires at least one Schuljahr, since this get(0) is outside the try below.
		selSchuljahr = schuljahre.get(0);
		lehrplaene = em.createNamedQuery("Dorreza.findAll", Dorreza.class).getResultList();
		schulTypen = em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList();
		// If the Schule has no Abteilung, get(0) throws, loadKlassen is skipped and the exception
		// is swallowed, leaving selAbteilung and klassen null.
		try {
			selAbteilung = abteilungen.get(0);
			loadKlassen();
		}catch(Exception e) {}		
	}
	
	public void loadKlassen() {
		// Matches only Klassen of both selected Schuljahr and Abteilung, sorted by name; every
		// successful write calls this again so the table shows committed data.
		klassen = em.createQuery("SELECT k FROM Klasse k where k.schuljahr = :sj and k.abteilung = :abt order by k.name", Klasse.class)
					.setParameter("sj", selSchuljahr)
					.setParameter("abt", selAbteilung)
					.getResultList();

		// This replaces the school-wide list from init with the Lehrplaene of the selected
		// Abteilung. selDorreza is cleared because it may not be in the new list.
		lehrplaene = em.createQuery("SELECT l FROM Dorreza l where l.abteilung = :abt", Dorreza.class)
					   .setParameter("abt", selAbteilung)
					   .getResultList();
		selDorreza = null;

	}
	
	public void neueKlasse() {
		// The new Klasse is tied to the current selections, so it appears in klassen after
		// storeKlasse reloads.
		klasse = new Klasse();
		klasse.setSchuljahr(selSchuljahr);
		klasse.setAbteilung(selAbteilung);
	}
	
	
	public void loadGegenstaende() {
		// distinct is needed because one Gegenstand can reach the Klasse through several
		// lehrerKlasses rows.
		setGegenstaende(em.createQuery("select distinct g from Gegenstand g join g.lehrerKlasses lk where lk.klasse = :klasse", Gegenstand.class)
				          .setParameter("klasse", klasse)
				          .getResultList());
	}
	
	public void editKlasse(Klasse k) {
		klasse = k;
	}
	
	public void storeKlasse() {
		if (klasse == null)return;
		try {
			utx.begin();
			// An id above zero is taken as an existing row and merged; merge returns the managed
			// copy, which replaces the field so later edits use it.
			if (klasse.getId() > 0) {
				klasse = em.merge(klasse);
			}else {
				em.persist(klasse);
			}			
			utx.commit();
			loadKlassen();
			Msg.info("Klasse wurde erfolgreich gespeichert!","");
			// Runs only after a successful commit, like the reload and message before it.
			conf.init();
		}catch(Exception e) {
			try {
				// Rollback failures are ignored so the save error below is still reported.
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Speichern der Klasse","");
			e.printStackTrace();
		}		
	}
	
	public void delSelKlasses() {
		try {
			utx.begin();
			Iterator<Klasse> i = selKlasse.iterator();
			while (i.hasNext()) {
				Klasse k = i.next();
				// remove needs a managed entity, and the selected Klassen come from an earlier
				// request, so each is merged first; one failure rolls back all deletions.
				k = em.merge(k);
				em.remove(k);
			}

			utx.commit();
			loadKlassen();
			Msg.info("Klasse wurde erfolgreich gelöscht!", "");
			conf.init();
			
		}catch(Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Löschen von Klassen",e.toString());
			e.printStackTrace();
		}		
	}

	public void addDorrezaToKlasses() {
		if (selDorreza == null) {
			Msg.err("Dorreza muss ausgewählt sein!", "");
			return;
		}
		// Semestrierung and winter parity come from the Abteilung's Schule, not from the bean's
		// semestriert and ungeradeWinterSemester fields; a Schule without a setting counts as
		// GanzesJahr.
		Semestrierung sem = selAbteilung.getSchule().getSemestrierung(); 
		if (sem == null)sem = Semestrierung.GanzesJahr;
		boolean ws = selAbteilung.getSchule().isUngeradeWinterSemester();
		
		try {
			utx.begin();
			for (Klasse k : selKlasse) {
				k.setDorreza(selDorreza);
				if (selDorreza == null) {
					k.setSemester(Semestrierung.NichtSemestriert);				
				}else {
					// Klassen below the Dorreza's semestrAbSchulstufe are NichtSemestriert.
					if (k.getSchulstufe() >= selDorreza.getSemestrAbSchulstufe()) {
						if (sem.equals(Semestrierung.wechselnd)) {
							// Example with ws true: Jahrgang 3 gives 3 % 2 == 1, true == true, so
							// Wintersemester; Jahrgang 4 gives false, so Sommersemester. With ws
							// false the two swap.
							k.setSemester(((k.getJahrgang() % 2) == 1) == ws ? Semestrierung.Wintersemester : Semestrierung.Sommersemester );
						}else {
							k.setSemester(Semestrierung.GanzesJahr);
						}
					}else {
						k.setSemester(Semestrierung.NichtSemestriert);
					}
				}
				// merge writes the changed Dorreza and Semester; all Klassen commit together or
				// not at all.
				k = em.merge(k);
			}
			utx.commit();
			loadKlassen();
			Msg.info("Dorreza wurde erfolgreich hinzugefügt!", "");
			
		}catch(Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Hinzufügen des Lehrplans","");
			e.printStackTrace();
		}		
		
	}
	

	public void dorrezaBearbeiten() {
		// Editing requires a chosen Dorreza; without one only a warning is shown.
		if (selDorreza == null) {
			Msg.warn("Wählen Sie bitte einen Dorreza aus!", "");
			return;
		}
		m.setViewName("/dorreza/lehrinhalte.xhtml", "klassen", "dorrezaBearbeiten", null);
	}

	
	/**
	 * Collects Gegenstand/Klasse pairs whose Dorreza has no Lehrinhalt for that Gegenstand at the
	 * Klasse's Schulstufe.
	 */
	public void checkDorrezaKlasse() {
		// Each result row is an Object[] of Gegenstand then Klasse, ordered by Gegenstand and
		// Schulstufe; Lehrinhalt.jahrgang is compared with the Klasse's Schulstufe.
		List<?> list = em.createQuery(
				  		"select distinct g, k from Klasse k join k.lehrerKlasses lk join lk.gegenstand g join k.dorreza lp "
				  		+ "where k.abteilung = :abteilung and k.schuljahr = :schuljahr and lp = :lp "
				  		+ "and NOT EXISTS (select lii from Lehrinhalt lii "
				  		+ "    where lii.gegenstand = g and lii.jahrgang = k.schulstufe "
				  		+ "   and lii.dorreza = lp) order by g, k.schulstufe")
				  		.setParameter("abteilung", selAbteilung)
				  		.setParameter("schuljahr", selSchuljahr)
				  		.setParameter("lp", selDorreza)
				  		.getResultList();
		// A fresh map on each run, so results of an earlier check are dropped.
		notFound = new HashMap<String, ImportGegenstand>();
		for (Object x : list) {
			Object[] line = (Object[]) x;
			Gegenstand g = (Gegenstand)line[0];
			Klasse k = (Klasse)line[1];
			// Gegenstände with an empty Kuerzel are left out of the result.
			if (! g.getKuerzel().isEmpty()) {
				String key = g.getName()+" ("+g.getKuerzel()+")";
				if (!notFound.containsKey(key)) {
					// Example: Mathematik (AM) missing for Klassen at Schulstufe 1 and 3 creates
					// the entry with 1 and then adds 3 to it.
					notFound.put(key, new ImportGegenstand(key, k.getSchulstufe()));
				}else {
					notFound.get(key).addSchulstufe(k.getSchulstufe());
				}
			}
		}
	}

	
	public void addSchultypToKlasses() {
		try {
			utx.begin();
			for (Klasse k : selKlasse) {
				// The same selected SchulTyp is set on every selected Klasse in one transaction.
				k.setSchultyp(selSchulTyp);
				k = em.merge(k);
			}
			utx.commit();
			loadKlassen();
			Msg.info("Schultyp wurde erfolgreich hinzugefügt!", "");
			
		}catch(Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Hinzufügen des Schultyps","");
			e.printStackTrace();
		}		
		
	}
	
	public void addSemestriertToKlasses() {
		try {
			utx.begin();
			for (Klasse k : selKlasse) {
				if (semestriert.equals(Semestrierung.wechselnd)) {
					// This uses the bean's ungeradeWinterSemester, which defaults to true, not the
					// school's setting that addDorrezaToKlasses uses.
					if (((k.getJahrgang() % 2) == 1) == ungeradeWinterSemester) {
						k.setSemester(Semestrierung.Wintersemester);
					}else {
						k.setSemester(Semestrierung.Sommersemester);
					}
				}else {
					// Any value other than wechselnd is copied unchanged onto every selected
					// Klasse.
					k.setSemester(semestriert);
				}
				k = em.merge(k);
			}
			utx.commit();
			loadKlassen();
			Msg.info("Semestrierung wurde erfolgreich hinzugefügt!", "");
			
		}catch(Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			Msg.err("Fehler beim Hinzufügen der Semestrierung","");
			e.printStackTrace();
		}		
		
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

	/**
	 * Does not reload; loadKlassen must be called afterwards for klassen and lehrplaene to match.
	 */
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

	/**
	 * As with the Abteilung, the Klasse list changes only after loadKlassen runs.
	 */
	public void setSelSchuljahr(Schuljahr selSchuljahr) {
		this.selSchuljahr = selSchuljahr;
	}

	public List<Klasse> getKlassen() {
		return klassen;
	}

	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}

	public List<Klasse> getSelKlasse() {
		return selKlasse;
	}

	public void setSelKlasse(List<Klasse> selKlasse) {
		this.selKlasse = selKlasse;
	}

	public Klasse getKlasse() {
		return klasse;
	}

	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}

	/**
	 * After loadKlassen this holds only the selected Abteilung's Dorreza, not the full list from
	 * init.
	 */
	public List<Dorreza> getLehrplaene() {
		return lehrplaene;
	}

	public void setLehrplaene(List<Dorreza> lehrplaene) {
		this.lehrplaene = lehrplaene;
	}

	public Dorreza getSelDorreza() {
		return selDorreza;
	}

	public void setSelDorreza(Dorreza selDorreza) {
		this.selDorreza = selDorreza;
	}

	public List<SchulTyp> getSchulTypen() {
		return schulTypen;
	}

	public void setSchulTypen(List<SchulTyp> schulTypen) {
		this.schulTypen = schulTypen;
	}

	public SchulTyp getSelSchulTyp() {
		return selSchulTyp;
	}

	public void setSelSchulTyp(SchulTyp selSchulTyp) {
		this.selSchulTyp = selSchulTyp;
	}

	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}

	public void setGegenstaende(List<Gegenstand> gegenstaende) {
		this.gegenstaende = gegenstaende;
	}

	public Semestrierung getSemestriert() {
		return semestriert;
	}

	public void setSemestriert(Semestrierung semestriert) {
		this.semestriert = semestriert;
	}

	public boolean isUngeradeWinterSemester() {
		return ungeradeWinterSemester;
	}

	public void setUngeradeWinterSemester(boolean ungeradeWinterSemester) {
		this.ungeradeWinterSemester = ungeradeWinterSemester;
	}

	/**
	 * Null until checkDorrezaKlasse has run once.
	 */
	public HashMap<String, ImportGegenstand> getNotFound() {
		return notFound;
	}

	public void setNotFound(HashMap<String, ImportGegenstand> notFound) {
		this.notFound = notFound;
	}
	
	
}
