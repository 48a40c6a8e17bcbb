/*
 * Validates a BewertungConfiguration before grading and throws KonfigurationValidationException at
 * the first rule it finds broken, so later rules are only reached once earlier ones pass. General
 * lists and keywords are checked first, then the documentation and naming sub-configurations. The
 * settings for the dynamic check are examined only when that check is activated. The list of check
 * methods and their test sets is validated in every case, because that block sits outside the
 * activation branch.
 */
package plugins.codecheck.konfiguration;

import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.beanutils.ConvertUtils;

import plugins.codecheck.exceptions.KonfigurationValidationException;

/**
 * Prüft ob die Konfigurationsdatei korrekte Regeln definiert, und ob ein reibungsloser Ablauf
 * gewährleistet ist.
 *
 */
public class BewerterInputValidierung {
	
	/**
	 * Prüft die übergebenen Konfigurationen
	 * 
	 * @param bewertungConf
	 *            die Konfiguration für die Prüfung
	 * @throws KonfigurationValidationException
	 *             falls die Konfiguration ungültig ist
	 */
	public static void validateConfiguration(BewertungConfiguration bewertungConf)
			throws KonfigurationValidationException {

		// Index into a test set's values, reset for each test set so that it pairs the n-th
		// parameter type with the n-th value.
		int i;

		// allgemeine Einstellungen
		if (bewertungConf.getImports() == null)
			throw new KonfigurationValidationException("Die Import-Liste wurde nicht initialisiert.");
		if (bewertungConf.getKeywords() == null)
			throw new KonfigurationValidationException("Die Schlüsselwort-Liste wurde nicht initialisiert.");
		else {
			// Each keyword needs an expression that compiles as a regex and a non-null Art; the
			// Art check only runs after the expression has compiled.
			for (Schluesselwort sw : bewertungConf.getKeywords()) {
				if (sw.getAusdruck() == null)
					throw new KonfigurationValidationException("Manche Schlüsselwörter enthalten nicht initialisierte Ausdrücke.");
				else
					try {
						Pattern.compile(sw.getAusdruck());
					} catch (final PatternSyntaxException e) {
								throw new KonfigurationValidationException(sw.getAusdruck() + " ist kein gültiger Regex-Ausdruck");						
					}
				if (sw.getArt() == null)
					throw new KonfigurationValidationException("Die Art des Schlüsselwortes " + sw.getAusdruck()
							+ " wurde nicht korrekt initialisiert.");
			}
		}

		// Dokumentation
		if (bewertungConf.getDokumentationConfig() == null)
			throw new KonfigurationValidationException(
					"Die Konfiguration für die Dokumentation wurde nicht initialisiert.");

		// Namens-Konventionen
		if (bewertungConf.getNameConvConfiguration() == null)
			throw new KonfigurationValidationException(
					"Die Konfiguration für die Naming-Conventions wurde nicht initialisiert.");

		// dynamische Prüfung
		if (bewertungConf.isDynamicCodecheckActivated()) {
			// A null or empty Mustercode is rejected alike.
			if (bewertungConf.getMustercode() == null || bewertungConf.getMustercode().length() == 0)
				throw new KonfigurationValidationException(
						"Bei aktivierter dynamischer Codeprüfung muss ein Mustercode gegeben sein.");
			if (bewertungConf.getDynamicCheckType() == null)
				throw new KonfigurationValidationException(
						"Der Checktyp der dynamischen Codeprüfung wurde nicht korrekt initialisiert.");
			// Zero points pass here, unlike regex results and check methods, which need strictly
			// positive points.
			if (bewertungConf.getDynamicCheckPunkte() < 0)
				throw new KonfigurationValidationException(
						"Die Punkte für die dynamische Codeprüfung dürfen keinen negativen Wert annehmen.");
			if (bewertungConf.getDynamicCheckEingabewerte() == null)
				throw new KonfigurationValidationException(
						"Die Liste für die Eingabewerte für die dynamische Codeprüfung wurde nicht initialisiert.");
			else {
				for (String var : bewertungConf.getDynamicCheckEingabewerte()) {
					// An empty array passes, but any null or "" entry fails.
					if (var == null || var.equals(""))
						throw new KonfigurationValidationException(
								"Es wurden nicht alle Eingabewerte korrekt gesetzt.");
				}
			}		
			// Regex results are required only for a non-exact result that will actually be scored.
			// For INTERNE_VARIABLEN that means points above 0; for any other type it means at
			// least one test set, e.g. SYSTEM_INPUT with two test sets and ergebnisExakt false.
			// The following else belongs to the inner if.
			if (!bewertungConf.isErgebnisExakt() && ((bewertungConf.getDynamicCheckType() == BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN && bewertungConf.getDynamicCheckPunkte() > 0) ||
				   (bewertungConf.getDynamicCheckType() != BewertungConfiguration.DynamicCheckType.INTERNE_VARIABLEN && bewertungConf.getDynamicCheckTestsets().size() > 0)))	
			if (bewertungConf.getRegexErgebnisse() == null || bewertungConf.getRegexErgebnisse().size() == 0)
				throw new KonfigurationValidationException("Die Liste mit den Regex-Ergebniswerten wurde nicht initialisiert oder"
						+ "enthält keine Elemente."); 
			else {
				for (RegexTeilergebnis regex : bewertungConf.getRegexErgebnisse()) {
					if (regex.getRegex() == null)
						throw new KonfigurationValidationException("Manche Regex-Ergebnisse enthalten nicht initialisierte Ausdrücke.");
					try {
						Pattern.compile(regex.getRegex());
					} catch (final PatternSyntaxException e) {
						throw new KonfigurationValidationException(regex.getRegex()
								+ " ist kein gültiger Regex-Ausdruck.");
					}
					// Each regex result must award at least 1 point.
					if (regex.getPunkte() <= 0)
						throw new KonfigurationValidationException(
								"Die Punkte für den Regex-Ausdruck " + regex.getRegex() + " müssen einen positiven Wert annehmen.");
				}
			}
		}
		// Runs whether or not the dynamic check is activated.
		if (bewertungConf.getDynamicCheckMethoden() == null)
			throw new KonfigurationValidationException("Die Liste der dynamischen Check-Methoden wurde nicht initialisiert.");
		else {
			for (CheckMethode met : bewertungConf.getDynamicCheckMethoden()) {
				if (met.getName() == null || met.getName().length() == 0)
					throw new KonfigurationValidationException("Eine Methode zum Check enthält keinen Namen.");
				if (met.getPunkte() <= 0)
					throw new KonfigurationValidationException("Die Methode " + met.getName()
							+ " enthält keinen positiven Wert für die Punkte.");
				if (met.getParameter() == null)
					throw new KonfigurationValidationException("Die Liste der Parameter der Methode " + met.getName()
							+ " wurde nicht initialisiert.");
				if (met.getTestSets() == null)
					throw new KonfigurationValidationException("Die Liste der Testwerte der Methode " + met.getName()
							+ " wurde nicht initialisiert.");
				else {
					Class<?>[] paramTypes = null;
					try {
						// Resolves the parameter type names into classes; a name that cannot be
						// resolved surfaces as a validation error that carries the method name.
						paramTypes = met.getParameterTypes();
					} catch (ClassNotFoundException e) {
						throw new KonfigurationValidationException("Fehler in Methode " + met.getName() + e.getMessage());
					}
					for (TestSet testSet : met.getTestSets()) {
						if (testSet.getTestwerte() == null) {
							throw new KonfigurationValidationException("Die Liste der Testwerte eines Testsets wurde nicht initialisiert.");
						}


						{
							i = 0;
							if (paramTypes != null) {
								// Only as many values are checked as there are parameter types, so
								// extra test values are never converted.
								for (Class<?> c : paramTypes) {
									try {
										// Whatever this throws is rethrown as a validation error.
										// If the set has fewer values than parameters, get(i)
										// throws, and the message shows null as the value: for
										// example, types [int, String] with values ["5"] fail at i
										// = 1.
										ConvertUtils.convert(testSet.getTestwerte().get(i), c);	
									} catch (final Throwable e) {
										throw new KonfigurationValidationException("Der Testwert "
												+ (i < testSet.getTestwerte().size() ? testSet.getTestwerte().get(i) : null) + " der Methode " + met.getName()
												+ " konnte nicht konvertiert werden");
									}
									// Advances the value index together with the parameter type.
									i++;
								}
							}
						}
					}
				}
			}
		}
	}
}
