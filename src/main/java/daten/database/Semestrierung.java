package daten.database;

/**
 * Semester division of a class or school. Stored as the ordinal (Schule, Klasse, Note), so the
 * order of the constants must stay.
 */
public enum Semestrierung {
	NichtSemestriert, GanzesJahr, wechselnd, Wintersemester, Sommersemester, AktuellesSemester;

	public boolean isWinter() {
		return this == Wintersemester;
	}

	public boolean isSommer() {
		return this == Sommersemester;
	}

	public boolean isGanzesJahr() {
		return this == GanzesJahr;
	}

	// ein einzelnes Semester
	public boolean isSem() {
		return isWinter() || isSommer();
	}

	// Nummer des Semesters wie bei Lehrinhalt und Deskriptor: 1 Winter, 2 Sommer, sonst 0
	public int getNr() {
		return isWinter() ? 1 : isSommer() ? 2 : 0;
	}
}
