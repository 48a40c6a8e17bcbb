/*
 * Question plugin whose input and result views are the JSF pages uhr/uhr.xhtml and
 * uhr/uhrAnzeige.xhtml, with its input handled by the bean named "uhr". Drawing, HTML, dataset and
 * variable hooks are left empty or return null. Only scoring does real work: it compares the
 * submitted text against the stored answer through the answer's parent question.
 */
package plugins.uhr;

import daten.database.Answer;
import daten.database.Question;
import daten.database.Score;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcToleranz;
import daten.moodle.ScoreInfo;
import daten.plugins.QuestionPluginJSF;

import java.awt.Graphics2D;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

public class Uhr extends QuestionPluginJSF{

	public Uhr(String name,String params) {
		super(name,params);
	}
	@Override
	public void setRessourceInput() {
		setJsfRessourceInput("uhr/uhr.xhtml");
		setJsfRessourceResult("uhr/uhrAnzeige.xhtml");
	}
	
	@Override
	public void setHandlerNameInput() {
		// This name must match the @Named value of the session bean that holds the submitted
		// input.
		this.setHandlerNameInput("uhr");
	}
	@Override
	public void paint(Graphics2D g) {
	}

	@Override
	public void parseDrawParams(String params, Question q) {
	}

	@Override
	public String getHTML(String params, Question q) {
		return null;
	}

	@Override
	public String getMaxima(String params, Question q) {
		return null;
	}

	@Override
	public String getAngabe(String params) {
		return null;
	}

	@Override
	public void generateDatasets(Question q) {
		
	}

	@Override
	public Vector<String> getVars() {
		return null;
	}
	
	@Override
	public Vector<String[]> getImageTemplates() {
		return null;
	}
	@Override
	public ScoreInfo score(String antwort, CalcToleranz toleranz, Answer a, double grade) {
		CalcErgebnis wert=a.getErg();
		// The expected value and unit come from the Answer, and the parent question applies the
		// given tolerance and grade. A null is passed for the fourth argument.
		ScoreInfo erg=a.getParent().scoreAnswer(antwort, wert, a.getEinheit(), null,grade,toleranz);
		//nicht entschiedene Antworten gelten als falsch
		if (erg.status==Score.NichtEntschieden){
			erg.status=Score.FALSCH;
		}
		// The score info shows the HTML-escaped submitted text.
		erg.setHtmlScoreInfo("Wert:"+StringEscapeUtils.escapeHtml(antwort));
		return erg;
	}
	
}
