/*
 * Builds a row-wise four-branch element whose children, by default all ZPKS, lie on their sides,
 * stacked one per line. Each line is routed in from the left edge and out to the right edge. calcS
 * swaps child height and width because the children are drawn at angle 0, and it counts the fourth
 * row only in vierleiter print mode. paintS relies on those sizes and draws all its own leads.
 * getMaximaGSVect puts each child in series with its line, so line voltages drop across it and
 * line currents pass through it.
 */
package daten.plugins.drehstrom;

import daten.math.parser.Element;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.Schaltung;
import daten.plugins.zweipol.ZPKS;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

public class DSimpedanz extends DSElement{
	
	public String toString()
	{
		String ret = "DZ(" + super.toString() + ")";
		return ret;
	}

	public String getParserString()
	{
		return this.toString();
	}
	
	public void setParserElement(Element e)
	{
		super.setParserElement(e);
		// Only missing slots are filled, and getZ(3) is read unconditionally later.
		if (Z.size() < 1) Z.add(new ZPKS());
		if (Z.size() < 2) Z.add(new ZPKS());
		if (Z.size() < 3) Z.add(new ZPKS());
		if (Z.size() < 4) Z.add(new ZPKS());
	}

	public boolean isVierleiter() {
		// A fourth child of any type other than ZPKS makes the element report four conductors.
		if (Z.get(3) instanceof ZPKS)
			return false;
		else
			return true;
	}
	
	public void calcS(SchaltungsPrintMode printmode) {
		super.calcS(printmode);
		// Width comes from the children's heights and height from their widths, each plus 2. For
		// example, three child heights of 3 with widths of 1 give Sb = 5 and Sh = 5 without
		// vierleiter mode.
		Sb = Integer.max(this.getZ(0).getSh(), this.getZ(1).getSh());
		Sb = Integer.max(Sb, this.getZ(2).getSh());
		if (printmode.vierleiter) Sb = Integer.max(Sb, this.getZ(3).getSh());
		Sb += 2;
		Sh = this.getZ(0).getSb() + this.getZ(1).getSb() + this.getZ(2).getSb();
		if (printmode.vierleiter) Sh += this.getZ(3).getSb();
		Sh += 2;
	}
	
	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
		Font font = g.getFont();
		g.setFont(new Font(font.getFamily(), font.getStyle(), M * 5 / 10));
		// Each child is centred horizontally: with Sb = 5, a child height of 3 and M = 20, it
		// starts at x + 20 and ends at x + 80. Rows are stacked by child width, each y being the
		// middle of its row.
		x1 = x + (Sb - this.getZ(0).getSh()) * M / 2;
		x2 = x + (Sb - this.getZ(1).getSh()) * M / 2;
		x3 = x + (Sb - this.getZ(2).getSh()) * M / 2;
		x4 = x + (Sb - this.getZ(3).getSh()) * M / 2;
		y1 = y + this.getZ(0).getSb() * M / 2;
		y2 = y + this.getZ(0).getSb() * M + this.getZ(1).getSb() * M / 2;
		y3 = y + this.getZ(0).getSb() * M + this.getZ(1).getSb() * M + this.getZ(2).getSb() * M / 2;
		y4 = y + this.getZ(0).getSb() * M + this.getZ(1).getSb() * M + this.getZ(2).getSb() * M + this.getZ(3).getSb() * M / 2;
		Schaltung.paintZp(this.getZ(0), g, x1, y1, 0, M, mode);
		Schaltung.paintZp(this.getZ(1), g, x2, y2, 0, M, mode);
		Schaltung.paintZp(this.getZ(2), g, x3, y3, 0, M, mode);
		if (mode.vierleiter) Schaltung.paintZp(this.getZ(3), g, x4, y4, 0, M, mode);
		g.setColor(Color.black);
		
		// The line inputs at y, y + M/2, y + M and y + 3M/2 drop at x + 3M/4, x + M/2, x + M/4 and
		// x, in that order. Because of this staggering, the vertical legs never cross each other.
		g.drawLine(x, y, x + 3 * M / 4, y);
		g.drawLine(x + 3 * M / 4, y, x + 3 * M / 4, y1);
		g.drawLine(x + 3 * M / 4, y1, x1, y1);

		g.drawLine(x, y + M / 2, x + M / 2, y + M / 2);
		g.drawLine(x + M / 2, y + M / 2, x + M / 2, y2);
		g.drawLine(x + M / 2, y2, x2, y2);

		g.drawLine(x, y + M, x + M / 4, y + M);
		g.drawLine(x + M / 4, y + M, x + M / 4, y3);
		g.drawLine(x + M / 4, y3, x3, y3);
		
		if (mode.vierleiter) {
			g.drawLine(x, y + 3 * M / 2, x, y4);
			g.drawLine(x, y4, x4, y4);
		}
		
		// The right side mirrors the left from x + Sb * M and ends at each child's far end, its
		// start plus height times M.
		g.drawLine(x + Sb * M, y, x + Sb * M - 3 * M / 4, y);
		g.drawLine(x + Sb * M - 3 * M / 4, y, x + Sb * M - 3 * M / 4, y1);
		g.drawLine(x + Sb * M - 3 * M / 4, y1, x1 + this.getZ(0).getSh() * M, y1);
	
		g.drawLine(x + Sb * M, y + M / 2, x + Sb * M - M / 2, y + M / 2);
		g.drawLine(x + Sb * M - M / 2, y + M / 2, x + Sb * M - M / 2, y2);
		g.drawLine(x + Sb * M - M / 2, y2, x2 + this.getZ(1).getSh() * M, y2);

		g.drawLine(x + Sb * M, y + M, x + Sb * M - M / 4, y + M);
		g.drawLine(x + Sb * M - M / 4, y + M, x + Sb * M - M / 4, y3);
		g.drawLine(x + Sb * M - M / 4, y3, x3 + this.getZ(2).getSh() * M, y3);
		
		if (mode.vierleiter) {
			g.drawLine(x + Sb * M, y + 3 * M / 2, x + Sb * M, y4);
			g.drawLine(x + Sb * M, y4, x4 + this.getZ(3).getSh() * M, y4);
		}

		g.setFont(font);		
	}	
	
	public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
		Vector<String> ret = super.getMaximaGSVect(indexL, indexR, position);
		CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;
		
		ret.addAll(this.getZ(0).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
		ret.addAll(this.getZ(1).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
		ret.addAll(this.getZ(2).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
		ret.addAll(this.getZ(3).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
		
		// Each left line voltage equals its child's voltage plus the right line voltage. This
		// includes the neutral row, which is written even when it is not drawn.
		ret.add("U1" + indexL + "=" + this.getZ(0).getUName(gsmode) + "+" + "U1" + indexR);
		ret.add("U2" + indexL + "=" + this.getZ(1).getUName(gsmode) + "+" + "U2" + indexR);
		ret.add("U3" + indexL + "=" + this.getZ(2).getUName(gsmode) + "+" + "U3" + indexR);
		ret.add("UN" + indexL + "=" + this.getZ(3).getUName(gsmode) + "+" + "UN" + indexR);
		
		// Each left line current equals its child's current and equals the right line current, so
		// the current passes through unchanged.
		ret.add("I1" + indexL + "=" + this.getZ(0).getIName(gsmode)); 
		ret.add("I2" + indexL + "=" + this.getZ(1).getIName(gsmode)); 
		ret.add("I3" + indexL + "=" + this.getZ(2).getIName(gsmode)); 
		ret.add("IN" + indexL + "=" + this.getZ(3).getIName(gsmode)); 
		
		ret.add("I1" + indexL + "=" + "I1" + indexR); 
		ret.add("I2" + indexL + "=" + "I2" + indexR); 
		ret.add("I3" + indexL + "=" + "I3" + indexR); 
		ret.add("IN" + indexL + "=" + "IN" + indexR); 
		
		return ret;
	}
	public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
		Vector<String> ret = super.getLoesungsVektor(indexL, indexR, position);
		
		ret.addAll(this.getZ(0).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
		ret.addAll(this.getZ(1).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
		ret.addAll(this.getZ(2).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
		ret.addAll(this.getZ(3).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "xxx"));
		return ret;
	}
}
