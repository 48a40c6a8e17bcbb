/*
 * Session-scoped JSF backing bean that edits a curriculum (Dorreza) made of Deskriptor, Lehrinhalt
 * and Kompetenz entities and imports or exports it. init loads the lookup lists and picks a
 * current Dorreza. loadDorrezaTree builds a subject/year tree, and selecting a node runs sel(),
 * which builds a SelectedLehrinhalte for the detail view chosen by the view string. Every edit
 * runs inside an explicit UserTransaction (begin, merge/persist/remove, commit, rollback on
 * failure). Imports read semicolon lines or Excel sheets; impDorreza resolves each subject and
 * passes rows to addInfoToDorreza, which reuses equal entities from the lists loaded just before,
 * and unresolved subjects collect in notFound so importDorrezaNeu can rerun with a corrected
 * mapping.
 */
package dorreza;

import daten.database.Abteilung;
import daten.database.Deskriptor;
import daten.database.Encoding;
import daten.database.Gegenstand;
import daten.database.Kompetenz;
import daten.database.Lehrinhalt;
import daten.database.Dorreza;
import daten.database.SchulTyp;
import daten.database.Schuljahr;
import daten.database.Semestrierung;
import daten.tools.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Import;
import letto.beurteilung.DeskriptorUserDetails;
import letto.beurteilung.LehrinhaltUserDetails;
import letto.components.Msg;
import letto.config.SchuleConf;
import letto.config.Schultyp;
import letto.login.Login;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.primefaces.PrimeFaces;
import org.primefaces.event.DragDropEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

@Named("dorreza")
@SessionScoped
public class DorrezaBean implements Serializable {

	private static final long serialVersionUID = -1;

	/**
	 * All reads use this context; all writes in this bean are wrapped in utx.begin()/commit()
	 * rather than container-managed transactions.
	 */
	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	@Inject
	private Login login;
	@Inject
	SchuleConf schulConf;
	@Inject
	Schultyp schultyp;
	

	/**
	 * Rebuilt by loadDorrezaTree; its children are subject nodes, and their children are year
	 * nodes.
	 */
	private DefaultTreeNode root;
	/**
	 * Selects the page part: "select", "dorreza", "import", "importInfo", "lehrinhalt",
	 * "deskriptoren" or "themen".
	 */
	private String view = "select";

	/**
	 * Set by onDorrezaSelect or selectGegenstand; sel() reads its data and its parent's data, so
	 * it must be set before sel() runs.
	 */
	private TreeNode selectedNode;
	private Lehrinhalt lehrinhalt;
	private Kompetenz selectedThema;
	/**
	 * Reference pool for addInfoToDorreza: impDorreza and importDorrezaExcel load every Lehrinhalt
	 * into it so indexOf can find an equal entry and reuse it instead of creating a duplicate.
	 */
	private List<Lehrinhalt> lehrinhalte;
	/**
	 * Replaced on each sel() for the selected subject and year; the save and delete methods push
	 * the managed entities back into it so the page shows them without a reload.
	 */
	private SelectedLehrinhalte selLehrinhalte;
	private List<Gegenstand> gegenstaende;
	private Gegenstand selGegenstand;
	/**
	 * Comma-separated years typed by the user, parsed by addGegentandToTree.
	 */
	private String jahrgaenge;
	private List<Abteilung> abteilungen;
	private Abteilung abteilung;
	private List<SchulTyp> schultypen;
	private Dorreza dorreza;
	/**
	 * Source plan for theme matching: loadUnusedThemes and automaticThemenMatch compare the
	 * current dorreza against this one.
	 */
	private Dorreza oldDorreza;
	private List<Dorreza> lehrplaene;
	/**
	 * Themes of oldDorreza not yet placed in dorreza; built by loadUnusedThemes and shrunk by
	 * onThemaDrop.
	 */
	private UnusedKompetenzen unusedKompetenzen;
	private boolean importDorreza = false;
	/**
	 * Keys come from getKeyGegenstand and getKeyJahrgang, so query rows for the same subject and
	 * year reuse one node instead of adding a second.
	 */
	private HashMap<String, TreeNode> nodemap = new HashMap<String, TreeNode>();

	/**
	 * Matches the id of a dragged theme, e.g. "themenform:geg:2:jahr:1:kompetenzen:5:komp" gives
	 * geg=2, jahr=1, k=5, the indices that unusedKompetenzen.removeKomp takes.
	 */
	private static Pattern dragPattern = Pattern.compile("themenform:geg:(?<geg>\\d+):jahr:(?<jahr>\\d+):kompetenzen:(?<k>\\d+):komp");
	/**
	 * Matches the id of a drop target, e.g. "themenform1:jahrg:3:li:7:dropKompetenz" gives jahr=3,
	 * nr=7, which select the Lehrinhalt in selLehrinhalte.
	 */
	private static Pattern dropPattern = Pattern.compile("themenform1:jahrg:(?<jahr>\\d+):li:(?<nr>\\d+):dropKompetenz");
	
	private boolean themenView = false;
	private boolean deskriptorView = true;
	
	private String inputThema;
	/**
	 * Filled by insertThema when a theme of the same name already exists, then attached by
	 * useThema.
	 */
	private Kompetenz existingThema;
	
	/**
	 * Built by defineNewLehrziel and stored by saveNewLehrziel; it stays unsaved until then.
	 */
	private Deskriptor neuerDeskriptor = new Deskriptor();
	/**
	 * Built by defineNewLehrinhalt and stored by saveNewLehrinhalt.
	 */
	private Lehrinhalt neuerLehrinhalt = new Lehrinhalt();

	/**
	 * Reference pool of all Deskriptor rows, reloaded before each import for the indexOf lookups
	 * in addInfoToDorreza.
	 */
	private List<Deskriptor> deskriptoren;
	/**
	 * All Kompetenz rows; addInfoToDorreza searches it by exact name and appends new themes so
	 * later lines reuse them.
	 */
	private List<Kompetenz> themenListe;
	
	/**
	 * Form holder for a new plan: saveDorrezaManuell persists it, and the imports take Schultyp,
	 * Abteilung and semester settings from it.
	 */
	private Dorreza lp = new Dorreza();

	/**
	 * Subject code to comma-separated replacement codes, parsed from the Dorreza's stored mapping
	 * string in impDorreza.
	 */
	HashMap<String, String> userDefZuord = new HashMap<>();
	/**
	 * Subjects the last import could not place, keyed by code; the user edits their replacement
	 * codes before importDorrezaNeu.
	 */
	HashMap<String, ImportGegenstand> notFound = new HashMap<>();
	/**
	 * All subject codes seen by the last import, with the school levels where they occurred.
	 */
	private HashMap<String, ImportGegenstand> imported;
	/**
	 * Raw lines of the last uploaded file, kept for importDorrezaNeu.
	 */
	private Vector<String> inpFile;

	@PostConstruct
	public void init() {
		// Empties the shared second-level cache so the lists below come from the database and not
		// from entities cached earlier.
		em.getEntityManagerFactory().getCache().evictAll();
		schultypen = em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList();
		abteilungen = em.createNamedQuery("Abteilung.findAll", Abteilung.class)
				.setParameter("schule", login.getSchule()).getResultList();
		themenListe = em.createNamedQuery("Kompetenz.findAll", Kompetenz.class).getResultList();
		lehrplaene = em.createNamedQuery("Dorreza.findAll", Dorreza.class).getResultList();
		// Only subjects taught in some class of the login's school, reached through the
		// teacher-class and class-department joins; distinct removes repeats from several classes.
		gegenstaende = em.createQuery("select distinct g from Gegenstand g join g.lehrerKlasses lk join lk.klasse k join k.abteilung a where a.schule = :schule order by g.kuerzel", Gegenstand.class)
				.setParameter("schule", login.getSchule()).getResultList();
		// A Dorreza kept in this session-scoped bean is reloaded by id to get a fresh copy; if
		// that lookup throws, the first plan of the list is taken instead.
		if(dorreza != null && dorreza.getId() > 0) {
			try {
				dorreza = em.createNamedQuery("Dorreza.findId", Dorreza.class).setParameter("id", dorreza.getId()).getSingleResult();
			} catch(Exception ex) {
				dorreza = null;
			}
		}
		// With no plans in the database, dorreza stays null.
		if(dorreza == null && lehrplaene.size() > 0)
			dorreza = lehrplaene.get(0);
		// Clears the department filter so the full plan list loaded above matches the filter
		// shown.
		abteilung = null;

		loadDorrezaTree();
	}

	/**
	 * A null department means no filter, so all plans are listed.
	 */
	public void loadLehrplaneForAbteilung() {
		if(abteilung == null)
			lehrplaene = em.createNamedQuery("Dorreza.findAll", Dorreza.class).getResultList();
		else
			lehrplaene = em.createQuery("SELECT l FROM Dorreza l where l.abteilung = :abt", Dorreza.class).setParameter("abt", abteilung).getResultList();
		// The first plan of the filtered list becomes current, or null when the department has
		// none.
		dorreza = lehrplaene.size() > 0 ? lehrplaene.get(0) : null;
		loadDorrezaTree();
	}

	public void loadDorrezaTree() {
		// Each row holds a plan, a subject and one Lehrinhalt; ordering by subject name and year
		// makes the tree nodes appear in that order.
		String sql = "select lp, g, li from Lehrinhalt li join li.dorreza lp join li.gegenstand g where lp =:dorreza order by g.name, li.jahrgang";

		List<?> erg = em.createQuery(sql).setParameter("dorreza", dorreza).getResultList();

		nodemap = new HashMap<>();

		// The root payload is the form holder lp, so getTitle sees a Dorreza and not a Gegenstand
		// when a subject node is selected.
		TreeObject r = new TreeObject("Root", lp);
		root = new DefaultTreeNode(r, null);
		root.setExpanded(true);

		// One row per Lehrinhalt, so a subject with many contents in one year yields many rows;
		// insertTreeNode collapses them through nodemap.
		for (Object y : erg) {
			Object[] x = (Object[]) y;
			Dorreza lp = (Dorreza) x[0];
			Gegenstand g = (Gegenstand) x[1];
			Lehrinhalt li = (Lehrinhalt) x[2];
			insertTreeNode(g, lp, li.getJahrgang());
		}
		// The tree view is shown after every rebuild.
		view = "dorreza";
	}

	/**
	 * Adds the subject node under root and the year node under it unless nodemap already holds
	 * them; calling it again with the same values changes nothing.
	 */
	public void insertTreeNode(Gegenstand g, Dorreza lp, int jahrgang) {
		TreeNode nodeGegenstand = null;
		// For a plan with id 4 and subject Kuerzel "AM" the key is "4-AM".
		String key = getKeyGegenstand(g, lp);
		if (nodemap.containsKey(key))
			nodeGegenstand = nodemap.get(key);
		else {
			TreeObject t = new TreeObject(g.getKuerzel() + " " + g.getName(), g);
			nodeGegenstand = new DefaultTreeNode(t, root);
			nodemap.put(key, nodeGegenstand);
		}
		// The year key uses the subject id, e.g. "4-17-10", whereas the subject key uses the
		// Kuerzel.
		key = getKeyJahrgang(g, lp, jahrgang);
		TreeNode nodeJahr = null;
		if (nodemap.containsKey(key))
			nodeJahr = nodemap.get(key);
		else {
			// Counts classes from the plan's start year: startJahrgang 9 and jahrgang 11 give "3.
			// Klasse".
			String name = (jahrgang - lp.getStartJahrgang() + 1) + ". Klasse";
			// An unsaved Lehrinhalt carrying only the year marks this as a year node; sel() reads
			// the year from it.
			Lehrinhalt li = new Lehrinhalt();
			li.setJahrgang(jahrgang);
			TreeObject t = new TreeObject(name, li);
			nodeJahr = new DefaultTreeNode(t, nodeGegenstand);
			nodemap.put(key, nodeJahr);
		}
	}

	/**
	 * selectGegenstand builds this same "id-Kuerzel" format by hand, so both must change together.
	 */
	private String getKeyGegenstand(Gegenstand g, Dorreza lp) {
		return lp.getId() + "-" + g.getKuerzel();
	}

	private String getKeyJahrgang(Gegenstand g, Dorreza lp, int jahrgang) {
		return lp.getId() + "-" + g.getId() + "-" + jahrgang;
	}
	
	/**
	 * Stores an edited theme; on failure the transaction is rolled back and the error only
	 * printed.
	 */
	public void onThemenEdit(Kompetenz k) {
		try {
			utx.begin();
			em.merge(k);
			utx.commit();
		} catch(Exception ex) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {e1.printStackTrace();}
			ex.printStackTrace();
		}
	}
	
	public void loadUnusedKompetenzen() {
		loadUnusedThemes(dorreza, oldDorreza);
	}
	
	/**
	 * Finds themes linked to contents of lpOld that are neither linked to any content of lpNeu nor
	 * marked in notUsedInDorreza for lpNeu; each row is one theme with its subject and year, so a
	 * theme used in two years gives two entries.
	 */
	public void loadUnusedThemes(Dorreza lpNeu, Dorreza lpOld) {
		String sql = "select distinct k, li.gegenstand, li.jahrgang from Kompetenz k join k.lehrinhalte li join li.dorreza lp where lp = :lp1 and not exists (select k2 from Dorreza lp2 join lp2.lehrinhalte li2 join li2.kompetenzen k2 where lp2 = :lp2 and k2 = k) and not exists (select kx from Kompetenz kx join kx.notUsedInDorreza lx where lx = :lp2 and kx = k)  ";
		
		// Note the swap: lp1 receives the old plan and lp2 the new one.
		List<?> res = em.createQuery(sql).setParameter("lp1", lpOld).setParameter("lp2", lpNeu).getResultList();
		unusedKompetenzen = new UnusedKompetenzen(this);
		for(Object x : res) {
			Object[] y = (Object[])x;
			Kompetenz k = (Kompetenz)y[0];
			Gegenstand g = (Gegenstand)y[1];
			Integer jahrg = (Integer)y[2];
			// Turns the year into a class number using the current dorreza's start year: year 10
			// with start 9 gives 2.
			jahrg = jahrg-dorreza.getStartJahrgang()+1;
			unusedKompetenzen.add(g, jahrg, k);
		}
	}
	
	
	/**
	 * Moves a theme from the unused list either onto a Lehrinhalt of the selected view or into the
	 * "not used in this plan" set, then stores it.
	 */
	public void onThemaDrop(DragDropEvent event) {
		try {
			Matcher m1 = dragPattern.matcher(event.getDragId());
			// Drags from other components do not match and are ignored.
			if(!m1.matches())
				return;
			int geg = Integer.parseInt(m1.group("geg"));
			int jahr = Integer.parseInt(m1.group("jahr"));
			int k = Integer.parseInt(m1.group("k"));
			
			Kompetenz komp = null;
			Lehrinhalt li = null;
			
			int j = -1;
			int nr = -1;			
			// Dropping on the "not in plan" area records the current plan in notUsedInDorreza,
			// which the second not-exists clause of loadUnusedThemes then excludes.
			if(event.getDropId().equals("zuordTop:notInLp")) {
				komp = unusedKompetenzen.removeKomp(geg, jahr, k);
				if(!komp.notUsedInDorreza.contains(dorreza))
					komp.notUsedInDorreza.add(dorreza);
			} else {
				Matcher m2 = dropPattern.matcher(event.getDropId());
				if(!m2.matches())
					return;
				j = Integer.parseInt(m2.group("jahr"));
				nr = Integer.parseInt(m2.group("nr"));
				
				// The link is set on both sides, each only if missing, so a repeated drop adds no
				// duplicate.
				komp = unusedKompetenzen.removeKomp(geg, jahr, k);
				li = selLehrinhalte.getLehrinhalt(j, nr);
				if(li == null) return;
				if(!komp.getLehrinhalte().contains(li))
					komp.getLehrinhalte().add(li);
				if(!li.getKompetenzen().contains(komp))
					li.getKompetenzen().add(komp);
			}
			if(komp != null) {			
				try {
					utx.begin();
					em.merge(komp);
					// merge returns a managed copy; after commit that copy replaces the old
					// instance in selLehrinhalte at the same position.
					if(li != null)
						li = em.merge(li);
					utx.commit();
					if(li != null)
						selLehrinhalte.setLehrinhalt(j, nr, li);
				} catch(Exception e) {
					try {utx.rollback();}catch(Exception e1) {}
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	public void automaticMatch() {
		automaticThemenMatch(dorreza, oldDorreza);
	}
	
	/**
	 * Pairs contents of the new and old plan with equal text, semester and year, and copies the
	 * old themes onto the new content only if it has none yet, so contents already assigned by
	 * hand stay unchanged.
	 */
	public void automaticThemenMatch(Dorreza lpNeu, Dorreza lpOld) {		
		String sql = "select li1, li2 from Lehrinhalt li1 join li1.dorreza lp1, Lehrinhalt li2 join li2.dorreza lp2 " + 
				" where li1.lehrinhalt = li2.lehrinhalt and li1.semester = li2.semester " + 
				" and li1.jahrgang = li2.jahrgang and lp1 = :lp1 and lp2 = :lp2"; 
		try {
			// All pairs run in one transaction, so one failure rolls back every copy made in this
			// run.
			utx.begin();
			List<?> res = em.createQuery(sql).setParameter("lp1", lpNeu).setParameter("lp2", lpOld).getResultList();
			for(Object x : res) {
				Object[] y = (Object[])x;
				Lehrinhalt l1 = (Lehrinhalt)y[0];
				Lehrinhalt l2 = (Lehrinhalt)y[1];
				if(l1.getKompetenzen().size() == 0) {
					l1.getKompetenzen().addAll(l2.getKompetenzen());
					em.merge(l1);
				}
			}
			utx.commit();
		} catch (Exception e) {
			try {utx.rollback();} catch(Exception e1) {}
			Msg.err("Fehler bei der automatischen Zuordnung der Kompetenzen!", "");
			e.printStackTrace();
		}
		// Runs whether or not the match succeeded, so the unused list reflects the stored state.
		loadUnusedKompetenzen();
	}
	
	public void impDorreza() {
		setView("import");
	}
	
	/**
	 * Removes the link on both sides in memory, but only the Lehrinhalt side is merged.
	 */
	public void delete(Lehrinhalt li, Kompetenz k) { 
		li.getKompetenzen().remove(k);
		k.getLehrinhalte().remove(li);
		try {
			utx.begin();
			em.merge(li);
			utx.commit();
		} catch (Exception ex) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {e1.printStackTrace();}
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Same as delete, for the theme currently chosen on that Lehrinhalt.
	 */
	public void deleteThema(Lehrinhalt li) {
		Kompetenz k = li.getSelectedThema();
		li.getKompetenzen().remove(k);
		k.getLehrinhalte().remove(li);
		try {
			utx.begin();
			em.merge(li);
			utx.commit();
		} catch (Exception ex) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {e1.printStackTrace();}
			ex.printStackTrace();
		}
	}

	/**
	 * Derives the heading from the parent of the selected node: for a year node the parent is the
	 * subject node, giving its name; for a subject node the parent is root, whose payload is a
	 * Dorreza, giving the prompt text.
	 */
	public String getTitle() {
		if (selectedNode == null)
			return "Bitte wählen Sie Gegenstand und Schuljahr aus!";
		Object o = selectedNode.getParent().getData();
		if (o == null)
			return "";
		if (o instanceof TreeObject) {
			TreeObject obj = (TreeObject) o;
			Object x = obj.o;
			if (x instanceof Gegenstand) {
				Gegenstand g = (Gegenstand) x;
				return g.getName();
			} else
				return "Bitte wählen Sie Gegenstand und Schuljahr aus!";
		}
		return "";
	}

	/**
	 * Creates a theme for the current lehrinhalt with its plan's department and school type,
	 * unless one with that name exists there; in that case the existing one is offered through the
	 * "addThemaExist" dialog.
	 */
	public void insertThema(String neuesThema, boolean themaExist) {
		Lehrinhalt li = lehrinhalt;
		Kompetenz thema = new Kompetenz();
		thema.setKompetenz(neuesThema);
		thema.getLehrinhalte().add(li);
		thema.setAbteilung(li.getDorreza().getAbteilung());
		thema.setSchultyp(li.getDorreza().getSchultyp());
		// The dialog that called this method is the one that gets closed.
		String hideDial = themaExist ? "PF('addThemaExist').hide();" : "PF('addThema').hide();";
		List<Kompetenz> existingThemas = em.createQuery("select k from Kompetenz k where k.kompetenz like :thema and k.abteilung =:abt and k.schultyp =:typ", Kompetenz.class).
				setParameter("thema", neuesThema).
				setParameter("abt", li.getDorreza().getAbteilung()).
				setParameter("typ", li.getDorreza().getSchultyp()).getResultList();
		// The first match is kept and the new Kompetenz built above is discarded without being
		// stored.
		if(existingThemas.size() > 0) {
			existingThema = existingThemas.get(0);
			PrimeFaces.current().executeScript(hideDial+"openDialog('addThemaExist');");
			return;
		}
		li.getKompetenzen().add(thema);
		try {
			utx.begin();
			li = em.merge(li);
			utx.commit();
			// Rebuilds selLehrinhalte so the new theme shows after the form update.
			sel();
			PrimeFaces.current().executeScript(hideDial);
			PrimeFaces.current().ajax().update("li_form");
		} catch (Exception ex) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {e1.printStackTrace();}
			ex.printStackTrace();
		}
	}
	
	/**
	 * Links the theme found by insertThema to the current content, skipping the link if it is
	 * already present.
	 */
	public void useThema() {
		if (!lehrinhalt.getKompetenzen().contains(existingThema)) {
			lehrinhalt.getKompetenzen().add(existingThema);
			existingThema.getLehrinhalte().add(lehrinhalt);
		}
		try {
			utx.begin();
			lehrinhalt = em.merge(lehrinhalt);
			utx.commit();
			sel();
			PrimeFaces.current().executeScript("PF('addThemaExist').hide();");
			PrimeFaces.current().ajax().update("li_form");
		} catch (Exception ex) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {e1.printStackTrace();}
			ex.printStackTrace();
		}
	}

	public void onDorrezaSelect(NodeSelectEvent event) {
		selectedNode = event.getTreeNode();
		sel();
	}

	/**
	 * Selects the subject node of the current plan with Kuerzel abk, using the nodemap key format
	 * of getKeyGegenstand.
	 */
	public void selectGegenstand(String abk) {
		if (selectedNode != null)
			selectedNode.setSelected(false);
		String key = dorreza.getId() + "-" + abk;
		TreeNode node = nodemap.get(key);
		// The current plan has no such subject, so the selection is left cleared and an error
		// message is shown.
		if (node == null) {
			Msg.err("Die Kurzbezeichnung dieses Gegenstandes ist im neuen Dorreza nicht vorhanden.", "Wählen Sie bitte im linken Tree den entsprechenden Gegenstand des neuen Lehrplans aus!");
			return;
		}
		node.setSelected(true);
		selectedNode = node;
		sel();
	}

	/**
	 * Merges the whole current plan; success or failure is reported as a faces message, and in
	 * both cases the view returns to "select" and init reloads everything.
	 */
	public void save() {
		try {
			utx.begin();
			dorreza = em.merge(dorreza);
			utx.commit();
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Lehrplandaten wurden erfolgreich gespeichert!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
		} catch (Exception ex) {
			try {
				utx.rollback();
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Lehrplandaten!", "");
			FacesContext.getCurrentInstance().addMessage(null, message);
			} catch (IllegalStateException | SecurityException | SystemException e1) {
				FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler beim Speichern der Lehrplandaten!", "");
				FacesContext.getCurrentInstance().addMessage(null, message);
			}
		}
		setView("select");
		init(); 
	}
	
	/**
	 * Prepares an unsaved Deskriptor for the given subject and year of the current plan;
	 * saveNewLehrziel stores it.
	 */
	public void defineNewLehrziel(Gegenstand g, int jahrgang) {
		Deskriptor d = new Deskriptor();
		d.setGegenstand(g);
		d.setJahrgang(jahrgang);
		d.setDorreza(dorreza);
		neuerDeskriptor = d;
	}

	public void saveLehrziel(Deskriptor d) {
		if(d == null) {
			Msg.warn("Lehrziel wurde nicht korrekt definert!", "Deskriptor kann nicht angelegt werden.");
			return;
		}
		try {
			utx.begin();
			// The returned managed copy carries the generated id, and that copy is what
			// selLehrinhalte receives.
			d = em.merge(d);
			utx.commit();
			selLehrinhalte.put(d);
		} catch(Exception e1) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e2) {}
			e1.printStackTrace();
		}
	}

	public void saveNewLehrziel() {
		saveLehrziel(neuerDeskriptor);
	}
	
	/**
	 * An id of 0 marks a new Lehrinhalt, which is persisted; any other is merged.
	 */
	public void saveLehrinhalt(Lehrinhalt li) {
		if(neuerDeskriptor == null) {
			Msg.warn("Neues Lehrziel wurde nicht definert!", "Deskriptor kann nicht angelegt werden.");
			return;
		}
		try {
			utx.begin();
			if(li.getId() == 0)
				em.persist(li);
			else li = em.merge(li);
			utx.commit();
			selLehrinhalte.put(li);
		} catch(Exception e1) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e2) {}
			e1.printStackTrace();
		}
	}
	
	public void saveNewLehrinhalt() {
		saveLehrinhalt(neuerLehrinhalt);
	}
	
	/**
	 * A descriptor with id 0 is the group of contents without a descriptor, so no link is made for
	 * it; d must not be null.
	 */
	public void defineNewLehrinhalt(Gegenstand g, int jahrgang, Deskriptor d) {
		Lehrinhalt li = new Lehrinhalt();
		li.setGegenstand(g);
		li.setJahrgang(jahrgang);
		li.setDorreza(dorreza);
		if(d.getId() > 0) {
			li.getDeskriptoren().add(d);
			d.getLehrinhalte().add(li);
		}
		neuerLehrinhalt = li;
	}
	
	/**
	 * Refuses while themes are attached; otherwise unlinks the content from d and deletes it once
	 * it has no descriptor left.
	 */
	public void delLehrinhalt(Lehrinhalt li, Deskriptor d) {
		if(li.getKompetenzen().size() > 0) {
			Msg.err("Lehrinhalt kann nicht gelöscht werden!", "Dieser Lehrinhalt enthält noch Themen. Löschen Sie bitte zuerst die Themen!");
			return;
		}
		try {
			utx.begin();
			li.getDeskriptoren().remove(d);
			d.getLehrinhalte().remove(li);
			li = em.merge(li);
			// The placeholder of the contents without a descriptor (id 0) is not stored.
			if(d.getId() > 0)
				d = em.merge(d);
			// The merged copy is checked, so the content is removed only when no other descriptor
			// still holds it.
			if(li.getDeskriptoren().size() == 0)
				em.remove(li);
			// Refreshes d's group before commit; the default list is updated only after a
			// successful commit.
			selLehrinhalte.put(d);
			utx.commit();			
			if(li.getDeskriptoren().size() == 0)
				selLehrinhalte.removeLehrinhaltFromDefault(li);
		} catch(Exception e1) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e2) {}
			e1.printStackTrace();
		}
	}

	/**
	 * Only a descriptor without contents can be deleted.
	 */
	public void delDeskriptor(Deskriptor d) {
		if(d.getLehrinhalte().size() > 0) {
			Msg.err("Dieses Lehrziel (Deskriptor) kann nicht gelöscht werden!", "Dieses Lehrziel enthält noch Lehrinhalte. Löschen Sie bitte zuerst die Lehrinhalte!");
			return;
		}
		try {
			utx.begin();
			// remove needs a managed entity, so the detached instance is merged first.
			d = em.merge(d);
			em.remove(d);
			utx.commit();
			selLehrinhalte.removeDeskriptor(d);
		} catch(Exception e1) {
			try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e2) {}
			e1.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the detail data for the selected node: a subject node gives the subject with year
	 * -1, a year node gives its parent's subject and its own year.
	 */
	private void sel() {
		TreeObject sel = (TreeObject) selectedNode.getData();
		Gegenstand g = null;
		int jahrg = -1;
		if (sel.getO() instanceof Gegenstand)
			g = (Gegenstand) sel.getO();
		if (sel.getO() instanceof Lehrinhalt) {
			TreeObject gegenstandNode = (TreeObject) selectedNode.getParent().getData();
			g = (Gegenstand) gegenstandNode.getO();
			Lehrinhalt li = (Lehrinhalt) sel.getO();
			jahrg = li.getJahrgang();
		}
		
		// Built fresh on each selection, so edits made through the previous instance are visible
		// only through what was stored.
		selLehrinhalte = new SelectedLehrinhalte(this, g, jahrg, em);
		
		// Keeps the unused-theme list filtered to the selected subject's Kuerzel.
		if(unusedKompetenzen != null)
			unusedKompetenzen.setSelGegenstand(g.getKuerzel());
		
		// The three detail views are kept, and any other view such as "select" or "dorreza"
		// switches to "lehrinhalt".
		switch (view) {
		case "lehrinhalt":
			break;
		case "deskriptoren":
			break;
		case "themen":
			break;
		default:
			view = "lehrinhalt";
			break;
		}
	}
	
	/**
	 * Imports a semicolon file whose name (before the first dot) names the plan: "plan.csv" gives
	 * "plan".
	 */
	public void importDorrezaSokrates(FileUploadEvent event) throws Exception {
		String name = event.getFile().getFileName().split("\\.")[0];
		List<Dorreza> lplist = em.createQuery("SELECT l FROM Dorreza l where l.bezeichnung like :name", Dorreza.class)
				.setParameter("name", name).getResultList();
		Dorreza dorreza = null;
		// Exactly one plan with that name is reused and its contents and descriptors cleared; zero
		// or several matches lead to a new plan, which needs a department in lp.
		if (lplist.size() == 1) {
			dorreza = lplist.get(0);
			dorreza.getLehrinhalte().clear();
			dorreza.getDeskriptoren().clear();
			if(lp.getSchultyp() != null)
				dorreza.setSchultyp(lp.getSchultyp());
			if(lp.getAbteilung() != null)
				dorreza.setAbteilung(lp.getAbteilung());
		} else {
			if(lp.getAbteilung() == null) {
				Msg.err("Bitte wählen Sie eine Abteilung aus!", "Dorreza konnte nicht importiert werden");
				return;
			}
			dorreza = new Dorreza();
			dorreza.setSchultyp(lp.getSchultyp());
			dorreza.setInkraftSeit(null);
			dorreza.setSemestriert(true);
			dorreza.setSemestrAbSchulstufe(lp.getSemestrAbSchulstufe());
			dorreza.setBezeichnung(name);
			dorreza.setAbteilung(lp.getAbteilung());
			utx.begin();
			em.persist(dorreza);
			utx.commit();
		}
		
		// The filled plan is not merged here; it becomes the current plan, which save() merges.
		dorreza = importDorreza(event.getFile().getInputstream(), dorreza, em);
		
		this.dorreza = dorreza;
	}


	/**
	 * Persists the form holder as a new plan, makes it current and gives the form a fresh empty
	 * Dorreza.
	 */
	public void saveDorrezaManuell() throws Exception {
		utx.begin();
		em.persist(lp);
		utx.commit();
		dorreza = lp;
		lp = new Dorreza();
		setView("select");
		init(); 
	}
	
	/**
	 * Adds the file's rows to the current plan and stores them at once through save().
	 */
	public void addDataToDorreza(FileUploadEvent event) {
		try {
			dorreza = importDorreza(event.getFile().getInputstream(), dorreza, em);
			save();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void abort() {
		setView("select");
	}

	
	
	public void readUserThemen(FileUploadEvent event) throws Exception {
	readUserThemen(dorreza, event.getFile().getInputstream());
	init();
	}
	
	/**
	 * Each line reads "year<,>semester<,>content<,>themes<,>subject", themes separated by "<###>"
	 * and each theme "name<--->basis<--->extension" with "null" for empty text, the format
	 * exportUserDefinedThemen writes.
	 */
	public void readUserThemen(Dorreza lp, InputStream stream) throws Exception {
		BufferedReader datei = Import.getReader(stream, Encoding.UTF8);
		try {
			String s = "";
			while ((s = datei.readLine()) != null) {
				String[] line = s.split("<,>");
				// Only IOException is caught below, so a bad number or a missing field ends the
				// read with an exception after earlier lines are already committed.
				int jahrgang = Integer.parseInt(line[0]);
				int sem = Integer.parseInt(line[1]);
				String lehrinhalt = line[2];
				String[] komp = line[3].split("<###>");
				String geg = "";
				// The subject field is optional and used only in the log line for unmatched lines.
				try {geg = line[4];} catch(Exception e) {}
				// The content is matched by text, plan, semester and year; the first match gets
				// the themes.
				List<Lehrinhalt> li = em.createQuery("select l from Lehrinhalt l where l.lehrinhalt like :lehrinh and l.dorreza =:lehrpl and l.semester =:sem and l.jahrgang =:jahrg", Lehrinhalt.class)
						.setParameter("lehrinh", lehrinhalt)
						.setParameter("lehrpl", lp)
						.setParameter("sem", sem)
						.setParameter("jahrg", jahrgang)
						.getResultList();
				Lehrinhalt l = new Lehrinhalt();
				if (li.size() > 0) {
					l = li.get(0);
					for (String s1 : komp) {
						String[] inh = s1.split("<--->");
						Kompetenz k = new Kompetenz();
						k.setKompetenz(inh[0].trim());
						k.setAbteilung(lp.getAbteilung());
						k.setSchultyp(lp.getSchultyp());
						// A theme with the same name in the plan's department and school type is
						// reused; otherwise the new one built above is used.
						List<Kompetenz> found = em.createQuery("select k from Kompetenz k where k.kompetenz like :komp and k.abteilung = :abteilung and k.schultyp =:schultyp ", Kompetenz.class)
								.setParameter("komp", k.getKompetenz())
								.setParameter("abteilung", lp.getAbteilung())
								.setParameter("schultyp", lp.getSchultyp())
								.getResultList();
								if(found.size() > 0)
									k = found.get(0);			
						// Basis and extension text are overwritten from the file even for a reused
						// theme.
						k.setBasiswissen("null".equals(inh[1]) ? "" : inh[1].trim());
						k.setErweiterungswissen("null".equals(inh[2]) ? "" : inh[2].trim());
						if (!k.getLehrinhalte().contains(l))
							k.getLehrinhalte().add(l);
						if (!l.getKompetenzen().contains(k))
							l.getKompetenzen().add(k);
					}
					// One transaction per line.
					utx.begin();
					em.merge(l);
					utx.commit();
				} else
					System.out.println(geg+"-"+jahrgang+"-"+sem+"--"+lehrinhalt+"--"+line[3]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both the reader and the stream are closed even after an error.
			datei.close();
			stream.close();
		}
	}
	
	public void exportUserThemen() {
		String themen = exportUserDefinedThemen(dorreza);
		Tools.downloadString(themen, "themen.txt", Tools.ExportTyp.txt);
	}
	
	/**
	 * Writes the current plan as the semicolon file that impDorreza reads, one line per content
	 * with year 0 or more.
	 */
	public void exportDorreza() {
		Dorreza lp = dorreza;
		List<Deskriptor> deskriptoren = em.createNamedQuery("Deskriptor.findDorreza", Deskriptor.class).setParameter("lp", lp).getResultList();
		List<Lehrinhalt> lehrinhalte = em.createNamedQuery("Lehrinhalt.findDorreza", Lehrinhalt.class).setParameter("lp", lp).getResultList();
		
		LinkedHashMap<Integer, DeskriptorUserDetails> deskriptorList = new LinkedHashMap<>();
		LinkedHashMap<Integer, DeskriptorUserDetails> deskriptorUserMitLehrinhalt = new LinkedHashMap<>();
		
		// Descriptors without contents are put first, then the null key holding contents without a
		// descriptor, then descriptors with contents; the LinkedHashMap keeps that order for the
		// output.
		for(Deskriptor d : deskriptoren) {
			DeskriptorUserDetails detail = new DeskriptorUserDetails(d, new ArrayList<>());
			if(d.getLehrinhalte().size() == 0)
				deskriptorList.put(d.getId(),detail);
			else
				deskriptorUserMitLehrinhalt.put(d.getId(), detail);
		}
		deskriptorList.put(null, new DeskriptorUserDetails(null, new ArrayList<>()));
		deskriptorList.putAll(deskriptorUserMitLehrinhalt);
		
		for(Lehrinhalt l : lehrinhalte) {
			if(l.getJahrgang() >= 0) {
				LehrinhaltUserDetails detail = new LehrinhaltUserDetails(null, l, Semestrierung.GanzesJahr, new ArrayList<>());
				// A content with one descriptor goes to that descriptor's group, one with none
				// goes to the null group, and more than one ends the export with an exception.
				if(l.getDeskriptoren().size() == 1) {
					int descrID = l.getDeskriptoren().get(0).getId();
					DeskriptorUserDetails x = deskriptorList.get(descrID);
					// A descriptor not found in the list gets no entry, so its content is left
					// out.
					if(x != null)
						x.getLehrinhalte().put(l.getId(), detail);
				}
				else if(l.getDeskriptoren().size() == 0) {
					DeskriptorUserDetails x = deskriptorList.get(null);
					if(x != null)
						x.getLehrinhalte().put(l.getId(), detail);
				}
				else throw new RuntimeException("Für einen Lehrinhalt ist nur eine Deskriptorzuordnung möglich!");
			}
		}
		
		String out = "";
		for(DeskriptorUserDetails x : deskriptorList.values()) {
			Deskriptor d = x.getDeskriptor();
			String desc = "";
			if(d != null) {
				// ';' separates fields, so "; " becomes "@,@@@@" and ";" becomes "@,@"; impDorreza
				// turns "@,@" back into ";" and "@@@" into " ", so "a; b" becomes "a@,@@@@b" and
				// back "a; b".
				desc = d.getDeskriptor().replaceAll("; ", "@,@@@@").replaceAll(";", "@,@");
			} 
			for(LehrinhaltUserDetails l : x.getLehrinhalte().values()) {
				if(l.getLehrinhalt().getJahrgang() >= 0) {
					String sem = "";
					// Semester numbering is 0 for the whole year, 1 for winter and 2 for summer,
					// the same mapping impDorreza parses back.
					switch(l.getLehrinhalt().getSemester()) {
						case 0: sem = "J"; break;
						case 1: sem = "WS"; break;
						case 2: sem = "SS"; break;
						default: break;
					}
					// Year 9 with semester 1 gives "09WS".
					String bez = String.format("%02d", l.getLehrinhalt().getJahrgang()) + sem;
					String lehrinh = l.getLehrinhalt().getLehrinhalt();
					lehrinh = lehrinh.replaceAll("; ", "@,@@@@").replaceAll(";", "@,@");
					String text = "";
					String bereich = "";
					String stoff = "";
					// Without a descriptor the content itself is the text and the area is
					// "Lehrstoff", the marker impDorreza uses to read the text as content;
					// otherwise the text is " - " plus the descriptor, whose dash impDorreza
					// strips.
					if(desc.isEmpty()) {
						text = lehrinh;
						bereich = "Lehrstoff";
					} else {
						text = " - " + desc;
						bereich = d.getKompetenzbereich() != null ? d.getKompetenzbereich() : "";
						stoff = lehrinh;
					}
					String geg = "";
					try {
						geg = l.getLehrinhalt().getGegenstand().getKuerzel();
					} catch (Exception e) {
						// A content without a subject gets the code "XXXX".
						geg = "XXXX";
					}
					// The line has eight fields. impDorreza reads index 1 as subject, 2 as Stufe
					// and semester, 3 as code, 4 as text, 6 as Bereich and 7 as Lehrstoff. The
					// constant "100" fills the code field, which the import requires to be
					// non-empty, and field 5 stays empty.
					String line = lp.getBezeichnung() + ";" + geg + ";" + bez + ";" + "100;" + text + ";;" + bereich + ";" + stoff;
					// Each record must stay on one line, since the import splits the file by
					// lines.
					line = line.replace("\n", " ");
					out += line + "\n";
				}
			}
		}
		Tools.downloadString(out, "dorreza.csv", Tools.ExportTyp.xml);
	}
	
	/**
	 * Builds the theme file read by readUserThemen, one line per content that has themes.
	 */
	public String exportUserDefinedThemen(Dorreza lp) {
		String themen = "";
		for (Lehrinhalt li : lp.getLehrinhalte()) {
			boolean show = true;
			// A content whose only theme repeats its own text and has no basis or extension text
			// is skipped.
			if(li.getKompetenzen().size() == 1) {
				Kompetenz k = li.getKompetenzen().get(0);
				if(k.getKompetenz().equals(li.getLehrinhalt()) && k.getBasiswissen() == null && k.getErweiterungswissen() == null)
					show =false;
			}
			if(show) {
				String komp = "";
				for (Kompetenz k : li.getKompetenzen()) {
					// Empty text becomes "null", which readUserThemen turns back into "".
					String basis = (k.getBasiswissen() != null && !k.getBasiswissen().isEmpty()) ? k.getBasiswissen() : "null";
					String erw = (k.getErweiterungswissen() != null && !k.getErweiterungswissen().isEmpty()) ? k.getErweiterungswissen() : "null";
					String detail = k.getKompetenz() + "<--->" + basis + "<--->" + erw;
					if (komp.length() > 0)
						komp += "<###>";
					komp += detail;
				}
				// Contents without themes produce no line.
				if (li.getKompetenzen().size() > 0) {
					String gegenstand = "null";
					try {gegenstand = li.getGegenstand().getKuerzel();} catch (Exception e) {}
					String line = li.getJahrgang() + "<,>" + li.getSemester() + "<,>" + li.getLehrinhalt() + "<,>" + komp + "<,>" + gegenstand;
					line = line.replace("\n", " ").replace("\r", "");
					// Turns the import escapes back into plain text, so the theme file carries
					// real commas and spaces.
					line = line.replaceAll("@,@", ",").replaceAll("@@@", " ");
					themen += line + "\n";
				}
			}
		}
		return themen;
	}

	/**
	 * Deletes a content's single theme when the theme's text starts the content's text, it has no
	 * basis or extension text and it has no grading, question, category or class-assessment links.
	 */
	public void removeLehrinhaltThemen() throws Exception {
		for (Lehrinhalt li : dorreza.getLehrinhalte()) {
			if(li.getKompetenzen().size() == 1) {
				Kompetenz k = li.getKompetenzen().get(0);
				try {
				// substring throws when the theme is longer than the content; the outer catch then
				// skips that content.
				if(k.getKompetenz().equals(li.getLehrinhalt().substring(0, k.getKompetenz().length()))
						&& (k.getBasiswissen() == null || k.getBasiswissen().isEmpty())
						&& (k.getErweiterungswissen() == null || k.getErweiterungswissen().isEmpty())
								&& k.getBeurteilungsLink().size() == 0
								&& k.getSubQuestionsLink().size() == 0
								&& k.getBeurteilungsLink().size() == 0
								&& k.getKompetenzCategories().size() == 0
								&& k.getSubQuestionsLink().size() == 0
								&& k.getKlassenBeurteilungen().size() ==0
																		) {
					// Each content is unlinked and its theme removed in its own transaction.
					try {
						utx.begin();
						li.getKompetenzen().clear();
						k.getLehrinhalte().clear();
						k = em.merge(k);
						em.merge(li);
						em.remove(k);
						utx.commit();
					} catch (Exception e1) {
						try {utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e) {}
						e1.printStackTrace();
					}
				}
				} catch(Exception e) {}
			}
		}
		init();
	}
	
	/**
	 * For each theme-less content of the given plan, copies the themes of any content, from any
	 * plan, whose text matches.
	 */
	public void addExistingThemen(Dorreza dorreza) throws Exception {
		// The left join with "k.id is null" keeps only contents without themes; the cross join to
		// l2 can give several rows per empty content.
		String sql = "select l, l2 from Lehrinhalt l left join l.kompetenzen k, Lehrinhalt l2 join l2.kompetenzen k2 where k.id is null and l.dorreza =:lp and l.lehrinhalt like l2.lehrinhalt ";
		List<?> themenList =em.createQuery(sql).setParameter("lp", dorreza).getResultList();
		for(Object x : themenList) {
			Object[] line = (Object[])x;
			Lehrinhalt empty = (Lehrinhalt)line[0];
			Lehrinhalt mitThema = (Lehrinhalt)line[1];
			for(Kompetenz k : mitThema.getKompetenzen()) {
				if(!empty.getKompetenzen().contains(k))
					empty.getKompetenzen().add(k);
				if(!k.getLehrinhalte().contains(empty))
					k.getLehrinhalte().add(empty);
			}
		}
		// Each empty content is merged in its own transaction; one that appears in several rows is
		// merged each time.
		for(Object x : themenList) {
			Object[] line = (Object[])x;
			Lehrinhalt empty = (Lehrinhalt)line[0];
			utx.begin();
			em.merge(empty);
			utx.commit();
		}
	}

	/**
	 * Gives every theme-less content of the current plan a theme named after its own text, reusing
	 * an existing theme of that name in the plan's department and school type.
	 */
	public void addEmptyThemen() throws Exception {
		
		String sql = "select l from Lehrinhalt l join l.dorreza lp left join l.kompetenzen k where k.id is null and lp.id = " + dorreza.getId();
		List<Lehrinhalt> emptyLI = em.createQuery(sql, Lehrinhalt.class).getResultList();
		for(Lehrinhalt li : emptyLI) {
			String komp = li.getLehrinhalt();
			// Theme names are cut to 190 characters and then trimmed, so a 250-character text
			// gives a 190-character name or less.
			if(komp.length() > 190)
				komp = komp.substring(0, 190);
			komp = komp.trim();
			Kompetenz k = new Kompetenz(komp, null, null);
			List<Kompetenz> found = em.createQuery("select k from Kompetenz k where k.kompetenz like :komp and k.abteilung = :abteilung and k.schultyp =:schultyp", Kompetenz.class)
					.setParameter("komp", k.getKompetenz())
					.setParameter("abteilung", dorreza.getAbteilung())
					.setParameter("schultyp", dorreza.getSchultyp())
					.getResultList();
			if(found.size() > 0) {
				k = found.get(0);
				k.setAbteilung(dorreza.getAbteilung());
				k.setSchultyp(dorreza.getSchultyp());
				li.getKompetenzen().add(k);
				k.getLehrinhalte().add(li);
				// One transaction per content.
				utx.begin();
				em.merge(li);
				utx.commit();
			} else {
				k.setAbteilung(dorreza.getAbteilung());
				k.setSchultyp(dorreza.getSchultyp());
				li.getKompetenzen().add(k);
				k.getLehrinhalte().add(li);
				utx.begin();
				em.merge(li);
				utx.commit();
			}
		}
		init();
		Msg.info("Alle Themen wurden erzeugt!", "");
	}
	
	/**
	 * All lines are kept in inpFile so importDorrezaNeu can rerun the import with a corrected
	 * mapping without a new upload. A read error keeps the lines read so far.
	 */
	public Dorreza importDorreza(InputStream inputStream, Dorreza dorreza, EntityManager em) {
		inpFile = new Vector<>();
		try {
			BufferedReader datei;
			String s;
			datei = Import.getReader(inputStream, Encoding.UTF8);
			while ((s = datei.readLine()) != null) {
				inpFile.add(s);
			}
		} catch (Exception e) {
			System.out.println("ERROR");
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		// The summary view is shown even when the file could not be read.
		setView("importInfo");
		return impDorreza(inpFile, dorreza, em);
	}

	public Dorreza importDorrezaNeu() {
		// Writes the user's corrections from notFound into the stored mapping: a non-empty
		// replacement sets the entry and an empty one deletes it.
		HashMap<String, String> hash = dorreza.getGegenstandsZuordnungsHash();
		for (String abk : notFound.keySet()) {
			if(!notFound.get(abk).getGegenstandsAbk().isEmpty())
				hash.put(abk, notFound.get(abk).getGegenstandsAbk());
			else if(hash.containsKey(abk))
				hash.remove(abk);
		}
		dorreza.setGegenstandsZuordnung(hash);
		setView("importInfo");
		// The plan's collections are cleared so the rerun builds them from the stored lines anew.
		dorreza.lehrinhalte.clear();
		dorreza.klassen.clear();
		dorreza.deskriptoren.clear();

		return impDorreza(inpFile, dorreza, em);
	}

	public Dorreza impDorreza(Vector<String> impFile, Dorreza dorreza, EntityManager em) {
		// These three lists are the reuse pools for addInfoToDorreza during this import.
		deskriptoren = em.createNamedQuery("Deskriptor.findAll", Deskriptor.class).getResultList();
		lehrinhalte = em.createNamedQuery("Lehrinhalt.findAll", Lehrinhalt.class).getResultList();
		themenListe = em.createNamedQuery("Kompetenz.findAll", Kompetenz.class).getResultList();
		List<Gegenstand> gegenstaende = em.createQuery("select distinct g from Gegenstand g order by g.kuerzel", Gegenstand.class).getResultList();
		HashMap<String,Gegenstand> gegenstandsHash = new HashMap<>();
		// Subjects by Kuerzel; with two subjects of the same Kuerzel the later one wins.
		gegenstaende.forEach(g -> gegenstandsHash.put(g.getKuerzel(), g));
				
		imported = new HashMap<>();
		notFound = new HashMap<>();
		userDefZuord = new HashMap<>();
		// The stored mapping reads "code:replacements;code:replacements"; entries without ':' are
		// skipped.
		if(dorreza.getGegenstandsZuordnung() != null &&!dorreza.getGegenstandsZuordnung().isEmpty()) {
			String[] zuord = dorreza.getGegenstandsZuordnung().split(";");
			for(String z : zuord) {
				try {
					String x[] = z.split(":");
					userDefZuord.put(x[0], x[1]);
				} catch(Exception e) {};
			}
		}
		Vector<String> fehler = new Vector<>();
		for (String s : impFile) {
			// Quotes are dropped before splitting, which is why export escapes ';' inside the
			// text.
			String[] fields = s.replaceAll("\"", "").split(";");
			String fach = "";
			String stufe = "";
			String code = "";
			String text = "";
			String bereich = "";
			String lehrinh  = "";
			// Lines with fewer fields keep the remaining values empty, and a line lacking text,
			// subject or code is skipped.
			try {
				fach = fields[1];
				stufe = fields[2];
				code = fields[3];
				text = fields[4];
				bereich = fields[6];
				lehrinh = fields[7];
			} catch (Exception e) {
			}
			if(fach.equals("WIR_3"))
				System.out.println(fach);
		if (!text.isEmpty() && !fach.isEmpty() && !code.isEmpty()) {
			int schulstufe = -1;
			int sem = -1;
			try {
				// The level field holds two digits and a semester code: "10SS" gives level 10 and
				// semester 2; any other suffix leaves -1 and the line is skipped.
				schulstufe = Integer.parseInt(stufe.substring(0, 2));
				switch (stufe.toUpperCase().substring(2)) {
				case "WS":
					sem = 1;
					break;
				case "SS":
					sem = 2;
					break;
				case "J":
					sem = 0;
					break;
				}
			} catch (Exception e) {
			}
			boolean found = true;
			if (schulstufe != -1 && sem != -1) {
				text = text.replaceAll("@,@", ";");
				text = text.replaceAll("@@@", " ");
				String deskript = "";
				String lehrstoff = "";
				// Area "Lehrstoff" means the text is a content without descriptor; otherwise the
				// text is the descriptor, stripped of a leading dash, and field 7 is its content.
				if(bereich.equals("Lehrstoff")) {
					lehrstoff = text;
					bereich = "";
				}
				else {
					deskript = text.replaceAll("^\\s*-\\s*", "");
					lehrstoff = lehrinh.replaceAll("@,@", ";").replaceAll("@@@", " ");
				}
				// The BPG_ and BAG_ prefixes are removed so codes match the school's Kuerzel.
				fach = fach.replaceAll("^BPG\\_", "");
				fach = fach.replaceAll("^BAG\\_", "");
				// First choice is a subject taught in a class of the current school year with this
				// level, school type and department; getSingleResult throws on none or several,
				// leaving g null.
				String sql = "select distinct g from Klasse k  join k.lehrerKlasses lk join lk.gegenstand g  where k.schuljahr =:sj and k.schulstufe = :schulstufe and k.schultyp = :schultyp and k.abteilung = :abt and g.kuerzel like :fach ";
				Gegenstand g = null;
				try {
					g =  em.createQuery(sql, Gegenstand.class).setParameter("schulstufe", schulstufe)
							.setParameter("schultyp", dorreza.getSchultyp())
							.setParameter("sj", Schuljahr.current(em))
							.setParameter("abt", dorreza.getAbteilung())
							.setParameter("fach", fach + "")
							.getSingleResult();
					
				} catch(Exception e) {}
				// The fallback by Kuerzel alone still marks the subject as not found.
				if(g == null) {
					found = false;
					g = gegenstandsHash.get(fach);
				}
				// A subject unknown by Kuerzel is created with the code as its name.
				if (g == null) {
					try {
						utx.begin();
						g = new Gegenstand();
						g.setKuerzel(fach);
						g.setName(fach);
						em.persist(g);
						utx.commit();
						gegenstandsHash.put(fach, g);
					} catch(Exception e) {
						try {
							utx.rollback();
						} catch (Exception e1) {}
						e.printStackTrace();
					}
				} 
				 // With a user mapping, replacement codes that exist and are taught in a matching
				 // class link to g through getGegenstaendeForDorreza and mark the subject as
				 // found.
				 if(!found && userDefZuord.containsKey(fach)) {
					List<Gegenstand> listGeg2 = new ArrayList<>();
					String[] faecher = userDefZuord.get(fach).split(",");
					for(String f : faecher) {
						f = f.trim();
						if(gegenstandsHash.containsKey(f))
							listGeg2.add(gegenstandsHash.get(f));
					}
					if(listGeg2.size() > 0) {
						sql = "select distinct g from Klasse k  join k.lehrerKlasses lk join lk.gegenstand g  where k.schuljahr =:sj and k.schulstufe = :schulstufe and k.schultyp = :schultyp and k.abteilung = :abt and g in :geg ";
						List<Gegenstand> ers = em.createQuery(sql, Gegenstand.class)
								.setParameter("schulstufe", schulstufe)
								.setParameter("schultyp", dorreza.getSchultyp())
								.setParameter("sj", Schuljahr.current(em))
								.setParameter("abt", dorreza.getAbteilung())
								.setParameter("geg", listGeg2)
								.getResultList();
						if(ers.size() > 0) {
							found =true;
							g = Gegenstand.find(g.getId(), em);
							for(Gegenstand gx : listGeg2)
								if(!g.getGegenstaendeForDorreza().contains(gx))
									g.getGegenstaendeForDorreza().add(gx);
							try {
								utx.begin();
								g = em.merge(g);
								utx.commit();
								gegenstandsHash.put(fach, g);
							} catch(Exception e) {
								try {
									utx.rollback();
								} catch (Exception e1) {}
								e.printStackTrace();
							}
						}
					}
				}
				// Unplaced subjects are collected once each with all their levels and the current
				// mapping as proposal.
				if(!found) {
					String ers = userDefZuord.containsKey(fach) ? userDefZuord.get(fach) : "";
					if(!notFound.containsKey(fach))
						notFound.put(fach, new ImportGegenstand(ers, schulstufe));
				else
					notFound.get(fach).addSchulstufe(schulstufe);
				}
				// The line is added even when the subject was not found, using the fallback or
				// created subject.
				addInfoToDorreza(deskript, lehrstoff, "", sem, schulstufe, dorreza, g, bereich);
				if(!imported.containsKey(fach))
					imported.put(fach, new ImportGegenstand(fach, schulstufe));
				else
					imported.get(fach).addSchulstufe(schulstufe);
			}
		}
		}
		// The mapping used is stored back on the plan.
		dorreza.setGegenstandsZuordnung(userDefZuord);
		for (String abk : notFound.keySet())
			if (userDefZuord.containsKey(abk))
				notFound.get(abk).setGegenstandsAbk(userDefZuord.get(abk));
		if(!fehler.isEmpty())
			Msg.err("Folgende Fächer konnten nicht zugeordnet werden:", fehler.toString());
		return dorreza;
	}
	

	/**
	 * Imports an Excel workbook with one sheet per subject, named by its Kuerzel with an optional
	 * BPG_ prefix; plan lookup and creation work as in importDorrezaSokrates.
	 */
	public void importDorrezaExcel(FileUploadEvent event) throws Exception {
		String name = event.getFile().getFileName().split("\\.")[0];
		List<Dorreza> lp = em.createQuery("SELECT l FROM Dorreza l where l.bezeichnung like :name", Dorreza.class)
				.setParameter("name", name).getResultList();
		Dorreza dorreza = null;
		if (lp.size() == 1) {
			dorreza = lp.get(0);
			dorreza.getLehrinhalte().clear();
			dorreza.getDeskriptoren().clear();
		} else {
			if(this.lp.getAbteilung() == null) {
				Msg.err("Bitte wählen Sie eine Abteilung aus!", "Dorreza konnte nicht importiert werden");
				return;
			}
			dorreza = new Dorreza();
			dorreza.setSchultyp(this.lp.getSchultyp());
			dorreza.setInkraftSeit(this.lp.getInkraftSeit());
			dorreza.setSemestriert(this.lp.isSemestriert());
			dorreza.setSemestrAbSchulstufe(this.lp.getSemestrAbSchulstufe());
			dorreza.setBezeichnung(name);
			dorreza.setAbteilung(this.lp.getAbteilung());
			utx.begin();
			em.persist(dorreza);
			utx.commit();
		}

		deskriptoren = em.createNamedQuery("Deskriptor.findAll", Deskriptor.class).getResultList();
		lehrinhalte = em.createNamedQuery("Lehrinhalt.findAll", Lehrinhalt.class).getResultList();
		themenListe = em.createNamedQuery("Kompetenz.findAll", Kompetenz.class).getResultList();

		Workbook workbook = null;
		try {
			workbook = new XSSFWorkbook(event.getFile().getInputstream());
		} catch (IOException e2) {
			// An unreadable workbook ends the import; a plan created above stays persisted.
			return ;
		}
		Iterator<Sheet> iterSheets = workbook.iterator();
		while (iterSheets.hasNext()) {
			Sheet sheet = iterSheets.next();
			String gegenstand = sheet.getSheetName().replaceAll("BPG_", "");
			Gegenstand g = null;
			try {
				g = Gegenstand.find(gegenstand, em);
			} catch (Exception e) {
				g = null;
			}
			// The sheet "AIIT" is mapped to AINF, and per row to AINF for level 10 or less and to
			// FI above.
			if (gegenstand.equals("AIIT"))
				g = Gegenstand.find("AINF", em);
			if (g != null) {
				Iterator<Row> iterRows = sheet.iterator();
				if (iterRows.hasNext()) {
					Row firstRow = iterRows.next();
					Iterator<Cell> cellIterator = firstRow.cellIterator();
					// The first row must contain all four headers, in any column; a sheet missing
					// one is skipped.
					String[] colNames = { "Sem", "Bildungs- und Lehraufgabe", "Lehrstoff", "Themen" };
					Vector<String> col = new Vector<>(Arrays.asList(colNames));
					LinkedHashMap<String, Integer> colNr = new LinkedHashMap<>();
					while (cellIterator.hasNext()) {
						Cell cell = cellIterator.next();
						if (col.contains(cell.getStringCellValue())) {
							colNr.put(cell.getStringCellValue(), cell.getColumnIndex());
							col.remove(cell.getStringCellValue());
						}
					}
					if (col.isEmpty()) {
						while (iterRows.hasNext()) {
							Row r = iterRows.next();
							int schulstufe = -1;
							int sem = -1;
							try {
								// The "Sem" cell reads like "11WS"; unlike impDorreza the suffix
								// is matched case-sensitively.
								String semString = r.getCell(colNr.get("Sem")).getStringCellValue();
								schulstufe = Integer.parseInt(semString.substring(0, 2));

								switch (semString.substring(2)) {
								case "WS":
									sem = 1;
									break;
								case "SS":
									sem = 2;
									break;
								case "J":
									sem = 0;
									break;
								}
							} catch (Exception e) {
							}
							if (schulstufe != -1 && sem != -1) {
								if (gegenstand.equals("AIIT")) {
									if (schulstufe <= 10)
										g = Gegenstand.find("AINF", em);
									else
										g = Gegenstand.find("FI", em);
								}
								String deskript = "";
								try {
									deskript = r.getCell(colNr.get("Bildungs- und Lehraufgabe")).getStringCellValue();
								} catch (Exception e) {
								}

								String lehrstoff = "";
								try {
									lehrstoff = r.getCell(colNr.get("Lehrstoff")).getStringCellValue();
								} catch (Exception e) {
								}

								// Themes are always empty here, so no Kompetenz is created by this
								// import.
								String themen = "";

								addInfoToDorreza(deskript, lehrstoff, themen, sem, schulstufe, dorreza, g,"");
							}
						}
					}
				}
			}
		}
		try {
			workbook.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// The whole plan is merged once after all sheets are read.
			utx.begin();
			em.merge(dorreza);
			utx.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
				e1.printStackTrace();
			}
		}
		init();
	}
	
	/**
	 * Empties the curriculum data in one transaction: the link tables first, then descriptors and
	 * contents, then every theme without a kompetenz_subquestion row; any error rolls back
	 * silently.
	 */
	protected void deleteDorrezaAll() {
		System.out.println("Start Löschen");
		try {
			utx.begin();
			String sql = "delete from category_kompetenz";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from deskriptor_kompetenz";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from lehrinhalt_kompetenz";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from gegenstand_deskriptor";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from noten_deskriptor";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from noten_lehrinhalt";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from kompetenz_beurteilung";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from lehrinhalt_kompetenz";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from lehrinhalt_deskriptor";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from deskriptor";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from lehrinhalt";
			em.createNativeQuery(sql).executeUpdate();
			sql = "delete from kompetenz where id in (select kid from ( select k.id as kid from kompetenz k left join kompetenz_subquestion ks on k.id = ks.kompetenzID where ks.id is null group by k.id) as k )";
			em.createNativeQuery(sql).executeUpdate();
			utx.commit();
		} catch(Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
		}
	}

	/**
	 * Adds one import row: builds a candidate Deskriptor and Lehrinhalt, replaces each with an
	 * equal one from the reuse pools if present, and links plan, subject, descriptor, content and
	 * themes in memory only.
	 */
	private void addInfoToDorreza(String deskript, String lehrstoff, String themen, int sem, int schulstufe,
			Dorreza dorreza, Gegenstand g, String bereich) {
		Deskriptor d = null;
		Lehrinhalt l = null;
		if (!deskript.trim().isEmpty()) {
			d = new Deskriptor();
			d.setDeskriptor(deskript);
			d.setJahrgang(schulstufe);
			d.setSemester(sem);
			d.setDorreza(dorreza);
			d.setKompetenzbereich(bereich);
			// indexOf relies on the entity's equals, so an equal descriptor from the database or
			// an earlier row is reused.
			int pos = deskriptoren.indexOf(d);
			if (pos < 0)
				deskriptoren.add(d);
			else
				d = deskriptoren.get(pos);
			// An id of 0 marks an entity not yet stored; the contains checks keep stored links
			// from being added twice.
			if (d.getId() == 0 || !dorreza.getDeskriptoren().contains(d))
				dorreza.getDeskriptoren().add(d);
			if (!g.getDeskriptoren().contains(d))
				g.getDeskriptoren().add(d);
			d.setGegenstand(g);
		}
		if (!lehrstoff.trim().isEmpty()) {
			l = new Lehrinhalt();
			l.setLehrinhalt(lehrstoff);
			l.setJahrgang(schulstufe);
			l.setSemester(sem);
			l.setDorreza(dorreza);
			int pos = lehrinhalte.indexOf(l);
			if (pos < 0)
				lehrinhalte.add(l);
			else
				l = lehrinhalte.get(pos);
			if (!dorreza.getLehrinhalte().contains(l))
				dorreza.getLehrinhalte().add(l);
			if ((l.getId() == 0 || !g.getLehrinhalte().contains(l)))
				g.getLehrinhalte().add(l);
			l.setGegenstand(g);
		}
		// The content and descriptor of the same row are linked in both directions.
		if (l != null && d != null) {
			if (d.getId() == 0 || !l.getDeskriptoren().contains(d))
				l.getDeskriptoren().add(d);
			if (l.getId() == 0 || !d.getLehrinhalte().contains(l))
				d.getLehrinhalte().add(l);
		}
		Kompetenz k = null;
		if (l != null && !themen.trim().isEmpty()) {
			// Themes are separated by '#' and matched by exact name; a new one is appended to
			// themenListe so later rows reuse it.
			for (String thema : themen.split("#")) {
				boolean found = false;
				for (Kompetenz komp : themenListe) {
					if (komp.getKompetenz().equals(thema)) {
						k = komp;
						found = true;
						break;
					}
				}
				if (found == false) {
					k = new Kompetenz(thema, dorreza.getAbteilung(), dorreza.getSchultyp());
					themenListe.add(k);
				}
				if ((k.getId() == 0 || !l.getKompetenzen().contains(k)))
					l.getKompetenzen().add(k);
				if ((l.getId() == 0 || !k.getLehrinhalte().contains(l)))
					k.getLehrinhalte().add(l);
			}
		}
	}

	/**
	 * Adds tree nodes for the selected subject in each listed year: "9, 10,x" adds years 9 and 10
	 * and skips "x"; the nodes exist only in the tree.
	 */
	public void addGegentandToTree() {
		for(String x : jahrgaenge.split(",")) {
			try {
				int j = Integer.parseInt(x.trim());
				insertTreeNode(selGegenstand, dorreza, j);
			} catch(Exception e) {}
		}
	}
	
	public TreeNode getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(TreeNode selectedNode) {
		this.selectedNode = selectedNode;
	}

	public Lehrinhalt getLehrinhalt() {
		return lehrinhalt;
	}

	public void setLehrinhalt(Lehrinhalt lehrinhalt) {
		this.lehrinhalt = lehrinhalt;
	}

	public List<Lehrinhalt> getLehrinhalte() {
		return lehrinhalte;
	}

	public void setLehrinhalte(List<Lehrinhalt> lehrinhalte) {
		this.lehrinhalte = lehrinhalte;
	}

	public Kompetenz getSelectedThema() {
		return selectedThema;
	}

	public void setSelectedThema(Kompetenz selectedThema) {
		this.selectedThema = selectedThema;
	}

	public String getView() {
		// An empty view falls back to the content view.
		if (view == null || view.isEmpty())
			return "lehrinhalt";
		return view;
	}

	public void setView(String view) {
		// Null or empty values are ignored; switching to "themen" reloads the unused-theme list.
		if (view == null || view.isEmpty())
			return;
		this.view = view;
		if(view.equals("themen"))
			loadUnusedKompetenzen();
	}

	public Dorreza getDorreza() {
		return dorreza;
	}

	public void setDorreza(Dorreza dorreza) {
		this.dorreza = dorreza;
	}

	public List<SchulTyp> getSchultypen() {
		return schultypen;
	}

	public void setSchultypen(List<SchulTyp> schultypen) {
		this.schultypen = schultypen;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public boolean isImportDorreza() {
		return importDorreza;
	}

	public void setImportDorreza(boolean importDorreza) {
		this.importDorreza = importDorreza;
	}

	public DefaultTreeNode getRoot() {
		return root;
	}

	public void setRoot(DefaultTreeNode root) {
		this.root = root;
	}

	public Dorreza getLp() {
		return lp;
	}

	public void setLp(Dorreza lp) {
		this.lp = lp;
	}
	
	/**
	 * Pushes the current plan's department into the school configuration; the overload with a
	 * parameter sets only the filter field.
	 */
	public void setAbteilung() {
		schulConf.setAbt(dorreza.getAbteilung());
	}
	
	public void setSchultyp() {
		schultyp.setSelSchulTyp(dorreza.getSchultyp());
	}

	public HashMap<String, String> getUserDefZuord() {
		return userDefZuord;
	}

	public void setUserDefZuord(HashMap<String, String> userDefZuord) {
		this.userDefZuord = userDefZuord;
	}

	public HashMap<String, ImportGegenstand> getNotFound() {
		return notFound;
	}


	public void setNotFound(HashMap<String, ImportGegenstand> notFound) {
		this.notFound = notFound;
	}

	public HashMap<String, ImportGegenstand> getImported() {
		return imported;
	}

	public void setImported(HashMap<String, ImportGegenstand> imported) {
		this.imported = imported;
	}

	public Kompetenz getExistingThema() {
		return existingThema;
	}

	public void setExistingThema(Kompetenz existingThema) {
		this.existingThema = existingThema;
	}

	public String getInputThema() {
		return inputThema;
	}

	public void setInputThema(String inputThema) {
		this.inputThema = inputThema;
	}

	public List<Dorreza> getLehrplaene() {
		return lehrplaene;
	}

	public void setLehrplaene(List<Dorreza> lehrplaene) {
		this.lehrplaene = lehrplaene;
	}

	public UnusedKompetenzen getUnusedKompetenzen() {
		return unusedKompetenzen;
	}

	public void setUnusedKompetenzen(UnusedKompetenzen unusedKompetenzen) {
		this.unusedKompetenzen = unusedKompetenzen;
	}

	public Dorreza getOldDorreza() {
		return oldDorreza;
	}

	public void setOldDorreza(Dorreza oldDorreza) {
		this.oldDorreza = oldDorreza;
	}

	public SelectedLehrinhalte getSelLehrinhalte() {
		return selLehrinhalte;
	}

	public void setSelLehrinhalte(SelectedLehrinhalte selLehrinhalte) {
		this.selLehrinhalte = selLehrinhalte;
	}

	public boolean isThemenView() {
		return themenView;
	}

	public void setThemenView(boolean themenView) {
		this.themenView = themenView;
	}

	public boolean isDeskriptorView() {
		return deskriptorView;
	}

	public void setDeskriptorView(boolean deskriptorView) {
		this.deskriptorView = deskriptorView;
	}

	public Abteilung getAbteilung() {
		return abteilung;
	}

	public void setAbteilung(Abteilung abteilung) {
		this.abteilung = abteilung;
	}

	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}

	public void setGegenstaende(List<Gegenstand> gegenstaende) {
		this.gegenstaende = gegenstaende;
	}

	public Deskriptor getNeuerDeskriptor() {
		return neuerDeskriptor;
	}

	public void setNeuerDeskriptor(Deskriptor neuerDeskriptor) {
		this.neuerDeskriptor = neuerDeskriptor;
	}

	public Lehrinhalt getNeuerLehrinhalt() {
		return neuerLehrinhalt;
	}

	public void setNeuerLehrinhalt(Lehrinhalt neuerLehrinhalt) {
		this.neuerLehrinhalt = neuerLehrinhalt;
	}

	public Gegenstand getSelGegenstand() {
		return selGegenstand;
	}

	public void setSelGegenstand(Gegenstand selGegenstand) {
		this.selGegenstand = selGegenstand;
	}

	public String getJahrgaenge() {
		return jahrgaenge;
	}

	public void setJahrgaenge(String jahrgaenge) {
		this.jahrgaenge = jahrgaenge;
	}

	/**
	 * Payload of a tree node: a display name plus the Dorreza (root), the Gegenstand (subject
	 * node) or the placeholder Lehrinhalt (year node).
	 */
	public class TreeObject {
		private String name;
		private Object o;

		public TreeObject(String name, Object o) {
			this.name = name;
			this.o = o;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Object getO() {
			return o;
		}

		public void setO(Object o) {
			this.o = o;
		}
	}
}
