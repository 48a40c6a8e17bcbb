/*
 * Holds the settings for drawing a circuit as one immutable value. The public constructor fixes
 * the four display flags and fills in defaults: centre position, three wires, height 1 and index
 * 0. Each set method returns a new instance that changes one field and copies the rest, so calls
 * can be chained and an existing mode never changes. getIndexString turns the numeric index into a
 * letter suffix.
 */
package daten.plugins;

public class SchaltungsPrintMode {
	public enum POSITION {
		LINKS, MITTE, RECHTS
	}

	public final boolean printWerte;
	public final boolean printSerienpfeile;
	public final boolean printParallelpfeile;
	public final boolean UIunderline;
	public final boolean vierleiter;
	/**
	 * Selects how DSElement.paintNetz draws the supply lines: from the pins to the right, across
	 * the full width, or from the left to the pins.
	 */
	public final POSITION position;
	public final int Sh;
	public final int index;

	public SchaltungsPrintMode(boolean printWerte, boolean printSerienpfeile, boolean printParallelpfeile,
			boolean UIunderline) {
		this.printWerte = printWerte;
		this.printSerienpfeile = printSerienpfeile;
		this.printParallelpfeile = printParallelpfeile;
		this.UIunderline = UIunderline;
		// default - Variablen
		vierleiter = false; // no 4 cords
		position = POSITION.MITTE; // center position
		Sh = 1; // start with standard height
		index = 0; // no index
	}

	/**
	 * Used only by the set methods, to build a copy with every field given.
	 */
	private SchaltungsPrintMode(boolean printWerte, boolean printSerienpfeile, boolean printParallelpfeile,
			boolean UIunderline, POSITION position, boolean vierleiter, int Sh, int index) {
		this.printWerte = printWerte;
		this.printSerienpfeile = printSerienpfeile;
		this.printParallelpfeile = printParallelpfeile;
		this.UIunderline = UIunderline;
		this.vierleiter = vierleiter;
		this.position = position;
		this.Sh = Sh;
		this.index = index;
	}

	public SchaltungsPrintMode setPrintWerte(boolean printWerte) {
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline, position,
				vierleiter, Sh, index);
	}

	public SchaltungsPrintMode setPosition(POSITION position) {
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline, position,
				vierleiter, Sh, index);
	}

	public SchaltungsPrintMode setVierleiter(boolean vierleiter) {
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline, position,
				vierleiter, Sh, index);
	}

	public SchaltungsPrintMode setSh(int Sh) {
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline, position,
				vierleiter, Sh, index);
	}

	public SchaltungsPrintMode setIndex(int index) {
		return new SchaltungsPrintMode(printWerte, printSerienpfeile, printParallelpfeile, UIunderline, position,
				vierleiter, Sh, index);
	}

	/**
	 * Index 1 gives no suffix, index 2 gives "a", 3 gives "b", and 4 gives 'a'+2 = "c"; index 0 or
	 * any negative value gives "z".
	 */
	public String getIndexString() {
		if (index < 1)
			return "z"; // if index<1 a symbolic name
		if (index == 1)
			return ""; // first index is empty
		return ((char) ('a' + (index - 2))) + ""; // the rest is a, b ,c ...
	}

}
