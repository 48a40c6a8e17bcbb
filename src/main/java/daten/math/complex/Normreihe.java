package daten.math.complex;

import daten.math.Werte;

/**
 * Ausgabe von Bauteilwerten und Zeigergrößen mit Vorsilben (k, m, µ ...), wie sie die Werte der
 * Normreihen (E12 ...) tragen. Die Normreihen selbst und das Runden auf sie stehen in Werte.
 */
public class Normreihe {

	/** Wert mit Vorsilbe, z.B. 4700 gibt 4.7k */
	public static String w2s(double w) {
		return Werte.w2s(w);
	}

	/**
	 * Komplexe Größe mit Einheit; polar als Betrag und Winkel in Grad (230V∠-30°), sonst als Real-
	 * und Imaginärteil (199.2V-j115V).
	 */
	public static String w2s(Complex c, String einheit, boolean polar) {
		if (polar)
			return Werte.w2s(c.getAbs(), einheit) + "∠" + Werte.w2s(Math.toDegrees(c.getArg())) + "°";
		double im = c.getImag();
		return Werte.w2s(c.getReal(), einheit) + (im < 0 ? "-" : "+") + "j" + Werte.w2s(Math.abs(im), einheit);
	}
}
