package letto.login;

import daten.database.Schule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.persistence.EntityManager;

/**
 * Lizenzschlüssel einer Schule. Ein Schlüssel wird nur angenommen, wenn checkLicence ihn prüfen
 * kann. Diese Anwendung enthält kein Verfahren, das einen Schlüssel bestätigt: jeder Schlüssel
 * wird mit dem Grund im LicenceState abgelehnt.
 */
public class LicenceKey {
	/** Datumsformat der Lizenz- und Abo-Zeichenketten; enthält kein '-', das die Felder trennt */
	public static DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

	/** Ergebnis der Lizenzprüfung; toString nennt den Grund */
	public enum LicenceState {
		OK("Lizenz ist gültig"),
		KeinSchluessel("Es ist kein Lizenzschlüssel eingetragen"),
		NichtPruefbar("Der Lizenzschlüssel kann nicht geprüft werden: kein Prüfverfahren vorhanden");

		private final String text;

		LicenceState(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private String key;

	public LicenceKey(String key) {
		this.key = key == null ? "" : key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Prüft den Schlüssel für Server, Anwendung, Schule und Schulanzahl. Ohne Schlüssel ist das
	 * Ergebnis KeinSchluessel, sonst NichtPruefbar: kein Schlüssel lässt sich hier bestätigen.
	 */
	public static LicenceState checkLicence(String key, String server, String application, Schule schule, int schulAnzahl, EntityManager em) {
		if (key == null || key.trim().isEmpty())
			return LicenceState.KeinSchluessel;
		return LicenceState.NichtPruefbar;
	}
}
