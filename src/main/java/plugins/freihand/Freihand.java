/*
 * Defines a freehand-drawing question type. Its variable, text, HTML, Maxima and template methods
 * return null, and its drawing and dataset methods do nothing. The plugin's work lies in naming
 * two JSF pages, one for input and one for showing the result, and the handler name "freihand",
 * which FreihandHandler uses as its bean name.
 */
package plugins.freihand;

import daten.database.Question;
import daten.plugins.QuestionPluginJSF;

import java.awt.Graphics2D;
import java.util.Vector;

public class Freihand extends QuestionPluginJSF {

	
	
	// -----------------------------------------------
	//              Abstrakte Methoden
	//------------------------------------------------
	
	@Override
	public Vector<String> getVars() {
		return null;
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
	public String getMaxima(String params, Question q) {
		return null;
	}

	@Override
	public void paint(Graphics2D g) {
	}

	@Override
	public void parseDrawParams(String params, Question q) {
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		return null;
	}

	@Override
	public void generateDatasets(Question q) {
	}
	
	@Override
	public void setRessourceInput() {
		// The input page and the result page are set together, both as paths under the freihand
		// folder.
		setJsfRessourceInput("freihand/freihand.xhtml");
		setJsfRessourceResult("freihand/freihandAnzeige.xhtml");
	}
	
	@Override
	public void setHandlerNameInput() {
		// The string must equal the @Named value on FreihandHandler; changing only one side breaks
		// the link.
		setHandlerNameInput("freihand");      // Anbindung an "FreihandHandler.java"
	}

	public Freihand(String nam, String params) {
		super(nam, params);

	}

}
