package daten.database;

/**
 * Curriculum entries that belong to one school year level (Jahrgang).
 */
public interface DorrezaComp {

	int getJahrgang();
}
