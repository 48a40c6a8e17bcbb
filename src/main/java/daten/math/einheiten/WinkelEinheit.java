/*
 * Builds angle units on GrundEinheit with the dimension of Einheit.WINKEL, the given factor and
 * Einheit.EINS; the shorter constructor reuses the symbol as TeX text.
 */
package daten.math.einheiten;

public class WinkelEinheit extends GrundEinheit{

	public WinkelEinheit(String zeichen, String Bezeichnung, double faktor, String tex) {
		super(Einheit.WINKEL.getDimension(), zeichen, Bezeichnung,
				EinheitenVielfache.SI.EINS,
				faktor, Einheit.EINS,tex, 
				EinheitenVielfache.SI.EINS);
	}

	public WinkelEinheit(String zeichen, String Bezeichnung, double faktor) {
		super(Einheit.WINKEL.getDimension(), zeichen, Bezeichnung,
				EinheitenVielfache.SI.EINS,
				faktor, Einheit.EINS,zeichen, 
				EinheitenVielfache.SI.EINS);
	}
 
	@Override
	public Einheit sqrt(int p) {
		return Einheit.EINS;
	}


}
