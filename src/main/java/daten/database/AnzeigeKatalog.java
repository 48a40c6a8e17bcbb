package daten.database;

/**
 * Überschrift der Spalten einer Klassenbeurteilung im Katalog und im Export: Abkürzung, Kürzel
 * K1, K2, ... mit Legende oder voller Name. Als Ordinalzahl gespeichert (BeurteilungsConfig).
 */
public enum AnzeigeKatalog {
	Abkuerzung, Kreisdarstellung, Voller_Titel
}
