/*
 * Immutable pair of double values, x and y, passed to painting methods.
 */
package drabevan;

public class PaintParam {

	public final double x;
	public final double y;
	
	public PaintParam(double x, double y) {
		this.x=x;
		this.y=y;
	}
}
