package daten.database;

import daten.math.VarHash;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Model for the history of answers from students.
 * Mainly for single questions.
 */
@Entity
@Table(name = "testAntwort")
@NamedQuery(name = "TestAntwort.findAll", query = "SELECT t FROM TestAntwort t")
public class TestAntwort implements Serializable {

    /**
     * Version number for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Color-Constant.
     */
    public static final String RED = "#FFDDDD";
    
    /**
     * Color-Constant.
     */
    public static final String GREEN = "#E5FFDA";
    
    /**
     * Color-Constant.
     */
    public static final String YELLOW = "#FFFFBB";
    
    /**
     * Color-Constant.
     */
    public static final String GREY = "#DDDDDD";
    
    /**
     * Color-Constant.
     */
    public static final String BLUE = "#DDDDFF";
    
    /**
     * Color-Constant.
     */
    public static final String RED_L = "#FF9999";
    
    /**
     * Color-Constant.
     */
    public static final String GREEN_L = "#99FF99";
    
    /**
     * Color-Constant.
     */
    public static final String YELLOW_L = "#FFFF99";
    
    /**
     * Image-Constant.
     */
    public static final String OK_Img = "wahr.jpg";
    
    /**
     * Image-Constant.
     */
    public static final String MEHRFACH_OK_Img = "mfok.jpg";
    
    /**
     * Image-Constant.
     */
    public static final String MEHRFACH_PART_Img = "mfpart.jpg";
    
    /**
     * Image-Constant.
     */
    public static final String FALSE_Img = "falsch.gif";
    
    /**
     * Image-Constant.
     */
    public static final String NO_Img = "";
    
    /**
     * Image-Constant.
     */
    public static final String PART_Img = "twRichtig.gif";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    @ManyToOne
    @JoinColumn(name = "idTestDetail")
    @CascadeOnDelete
    private TestDetail testDetail;

    // Ergebnisse der einzelnen Teilfragen
    @OneToMany(mappedBy = "parent", orphanRemoval=true,  cascade = CascadeType.ALL)
    @CascadeOnDelete
    private List<TestAnswerSubQuestion> antwortenSubquestions = null;

    /**
     * The given points.
     * This should be the sum of the points from {@link #antwortenSubquestions}.
     */
    @Column(name = "Points")
    private Double points;

    /**
     * The Score of the answer.
     */
    @Column(name = "Bewertung")
    @Enumerated(EnumType.ORDINAL)
    private Score bewertung = Score.NotScored;

    /**
     * Set to true by setPunkte when the teacher enters points directly.
     */
    private boolean manellScored = false;
    
    /**
     * The score Teacher has done for this question.
     */
    private int userReScore;
    
    /**
     * The full answer text from the student.
     */
    @Lob
    private String eingabe = "";

    /**
     * The date and time when the user gave the answer.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;
    
    /**
     * korr scales sub-question points from the question's own total to the points this test gives
     * it. For example, 10 test points for a 5-point question gives 2.0. If any lookup fails, korr
     * stays 1.0.
     */
    public void rescoreSubquestion(SubQuestion sq) {
        double korr = 1.0;
        try {
            TestFrage tf = getTestDetail().getFrage();
            if (tf.getQuestion().getPunkte() > 0) korr = tf.getPoints()/tf.getQuestion().getPunkte();
        }catch(Exception ex) {}
        
        // Scoring starts from an empty variable table. The total points are rebuilt from all
        // sub-question results afterwards.
        VarHash schuelerErgebnisse = new VarHash();
        sq.score(this, schuelerErgebnisse, korr);
        this.recalcPointsSubquestions();
    }
    
    /**
     * Copies only the input, points and score. Sub-question results, timestamp and links stay as
     * they are.
     */
    public void copyContent(TestAntwort source) {
        this.eingabe = source.eingabe;
        this.points = source.points;
        this.bewertung = source.bewertung;
    }

    public TestDetail getTestDetail() {
        return testDetail;
    }
    
    public void setTestDetail(TestDetail testDetail) {
        this.testDetail = testDetail;
    }

    /**
     * Constructs an empty object.
     */
    public TestAntwort() {
    }

    /**
     * Constructs the object with a parent to help creating the new object.
     * @param td the detail of the tes, which will be in relation to the created answer object.
     */
    public TestAntwort(TestDetail td) {
        // testDetail has to be set before defineAnswersSubquestion, which reads the question from
        // it. The new answer goes to the front of the detail's list.
        setTimestamp(new Date());
        this.testDetail = td;
        td.getTestAntworten().add(0, this);
        defineAnswersSubquestion();
    }
    
    /**
     * Each lookup may rebind or replace entries (see getAntwortenSubquestionsForSq).
     */
    public void storeAntworten(Question q) {
        for (SubQuestion sq : q.getSubQuestions()) {
            TestAnswerSubQuestion tas = getAntwortenSubquestionsForSq(sq);
            tas.setAnswer(sq.getFirstAnswerText());
        }
    }

    /**
     * Replaces the list with one entry per sub-question, with ist 0 and soll scaled to the test's
     * points. For example, a grade of 1.5 in a 4-point question worth 8 test points gives soll
     * 3.0. A question with 0 points keeps the factor 1, which avoids dividing by zero.
     */
    private void defineAnswersSubquestion() {
        this.antwortenSubquestions = new ArrayList<>();
        final TestFrage tf = testDetail.getFrage();
        final Question q = tf.getQuestion();
        final double fakt = q.getPunkte()>0?tf.getPoints()/q.getPunkte():1.;
        for (SubQuestion sq: q.getSubQuestions()) {
            antwortenSubquestions.add(new TestAnswerSubQuestion(sq.getGrade()*fakt, 0, sq, this));
        }
    }

    /**
     * Gets a short version of the {@link #eingabe}.
     * @return The first 80 letters of {@link #eingabe}.
     */
    public String getEingabeKurzf() {
        // eingabe must not be null here.
        if (eingabe.length() > 80) {
            return eingabe.substring(0, 80);
        } else {
            return eingabe;
        }
    }
    
    /**
     * Shared by all instances and shows at most one decimal, e.g. 3.0 shows as 3 and 2.46 as 2.5.
     */
    public static DecimalFormat df = new DecimalFormat("#.#");

    /**
     * Gets the points as a string and directly formates it to look nice.
     * @return The points given.
     */
    public String getPunkte() {
        return points != null ? df.format(points) : "";
    }

    public void setPunkte(String points) {
        // Throws NumberFormatException for text that is not a number, before anything is changed.
        this.points = Double.parseDouble(points);
        this.manellScored = true;
        
        final double punkteSoll = getTestDetail().getFrage().getPoints();
        final double punkteIst = this.points;
        Score bewertung = Score.FALSCH_Lehrer;
        // Counts as fully correct when the shortfall is under 1% of the maximum, e.g. 9.95 of 10.
        // Points above the maximum also count as correct. Otherwise any positive points give
        // partly correct, and anything else is wrong.
        if (punkteSoll-punkteIst < 0.01*punkteSoll) {
            bewertung = Score.OK_Lehrer;
        } else if (punkteIst > 0.) {
            bewertung = Score.TEILWEISE_OK_Lehrer;
        }
        setBewertung(bewertung);
        // The attempt total is recalculated only after the score is set, so it sees the new
        // points.
        getTestDetail().getTestVersuch().calcPoints();
    }

    /**
     * Gets the verbally feedback given by the computer opposite the students answer.
     * This is a conversion method for each Score-type.
     * As well it converts the manual scores. 
     * @return The feedback as a German info-string.
     */
    public String getFeedback() {
        // Scores not listed here, such as NotScored, give an empty text.
        if (this.getBewertung() == null) {
            return "";
        }
        if (bewertung == Score.FALSCH) return "Falsch";
        if (bewertung == Score.OK)  return "Richtig";
        if (bewertung == Score.TEILWEISE_OK)  return "Teilweise Richtig";
        if (bewertung == Score.EINHEITENFEHLER)  return "Einheitenfehler";
        
        if (bewertung == Score.FALSCH_Lehrer) return "Falsch (vom Lehrer beurteilt)";
        if (bewertung == Score.OK_Lehrer)  return "Richtig (vom Lehrer beurteilt)";
        if (bewertung == Score.TEILWEISE_OK_Lehrer)  return "Teilweise Richtig (vom Lehrer beurteilt)";
        if (bewertung == Score.EINHEITENFEHLER_Lehrer)  return "Einheitenfehler (vom Lehrer beurteilt)";
        
        if (bewertung == Score.MEHRFACHANTWORT_OK)  return "Richtig nach mehrfacher Beantwortung";
        if (bewertung == Score.MEHRFACHANTWORT_TW_RICHTIG)  return "Teiweise Richtig nach mehrfacher Beantwortung";
        
        return "";
    }

    /**
     * Gets the Color needed for the {@link #getFeedback()} value.
     * @return The value of an HTML color, e.g. "#FF0000"
     */
    public String getFeedbackColor() {
        // Scores set by the teacher use the stronger _L shades. Unknown scores give an empty
        // string.
        if (bewertung == null) {
            return "";
        }
        if (bewertung == Score.NotScored) return GREY;
        if (bewertung == Score.ANGABEFEHLER_EH) return BLUE;
        if (bewertung == Score.FALSCH) return RED;
        if (bewertung == Score.OK)  return GREEN;
        if (bewertung == Score.TEILWEISE_OK)  return YELLOW;
        if (bewertung == Score.EINHEITENFEHLER)  return YELLOW;
        
        if (bewertung == Score.FALSCH_Lehrer) return RED_L;
        if (bewertung == Score.OK_Lehrer)  return GREEN_L;
        if (bewertung == Score.TEILWEISE_OK_Lehrer)  return YELLOW_L;
        if (bewertung == Score.EINHEITENFEHLER_Lehrer)  return YELLOW_L;
        
        if (bewertung == Score.MEHRFACHANTWORT_OK)  return GREEN;
        if (bewertung == Score.MEHRFACHANTWORT_TW_RICHTIG)  return YELLOW;
        
        return "";
    }
    
    /**
     * Recalculates the points and score of this answer with the already existing subquestions (scores).
     */
    public void recalcPointsSubquestions() {
        // Entries whose ist is null are skipped through the caught exception. Only the points are
        // updated; the score stays unchanged.
        double sum = 0.;
        for (TestAnswerSubQuestion x: getAntwortenSubquestions()) {
            try {
                sum += x.getIst();
            } catch(Exception ex) {}
        }
        setPoints(sum);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEingabe() {
        return eingabe;
    }

    public void setEingabe(String eingabe) {
        this.eingabe = eingabe;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Double getPoints() {
        // A missing value reads as 0 here, but as an empty string in getPunkte.
        return points != null ? points : 0.;
    }

    public void setPoints(Double points) {
        this.points = points;
    }

    public Score getBewertung() {
        return bewertung;
    }

    public void setBewertung(Score bewertung) {
        this.bewertung = bewertung;
    }

    public boolean isManellScored() {
        return manellScored;
    }

    public void setManellScored(boolean manellScored) {
        this.manellScored = manellScored;
    }

    public int getUserReScore() {
        return userReScore;
    }

    public void setUserReScore(int userReScore) {
        this.userReScore = userReScore;
    }

    public List<TestAnswerSubQuestion> getAntwortenSubquestions() {
        // Built lazily from the test detail, which must then be set.
        if (antwortenSubquestions == null) {
            defineAnswersSubquestion();
        }
        return antwortenSubquestions;
    }
    
    /**
     * The lookup order is: the same sub-question, then the single existing entry, then an entry
     * with the same name. The last two cases rebind the entry to sq. If none matches, all entries
     * are removed (deleted on save through orphanRemoval) and replaced by one new entry with soll
     * and ist 0.
     */
    public TestAnswerSubQuestion getAntwortenSubquestionsForSq(SubQuestion sq) {
        for (TestAnswerSubQuestion asq: antwortenSubquestions) {
            if (asq.getSubQuestion().equals(sq)) {
                return asq;
            }
        }
        //Das funktioniert erstmal nicht, wenn die ursprüngliche Frage Teilfragen hatte und beim Korrigieren der Fragenaufbau geändert wurde.
        if (antwortenSubquestions.size() == 1) {
            final TestAnswerSubQuestion asq = antwortenSubquestions.get(0);
            asq.setSubQuestion(sq);
            return asq;
        } else {
            for (TestAnswerSubQuestion asq: antwortenSubquestions) {
                if (asq.getSubQuestion().getName().equals(sq.getName())) {
                    asq.setSubQuestion(sq);
                    return asq;
                }
            }
        }
        antwortenSubquestions.clear();
        TestAnswerSubQuestion asq = new TestAnswerSubQuestion(0, 0, sq, this);
        antwortenSubquestions.add(asq);
        return asq;
    }

    public void setAntwortenSubquestions(List<TestAnswerSubQuestion> antwortenSubquestions) {
        this.antwortenSubquestions = antwortenSubquestions;
    }

    /**
     * Sets the changed state for the parent of this object.
     * @see #testDetail
     * @param changed New changed state.
     */
    public void setChanged(boolean changed) {
        // testDetail must not be null.
        testDetail.setChanged(changed);
    }

}
