/*
 * Persistent record of one student's result on one sub-question inside a TestAntwort: the points
 * available (soll), the points awarded (ist), the score, score text and raw answer. The
 * constructor and the soll/ist setters round to two decimals. The setters mark the parent answer
 * changed only when the rounded value differs according to CalcErgebnis.equals. clone and copy
 * duplicate the scoring fields into a fresh instance. Identity is by id once one is assigned, and
 * by object identity before that.
 */
package daten.database;

import daten.math.calculate.CalcErgebnis;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Model for a detailed answer by the students and help for the teacher when correcting a test test.
 */
@Entity
@Table(name = "testAnswerSubQuestion")
@NamedQuery(name = "TestAnswerSubQuestion.findAll", query = "SELECT t FROM TestAnswerSubQuestion t")
public class TestAnswerSubQuestion implements Serializable {
    /**
     * Version number for serialization.
     */
    private static final long serialVersionUID = -8988283725294992172L;
    
    /**
     * Zero means not yet persisted; equals and hashCode switch behaviour on this.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;
    
    @ManyToOne
    @JoinColumn(name = "idTestAntwort")
    private TestAntwort parent;
    
    @ManyToOne
    @JoinColumn(name = "idSubQuestion")
    private SubQuestion subQuestion;
    
    /**
     * Points available for the sub-question, rounded to two decimals;
     * TestAntwort.recalcPointsSubquestions sums ist, not soll.
     */
    private Double soll;
    
    private Double ist;
    
    private Double origIst;
    
    private Score scored = null;

    @Lob
    private String scoreText = "";
    
    private String scoreInfo = "";
    
    private int scoreAnzahl = 0;
    
    /**
     * Set to true by setIstInp, and only when the entered value actually changes ist.
     */
    private boolean lehrerScored = false;
    
    @Lob
    private String answer;

    public TestAnswerSubQuestion() {
    }
    
    /**
     * sq must be non-null because score and score text are read from it. Rounding example: soll
     * 2.345 becomes Math.round(234.5)=235, then 2.35; ist 1/3 becomes 0.33.
     */
    public TestAnswerSubQuestion(double soll, double ist, SubQuestion sq, TestAntwort parent) {
        this.soll = Math.round(soll*100.)/100.;
        this.ist = Math.round(ist*100.)/100.;
        this.scored = sq.getScored();
        this.scoreText = sq.getScoreText();
        subQuestion = sq;
        this.parent = parent;
    }
    
    /**
     * copy leaves id, lehrerScored and answer at their defaults, so the clone starts with
     * lehrerScored false and answer null unless cloneIDs restores the id.
     */
    public TestAnswerSubQuestion clone(SubQuestion sq, boolean cloneIDs) {
        TestAnswerSubQuestion ret = copy(this, new TestAnswerSubQuestion());
        // Replaces the subQuestion reference that copy took from the source.
        ret.subQuestion = sq;
        if (cloneIDs) {
            ret.id = id;
        }
        return ret;
    }
    
    /**
     * Assigns field by field and returns dest; parent, subQuestion and scored end up as the same
     * references as in source.
     */
    public static TestAnswerSubQuestion copy(TestAnswerSubQuestion source, TestAnswerSubQuestion dest) {
        dest.ist = source.ist;
        dest.origIst = source.origIst;
        dest.parent = source.parent;
        dest.scoreAnzahl = source.scoreAnzahl;
        dest.scored = source.scored;
        dest.scoreInfo = source.scoreInfo;
        dest.scoreText = source.scoreText;
        dest.soll = source.soll;
        dest.subQuestion = source.subQuestion;
        return dest;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TestAnswerSubQuestion other = (TestAnswerSubQuestion) obj;
        // If the other object is unsaved, only the same instance is equal. Otherwise ids are
        // compared, so an unsaved this never equals a saved other.
        if (other.id == 0) {
            return super.equals(obj);
        } else {
            return other.getId() == this.id;
        }
    }

    @Override
    public int hashCode() {
        // Mirrors equals: unsaved objects hash by identity and saved ones by id, which keeps equal
        // objects on equal hashes.
        if (this.id == 0) {
            return super.hashCode();
        }
        return Objects.hash(this.id);
    }
    
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TestAntwort getParent() {
        return parent;
    }

    public void setParent(TestAntwort parent) {
        this.parent = parent;
    }
    
    public Double getSoll() {
        return soll;
    }

    public void setSoll(Double soll) {
        // Needs a non-null argument for unboxing and a non-null parent when the value changes.
        // Rounding first means a new value of 3.004 against a stored 3.0 counts as unchanged.
        soll = Math.round(soll*100.)/100.;
            if (!CalcErgebnis.equals(soll, this.soll)) {
            this.soll = soll;
            parent.setChanged(true);
        }
    }

    public Double getIst() {
        return ist;
    }

    public void setIst(Double ist) {
        ist = Math.round(ist*100.)/100.;
            if (!CalcErgebnis.equals(ist, this.ist)) {
            this.ist = ist;
            parent.setChanged(true);
        }
    }
    
    /**
     * Same rounding and change check as setIst, but also records that the teacher set the value.
     */
    public void setIstInp(Double ist) {
        ist = Math.round(ist*100.)/100.;
            if (!CalcErgebnis.equals(ist, this.ist)) {
            this.ist = ist;
            parent.setChanged(true);
            lehrerScored = true;
        }
    }
    
    /**
     * Returns the same ist as getIst so that setIstInp has a matching getter.
     */
    public Double getIstInp() {
        return ist;
    }

    public SubQuestion getSubQuestion() {
        return subQuestion;
    }

    public void setSubQuestion(SubQuestion subQuestion) {
        this.subQuestion = subQuestion;
    }
    
    public Score getScored() {
        return scored;
    }

    public void setScored(Score scored) {
        this.scored = scored;
    }

    public String getScoreText() {
        return scoreText;
    }

    public void setScoreText(String scoreText) {
        this.scoreText = scoreText;
    }

    public int getScoreAnzahl() {
        return scoreAnzahl;
    }

    public void setScoreAnzahl(int scoreAnzahl) {
        this.scoreAnzahl = scoreAnzahl;
    }
    
    public String getScoreInfo() {
        return scoreInfo;
    }

    public void setScoreInfo(String scoreInfo) {
        this.scoreInfo = scoreInfo;
    }

    public Double getOrigIst() {
        return origIst;
    }

    public void setOrigIst(Double origIst) {
        this.origIst = origIst;
    }

    public boolean isLehrerScored() {
        return lehrerScored;
    }

    public void setLehrerScored(boolean lehrerScored) {
        this.lehrerScored = lehrerScored;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

}
