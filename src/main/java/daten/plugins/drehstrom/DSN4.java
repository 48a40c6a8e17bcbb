package daten.plugins.drehstrom;

import daten.plugins.SchaltungsPrintMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Four-wire network; toString wraps the parent string in "DSN4(...)".
 */
public class DSN4 extends DSU {

	/**
	 * Darstellung im Link
	 */
	@Override
	public String toString() {
		String ret = "DSN4(" + super.toString() + ")";
		return ret;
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
		// Sh and Sb are set after super.calcS, so they override the parent values.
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
		g.setFont(new Font(font.getFamily(), font.getStyle(), M * 5 / 10));
		g.setColor(Color.black);

		// Pins Positionieren
		x1 = x + M / 2;
		x2 = x + M / 2;
		x3 = x + M / 2;
		x4 = x + M / 2;
		// Centres each pin on its child, as in DSN3. Example: y = 0, M = 40, Sh = 5, child Sh = 1
		// gives 20 + 4*40/2 = 100.
		y1 = y + M / 2 + (Sh - getZ(0).getSh()) * M / 2;
		y2 = y + M / 2 + (Sh - getZ(1).getSh()) * M / 2;
		y3 = y + M / 2 + (Sh - getZ(2).getSh()) * M / 2;
		y4 = y - M / 2 + (Sh) * M; // wird nicht benötigt
		yS = y - M / 2 + (Sh) * M; // Serien-Spannung
		// Beschriftung Phasen
		g.drawString("L1", x + M / 6, y - M / 3 + M / 2);
		g.drawString("L2", x + M / 6, y - M / 3 + M);
		g.drawString("L3", x + M / 6, y - M / 3 + 3 * M / 2);
		// N sits one M/2 step below L3, matching the spacing of the fourth rail.
		g.drawString("N", x + M / 6, y - M / 3 + 2 * M);

		g.setFont(font);

	}
}
