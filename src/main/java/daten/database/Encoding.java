package daten.database;

/**
 * Zeichensatz einer importierten oder exportierten Datei (Import.getReader).
 */
public enum Encoding {
	nicht_gesetzt, ISO, UTF8, UTF16
}
