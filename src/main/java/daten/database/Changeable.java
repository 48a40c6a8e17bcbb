/*
 * Single-method contract for objects that can be marked as changed.
 */
package daten.database;

public interface Changeable {

	public void setChanged();
	
}
