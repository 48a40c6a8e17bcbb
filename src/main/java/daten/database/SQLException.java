/*
 * Error type for database work that carries either a numeric code or a free-text message. Each
 * code constant is also the index of its text in msg, and getFehler reads that text. For example,
 * CannotLock is 11, so getFehler returns msg[11], the table-lock message. Neither constructor
 * passes text on to Exception, so the texts are reached only through getFehler and
 * getFehlermeldung.
 */
package daten.database;

public class SQLException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final int ImgConflict = 1;
	public static final int ImgError = 2;
	public static final int QuestConflict = 3;
	public static final int RevError = 4;
	public static final int IdError = 5;
	public static final int reload = 6;
	public static final int NoDriverFound = 7;
	public static final int NoConnection = 8;
	public static final int ClassNotFit = 9;
	public static final int NonInsert = 10;
	public static final int CannotLock = 11;
	public static final int NoItemFound = 12;
	public static final int NoSqlSupport = 13;
	public static final int MissingDatabaseInit = 14;
	public static final int Kat_NoUserRight = 15;
	
	public static final int Kat_DoesNotExist = 16;
	public static final int Kat_NotEmpty = 17;
	public static final int Kat_NotFree = 18;
	public static final int Quest_versionConflict = 19;
	public static final int Quest_NoUserRight = 20;
	public static final int ConnectionError = 21;
	/**
	 * Entry 0 belongs to no named code, and entries 1 to 21 follow the constants in order, so a
	 * new code needs its text appended at the matching index.
	 */
	public static String[] msg = {
			"",
			"Bild kann nicht synchronisert werden!\\nDie Daten wurden gleichzeitig auf mehreren Rechner geändert",
			"Fehler beim Laden des Bildes",
			"Die Frage kann nicht synchronisert werden, weil die Daten gleichzeitig auf mehreren Rechner geändert wurden",
			"Aufgrund der Revisionsnummern sollte nichts geändert worden sein!",
			"Beim Image ist keine positive ID verfügbar",
			"Neuladen notwendig",
			"Kein MySQL Treiber gefunden",
			"Keine Datenbankverbindung möglich",
			"Klasse passt nicht zusammen",
			"Kein Datensatz wurde hinzugefügt",
			"Tabelle kann nicht gesperrt werden",
			"Kein Eintrag konnte gefunden werden",
			"SQL-Unterstützung ist nicht aktiviert",
			"Datenbank wurde noch nicht initialisiert!",
			"Sie haben nicht die Rechte, um diese Kategorie einzufügen oder zu verändern",
			"Diese Kategorie existiert nicht am Server",
			"Diese Kategorie ist nicht leer",
			"Diese Kategoriebezeichnung existiert bereits",
			"Versionskonflikt beim Synchronisieren der Frage",
			"Sie haben keine Berechtigung zum Ändern der Frage",
			"Datenbankverbindung wurde unterbrochen. Die Datenbankverbindung muss neu initialisiert werden"
	}; 
	private int nr;
	private String fehlermeldung;
	
	public SQLException(int nr) { this.nr=nr; }
	
	/**
	 * Here nr stays 0, so getFehler gives entry 0 and the message is only in getFehlermeldung.
	 */
	public SQLException(String fehlermeldung) { this.fehlermeldung=fehlermeldung; }
	
	public int getErrNr() { return nr; }
	
	/**
	 * A code outside 0 to 21 throws ArrayIndexOutOfBoundsException.
	 */
	public String getFehler() {	return msg[nr]; }
	
	public String getFehlermeldung() { return fehlermeldung; }
	
}
