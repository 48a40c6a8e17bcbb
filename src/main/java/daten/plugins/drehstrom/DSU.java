/*
 * Builds a four-branch element from the Z list, padded to three ZPParser.ZPUwR entries and one
 * ZPKS when the parser gives fewer. calcS sizes the block from the four children. paintS then uses
 * that Sh to stand the children upright side by side, wire their lower ends to a shared bar and
 * draw a hatched bar beneath it, so calcS must run first. getMaximaGSVect and getLoesungsVektor
 * add each child's entries to the superclass lists, plus equations tying child voltages and
 * currents to the names U1..UN and I1..IN.
 */
package daten.plugins.drehstrom;

import daten.math.parser.Element;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.Schaltung;
import daten.plugins.zweipol.ZPKS;
import daten.plugins.zweipol.ZPParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

public class DSU extends DSElement{
	
	public String toString()
	{
		String ret = "DSU(" + super.toString() + ")";
		return ret;
	}

	public String getParserString()
	{
		return this.toString();
	}
	
	public void setParserElement(Element e)
	{
		super.setParserElement(e);
		// Each check adds only while the list is too short, so parsed entries are kept and only
		// missing slots are filled. With two parsed entries, slot 3 gets a ZPUwR and slot 4 a
		// ZPKS. Every other method reads getZ(0) to getZ(3).
		if (Z.size() < 1) Z.add(new ZPParser.ZPUwR());
		if (Z.size() < 2) Z.add(new ZPParser.ZPUwR());
		if (Z.size() < 3) Z.add(new ZPParser.ZPUwR());
		if (Z.size() < 4) Z.add(new ZPKS());
	}
	
	public boolean isVierleiter() {
		return true;
	}

	public void calcS(SchaltungsPrintMode printmode) {
		super.calcS(printmode);
		// Height is the tallest child plus 5, and width is the sum of the child widths plus 1. For
		// example, heights 3,2,2,1 and widths 2,2,2,1 give Sh = 8 and Sb = 8.
		Sh = Integer.max(this.getZ(0).getSh(), this.getZ(1).getSh());
		Sh = Integer.max(Sh, this.getZ(2).getSh());
		Sh = Integer.max(Sh, this.getZ(3).getSh());
		Sh += 5;
		Sb = this.getZ(0).getSb() + this.getZ(1).getSb() + this.getZ(2).getSb() + this.getZ(3).getSb() + 1;
	}
	
	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
		Font font = g.getFont();
		g.setFont(new Font(font.getFamily(), font.getStyle(), M * 5 / 10));
		// Each x is the centre of its child's column; columns start at x + M/2 and are getSb() * M
		// wide. With M = 20 and widths of 2, x1 = x + 30 and x2 = x + 70.
		x1 = x + M / 2 + this.getZ(0).getSb() * M / 2;
		x2 = x + M / 2 + this.getZ(0).getSb() * M + this.getZ(1).getSb() * M / 2;
		x3 = x + M / 2 + this.getZ(0).getSb() * M + this.getZ(1).getSb() * M + this.getZ(2).getSb() * M / 2;
		x4 = x + M / 2 + this.getZ(0).getSb() * M + this.getZ(1).getSb() * M + this.getZ(2).getSb() * M + this.getZ(3).getSb() * M / 2;
		// Each child is centred vertically. With M = 20, Sh = 8 and a child height of 3, its top
		// lands at y + 50.
		y1 = y + M / 2 + (Sh - 1 - this.getZ(0).getSh()) * M / 2;
		y2 = y + M / 2 + (Sh - 1 - this.getZ(1).getSh()) * M / 2;
		y3 = y + M / 2 + (Sh - 1 - this.getZ(2).getSh()) * M / 2;
		y4 = y + M / 2 + (Sh - 1 - this.getZ(3).getSh()) * M / 2;
		yS = y - M / 2 + (Sh - 1) * M;
		Schaltung.paintZp(this.getZ(0), g, x1, y1, -90, M, mode);
		Schaltung.paintZp(this.getZ(1), g, x2, y2, -90, M, mode);
		Schaltung.paintZp(this.getZ(2), g, x3, y3, -90, M, mode);
		Schaltung.paintZp(this.getZ(3), g, x4, y4, -90, M, mode);
		g.setColor(Color.black);
		
		super.paintS(g, x, y, M, mode, w);
		g.drawLine(x4, y + 3 * M / 2, x4, y4);

		g.drawLine(x1, y1 + this.getZ(0).getSh() * M, x1, yS);
		g.drawLine(x2, y2 + this.getZ(1).getSh() * M, x2, yS);
		g.drawLine(x3, y3 + this.getZ(2).getSh() * M, x3, yS);
		g.drawLine(x4, y4 + this.getZ(3).getSh() * M, x4, yS);
		point(g, x2, yS, M);
		// The bar always spans columns one to three. Only in vierleiter print mode does it reach
		// the fourth column and put a dot at x3.
		g.drawLine(x1, yS, x3, yS);
		if (mode.vierleiter) {
			point(g, x3, yS, M);
			g.drawLine(x1, yS, x4, yS);
		}
		g.setColor(Color.black);
		// A second bar M below yS, from x2 to x3, gets diagonal strokes every M/4 that stop M/5
		// short of x3. Its midpoint is joined up to yS.
		int yk = yS + M;
		g.drawLine(x2, yk, x3, yk);
		for (int j = x2; j <= x3 - M / 5 ; j += M / 4) {
			g.drawLine(j, yk + M / 4, j + M / 4, yk);
		}
		int xk = (x2 + x3) / 2;
		g.drawLine(xk, yk, xk, yS);
		point(g, xk, yS, M);
		g.setFont(font);
	}	
	
	/**
	 * After the child equations, each child voltage is bound to a left line voltage, line voltages
	 * pass from indexL to indexR, and each left current equals the child current plus the right
	 * one. For example, indexL a and indexR b give U1a=U1b.
	 */
	public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
		Vector<String> ret = super.getMaximaGSVect(indexL, indexR, position);
		CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;
		
		ret.addAll(this.getZ(0).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
		ret.addAll(this.getZ(1).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
		ret.addAll(this.getZ(2).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));
		ret.addAll(this.getZ(3).getMaximaGSVect(CalcableEL.GSMODE.LAPLACE));

		ret.add(this.getZ(0).getUName(gsmode) + "=" + "U1" + indexL);
		ret.add(this.getZ(1).getUName(gsmode) + "=" + "U2" + indexL);
		ret.add(this.getZ(2).getUName(gsmode) + "=" + "U3" + indexL);
		ret.add(this.getZ(3).getUName(gsmode) + "=" + "UN" + indexL);

		ret.add("U1" + indexL + "=" + "U1" + indexR);
		ret.add("U2" + indexL + "=" + "U2" + indexR); 
		ret.add("U3" + indexL + "=" + "U3" + indexR); 
		ret.add("UN" + indexL + "=" + "UN" + indexR);
		
		ret.add("I1" + indexL + "=" + this.getZ(0).getIName(gsmode) + "+" + "I1" + indexR); 
		ret.add("I2" + indexL + "=" + this.getZ(1).getIName(gsmode) + "+" + "I2" + indexR); 
		ret.add("I3" + indexL + "=" + this.getZ(2).getIName(gsmode) + "+" + "I3" + indexR);
		ret.add("IN" + indexL + "=" + this.getZ(3).getIName(gsmode) + "+" + "IN" + indexR);
		
		// Only when the position is not LINKS is an equation over the four child currents, ending
		// in =0, appended.
		if (position != SchaltungsPrintMode.POSITION.LINKS)
			ret.add(this.getZ(0).getIName(gsmode) + this.getZ(1).getIName(gsmode) + this.getZ(2).getIName(gsmode) + this.getZ(3).getIName(gsmode) + "=0"); 
		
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
