/*
 * Gap-text answer modes, identified by ordinal and shown with underscores replaced by spaces.
 */
package daten.database;

public enum LueckentextMode implements Selectable{MultipleChoice,SingleChoice,Texteingabe,DragAndDrop;
	public String getText() {
		return toString().replaceAll("_", " ");
	}
	public int getId() {
		return ordinal();
	}
}
