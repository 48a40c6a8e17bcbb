package plugins.codecheck.bewertungSprachen;

import plugins.codecheck.exceptions.KonfigurationValidationException;
import plugins.codecheck.konfiguration.BewertungConfiguration;

/**
 * InterfaceCodeBewerter für Programmierspracheabhängig bewertungsklassen
 */
public interface Bewerter {
	/**
	 * Bewertet die Eingabe des Lernenden und liefert ein Bewertungsobjekt zurück.
	 * @param code - Mit sprachspezifische Wert (e.g Java-Quellcode)
	 * @param config - Konfiguration
	 * @return Bewertungsergebnis
	 * @throws KonfigurationValidationException
	 */
	Bewertung macheBewertung(String code, BewertungConfiguration config) throws KonfigurationValidationException;

	/**
	 * Prüft ob der Musterlösung die Syntaktischen und Datenflussbedingungen entspricht
	 * @param config - Konfiguration
	 * @return Bewertungsergebnis
	 * @throws KonfigurationValidationException
	 */
	Bewertung testMustercode(BewertungConfiguration config) throws KonfigurationValidationException;
}
