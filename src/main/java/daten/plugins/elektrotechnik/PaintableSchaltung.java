/*
 * Contract for circuit parts laid out on a grid and drawn: calcS computes the size in grid units
 * that getSb and getSh report, paintS draws at M pixels per unit, and calcBauteilListe gathers
 * components into a vector.
 */
package daten.plugins.elektrotechnik;

import daten.plugins.SchaltungsPrintMode;
import daten.plugins.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.Vector;

public interface PaintableSchaltung {

	public abstract void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w);

	public abstract void calcS(SchaltungsPrintMode printmode);

	// Schaltungsbreite (insgesamt, also mit Verbindungen)
	public abstract int getSb();

	// Schaltungshöhe (insgesamt, also mit Verbindungen)
	public abstract int getSh();

	public abstract void calcBauteilListe(Vector<Zweipol> ZP);

}
