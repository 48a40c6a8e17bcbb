/*
 * Builds a per-student grading overview for one teacher-class assignment and renders it as a LaTeX
 * table, a PDF or a semicolon-separated export. Each constructor calls loadBeurteilungen. It
 * chooses the data source (a GlobalLehrerKlasse aggregate or the assignment itself) and keeps only
 * class assessments dated inside the selected semester. It then fills one AlleBeurteilungenUser
 * row per student, pads all rows to equal widths, adds online test attempts from the activities,
 * loads winter and summer grades, optionally recomputes sums and sorts the rows. The class-column
 * vector, the padded individual width and the per-mode test lists are shared state.
 * setBeurteilung, addKlassenbeurteilung and addTest keep every row aligned with them, which toTex
 * and export rely on when they index rows by column.
 */
package letto.beurteilung;

import daten.database.Activity;
import daten.database.AnzeigeKatalog;
import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Note;
import daten.database.SchuelerGruppe;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.database.Semestrierung;
import daten.database.Test;
import daten.database.TestVersuch;
import daten.database.User;
import daten.math.Werte;
import daten.moodle.MoodleException;
import daten.tools.Cmd;
import daten.tools.Tools;
import daten.tools.tex.StringTable;
import daten.tools.tex.TableItemString;
import daten.tools.tex.Tex;
import daten.tools.tex.TexPrintContext;
import daten.tools.tex.TexPrintMode;
import daten.tools.tex.TexPrintable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.persistence.EntityManager;

public class AlleBeurteilungen implements TexPrintable{

	/**
	 * glk supplies assessments, class assessments and activities: a GlobalLehrerKlasse built from
	 * lk in global mode, otherwise lk itself; lk is the assignment last passed to
	 * loadBeurteilungen and is reused by loadWithConfig, addTest and toTex.
	 */
	private LehrerKlasse glk,lk;
	/**
	 * dec prints at most one decimal in the export; decNoKomma prints whole percentages in
	 * getNote.
	 */
	private static DecimalFormat dec=new DecimalFormat("#.#");
	private static DecimalFormat decNoKomma=new DecimalFormat("#");
	/**
	 * Replaced during loading by the school year's adaptSemestrierung result; drives every date
	 * filter and decides which grade columns toTex and export produce.
	 */
	private Semestrierung selSemester; 
	/**
	 * Keyed by user id; insertion order is the display order, so every sort rebuilds a new
	 * LinkedHashMap instead of reordering in place.
	 */
	private Map<Integer, AlleBeurteilungenUser> beurteilungen;
	/**
	 * Column order of class assessments: index i here matches index i in every row's
	 * getKlassenBeurteilungen vector, so appending a column requires appending a null to every
	 * row.
	 */
	private Vector<KlassenBeurteilung> klassenBeurteilungen;
	/**
	 * Width that all individual vectors are padded to; raised by setBeurteilung when one row
	 * outgrows it.
	 */
	private int anzahlSpaltenIndividual;
	/**
	 * Tests per mode name; the size of each list caps how many attempts per mode a row keeps and
	 * how many null pads addTest adds.
	 */
	private HashMap<String,Vector<Test>> tests=new HashMap<String,Vector<Test>>();
	private LinkedHashMap<Integer, LinkedHashMap<Integer, TestVersuch>> testZuordnungen=new LinkedHashMap<Integer, LinkedHashMap<Integer, TestVersuch>>();
	private BeurteilungsConfig beurtConf=null;
	public BeurteilungsConfig getBeurtConf() {
		return beurtConf;
	}

	private EntityManager em;
	private boolean global;
	private String anzeigeConfig;
	/**
	 * Mode names chosen for display, parsed by setAnzeigeConfiguration; also used as flags such as
	 * "Mahnung" and "Proz".
	 */
	private List<String> showTestModes=new ArrayList<String>();

	/**
	 * Only modes that have at least one registered test and are also selected for display; order
	 * follows the HashMap key order.
	 */
	public List<String> getTestArten(){
		ArrayList<String> x=new ArrayList<String>(tests.keySet());
		x.retainAll(showTestModes);
		return x;
	}
	
	/**
	 * Returns 0 for a mode with no registered tests, so callers can compare sizes without a null
	 * check.
	 */
	public Integer getAnzahlTestArt(String testArt){
		if (tests.get(testArt)==null)
			return 0;
		else
			return tests.get(testArt).size();
	}
	/**
	 * Needs beurtConf set and a Beurteilungsart found for b; neither is guarded here.
	 */
	public  boolean isProzentEingabe(Beurteilung b) {
		Beurteilungsart ba=beurtConf.getBeurteilungsart(b);
		return ba.getProzVisible();
	}
	/**
	 * Takes the assessment configuration from the assignment and loads every student of the class.
	 */
	public AlleBeurteilungen(LehrerKlasse lk, boolean global, Semestrierung sem, javax.persistence.EntityManager em ){
		this.em=em;
		beurtConf=lk.getBeurteilungsKonfiguration(em);
		selSemester=sem;
		this.global=global;
		loadBeurteilungen(lk, global, BeurteilungsConfig.getOnlineTests(em) );
	}
	/**
	 * Same full-class load, but with a caller-supplied configuration instead of the assignment's
	 * own.
	 */
	public AlleBeurteilungen(LehrerKlasse lk, boolean global, Semestrierung sem, BeurteilungsConfig conf, javax.persistence.EntityManager em ){
		this.em=em;
		beurtConf=conf;
		selSemester=sem;
		this.global=global;
		loadBeurteilungen(lk, global, BeurteilungsConfig.getOnlineTests(em) );
	}
	/**
	 * Rows must already be loaded; each row loads its own photo from the given path.
	 */
	public void setSchuelerFotos(String path) {
		for (AlleBeurteilungenUser a: beurteilungen.values()) {
			a.loadUserPhoto(path);
		}
		
	}
	/**
	 * Loads a table with a single row for schueler; individual columns are not padded to a common
	 * width in this mode.
	 */
	public AlleBeurteilungen(LehrerKlasse lk, boolean global, Semestrierung sem, User schueler, EntityManager em, List<BeurteilungsartGlobal> onlineTests){
		this.em=em;
		beurtConf=lk.getBeurteilungsKonfiguration(em);
		selSemester=sem;
		this.global=global;
		loadBeurteilungen(lk, global, schueler, onlineTests);
		
	}
	/**
	 * Rebuilds the whole table with the new configuration, reusing lk and global from the last
	 * load and fetching the online test list again.
	 */
	public void loadWithConfig( BeurteilungsConfig conf) {
		beurtConf=conf;
		loadBeurteilungen(lk, global, BeurteilungsConfig.getOnlineTests(em) );
	}
	
	/**
	 * Merges one changed assessment into its row without reloading; assessments without a user, or
	 * for users not in the table, are ignored.
	 */
	public void setBeurteilung(Beurteilung b){
		if (b.getUser()==null)
			return;
		AlleBeurteilungenUser userErg=beurteilungen.get(b.getUser().getId());
		if (userErg==null)
			return;
		// A class assessment goes to the slot of its KlassenBeurteilung's column; an unknown
		// column drops it. The column entry is then replaced with b's object so changed weight or
		// count become visible.
		if(b.getKlassenBeurteilung()!=null){ //Klassenbeurteilung
			//Update Klassenbeurteilung fuer die einzelnen User
			int pos=klassenBeurteilungen.indexOf(b.getKlassenBeurteilung());
			if (pos<0)
				return;
			userErg.getKlassenBeurteilungen().set(pos, b);
			//Update Klassenbeurteilungsspalten: Gewicht, Anzahl
			pos=klassenBeurteilungen.indexOf(b.getKlassenBeurteilung());
			if (pos>=0)
				klassenBeurteilungen.set(pos, b.getKlassenBeurteilung());
		}else{  				//Individualbeurteilung
			// An unknown individual assessment fills the first null slot, else is appended.
			// Example: [A,null,C] plus D gives [A,D,C]; [A,B,C] at width 3 gives [A,B,C,D] and
			// widens every row to 4.
			int pos=userErg.getIndivBeurteilungen().indexOf(b);
			if (pos<0) {
				int i=0;
				for (Beurteilung be:userErg.getIndivBeurteilungen()) {
					if (be==null) {
						userErg.getIndivBeurteilungen().set(i, b);
						i=-1;
						break;
					}
					i++;
				}
				if (i>=0)
					userErg.getIndivBeurteilungen().add(b);
				if (userErg.getIndivBeurteilungen().size()>anzahlSpaltenIndividual){
					setIndividalSpalten(userErg.getIndivBeurteilungen().size());
				}
			}else{
				userErg.getIndivBeurteilungen().set(pos, b);
			}
		}
		// Sums are recomputed only for the affected row and only when the configuration calculates
		// grades.
		if (beurtConf.isCalcNote()){
			userErg.calcSumme(beurtConf);
		}
	}
	/**
	 * An existing column is replaced by kb and every row assessment pointing to an equal class
	 * assessment is rebound to kb. A new column is appended together with one null per row so all
	 * vectors stay aligned.
	 */
	public void addKlassenbeurteilung(KlassenBeurteilung kb) {
		if (kb==null)
			return;
		if (klassenBeurteilungen.contains(kb)) {
			int pos=klassenBeurteilungen.indexOf(kb);
			klassenBeurteilungen.set(pos, kb);
			for (AlleBeurteilungenUser userBeurt: beurteilungen.values()) {
				for (Beurteilung b:userBeurt.getKlassenBeurteilungen()) {
					if (b!=null && kb.equals(b.getKlassenBeurteilung()))
						b.setKlassenBeurteilung(kb);
				}
			}
		} else
		{
			klassenBeurteilungen.add(kb);
			for (AlleBeurteilungenUser userBeurt: beurteilungen.values()) {
				userBeurt.getKlassenBeurteilungen().add(null);
			}
		}
	}
	/**
	 * The slot is set to null rather than removed so later columns keep their positions; the row's
	 * sum is recomputed regardless of isCalcNote.
	 */
	public void remove(Beurteilung b){
		if (b.getUser()==null)
			return;
		AlleBeurteilungenUser userBeurt=beurteilungen.get(b.getUser().getId());
		int pos=userBeurt.getIndivBeurteilungen().indexOf(b);
		if (pos>=0)
			userBeurt.getIndivBeurteilungen().set(pos, null);
		userBeurt.calcSumme(beurtConf);
	}
	/**
	 * Stores the grade in the winter or summer slot by its semester; grades for any other semester
	 * value are not stored.
	 */
	public void setNote(Note n){
		AlleBeurteilungenUser b=beurteilungen.get(n.getUser().getId());
		if (n.getSemester()==Semestrierung.Sommersemester)
			b.setNoteSS(n);
		if (n.getSemester()==Semestrierung.Wintersemester)
			b.setNoteWS(n);
	}
	
	private void loadBeurteilungen(LehrerKlasse lk, boolean global, List<BeurteilungsartGlobal> onlineTests){
		loadBeurteilungen(lk, global, null, onlineTests);			
	}
	
	/**
	 * Orders rows by group name through AlleBeurteilungenUserComparator and rebuilds the map in
	 * that order.
	 */
	private void sortNachGruppe(){
			ArrayList<AlleBeurteilungenUser> l=new ArrayList<AlleBeurteilungenUser>(beurteilungen.values());
			Collections.sort(l, new AlleBeurteilungenUserComparator());
			beurteilungen=new LinkedHashMap<Integer, AlleBeurteilungenUser>();
			for (AlleBeurteilungenUser u: l){
				beurteilungen.put(u.getUser().getId(), u);
			}
	}
	
	/**
	 * Full load. Resets all maps, reloads the assignment by id, derives the class columns, builds
	 * rows, distributes assessments, pads, adds tests, loads grades, recomputes sums and sorts.
	 * The field lk keeps the passed object, while the reloaded local lk is used below.
	 */
	private void loadBeurteilungen(LehrerKlasse lk, boolean global, User schueler, List<BeurteilungsartGlobal> onlineTests){
		tests=new HashMap<String,Vector<Test>>();
		beurteilungen=new LinkedHashMap<Integer, AlleBeurteilungenUser>();
		testZuordnungen=new LinkedHashMap<Integer, LinkedHashMap<Integer,TestVersuch>>();
		this.lk=lk;
		
		lk=LehrerKlasse.find(lk.getId(), em);
		Schuljahr sj=lk.getKlasse().getSchuljahr();
		Semestrierung sem=sj.adaptSemestrierung(selSemester);
		selSemester=sem;
		// In global mode initSumme is used when the configuration sums per teacher, otherwise a
		// plain init; either way glk becomes the aggregate.
		if (global){
			GlobalLehrerKlasse glk=new GlobalLehrerKlasse();
			if (beurtConf.isSummeLehrer()){
				glk.initSumme(lk, em, sem, beurtConf);
			} else {
				glk.init(lk, em);
			}
			this.glk=glk;
		}else{
			this.glk=lk;
		}
		// Columns are class assessments with a date inside the semester, plus any class
		// assessments referenced by in-semester assessments but absent from glk's list, sorted by
		// date.
		klassenBeurteilungen=new Vector<KlassenBeurteilung>();
		for (KlassenBeurteilung b: this.glk.getKlassenBeurteilungen()){
			if (b.getDatum()!=null && sj.fitsDate(b.getDatum(), sem))
				klassenBeurteilungen.add(b);
			
		}
		for (Beurteilung b: this.glk.getBeurteilungen()){
			if (  sj.fitsDate(b.getDatum(), sem) && b.getKlassenBeurteilung()!=null &&  !klassenBeurteilungen.contains(b.getKlassenBeurteilung())){
				klassenBeurteilungen.addElement(b.getKlassenBeurteilung());
			}
		}
		Collections.sort(klassenBeurteilungen,new AlleBeurteilungen.KlassenBeurteilungsComparator());
		
		// At least three individual columns are shown even if no student has that many.
		int maxCols=3;
		beurteilungen=new LinkedHashMap<Integer, AlleBeurteilungenUser>();
		if (schueler==null){
			// Each row gets an empty attempt list for every online test name, so addTest can fetch
			// a list by mode name.
			for (SchuelerKlasse sk: lk.getKlasse().getSchuelerKlasses()){
				AlleBeurteilungenUser newUserInfo=new AlleBeurteilungenUser(klassenBeurteilungen.size(), this);
				newUserInfo.setUser(sk.getUser());
				for ( BeurteilungsartGlobal bg: onlineTests ){
					Vector<TestVersuch> ergebnisse=new Vector<TestVersuch>();
					newUserInfo.getErgebnisse().put(bg.getName(),ergebnisse);
				}
				// Uses the first group found for this subject and student; without one, a new
				// group with an empty name is attached.
				List<SchuelerGruppe> sg=em.createQuery("select sg from SchuelerGruppe sg where sg.gegenstand = :g and sg.schuelerKlasse = :sk", SchuelerGruppe.class  )
					.setParameter("g", lk.getGegenstand()).setParameter("sk", sk)
					.getResultList();
				if (sg.size()>0){
					newUserInfo.setSchuelerGruppe(sg.get(0));
				} else
				{
					newUserInfo.setSchuelerGruppe(new SchuelerGruppe(lk.getGegenstand(), sk, ""));
				}
				sg.size();
				beurteilungen.put(sk.getUser().getId(), newUserInfo);
			}
			
		}else{
			AlleBeurteilungenUser newUserInfo=new AlleBeurteilungenUser(klassenBeurteilungen.size(), this);
			newUserInfo.setUser(schueler);
			for ( BeurteilungsartGlobal bg: onlineTests ){
				Vector<TestVersuch> ergebnisse=new Vector<TestVersuch>();
				newUserInfo.getErgebnisse().put(bg.getName(),ergebnisse);
			}
			beurteilungen.put(schueler.getId(), newUserInfo );
		}
		// Assessments of users without a row are skipped. setMissingBewertung and the stored
		// dateOK flag are later read by getColor and getBackGround.
		for (Beurteilung b: this.glk.getBeurteilungen()){
			if (beurteilungen.get(b.getUser().getId())!=null){ //ist event. ein Beurteilung für einen vorigen Schueler
				b.setMissingBewertung(beurtConf);
				Vector<Beurteilung> v=beurteilungen.get(b.getUser().getId()).getIndivBeurteilungen();
				boolean dateOK=sj.fitsDate(b.getDatum(), sem);
				b.setDateOK(dateOK);
				// Individual assessments outside the semester fall into the else branch with a
				// null class assessment; indexOf(null) then finds no column, so they are dropped.
				if (b.getKlassenBeurteilung()==null && dateOK){//Individualbeurteilung
					
					v.add(b);
				}else{ //Klassenberteilung
					// A class assessment that reaches this point is appended as a new column, and
					// every already-built row gets a null so all rows stay aligned.
					if (!klassenBeurteilungen.contains(b.getKlassenBeurteilung()) && dateOK){ //problem: Diese KB ist nicht in der Klasse => nachholen
						klassenBeurteilungen.addElement(b.getKlassenBeurteilung());
						for (AlleBeurteilungenUser a:beurteilungen.values()){
							a.getKlassenBeurteilungen().add(null);
						}
					}
					int pos=klassenBeurteilungen.indexOf(b.getKlassenBeurteilung());
					if (pos>=0){
						Vector<Beurteilung> kb=beurteilungen.get(b.getUser().getId()).getKlassenBeurteilungen();
						kb.set(pos, b);
					}
				}
				// maxCols tracks the longest individual vector seen, later used as the common
				// width.
				if (v.size()>maxCols){
					maxCols=v.size();
				}
			}
		}
		//Anzahl Individualspalten maximieren
		if (schueler==null)
			setIndividalSpalten(maxCols);
		
		
		for (Activity a:this.glk.getActivities()){
			addTest(a);
		}
		
		// Grades come from the Note.findByJahr query for student and assignment. A missing winter
		// or summer grade is replaced with a new Note object, so later code can call getNoteWS and
		// getNoteSS without a null check.
		for (SchuelerKlasse sk: lk.getKlasse().getSchuelerKlasses()){
			AlleBeurteilungenUser beurt=beurteilungen.get(sk.getUser().getId());
			if (beurt!=null){
				List<Note> noten=em.createNamedQuery("Note.findByJahr", Note.class)
						.setParameter("u", sk.getUser())
						.setParameter("lk",	 lk)
						.getResultList();
				for (Note n:noten){
					if (n.getSemester() == Semestrierung.Wintersemester)
						beurt.setNoteWS(n);
					if (n.getSemester() == Semestrierung.Sommersemester)
						beurt.setNoteSS(n);
				}
				if (beurt.getNoteWS()==null)
					beurt.setNoteWS(new Note(lk, sk.getUser(), Semestrierung.Wintersemester));
				if (beurt.getNoteSS()==null)
					beurt.setNoteSS(new Note(lk, sk.getUser(), Semestrierung.Sommersemester));
			}
		}
		
		if (beurtConf.isCalcNote()){
			recalcSum();
		}
		// Without grouping, rows end sorted by name through sortByName; with grouping, by group
		// name.
		if (!beurtConf.isGruppierung()){
			Comparator<AlleBeurteilungenUser> compName= new Comparator<AlleBeurteilungenUser>() {

				@Override
				public int compare(AlleBeurteilungenUser o1, AlleBeurteilungenUser o2) {
					try {
						return User.compareName(o1.getUser(), o2.getUser());
					} catch (Exception e) {
						return -1;
					}
				}};
			ArrayList<AlleBeurteilungenUser> list = new ArrayList<AlleBeurteilungenUser>(beurteilungen.values());
		    list.sort(compName);
			Map<Integer, AlleBeurteilungenUser> result = new LinkedHashMap<>();
		    for (AlleBeurteilungenUser entry : list) {
		        result.put(entry.getUser().getId(), entry);
		    }
		    sortByName();
		}else{
			sortNachGruppe();
		}
		
		
		
	}
	/**
	 * Comparison errors such as a missing user yield -1; the sorted list is copied into a new
	 * LinkedHashMap, which then replaces the field.
	 */
	public void sortByName() {
		Comparator<AlleBeurteilungenUser> compName= new Comparator<AlleBeurteilungenUser>() {

			@Override
			public int compare(AlleBeurteilungenUser o1, AlleBeurteilungenUser o2) {
				try {
					return User.compareName(o1.getUser(), o2.getUser());
				} catch (Exception e) {return -1;}
			}};
		ArrayList<AlleBeurteilungenUser> list = new ArrayList<AlleBeurteilungenUser>(beurteilungen.values());
	    list.sort(compName);
		Map<Integer, AlleBeurteilungenUser> result = new LinkedHashMap<>();
	    for (AlleBeurteilungenUser entry : list) {
	        result.put(entry.getUser().getId(), entry);
	    }
	    
	    beurteilungen=result;
	}
	/**
	 * Sorts by group name; if the group or its name cannot be compared, it falls back to the user
	 * name, and to -1 if that also fails.
	 */
	public void sortByGroup() {
		Comparator<AlleBeurteilungenUser> compName= new Comparator<AlleBeurteilungenUser>() {

			@Override
			public int compare(AlleBeurteilungenUser o1, AlleBeurteilungenUser o2) {
				try {
					return o1.getSchuelerGruppe().getGruppenName().compareTo(o2.getSchuelerGruppe().getGruppenName());
				} catch (Exception e) {
					try {
						return User.compareName(o1.getUser(), o2.getUser());
					} catch (Exception ex) {
						return -1;
					}
				}
				}};
		ArrayList<AlleBeurteilungenUser> list = new ArrayList<AlleBeurteilungenUser>(beurteilungen.values());
	    list.sort(compName);
		Map<Integer, AlleBeurteilungenUser> result = new LinkedHashMap<>();
	    for (AlleBeurteilungenUser entry : list) {
	        result.put(entry.getUser().getId(), entry);
	    }
	    beurteilungen=result;
	}
	/**
	 * Pads every row's individual vector with null up to maxCols, and every class vector up to
	 * the number of class columns. maxCols is then recorded as the column count.
	 */
	private void setIndividalSpalten(int maxCols) {
	for (AlleBeurteilungenUser row: beurteilungen.values()){
		Vector<Beurteilung> v=row.getIndivBeurteilungen();
		if (v!=null)
			while(v.size()<maxCols){
				v.add(null);
			}
		Vector<Beurteilung> kb=row.getKlassenBeurteilungen();
		if (kb!=null)
			while(kb.size()<klassenBeurteilungen.size()){
				kb.add(null);
			}
		}
		// Rows already longer than maxCols are not shortened; only the recorded width changes.
		anzahlSpaltenIndividual=maxCols;
	}
	
	
	/**
	 * Folders are walked recursively. A test counts only if its date fits the semester and it is
	 * the main test of its group. Its catalog attempts then go to rows, at most as many per mode
	 * as tests registered; for example, with two tests of mode X a row keeps two attempts.
	 */
	public void addTest(Activity a) {
		if (a.isFolder()){
			for (Activity act:a.getActivities()){
				addTest(act);
			}
			return;
		}
		if (a.isActivityTest() && a.getTest()!=null){
			String typ=a.getTest().getModeName();
			Date date=a.getTest().getTestDatum();
			if (lk.getKlasse().getSchuljahr().fitsDate(date, selSemester) && a.getTest().isMainTestInGroup()){
				setTestInTestsHash(a.getTest());
	
				for (TestVersuch v : a.getTest().getKatalogTestVersuche(em)){
					if (v.getUser()!=null){
						AlleBeurteilungenUser erg=beurteilungen.get(v.getUser().getId());
						if (erg != null ){
							// The row must already have a list for typ; these lists are created at
							// load time from the online test names.
							Vector<TestVersuch>  testVersuche=erg.getErgebnisse().get(typ);
							if (testVersuche.size() < getAnzahlTestArt(typ))
								testVersuche.add(v);
						}
					}
				}
			}
			// Runs for every test activity, including tests outside the semester: each row's list
			// for each mode gets at most one null when it is shorter than that mode's test count.
			// This keeps it in step with the column headers toTex takes from the first row.
			for (SchuelerKlasse sk: lk.getKlasse().getSchuelerKlasses()){
				AlleBeurteilungenUser line=beurteilungen.get(sk.getUser().getId());
				if (line!=null){
					for (String key:beurteilungen.get(sk.getUser().getId()).getErgebnisse().keySet()){
						try{
							Vector<TestVersuch> list=beurteilungen.get(sk.getUser().getId()).getErgebnisse().get(key);
							if (list.size() < getAnzahlTestArt(key)){
								list.add(null);
							}
						}catch (Exception e){

						}
					}
				}
		}
			return;
		}
	}
	/**
	 * A test already in its mode list is replaced in place, keeping its column position; otherwise
	 * it is appended. A list for a new mode is created on first use.
	 */
	public void setTestInTestsHash(Test t){
		String typ=t.getModeName();
		Vector<Test> testList = tests.get(typ);
		if (testList==null){
			testList=new Vector<Test>();
			tests.put(typ, testList);
		}
		if (testList.contains(t)){
			int pos=testList.indexOf(t);
			testList.set(pos, t);
		}else{
			testList.add(t);
		}
	}
	/**
	 * Stores the raw string, then strips brackets and all whitespace and splits on commas.
	 * Example: "[Test, Mahnung]" gives ["Test","Mahnung"], the same form setAnzeigeConfig() writes
	 * with List.toString.
	 */
	public void setAnzeigeConfiguration(String anz){
		setAnzeigeConfig(anz);
		anz=anz.replaceAll("\\[", "");
		anz=anz.replaceAll("\\]", "");
		anz=anz.replaceAll("\\s*", "");
		showTestModes=Arrays.asList(anz.split(","));
	}

	public boolean isModeDisplayed(String Typ){
		return showTestModes.contains(Typ);
	}
	
	/**
	 * User colors exist only for the global aggregate; otherwise an empty map.
	 */
	public HashMap<String,String> getUserColors(){
		return glk instanceof GlobalLehrerKlasse?((GlobalLehrerKlasse)glk).getUserColors():new HashMap<String,String>();
	}
	/**
	 * A warning column is shown only when "Mahnung" is selected and the semester number passes
	 * showSemester.
	 */
	public boolean showMahnung(int sem){
		if (!showTestModes.contains("Mahnung")) return false;
		return showSemester(sem);
	}


	public boolean isProzAnz() {
		if (showTestModes.contains("Proz")) return true;
		return false;
	}
	/**
	 * Welches Semester soll angezeigt werden
	 * @param sem 1 fuer Wintersemester, 2 fuer Sommersemester
	 * @return true, wenn das Semester zur gewaehlten Semestrierung passt
	 */
	public boolean showSemester(int sem){
		if (selSemester.equals(Semestrierung.GanzesJahr)) return true;
		if (selSemester.equals(Semestrierung.NichtSemestriert)) return true;
		if (selSemester.equals(Semestrierung.Wintersemester) && sem ==1) return true;
		if (selSemester.equals(Semestrierung.Sommersemester) && sem ==2) return true;
		return false;
	}
	/**
	 * Rebuilds glk the same way loadBeurteilungen does, but leaves the rows untouched; only the
	 * sums are recalculated.
	 */
	public void recalcSum(LehrerKlasse lk, Semestrierung sem ){
		if (global){
			GlobalLehrerKlasse glk=new GlobalLehrerKlasse();
			if (beurtConf.isSummeLehrer()){
				glk.initSumme(lk, em, sem, beurtConf);
			} else {
				glk.init(lk, em);
			}
			this.glk=glk;
		}else{
			this.glk=lk;
		}
		recalcSum();
	}
	public void recalcSum(){
		if (beurtConf.isCalcNote()){
			for (AlleBeurteilungenUser userSum: beurteilungen.values())
				userSum.calcSumme(beurtConf);
		}
	}
	/**
	 * Without a configuration, percentages are shown; if the assessment type cannot be resolved,
	 * they are hidden.
	 */
	public boolean isProzentVisible(Beurteilung b) {
		if (beurtConf==null) return true;
		try {
			return beurtConf.getBeurteilungsart(b).isProzAnzeige();
		} catch (Exception e) {
			return false;
		}
	}
	private String d2s(double x){
		return Werte.doubleToString(Werte.roundAbs(x, -1));
	}
	/**
	 * Builds a LaTeX title, a teacher and date line, then a StringTable. Column 0 holds names;
	 * rows 0 to 3 hold the section title, the vertical item name, the date and the weight. Each
	 * student takes two rows from row 4: grade above, rounded percent below. Sections run class,
	 * individual, test modes, then warning and grade columns.
	 */
	public String toTex(){
		String ret="";
		Klasse klasse=lk.getKlasse();
		Schuljahr schuljahr=klasse.getSchuljahr();
		Gegenstand gegenstand=lk.getGegenstand();
		User user=lk.getUser();
		StringTable tabelle=new StringTable();
		tabelle.anzSpalten=29;
		tabelle.anzZeilen=54;
		int vsize=30;
		int anzSmin=16;
		int Nsp=0;

		ret+="Notenübersicht - "+gegenstand.getName()+" - "+klasse.getName()+" - "+schuljahr.getName()+"\\par\n";
		// The printed date is today plus seven days.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 7);
		Date date = c.getTime();
		SimpleDateFormat ft = new SimpleDateFormat ("dd.MM.YYYY");
		String adate = ft.format(date);
		ret+="Lehrer: "+user.getFullName()+"\\hspace{20mm} Datum:"+adate+"\\par\n";

		//Spaltenüberschriften:
		int spart=0; //Spaltenansatz für neue sections
		int spbu=0; //Spaltenansatz für Beurteilungen
		int akb =0;
		int aib=0;
		// The first row supplies headers for the class columns and the test modes; an empty table
		// returns before it is used.
		AlleBeurteilungenUser bu0 = beurteilungen.isEmpty() ? null : beurteilungen.get(beurteilungen.keySet().iterator().next());
		akb =klassenBeurteilungen.size();
		aib=anzahlSpaltenIndividual;
		String NW="p{4mm}";
		tabelle.insertSpalteRechts("p{35mm}|");
		tabelle.put(0,0,  "\\textbf{Schüler}" ).rowspan=4; 
		tabelle.put(2,0, "\\raggedleft \\scriptsize Datum").singleLine=false;
		tabelle.put(3,0, "\\raggedleft \\scriptsize Gewichtung").singleLine=false;
		if (beurteilungen.size()==0) return ret+ "\n keine Schüler vorhanden!\n" ;
		int zeile=3;

		// Each name spans two rows and the zeilen entry "[-2mm]" tightens the spacing between
		// them.
		for (int idUser: beurteilungen.keySet()){
			AlleBeurteilungenUser bu = beurteilungen.get(idUser); 
			User schueler=bu.getUser();
			zeile++;
			tabelle.put(zeile,0,schueler.getFullName()).rowspan=2;
			tabelle.zeilen.set(zeile, "[-2mm]");
			zeile++;
		}
		int i=0;
		if (akb>0){
			spart+=1;
			tabelle.put(0,spart,new TableItemString( "Klasse",NW)).colspan=akb;
		}
		for (i=0; i<akb;i++){
			
			
			// Header text comes from the first row's assessment in column i, so a null there
			// leaves name, date and weight blank. The date is printed as day.month, and the weight
			// only if non-zero.
			Beurteilung b=bu0.getKlassenBeurteilungen().get(i);
			String name="";
			String datum="";
			String gewicht="";
			if (b!=null && b.getKlassenBeurteilung()!=null){
				name=b.getKlassenBeurteilung().getName();
				if (b.getKlassenBeurteilung().getDatum()!=null){
					@SuppressWarnings("deprecation")
					Date d=b.getKlassenBeurteilung().getDatum();
					datum=""+d.getDate() + "." + (d.getMonth() + 1) ;
				}
				if (b.getKlassenBeurteilung().getGewicht()!=0){
					gewicht=""+d2s(b.getKlassenBeurteilung().getGewicht());
			}
				}
				
			// Vertical names are cut to MAX_VERTICAL_NAME_SIZE characters.
			TableItemString is=new TableItemString(name.substring(0,Integer.min(MAX_VERTICAL_NAME_SIZE, name.length())),NW);
			is.senkrecht=true;
			is.height=vsize;
			spbu+=1;
			tabelle.put(1,spbu, is);
			tabelle.put(2,spbu, new TableItemString("{\\scriptsize"+datum+"}",NW));
			tabelle.put(3,spbu,new TableItemString("{\\scriptsize"+gewicht+"}" ,NW));
			zeile=3;
			for (int idUser: beurteilungen.keySet()){
				b=beurteilungen.get(idUser).getKlassenBeurteilungen().get(i);
				zeile++;
				if ( b != null ){
					// With percentages visible, the percent is rounded by adding 0.5 and
					// truncating: 49.6 prints 50, yet the cell is still red and bold because the
					// raw 49.6 is below 50. Without percentages, the grade spans both rows.
					if( isProzentVisible(b)){
						tabelle.put(zeile,spbu, b.getNote()).cline=false;
						tabelle.get(zeile, spbu).center=true;
						int prozent=(int)(b.getProzent()+0.5);
						tabelle.put(zeile+1, spbu, "{\\scriptsize " + prozent + "}").center=true;
						if ( b.getProzent()<50) {tabelle.get(zeile,spbu).color="red";tabelle.get(zeile,spbu).fett=true;}
						tabelle.get(zeile+1, spbu).center=true;
						
					}
					else{
						tabelle.put(zeile,spbu, b.getNote()).rowspan=2;
						tabelle.get(zeile, spbu).center=true;
						if (b.getProzent()<50) {tabelle.get(zeile,spbu).color="red";tabelle.get(zeile,spbu).fett=true;}
					}
				
				}else{
					
					tabelle.put(zeile,spbu, "").rowspan=2;
				}
				zeile++;
				
			}
			
		}
		// A vertical rule closes each section by appending "|" to the last column spec.
		tabelle.spalten.set(tabelle.spalten.size()-1,  tabelle.spalten.get(tabelle.spalten.size()-1)+"|");
		
		if (aib>0){
			spart+=1;
			tabelle.put(0,spart,new TableItemString( "Individual",NW)).colspan=aib;
		}
		// Individual columns get no name, date or weight header, only a section title.
		for (i=0; i<aib;i++){
			spbu+=1;
			tabelle.put(1,spbu, new TableItemString("",NW));
			zeile=3;
			for (int idUser: beurteilungen.keySet()){
				Beurteilung b =beurteilungen.get(idUser).getIndivBeurteilungen().get(i);
				zeile++;
				if ( b != null )
					if ( isProzentVisible(b) ){
						tabelle.put(zeile,spbu, b.getNote()).cline=false;
						tabelle.get(zeile, spbu).center=true;
						int prozent=(int)(b.getProzent()+0.5);
						tabelle.put(zeile+1, spbu, "{\\scriptsize " + prozent + "}");
						if ( b.getProzent()<50) {tabelle.get(zeile,spbu).color="red";tabelle.get(zeile,spbu).fett=true;}
						tabelle.get(zeile+1, spbu).center=true;
					}else{
						tabelle.put(zeile,spbu, b.getNote()).rowspan=2;
						tabelle.get(zeile, spbu).center=true;
						if ( b.getProzent()<50) {tabelle.get(zeile,spbu).color="red";tabelle.get(zeile,spbu).fett=true;}
					}
				
				else 
					tabelle.put(zeile,spbu, "").rowspan=2;
				zeile++;
			}
		}
		// Nsp counts columns since the last break. If it plus the next section exceeds anzSpalten
		// while Nsp is over 16, anzSpalten shrinks to Nsp and counting restarts. Example: 20
		// class, 12 individual: 32 > 29 and 20 > 16 give anzSpalten 20.
		if ((Nsp + akb > tabelle.anzSpalten) && ( Nsp > anzSmin )) {
			tabelle.anzSpalten=Nsp;
			Nsp=0;
		}
		Nsp +=akb;
		if ((Nsp + aib > tabelle.anzSpalten) && ( Nsp > anzSmin )) {
			tabelle.anzSpalten=Nsp;
			Nsp=0;
		}
		Nsp +=aib;
		// Modes come from the first row's keys, including modes not selected for display; only
		// modes with attempts get a section title and a separator.
		for (String ergebnisArt: bu0.getErgebnisse().keySet()){
			Vector<TestVersuch> versuche=bu0.getErgebnisse().get(ergebnisArt);
			if (versuche.size()>0){
				tabelle.spalten.set(tabelle.spalten.size()-1,  tabelle.spalten.get(tabelle.spalten.size()-1)+"|");
				spart+=1;
				tabelle.put(0,spart,  new TableItemString( ergebnisArt,NW)).colspan=versuche.size();
				if ((Nsp + versuche.size() > tabelle.anzSpalten) && ( Nsp > anzSmin )) {
					tabelle.anzSpalten=Nsp;
					Nsp=0;
				}
				Nsp +=versuche.size();

			}
			for (i=0; i<versuche.size();i++){
				TestVersuch v=versuche.get(i);
				String name="";

				String datum="";
				String gewicht="";
				if (v!=null && v.getTest()!=null && v.getTest().getActivity()!=null){
					name=v.getTest().getActivity().getName();
					if (v.getTest().getTestDatum()!=null){

						@SuppressWarnings("deprecation")
						Date d=v.getTest().getTestDatum();
						datum=""+d.getDate() + "." + (d.getMonth() + 1) ;
					}
					if (v.getTest().getGewichtung()!=0){

							gewicht=""+d2s(v.getTest().getGewichtung());
					}
				}
				TableItemString is=new TableItemString(name.substring(0,Integer.min(MAX_VERTICAL_NAME_SIZE, name.length())) ,NW);

				is.senkrecht=true;
				is.height=vsize;
				spbu+=1;
				tabelle.put(1,spbu, is);
				tabelle.put(2,spbu, new TableItemString("{\\scriptsize"+datum+"}",NW));
				tabelle.put(3,spbu,new TableItemString("{\\scriptsize"+gewicht+"}" ,NW));
				zeile=3;

				for (int idUser: beurteilungen.keySet()){
					// Relies on every row holding as many entries per mode as the first row, which
					// the padding in addTest keeps.
					v = beurteilungen.get(idUser).getErgebnisse().get(ergebnisArt).get(i);
					zeile++;
					if ( v != null ){

						tabelle.put(zeile,spbu, "{ "+v.getNoteZiffer()+"}").cline=false;
						tabelle.get(zeile, spbu).center=true;
						int prozent=(int)(v.getProzTestVersuch()+0.5);
						tabelle.put(zeile+1, spbu,"{\\tiny "+prozent + "}");
						tabelle.get(zeile+1, spbu).center=true;
						if ( v.getProzTestVersuch()<50) {tabelle.get(zeile,spbu).color="red";tabelle.get(zeile,spbu).fett=true;}
					}

					else {
						tabelle.put(zeile,spbu, "").rowspan=2;

						tabelle.get(zeile, spbu).center=true;
					}
					zeile++;
				}
			}
		}
		// zeile mit Mahnungen
		if (selSemester.isWinter() || selSemester.isGanzesJahr()) {
			tabelle.spalten.set(tabelle.spalten.size()-1,  tabelle.spalten.get(tabelle.spalten.size()-1)+"|");
			spbu+=1;
			tabelle.put(0,spbu, new TableItemString("",NW)).cline=false;
			TableItemString is=new TableItemString("Mahnung WS",NW);
			is.senkrecht=true;
			is.height=vsize;
			tabelle.put(1,spbu, is).cline=false;
			tabelle.put(2,spbu, new TableItemString("",NW)).cline=false;
			tabelle.put(3,spbu, new TableItemString("",NW));
			zeile=3;
			for (int idUser: beurteilungen.keySet()){
				zeile++;
				if (beurteilungen.get(idUser).getNoteWS()!=null && beurteilungen.get(idUser).getNoteWS().isMahnung()){
					tabelle.put(zeile,spbu, "X").rowspan=2;
				}
				else
					tabelle.put(zeile,spbu, "").rowspan=2;
				tabelle.get(zeile, spbu).center=true;
				zeile++;
			}
			//zeile mit Noten
			spbu+=1;
			tabelle.put(0,spbu, new TableItemString("",NW)).cline=false;
			is=new TableItemString("Note WS",NW);
			is.senkrecht=true;
			is.height=vsize;
			tabelle.put(1,spbu, is).cline=false;
			tabelle.put(2,spbu, new TableItemString("",NW)).cline=false;
			tabelle.put(3,spbu, new TableItemString("",NW));
			zeile=3;
			for (int idUser: beurteilungen.keySet()){
				zeile++;
				if (beurteilungen.get(idUser).getNoteWS()!=null && beurteilungen.get(idUser).getNoteWS().getNote()!=null){
					String note=beurteilungen.get(idUser).getNoteWS().getNote();
					tabelle.put(zeile,spbu, note).rowspan=2;
					if ( note.startsWith("5") ){ tabelle.get(zeile, spbu).color="red";tabelle.get(zeile,spbu).fett=true;}
				}
				else
					tabelle.put(zeile,spbu, "").rowspan=2;
				tabelle.get(zeile, spbu).center=true;
				zeile++;
			}    
		} 
		// The same two columns for summer, shown for summer or whole-year selections.
		if (selSemester.isSommer()||selSemester.isGanzesJahr()){
			// zeile mit Mahnungen SS
			spbu+=1;
			tabelle.put(0,spbu, new TableItemString("",NW)).cline=false;
			TableItemString is=new TableItemString("Mahnung SS",NW);
			is.senkrecht=true;
			is.height=vsize;
			tabelle.put(1,spbu, is).cline=false;
			tabelle.put(2,spbu, new TableItemString("",NW)).cline=false;
			tabelle.put(3,spbu, new TableItemString("",NW));
			zeile=3;
			for (int idUser: beurteilungen.keySet()){
				zeile++;
				if (beurteilungen.get(idUser).getNoteSS()!=null && beurteilungen.get(idUser).getNoteSS().isMahnung()){
					tabelle.put(zeile,spbu, "X").rowspan=2;
				}
				else
					tabelle.put(zeile,spbu, "").rowspan=2;
				tabelle.get(zeile, spbu).center=true;
				zeile++;
			}
			//zeile mit Noten
			spbu+=1;
			tabelle.put(0,spbu, new TableItemString("",NW)).cline=false;
			is=new TableItemString("Note SS",NW);
			is.senkrecht=true;
			is.height=vsize;
			tabelle.put(1,spbu, is).cline=false;
			tabelle.put(2,spbu, new TableItemString("",NW)).cline=false;
			tabelle.put(3,spbu, new TableItemString("",NW));
			zeile=3;
			for (int idUser: beurteilungen.keySet()){
				zeile++;
				if (beurteilungen.get(idUser).getNoteSS()!=null && beurteilungen.get(idUser).getNoteSS().getNote()!=null){
					String note=beurteilungen.get(idUser).getNoteSS().getNote();
					tabelle.put(zeile,spbu, note).rowspan=2;
					if ( note.startsWith("5") ) {tabelle.get(zeile,spbu).color="red";tabelle.get(zeile,spbu).fett=true;}
				}
				else
					tabelle.put(zeile,spbu, "").rowspan=2;
				tabelle.get(zeile, spbu).center=true;
				zeile++;
			}    
		}

		tabelle.fixLinks=1;
		// Four header rows match rows 0 to 3 filled above; fixLinks is set to 1.
		tabelle.kopfzeilen=4;
		ret+=tabelle.toTex();
		return ret;
	}
	@Override
	public File generateFile(TexPrintContext context) {
		generateTEX(context);
		return context.compileTex();
	}

	@Override
	public void generateTEX(TexPrintContext context) {
		
		try
		{ 
			String texfile=context.getFilename()+".tex";
			Cmd.GenerateFile(texfile);
			FileWriter fw=new FileWriter(texfile,false);
			fw.write(context.getPp().DocInitQuestion);
			Vector<String> sty= context.getPp().moodle_sty;
			for ( String sy:sty){
				fw.write(sy+"\n");
			}

			fw.write(context.getPp().DocStartQuestion);
			fw.write(toTex());
			fw.write("\\end{document}\n");
			fw.close();
		}
		catch(IOException e)
		{
			System.out.println("Die Datei konnte nicht geschrieben werden!");
		}
	}

	/**
	 * Uses the teacher's name for the PDF and returns null if generation throws MoodleException.
	 */
	public String toPdf() {

		try {
			return Tex.generatePDF(this, lk.getUser().getName(), new TexPrintMode());
		} catch (MoodleException e) {
			return null;
		}
		
	}
	public void print(){
		String filename=toPdf();
		Tools.downloadPDF(filename);
	}
	
	/**
	 * Builds one semicolon-separated text with a header line for class, subject, ISO date and
	 * teacher. Then come the column titles, one line per row, and a legend, which is offered for
	 * download under the name noten.csv.
	 */
	public void export(Charset encoding){
		String exp="", header="";
		LehrerKlasse lk = (glk instanceof GlobalLehrerKlasse)?((GlobalLehrerKlasse)glk).getLk():glk;
		header=String.format("Klasse: %s, Gegenstand: %s, Datum: %tF, Lehrer: %s\n\n", lk.getKlasse().getName(), lk.getGegenstand().getName(), new Date(),lk.getUser().getFullName2());
		
		header+="Name;Gruppe;";
		String abk="";
		// Column counts come from the first row, so the table needs at least one row; an empty map
		// makes toArray()[0] throw.
		AlleBeurteilungenUser first=(AlleBeurteilungenUser) beurteilungen.values().toArray()[0];
		int i=1;
		Collections.sort(glk.getKlassenBeurteilungen(), new AlleBeurteilungen.KlassenBeurteilungsComparator() );

		// A missing display style is set to Kreisdarstellung on the configuration itself. That
		// style labels columns K1, K2 and so on and adds a legend line with name and type per
		// column.
		if ( beurtConf.getAnzeigeKatalog()==null )
			beurtConf.setAnzeigeKatalog(AnzeigeKatalog.Kreisdarstellung);
		for (KlassenBeurteilung kb:klassenBeurteilungen){
			switch (beurtConf.getAnzeigeKatalog()) {
			case Abkuerzung:
				header+=(kb.getAbk())+";";
				break;
			case Kreisdarstellung:
				header+="K"+(i)+";";
				String ba ="undef.";
				try {
					ba =kb.getBeurteilungsartGlobal().getName();
				} catch (Exception e) {
					
				}
				
				abk+="K"+(i++)+": "+kb.getName()+" - "+ba+"\n";
				break;
			case Voller_Titel:
				header+=(kb.getName())+";";
				break;
			default:
				break;
		}
			
		}
		for (i=1;i<=first.getIndivBeurteilungen().size();i++){
			header+="B"+i+";";
		}
		
		// A displayed mode with attempts gets its name once, followed by empty cells for the
		// remaining attempts, so the title spans its columns.
		for (String k:first.getErgebnisse().keySet()){
			
			if (isModeDisplayed(k) && first.getErgebnisse().get(k).size()>0){
				header+=k+";";	
			for (i=1;i<first.getErgebnisse().get(k).size();i++){
				header+=";";
			}
			}
		}
		header+="Prozent;";
		if (selSemester == Semestrierung.Wintersemester || selSemester==Semestrierung.Sommersemester)
			header+="Mahnung;Note;";
		else{
			header+="M_WS;Note_WS;";
			header+="M_SS;Note_SS;";
		}
		for (AlleBeurteilungenUser x : beurteilungen.values()){
			i=1;
			exp+=x.getUser().getFullName2()+";";
			exp+=x.getSchuelerGruppe().getGruppenName()+";";
			// Percent cells use one decimal, for example 87.34 gives "87.3"; a null slot throws
			// inside the try and prints "--".
			for(Beurteilung kb:x.getKlassenBeurteilungen()){
				try{
					exp+=dec.format(kb.getProzent())+ ";";
				}catch(Exception e){
					exp+="--;";
				}
			}
			i=1;
			for(Beurteilung ib:x.getIndivBeurteilungen()){
				try{
					exp+=dec.format(ib.getProzent())+";";
				}catch(Exception e){
					exp+="--;";
				}
			}
			
			for (Map.Entry<String, Vector<TestVersuch>> a:x.getErgebnisse().entrySet()){
				i=1;
				if (isModeDisplayed(a.getKey())){
					for (TestVersuch t:a.getValue()){
						try{
							exp+=dec.format(t.getProzTestVersuch())+";";
						}catch(Exception e){
							exp+="--;";
						}
					}
				}
			}
			
			// The overall percentage is stored as a fraction: 0.734 prints "73.4"; without details
			// the cell stays empty.
			exp+=(x.getUserDetails()!=null && x.getUserDetails().getProz()!=null?dec.format(x.getUserDetails().getProz().doubleValue()*100):"");
			exp+=";";
			// Winter or summer selections export one warning and grade pair; any other selection
			// exports both pairs, relying on the grade objects created at load.
			if (selSemester == Semestrierung.Wintersemester){
					exp+=(x.getNoteWS().isMahnung()?"x":"")+";"+x.getNoteWS().getNote()+";";
			}else if(selSemester == Semestrierung.Sommersemester){
					exp+=(x.getNoteSS().isMahnung()?"x":"")+";"+x.getNoteSS().getNote()+";";				
			}else{
				exp+=(x.getNoteWS().isMahnung()?"x":"")+";"+x.getNoteWS().getNote()+";";
				exp+=(x.getNoteSS().isMahnung()?"x":"")+";"+x.getNoteSS().getNote()+";";
			}
			exp+="\n";
		}
		String csv=header+"\n"+exp+"\n"+abk;
		Tools.downloadString(csv, "noten.csv", Tools.ExportTyp.txt, encoding);
	}
	/**
	 * A null assessment gives three spaces. With percent display and a grade set, a negative
	 * percent shows the grade, otherwise a whole percent, for example 72.6 gives "73%". Without a
	 * grade, a percent above 0.1 is shown. Otherwise the grade is returned, or "LEER" if it is
	 * empty.
	 */
	public String getNote(Beurteilung b){
		if (b==null) return "   ";
		Beurteilungsart ba=beurtConf.getBeurteilungsart(b);
		
		
		if ( ba!=null && ba.isProzAnzeige() && b.getNote()!=null && !b.getNote().isEmpty() ){
			if (b.getProzent()<0)
				return b.getNote();
			return decNoKomma.format(b.getProzent())+"%";
		} else if ( b.getNote()==null && b.getProzent()>0.1 ) {
			return decNoKomma.format(b.getProzent())+"%";
		}
		else{
			if (b.getNote()==null || b.getNote().isEmpty())
				return "LEER";
			return b.getNote();
		}
		
	}
	/**
	 * Global mode delegates in-semester assessments to the aggregate. Otherwise, checked in order:
	 * out of semester gives colx, a missing sub-assessment col1, forced col2, a foreign teacher
	 * col5, else empty. Any exception also yields empty.
	 */
	public String getColor(Beurteilung b){
		try{
			if (global && b.isDateOK())
				return ((GlobalLehrerKlasse)glk).getColor(b);
			if (!b.isDateOK())
				return "colx";
			if (b.isFehlendeUnterbeurteilung())
				return "col1";
			if (b.isForced())
				return "col2";
			if (b.getFremdLehrer()==null)
				return "";
			else
				return "col5";
		}catch(Exception e){
			return "";
		}
	}
	/**
	 * Backgrounds apply only in global mode and only within the semester. A null percent or one
	 * from 0 to 50 gives light red, which overrides the blue set for a missing sub-assessment.
	 */
	public String getBackGround(Beurteilung b){
		String color="";
		if (b==null) return "";
		if ( !b.isDateOK() ) 
			return "";
		try{
			if (b.isFehlendeUnterbeurteilung() && global)
				color="#ccccff";
			if ((b.getProzent() == null || (b.getProzent()<=50 && b.getProzent()>=0)) && global )
				color="#ffcccc";
			return color.isEmpty()?"":
				new StringBuilder("background: ").append(color).toString();			
				
				
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * Test colors come only from the global aggregate; otherwise, or on error, empty.
	 */
	public String getColorTest(TestVersuch v){
		try{
			if (!global)
				return "";
			return ((GlobalLehrerKlasse)glk).getColorTest(v);
		}catch(Exception e){
			return "";
		}
	}
	/**
	 * Null rows sort first, and equal hash codes count as equal. Rows lacking a group or group
	 * name sort before others, then group names compare alphabetically.
	 */
	private static class AlleBeurteilungenUserComparator implements Comparator<AlleBeurteilungenUser>{
		@Override
		public int compare(AlleBeurteilungenUser o1,
				AlleBeurteilungenUser o2) {
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			if (o1.hashCode()==o2.hashCode())
				return 0;
			if (o1.getSchuelerGruppe() == null )
				return -1;
			if ( o1.getSchuelerGruppe().getGruppenName() == null )
				return -1;
			if (o2.getSchuelerGruppe() == null )
				return 1;
			try {
				return o1.getSchuelerGruppe().getGruppenName().compareTo( o2.getSchuelerGruppe().getGruppenName());
			} catch (Exception e) {
				return -1;
			}
		}
		

		
	}
	/**
	 * Same id means equal; a null date on the left sorts first. A comparison that throws, such as
	 * a null date on the right, yields -1.
	 */
	public static class KlassenBeurteilungsComparator implements Comparator<KlassenBeurteilung>{
		@Override
		public int compare(KlassenBeurteilung a, KlassenBeurteilung b) {
			if (a==null) return -1;
			if (b==null) return 1;
			if (a.getId()==b.getId()) return 0;
			if (a.getDatum()==null) return -1;
			try {
				return a.getDatum().compareTo(b.getDatum());
			} catch (Exception e) {
				return -1;
			}
		}
	}
	public class UsersByNameComparator implements Comparator<AlleBeurteilungenUser>{

		@Override
		public int compare(AlleBeurteilungenUser o1, AlleBeurteilungenUser o2) {
			try {
				return User.compareName(o1.getUser(), o2.getUser());
			} catch (Exception e) {
				return -1;
			}
		}
		
	}
	/**
	 * Orders user ids by the names of their rows in base; a failed lookup yields -1.
	 */
	static class ValueComparator implements Comparator<Integer>{
		Map<Integer, AlleBeurteilungenUser> base;
		public ValueComparator(Map<Integer, AlleBeurteilungenUser> base) {
		      this.base = base;
		  }
		@Override
		public int compare(Integer o1, Integer o2) {
			try {
				return User.compareName(base.get(o1).getUser(), base.get(o2).getUser());
			} catch (Exception e) {
				return -1;
			}
		}
	}
	public Map<Integer, AlleBeurteilungenUser> getBeurteilungen() {
		return beurteilungen;
	}

	/**
	 * Accepts a TreeMap, so iteration order becomes ascending user id until the next sort.
	 */
	public void setBeurteilungen(TreeMap<Integer, AlleBeurteilungenUser> beurteilungen) {
		this.beurteilungen = beurteilungen;
	}
	
	public String getAnzeigeConfig() {
		return anzeigeConfig;
	}
	/**
	 * Stores the selected modes in List.toString form, which setAnzeigeConfiguration can parse
	 * back.
	 */
	public void setAnzeigeConfig() {
		this.anzeigeConfig=showTestModes.toString();
	}
	public void setAnzeigeConfig(String anzeigeConfig) {
		this.anzeigeConfig = anzeigeConfig;
	}

	public HashMap<String, Vector<Test>> getTests() {
		return tests;
	}

	public void setTests(HashMap<String, Vector<Test>> tests) {
		this.tests = tests;
	}

	public Vector<KlassenBeurteilung> getKlassenBeurteilungen() {
		return klassenBeurteilungen;
	}

	public void setKlassenBeurteilungen(Vector<KlassenBeurteilung> klassenBeurteilungen) {
		this.klassenBeurteilungen = klassenBeurteilungen;
	}

	public LinkedHashMap<Integer, LinkedHashMap<Integer, TestVersuch>> getTestZuordnungen() {
		return testZuordnungen;
	}

	public void setTestZuordnungen(LinkedHashMap<Integer, LinkedHashMap<Integer, TestVersuch>> testZuordnungen) {
		this.testZuordnungen = testZuordnungen;
	}

	public List<String> getShowTestModes() {
		return showTestModes;
	}

	public void setShowTestModes(List<String> showTestModes) {
		this.showTestModes = showTestModes;
	}

	public int getAnzahlSpaltenIndividual() {
		return anzahlSpaltenIndividual;
	}
	/**
	 * Array of nulls with one slot per individual column.
	 */
	public Object[] getArrayIndividuell(){
	return new Object[anzahlSpaltenIndividual];
	}
	public void setAnzahlSpaltenIndividual(int anzahlSpaltenIndividual) {
		this.anzahlSpaltenIndividual = anzahlSpaltenIndividual;
	}

	public LehrerKlasse getGlk() {
		return glk;
	}

	public void setGlk(LehrerKlasse glk) {
		this.glk = glk;
	}
	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}
	
	/**
	 * Maximum characters of a vertical column name in toTex.
	 */
	private static int MAX_VERTICAL_NAME_SIZE=30;
}
