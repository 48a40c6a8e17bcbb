/*
 * Describes a physical dimension by formula symbol, name, TeX form and base unit, and builds a
 * RechenEinheitNumeric for that base unit the first time one is requested.
 */
package daten.math.einheiten;

/**
 * Physikalische Dimension für Einheiten
 *
 */
public class PhysicalDimension {
	private final String formelZeichen;
	private final String name;
	private final Einheit grundEinheit;
	/**
	 * Stays null until getRechenEinheit first runs; every later call returns that same instance.
	 */
	private RechenEinheitNumeric rechenEinheit;
	protected final String tex;

	public PhysicalDimension(String zeichen, String name, Einheit einheit) {
		this.formelZeichen = zeichen;
		this.name = name;
		this.grundEinheit = einheit;
		// Without an explicit TeX form the formula symbol is reused.
		this.tex = zeichen;
		rechenEinheit = null;
	}

	public PhysicalDimension(String zeichen, String name, Einheit einheit, String tex) {
		this.formelZeichen = zeichen;
		this.name = name;
		this.grundEinheit = einheit;
		this.tex = tex;
		rechenEinheit = null;
	}

	public String getFormelZeichen() {
		return formelZeichen;
	}

	public String getName() {
		return name;
	}

	public Einheit getGrundEinheit() {
		return grundEinheit;
	}

	public String getTex() {
		return tex;
	}

	public String toString() {
		return name;
	}

	public RechenEinheitNumeric getRechenEinheit() {
		if (rechenEinheit == null) {
			rechenEinheit = new RechenEinheitNumeric(grundEinheit);
		}
		return rechenEinheit;
	}
};
