/*
 * Checked exception for import failures that carries a numeric error code, an optional info text,
 * and a shared table of German user messages indexed by that code.
 */
package letto.imp;

public class ImportDatabaseException extends Exception {
    private static final long serialVersionUID = 1L;
    // Fehlercodes
    public static final int MissingColumn = 1;
    /**
     * Each code is also the index of its message in msg, so the constants and the array positions
     * must stay aligned when codes are added.
     */
    public static final int EncodingError = 2;
    public static final int EmptyFile = 3;
    public static final int IO_Error = 4;
    public static final int FileNotFound = 5;
    public static final int WrongColumnName = 6;
    public static final int DatabaseUpdateErr = 7;
    public static final int EncodingNotAvailable = 8;

    // Fehlermeldungen
    public static String[] msg = {
            // 0 
            "",
            // 1
            "In diesem Dokument fehlen die geforderten Spalten im CSV-File",
            // 2
            "Falsche Dokument-Codierung: Dieses Format kann nicht gelesen werden. \nWandeln sie das Dokument auf UTF-8 um!",
            // 3
            "Das übergebene Dokument ist leer!",
            // 4
            "Allgemeiner IO-Error",
            // 5
            "Die Datei konnte nicht gefunden werden",
            // 6
            "Der Spaltenname für dieses Objekt existiert nicht",
            // 7
            "Fehler beim Update einer Spalte",
            // 8
            "Die gewählte Codierung ist nicht verfügbar. Bitte wählen Sie eine andere Codierung!" };

    /**
     * Stored without a range check, so a bad code only shows up when getFehler indexes msg.
     */
    private int nr;
    private String info;

    /**
     * Leaves info null, so getInfo returns null for exceptions built this way.
     */
    public ImportDatabaseException(int nr) {
        this.nr = nr;
    }

    public ImportDatabaseException(int nr, String info) {
        this.nr = nr;
        setInfo(info);
    }

    public int getErrNr() {
        return nr;
    }

    public String getFehler() {
        // Indexes msg directly with the code, e.g. EmptyFile (3) returns the empty-document
        // message; a code outside 0..8 throws ArrayIndexOutOfBoundsException.
        return msg[nr];
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

}
