/*
 * Builds a three-branch element whose children, by default three ZPLL, are drawn upright and wired
 * in a closed ring. calcS sizes the block, and paintS relies on the Sh it sets. getMaximaGSVect
 * writes the matching ring equations, in which each line voltage is one child's voltage plus the
 * next line voltage. The element never reports a fourth conductor, and its neutral names are only
 * passed from left index to right.
 */
package daten.plugins.drehstrom;

import daten.math.parser.Element;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.Schaltung;
import daten.plugins.zweipol.ZPLL;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

public class DSdreieck extends DSElement{
	
	public String toString()
	{
		String ret = "DD(" + super.toString() + ")";
		return ret;
	}

	public String getParserString()
	{
		return this.toString();
	}
	
	public void setParserElement(Element e)
	{
		super.setParserElement(e);
		// Slots are filled only while the list is shorter than three, so parsed children are kept.
		if (Z.size() < 1) Z.add(new ZPLL());
		if (Z.size() < 2) Z.add(new ZPLL());
		if (Z.size() < 3) Z.add(new ZPLL());
	}
	
	public boolean isVierleiter() {
		return false;
	}

	public void calcS(SchaltungsPrintMode printmode) {
		super.calcS(printmode);
		// Sizing matches the four-branch form with three children: the tallest child plus 5 high,
		// and the widths summed plus 1 wide.
		Sh = Integer.max(Integer.max(this.getZ(0).getSh(), this.getZ(1).getSh()), this.getZ(2).getSh()) + 5;
		Sb = this.getZ(0).getSb() + this.getZ(1).getSb() + this.getZ(2).getSb() + 1;
	}
	
	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
		Font font = g.getFont();
		g.setFont(new Font(font.getFamily(), font.getStyle(), M * 5 / 10));
		x1 = x + M / 2 + this.getZ(0).getSb() * M / 2;
		x2 = x + M / 2 + this.getZ(0).getSb() * M + this.getZ(1).getSb() * M / 2;
		x3 = x + M / 2 + this.getZ(0).getSb() * M + this.getZ(1).getSb() * M + this.getZ(2).getSb() * M / 2;
		// x4 sits M/2 past the third column, and y4 equals the bottom line yS.
		x4 = x + M / 2 + this.getZ(0).getSb() * M + this.getZ(1).getSb() * M + this.getZ(2).getSb() * M + M / 2;
		y1 = y + M / 2 + (Sh - 1 - this.getZ(0).getSh()) * M / 2;
		y2 = y + M / 2 + (Sh - 1 - this.getZ(1).getSh()) * M / 2;
		y3 = y + M / 2 + (Sh - 1 - this.getZ(2).getSh()) * M / 2;
		y4 = y - M / 2 + (Sh - 1) * M;
		yS = y - M / 2 + (Sh - 1) * M;
		Schaltung.paintZp(this.getZ(0), g, x1, y1, -90, M, mode);
		Schaltung.paintZp(this.getZ(1), g, x2, y2, -90, M, mode);
		Schaltung.paintZp(this.getZ(2), g, x3, y3, -90, M, mode);
		g.setColor(Color.black);
		
		super.paintS(g, x, y, M, mode, w);
		
		// yo lies M/2 above the highest child top and yu lies M/2 below the lowest child bottom.
		// The third child's lead goes a further M/2 down so its return path clears the other two.
		int yo = Integer.min(Integer.min(y1,y2), y3) - M / 2;
		int yu = Integer.max(Integer.max(y1 + this.getZ(0).getSh() * M, y2 + this.getZ(1).getSh() * M), y3 + this.getZ(2).getSh() * M) + M / 2;
		g.drawLine(x1, y1 + this.getZ(0).getSh() * M, x1, yu);
		g.drawLine(x2, y2 + this.getZ(1).getSh() * M, x2, yu);
		g.drawLine(x3, y3 + this.getZ(2).getSh() * M, x3, yu + M / 2);
		
		int xi;
		// Starting at x1 plus half of child 0's width gives the boundary between columns one and
		// two. The lower end of child 0 runs right to it, up to yo and across to the top of child
		// 1, marked by a dot. The next block joins child 1's lower end to child 2's top in the
		// same way.
		xi = x1 + this.getZ(0).getSb() * M / 2;
		g.drawLine(x1, yu, xi, yu);
		g.drawLine(xi, yu, xi, yo);
		g.drawLine(xi, yo, x2, yo);
		point(g, x2, yo, M);
		xi = x2 + this.getZ(1).getSb() * M / 2;
		g.drawLine(x2, yu, xi, yu);
		g.drawLine(xi, yu, xi, yo);
		g.drawLine(xi, yo, x3, yo);
		point(g, x3, yo, M);
		// x1 minus half of child 0's width is the left edge of the first column, x + M/2. The
		// third child's return runs there and up to the top of child 0, closing the ring.
		xi = x1 - this.getZ(0).getSb() * M / 2;
		g.drawLine(x3, yu + M / 2, xi, yu + M / 2);
		g.drawLine(xi, yu + M / 2, xi, yo);
		g.drawLine(xi, yo, x1, yo);
		point(g, x1, yo, M);

		g.setFont(font);		
	}	
	
	public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
		Vector<String> ret = super.getMaximaGSVect(indexL, indexR, position);
		CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;
		
		ret.addAll(this.getZ(0).getMaximaGSVect(gsmode));
		ret.addAll(this.getZ(1).getMaximaGSVect(gsmode));
		ret.addAll(this.getZ(2).getMaximaGSVect(gsmode));

		// The voltage equations follow the ring: U1 is child 0's voltage plus U2, and U3 wraps
		// back to U1.
		ret.add("U1" + indexL + "=" + this.getZ(0).getUName(gsmode) + "+" + "U2" + indexL);
		ret.add("U2" + indexL + "=" + this.getZ(1).getUName(gsmode) + "+" + "U3" + indexL);
		ret.add("U3" + indexL + "=" + this.getZ(2).getUName(gsmode) + "+" + "U1" + indexL);
		
		ret.add("U1" + indexL + "=" + "U1" + indexR);
		ret.add("U2" + indexL + "=" + "U2" + indexR); 
		ret.add("U3" + indexL + "=" + "U3" + indexR); 
		ret.add("UN" + indexL + "=" + "UN" + indexR);
		
		// Each line-current equation pairs the current names of the two ring children meeting at
		// that line, in the same order as the drawn ring.
		ret.add("I1" + indexL + this.getZ(2).getIName(gsmode) + "=" + this.getZ(0).getIName(gsmode) + "+" + "I1" + indexR); 
		ret.add("I2" + indexL + this.getZ(0).getIName(gsmode) + "=" + this.getZ(1).getIName(gsmode) + "+" + "I2" + indexR); 
		ret.add("I3" + indexL + this.getZ(1).getIName(gsmode) + "=" + this.getZ(2).getIName(gsmode) + "+" + "I3" + indexR);
		// The neutral current only passes through, since this element has no neutral child.
		ret.add("IN" + indexL + "=" + "IN" + indexR);
		
		return ret;
	}
	
	public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
		Vector<String> ret = super.getLoesungsVektor(indexL, indexR, position);
		
		ret.addAll(this.getZ(0).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
		ret.addAll(this.getZ(1).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
		ret.addAll(this.getZ(2).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
		return ret;
	}
}
