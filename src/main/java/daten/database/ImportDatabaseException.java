/*
 * Reports database and import failures by an integer code from 1 to 20, defined as public
 * constants. The constructor stores the code, and getFehler returns the matching German text from
 * the static msg array, where each text's index equals its code. A new code needs both a constant
 * and a message at the same index.
 */
package daten.database;

public class ImportDatabaseException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Each value is the index of its message in msg, so the numbering must stay contiguous with
     * the array.
     */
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


    /*
     * Klassenelemente
     */
    public static String[] msg  = {
        "",                                                         // 0
        "Bild kann nicht synchronisert werden!\\nDie Daten wurden gleichzeitig auf mehreren Rechner geändert",
        "Fehler beim Laden des Bildes",
        "Die Frage kann nicht synchronisert werden, weil die Daten gleichzeitig auf mehreren Rechner geändert wurden",
        "Aufgrund der Revisionsnummern sollte nichts geändert worden sein!",
        "Beim Image ist keine positive ID verfügbar",                // 5
        "Neuladen notwendig",
        "Kein MySQL Treiber gefunden",
        "Keine Datenbankverbindung möglich",
        "Klasse passt nicht zusammen",
        "Kein Datensatz wurde hinzugefügt",                          // 10
        "Tabelle kann nicht gesperrt werden",
        "Kein Eintrag konnte gefunden werden",
        "SQL-Unterstützung ist nicht aktiviert",
        "Datenbank wurde noch nicht initialisiert!",                 // 14
        "Sie haben nicht die Rechte, um diese Kategorie einzufügen oder zu verändern", // 15
        "Diese Kategorie existiert nicht am Server",                 // 16
        "Diese Kategorie ist nicht leer",                            // 17
        "Diese Kategoriebezeichnung existiert bereits",              // 18
        "Versionskonflikt beim Synchronisieren der Frage",           // 19
        "Sie haben keine Berechtigung zum Ändern der Frage",         // 20
    };

    /**
     * The code is fixed at construction and has no setter.
     */
    private int nr;

    /*
    * Klassenmethoden
    */
    // Konstruktor
    public ImportDatabaseException(int nr) {
        this.nr = nr;
    }

    /**
     * Returns the raw code so callers can compare it with the constants above.
     */
    public int getErrNr() {
        return nr;
    }

    /**
     * Index 0 gives ""; a code outside 0 to 20 throws ArrayIndexOutOfBoundsException instead of
     * returning a message.
     */
    public String getFehler() {
        return msg[nr];
    }

}
