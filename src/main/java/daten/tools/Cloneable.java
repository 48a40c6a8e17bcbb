/*
 * Declares a clone method that returns this interface's own type.
 */
package daten.tools;

public interface Cloneable {
	public Cloneable clone ();
}
