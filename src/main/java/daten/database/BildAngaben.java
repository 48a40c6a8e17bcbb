/*
 * Holds an image width together with its unit and formats them as a width string with a "px" or
 * "%" suffix.
 */
package daten.database;

public class BildAngaben {

	private Breite breite = Breite.Prozent;  
	private double width = 100;

	public BildAngaben (double width, Breite breite) {
		this.width = width;
		this.breite = breite;
	}
	
	public String getBreitenAng() {
		// Width 50 with Pixel gives "50.0px"; any other unit gives "%".
		return width + ((breite == Breite.Pixel) ? "px" : "%");
	}

	public Breite getBreite() {
		return breite;
	}

	public void setBreite(Breite breite) {
		this.breite = breite;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}
	
}
