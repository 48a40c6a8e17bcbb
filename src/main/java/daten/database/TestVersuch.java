/*
 * Holds one user's attempt at a test as a JPA entity: the per-question details, the stored
 * question order, the summed points and the attempt's state, plus helpers that grade it and render
 * it. rescore fills punkteIst and punkteSoll from the details' answers, and the grading getters
 * and markVersuch read those sums, so scoring must come before grading or choosing the best
 * attempt. adaptTo and the removal methods reshape testDetails to match a test group.
 * defineReihenfolge stores the display order that getQuestionNr and getTestDetailsSorted apply.
 * The transient lists and maps are built on first call from testDetails and reused until cleared
 * or replaced through their setters.
 */
package daten.database;

import daten.tools.Cmd;
import daten.tools.VectorTools;
import daten.tools.tex.Tex;
import daten.tools.tex.TexPrintContext;
import daten.tools.tex.TexPrintable;
import daten.tools.threads.LettoTimer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.Transient;

import letto.components.Msg;

// The mapping of the testVersuch table to a record object
@Entity
@Table(name = "testVersuch")
@NamedQueries({
    // The "find" query selects attempts by both test id and user id, so it can return several rows
    // when a user has more than one attempt on the same test.
    @NamedQuery(name = "TestVersuch.findAll", query = "SELECT t FROM TestVersuch t")
    , @NamedQuery(name = "TestVersuch.findId", query = "SELECT t FROM TestVersuch t where t.id = :id")
    , @NamedQuery(name = "TestVersuch.find", query = "SELECT t FROM TestVersuch t where t.test.id = :idTest and t.user.id = :idUser")})
public class TestVersuch implements Serializable, InterfaceBeurteilung, TexPrintable {

    private static final long serialVersionUID = 1L;
    // An id of 0 means the row has not been persisted yet, and equals relies on that.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;
    @ManyToOne
    @JoinColumn(name = "idTest")
    private Test test;
    @ManyToOne
    @JoinColumn(name = "idGruppe")
    private TestGruppe gruppe;
    @ManyToOne
    @JoinColumn(name = "idUser")
    private User user;
    
    // Attempts own their details: with cascade ALL and orphanRemoval, a detail removed from this
    // list is deleted once the attempt is merged, and the order column stores the list position,
    // which the indices in reihenfolge refer to.
    @OrderColumn()
    @OneToMany(mappedBy = "testVersuch", cascade = {CascadeType.ALL}, orphanRemoval = true)
    @CascadeOnDelete  
    private List<TestDetail> testDetails = new ArrayList<>();
    // Details in display order, built from reihenfolge by getTestDetailsSorted.
    @Transient
    private List<TestDetail> testDetailsSorted = null;
    // Sorted details grouped by area of gruppe, built by getTestDetailsSortedBereiche.
    @Transient
    private LinkedHashMap<TestGruppe, List<TestDetail>> testDetailsBereiche = null;
    
    // One detail (or null) per question grouping of gruppe, built by getTestDetailsGruppe.
    @Transient
    private List<TestDetail> testDetailsGruppe = null;
    
    private int remainingTime;
    private boolean finished;
    private boolean focusLost=false;
    private boolean usedForKatalog;
    // Stays null until rescore runs; the grading getters treat null as "not scored".
    private Double punkteIst;
    private Double punkteSoll;
    @Lob
    private String reihenfolge="";
    private int openTestTime = -1;
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name = "Startdatum")
    private Date startdatum;
    
    @Transient
    private Date start;
    
    // Per-area results keyed by area name, or by "" when the group has no areas; filled by
    // getUebersicht.
    @Transient
    LinkedHashMap<String, Ergebnis> ergebnisUeberischt = null;

    public TestVersuch() {
    }

    //---------- equals
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TestVersuch q = (TestVersuch) obj;
        // When the other attempt has no id yet, this falls back to identity comparison, so two
        // unsaved attempts are equal only if they are the same object.
        if (q.id == 0) {
            return super.equals(obj);
        }
        return (q.getId() == id);
    }

    public void calcPoints() {
        // Recomputes the sums from each detail's last answer, without re-evaluating questions and
        // without closing the attempt.
        rescore(false,false);
    }
    public void markTestVersuch(EntityManager em) {
        markTestVersuch(em,false);
    }
    
    /**
     * 
     * @param em
     * @param calcSum if true, points will be calculated
     */
    public void markTestVersuch(EntityManager em, boolean calcSum) {
        // Attempts whose test has no grouping are left untouched; getTest() must not be null here.
        Gruppierung gruppe = getTest().getGruppierung();
        if (gruppe == null) {
            return; // kein Kat zugeordnet
        }
        // Loads every attempt by this user on any test in the same grouping, which includes this
        // attempt if it has already been persisted.
        List<TestVersuch> versuche = em.createQuery("select v from TestVersuch v join v.test t where t.gruppierung = :Gruppierung and v.user = :User", TestVersuch.class)
                .setParameter("Gruppierung", gruppe).setParameter("User", user).getResultList();
        markVersuch(versuche, gruppe,calcSum);
    }

    public static void markVersuch(List<TestVersuch> versuche, Gruppierung gruppe,boolean calcSum) {
        
        // Only Bester_Versuch changes any flags; every other mode leaves usedForKatalog as it was.
        switch (gruppe.getGruppenModus()) {
            case Bester_Versuch:
                TestVersuch best = null;
                // The comparison is strict, so on equal percentages the earliest attempt in the
                // list keeps the flag.
                double proz = -1000d;
                for (TestVersuch v : versuche) {
                    // Clearing the flag on every attempt first guarantees that at most one attempt
                    // in the list ends up flagged.
                    v.setUsedForKatalog(false);
                    if (calcSum) v.calcPoints();
                    if (v.getProzTestVersuch() > proz) {
                        proz = v.getProzTestVersuch();
                        best = v;
                    }
                }
                if (best != null) {
                    best.setUsedForKatalog(true);
                }
                break;
            default:
            // Do nothing
        }
    }

    // Either re-evaluates each detail's answer (rescoreTestFragen) or takes its last answer, then
    // adds the detail's maximum to soll and the capped answer points to ist. A missing answer
    // counts as 0. An exception skips the rest of that detail and sets the error text, but the
    // loop goes on. It returns "" when every detail succeeded.
    public String rescore(boolean closeVersuch,boolean rescoreTestFragen) {
        double points_ist = 0;
        double points_soll = 0;
        String fehler = "";
        for (TestDetail td : getTestDetails()) {
            try {
                TestAntwort a = rescoreTestFragen?td.saveAnswer(TestDetail.AnswerMode.reScore):td.getLastAnswer();
                double soll = td.getPoints();
                double ist  = a != null ? a.getPoints() : 0d;
                points_soll += soll;
                // Caps over-scored answers and writes the cap back into the answer: with soll 2
                // and ist 3, the answer is set to 2 and 2 is added to points_ist.
                if (ist>soll){
                    a.setPoints(soll);
                }
                points_ist += ist<=soll?ist:soll;
            } catch (Exception e) {
                fehler = "Fehler beim Beurteilen von Frage(n)";
            }
        }
        // The sums are stored even when some details failed, so they may cover only part of the
        // questions.
        this.punkteIst = points_ist;
        this.punkteSoll = points_soll;

        if (closeVersuch) {
            finished = true;
        }
        return fehler;
    }

    public static TestVersuch find(long id, EntityManager em) {
        // Evicts the whole second-level cache of the factory, not just this entity, so the query
        // reads the current row; getSingleResult throws if no row matches.
        em.getEntityManagerFactory().getCache().evictAll();
        return (TestVersuch) em.createNamedQuery("TestVersuch.findId").setParameter("id", id).getSingleResult();
    }

    // Maps display position i to an index in testDetails. With more stored entries than details,
    // entries at or above the detail count are dropped first. For example, "3,0,2,1" with 3
    // details becomes [0,2,1], so i=0 gives 0. A non-numeric entry or an i outside the list
    // throws.
    public int getQuestionNr(int i) {
        if (reihenfolge == null) {
            return i;
        }
        if (reihenfolge.length() == 0) {
            return i;
        }
        String[] rf = reihenfolge.split(",");
        if (rf.length>getTestDetails().size()) {
            int max = getTestDetails().size();
            Vector<Integer> x = new Vector<>();
            for (int j=0;j<rf.length;j++) {
                int erg = Integer.parseInt(rf[j].trim());
                if (erg<max) x.add(erg);
            }
            return x.get(i); 
        }
        return Integer.parseInt(rf[i].trim()); 
    }

    public double getProzTestVersuch() {
        // Returning 0 for a missing or zero sum avoids dividing by zero; 15 of 20 points gives 75.
        if (getPunkteIst() == null || getPunkteIst() == 0d) {
            return 0d;
        }
        if (getPunkteSoll() == null || getPunkteSoll() == 0d) {
            return 0d;
        }

        return 100d * punkteIst / punkteSoll;
    }

    /*
    Liefert die Note des Testversuchs.
    Ist der Test noch nicht beendet, wird "---" geliefert.
    */
    public String getNoteTestVersuch() {
        // Yields "---" while unfinished or unscored, "--- X ---" for a negative maximum, and
        // otherwise the test's grade for the percentage, or a message if the test cannot grade.
        if (!finished) {
            return "---";
        }
        if (getPunkteIst() == null) {
            return "---";
        }
        if (getPunkteSoll() == null) {
            return "---";
        }
        if (getPunkteSoll() < 0d) {
            return "--- X ---";
        }
        double proz = punkteIst / punkteSoll * 100d;
        String erg = "";
        try {
            erg = test.getNote(proz);
        } catch (Exception e) {
            erg = "Beurteilung für diesen Test nicht gesetzt";
        }
        return erg;
    }
    @Override
    public Double getProzent() {
        return getProzTestVersuch();
    }

    @Override
    public String getName() {
        return this.getTest().getActivity().getName();
    }

    @Override
    public Date getDatum() {
        return this.getTest().getTestDatum();
    }

    /*
    Liefert die Note als Ziffer.
    Ist der Test nicht abgeschlossen, wird die Note in () gesetzt.
    */
    @Override
    public String getNoteZiffer() {
        // Unlike getNoteTestVersuch, this grades unfinished attempts too, but wraps the result in
        // parentheses, for example "(2)"; any failure yields "--".
        if (getPunkteIst() == null) {
            return "--";
        }
        if (getPunkteSoll() == null) {
            return "--";
        }
        double proz = punkteIst / punkteSoll * 100d;
        String erg = "";
        try {
            erg = test.getNoteZiffer(proz);
            if (!this.finished) {
                erg = "("+erg+")";
            }
        } catch (Exception e) {
            erg = "--";
        }
        return erg;
    }

    // Keeps the first detail for each underlying question id and removes every later one, so
    // duplicates that arise through different TestFrage objects for the same question are also
    // dropped.
    public void removeDoubleQuestions() {
        ArrayList<TestDetail> rem = new ArrayList<>();
        HashMap<Long, Long> m = new HashMap<>();
        for (TestDetail d : getTestDetails()) {
            long id = d.getFrage().getQuestion().getId();
            if (!m.containsKey(id)) {
                m.put(id, id);
            } else {
                rem.add(d);
            }
        }
        getTestDetails().removeAll(rem);
    }

    // TestFrage.find picks the matching detail out of this attempt's list; questions with no
    // detail are ignored.
    public void removeQuestions(List<TestFrage> del) {
        List<TestDetail> toRemove = new ArrayList<>();
        for (TestFrage r : del) {
            TestDetail d = r.find(getTestDetails());
            if (d != null) {
                toRemove.add(d);
            }
        }
        getTestDetails().removeAll(toRemove);
    }
    
    // The first pass brings each question grouping to its required count by dropping surplus
    // details or adding randomly chosen unused questions. The second pass removes details whose
    // question is neither in g nor in any of its areas, and repeated details for the same
    // TestFrage. A change in the detail count makes the stored order length differ, which
    // defineReihenfolge detects.
    public void adaptTo(TestGruppe g) {
        // Prüfen ob alle im Versuch enthaltenen Aufgaben auch im Test enthalten sind
        // (und zwar bezogen auf unterfragen - dh wenn sich Fragen verändert haben!)
        // weiters wird geschaut ob in einer Gruppierung weniger Fragen sind als "Anzahl" gefordert
        List<List<TestFrage>> qList = g.getFragenGruppierungen();
        
        for (List<TestFrage> vect : qList) { 
            if (vect.size() > 0) {
                Vector<TestDetail> found = new Vector<>();
                // The required count comes from the grouping of the first question, or is 1 when
                // that question has no grouping.
                int anzahl = vect.get(0).getGruppeVonFragen()!=null?vect.get(0).getGruppeVonFragen().getAnzahl():1;
                for (TestDetail td : getTestDetails()) {
                    if (vect.contains(td.getFrage())) {
                        found.add(td);
                    }
                }
                // Surplus details are removed from the end of found, which follows testDetails
                // order, so the earliest matches are kept.
                if (found.size()> anzahl) {
                    int anz = found.size();
                    while (anz>anzahl) {
                        anz--;
                        this.getTestDetails().remove(found.get(anz));
                    }
                
                } else if (found.size()<anzahl) {
                    while (found.size() < anzahl) {
                        Vector<TestFrage> fragen = new Vector<>();
                        for (TestDetail td : found) {
                            fragen.add(td.getFrage());
                        }

                        Vector<TestFrage> uebrig = new Vector<>(vect);
                        uebrig.removeAll(fragen);
                        // When every question of the grouping is already used, the count cannot be
                        // reached, so an error is reported and this grouping is left short.
                        if (uebrig.size() == 0) {
                            Msg.err("Fehler bei der Fragengruppierung:","Bei der Testdefinition wurden zu viele Fragen für diese Fragengruppe angegeben!");
                            break;
                        }
                        // Picks a uniformly random index among the unused questions.
                        int pos = (int) (Math.random() * uebrig.size());
                        TestFrage f = uebrig.get(pos);
                        TestDetail td = new TestDetail(f, this);
                        // Each new detail gets a random selector from VectorTools.random(0, 40)
                        // and its question's test dataset.
                        int x = VectorTools.random(0, 40);
                        td.setSelektor(x);
                        td.setDataset(f.getQuestion().getTestDataset());
                        this.testDetails.add(td);
                        found.add(td);
                    } 
                }
            }
        }
        List<TestDetail>remove = new ArrayList<>();
        List<TestFrage>addedQuestions = new ArrayList<>();
        for (TestDetail d:getTestDetails()) {
            boolean qFound = g.getTestFragen().contains(d.getFrage());
            if (!qFound) {
                for (TestGruppe b:g.getBereiche()) {
                    qFound = b.getTestFragen().contains(d.getFrage());
                    if (qFound) break;
                }
            }
            if (!qFound) {
                remove.add(d);
            }
            // A second detail for the same question is removed even when its question was found in
            // the test.
            if (addedQuestions.contains(d.getFrage())) {
                remove.add(d);
            } else {
                addedQuestions.add(d.getFrage());
            }
        }
        this.getTestDetails().removeAll(remove);
    }

    public List<TestDetail> getTestDetailsSorted() {
        // Built only once, so later changes to testDetails or reihenfolge show here only after
        // clearTestDetailsSorted or defineReihenfolge resets the cache.
        if (testDetailsSorted != null) {
            return testDetailsSorted;
        }
        testDetailsSorted = new ArrayList<>();
        for (int i = 0; i < testDetails.size(); i++) {
            int q = this.getQuestionNr(i);
            testDetailsSorted.add(testDetails.get(q));
        }
        return testDetailsSorted;
    }
    
    // Groups the sorted details by the areas of gruppe, which must not be null. A detail whose
    // question lies in several areas is listed under each, and one in no area is not listed.
    // Without areas, all sorted details go under a null key.
    public LinkedHashMap<TestGruppe,List<TestDetail>> getTestDetailsSortedBereiche() {
        if (this.testDetailsBereiche != null) return this.testDetailsBereiche;
        this.testDetailsBereiche = new LinkedHashMap<>();
        if (this.gruppe.getBereiche().size() != 0) {
            for (TestGruppe b : this.gruppe.getBereiche()) {
                this.testDetailsBereiche.put(b, new ArrayList<>());
            }
            for (TestDetail td : this.getTestDetailsSorted()) {
                for (TestGruppe b : this.gruppe.getBereiche()) {
                    if (b.getTestFragen().contains(td.getFrage())) {
                        this.testDetailsBereiche.get(b).add(td);
                    }
                }
            }
        } else {
            this.testDetailsBereiche.put(null, this.getTestDetailsSorted());
        }
        return this.testDetailsBereiche;
    }
    
    public class Ergebnis {
        private double ist;
        private double soll;
        private double proz;
        private double minProz;

        public double getIst() {
            return ist;
        }

        public void setIst(double ist) {
            this.ist = ist;
        }

        public double getSoll() {
            return soll;
        }

        public void setSoll(double soll) {
            this.soll = soll;
        }

        public double getProz() {
            return proz;
        }

        public void setProz(double proz) {
            this.proz = proz;
        }

        public double getMinProz() {
            return minProz;
        }

        public void setMinProz(double minProz) {
            this.minProz = minProz;
        }
        
    }
    
    // Per area, sums the last answer's points and the detail maxima; every detail must have a last
    // answer. proz is a fraction, not a percent: 3 of 4 points gives 0.75. minProz stays 0 for the
    // null area.
    public LinkedHashMap<String, Ergebnis> getUebersicht() {
        if (this.ergebnisUeberischt != null) return this.ergebnisUeberischt;
        this.ergebnisUeberischt = new LinkedHashMap<>();
        
        for (TestGruppe g:getTestDetailsSortedBereiche().keySet()) {
            double sumIst = 0d;
            double sumSoll = 0d;
            for (TestDetail td:getTestDetailsSortedBereiche().get(g)) {
                sumIst += td.getLastAnswer().getPoints();
                sumSoll += td.getPoints();
            }
            Ergebnis erg = new Ergebnis();
            erg.setIst(sumIst);
            erg.setSoll(sumSoll);
            if (g != null) {
                erg.setMinProz(g.getProzentForPositiv());
            }
            try {
                erg.setProz(sumIst/sumSoll);
            } catch (Exception e) {
            }
            // Results for the no-area case are keyed by "".
            this.ergebnisUeberischt.put((g==null?"":g.getGruppenName()), erg);
        }
        return this.ergebnisUeberischt;
    }
    
    // For each question grouping, tries its questions in order and keeps the first detail that
    // matches one of them. A null entry is added when nothing matches, so list positions stay
    // aligned with the groupings.
    public List<TestDetail> getTestDetailsGruppe() {
        if (this.testDetailsGruppe != null) return this.testDetailsGruppe;

        this.testDetailsGruppe = new ArrayList<>();
        for (List<TestFrage> g:getGruppe().getFragenGruppierungen()) {
            TestDetail found = null;
            for (TestFrage tf:g) {
                for (int i=0;i<testDetails.size();i++) {
                    if (testDetails.get(i).getFrage().equals(tf)) {
                        found = testDetails.get(i);
                        break;
                    }
                }
                if (found!=null) break;
            }
            this.testDetailsGruppe.add(found);
        }
        return this.testDetailsGruppe;

    }

    // Keeps the stored order when its entry count equals the detail count; otherwise builds
    // 0..n-1, shuffled if mischen by repeatedly drawing a random remaining index, stores it and
    // rebuilds the sorted cache.
    public void defineReihenfolge(boolean mischen) {
        boolean reSort = false;
        if (reihenfolge == null) {
            reSort = true;
        } else if (reihenfolge.length() == 0) {
            reSort = true;
        } else {
            // prüfen, ob gespeicherte Frageanzahl == TestDetail-Anzahl
            String[]rf = reihenfolge.split(",");
            if (rf.length!=getTestDetails().size()) {
                reSort=true;
            }
        }

        if (!reSort) {
            return;
        }
        int n = getTestDetails().size();
        Vector<Integer> zahlen = new Vector<>();
        for (int i = 0; i < n; i++) {
            zahlen.add(i);
        }
        Vector<Integer> zufall = new Vector<>();
        if (mischen) {
            int anz;
            while ((anz = zahlen.size()) > 0) {
                int a = (int) (Math.random() * anz);
                zufall.add(zahlen.get(a));
                zahlen.remove(a);
            }
        } else {
            zufall = zahlen;
        }
        // For n=3, Vector.toString gives "[2, 0, 1]", and stripping the brackets and spaces stores
        // "2,0,1".
        String erg = zufall.toString();
        setReihenfolge(erg.substring(1, erg.length() - 1).replace(" ", ""));
        this.testDetailsSorted = null;
        getTestDetailsSorted(); // To set Fragenreihenfolge
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists question names in storage order, not display order.
        for (TestDetail d : testDetails) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(d.getFrage().getQuestion().getName());
        }
        return sb.toString();
    }

    // InterfaceBeurteilung
    @Override
    public String getNote() {
        // Unlike getNoteTestVersuch, this ignores finished and returns "" when unscored.
        String erg = "";
        if (getPunkteIst() == null || getPunkteSoll() == null) {
            return "";
        }
        double proz = getPunkteIst() / getPunkteSoll() * 100d;
        try {
            erg = getTest().getNote(proz);
        } catch (Exception e) {
            erg = "Keine Beurteilungen für diesen Test definiert!";
        }
        return erg;
    }
    @Override
    public double getGewichtungBeurteilungsart(BeurteilungsConfig conf) {
        // Uses the configured weight for the test's mode, or 1 when the configuration has no
        // matching type.
        Beurteilungsart ba = conf.getBeurteilungsart(getTest().getMode(), "", false);
        if (ba != null) {
            return ba.getGewichtung();
        }
        return 1;
    }
    @Override
    public double getGewichtung() {
        return getTest().getGewichtung();
    }

    public String getFormatedStartDatum() {
        // startdatum must not be null, or format throws.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String erg = sdf.format(startdatum);
        return erg;
    }
    
    public void clearTestDetailsSorted() {
        testDetailsSorted = null;
    }

    @Override
    public File generateFile(TexPrintContext context) {
        // The output file is named after the test's activity, then the TeX source is written and
        // compiled.
        context.setZielDateiname(getName());
        this.generateTEX(context);
        return context.compileTex();
    }

    @Override
    public void generateTEX(TexPrintContext context) {
        try {

            String texfile = context.getFilename() + ".tex";
            Cmd.GenerateFile(texfile);
            try (FileWriter fw = new FileWriter(texfile, false)) {

            fw.write(context.getPp().DocInitQuestion);

            // INIT into sty file
            Vector<String> sty = context.getPp().moodle_sty;
            for (String sy : sty) {
                fw.write(sy + "\n");
            }
            fw.write(context.getPp().DocStartQuestion);
            for (int ds : context.getMode().getDatasets()) {
                // Lets a running timer interrupt long outputs between datasets.
                LettoTimer.checkInterrupt();
                fw.write("\\textbf{" + Tex.stringToTex(this.getName(), false) + "}" + "\n\n");
                if (context.getMode().getDatasets().size() > 1) {
                    fw.write("\\textbf{Angabe Nr. " + ds + "}" + "\n\n");
                }
                if (context.getMode().getDatasets().size() > 1) {
                    fw.write("\\newpage\n");
                }
            }//dataset
            fw.write("\\end{document}\n");
            fw.close();
            }
        } catch (IOException e) {
            System.out.println("Die Datei konnte nicht geschrieben werden!");
        }
    }
    //---------- Properties
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public TestGruppe getGruppe() {
        return gruppe;
    }

    public void setGruppe(TestGruppe gruppe) {
        this.gruppe = gruppe;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<TestDetail> getTestDetails() {
        return testDetails;
    }

    public void setTestDetails(List<TestDetail> testDetails) {
        this.testDetails = testDetails;
    }

    public void setTestDetailsSorted(List<TestDetail> testDetailsSorted) {
        this.testDetailsSorted = testDetailsSorted;
    }


    public LinkedHashMap<TestGruppe, List<TestDetail>> getTestDetailsBereiche() {
        return testDetailsBereiche;
    }

    public void setTestDetailsBereiche(LinkedHashMap<TestGruppe, List<TestDetail>> testDetailsBereiche) {
        this.testDetailsBereiche = testDetailsBereiche;
    }

    public void setTestDetailsGruppe(List<TestDetail> testDetailsGruppe) {
        this.testDetailsGruppe = testDetailsGruppe;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFocusLost() {
        return focusLost;
    }

    public void setFocusLost(boolean focusLost) {
        this.focusLost = focusLost;
    }

    public boolean isUsedForKatalog() {
        return usedForKatalog;
    }

    public void setUsedForKatalog(boolean usedForKatalog) {
        this.usedForKatalog = usedForKatalog;
    }

    public Double getPunkteIst() {
        return punkteIst;
    }

    public void setPunkteIst(Double punkteIst) {
        this.punkteIst = punkteIst;
    }

    public Double getPunkteSoll() {
        return punkteSoll;
    }

    public void setPunkteSoll(Double punkteSoll) {
        this.punkteSoll = punkteSoll;
    }

    public String getReihenfolge() {
        return reihenfolge;
    }

    public void setReihenfolge(String reihenfolge) {
        this.reihenfolge = reihenfolge;
    }

    public int getOpenTestTime() {
        return openTestTime;
    }

    public void setOpenTestTime(int openTestTime) {
        this.openTestTime = openTestTime;
    }

    public Date getStartdatum() {
        return startdatum;
    }

    public void setStartdatum(Date startdatum) {
        this.startdatum = startdatum;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public LinkedHashMap<String, Ergebnis> getErgebnisUeberischt() {
        return ergebnisUeberischt;
    }

}
