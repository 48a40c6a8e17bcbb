/*
 * Base class for three-phase circuit elements built from a parsed Function whose arguments are
 * two-terminal circuits (Zweipol). setParserElement fills the vector Z from those arguments, and
 * most computations (impedance, size, part list, simplification) go through Z one entry at a time.
 * paintNetz draws the three or four supply lines and then drops a wire from each phase line to a
 * pin. It reads the pin coordinates x1..x4 and y1..y3 as shared fields, so these must hold the
 * current layout before it runs. The AC/DC interface methods for transfer functions, bounds and
 * phasor diagrams are empty or return null here.
 */
package daten.plugins.drehstrom;

import daten.math.complex.Transfer;
import daten.math.parser.Element;
import daten.math.parser.Function;
import daten.math.parser.Operator;
import daten.math.parser.parse.ParseableClass;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.Bounds;
import daten.plugins.elektrotechnik.CalcableGS;
import daten.plugins.elektrotechnik.CalcableWS;
import daten.plugins.elektrotechnik.PaintableSchaltung;
import daten.plugins.zweipol.Zweipol;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public abstract class DSElement extends ParseableClass implements CalcableGS, CalcableWS, PaintableSchaltung {
	/**
	 * The Function this element was built from; it stays null until setParserElement runs, and
	 * clone copies it.
	 */
	protected Element parserElement = null;

	/**
	 * setParserElement fills this in argument order and skips null arguments, so an index here can
	 * differ from the argument position.
	 */
	protected Vector<Zweipol> Z; // Parser-Objekte Zweipole als Argumente der
	// Funktion

	protected int Sb = 5, Sh = 3; // Schaltungsgröße
	// Positionen im Pixel
	protected int x1, x2, x3, x4, // linke vertikale Gerade
			y1, y2, y3, y4, // linke horizontale Gerade
			yS; // Serienelemente vertikal

	@Override
	public Element getParserElement() {
		return parserElement;
	}

	@Override
	public DSElement clone() {
		try {
			// super.clone() is shallow. parserElement is copied, so the clone gets its own parse
			// element, and the Zweipole in Z are cloned as well.
			DSElement ret = (DSElement) super.clone();
			ret.parserElement = parserElement.copy();
			ret.Z = new Vector<Zweipol>();
			for (Zweipol Zx : Z)
				ret.Z.add(Zx.clone());
			return ret;

		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Zweipol kann nicht geklont werden!");
		}
	}

	/**
	 * Operators pass this check, but setParserElement then rejects them, because it accepts only
	 * Function.
	 */
	@Override
	public void checkElement(Element e) {
		if (e instanceof Function)
			return;
		if (e instanceof Operator)
			return;
		throw new RuntimeException("Element-Typ passt nicht zu ParserFunction!");
	}

	@Override
	public void setParserElement(Element e) {
		// das eigentliche setzen der Funktion inclusive Prüfung
		// das Setzen der Funktion UND der Argumente
		if (e instanceof Function) {
			parserElement = e;
			Z = new Vector<Zweipol>();
			// The parseable object of each argument is cast to Zweipol, so an argument of any
			// other type raises ClassCastException.
			for (Element element : ((Function) parserElement).getArguments())
				if (element != null) {

					Zweipol Zx = (Zweipol) element.getParseableObject();
					Z.add(Zx);
				}
		} else
			throw new RuntimeException("Klasse der Funktion passt nicht");
	}

	@Override
	public int getSb() {
		return Sb;
	}

	@Override
	public int getSh() {
		return Sh;
	}

	public void setSh(int Sh) {
		this.Sh = Sh;
	}

	public abstract boolean isVierleiter();

	/**
	 * This method and the ones below it, up to ZeigerdiagrammSichtbarkeit, do nothing or return
	 * null, so the element gives no transfer function, bounds or phasor diagram unless a subclass
	 * overrides them.
	 */
	@Override
	public void calcZBR() {
	}

	@Override
	public Transfer getTransferFunction(String param) {
		return null;
	}

	@Override
	public void calcOff() {
		// do Nothing
	}

	@Override
	public Bounds getBoundsU() {
		return null;
	}

	@Override
	public Bounds getBoundsI() {
		return null;
	}

	@Override
	public void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text,
			CalcableWS.ZEIGERDIAGRAMMMODE mode) {
	}

	@Override
	public void ZeigerdiagrammSichtbarkeit(Hashtable<String, String> sicht) {
	}

	@Override
	public String toString() {
		return getParserString();
	}

	/**
	 * The dot radius is M/10 with a minimum of 1: M=25 gives a 5x5 oval centred on (x,y), and M=5
	 * gives a 3x3 oval.
	 */
	protected void point(Graphics2D g, int x, int y, int M) {
		int s = M / 10;
		if (s < 1)
			s = 1;
		g.fillOval(x - s, y - s, 2 * s + 1, 2 * s + 1);

	}

	@Override
	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
		paintNetz(g, x, y, M, mode, w);
	}

	/**
	 * Phases sit at y, y+M/2 and y+M, with the fourth wire at y+3M/2. With M=20 and Sb=5, a MITTE
	 * line runs from x to x+100. The vertical wires that follow link phases 1 to 3 to the pin
	 * heights y1..y3; the fourth wire gets none.
	 */
	public void paintNetz(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {

		switch (mode.position) {
		case LINKS:
			g.drawLine(x1, y, x + Sb * M, y);
			g.drawLine(x2, y + M / 2, x + Sb * M, y + M / 2);
			g.drawLine(x3, y + M, x + Sb * M, y + M);
			if (mode.vierleiter)
				g.drawLine(x4, y + 3 * M / 2, x + Sb * M, y + 3 * M / 2);
			break;
		case MITTE:
			g.drawLine(x, y, x + Sb * M, y);
			g.drawLine(x, y + M / 2, x + Sb * M, y + M / 2);
			g.drawLine(x, y + M, x + Sb * M, y + M);
			if (mode.vierleiter)
				g.drawLine(x, y + 3 * M / 2, x + Sb * M, y + 3 * M / 2);
			// points
			point(g, x1, y, M);
			point(g, x2, y + M / 2, M);
			point(g, x3, y + M, M);
			break;
		case RECHTS:
			g.drawLine(x, y, x1, y);
			g.drawLine(x, y + M / 2, x2, y + M / 2);
			g.drawLine(x, y + M, x3, y + M);
			if (mode.vierleiter)
				g.drawLine(x, y + 3 * M / 2, x4, y + 3 * M / 2);
			break;
		}
		// Drähte zu den Pins
		g.drawLine(x1, y, x1, y1);
		g.drawLine(x2, y + M / 2, x2, y2);
		g.drawLine(x3, y + M, x3, y3);
	}

	/**
	 * Each entry is replaced by the object its call returns, so Z holds the simplified results
	 * from here on.
	 */
	public void delKlammern() {
		for (int i = 0; i < Z.size(); i++)
			Z.set(i, Z.get(i).delKlammern());
	}

	public void reduceSerPar() {
		for (int i = 0; i < Z.size(); i++)
			Z.set(i, Z.get(i).reduceSerPar());
	}

	@Override
	public void calcBauteilListe(Vector<Zweipol> ZP) {
		// Every Zweipol appends to the same list ZP, in the order they appear in Z.
		for (int i = 0; i < Z.size(); i++) {
			Z.get(i).calcBauteilListe(ZP);
		}
	}

	@Override
	public void calcZ(double f) {
		for (int i = 0; i < Z.size(); i++) {
			Z.get(i).calcZ(f);
		}
	}

	@Override
	public void calcS(SchaltungsPrintMode printmode) {
		for (int i = 0; i < Z.size(); i++) {
			Z.get(i).calcS(printmode);
		}
	}

	/**
	 * Returns null when Z is empty. An index past the end gives the last entry (size 3 with i=5
	 * gives Z.get(2)), while a negative index still throws from Vector.get.
	 */
	public Zweipol getZ(int i) {
		if (Z.size() == 0)
			return null;
		else if (i >= Z.size())
			return Z.get(Z.size() - 1);
		else
			return Z.get(i);
	}

	/**
	 * Asks each Zweipol in Z order to search its own subtree and returns the first match that is
	 * not null.
	 */
	public Zweipol getZweipol(String name) {
		Iterator iterator = Z.iterator();
		while (iterator.hasNext()) {
			Zweipol zx = (Zweipol) iterator.next();
			Zweipol zy = zx.getZweipol(name);
			if (zy != null)
				return zy;
		}
		return null;
	}

	/**
	 * für die Momentanwerte liefert diese Funktion für die Maxima-Berechnung die
	 * Null-Setzungen
	 */
	public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
		// With position LINKS and indexL "a" this gives "I1a=0", "I2a=0", "I3a=0" and "INa=0";
		// MITTE gives an empty vector.
		Vector<String> ret = new Vector<String>();

		if (position == SchaltungsPrintMode.POSITION.LINKS) {
			// linke Seite
			ret.add("I1" + indexL + "=0");
			ret.add("I2" + indexL + "=0");
			ret.add("I3" + indexL + "=0");
			ret.add("IN" + indexL + "=0");

		}
		if (position == SchaltungsPrintMode.POSITION.RECHTS) {
			// rechte Seite
			ret.add("I1" + indexR + "=0");
			ret.add("I2" + indexR + "=0");
			ret.add("I3" + indexR + "=0");
			ret.add("IN" + indexR + "=0");
		}
		return ret;
	}

	/**
	 * - muss überschrieben werden für aufgeteilte Funktionen - LoesugnsVektor ist
	 * in die ersten elemente aus linkem Netz und die folgenden Elements aus
	 * rechtem Element aufgebaut
	 */
	public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
		// The four currents and four voltages for the right side are always added. LINKS puts the
		// eight left-side names in front, giving 16 entries; the other positions give 8.
		Vector<String> ret = new Vector<String>();

		if (position == SchaltungsPrintMode.POSITION.LINKS) {
			// linke Seite
			ret.add("I1" + indexL);
			ret.add("I2" + indexL);
			ret.add("I3" + indexL);
			ret.add("IN" + indexL);
			// Spannungen
			ret.add("U1" + indexL);
			ret.add("U2" + indexL);
			ret.add("U3" + indexL);
			ret.add("UN" + indexL);
		}
		// rechte Seite
		ret.add("I1" + indexR);
		ret.add("I2" + indexR);
		ret.add("I3" + indexR);
		ret.add("IN" + indexR);
		// spannungsquellen
		ret.add("U1" + indexR);
		ret.add("U2" + indexR);
		ret.add("U3" + indexR);
		ret.add("UN" + indexR);

		return ret;
	}

}
