package daten.database;

/**
 * Object that can be picked from a selection list: shown by its text, identified by its id.
 */
public interface Selectable {

	public String getText();

	public int getId();

}
