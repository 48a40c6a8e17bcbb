package plugins.codecheck.bewertungSprachen.checkModule;

import plugins.codecheck.bewertungSprachen.Bewertung;
import plugins.codecheck.konfiguration.BewertungConfiguration;

/**
 * Klasse, welche dynamische Codeprüfung der spezifischen
 * Programmiersprache durchführt.
 */
public abstract class DynamicCodeChecker {
	
	/**
	 * String, welcher den Programmiercode beinhaltet.
	 */
	protected String programm;
	
	/**
	 * Konfiguration für die dynamische Codeprüfung.
	 */
	protected BewertungConfiguration bewertungConf;
	
	/**
	 * Klassenname des Programms
	 */
	protected String programmName;
	
	/**
	 * Constructor.
	 * @param programm
	 * @param programmName 
	 * @param bewertungConf
	 */
	public DynamicCodeChecker(String programm, String programmName, BewertungConfiguration bewertungConf) {
		this.programm = programm;
		this.programmName = programmName;
		this.bewertungConf = bewertungConf;
	}
	
	/**
	 * Methode zum Durchführen der dynamischen Codeprüfung.
	 * @return {@link Bewertung}, welche die Ergebnisse enthält.
	 */
	public abstract Bewertung macheBewertung();
	
	/**
	 * Methode zum Testen des Mustercodes.
	 * @return {@link Bewertung}, welche die Ergebnisse enthält.
	 */
	public abstract Bewertung testeMustercode();
}
