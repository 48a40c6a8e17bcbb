package daten.database;

/**
 * Semester division of a class or school. Stored as the ordinal (Schule, Klasse, Note), so the
 * order of the constants must stay.
 */
public enum Semestrierung {
	NichtSemestriert, GanzesJahr, wechselnd, Wintersemester, Sommersemester, AktuellesSemester
}
