/*
 * Grades a learner's submitted source code for the code-check question type and renders the grade
 * as nested HTML. score parses the stored JSON configuration into a BewertungConfiguration and
 * adds the tolerance, the question's variables and the input values v1, v2, and so on. It then
 * picks a language-specific Bewerter, which only exists for "java", and scales that evaluator's
 * points to the question's grade. The result is wrapped in a ScoreInfo whose HTML comes from the
 * recursive createHTMLRating. If any step throws, a placeholder Bewertung worth 0 points is kept
 * and the exception message replaces its reason.
 */
package plugins.codecheck;

import com.fasterxml.jackson.databind.ObjectMapper;

import daten.database.Answer;
import daten.database.Question;
import daten.database.Score;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcToleranz;
import daten.math.einheiten.ZielEinheit;
import daten.moodle.ScoreInfo;
import daten.plugins.QuestionPluginJSF;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import plugins.codecheck.bewertungSprachen.Bewerter;
import plugins.codecheck.bewertungSprachen.Bewertung;
import plugins.codecheck.bewertungSprachen.JavaBewerter;
import plugins.codecheck.exceptions.KonfigurationValidationException;
import plugins.codecheck.konfiguration.BewertungConfiguration;

public class CodeCheck extends QuestionPluginJSF {
	/**
	 * Initialisiert das Code-Check Pluginloader
	 */
	public CodeCheck(String name, String params) {
		super(name, params);

	}
	/**
	 * Name und Reference Handler für Send-Button setzten
	 */
	@Override
	public void setHandlerNameInput() {
		super.setHandlerNameInput("code");
	}
	
	/**
	 * Ressource für Input und Output setzen 
	 */
	@Override
	public void setRessourceInput() {
		setJsfRessourceInput("codecheck/codecheck.xhtml");
		setJsfRessourceResult("codecheck/codecheck_out.xhtml");
	}
	
	/**
	 * Name und Reference Handler für Config-Dialog setzten
	 */
	@Override
	public void setHandlerNameConfigDialog() {
		super.setHandlerNameConfigDialog("confCode");
	}
	
	/**
	 * Ressource für Config-Dialog setzen 
	 */
	@Override
	public void setJsfRessourceConfigDialog() {
		setJsfRessourceConfigDialog("codecheck/confCode.xhtml");
	}
	
	/**
	 * Liest Lösungsreferenz aus anhand des JSON-Parameters config. 
	 * Übergibt ausgelesene Werte an Bewerter für Vergleich 
	 */
	@Override
	public ScoreInfo score(String antwort, CalcToleranz toleranz, Answer answer, double grade) {
		//Score-Platzhalter für Fehler bei Berechnung und Auswertung
		List<String> begruendung = new ArrayList<String>();
		// This placeholder reason is what the learner sees if an exception is thrown before the
		// evaluator's result replaces bewertung.
		begruendung.add("Konnte Ergebnis nicht berechnen");
		Bewertung bewertung = new Bewertung("Gesamtbewertung", 0, begruendung, grade);
		Score finalScore = null;
	
		try {
			//Einlesen der Konfigurationsvariablen
			ObjectMapper mapper = new ObjectMapper();
			// The stored config goes through ConfCodeHandler.reQuoteJSON before Jackson parses it,
			// just as CodeHandler.setPluginDef does.
			String configurationJSON = ConfCodeHandler.reQuoteJSON(this.config);
			BewertungConfiguration bewertungConf = mapper.readValue(configurationJSON, BewertungConfiguration.class);
			bewertungConf.setToleranz(toleranz);
			// The variables come from the answer's grandparent, so the answer must be attached to
			// that hierarchy; a failure here ends in the generic catch below.
			VarHash vars = answer.getParent().getParent().getVars();
			bewertungConf.setVars(vars);
			
			// Einladen der Input-Variablen v1, v2, ... in den Array inputVariablen
			ArrayList<String> inputVariablenList = new ArrayList<String>();
			boolean otherVar = true;
			int i = 1;
			// Collection stops at the first missing name, so with v1, v2 and v4 defined only v1
			// and v2 are passed on.
			while (otherVar) {
				String var = "v" + i;
				CalcErgebnis newVar = vars.getErgebnis(var);
				if (newVar == null) {
					otherVar = false;
				} else {
					inputVariablenList.add(newVar.toStringUnquoted());
				}
				i++;
			}
			String[] inputVariablen = new String[inputVariablenList.size()];
			int count = 0;
			for(String var : inputVariablenList) {
				inputVariablen[count] = var;
				count++;
			}
			bewertungConf.setDynamicCheckEingabewerte(inputVariablen);	
			
			// Identifiziert Sprachspezifischen Bewerter und übergibt diesen die einzelnen Lösungen für die Bewertung 
			bewertungConf.setScore(true);
			Bewerter bewerter = null;
			
			// A null language is mapped to "" because switching on a null String throws a
			// NullPointerException; any value other than "java" leaves bewerter null.
			switch ((bewertungConf.getSprache() == null ? "" : bewertungConf.getSprache())) {
				case "java" :
					bewerter  = new JavaBewerter(); 
					break;
			}
			// An unsupported language is treated as a configuration error, which the first catch
			// turns into ANGABEFEHLER_EH.
			if (bewerter == null)
				throw new KonfigurationValidationException("Sprache nicht unterstützt: " + bewertungConf.getSprache());
			bewertung = bewerter.macheBewertung(antwort, bewertungConf);
			
			// Score auf Vorgabe normalisieren
				double ergebnis = bewertung.getErgebnis();
				// Zero attainable points cannot be scaled without dividing by zero, so the result
				// is forced to 0 and flagged as a configuration error.
				if(bewertung.getGesamtpunkte()==0){
					bewertung.setErgebnis(0);
					finalScore=Score.ANGABEFEHLER_EH;
				}
				else{
					// Scaling example: 6 of 8 raw points with grade 2 gives 2 * (6 / 8) = 1.5.
					bewertung.setErgebnis(grade*(ergebnis/bewertung.getGesamtpunkte()));
				}
				
				// After this, both result and total are on the grade's scale, which is what
				// scoreOK compares.
				bewertung.setGesamtpunkte(grade);
			
		} 
		catch (KonfigurationValidationException e) {
			finalScore=Score.ANGABEFEHLER_EH;
			bewertung.getBegruendung().clear();
			bewertung.getBegruendung().add(e.getMessage());
		} 
		catch (Exception e) {
			// finalScore stays null here, so scoreOK judges the placeholder: with 0 points against
			// a positive grade it yields FALSCH. A null message is stored as a null reason and
			// rendered as "null".
			String msg = e.getMessage();
			bewertung.getBegruendung().clear();
			bewertung.getBegruendung().add(msg);
		}
		
		// Only runs when neither the zero-points branch nor the configuration-error catch has
		// already chosen a score.
		if(finalScore==null) finalScore = scoreOK(bewertung, grade);
		ScoreInfo si = new ScoreInfo(new CalcString(antwort), new ZielEinheit(), bewertung.getErgebnis(), grade, finalScore);
		si.setHtmlScoreInfo(createHTMLRating(bewertung, 0));
		return si;
	}
	
	
	/**
	 * An exact match gives OK, at least half gives TEILWEISE_OK, and anything else gives FALSCH;
	 * with grade 2, a result of 2 is OK, 1 is TEILWEISE_OK and 0.9 is FALSCH.
	 */
	private Score scoreOK(Bewertung bewertung,double grade) {
		if(bewertung.getErgebnis() == bewertung.getGesamtpunkte()) return Score.OK;
		else if((bewertung.getErgebnis() < bewertung.getGesamtpunkte()) && (bewertung.getErgebnis() >= bewertung.getGesamtpunkte()/2))  return Score.TEILWEISE_OK;
		else return Score.FALSCH;
	}
	@Override
	public void generateDatasets(Question q) {
		
	}


	@Override
	public String getAngabe(String params) {
		return null;
	}

	
	@Override
	public String getHTML(String params, Question q) {
		return null;
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		return null;
	}

	@Override
	public String getMaxima(String params, Question q) {
		return null;
	}
	
	@Override
	public Vector<String> getVars() {
		return null;
	}

	@Override
	public void paint(Graphics2D g) {

	}
	
	@Override
	public void parseDrawParams(String params, Question q) {

	}
	
	/**
	 * Each nesting level is indented by another 25 px, and sub-ratings follow their parent's div
	 * recursively rather than inside it.
	 */
	private String createHTMLRating(Bewertung bewertung, int ebene){
		
		
		String output = "";
		output += "<div style=\"margin-left:" + (ebene*25) +  "px;\">" ; 
		if (ebene == 0) {
			// The root's own values were rescaled to the grade in score, so the raw points are
			// recovered by summing its direct children; this prints, for example,
			// "Gesamtbewertung: 6.0/8.0 --> 1.5/2.0".
			double ges = 0;
			double erg = 0;
				for(Bewertung bew : bewertung.getSubbewertungen()) {
					ges += bew.getGesamtpunkte();
					erg += bew.getErgebnis();
				}
			output += escapeHtml(bewertung.getName())+ ": " + erg + "/" + ges + " --> " + bewertung.getErgebnis() + "/" + bewertung.getGesamtpunkte();
		}
		else {
			output += escapeHtml(bewertung.getName())+ ": " + bewertung.getErgebnis() + "/" + bewertung.getGesamtpunkte();
		}
		
		// Reasons are printed only for leaves; a node with sub-ratings shows only its points.
		if (bewertung.getSubbewertungen() == null || bewertung.getSubbewertungen().isEmpty()) {
			output += ": ";
			for (String begruendung : bewertung.getBegruendung()) {
				output += escapeHtml(begruendung);
				output += " ";
			}
		}
		output += "</div>";
		for (Bewertung subbewertung : bewertung.getSubbewertungen()) {
			output += createHTMLRating(subbewertung, ebene +1);
		}
		return output;
		
		
	}
	/**
	 * Names and reasons are escaped before they go into the HTML; null becomes the text "null",
	 * the same as plain string concatenation would give.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "null";
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Plain-text counterpart of createHTMLRating: one tab per level, a newline before each child,
	 * no escaping and no raw-point sum at the root.
	 */
	public static String createTextualRating(Bewertung bewertung, int ebene){
		
		
		String output = "";
		String tab = "\t";
		for (int i = 0; i < ebene; i++) {
			output += tab;
		}
		output += bewertung.getName()+ ": " + bewertung.getErgebnis() + "/" + bewertung.getGesamtpunkte();
		if (bewertung.getSubbewertungen() == null || bewertung.getSubbewertungen().isEmpty()) {
			output += ": ";
			for (String begruendung : bewertung.getBegruendung()) {
				output += begruendung;
				output += " ";
			}
		}
		for (Bewertung subbewertung : bewertung.getSubbewertungen()) {
			output += "\n";
			output += createTextualRating(subbewertung, ebene +1);
		}
		return output;
		
		
	}
}
