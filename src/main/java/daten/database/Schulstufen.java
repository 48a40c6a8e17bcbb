package daten.database;

/**
 * Jahrgänge eines Lehrplans; die Ordnungszahl plus die Einstellung startSchulstufe ergibt die
 * Schulstufe (der erste Jahrgang ist Schulstufe 9).
 */
public enum Schulstufen {
	Jahrgang1, Jahrgang2, Jahrgang3, Jahrgang4, Jahrgang5
}
