package daten.database;

/**
 * Strictness of the scoring of a multiple-choice subquestion. Stored as ordinal.
 */
public enum Schwierigkeit {
	Mild, Normal, Streng
}
