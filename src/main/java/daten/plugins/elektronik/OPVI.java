/*
 * Models an inverting amplifier with impedance Z0 at the input and Z1 in the feedback path.
 * setParserElement makes sure both impedances exist. calcConnectors fixes one input and derives
 * the output from it. calcS sizes the element in grid units, calcConnectorsS places both signals
 * on one row, and paintS draws from those positions. The equations put the input voltage across
 * Z0, negate Z1's voltage at the output and add the amplifier current as an unknown.
 */
package daten.plugins.elektronik;

import daten.math.parser.Element;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.Schaltung;
import daten.plugins.zweipol.ZPLL;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

public class OPVI extends ELElement {

	/**
	 * Grid rows below (Shu) and above (Sho) the signal row; calcS sets them and calcConnectorsS
	 * uses Sho as the row's offset.
	 */
	int Shu = 0, Sho = 0;

	@Override
	public String toString() {

		String ret = "OPVI(" + super.toString() + ")";

		return ret;

	}

	@Override
	public String getParserString() {
		return this.toString();
	}

	@Override
	public void setParserElement(Element e) {

		super.setParserElement(e);

		if (Z.size() < 1)
			Z.add(new ZPLL());
		if (Z.size() < 2)
			Z.add(new ZPLL());

	}

	@Override
	public void calcS(SchaltungsPrintMode printmode) {

		super.calcS(printmode);

		// E.g. Z0 breadth 5 and Z1 breadth 3 give Shu = max(4, 3) = 4 and Sho = max(3, 4) = 4, so
		// Sh = 8.
		Shu = Integer.max(4, (getZ(0).getSb() + 1) / 2);
		Sho = Integer.max((getZ(0).getSb() + 1) / 2, 1 + getZ(1).getSb());

		Sh = Shu + Sho;

		// Width is Z0's length plus at least 5, or plus Z1's length and 2; Z0 length 4 and Z1
		// length 2 give 9.
		Sb = getZ(0).getSh() + Integer.max(5, 2 + getZ(1).getSh());

	}

	@Override
	public void calcConnectorsS(SchaltungsPrintMode printmode, int pY) {

		if (in.signal.size() != 1)
			throw new RuntimeException("Die invertierende OPV-Schaltung benötigt genau einen Eingang!");

		if (out.signal.size() != 1)
			throw new RuntimeException("Die invertierende OPV-Schaltung benötigt genau einen Ausgang!");

		// The signal row lies Sho below pY, or half of printmode.Sh below it if that is larger.
		in.signal.get(0).position = pY + Double.max(Sh - Shu, printmode.Sh / 2);

		out.signal.get(0).position = in.signal.get(0).position;

	}

	@Override
	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {

		Font font = g.getFont();
		g.setFont(new Font(font.getFamily(), font.getStyle(), (M * 5) / 10));

		x1 = x;
		y1 = (int) (in.signal.get(0).position * M);
		x2 = x + (getZ(0).getSh() * M);
		y2 = y1 - M - (getZ(1).getSb() * M / 2);
		x3 = x + (getSb() * M);
		x4 = x3 - (getZ(1).getSh() * M);

		// Widerstand
		Schaltung.paintZp(getZ(0), g, x1, y1, 0, M, mode);

		// Rückkopplung
		Schaltung.paintZp(getZ(1), g, x4, y2, 0, M, mode);

		g.setColor(Color.black);
		g.drawLine(x2, y2, x4, y2);
		g.drawLine(x2, y1, x2, y2);
		point(g, x2, y1, M);

		// Opv
		drawOPV(g, M);

		g.drawLine(x3, y1, x3, y2);

		// The output normally shares the input row and gets just a dot; a row outside y2..y1+M is
		// reached by a wire from the nearer edge.
		final int ya = (int) (out.signal.get(0).position * M);

		// Ausgang
		if (ya > y1 + M) {
			point(g, x3, y1 + M, M);
			g.drawLine(x3, y1 + M, x3, ya);
		} else if (ya < y2) {
			point(g, x3, y2, M);
			g.drawLine(x3, y2, x3, ya);
		} else
			point(g, x3, ya, M);

		// With a visible shared ground the wire runs down to it; otherwise a local ground bar 4/5
		// of M wide is drawn.
		if (circuit != null && circuit.connector.gnd.view) {
			final int yg = (int) (circuit.connector.gnd.position * M);
			g.drawLine(x2, y1 + 2 * M, x2, yg);
			point(g, x2, yg, M);
		} else {
			g.drawLine(x2, y1 + 2 * M, x2, y1 + 3 * M);
			g.drawLine(x2 - 2 * M / 5, y1 + 3 * M, x2 + 2 * M / 5, y1 + 3 * M);
		}

		g.setFont(font);
	}

	@Override
	public Vector<String> getMaximaGSVect(SchaltungsPrintMode mode, CalcableEL.GSMODE gsmode) {
		String p = gsmode.prefix();

		Vector<String> ret = super.getMaximaGSVect(mode, gsmode);

		ret.addAll(getZ(0).getMaximaGSVect(gsmode));
		ret.addAll(getZ(1).getMaximaGSVect(gsmode));

		ret.add(p + "U" + in.signal.get(0).name + "=" + getZ(0).getUName(gsmode));
		ret.add("-" + p + "U" + out.signal.get(0).name + "=" + getZ(1).getUName(gsmode));

		ret.add(p + "I" + in.signal.get(0).name + "=" + getZ(0).getIName(gsmode));
		ret.add(getZ(0).getIName(gsmode) + "=" + getZ(1).getIName(gsmode));
		// Iopv carries mode.index in its name and is also added as an unknown by
		// getLoesungsVektor.
		ret.add(p + "I" + out.signal.get(0).name + "=" + getZ(1).getIName(gsmode) + "+" + p + "Iopv" + mode.index);

		return ret;

	}

	@Override
	public Vector<String> getLoesungsVektor(SchaltungsPrintMode mode, CalcableEL.GSMODE gsmode) {
		Vector<String> ret = super.getLoesungsVektor(mode, gsmode);

		ret.addAll(getZ(0).getLoesungsVektor(gsmode, "xxx"));
		ret.addAll(getZ(1).getLoesungsVektor(gsmode, "xxx"));

		ret.add(gsmode.prefix() + "Iopv" + mode.index);
		return ret;

	}

	@Override
	public ELConnector calcConnectors(ELConnector in) {

		// Without an upstream connector, a fresh one with a single used signal "e" is created.
		if (in == null) {
			in = new ELConnector();
			Connector c = new Connector("e", 2.0, 0.0, true, true);
			c.used = true;
			in.signal.add(c);
		}
		in.Uneg.used = true;
		in.Upos.used = true;

		if (in.signal.size() != 1)
			throw new RuntimeException("Die invertierende OPV-Schaltung benötigt genau einen Eingang!");

		// The output is a clone of the input with its signal named "a", and it shows ground and
		// both supply rails.
		out = in.clone();
		out.signal.get(0).name = "a";
		this.in = in;

		out.gnd.view = true;
		out.Upos.view = true;
		out.Uneg.view = true;

		return out;

	}

}
