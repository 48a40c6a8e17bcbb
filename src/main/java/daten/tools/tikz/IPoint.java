/*
 * Holds an integer x,y pair that only the constructor sets.
 */
package daten.tools.tikz;

public class IPoint {
	private int x,y;
	
	public IPoint(int x,int y) {
		this.x=x;
		this.y=y;
	}
}
