package daten.database;

/**
 * Unit of an image width: percent of the available width or pixels.
 */
public enum Breite {
	Prozent, Pixel
}
