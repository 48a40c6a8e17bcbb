package daten.plugins.drehstrom;

import daten.math.parser.Element;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.zweipol.ZPParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Three-wire network; toString wraps the parent string in "DSN3(...)".
 */
public class DSN3 extends DSU {

	/**
	 * Darstellung im Link
	 */
	@Override
	public String toString() {
		String ret = "DSN3(" + super.toString() + ")";
		return ret;
	}

	@Override
	public String getParserString() {
		return toString();
	}

	@Override
	public void setParserElement(Element e) {
		super.setParserElement(e);
		// N3() with no arguments gets three default voltage sources, so that getZ(0..2) in paintS
		// has elements to read.
		if (Z.size() == 0) { // leere Schaltung mit 3 Element und WIMs
			Z.add(new ZPParser.ZPUwR());
			Z.add(new ZPParser.ZPUwR());
			Z.add(new ZPParser.ZPUwR());
		}
	}

	@Override
	public boolean isVierleiter() {
		return false;
	}

	// ----------- Berechnungs-Befehle ----------------------

	/**
	 * SchaltungsGröße berechnen Breite Anzahl Knoten, Höhe Anzahl der
	 * Quer-Zweige bei horizontaler Aufteilung der Schaltung, Anzahl Spalten bei
	 * vertikaler Überlagerung
	 */
	@Override
	public void calcS(SchaltungsPrintMode printmode) {
		super.calcS(printmode);
		// Sh and Sb are set after super.calcS, so they override whatever the parent computed.
		Sh = 5; // 5 horizontale Abstände zwischen den Leitungen groß wegen Text

		Sb = 1; // Breite immer 1

	}

	// ----------------------------------------------------------------
	// Anzeige Schaltungs-Element auf Display z.B. paint
	/**
	 * Paint Schaltung in dem vorgegebnen Rahmen Laden aller Element ab bestimmten
	 * Y-Position
	 */
	@Override
	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
		// Text setzen
		Font font = g.getFont();
		// Font size is half of M, for example 20 for M = 40. The old font is restored at the end.
		g.setFont(new Font(font.getFamily(), font.getStyle(), M * 5 / 10));
		g.setColor(Color.black);

		// Pins Positionieren
		x1 = x + M / 2;
		x2 = x + M / 2;
		x3 = x + M / 2;
		x4 = x + M / 2;
		// Vertically centres the pin on its child. Example: y = 0, M = 40, Sh = 5, child Sh = 3
		// gives 20 + 2*40/2 = 60.
		y1 = y + M / 2 + (Sh - getZ(0).getSh()) * M / 2;
		y2 = y + M / 2 + (Sh - getZ(1).getSh()) * M / 2;
		y3 = y + M / 2 + (Sh - getZ(2).getSh()) * M / 2;
		y4 = y - M / 2 + (Sh) * M; // wird nicht benötigt
		yS = y - M / 2 + (Sh) * M; // Serien-Spannung
		// Beschriftung Phasen
		g.drawString("L1", x + M / 6, y - M / 3 + M / 2);
		g.drawString("L2", x + M / 6, y - M / 3 + M);
		g.drawString("L3", x + M / 6, y - M / 3 + 3 * M / 2);

		g.setFont(font);

	}

}
