package daten.database;

/**
 * How the answers of a (sub)question are shuffled; null means not shuffled. Normal, Streng and
 * Mild are the values that older questions stored here before the strictness moved to
 * {@link Schwierigkeit}. Stored as ordinal.
 */
public enum AntwortenMischen {
	Mischen, Mild, Normal, Streng
}
