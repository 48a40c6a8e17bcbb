/*
 * Dimensionless base unit with the dimension and SI multiple of EINS that refuses combination with
 * other units, is its own prefix-free form and has EINS as its root.
 */
package daten.math.einheiten;

public class EinheitDimensionslos extends GrundEinheit {

	public EinheitDimensionslos(final String zeichen, final String Bezeichnung, final double faktor, final String tex) {
		super(EINS.getDimension(), zeichen, Bezeichnung, EinheitenVielfache.SI.EINS, faktor, EINS, tex, EinheitenVielfache.SI.EINS);
	}

	@Override
	public boolean isKombinierbar() {
		return false;
	}

	@Override
	public GrundEinheit getEinheitWithoutPrefix() {
		return this;
	}

	@Override
	public Einheit sqrt(final int p) {
		return Einheit.EINS;
	}

}
