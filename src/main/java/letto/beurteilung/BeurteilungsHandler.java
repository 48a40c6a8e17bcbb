/*
 * Session-scoped JSF bean, registered as beurteilung, that lets a teacher view, enter, change and
 * delete Beurteilung entries for one LehrerKlasse and builds competence overviews from test
 * results. Most screens start at showBeurteilungen, which fixes the semester and calls
 * setLehrerKlasse; that call reloads the class, its BeurteilungsConfig, the AlleBeurteilungen grid
 * and the competence list. Later actions read this shared state through lk, beurtConf,
 * alleBeurteilungen, glk and selSemester, and carry the entry being edited in the beurteilung
 * field. Database writes run between utx.begin() and utx.commit() around persist, merge or remove;
 * on failure they roll back and report through Msg. The static helpers createKlassenbeurteilung,
 * changeBeurt and getActivities hold logic that needs none of the bean's fields.
 */
package letto.beurteilung;

import daten.database.Activity;
import daten.database.BeurtGruppe;
import daten.database.BeurtGruppeLK;
import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.Bewertungen;
import daten.database.Deskriptor;
import daten.database.Klasse;
import daten.database.KlassenBeurteilung;
import daten.database.Kompetenz;
import daten.database.KompetenzBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Lehrinhalt;
import daten.database.Dorreza;
import daten.database.Level;
import daten.database.Note;
import daten.database.Question;
import daten.database.SchuelerGruppe;
import daten.database.SchuelerKlasse;
import daten.database.Semestrierung;
import daten.database.Test;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestVersuch;
import daten.database.User;
import daten.tools.Tools;
import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.event.ActionEvent;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.components.Msg;
import letto.config.ConfigApplication;
import letto.login.Login;
import letto.login.UserAgentProcessor;
import letto.moodle;

import melnoRa.dialoge.ConfigBean;

import org.primefaces.PrimeFaces;
import org.primefaces.event.CellEditEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * One instance lives per HTTP session, so every field below is per-user state that persists
 * between requests; Serializable is required for session-scoped CDI beans.
 */
@Named("beurteilung")
@SessionScoped
public class BeurteilungsHandler implements Serializable {
    private static final long serialVersionUID = -1444874597706660327L;
    /**
     * Entity manager for all queries and writes here; in this class every persist, merge and
     * remove runs between utx.begin() and utx.commit().
     */
    @PersistenceContext private EntityManager em;
    /**
     * Bean-managed transaction; each write path begins it, commits, and on an exception tries a
     * rollback whose own failure is mostly swallowed.
     */
    @Resource private UserTransaction utx;

    @Inject private ConfigBean conf;

    @Inject private ConfigApplication confApplication;

    @Inject private moodle m;

    @Inject private Login login;

    @Inject private TestHandler testHandler;

    @Inject private UserAgentProcessor ua;

    /**
     * Display variants; getDisplayModes lists them and setAnzeige selects one by its exact
     * constant name.
     */
    enum DisplayMode {
        Kompetenzorientiert,
        Vollständige_Anzeige,
        Lehrinhalte,
        Übersicht
    };

    /**
     * Stays null until setLehrerKlasse builds it, so saveBeurteilung, delBeurt, addBeurt, saveNote
     * and the other grid updates need a prior showBeurteilungen or setLehrerKlasse call.
     */
    private AlleBeurteilungen alleBeurteilungen = null;

    /**
     * Starts in competence mode; getAnzeige returns the constant's name for the view.
     */
    private DisplayMode anzeige = DisplayMode.Kompetenzorientiert;

    /**
     * Semester currently shown; set by showBeurteilungen, changeDatum and setSelSemester, and
     * passed into AlleBeurteilungen, date checks and the competence queries.
     */
    private Semestrierung selSemester;

    /**
     * The LehrerKlasse being worked on; setLehrerKlasse replaces it with a freshly read copy, and
     * addBeurt and the group methods replace it with the merged result.
     */
    private LehrerKlasse lk = null;
    /**
     * Entry currently open in a dialog or form; save, cancel and delete paths reset it to null.
     */
    private Beurteilung beurteilung;
    /**
     * Competences offered for the class, filled by setLehrerKlasse; empty when the class has no
     * Dorreza.
     */
    private List<Kompetenz> kompetenzen = new ArrayList<>();

    /**
     * Selection state of the edit dialog: art, chosen Bewertungen, chosen competences and their
     * shared Level.
     */
    private Beurteilungsart selBeurteilungsart;
    private Bewertungen selBewertung;
    private List<Kompetenz> selectedKompetenzen;
    private Level selectedLevel;
    /**
     * Decided once in init; getSpalten uses it to pick the column count.
     */
    private boolean mobile;

    /**
     * Active assessment configuration; getBeurteilungsart, getBewertung and recalc calls all read
     * it, so it must never be null once init has run.
     */
    private BeurteilungsConfig beurtConf;

    @PostConstruct
    public void init() {
        // Loads the default configuration at bean creation; a fresh empty BeurteilungsConfig is
        // used when none is found, keeping beurtConf non-null before any class is opened.
        this.beurtConf = BeurteilungsConfig.findDefault(em, null);
        if (this.beurtConf == null) {
            this.beurtConf = new BeurteilungsConfig();
        }
        // Read once per session; the user agent is not re-checked later.
        this.mobile = ua.isMobile();
    }

    /**
     * wechsel die Semester-Anzeige zum jeweils anderen Semester
     */
    public void changeSemester() {
        // Toggles between the two halves: Wintersemester becomes Sommersemester, and anything
        // else, including GanzesJahr, becomes Wintersemester; the whole grid is then rebuilt for
        // the same lk and global flag.
        showBeurteilungen(
                this.lk,
                this.selSemester.equals(Semestrierung.Wintersemester)
                        ? Semestrierung.Sommersemester
                        : Semestrierung.Wintersemester,
                global);
    }

    /** wechsel die Semester-Anzeige zum ganzen Jahr */
    public void changeGanzesJahr() {
        // Rebuilds the grid for the whole school year with the current class and global flag.
        showBeurteilungen(this.lk, Semestrierung.GanzesJahr, global);
    }

    /** wechsel die Semester-Anzeige explizit zu Winter- / Sommer- oder Ganzes Jahr */
    public void setSemesterAnzeige(Semestrierung semester) {
        // Rebuilds the grid for the given semester; AktuellesSemester is resolved inside
        // showBeurteilungen.
        showBeurteilungen(this.lk, semester, global);
    }

    /**
     * Writes the current LehrerKlasse as an XML document and offers it as a download named
     * lehrerklasse.lto.
     */
    public void exportXML() {
        Vector<String> xml = new Vector<>();
        String DatabaseInfo = "sql";
        // The root element carries the file format version and the database info attribute;
        // lk.toXML appends its own elements into the same vector.
        xml.add(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<letto mode=\""
                        + XMLfile.FILEVERSION.LETTO_XML_V1
                        + "\" databaseinfo=\""
                        + DatabaseInfo
                        + "\">\n");
        // Depth 1 places the class elements one level below the root element.
        this.lk.toXML(xml, 1, new XMLconfig());
        xml.add("</letto>\n");
        String outXML = "";
        // Pieces are joined in the order they were added, so the closing root tag must be appended
        // last.
        for (String s : xml) {
            outXML += s;
        }

        Tools.downloadString(outXML, "lehrerklasse.lto", Tools.ExportTyp.xml);
    }

    /**
     * Prepares a new individual entry for student u in this class, dated now with 0 percent and an
     * empty grade, before the entry form is shown.
     */
    public void addBeurteilungIndivid(User u) {
        this.beurteilung = new Beurteilung();
        // The first art in the configuration becomes the entry's default art; with an empty list
        // the entry keeps no art and saveBeurtIndivid will later refuse it.
        if (this.beurtConf.getBeurteilungsarten().size() > 0) {
            selBeurteilungsArt(this.beurtConf.getBeurteilungsarten().get(0));
        }
        this.selectedLevel = Level.Grundlagen;
        if (this.selectedKompetenzen == null) {
            this.selectedKompetenzen = new ArrayList<>();
        }
        this.selectedKompetenzen.clear();
        this.beurteilung.setUser(u);
        this.beurteilung.setLehrerKlasse(this.lk);
        this.beurteilung.setDatum(new Date());
        this.beurteilung.setProzent(0.0);
        this.beurteilung.setNote("");
        // Records the logged-in user against this class on the entry, as done for every new entry
        // in this bean.
        this.beurteilung.setFremdLehrer(login.getUser(), this.lk);

        this.selBewertung = null;
        // The dialog's selection fields start empty even though the entry itself already carries
        // the default art.
        this.selBeurteilungsart = null;
        this.m.setViewName("beurteilung/neueBeurteilung", "beurteilung", "addBeurteilungIndivid", u);
    }

    public void showBeurteilungIndivid(Beurteilung b) {
        // Opens the stored entry as it is held in memory, without re-reading it.
        showBeurteilungIndivid(b, false);
    }

    public void showBeurteilungIndivid(Beurteilung b, Boolean reload) {
        // With reload the entry is read again by id, so unsaved changes on the passed object are
        // dropped.
        if (reload) b = Beurteilung.find(b.getId(), this.em);

        // Editing is allowed only for the class owner or for the user recorded as FremdLehrer on
        // the entry; others get an error and the form is not opened.
        if (!b.getLehrerKlasse().getUser().equals(login.getUser())
                && !login.getUser().equals(b.getFremdLehrer())) {
            Msg.err(
                    "Sie haben hier keine Rechte zum Ändern der Beurteilung eines Kollegen",
                    "");
            return;
        }

        this.beurteilung = b;
        // Restores the dialog: the art comes from the configuration, and the selected Bewertungen
        // is looked up by the stored grade symbol.
        this.selBeurteilungsart =
                this.beurtConf.getBeurteilungsart(this.beurteilung);
        this.selBewertung =
                this.selBeurteilungsart.getBewertung(this.beurteilung.getNote());
        this.selectedKompetenzen = new ArrayList<>();
        // All linked competences become selected; selectedLevel ends up as the level of the last
        // link, since the form offers only one level for all of them.
        for (KompetenzBeurteilung kl : this.beurteilung.getKompetenzenLink()) {
            this.selectedKompetenzen.add(kl.getKompetenz());
            this.selectedLevel = kl.getLevel();
        }

        // Options for the grading buttons are the Bewertungen of the entry's art.
        this.userdefinedBewertungen =
                this.beurtConf.getBeurteilungsart(this.beurteilung).getBewertungen();
        this.m.setViewName(
                "beurteilung/neueBeurteilung", "beurteilung", "showBeurteilungIndivid", b);
    }

    /**
     * Comma-separated client ids the save methods refresh after saving; set by ajaxListener.
     */
    String updTableElement = "";

    /**
     * bestimmt für x:beurteilungTable:6:gew der Name der x:gew
     * @param event
     */
    public void ajaxListener(AjaxBehaviorEvent event) {
        // Example: a parent client id a:beurteilungTable:6:gew becomes
        // a:beurteilungTable:6:gew,a:ergSumme when calcNote is on, so both the cell and the sum
        // are refreshed; with calcNote off only the cell id is kept.
        this.updTableElement = event.getComponent().getParent().getClientId();
        if (!this.beurtConf.isCalcNote()) return;
        // Dropping the last three parts removes the cell name, row index and table name, leaving
        // the form prefix for the sum component; the id needs at least three parts.
        List<String> x = new Vector<>(Arrays.asList(this.updTableElement.split(":")));
        x.remove(x.size() - 1);
        x.remove(x.size() - 1);
        x.remove(x.size() - 1);
        StringJoiner sj = new StringJoiner(":");
        for (String s : x) {
            sj.add(s);
        }
        this.updTableElement += "," + sj.toString() + ":ergSumme";
    }

    /**
     * Matches a whole-number weight at the end of a sub-assessment label after whitespace, e.g.
     * Lab 3 gives weight 3 and label Lab.
     */
    private static Pattern prozDetail = Pattern.compile("\\s+(\\d+)$");

    public void addKlassenbeurteilung(KlassenBeurteilung kb, User u, Beurteilung b) {
        // Opens the entry dialog after preparing the entry.
        addKlassenbeurteilung(kb, u, b, true);
    }

    public void addKlassenbeurteilung(
            KlassenBeurteilung kb, User u, Beurteilung b, boolean showDialog) {
        try {
            // The permission check runs only for an existing entry: it passes for the class owner
            // or the entry's FremdLehrer; a new entry (b null) is always prepared.
            if (!kb.getLehrerKlasse().getUser().equals(login.getUser())
                    && b != null
                    && (b.getFremdLehrer() == null
                    || !b.getFremdLehrer().equals(login.getUser()))) {
                Msg.err(
                        "Sie haben hier keine Rechte zum Ändern der Beurteilung eines Kollegen",
                        "");
                return;
            }

            Beurteilungsart ba = this.beurtConf.getBeurteilungsart(kb);

            // Sub-entries and the competence link are rebuilt from kb and its art by
            // createKlassenbeurteilung.
            b = createKlassenbeurteilung(kb, u, b, ba);
            this.beurteilung = b;
            this.klassenBeurteilung = kb;
            this.selectedUser = u;

            this.beurteilung.setFremdLehrer(login.getUser(), kb.getLehrerKlasse());

            this.selBewertung = null;
            // Only a kb with a global art offers grading buttons; the preselected button is the
            // one whose symbol equals the stored grade, and none when no symbol matches.
            if (kb.getBeurteilungsartGlobal() != null) {
                this.selBeurteilungsart =
                        this.beurtConf.getBeurteilungsart(kb);
                this.userdefinedBewertungen =
                        this.selBeurteilungsart.getBewertungen();
                for (Bewertungen bew : this.userdefinedBewertungen) {
                    if (bew.getSymbol().equals(b.getNote())) {
                        this.selBewertung = bew;
                        break;
                    }
                }
                b.setBeurteilungsart(this.selBeurteilungsart);
            } else this.userdefinedBewertungen = new ArrayList<>();

            // Bulk import passes false so no dialog opens per student.
            if (showDialog)
                PrimeFaces.current().executeScript("openDialog('addBeurt');");
        } catch (Exception ignored) {
            // Any failure leaves beurteilung null; saveKlassenBeurteilung checks this before
            // applying an imported grade.
            this.beurteilung = null;
        }
    }

    /**
     * Same preparation as addKlassenbeurteilung but with the sub-entry rebuild written out here;
     * on an exception the edit state keeps whatever was already assigned.
     */
    public void addKlassenbeurteilungOLD(
            KlassenBeurteilung kb, User u, Beurteilung b, boolean showDialog) {
        try {
            if (!kb.getLehrerKlasse().getUser().equals(login.getUser())
                    && b != null
                    && (b.getFremdLehrer() == null
                    || !b.getFremdLehrer().equals(login.getUser()))) {
                Msg.err(
                        "Sie haben hier keine Rechte zum Ändern der Beurteilung eines Kollegen",
                        "");
                return;
            }

            // From here on the steps match createKlassenbeurteilung, but they also publish the
            // entry and kb into the bean's fields.
            if (b == null) b = new Beurteilung();

            b.setBeurt(kb);
            b.setLehrerKlasse(kb.getLehrerKlasse());
            b.setUser(u);
            this.beurteilung = b;
            this.klassenBeurteilung = kb;
            this.selectedUser = u;

            this.beurteilung.setFremdLehrer(login.getUser(), kb.getLehrerKlasse());

            Beurteilungsart ba = this.beurtConf.getBeurteilungsart(this.klassenBeurteilung);
            int i;
            int anzSub = 0;
            if (!ba.getSubBeurteilungen().isEmpty()) {
                i = 0;
                String subText = ba.getSubBeurteilungen().replaceAll(";", ",").trim();
                String[] det = subText.split(",");
                anzSub = det.length;
                for (String sub : det) {
                    sub = sub.replaceAll("!", "");

                    Matcher m = prozDetail.matcher(sub);
                    double faktor = 1.0;
                    if (m.find()) {
                        MatchResult r = m.toMatchResult();
                        String gew = r.group(1);
                        if (gew != null && gew.length() > 0) {
                            try {
                                faktor = Double.parseDouble(gew);
                            } catch (Exception ignored) {
                            }
                        }
                        sub = sub.substring(0, r.start());
                    }

                    Beurteilung subBeurt;
                    if (this.beurteilung.getSubBeurteilungen().size() > i) {
                        subBeurt = this.beurteilung.getSubBeurteilungen().get(i);
                    } else {
                        subBeurt = new Beurteilung();
                        subBeurt.setKlassenBeurteilung(null);
                        subBeurt.setParent(b);
                        b.getSubBeurteilungen().add(subBeurt);
                    }

                    subBeurt.setBeurteilungsart(ba);
                    subBeurt.setFragetext(String.format("%s (%2.1f)", sub, faktor));
                    subBeurt.setGewicht(faktor);
                    i++;
                }
            }
            Iterator<Beurteilung> iter = this.beurteilung.getSubBeurteilungen().iterator();
            i = 0;
            // Surplus sub-entries beyond the definition are removed only while they carry no
            // grade.
            while (iter.hasNext()) {
                Beurteilung s = iter.next();
                if (i >= anzSub // i.e. mehr angelegte als definierte
                        && (s.getNote() == null || s.getNote().isEmpty())) {
                    iter.remove();
                }
                i += 1;
            }

            // Links are removed from both sides so the competence no longer lists this entry.
            for (KompetenzBeurteilung kl : b.getKompetenzenLink()) {
                kl.getKompetenz().getBeurteilungsLink().remove(kl);
            }
            b.getKompetenzenLink().clear();

            if (kb.getSelKompetenz() != null) {
                Kompetenz k = kb.getSelKompetenz();

                KompetenzBeurteilung link = new KompetenzBeurteilung();
                link.setBeurteilung(b);
                link.setKompetenz(k);
                link.setLevel(kb.getSelectedLevel());
                b.getKompetenzenLink().add(link);
                k.getBeurteilungsLink().add(link);
            }

            this.selBewertung = null;
            if (kb.getBeurteilungsartGlobal() != null) {
                this.selBeurteilungsart =
                        this.beurtConf.getBeurteilungsart(kb);
                this.userdefinedBewertungen =
                        this.selBeurteilungsart.getBewertungen();
                for (Bewertungen bew : this.userdefinedBewertungen) {
                    if (bew.getSymbol().equals(b.getNote())) {
                        this.selBewertung = bew;
                        break;
                    }
                }
                b.setBeurteilungsart(this.selBeurteilungsart);
            } else this.userdefinedBewertungen = new ArrayList<>();

            // Opens the dialog only when requested; failures are swallowed without a message.
            if (showDialog)
                PrimeFaces.current().executeScript("openDialog('addBeurt');");
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds or refreshes entry b for student u under class-wide assessment kb: sets the links,
     * reshapes sub-entries to match the art's sub-assessment definition, and replaces the
     * competence link with kb's selected competence. Needs no bean state, so other classes can
     * call it.
     */
    public static Beurteilung createKlassenbeurteilung(
            KlassenBeurteilung kb, User u, Beurteilung b, Beurteilungsart ba) {
        if (b == null) b = new Beurteilung();

        b.setBeurt(kb);
        b.setLehrerKlasse(kb.getLehrerKlasse());
        b.setUser(u);
        int i;
        int anzSub = 0;
        // Example definition A 2; B becomes A 2, B after the replace and splits into two parts, so
        // anzSub is 2; an empty definition skips this and anzSub stays 0.
        if (!ba.getSubBeurteilungen().isEmpty()) {
            i = 0;
            String subText = ba.getSubBeurteilungen().replaceAll(";", ",").trim();
            String[] det = subText.split(",");
            anzSub = det.length;
            for (String sub : det) {
                // Exclamation marks are stripped before the weight is read, so they never appear
                // in the label.
                sub = sub.replaceAll("!", "");

                Matcher m = prozDetail.matcher(sub);
                // Parts without a trailing weight count with factor 1.0; a weight that fails to
                // parse also leaves 1.0.
                double faktor = 1.0;
                if (m.find()) {
                    MatchResult r = m.toMatchResult();
                    String gew = r.group(1);
                    if (gew != null && gew.length() > 0) {
                        try {
                            faktor = Double.parseDouble(gew);
                        } catch (Exception ignored) {
                        }
                    }
                    // The label is cut before the whitespace and weight, e.g. A 2 gives label A.
                    sub = sub.substring(0, r.start());
                }

                Beurteilung subBeurt;
                // Existing sub-entries are reused by position, so grades already entered stay with
                // the part at the same index; missing ones are appended with b as parent.
                if (b.getSubBeurteilungen().size() > i) {
                    subBeurt = b.getSubBeurteilungen().get(i);
                } else {
                    subBeurt = new Beurteilung();
                    subBeurt.setKlassenBeurteilung(null);
                    subBeurt.setParent(b);
                    b.getSubBeurteilungen().add(subBeurt);
                }

                subBeurt.setBeurteilungsart(ba);
                // The visible text shows the label plus the weight with one decimal, e.g. A (2.0).
                subBeurt.setFragetext(String.format("%s (%2.1f)", sub, faktor));
                subBeurt.setGewicht(faktor);
                i++;
            }
        }
        // Example: three stored subs and a definition of two parts; the third is removed only when
        // its grade is null or empty, a graded one is kept.
        Iterator<Beurteilung> iter = b.getSubBeurteilungen().iterator();
        i = 0;
        while (iter.hasNext()) {
            Beurteilung s = iter.next();
            if (i >= anzSub // i.e. mehr angelegte als definierte
                    && (s.getNote() == null || s.getNote().isEmpty())) {
                iter.remove();
            }
            i += 1;
        }

        // Old competence links are unlinked on both sides before clearing, so a competence keeps
        // no stale reference to this entry.
        for (KompetenzBeurteilung kl : b.getKompetenzenLink()) {
            kl.getKompetenz().getBeurteilungsLink().remove(kl);
        }
        b.getKompetenzenLink().clear();

        // At most one link is created, taking kb's selected competence and level; without a
        // selected competence the entry ends with no links.
        if (kb.getSelKompetenz() != null) {
            Kompetenz k = kb.getSelKompetenz();

            KompetenzBeurteilung link = new KompetenzBeurteilung();
            link.setBeurteilung(b);
            link.setKompetenz(k);
            link.setLevel(kb.getSelectedLevel());
            b.getKompetenzenLink().add(link);
            k.getBeurteilungsLink().add(link);
        }
        return b;
    }

    /**
     * Grade input: an optional plus, a digit 1 to 5, then optionally a dash or a dash and a second
     * digit, e.g. 3, +2, 3- or 3 - 4; 6 or 0 do not match.
     */
    private static Pattern inpNote =
            Pattern.compile("^\\+?[1-5]((\\s*\\-\\s*[1-5])|(\\s*\\-))?$");
    /**
     * Percentage input: digits with an optional fraction and optional percent sign, e.g. 75, 75.5
     * or 75.5%; a leading sign or comma decimal does not match.
     */
    private static Pattern inpProzent = Pattern.compile("^((\\d+)(\\.\\d+)?)%?$");
    /**
     * Per-student entries for the class-wide input table, in the order of the class's student
     * list; built by showBeurteilungenEingabe.
     */
    private LinkedHashMap<User, Beurteilung> beurteilungenEingabe;

    /**
     * auf Basis der Noten / Prozenteingaben
     * @param b
     */
    public void changeBeurt(Beurteilung b, String inp) {
        // Uses the art the configuration assigns to b and ignores the returned entry.
        Beurteilungsart ba = this.beurtConf.getBeurteilungsart(b);
        changeBeurt(b, inp, ba);
    }

    /**
     * Applies a typed input to b and returns the entry to refresh: the parent after recalculation
     * for a sub-entry, b itself otherwise, or null when the input was rejected with a message.
     */
    public static Beurteilung changeBeurt(Beurteilung b, String inp, Beurteilungsart ba) {
        BeurteilungsConfig beurtConf = ba.getBeurteilungsConfig();

        // The grade pattern is tried before the percentage pattern, so a bare 1 to 5 is read as a
        // grade; 6, 50 or 87.5 fall through to the percentage branch.
        Matcher m = inpNote.matcher(inp);
        if (m.matches()) {
            // The grade's percentage comes from the art, e.g. 2- gives whatever percentage the art
            // assigns to that symbol; an unknown symbol yields null and the input is refused.
            Double p = ba.getProz(inp);
            if (p == null) {
                Msg.err("Diese Noteneingabe konnte nicht korrekt aufgelöst werden!", "");
                return null;
            }
            b.setNote(inp);
            b.setProzent(p);
            // A sub-entry changes the parent's result, so the parent is recalculated with the
            // art's configuration and handed back instead.
            if (b.getParent() != null) {
                b.getParent().recalc(beurtConf);
                return b.getParent();
            } else return b;
        }
        m = inpProzent.matcher(inp);
        if (m.matches()) {
            // Group 1 holds the number without the percent sign, e.g. 87.5% gives 87.5.
            Double proz = Double.parseDouble(m.group(1));
            String symb = ba.getSymbol(proz);
            // An empty symbol means no grade band of the art covers the percentage, so nothing is
            // stored.
            if (symb.equals("")) {
                Msg.err("Für diese Prozenteingabe konnte keine Note gefunden werden!", "");
                return null;
            }
            b.setNote(symb);
            b.setProzent(proz);
            if (b.getParent() != null) {
                b.getParent().recalc(beurtConf);
                return b.getParent();
            } else return b;
        }
        if ((inp != null) && !inp.isEmpty()) {
            // Any non-empty input starting with an asterisk stores the bare asterisk as grade with
            // 0 percent.
            if (inp.startsWith("*")) {
                b.setNote("*");
                b.setProzent(0.0);
                if (b.getParent() != null) {
                    b.getParent().recalc(beurtConf);
                    return b.getParent();
                } else return b;
            }
            Msg.err("Falsche Noten- oder Prozenteingabe", "");
            return null;
        } else {
            // Empty input clears the grade and resets the percentage to 0.
            b.setNote(null);
            b.setProzent(0.0);
            if (b.getParent() != null) {
                b.getParent().recalc(beurtConf);
                return b.getParent();
            } else return b;
        }
    }

    /**
     * Saves the entry from the button dialog: the chosen Bewertungen supplies grade, percentage
     * and raw input, then the cells named in updTableElement are refreshed and the dialog is
     * hidden.
     */
    public void saveBeurteilungButtonInput() {
        Beurteilung b = this.beurteilung;
        // Without a chosen Bewertungen nothing is saved and the dialog stays open.
        if (this.selBewertung == null) {
            Msg.err("Keine Bewertung gesetzt!", "Speichern der Beurteilung nicht möglich");
            return;
        }
        b.setNote(this.selBewertung.getSymbol());
        b.setProzent(this.selBewertung.getProzent());
        b.setInput(this.selBewertung.getSymbol());
        saveBeurteilung(b);

        // The ids set by ajaxListener are split on commas, giving the cell and, with calcNote, the
        // sum column.
        String[] upd = this.updTableElement.split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        PrimeFaces.current().executeScript("PF('addBeurt').hide();");
    }

    /**
     * Writes b and returns the managed instance; callers must use the return value, because merge
     * returns a copy rather than updating the passed object.
     */
    public Beurteilung saveBeurteilung(Beurteilung b) {

        // A parent with sub-entries but no grade gets its result recalculated from the subs before
        // saving.
        if (b.getSubBeurteilungen().size() > 0 && b.getNote() == null) {

            b.recalc(this.beurtConf);
        }

        try {
            this.utx.begin();
            // Id 0 marks an entry never stored, which is persisted; any other id is merged.
            if (b.getId() == 0) {
                this.em.persist(b);
            } else {
                b = this.em.merge(b);
            }
            this.utx.commit();
            // After commit the entry's missing-Bewertung and date flags are refreshed against the
            // shown semester and the grid cell is replaced.
            b.setMissingBewertung(this.beurtConf);
            boolean dateOK = this.lk.getKlasse().getSchuljahr().fitsDate(b.getDatum(), selSemester );
            b.setDateOK(dateOK);
            
            this.alleBeurteilungen.setBeurteilung(b);
        } catch (Exception e) {
            // On failure the transaction is rolled back and the error shown; the returned entry is
            // then the one that was passed in.
            try {
                this.utx.rollback();
            } catch (Exception ignored) {
            } // ignoriere Abgebrochene Transaktionen.
            Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
        return b;
    }

    public void saveBeurteilungKB(Beurteilung b) {

        // The returned managed entry supplies the class-wide assessment for the next edit.
        b = saveBeurteilung(b);
        this.klassenBeurteilung =
                b.getKlassenBeurteilung(); // wg. Sub-Beurteilungen muss Rückgabewert benutzt
        // werden.
        String[] upd = this.updTableElement.split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        PrimeFaces.current().executeScript("PF('addBeurt').hide();");
    }

    /**
     * Validates and saves the individual entry form, then returns to the list; returns an empty
     * outcome either way, and each validation failure shows a warning and saves nothing.
     */
    public String saveBeurtIndivid()
            throws NotSupportedException, SystemException, SecurityException,
            IllegalStateException, RollbackException, HeuristicMixedException,
            HeuristicRollbackException {

        Klasse klasse = this.beurteilung.getLehrerKlasse().getKlasse();
        // Order of checks: the date must lie in the class's validity range; for a whole-year class
        // it must also fit the shown semester; then an art must be set.
        if (!klasse.isDateOK(this.beurteilung.getDatum())) {
            Msg.warn(
                    "Beurteilungsdatum liegt nicht im Gültigkeitsbereich dieser Klasse",
                    "Achtung: Abbruch");
            return ""; 
        }
        
        if( klasse.getSemester()!=null && klasse.getSemester().equals(Semestrierung.GanzesJahr)) 
        {
        	if (!klasse.getSchuljahr().fitsDate( this.beurteilung.getDatum(), this.selSemester ))   
        	{
            Msg.warn(
                    "Beurteilungsdatum liegt nicht im Gültigkeitsbereich dieses Semesters",
                    "Achtung: Abbruch");
            return ""; 
        	}
        }
        
        if (this.beurteilung.getBeurteilungsartGlobal() == null) {
            Msg.warn("Art der Beurteilung muss gesetzt sein!", "Achtung: Abbruch");
            return "";
        }

        // Wenn direkt der Prozent-Wert eingegeben wurde, und noch keine Note gesetzt, bestimme
        // Note aus den Prozenten
        if ((this.beurteilung.getNote() == null || this.beurteilung.getNote().isEmpty())
                && this.beurteilung.getProzent() > 0.0) {
            // Example: 0 percent with no grade skips this; 72 percent with no grade takes the
            // symbol of the band covering 72, and no band aborts the save.
            Bewertungen bew =
                    this.beurtConf.getBeurteilungsart(this.beurteilung).
                            getBewertung(this.beurteilung.getProzent().doubleValue());
            if (bew == null) {
                Msg.warn(
                        "Note konnte nicht aus den Prozentwerten ermittelt werden!",
                        "Achtung: Abbruch");
                return "";
            }
            this.beurteilung.setNote(bew.getSymbol());
        }

        // Old links are detached from both sides before the form's competences are linked anew,
        // all with the single selectedLevel.
        for (KompetenzBeurteilung kl : this.beurteilung.getKompetenzenLink()) {
            kl.getKompetenz().getBeurteilungsLink().remove(kl);
        }
        this.beurteilung.getKompetenzenLink().clear();
        // The new links are added only on the entry's side.
        for (Kompetenz k : this.selectedKompetenzen) {
            KompetenzBeurteilung link = new KompetenzBeurteilung();
            link.setBeurteilung(this.beurteilung);
            link.setKompetenz(k);
            link.setLevel(this.selectedLevel);
            this.beurteilung.getKompetenzenLink().add(link);
        }

        // A new entry is appended to the class's list; an equal one already present is replaced at
        // its position.
        if (!this.lk.getBeurteilungen().contains(this.beurteilung))
            this.lk.getBeurteilungen().add(this.beurteilung);
        else {
            int pos = this.lk.getBeurteilungen().indexOf(this.beurteilung);
            this.lk.getBeurteilungen().set(pos, this.beurteilung);
        }

        saveBeurteilung(this.beurteilung);

        this.m.setViewNameNoStackBack("beurteilung/beurteilungen");

        // Clears the edit state so the next form starts fresh.
        this.beurteilung = null;
        return "";
    }

    /**
     * Deletes the open entry and drops it from the grid; with no open entry it only returns to the
     * list.
     */
    public String deleteBeurtIndivid() {
        if (this.beurteilung != null) {
            try {
                this.utx.begin();
                // Wenn es eine per SQL eingelesene Beurteilung ist, dann muss sie zuerst gemerged
                // werden
                this.beurteilung = this.em.merge(this.beurteilung);
                this.em.remove(this.beurteilung);
                this.utx.commit();
                // The grid is updated only after a successful commit.
                this.alleBeurteilungen.remove(this.beurteilung);

            } catch (NotSupportedException
                    | SystemException
                    | SecurityException
                    | IllegalStateException
                    | RollbackException
                    | HeuristicMixedException
                    | HeuristicRollbackException e) {
                try {
                    this.utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException ex) {
                }
                Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
                e.printStackTrace();
            }
        }
        this.beurteilung = null;
        this.m.setViewNameNoStackBack("beurteilung/beurteilungen");
        return "";
    }

    /**
     * Deletes the open class-wide entry of its student and empties that grid cell; an entry not
     * found in the student's row is ignored.
     */
    public void delBeurt() {
        User u = this.beurteilung.getUser();
        Vector<Beurteilung> beurteilungen =
                this.alleBeurteilungen.getBeurteilungen().get(u.getId()).getKlassenBeurteilungen();
        // The row's positions line up with glk's class-wide assessments, which addBeurt indexes by
        // position.
        int pos = beurteilungen.indexOf(this.beurteilung);
        if (pos < 0) return;
        Beurteilung b = beurteilungen.get(pos);
        if (b != null) {
            try {
                this.utx.begin();
                b = this.em.merge(b);
                this.em.remove(b);
                this.utx.commit();
                // The slot is set to null instead of being removed, so later cells keep their
                // positions.
                beurteilungen.set(pos, null);
            } catch (NotSupportedException
                    | SystemException
                    | SecurityException
                    | IllegalStateException
                    | RollbackException
                    | HeuristicMixedException
                    | HeuristicRollbackException e) {
                try {
                    this.utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException ex) {
                }
                Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
                e.printStackTrace();
            }
        }
    }

    /**
     * Discards the open entry without saving and returns to the list.
     */
    public String abbruchBeurtIndivid() {
        this.beurteilung = null;
        this.m.setViewNameNoStackBack("beurteilung/beurteilungen");
        return "";
    }

    /**
     * Starts a new class-wide assessment for the current class; it is stored only by
     * saveKlassenBeurteilung.
     */
    public void neueKlassenbeurteilung() throws Exception {
        this.klassenBeurteilung = new KlassenBeurteilung();
        this.klassenBeurteilung.setLehrerKlasse(this.lk);
        this.klassenBeurteilung.setFremdLehrer(login.getUser(), this.lk);
        this.selBeurteilungsart = null;
    }

    /**
     * Saves the class-wide assessment from its dialog and, when grades were pasted into its import
     * field, applies them to students in name order.
     */
    public void saveKlassenBeurteilung(ActionEvent actionEvent) {
        if (this.klassenBeurteilung.getName() == null
                || this.klassenBeurteilung.getName().trim().isEmpty()) {
            Msg.warn("Ein Name für die klassenweise Beurteilung ist notwendig!", "");
            return;
        }
        // Read before saving, because the merge below may replace the object.
        String importNoten = this.klassenBeurteilung.getImportNoten();
        // The art chosen in the dialog is written onto the assessment before it is stored.
        this.klassenBeurteilung.setBeurteilungsart(this.selBeurteilungsart);
        try {
            this.utx.begin();
            // A positive id means it exists and is merged; otherwise it is persisted as new.
            if (this.klassenBeurteilung.getId() > 0)
                this.klassenBeurteilung = this.em.merge(this.klassenBeurteilung);
            else this.em.persist(this.klassenBeurteilung);
            this.utx.commit();

        } catch (Exception e) {
            try {
                this.utx.rollback();
            } catch (Exception ignore) {
            }
            Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
        }
        // The grid gets the new or changed column even when the save failed and was reported.
        this.alleBeurteilungen.addKlassenbeurteilung(this.klassenBeurteilung);

        if (!importNoten.isEmpty()) {
            // Students are ordered by name through User.compareName; a comparison that throws
            // returns -1.
            Comparator<SchuelerKlasse> compSchueler =
                    new Comparator<SchuelerKlasse>() {
                        public int compare(SchuelerKlasse o1, SchuelerKlasse o2) {
                            try {
                                return User.compareName(o1.getUser(), o2.getUser());
                            } catch (Exception e) {
                                return -1;
                            }
                        }
                    };
            ArrayList<SchuelerKlasse> schueler =
                    new ArrayList<>(this.lk.getKlasse().getSchuelerKlasses());
            schueler.sort(compSchueler);
            int i = 0;
            // Separators are commas, semicolons and whitespace, e.g. 1, 2;3 4 gives the tokens 1,
            // 2, 3 and 4; a range written with spaces such as 3 - 4 splits into separate tokens.
            for (String n : importNoten.trim().replaceAll("\\s*[;,]\\s*|\\s+", ",").split(",")) {
                // The i-th token goes to the i-th student in name order; tokens beyond the number
                // of students are skipped.
                if (schueler.size() > i) {
                    addKlassenbeurteilung(this.klassenBeurteilung, schueler.get(i).getUser(), null, false);
                    // a refused entry (message shown) is not saved
                    if (this.beurteilung != null && changeBeurt(this.beurteilung, n, this.beurtConf.getBeurteilungsart(this.beurteilung)) != null)
                        saveBeurteilung(this.beurteilung);
                }
                i += 1;
            }
        }

        // Clears the edit state, hides the dialog and refreshes the whole form.
        this.beurteilung = null;
        PrimeFaces.current().executeScript("PF('klassenBeurteilungsDial').hide();");
        PrimeFaces.current().ajax().update("form_beurteilungen");
    }

    /**
     * Stores a changed weight of a class-wide assessment and recalculates the grid's sums.
     */
    public void changeGewichtungKB(KlassenBeurteilung kb) {
        try {
            this.utx.begin();
            kb = this.em.merge(kb);
            this.utx.commit();
            this.alleBeurteilungen.addKlassenbeurteilung(kb);
            this.alleBeurteilungen.recalcSum();
        } catch (NotSupportedException
                | SystemException
                | SecurityException
                | IllegalStateException
                | RollbackException
                | HeuristicMixedException
                | HeuristicRollbackException e) {
            try {
                this.utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException ex) {
            }
            Msg.err(e.getMessage(), "Fehler");
            e.printStackTrace();
        }
    }

    /**
     * Stores a changed test weight, then rebuilds all class data with the current date and global
     * flag so sums reflect it.
     */
    public void changeGewichtungTest(Test t) {
        try {
            this.utx.begin();
            t = this.em.merge(t);
            this.utx.commit();
            setLehrerKlasse(this.lk, this.datum, this.global);
            PrimeFaces.current().ajax().update("beurteilungTable");
        } catch (NotSupportedException
                | SystemException
                | SecurityException
                | IllegalStateException
                | RollbackException
                | HeuristicMixedException
                | HeuristicRollbackException e) {
            try {
                this.utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException ex) {
                ex.printStackTrace();
            }
            Msg.err(e.getMessage(), "Fehler");
            e.printStackTrace();
        }
    }

    /**
     * Deletes the current class-wide assessment when permitted and reloads the list.
     */
    public void delKlassenBeurteilung(ActionEvent actionEvent) {
        // With a FremdLehrer set, only that user may delete, and only when every entry under it
        // was recorded by that same user; otherwise only the class owner may delete.
        if (this.klassenBeurteilung.getFremdLehrer() != null) {
            if (!this.klassenBeurteilung.getFremdLehrer().equals(login.getUser())) {
                Msg.warn(
                        "Sie dürfen diese Klassenweise Beurteilung nicht löschen:",
                        "Sie wurde von einem anderen Lehrer angelegt");
                return;
            }
            for (Beurteilung b : this.klassenBeurteilung.getBeurteilungen()) {
                if (b.getFremdLehrer() == null) {
                    Msg.warn(
                            "Sie dürfen diese Klassenweise Beurteilung nicht löschen,",
                            "weil es Beurteilungen vom Hauptverantwortlichen Lehrer gibt.");
                    return;
                }
                if (!b.getFremdLehrer().equals(login.getUser())) {
                    Msg.warn(
                            "Sie dürfen diese Klassenweise Beurteilung nicht löschen,",
                            "weil es Beurteilungen von einem anderen Lehrer gibt.");
                    return;
                }
            }
        } else if (!this.klassenBeurteilung.getLehrerKlasse().getUser().equals(login.getUser())) {
            Msg.warn(
                    "Sie dürfen diese Klassenweise Beurteilung nicht löschen:",
                    "Sie wurde vom Hauptverantwortlichen Lehrer angelegt");
            return;
        }

        if (this.klassenBeurteilung.getId() > 0) {
            try {
                this.utx.begin();
                // The entry list is cleared before merge and remove, so the removal starts from
                // the assessment without its entries.
                this.klassenBeurteilung.getBeurteilungen().clear();
                this.klassenBeurteilung = this.em.merge(this.klassenBeurteilung);
                this.em.remove(this.klassenBeurteilung);
                this.utx.commit();
            } catch (NotSupportedException
                    | SystemException
                    | SecurityException
                    | IllegalStateException
                    | RollbackException
                    | HeuristicMixedException
                    | HeuristicRollbackException e) {
                try {
                    this.utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException ex) {
                    ex.printStackTrace();
                }
                Msg.err(e.getMessage(), "Fehler");
                e.printStackTrace();
            }
            // Reloads through showBerteilungen, which passes global as false.
            showBerteilungen(this.lk, this.selSemester);
        }
    }

    public Note saveNote(Note n) throws Exception {
        // Saves without opening the descriptor dialog.
        return saveNote(n, false);
    }

    /**
     * Saves a student's semester grade n, then copies grade and negative descriptors and contents
     * to that student's Note in every LehrerKlasse of the same Klasse and Gegenstand, creating
     * missing ones. Returns the merged n, or null after a transaction error.
     */
    public Note saveNote(Note n, boolean showDeskriptoren) {
        try {
            this.utx.begin();
            // Negative descriptors and contents are kept only when the grade string is 5; any
            // other grade clears them first.
            if( !n.getNote().equals("5") )
            {
            	n.getNegativeDeskriptoren().clear();
            	n.getNegativerLehrinhalt().clear();
            }
            n = this.em.merge(n);
            this.utx.commit();
            // The grid shows the merged grade before the copies are made.
            this.alleBeurteilungen.setNote(n);
            
            // Left join returns each matching LehrerKlasse once, with its Note for this user and
            // semester or null when none exists yet.
            List<?> erg = this.em.createQuery("select lk, n "
            		+ "from LehrerKlasse lk "
            		+ "join lk.klasse k "
            		+ "left join lk.noten n on n.user = :user and n.semester = :sem "
            		+ "where lk.klasse = :k "
            		+ "and lk.gegenstand =:g")      
                    .setParameter("user", n.getUser())    
                    .setParameter("k", n.getLehrerKlasse().getKlasse())
                    .setParameter("sem", n.getSemester())
                    .setParameter("g", n.getLehrerKlasse().getGegenstand())
                    .getResultList();
            
            // A second transaction creates or updates the copies; the query above runs between the
            // two transactions.
            this.utx.begin();
            	
            for( Object x : erg )
            {
            	Object[] line = (Object[])x;
            	LehrerKlasse lk = (LehrerKlasse)line[0];
            	Note note  = (Note)line[1];
            	// A class without a Note gets a new one with n's grade and negative lists; both
            	// sides of each descriptor and content link are filled, skipping duplicates.
            	if( note==null )
            	{
                    note = new Note( lk, n.getUser(), n.getSemester() );
                    note.setNote( n.getNote() );

                    note.getNegativeDeskriptoren().clear();
            		note.getNegativerLehrinhalt().clear();
                    for( Deskriptor d : n.getNegativeDeskriptoren() )
                    {
                    	note.getNegativeDeskriptoren().add(d);
                    	if( !d.getNegativeNote().contains(note))
                    		d.getNegativeNote().add(note);
                    }
                    for( Lehrinhalt l : n.getNegativerLehrinhalt() )
                    {
                    	note.getNegativerLehrinhalt().add(l);
                    	if( !l.getNegativeNote().contains(note))
                    		l.getNegativeNote().add(note);
                    }
                    em.persist(note);                    					
            	}
            	else if( note.getId()!=n.getId() )
            	{
                    // An existing Note other than n itself is overwritten with n's grade and
                    // negative lists.
                    note.setNote( n.getNote() );
                    
                    note.getNegativeDeskriptoren().clear();
            		note.getNegativerLehrinhalt().clear();
                    for( Deskriptor d : n.getNegativeDeskriptoren() )
                    {
                    	note.getNegativeDeskriptoren().add(d);
                    	if( !d.getNegativeNote().contains(note))
                    		d.getNegativeNote().add(note);
                    }
                    for( Lehrinhalt l : n.getNegativerLehrinhalt() )
                    {
                    	note.getNegativerLehrinhalt().add(l);
                    	if( !l.getNegativeNote().contains(note))
                    		l.getNegativeNote().add(note);
                    }            		
                    em.merge( note );
            	}
            }
            this.utx.commit();
            // After committing, all Notes for the same class, student, semester and subject are
            // read again and aligned in a third transaction, repeating the copy for every one
            // except n.
            List<Note> noten = this.em.createQuery("select n from Note n join n.lehrerKlasse lk join lk.klasse k "
            		+ "where lk.klasse = :k "
            		+ "and n.user = :user "
            		+ "and n.semester = :sem "
            		+ "and lk.gegenstand =:g",Note.class)
                    .setParameter("user", n.getUser())
                    .setParameter("k", n.getLehrerKlasse().getKlasse())
                    .setParameter("sem", n.getSemester())
                    .setParameter("g", n.getLehrerKlasse().getGegenstand())
                    .getResultList();
            this.utx.begin();
            	
            for( Note note : noten)
            {
            	if( note.getId()!=n.getId() )
            	{
                    note.setNote( n.getNote() );
                    
                    note.getNegativeDeskriptoren().clear();
            		note.getNegativerLehrinhalt().clear();
                    for( Deskriptor d : n.getNegativeDeskriptoren() )
                    {
                    	note.getNegativeDeskriptoren().add(d);
                    	if( !d.getNegativeNote().contains(note))
                    		d.getNegativeNote().add(note);
                    }
                    for( Lehrinhalt l : n.getNegativerLehrinhalt() )
                    {
                    	note.getNegativerLehrinhalt().add(l);
                    	if( !l.getNegativeNote().contains(note))
                    		l.getNegativeNote().add(note);
                    }            		
                    em.merge( note );
            	}
            }
            this.utx.commit();
            // For a grade of 5 the student's competence detail is loaded and the dialog for
            // negative contents opened when requested.
            if( showDeskriptoren && n.getNote().equals("5") )
            {
	            showKompetenzenUserDetail( n.getUser() );
	            this.selectedUser = n.getUser();
	            PrimeFaces.current().ajax().update("negativeLehrinhalte");
	            PrimeFaces.current().executeScript("openDialog('negativeLehrinhalte');");
            }
            return n;
        } catch (NotSupportedException
                | SystemException
                | SecurityException
                | IllegalStateException
                | RollbackException
                | HeuristicMixedException
                | HeuristicRollbackException e) {
            try {
                this.utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException ex) {
            }
            Msg.err(e.getMessage(), "Fehler");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Speichere Beurteilungsgruppe, die mit der Beurteilung (von 1-5) für eine Gruppe assoziert ist
     * @param beurt
     */
    public void saveSchuelerGruppe(AlleBeurteilungenUser beurt) {
        // Stores the student's group marker, persisting a new group or merging an existing one.
        SchuelerGruppe x = beurt.getSchuelerGruppe();

        try {
            this.utx.begin();
            // Merge stored group Object
            if (x.getId() == 0) this.em.persist(x);
            else {
                x = this.em.merge(x);
                // The merged copy replaces the group held by the row so later edits work on the
                // managed instance.
                beurt.setSchuelerGruppe(
                        x); // store eventually modified object to view-context for bean Life-time
            }
            this.utx.commit();
        } catch (NotSupportedException
                | SystemException
                | SecurityException
                | IllegalStateException
                | RollbackException
                | HeuristicMixedException
                | HeuristicRollbackException e) {
            try {
                this.utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Replaces the class's group weights with copies from tempConf, then merges the class;
     * tempConf must be set beforehand.
     */
    public void setLehrerKlasseGewichtung() {
        this.lk.getBeurtGruppen().clear();
        for (BeurtGruppe g : this.tempConf.getBeurtGruppen()) {
            BeurtGruppeLK grNew = new BeurtGruppeLK();
            grNew.setBeurtGruppenDef(g.getBeurtGruppenDef());
            grNew.setGewichtung(g.getGewichtung());
            grNew.setLehrerKlasse(this.lk);
            this.lk.getBeurtGruppen().add(grNew);
        }

        try {
            this.utx.begin();
            this.lk = this.em.merge(this.lk);
            this.utx.commit();
        } catch (NotSupportedException
                | SystemException
                | SecurityException
                | IllegalStateException
                | RollbackException
                | HeuristicMixedException
                | HeuristicRollbackException e) {
            try {
                this.utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * After a cell edit in the group table the class is merged and the grid's sums recalculated
     * for the shown semester.
     */
    public void changeLK_BeurtGruppe(CellEditEvent event) {
        try {
            this.utx.begin();

            this.lk = this.em.merge(this.lk);
            this.utx.commit();
            this.alleBeurteilungen.recalcSum(this.lk, this.selSemester);
        } catch (NotSupportedException
                | SystemException
                | IllegalStateException
                | RollbackException
                | HeuristicMixedException
                | HeuristicRollbackException e) {
            try {
                this.utx.rollback();
            } catch (IllegalStateException | SystemException e1) {
                // A failed rollback reports its own error and skips the second message.
                Msg.err(
                        "Datenbank-Fehler beim Rollback der BewertungsGruppe",
                        e1.getMessage());
                return;
            }
            Msg.err("Datenbank-Fehler beim Ändern der BewertungsGruppe", e.getMessage());
        }
    }

    /**
     * Deletes one group weight and, after commit, removes it from the class's list.
     */
    public void deleteBeurtGruppe(BeurtGruppeLK b) {
        try {
            this.utx.begin();

            b = this.em.merge(b);
            this.em.remove(b);
            this.utx.commit();
            this.lk.getBeurtGruppen().remove(b);
        } catch (NotSupportedException
                | SystemException
                | IllegalStateException
                | RollbackException
                | HeuristicMixedException
                | HeuristicRollbackException e) {

            try {
                this.utx.rollback();
            } catch (IllegalStateException | SystemException e1) {
                Msg.err(
                        "Datenbank-Fehler beim Rollback der BewertungsGruppe",
                        e1.getMessage());
                return;
            }
            Msg.err("Datenbank-Fehler beim Löschen der BewertungsGruppe", e.getMessage());
        }
    }

    /**
     * Checks today's date, not an entry's date, against the class: outside its validity range
     * fails; for a whole-year class a date outside the shown semester also fails. Any exception
     * counts as failure.
     */
    private boolean checkDate(LehrerKlasse lk) {
        Klasse klasse = lk.getKlasse();
        Date d = new Date();
        try {
            if (!klasse.isDateOK(d)) {
                Msg.warn(
                        "Beurteilungsdatum liegt nicht im Gültigkeitsbereich dieser Klasse",
                        "Achtung: Abbruch");
                return false;
            } else if( !klasse.getSchuljahr().fitsDate(d, this.selSemester) 
                    && klasse.getSemester()!=null
                    && klasse.getSemester().equals(Semestrierung.GanzesJahr))
            {
                Msg.warn(
                        "Beurteilungsdatum liegt nicht im Gültigkeitsbereich dieses Semesters",
                        "Achtung: Abbruch");
                return false;            	
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void saveConfig() {
        // The grid writes its column choice first, then that text is stored for the logged-in user
        // under angezeigteBeurteilungen.
        this.alleBeurteilungen.setAnzeigeConfig();
        this.conf.set(
                "angezeigteBeurteilungen",
                this.alleBeurteilungen.getAnzeigeConfig(),
                this.login.getUser());
    }

    /**
     * Prepares the class-wide input table for kb: one row per student, holding the stored entry
     * when present, otherwise a blank new one.
     */
    public String showBeurteilungenEingabe(KlassenBeurteilung kb) {
        this.beurteilung = new Beurteilung();
        this.beurteilung.setDatum( new Date() );
        this.klassenBeurteilung = kb;
        if (this.selectedKompetenzen == null) this.selectedKompetenzen = new ArrayList<>();
        this.beurteilung.setFremdLehrer(login.getUser(), kb.getLehrerKlasse());
        this.selectedKompetenzen.clear();
        if (kb != null) {
            // The shared cache is evicted so kb and its entries are re-read from the database
            // rather than from cached copies.
            this.em.getEntityManagerFactory().getCache().evictAll();
            kb =
                    this.em.createNamedQuery("KlassenBeurteilung.findId", KlassenBeurteilung.class)
                            .setParameter("id", kb.getId())
                            .getSingleResult();
        }

        // Without kb the level falls back to Grundlagen.
        this.selectedLevel = kb == null ? Level.Grundlagen : kb.getSelectedLevel();
        this.beurteilungenEingabe = new LinkedHashMap<>();

        // Lese alle gespeicherten Beurteilungen zu der klassenweisen Beurteilung
        List<Beurteilung> beurt;
        if (kb == null) beurt = new ArrayList<>();
        else beurt = kb.getBeurteilungen();

        Beurteilung beurteilung;
        for (SchuelerKlasse sk : this.lk.getKlasse().getSchuelerKlasses()) {
            beurteilung = null;
            // Linear search per student; the first stored entry of that student wins.
            for (Beurteilung stored : beurt) {
                if (stored.getUser().equals(sk.getUser())) {
                    beurteilung = stored;
                    break;
                }
            }

            Beurteilung b = new Beurteilung();
            b.setKlassenBeurteilung(kb);
            b.setFremdLehrer(login.getUser(), kb.getLehrerKlasse());
            this.beurteilungenEingabe.put(sk.getUser(), beurteilung != null ? beurteilung : b);
        }

        return "";
    }

    /**
     * Sortiere Liste, je nach Auswahlbox "Sortierung" nach dem Namen oder der Gruppe
     * @param criteria Welch Kriterium soll zum sortieren verwendet werden?
     */
    public void sort(String criteria) {
        // Unknown criteria leave the order unchanged.
        switch (criteria) {
            case "Gruppe" -> this.alleBeurteilungen.sortByGroup();
            case "Name" -> this.alleBeurteilungen.sortByName();
            default -> {
            }
        }
    }

    /**
     * Flag bound to the view through its getter and setter.
     */
    private boolean zusammenhangBeurteilung = false;
    /**
     * Class-wide assessment currently open; set by addKlassenbeurteilung, loadKlassenBeurteilung,
     * neueKlassenbeurteilung and after saves.
     */
    private KlassenBeurteilung klassenBeurteilung;
    /**
     * Grading buttons offered in the dialog; an empty list when the class-wide assessment has no
     * global art.
     */
    private List<Bewertungen> userdefinedBewertungen;

    // toggle group marker for each student
    private boolean groupEdit;

    /**
     * Column layout of class-wide assessments taken from AlleBeurteilungen; its order defines the
     * positions in each student's row.
     */
    private LehrerKlasse glk;

    /*
     *
     * Übersicht über deskriptoren nach Schüler Niveau I
     */
    private LeistungsUebersicht uebersichtSchueler;

    private User selectedUser;

    /**
     * Keyed by the student's full name; two students with the same full name share one key, the
     * later one replacing the earlier.
     */
    private LinkedHashMap<String, LeistungsUebersicht> kompetenzUebersichtAllUsers;

    /**
     * Keyed by online test type name, each with that student's attempts; filled by
     * showKompetenzenUserDetail.
     */
    private HashMap<String, List<BeurtLettoTest>> ergLettoTests;

    public String setBeurteilungSchnell(User u) {
        return "";
    }

    private BeurteilungsConfig getBeurteilungsKonfiguration(LehrerKlasse lk) {
        // The class supplies its own configuration via the entity manager.
        return lk.getBeurteilungsKonfiguration(this.em);
    }

    /**
     * Loads everything the grid needs for lk: re-reads the class, its configuration, the owner's
     * other configurations, the AlleBeurteilungen grid and the competences matching its Dorreza,
     * subject, grade level and, for semester classes, the shown semester.
     */
    public void setLehrerKlasse(LehrerKlasse lk, Date datum, boolean global) {
        // A fresh copy by id, so stale session objects are not reused; the parameter lk itself is
        // still used below for the configuration, grid and queries.
        this.lk = LehrerKlasse.find(lk.getId(), this.em); // lese LehrerKlasse neu
        this.datum = datum;
        this.global = global;

        this.beurtConf = getBeurteilungsKonfiguration(lk);
        this.beurteilungsKonfigurationen = this.em.createNamedQuery("BeurteilungsConfig.findUser", BeurteilungsConfig.class)
                .setParameter("user", lk.getUser()).getResultList();
        // The default configuration is loaded into the class's one; with none an empty
        // configuration is used.
        if (this.beurtConf != null) this.beurtConf.loadDefaultConfig(this.em);
        if (this.beurtConf == null) this.beurtConf = new BeurteilungsConfig();

        // The grid is built for the shown semester, so selSemester must already be set.
        this.alleBeurteilungen =
                new AlleBeurteilungen(
                        lk, global, this.selSemester, this.beurtConf, this.em);
        this.alleBeurteilungen.setAnzeigeConfiguration(
                (String) this.conf.get("angezeigteBeurteilungen"));
        this.alleBeurteilungen.setSchuelerFotos((String) this.conf.get("pathUserPhotos"));

        this.glk = this.alleBeurteilungen.getGlk();
        // Without a Dorreza no competences apply and the method stops, leaving the grid loaded.
        Dorreza lp = lk.getKlasse().getDorreza();
        if (lp == null) {
            this.kompetenzen = new ArrayList<>();
            return;
        }
        // First query: competences whose contents belong to the class's subject, Dorreza,
        // department, school type and grade level.
        String sql =
                "select distinct komp from LehrerKlasse lk join lk.klasse k join k.dorreza lp join"
                        + " lk.gegenstand gl, Kompetenz komp join komp.lehrinhalte l join l.gegenstand g "
                        + "where lp.abteilung = komp.abteilung and lp.schultyp = komp.schultyp and gl = g and l.dorreza = lp and k.schulstufe = l.jahrgang and lk.id = :lkID ";
        // For semester classes both queries also filter the contents by the shown semester's
        // number.
        boolean semestriert = false;
        if (lk.getKlasse().isSemestriert()) {
            semestriert = true;
            sql += "and l.semester = :semester ";
        }
        TypedQuery<Kompetenz> q = this.em.createQuery(sql, Kompetenz.class).setParameter("lkID", lk.getId());
        if (semestriert) q.setParameter("semester", this.selSemester.getNr());
        this.kompetenzen = q.getResultList();

        // The second query adds competences whose contents belong to a subject that lists this
        // teacher-class's subject in gegenstaendeForDorreza. Results are appended, skipping
        // competences the first query already found.
        sql =
                "select distinct komp from LehrerKlasse lk join lk.klasse k join k.dorreza lp join"
                        + " lk.gegenstand gl, Kompetenz komp join komp.lehrinhalte l join l.gegenstand g "
                        + "where lp.abteilung = komp.abteilung and lp.schultyp = komp.schultyp and gl MEMBER OF g.gegenstaendeForDorreza and l.dorreza = lp and k.schulstufe = l.jahrgang and lk.id = :lkID ";
        if (lk.getKlasse().isSemestriert()) {
            sql += "and l.semester = :semester ";
        }
        q = this.em.createQuery(sql, Kompetenz.class).setParameter("lkID", lk.getId());
        if (semestriert) q.setParameter("semester", this.selSemester.getNr());
        List<Kompetenz> addKompetenzen = q.getResultList();
        // Results of the second query are appended after the first ones, skipping duplicates, so
        // the list keeps the first query's order.
        for (Kompetenz k : addKompetenzen) {
            if (!this.kompetenzen.contains(k)) this.kompetenzen.add(k);
        }
    }

    /**
     * Switches the grid to another configuration and reloads the student photos path.
     */
    public void loadWithConfig(BeurteilungsConfig conf) {
        this.beurtConf = conf;
        this.beurtConf.loadDefaultConfig(this.em);
        this.alleBeurteilungen.loadWithConfig(conf);
        this.alleBeurteilungen.setSchuelerFotos((String) this.conf.get("pathUserPhotos"));
        this.m.setViewNameNoStackBack("beurteilung/beurteilungen");
    }

    public void addBeurtProz(Double proz, KlassenBeurteilung kb, User u) {
        // Example: proz 72.5 picks the band covering 72.5 from the kb's art, and addBeurt then
        // stores that band's symbol with the exact 72.5 instead of the band's percentage.
        Beurteilungsart ba = this.beurtConf.getBeurteilungsart(kb);
        Bewertungen bew = ba.getBewertung( proz.doubleValue() );
        addBeurt(bew, kb, u, proz);
    }

    public void loadKlassenBeurteilung(KlassenBeurteilung klassenBeurteilung) {
        // Opens an existing class-wide assessment with the art the configuration assigns to it.
        this.selBeurteilungsart =
                this.beurtConf.getBeurteilungsart(klassenBeurteilung);

        this.klassenBeurteilung = klassenBeurteilung;
    }

    public void addBeurt(Bewertungen bew, KlassenBeurteilung kb, User u) {
        // Stores the band's own percentage.
        addBeurt(bew, kb, u, null);
    }

    /**
     * Records grade bew for student u under class-wide assessment kb, which may be a
     * sub-assessment, saves it and puts the result into the student's grid row. Example: glk
     * columns K1, K2 and kb the second sub of K2; kb is not found, K2 is at position 1, a missing
     * parent gets one sub per sub-assessment, the second sub is graded, the new parent is
     * persisted with its subs and placed in slot 1.
     */
    public void addBeurt(Bewertungen bew, KlassenBeurteilung kb, User u, Double proz) {
        // The class comes from kb or, for a sub-assessment, from its parent; today's date must
        // pass checkDate, else nothing is stored.
        LehrerKlasse lkx = kb.getLehrerKlasse();
        if (lkx == null && kb.getParent() != null)
            lkx = kb.getParent().getLehrerKlasse();
        if (lkx != null && !checkDate(lkx)) return;

        Vector<Beurteilung> beurteilungen =
                this.alleBeurteilungen.getBeurteilungen().get(u.getId()).getKlassenBeurteilungen();
        // Positions of glk's columns match positions in the student's row; a negative position
        // means kb is a sub-assessment.
        int pos = this.glk.getKlassenBeurteilungen().indexOf(kb);
        Beurteilung b = null;
        boolean isSub = pos < 0;
        if (pos < 0) {
            pos = this.glk.getKlassenBeurteilungen().indexOf(kb.getParent());
            if (pos >= 0) {
                Beurteilung b1 = beurteilungen.get(pos);
                // No parent entry yet: one is built with a sub-entry for each sub-assessment, each
                // taking bew's art.
                if (b1 == null) {
                    // Es gibt noch keine Eintragungen für Sub-Beurteilungen von der
                    // Vater-Beurteilung
                    b1 = new Beurteilung();
                    for (KlassenBeurteilung subKB : kb.getParent().getSubKlassenBeurteilungen()) {
                        Beurteilung sub = new Beurteilung();
                        sub.setKlassenBeurteilung(subKB);
                        sub.setParent(b1);
                        sub.setBeurteilungsart(bew.getBeurteilungsart());
                        b1.getSubBeurteilungen().add(sub);
                    }
                    b1.setFremdLehrer(this.login.getUser(), kb.getLehrerKlasse());
                }
                // Finde Beurteilung für KlassenSubBeurteilung
                int j = kb.getParent().getSubKlassenBeurteilungen().indexOf(kb);
                // The sub-entry at the same index as kb among the parent's sub-assessments is the
                // one graded.
                if (j >= 0)
                    b =
                            b1.getSubBeurteilungen()
                                    .get(j); // speichere die SubBeurteilung
            }
        } else {
            b = beurteilungen.get(pos);
        }
        // A missing cell, or a sub whose parent is not a column, gets a fresh entry; a fresh entry
        // without a parent does not change the row.
        if (b == null) b = new Beurteilung();

        if (b != null) {
            b.setBeurt(kb);
            b.setFragetext(kb.getAufgabenstellung());
            b.setDatum(new Date());
            b.setUser(u);
            b.setLehrerKlasse(kb.getLehrerKlasse());
            b.setNote(bew.getSymbol());
            // The given percentage wins over the band's own value.
            if (proz == null) b.setProzent(bew.getProzent());
            else b.setProzent(proz);

            b.setBeurteilungsart(bew.getBeurteilungsart());

            b.setKlassenBeurteilung(kb);

            // Old competence links are detached on both sides, then at most one link to kb's
            // selected competence is added.
            for (KompetenzBeurteilung kl : b.getKompetenzenLink()) {
                kl.getKompetenz().getBeurteilungsLink().remove(kl);
            }
            b.getKompetenzenLink().clear();

            b.setFremdLehrer(this.login.getUser(), kb.getLehrerKlasse());

            if (kb.getSelKompetenz() != null) {
                Kompetenz k = kb.getSelKompetenz();

                KompetenzBeurteilung link = new KompetenzBeurteilung();
                link.setBeurteilung(b);
                link.setKompetenz(k);
                link.setLevel(kb.getSelectedLevel());
                b.getKompetenzenLink().add(link);
                k.getBeurteilungsLink().add(link);
            }

            // The entry is added to the class's list once.
            if (!lkx.getBeurteilungen().contains(b))
                lkx.getBeurteilungen().add(b);
            try {
                this.utx.begin();
                // a new parent entry is persisted with all its sub-assessments
                if (b.getId() == 0) this.em.persist(b.getParent() != null && b.getParent().getId() == 0 ? b.getParent() : b);
                else b = this.em.merge(b);

                this.utx.commit();

                // A top-level entry replaces its cell; for a sub the parent fills the cell,
                // keeping the row aligned with glk.
                if (!isSub) beurteilungen.set(pos, b); // replace element via it's position
                else if (b.getParent() != null) beurteilungen.set(pos, b.getParent());
                // The managed entry supplies the class and assessment for following actions.
                this.lk = b.getLehrerKlasse();
                this.klassenBeurteilung =
                        b.getKlassenBeurteilung(); // reload from EntityManager

            } catch (NotSupportedException
                    | SystemException
                    | SecurityException
                    | IllegalStateException
                    | RollbackException
                    | HeuristicMixedException
                    | HeuristicRollbackException e) {
                try {
                    this.utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException ex) {
                }
                Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
                e.printStackTrace();
            }
        }
    }

    public LehrerKlasse getGlk() {
        return this.glk;
    }

    public void setGlk(LehrerKlasse glk) {
        this.glk = glk;
    }

    /**
     * Date and global flag of the last setLehrerKlasse call, reused when data is rebuilt.
     */
    private Date datum;
    private Boolean global;

    public String showBerteilungen( LehrerKlasse lk , Semestrierung semester )
    {
        // Convenience form with global false.
        return showBeurteilungen( lk , semester ,false);
    }

    /**
     * Resolves the semester to show, loads all data for lk and opens the grid view; returns an
     * empty outcome.
     */
    public String showBeurteilungen(
            LehrerKlasse lk, Semestrierung semester , Boolean global) {
        this.global = global;
        // Clears any activity and test attempt held for the test screens before the grid opens.
        this.m.setActivity(null);
        this.testHandler.setA(null);
        this.testHandler.clearTestVersuch();
        // AktuellesSemester is resolved from today: a semester class shows Wintersemester when
        // today fits it and Sommersemester otherwise; other classes show the whole year.
        if( semester==Semestrierung.AktuellesSemester )
        {
            if( lk.getKlasse().isSemestriert() )
            {
            	if( lk.getKlasse().getSchuljahr().fitsDate(new Date(), Semestrierung.Wintersemester) )
            		semester = Semestrierung.Wintersemester;
            	else
            		semester = Semestrierung.Sommersemester;
            }
            else semester = Semestrierung.GanzesJahr;
        }
        // A null semester falls back to the class's own semester setting.
        this.selSemester =
                semester != null ? semester : lk.getKlasse().getSemester();

        this.lk = lk;

        // selSemester must be set before this call, since setLehrerKlasse builds the grid for it.
        setLehrerKlasse(lk, new Date(), global);
        if (global) {
            this.m.setViewName(
                    "beurteilung/beurteilungen",
                    "navigation_test, main",
                    "beurteilung",
                    "showBeurteilungen",
                    new Object[] {lk, this.selSemester, global});
        } else {
            this.m.setViewName(
                    "beurteilung/beurteilungen",
                    "navigation_test, main",
                    "beurteilung",
                    "showBeurteilungen",
                    new Object[] {lk, this.selSemester, global});
        }

        return "";
    }

    public String addQuestion() {
        return "";
    }

    public void switchShowMode() {
        // Toggles the display mode: 1 becomes 2, and any other value becomes 1.
        if (this.testHandler.getShowMode() == 1) this.testHandler.setShowMode(2);
        else this.testHandler.setShowMode(1);
    }

    /**
     * Zeigt Antworten für gegebene Frage an.
     */
    public String selQuestion(Question q) {
        // Builds an unsaved question and detail for the logged-in user with no answers, so
        // testHandler can show the question's answers without a test attempt.
        this.testHandler.setShowMode(1);

        TestFrage f = new TestFrage();
        f.setQuestion(q);
        f.setPoints(q.getPunkte());

        TestDetail d = new TestDetail();
        d.setFrage(f);

        d.setUser(this.login.getUser());
        d.setTestAntworten(new ArrayList<>());
        this.testHandler.selQuestion(d, true);
        return "";
    }

    public String showResults() {
        // Needs an open entry with an activity; its test is loaded before the results view opens.
        this.testHandler.loadTest(this.beurteilung.getActivity().getId());
        this.m.setViewName(
                "tests/testresults", "beurteilung", "showResults", (Object) null);
        return "";
    }

    public void showErgebnisse(TestVersuch v) {
        // A null attempt does nothing.
        if (v == null) return;

        this.testHandler.loadTest(v.getTest().getActivity().getId());
        this.m.showTestResults(v.getTest().getActivity());
    }

    /**
     * Applies the newly chosen art to the open entry and reshapes its sub-entries the same way as
     * createKlassenbeurteilung.
     */
    public void changeArt() {
        boolean online = false;
        // When any sub-entry has an online test, the change is refused and the selection reset to
        // the entry's current art.
        for (Beurteilung sub : this.beurteilung.getSubBeurteilungen()) {
            if (sub.getActivity() != null) {
                online = true;
                break;
            }
        }
        if (online) {
            Msg.err(
                    "Für eine Teilbeurteilung ist ein Online-Test definiert.",
                    "Um die Beurteilungsart zu ändern, müssen Sie zuerst diesen Online-Test"
                            + " löschen");
            this.selBeurteilungsart =
                    this.beurtConf.getBeurteilungsart(this.beurteilung);
            return;
        }

        this.beurteilung.setBeurt(this.selBeurteilungsart);
        // The selected Bewertungen is found again in the new art by the stored grade symbol.
        this.selBewertung =
                this.selBeurteilungsart.getBewertung(this.beurteilung.getNote());
        Beurteilungsart ba = this.selBeurteilungsart;
        int i;
        int anzSub = 0;
        if (!ba.getSubBeurteilungen().isEmpty()) {
            i = 0;
            String subText = ba.getSubBeurteilungen().replaceAll(";", ",").trim();
            String[] det = subText.split(",");
            anzSub = det.length;
            for (String sub : det) {
                sub = sub.replaceAll("!", "");

                Matcher m = prozDetail.matcher(sub);
                double faktor = 1.0;
                if (m.find()) {
                    MatchResult r = m.toMatchResult();
                    String gew = r.group(1);
                    if (gew != null && gew.length() > 0) {
                        try {
                            faktor = Double.parseDouble(gew);
                        } catch (Exception ignored) {
                        }
                    }
                    sub = sub.substring(0, r.start());
                }

                Beurteilung subBeurt;
                if (this.beurteilung.getSubBeurteilungen().size() > i) {
                    subBeurt = this.beurteilung.getSubBeurteilungen().get(i);
                } else {
                    // An asterisk in a new part's label allows tests for that sub-entry and is
                    // removed from the label; reused sub-entries keep their settings.
                    boolean testsOK = sub.contains("*");
                    sub = sub.replaceAll("\\*", "");

                    subBeurt = new Beurteilung();
                    subBeurt.setKlassenBeurteilung(null);
                    subBeurt.setParent(this.beurteilung);
                    subBeurt.setBeurteilungsartGlobal(this.beurteilung.getBeurteilungsartGlobal());
                    subBeurt.setBezeichnerBeurteilungsart(sub);
                    subBeurt.setTestAllowed(testsOK);
                    this.beurteilung.getSubBeurteilungen().add(subBeurt);
                }

                subBeurt.setBeurteilungsart(ba);
                subBeurt.setFragetext(String.format("%s (%2.1f)", sub, faktor));
                subBeurt.setGewicht(faktor);
                i++;
            }
        } else {
            // An art without sub-assessment definition removes all sub-entries, graded or not.
            this.beurteilung.getSubBeurteilungen().clear();
        }
        Iterator<Beurteilung> iter = this.beurteilung.getSubBeurteilungen().iterator();
        i = 0;
        while (iter.hasNext()) {
            Beurteilung s = iter.next();
            if (i >= anzSub // i.e. mehr angelegte als definierte
                    && (s.getNote() == null || s.getNote().isEmpty())) {
                iter.remove();
            }
            i += 1;
        }
    }

    public void changeDatum() {
        // The class maps the entry date to a semester; a different one switches the view and
        // rebuilds the data for that date with global false.
        Semestrierung semester = this.lk.getSemester(this.beurteilung.getDatum());
        if (semester != this.selSemester) {
            this.selSemester = semester;
            setLehrerKlasse(this.lk, this.beurteilung.getDatum(), false);
        }
    }

    public void changeBewertung() {
        // Copies percentage, symbol and art from the chosen Bewertungen onto the open entry.
        this.beurteilung.setProzent(this.selBewertung.getProzent());
        this.beurteilung.setNote(this.selBewertung.getSymbol());
        this.beurteilung.setBeurteilungsart(this.selBewertung.getBeurteilungsart());
    }

    public void changeKompetenz() {
        // Writes the current selection to standard output.
        System.out.println(this.selectedKompetenzen.toString());
    }

    /**
     * Depth-first walk: non-folder activities add their id, folders are searched recursively.
     */
    private static void addActivityIDs(Activity folder, List<Integer> actIds) {
        for (Activity a : folder.getActivities()) {
            if (!a.isFolder()) actIds.add(a.getId());
            if (a.isFolder()) addActivityIDs(a, actIds);
        }
    }

    public static String getActivityIds(LehrerKlasse lk, EntityManager em) {
        // Example: ids -1, 5 and 7 give the text -1, 5, 7 once the brackets of the list text are
        // removed.
        return getActivities(lk, em).toString().replaceAll("\\[", "").replaceAll("\\]", "");
    }

    /**
     * Collects the ids of all non-folder activities of the class, nested folders included, plus
     * the activities linked to the class's entries; duplicates are not removed.
     */
    public static List<Integer> getActivities(LehrerKlasse lk, EntityManager em) {
        List<Integer> actIds = new ArrayList<>();
        // -1 keeps the list non-empty, so the in clauses of the queries that use it always get a
        // value.
        actIds.add(-1);
        for (Activity a : lk.getActivities()) {
            if (!a.isFolder()) actIds.add(a.getId());
            if (a.isFolder()) addActivityIDs(a, actIds);
        }
        // The cache is evicted so the entry query below sees current activity links.
        em.getEntityManagerFactory().getCache().evictAll();

        // hole alle Beurteilungen der Klasse mit einer Aktivität
        String sql =
                "select b from Beurteilung b join b.lehrerKlasse lk where"
                        + " b.lehrerKlasse = :lk and b.activity != null";
        List<Beurteilung> beurt =
                em.createQuery(sql, Beurteilung.class).setParameter("lk", lk).getResultList();
        for (Beurteilung b : beurt) {
            if (b.getActivity() != null) actIds.add(b.getActivity().getId());
        }

        return actIds;
    }

    /**
     * One student's test attempt with its activity name, points and question counts, listed by
     * showKompetenzenUserDetail.
     */
    public class BeurtLettoTest {

        private String testBezeichnung;
        private double erreichtePunkte, sollPunkte;
        private double geloesteFragen;
        private long FragenAnzahl;
        private TestVersuch v;

        public String getTestBezeichnung() {
            return this.testBezeichnung;
        }

        public void setTestBezeichnung(String testBezeichnung) {
            this.testBezeichnung = testBezeichnung;
        }

        public double getErreichtePunkte() {
            return this.erreichtePunkte;
        }

        public void setErreichtePunkte(double erreichtePunkte) {
            this.erreichtePunkte = erreichtePunkte;
        }

        public double getSollPunkte() {
            return this.sollPunkte;
        }

        public void setSollPunkte(double sollPunkte) {
            this.sollPunkte = sollPunkte;
        }

        public double getGeloesteFragen() {
            return this.geloesteFragen;
        }

        public void setGeloesteFragen(double geloesteFragen) {
            this.geloesteFragen = geloesteFragen;
        }

        public long getFragenAnzahl() {
            return this.FragenAnzahl;
        }

        public void setFragenAnzahl(long fragenAnzahl) {
            this.FragenAnzahl = fragenAnzahl;
        }

        public TestVersuch getV() {
            return this.v;
        }

        public void setV(TestVersuch v) {
            this.v = v;
        }
    }

    /**
     * Loads the competence and test detail of student u and opens that student's view.
     */
    public void showKompetenzenUser(User u) {
        showKompetenzenUserDetail( u );
        this.selectedUser = u;
        this.m.setViewName("beurteilung/beurteilungenUser", "beurteilung", "showKompetenzenUser", u);
    }

    /**
     * Builds the competence overview for student u and groups u's test attempts in this class's
     * activities by test type.
     */
    public void showKompetenzenUserDetail( User u )
    {
        loadKompetenzenUsers(u, this.lk, this.selSemester);
        this.uebersichtSchueler = this.kompetenzUebersichtAllUsers.get(u.getFullName());

        List<Integer> actIDs = getActivities(this.lk, this.em);
        // Finde alle *.letto Testversuche für den Schüler
        this.ergLettoTests = new LinkedHashMap<>();
        // Every configured online test type gets an empty list first, so each type shows even
        // without attempts.
        for (BeurteilungsartGlobal t : this.confApplication.getOnlineTests()) {
            this.ergLettoTests.put(t.getName(), new ArrayList<>());
        }
        // Per attempt only the latest answer of each question counts; sums give target points,
        // reached points, question count and solved fraction.
        String sql =
                "select v, act, t, sum(f.points) as sollPkt, sum(a.points) as istPkt,sum(1) as"
                        + " fragenAnz, sum(a.points/f.points) as beantworteteFragen from"
                        + " TestVersuch v join v.testDetails d join d.frage f join v.test t join"
                        + " t.activity act left join act.lehrerKlasse lk join v.user u left join"
                        + " d.testAntworten a where a.timestamp = (select max(a1.timestamp) from"
                        + " TestAntwort a1 where a.testDetail = a1.testDetail) and u = :user and"
                        + " act.id in :actIDs group by v, act, u order by u.nachname, u.vorname,"
                        + " t.mode";
        List<?> res =
                this.em.createQuery(sql)
                        .setParameter("user", u)
                        .setParameter("actIDs", actIDs)
                        .getResultList();
        for (Object x : res) {
            Object[] line = (Object[]) x;

            TestVersuch v = (TestVersuch) line[0];
            Activity a = (Activity) line[1];
            Test t = (Test) line[2];

            Double istPunkte = (Double) line[4];
            // Example: two questions scored 5 of 10 and 10 of 10 give 15 reached points and 1.5
            // solved questions; null sums become 0.0.
            Double qSolved = (Double) line[6];

            BeurteilungsartGlobal ba;
            BeurtLettoTest lt = this.new BeurtLettoTest();
            lt.testBezeichnung = a.getName();
            lt.sollPunkte = (Double) line[3];
            lt.erreichtePunkte = istPunkte != null ? istPunkte : 0.0;
            lt.geloesteFragen = qSolved != null ? qSolved : 0.0;
            lt.FragenAnzahl = (Long) line[5];
            lt.v = v;
            ba = t.getMode();
            String testArt = ba.getName();
            // The test's mode name must be one of the keys created above.
            this.ergLettoTests.get(testArt).add(lt);
        }
    }

    public void showKompetenzenAllUsers() {
        // Builds the overview for all students of the class.
        loadKompetenzenUsers(null, this.lk, this.selSemester);
        this.m.setViewName(
                "beurteilung/beurteilungenAllUsers",
                "beurteilung",
                "showKompetenzenAllUsers",
                (Object) null);
    }

    /**
     * Berechnet die Dorreza-Kompetenz-Erreichung, nach Deskriptoren und Lernzielen, und zusätzlich separat
     * nach den Abfragetypen.
     * @param user
     * @param lk
     * @param sem
     */
    public void loadKompetenzenUsers(User user, LehrerKlasse lk, Semestrierung sem) {
        // Builds a LeistungsUebersicht per student in stages: test answers per competence,
        // individual entries linked to competences, percentage totals, point totals, then
        // visibility of negative areas. With user null every student of the class is included,
        // else only that one.
        String sql = "";

        List<Deskriptor> deskriptoren = null;
        List<Lehrinhalt> lehrinhalte = null;

        // Cache eviction makes the queries below read current data.
        this.em.getEntityManagerFactory().getCache().evictAll(); // Invalidate EntityManager
        // Semester-specific descriptors and contents are used only for a semester class with
        // winter or summer selected; otherwise the whole grade level.
        if ((sem == Semestrierung.Wintersemester
                || sem == Semestrierung.Sommersemester)
                && lk.isSemestriert()) {
            deskriptoren =
                    Deskriptor.findBySemester(lk, sem.getNr(), this.em);
            lehrinhalte =
                    Lehrinhalt.findBySemester(lk, sem.getNr(), this.em);
        } else {
            deskriptoren = Deskriptor.findByJahrgang(lk, this.em);
            lehrinhalte = Lehrinhalt.findByJahrgang(lk, this.em);
        }

        // Each student's overview starts with every descriptor and content, so results below are
        // added into existing slots.
        LinkedHashMap<String, LeistungsUebersicht> kompetenzUebersichtAllUsers =
                new LinkedHashMap<>();
        if (user == null) {
            for (SchuelerKlasse sk : lk.getKlasse().getSchuelerKlasses()) {
                LeistungsUebersicht leistungen =
                        new LeistungsUebersicht(lk, sem, sk.getUser(), this);
                leistungen.setLehrinhalte(deskriptoren, lehrinhalte);
                kompetenzUebersichtAllUsers.put(sk.getUser().getFullName(), leistungen);
            }
        } else {
            LeistungsUebersicht leistungen = new LeistungsUebersicht(lk, sem, user, this);
            leistungen.setLehrinhalte(deskriptoren, lehrinhalte);
            kompetenzUebersichtAllUsers.put(user.getFullName(), leistungen);
        }

        // Restricts all test queries to this class's activities.
        List<Integer> actIDs = getActivities(lk, this.em);

        int schulstufe = lk.getKlasse().getSchulstufe();

        // ===== Finde alle Fragen zu Kompetenzen in den Kompetenzkatalog Tests =====================
        sql =
                "select new letto.beurteilung.Auswertung(sum(tas.soll), sum(tas.ist), u, l, d,"
                        + " t.mode, k, ks.level) from TestVersuch v join v.user u join v.test t join"
                        + " v.testDetails td join td.frage f join f.question q join q.subQuestions sq"
                        + " join sq.kompetenzenLink ks join ks.kompetenz k join k.lehrinhalte l left"
                        + " join l.deskriptoren d left join sq.antwortenSubquestions tas,"
                        + " TestAntwort a where v.usedForKatalog=true and a.testDetail = td and"
                        + " a.timestamp = (select max(ta.timestamp) from TestAntwort ta where"
                        + " ta.testDetail = td) and tas.parent = a and t.activity.id in :act and"
                        + " l.jahrgang = :jahrgang ";
        // Only attempts marked for the catalog and the latest answer per detail count; results are
        // grouped per student, content, descriptor, mode, competence and level.
        if (user != null) sql += "and u = :user ";
        if (sem.isSem() && lk.isSemestriert()) sql += "and l.semester = :sem ";
        sql += "group by u, l, d, t.mode, k, ks.level order by k, u.nachname, u.vorname, ks.level";
        // The grade level comes from the class's school level.
        TypedQuery<Auswertung> query =
                this.em.createQuery(sql, Auswertung.class)
                        .setParameter("act", actIDs)
                        .setParameter("jahrgang", schulstufe);
        if (user != null) query.setParameter("user", user);
        if (sem.isSem() && lk.isSemestriert()) query.setParameter("sem", sem.getNr());

        // ===== Iteriere nach den Deskriptoren/Lehrinhalten für jedenn Schüler
        for (Auswertung auswertung : query.getResultList()) {
            // Contents without a descriptor are stored under a null descriptor key.
            Integer deskrID = auswertung.d != null ? auswertung.d.getId() : null;
            Integer lehrinhaltID = auswertung.li.getId();

            LeistungsUebersicht leistungsUebersicht =
                    kompetenzUebersichtAllUsers.get(auswertung.u.getFullName());

            // Rows for students outside the map are skipped; a missing slot throws and is only
            // logged.
            if (leistungsUebersicht != null) {
                try {
                    LehrinhaltUserDetails li =
                            leistungsUebersicht
                                    .getDeskriptorUser()
                                    .get(deskrID)
                                    .getLehrinhalte()
                                    .get(lehrinhaltID);
                    // Points are added both to the competence's detail and to the content's
                    // overall result, with Erweiterungswissen flagged separately.
                    if (li != null) {
                        BeurteilungsartGlobal mode = auswertung.modus;
                        li.getDetails()
                                .get(auswertung.k.getKompetenz())
                                .add(
                                        auswertung.ist,
                                        auswertung.soll,
                                        mode,
                                        auswertung.lev == Level.Erweiterungswissen );

                        // Summiere auch für Gesamtergebnis des Lehrinhaltes
                        li.getUebersicht()
                                .add(
                                        auswertung.ist,
                                        auswertung.soll,
                                        mode,
                                        auswertung.lev == Level.Erweiterungswissen );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // ===== Lese alle Individuellen (nicht-subquestion basierenden) Beurteilungen für
        // Kompetenzen im Niveau 1.Stufe =====
        sql =
                "select distinct ko, b, koBe.level, u, l, d, ba from Beurteilung b join b.user u"
                        + " join b.beurteilungsartGlobal ba join b.kompetenzenLink koBe join"
                        + " koBe.kompetenz ko join ko.lehrinhalte l join b.lehrerKlasse lk join"
                        + " lk.klasse k join k.schuelerKlasses sk join k.dorreza lp join lk.gegenstand"
                        + " g left join l.deskriptoren d where lk = :lk ";
        // Individual entries of this class are joined to their competences' contents, with the
        // same semester and student filters.
        if (sem.isSem() && lk.isSemestriert()) sql += "and l.semester = :sem ";
        if (user != null) sql += "and u = :user ";

        Query beurtQuery = this.em.createQuery(sql).setParameter("lk", lk);
        if (sem.isSem() && lk.isSemestriert()) beurtQuery.setParameter("sem", sem.getNr());
        if (user != null) beurtQuery.setParameter("user", user);
        // Each entry adds its grade, level ordinal, date, text and art name; rows whose slots are
        // missing are skipped silently.
        for (Object x : beurtQuery.getResultList()) {
            try {
                Object[] line = (Object[]) x;
                Kompetenz kompetenz = (Kompetenz) line[0];
                Beurteilung beurt = (Beurteilung) line[1];
                Level level = (Level) line[2];
                User u = (User) line[3];
                Lehrinhalt lehrinhalt = (Lehrinhalt) line[4];
                Deskriptor deskriptor = (Deskriptor) line[5];
                BeurteilungsartGlobal beurteilungsart = (BeurteilungsartGlobal) line[6];

                LehrinhaltUserDetails li =
                        kompetenzUebersichtAllUsers
                                .get(u.getFullName())
                                .getDeskriptorUser()
                                .get(deskriptor == null ? null : deskriptor.getId())
                                .getLehrinhalte()
                                .get(lehrinhalt.getId());

                // The competence detail gets the entry only if it exists; the content's overall
                // result gets it whenever the content exists.
                if (li != null
                        && li.getDetails() != null
                        && li.getDetails().get(kompetenz.getKompetenz()) != null)
                    li.getDetails()
                            .get(kompetenz.getKompetenz())
                            .addIndividualBeurteilung(
                                    beurt.getNote(),
                                    level.ordinal(),
                                    beurt.getDatum(),
                                    beurt.getFragetext(),
                                    beurteilungsart.getName());
                if (li != null)
                    li.getUebersicht()
                            .addIndividualBeurteilung(
                                    beurt.getNote(),
                                    level.ordinal(),
                                    beurt.getDatum(),
                                    beurt.getFragetext(),
                                    beurteilungsart.getName());
            } catch (Exception ignored) {
            }
        }

        // ===== Gesamtübersicht über PROZENT Ergebnisse =====
        // (evtl. abweichend von der kompetenzorientierten Übersicht)
        sql =
                "select u, t.mode, sum( v.punkteIst/v.punkteSoll ) , count(v) from TestVersuch v"
                        + " join v.test t join v.user u where t.activity.id in :act and"
                        + " v.usedForKatalog=true ";
        // Semester split by start date: winter takes attempts before the school year's semester
        // date, summer those after it.
        if (sem.isSem()) sql += "and v.startdatum " + (sem.isWinter() ? "<" : ">") + " :dat ";
        if (user != null) sql += "and u = :user ";
        sql += "group by u, t.mode order by u ";
        Query qu = this.em.createQuery(sql).setParameter("act", actIDs);
        if (user != null) qu.setParameter("user", user);
        if (sem.isSem()) qu.setParameter("dat", lk.getKlasse().getSchuljahr().getSemester());
        // Example: two attempts at 8 of 10 and 6 of 10 in one mode add a ratio sum of 1.4 with
        // count 2.
        for (Object x : qu.getResultList()) {
            Object[] line = (Object[]) x;
            User u = (User) line[0];
            BeurteilungsartGlobal mode = (BeurteilungsartGlobal) line[1];
            Double istPunkte = (Double) line[2];
            Long anz = (Long) line[3];

            try {
                LeistungsUebersicht userInfo = kompetenzUebersichtAllUsers.get(u.getFullName());
                BeurtDetail gesamtErgebnisse = userInfo.getGesamtErgebnisseProzent();
                // Missing student overviews or null values are skipped silently.
                gesamtErgebnisse.add(istPunkte, anz, mode, false);
            } catch (Exception ignored) {
            }
        }

        // ===== Gesamtübersicht über Punkte
        // =====
        sql =
                "select u, t.mode, sum(v.punkteIst), sum(v.punkteSoll) from TestVersuch v join"
                        + " v.test t join v.user u where t.activity.id in :act and"
                        + " v.usedForKatalog=true ";
        // Same filters as above, but summing raw reached and target points per student and mode.
        if (sem.isSem()) sql += "and v.startdatum " + (sem.isWinter() ? "<" : ">") + " :dat ";
        if (user != null) sql += "and u = :user ";
        sql += "group by u, t.mode order by u ";
        qu = this.em.createQuery(sql).setParameter("act", actIDs);
        if (user != null) qu.setParameter("user", user);
        if (sem.isSem()) qu.setParameter("dat", lk.getKlasse().getSchuljahr().getSemester());

        for (Object x : qu.getResultList()) {
            Object[] line = (Object[]) x;
            User u = (User) line[0];
            BeurteilungsartGlobal mode = (BeurteilungsartGlobal) line[1];
            Double istPunkte = (Double) line[2];
            Double sollPunkte = (Double) line[3];
            try {
                LeistungsUebersicht userInfo = kompetenzUebersichtAllUsers.get(u.getFullName());
                BeurtDetail gesamtErgebnisse = userInfo.getGesamtErgebnisse();
                gesamtErgebnisse.add(istPunkte, sollPunkte, mode, false);
            } catch (Exception ignored) {
            }
        }

        // When any descriptor or any of its contents is negative, all descriptors of that student
        // are made visible.
        for (LeistungsUebersicht x : kompetenzUebersichtAllUsers.values()) {
            boolean negativ = false;
            if (x != null && x.getDeskriptorUser() != null) {
                for (DeskriptorUserDetails desc : x.getDeskriptorUser().values()) {
                    if (desc.isNegativ()) {
                        negativ = true;
                        break;
                    }
                    for (LehrinhaltUserDetails l : desc.getLehrinhalte().values()) {
                        if (l.isNegativ()) {
                            negativ = true;
                            break;
                        }
                    }
                }
                if (negativ) {
                    for (DeskriptorUserDetails desc : x.getDeskriptorUser().values()) {
                        desc.setVisible(true);
                    }
                }
            }
        }

        // The finished map replaces the previous one only at the end.
        this.kompetenzUebersichtAllUsers = kompetenzUebersichtAllUsers;
    }

    /**
     * Zeige die Testergebnisse für einen gegebenen Testversuch.
     * @param v: gegebener Testversuch
     */
    public void showTestErg(TestVersuch v) {
        // Loads the attempt's test and opens its results view.
        Activity a = v.getTest().getActivity();
        this.testHandler.loadTest(a.getId());
        this.m.setViewName("tests/testresults", "beurteilung", "showTestErg", v);
    }

    /**
     * Formats percentages with at most one decimal, e.g. 72.45 becomes 72.4 or 72.5 depending on
     * rounding.
     */
    private DecimalFormat df = new DecimalFormat("#.#");
    private StreamedContent userImage;
    private StreamedContent userImage1;

    /**
     * HTML cell by percentage: negative gives a dash placeholder, above 85 a green double check,
     * above 65 up to 85 a yellow single check, else a red cell.
     */
    public String erg(double proz) {
        if (proz < 0.0) return " --- ";

        if (proz > 85)
            return "<table width='100%' height='25pt' border='0'><tr><td style='border:"
                    + " 0px;text-align:center;background-color:lightgreen;' width='100%' > <b>&check;"
                    + " &check;</b>  </td></tr></table>";
        else if (proz > 65)
            return "<table width='100%' height='25pt' border='0'><tr><td style='border:"
                    + " 0px;text-align:center;background-color:lightyellow;' width='100%' > <b>&check;</b>"
                    + " </td></tr></table>";
        else
            return "<table width='100%' height='25pt' border='0'><tr><td style='border:"
                    + " 0px;text-align:center;background-color:#FFDDDD;' width='100%' > <b>&yen;</b>"
                    + " </td></tr></table>";

    }

    /**
     * HTML bar: e.g. 72.4 gives a green part 72.4 percent wide with the label and an empty rest of
     * 27.6; at 50 or below the red part is unlabeled and the label sits in the rest; values up to
     * 1 use widths 1 and 99.
     */
    public String balken(double proz) {
        if (proz < 0.0) return " --- ";

        String html =
                proz > 50
                        ? "<table width='100%' height='25pt' color='red' border='0'><tr><td"
                        + " style='border: 0px;background-color:lightgreen;' width='"
                        + ((proz > 1) ? df.format(proz) : 1)
                        + "%'>"
                        + df.format(proz)
                        + "%"
                        + "</td>"
                        + "<td width='"
                        + ((proz > 1) ? df.format(100 - proz) : 99)
                        + "%' style='border:"
                        + " 0px;'/>"
                        + "</tr></table>"
                        : "<table width='100%' height='25pt' color='red' border='0'><tr><td"
                        + " style='border: 0px;background-color:#EEAAAA;' width='"
                        + ((proz > 1) ? df.format(proz) : 1)
                        + "%'/>"
                        + "<td width='"
                        + ((proz > 1) ? df.format(100 - proz) : 99)
                        + "%' style='border:"
                        + " 0px;'>"
                        + df.format(proz)
                        + "%"
                        + "</td>"
                        + "</tr></table>";

        return html;
    }

    public void selBeurteilungsArt(Beurteilungsart ba) {
        // Sets the art on the open entry only, not the dialog selection.
        this.beurteilung.setBeurteilungsart(ba);
    }

    public void switchGoupEdit() {
        // Toggles group marking for the grid.
        this.groupEdit = !this.groupEdit;
    }

    /**
     * Deletes the entry's online test activity and unlinks it; for a sub-entry the parent is
     * merged, so the parent becomes the open entry.
     */
    public void delOnlineTest(Beurteilung b) {

        if (b.getActivity() == null) return;

        try {
            this.utx.begin();

            Activity a = b.getActivity();
            a = this.em.merge(a);
            this.em.remove(a);
            b.setActivity(null);
            if (b.getParent() != null) b = b.getParent();
            this.beurteilung = this.em.merge(b);
            this.utx.commit();
        } catch (Exception e) {
            try {
                this.utx.rollback();
            } catch (Exception ignored) {
            } // ignoriere Abgebrochene Transaktionen.
            Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
        }
    }

    public boolean isBeurteilungsartAvailable() {
        // No selection counts as available; a selection missing from the current configuration, or
        // a failing check, does not.
        if (this.selBeurteilungsart == null) return true;
        try {
            if (!this.beurtConf.getBeurteilungsarten().contains(this.selBeurteilungsart))
                return false;
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Streams the student's JPEG photo into userImage; read errors are only logged.
     */
    public void loadUserImage(User u) {

        try {
            Path p = getImage(u);
            InputStream dbStream = Files.newInputStream(p);
            setUserImage(new DefaultStreamedContent(dbStream, "image/jpeg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean hasPhoto(User u) {
        return getImage(u) != null;
    }

    /**
     * Returns the first file in the configured photo folder whose path contains the student's
     * getSokratesID() followed by .jpg, or null when none or the folder cannot be read; matching
     * is by substring.
     */
    public Path getImage(User u) {
        String photoPath = (String) this.conf.get("pathUserPhotos");
        try (DirectoryStream<Path> files =
                    Files.newDirectoryStream(
                            Paths.get(photoPath),
                            path -> path.toString().contains(u.getSokratesID() + ".jpg"))) {
            for (Path pa : files) return pa;
        } catch (IOException e1) {
            return null;
        }
        return null;
    }

    // Getter & Setter =============================================================================
    public LehrerKlasse getLk() {
        return this.lk;
    }

    public void setLk(LehrerKlasse lk) {
        this.lk = lk;
    }

    public List<Kompetenz> getKompetenzen() {
        return this.kompetenzen;
    }

    public void setKompetenzen(List<Kompetenz> kompetenzen) {
        this.kompetenzen = kompetenzen;
    }

    public List<Beurteilungsart> getBeurteilungsarten() {
        // Null before any configuration is set.
        return this.beurtConf != null ? this.beurtConf.getBeurteilungsarten() : null;
    }

    public Beurteilung getBeurteilung() {
        return this.beurteilung;
    }

    public void setBeurteilung(Beurteilung beurteilung) {
        this.beurteilung = beurteilung;
    }

    public List<Kompetenz> getSelectedKompetenzen() {
        return this.selectedKompetenzen;
    }

    public void setSelectedKompetenzen(List<Kompetenz> selectedKompetenzen) {
        this.selectedKompetenzen = selectedKompetenzen;
    }

    public User getSelectedUser() {
        return this.selectedUser;
    }

    public void setSelectedUser(User selectedUser) {
        this.selectedUser = selectedUser;
    }

    public Level getSelectedLevel() {
        return this.selectedLevel;
    }

    public void setSelectedLevel(Level selectedLevel) {
        this.selectedLevel = selectedLevel;
    }

    public Level[] getLevels() {
        return Level.values();
    }

    public HashMap<String, List<BeurtLettoTest>> getErgLettoTests() {
        return this.ergLettoTests;
    }

    public void setErgLettoTests(HashMap<String, List<BeurtLettoTest>> ergLettoTests) {
        this.ergLettoTests = ergLettoTests;
    }

    public LeistungsUebersicht getUebersichtSchueler() {
        return this.uebersichtSchueler;
    }

    public void setUebersichtSchueler(LeistungsUebersicht uebersichtSchueler) {
        this.uebersichtSchueler = uebersichtSchueler;
    }

    public LinkedHashMap<String, LeistungsUebersicht> getKompetenzUebersichtAllUsers() {
        return this.kompetenzUebersichtAllUsers;
    }

    public void setKompetenzUebersichtAllUsers(
            LinkedHashMap<String, LeistungsUebersicht> kompetenzUebersichtAllUsers) {
        this.kompetenzUebersichtAllUsers = kompetenzUebersichtAllUsers;
    }

    public List<BeurtLettoTest> getTestErgebnisse() {
        // Lists by type name; null when that name is not among the configured online test types.
        return this.ergLettoTests.get("Test");
    }

    public List<BeurtLettoTest> getSMUeErgebnisse() {
        return this.ergLettoTests.get("Wiederholung");
    }

    public List<BeurtLettoTest> getRueErgebnisse() {
        return this.ergLettoTests.get("Rechenübung");
    }

    public List<BeurtLettoTest> getHueErgebnisse() {
        return this.ergLettoTests.get("Hausübung");
    }

    public List<BeurtLettoTest> getPapiertestErgebnisse() {
        return this.ergLettoTests.get("Papiertest");
    }

    public LinkedHashMap<User, Beurteilung> getBeurteilungenEingabe() {
        return this.beurteilungenEingabe;
    }

    public void setBeurteilungenEingabe(
            LinkedHashMap<User, Beurteilung> beurteilungenEingabe) {
        this.beurteilungenEingabe = beurteilungenEingabe;
    }

    public boolean isZusammenhangBeurteilung() {
        return this.zusammenhangBeurteilung;
    }

    public void setZusammenhangBeurteilung(boolean zusammenhangBeurteilung) {
        this.zusammenhangBeurteilung = zusammenhangBeurteilung;
    }

    public KlassenBeurteilung getKlassenBeurteilung() {
        return this.klassenBeurteilung;
    }

    public void setKlassenBeurteilung(KlassenBeurteilung klassenBeurteilung) {
        this.klassenBeurteilung = klassenBeurteilung;
    }

    public EntityManager getEm() {
        return this.em;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public UserTransaction getUtx() {
        return this.utx;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public List<Bewertungen> getUserdefinedBewertungen() {
        return this.userdefinedBewertungen;
    }

    public void setUserdefinedBewertungen(
            List<Bewertungen> userdefinedBewertungen) {
        this.userdefinedBewertungen = userdefinedBewertungen;
    }

    public Beurteilungsart getSelBeurteilungsart() {
        return this.selBeurteilungsart;
    }

    public void setSelBeurteilungsart(Beurteilungsart selBeurteilungsart) {
        this.selBeurteilungsart = selBeurteilungsart;
    }

    public Bewertungen getSelBewertung() {
        return this.selBewertung;
    }

    public void setSelBewertung(Bewertungen selBewertung) {
        this.selBewertung = selBewertung;
    }

    public String getAnzeige() {
        return this.anzeige == null ? null : this.anzeige.name();
    }

    public void setAnzeige(String status) {
        // Accepts only exact constant names; other text makes Enum.valueOf throw
        // IllegalArgumentException.
        this.anzeige = DisplayMode.valueOf(status);
    }

    public AlleBeurteilungen getAlleBeurteilungen() {
        return this.alleBeurteilungen;
    }

    public void setAlleBeurteilungen(AlleBeurteilungen alleBeurteilungen) {
        this.alleBeurteilungen = alleBeurteilungen;
    }

    public Semestrierung getSelSemester() {
        return this.selSemester;
    }

    public void setSelSemester(Semestrierung semester) {
        this.selSemester = semester;
    }

    public List<String> getTypes() {
        ArrayList<String> erg = new ArrayList<>();
        for (BeurteilungsartGlobal art : this.confApplication.getOnlineTests()) {
            erg.add(art.getName());
        }
        return erg;
    }

    public DisplayMode[] getDisplayModes() {
        return DisplayMode.values();
    }

    public int getSpalten() {
        // Mobile devices get one column, others two.
        return this.mobile ? 1 : 2;
    }

    public BeurteilungsConfig getBeurtConf() {
        return this.beurtConf;
    }

    public void setBeurtConf(BeurteilungsConfig beurtConf) {
        this.beurtConf = beurtConf;
        // Setting a configuration also loads its defaults, so null is not accepted here.
        this.beurtConf.loadDefaultConfig(this.em);
    }

    private List<BeurteilungsConfig> beurteilungsKonfigurationen;

    public List<BeurteilungsConfig> getBeurteilungsKonfigurationen() {
        return this.beurteilungsKonfigurationen;
    }

    public void setBeurteilungsKonfigurationen(
            List<BeurteilungsConfig> beurteilungsKonfigurationen) {
        this.beurteilungsKonfigurationen = beurteilungsKonfigurationen;
    }

    private BeurteilungsConfig tempConf;

    public BeurteilungsConfig getTempConf() {
        return this.tempConf;
    }

    public void setTempConf(BeurteilungsConfig tempConf) {
        this.tempConf = tempConf;
    }

    public Beurteilungsart getBeurteilungsart() {
        // Art of the open entry as assigned by the active configuration.
        return this.beurtConf.getBeurteilungsart(this.beurteilung);
    }

    private AlleBeurteilungenUser userSum;

    public AlleBeurteilungenUser getUserSum() {
        return this.userSum;
    }

    public void setUserSum(AlleBeurteilungenUser userSum) {
        this.userSum = userSum;
    }

    public boolean isGroupEdit() {
        return this.groupEdit;
    }

    public void setGroupEdit(boolean groupEdit) {
        this.groupEdit = groupEdit;
    }

    /**
     * @return the userImage
     */
    public StreamedContent getUserImage() {
        return this.userImage;
    }

    /**
     * @param userImage the userImage to set
     */
    public void setUserImage(StreamedContent userImage) {
        this.userImage = userImage;
    }

    /**
     * @return the userImage1
     */
    public StreamedContent getUserImage1() {
        return this.userImage1;
    }

    /**
     * @param userImage1 the userImage1 to set
     */
    public void setUserImage1(StreamedContent userImage1) {
        this.userImage1 = userImage1;
    }
	/**
	 * @return the global
	 */
	public Boolean getGlobal() {
		return global;
	}
	/**
	 * @param global the global to set
	 */
	public void setGlobal(Boolean global) {
		this.global = global;
	}
}
