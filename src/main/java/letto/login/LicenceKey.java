package letto.login;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Lizenzschlüssel einer Schule.
 */
public class LicenceKey {
	/** Datumsformat der Lizenz- und Abo-Zeichenketten; enthält kein '-', das die Felder trennt */
	public static DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
}
