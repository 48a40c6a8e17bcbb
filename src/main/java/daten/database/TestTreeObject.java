/*
 * Common view of test tree nodes: user path, name and id.
 */
package daten.database;

public interface TestTreeObject {
	
	public String getPath(User u);
	String getName();	
	int getId();

}
