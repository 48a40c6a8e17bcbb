package plugins.template;

import daten.database.Answer;
import daten.database.Question;
import daten.database.Score;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcToleranz;
import daten.math.einheiten.ZielEinheit;
import daten.moodle.ScoreInfo;
import daten.plugins.QuestionPluginJSF;

import java.awt.Graphics2D;
import java.util.Vector;

import letto.components.Msg;

/**
* Template zur Generierung eines Plugins mit Inputfeld und Konfigurationsmöglichkeiten<br>
*
* <p>
* Dieses Plugin implementiert alle Module, die ein Plugin haben kann, und übernimmt selbst<br>
* nicht alle Teile davon! Man sollte auf dieser Basis das Plugin je nach Bedarf anpassen.<br>
*/

public class TemplateInputAndConf extends QuestionPluginJSF
{
	public TemplateInputAndConf(String name, String params) {
		super(name, params);
	}
	
//	****************************************************************
//	 
//		J S F   +   I N P U T   U N D   K O N F I G 
//
//	****************************************************************


	
	/**
	 * Definiert mit welchem InputHandler die Antwort des Nutzers behandelt wird
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void setHandlerNameInput() {super.setHandlerNameInput("inputTemplate");}
	

	/**
	 * Definiert mit welchem ConfigHandler die Konfigurationsangaben behandelt werden
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void setHandlerNameConfigDialog() {super.setHandlerNameConfigDialog("confTemplate");}	
	
	
	/**
	 * Definiert die Ressourcendatei aus der die Darstellung des Inputs kommt
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void setRessourceInput() {setJsfRessourceInput("template/input.xhtml");}

	
	/**
	 * Definiert die Ressourcendatei aus der der Konfigurationsdialog kommt
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void setJsfRessourceConfigDialog() {setJsfRessourceConfigDialog("template/confDial.xhtml");}


	/**
	 * Wertet Antwort des Nutzers auf der Grundlage der Antwortvariablen aus.<br>
	 * 
	 * @param antwort Antwort des Nutzers
	 * @param toleranz Toleranz der Angabe
	 * @param a die Antwort
	 * @param grade gewichtung der Frage
	 * @return ScoreInfo mit vollständiger Beurteilung der Antwort
	 */
	@Override
	public ScoreInfo score(String antwort,CalcToleranz toleranz, Answer a, double grade)
	{
		// Every answer is scored 0.0 with Score.FALSCH and logged as a warning.
		Msg.warn("Beurteilung noch nicht implementiert", antwort);
	
		// The raw answer is kept as a CalcString with an empty target unit.
		return new ScoreInfo(new CalcString(antwort), new ZielEinheit(), 0.0, grade, Score.FALSCH);
	}
	

	
	/**
	 * Erzeugt Datensatz der Frage.<br>
	 *  
	 * @param q die frage
	 */
	@Override
	public void generateDatasets(Question q) {
		
	}

	
	/**
	 * Liefert einen String zurück, der in der Fragestellung dem Nutzer mitgeteilt wird.<br>
	 * 
	 * @param params Parameter für Darstellung der Angabe
	 * @return Darstellung der Angabe
	 */
	@Override
	public String getAngabe(String params) {
		// Returns null, not an empty string as Gsr does when nothing is parsed.
		return null;
	}

	/**
	 * Erzeugt HTML-Text, der im Nutzerbereich eingefügt wird.<br>
	 * 
	 * @param params Parameter für Darstellung der HTML-Parameter
	 * @param q	Frage, in der das Plugin verwendet wird.
	 * @return Darstellung im HTML-Code
	 */
	@Override
	public String getHTML(String params, Question q) {
		// Returns null, so no HTML is inserted.
		return null;
	}

	/**
	 * Liefert Auswahl der Variablen und Namen für Templates im Editor zurück.<br>
	 * 
	 * @return Vector mit Einträgen. Eintrag besteht aus Template, das eingesetzt wird,<br>
	 * Template,Name und Beschreibung.<br>
	 */
	@Override
	public Vector<String[]> getImageTemplates() {
		// Returns null, not an empty Vector, so the editor gets no template list.
		return null;
	}

	/**
	 * Erzeugt Maximaquellcode der Frage.<br> 
	 * 
	 * @param params string mit Angaben
	 * @param q	Frage des Aufrufs
	 */
	@Override
	public String getMaxima(String params, Question q) {
		// Returns null as Maxima code.
		return null;
	}

	/**
	 * Liefert Variablen zurück, die im Plugin vorkommen.<br>
	 * 
	 * @return Vector mit Variablen.
	 */
	@Override
	public Vector<String> getVars() {
		// Returns null, not an empty Vector.
		return null;
	}

	
	
	
	
//	****************************************************************
//	
//		P A I N T
//
//	****************************************************************
	
	/**
	 * Paint-Methode, die Grafik auf <code>Graphics2D g</code> zeichnet.<br> 
	 * 
	 * @param g Objekt, auf dem gezeichnet wird.
	 */
	@Override
	public void paint(Graphics2D g) {
	}
	
	/**
	 * Wertet Parameter für Grafikdarstellung aus.<br> 
	 * 
	 * @param params string mit Angaben
	 * @param q	Frage des Aufrufs
	 */
	@Override
	public void parseDrawParams(String params, Question q) {
	}
	

	

	




}
