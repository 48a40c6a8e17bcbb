/*
 * Contract for objects that compute their size from a PaintParam, prepare, then paint themselves.
 */
package drabevan;

import java.awt.Graphics2D;

public interface Paintable {

	public void paint(Graphics2D g);
	
	public void preparePaint(Graphics2D g, PaintParam vals);
	
	public void calcSize(PaintParam vals);
	
	public int getWidth();
	
	public int getHeight();
	
	
	
}
