/*
 * Carries the outcome of grading one answer, with per-subquestion results in subInfo. Its static
 * methods turn a Score plus the question's points into an icon name, a German label or a CSS
 * class. All three first reduce the score to a private category via art, so they agree on which
 * scores count as right, partly right, wrong or ungraded.
 */
package daten.moodle;

import java.util.HashMap;

import daten.database.Score;
import daten.database.SubQuestion;
import daten.database.TestAntwort;
import daten.math.calculate.CalcErgebnis;
import daten.math.einheiten.ZielEinheit;

/**
 * Ergebnis einer Beurteilung: die bewertete Antwort, die erreichten und die möglichen Punkte und
 * die Bewertung.
 */
public class ScoreInfo {

	public CalcErgebnis erg;
	public ZielEinheit ze;
	public double punkte;
	public double grade;
	public Score status;
	/** Bewertete Unterfrage; bei der Bewertung einer ganzen Frage die Ergebnisse je Unterfrage */
	public SubQuestion sq;
	/**
	 * Starts empty for every new ScoreInfo; each entry maps a subquestion to its own result.
	 */
	public HashMap<SubQuestion, ScoreInfo> subInfo = new HashMap<>();
	/** Erläuterung der Beurteilung als HTML, von Plugins gesetzt */
	private String htmlScoreInfo = "";

	public ScoreInfo(CalcErgebnis erg, ZielEinheit ze, double punkte, double grade, Score status) {
		this.erg = erg;
		this.ze = ze;
		this.punkte = punkte;
		this.grade = grade;
		this.status = status;
	}

	public String getHtmlScoreInfo() {
		return htmlScoreInfo;
	}

	public void setHtmlScoreInfo(String htmlScoreInfo) {
		this.htmlScoreInfo = htmlScoreInfo;
	}

	private enum ART { KEINE, RICHTIG, TEILWEISE, FALSCH, MEHRFACH_RICHTIG, MEHRFACH_TEILWEISE }

	/** Art der Bewertung; ohne Bewertung oder bei einer Frage ohne Punkte KEINE */
	private static ART art(Score s, double points) {
		// The points check comes first, so a score of OK with 0 or negative points is still KEINE.
		// Any Score not named in the cases below also falls to KEINE.
		if (s == null || points <= 0) return ART.KEINE;
		switch (s) {
		case OK: case OK_Lehrer: return ART.RICHTIG;
		case TEILWEISE_OK: case TEILWEISE_OK_Lehrer: case EINHEITENFEHLER: case EINHEITENFEHLER_Lehrer: return ART.TEILWEISE;
		case FALSCH: case FALSCH_Lehrer: case ANGABEFEHLER_EH: case PARSERFEHLER_SYSTEM: return ART.FALSCH;
		case MEHRFACHANTWORT_OK: case MEHRFACHANTWORT_OK_LEHRER: return ART.MEHRFACH_RICHTIG;
		case MEHRFACHANTWORT_TW_RICHTIG: case MEHRFACHANTWORT_TW_RICHTIG_LEHRER: return ART.MEHRFACH_TEILWEISE;
		default: return ART.KEINE;
		}
	}

	public static String getImageName(Score s, double points) {
		switch (art(s, points)) {
		case RICHTIG: return TestAntwort.OK_Img;
		case TEILWEISE: return TestAntwort.PART_Img;
		case FALSCH: return TestAntwort.FALSE_Img;
		case MEHRFACH_RICHTIG: return TestAntwort.MEHRFACH_OK_Img;
		case MEHRFACH_TEILWEISE: return TestAntwort.MEHRFACH_PART_Img;
		// NO_Img covers a null score, zero points and any unlisted score.
		default: return TestAntwort.NO_Img;
		}
	}

	public static String getBewertungsString(Score s, double points) {
		switch (art(s, points)) {
		case RICHTIG: return "richtig";
		// Within TEILWEISE only the unit-error scores get their own label; TEILWEISE_OK and
		// TEILWEISE_OK_Lehrer read "teilweise richtig".
		case TEILWEISE: return s == Score.EINHEITENFEHLER || s == Score.EINHEITENFEHLER_Lehrer ? "Einheitenfehler" : "teilweise richtig";
		case FALSCH: return "falsch";
		case MEHRFACH_RICHTIG: return "richtig nach mehrfacher Beantwortung";
		case MEHRFACH_TEILWEISE: return "teilweise richtig nach mehrfacher Beantwortung";
		default: return "nicht beurteilt";
		}
	}

	/** CSS-Klasse der Bewertung, wie Answer.getColorClass sie verwendet */
	public static String getColorClassString(Score s, double points) {
		// Repeated answers share the colour of single ones, so MEHRFACH_RICHTIG also gives
		// ergTrue. KEINE gives "", for example Score.OK with 0 points.
		switch (art(s, points)) {
		case RICHTIG: case MEHRFACH_RICHTIG: return "ergTrue";
		case TEILWEISE: case MEHRFACH_TEILWEISE: return "ergPart";
		case FALSCH: return "ergFalse";
		default: return "";
		}
	}
}
