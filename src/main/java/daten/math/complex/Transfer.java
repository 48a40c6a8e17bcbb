package daten.math.complex;

import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.ZielEinheit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Collections;
import java.util.Vector;

/**
 * Übertragungsfunktion eines LZI-Systems, es erbt die Konstruktoren von
 * <code>BruchRat</code> und speichert zusätzlich Frequenzstützstellen und die
 * berechneten Werte für das Bodediagramm.
 */
public class Transfer extends BruchRat {

	/**
	 * zu zeichnende Kurve im Bodediagramm
	 */
	public static final int BF_F = 0;
	/**
	 * zu zeichnende Kurve im Bodediagramm
	 */
	public static final int WF_F = 1;
	/**
	 * zu zeichnende Kurve im Bodediagramm
	 */
	public static final int KF_F = 2;
	/**
	 * zu zeichnende Kurve im Bodediagramm
	 */
	public static final int BF_W = 3;
	/**
	 * zu zeichnende Kurve im Bodediagramm
	 */
	public static final int WF_W = 4;
	/**
	 * zu zeichnende Kurve im Bodediagramm
	 */
	public static final int KF_W = 5;

	// Frequenzstützstellen
	private double[] w;
	// Amplitudengang
	private double[] BAbs;
	// Winkelgang
	private double[] BArg;

	/// Betrag des Nullpunktes der Ortskurve
	private double NAbs;
	/// Winkel des Nullpunktes der Ortskurve
	private double NArg;

	/// Betrag des Unendlichpunktes der Ortskurve
	private double UAbs;
	/// Winkel des Unendlichpunktes der Ortskurve
	private double UArg;

	/**
	 * gibt an, ob der Frequenzgang bereits berechnet wurde
	 */
	private boolean fok = false;
	/**
	 * gibt an, ob das Bodediagramm bereits berechnet wurde
	 */
	private boolean bodeok = false;

	/**
	 * so viele Werte werden zwischen zwei Stellen berechnet, diese ist per
	 * default 50
	 */
	public static int WerteAnzahl = 50;

	/**
	 * Faktor für die Darstellung im Bodediagramm
	 */
	private double dBfakt = 1;
	/**
	 * Offset für die Darstellung im Bodediagramm
	 */
	private double dBoffset = 0;
	/**
	 * Faktor für die Darstellung im Bodediagramm
	 */
	private double argfakt = 1;
	/**
	 * Offset für die Darstellung im Bodediagramm
	 */
	private double argoffset = 0;
	/**
	 * Faktor für die Darstellung im Bodediagramm
	 */
	private double wfakt = 1;
	/**
	 * Offset für die Darstellung im Bodediagramm
	 */
	private double woffset = 0;
	/**
	 * Abstand der dB-Hauptlinien im Bodediagramm
	 */
	private int dBH = 20;
	/**
	 * Abstand der dB-Nebenlinien im Bodediagramm
	 */
	private int dBN = 10;
	/**
	 * Abstand der dB-Gitterlinien im Bodediagramm
	 */
	private int dBG = 2;
	/**
	 * Abstand der Winkel-Hauptlinien im Bodediagramm
	 */
	private int argH = 90;
	/**
	 * Abstand der Winkel-Nebenlinien im Bodediagramm
	 */
	private int argN = 30;
	/**
	 * Abstand der Winkel-Gitterlinien im Bodediagramm
	 */
	private int argG = 5;

	/**
	 * Konstruktor, berechnet die Frequenzstützstellen w und die aus G(jw)
	 * berechneten Daten
	 * 
	 * @see #calcFrequ()
	 * @see #calcBode()
	 * @param Z Zählerpolynom
	 * @param N Nennerpolynom
	 */
	public Transfer(Polynom Z, Polynom N) {
		// w and the Bode data are filled here, so fok and bodeok are both true afterwards.
		super(Z, N);
		calcFrequ();
		calcBode();
	}

	/**
	 * Konstruktor übernimmt Zähler und Nenner eines Bruchs in eine Übertragung
	 * 
	 * @see #calcFrequ()
	 * @see #calcBode()
	 * @param B Bruch
	 */
	public Transfer(BruchRat B) {
		super(B.getZ(), B.getN());
		calcFrequ();
		calcBode();
	}

	/**
	 * Erzeugt Transferfunktion aus String
	 * 
	 * @param Var Variable für die Übertragungsfunktion, meist "s"
	 * @param text Funktionstext, wird mit ca.Calculate zerlegt
	 * @see Calculate
	 * @see Transfer#Transfer(BruchRat)
	 * @return neue Übertragungsfunktion
	 */
	public static Transfer parseString(String Var, String text) {
		VarHash vars = Calculate.getConstants(Calculate.CONST.MATH);
		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.MAXIMA);
		CalcErgebnis e = Calculate.calculate(text, vars, cp);
		return new Transfer(e.toBruchrat(Var));
	}

	/**
	 * als String um die Transferfunktion im Hauptprogramm auszugeben
	 * 
	 * @return String der Transferfunktion
	 */
	public String toString() {
		// The variable is always printed as "s".
		return super.toString("s", new PrintPrecision());
	}

	/**
	 * Berechnung von Stellen, an denen der Frequenzgang berechnet werden soll. An
	 * denen ist dann meist etwas interessantes, z.B. bei den Polen und Nullstellen
	 * wird dann entsprechend der Ordnung mehr gerechnet.
	 * 
	 * @see BruchRat#getNullstellen()
	 * @see BruchRat#getPolstellen()
	 */
	public void calcFrequ() {
		Nullstelle[] n = getNullstellen();
		Nullstelle[] p = getPolstellen();
		// bodeok is cleared here, so a later paintBode recomputes BAbs and BArg for the new
		// points.
		fok = true;
		bodeok = false;
		Vector<Double> v = new Vector<Double>();
		/*
		 * Nullstellen
		 */
		for (int i = 0; i < n.length; i++) {
			// Wn = 0 would only add points at ω = 0, where log10 in OmegaToX gives −∞.
			if (n[i].getWn() == 0) {
				// W am Nullpunkt überspringen
				continue;
			}
			if (n[i].isComplex()) {
				// D benutzen für nicht lineare Skala
				double anz = 2 * WerteAnzahl * n[i].getAnzahl();
				for (int j = 1; j < anz; j++) {
					// Skalierte Umgebung
					double t = n[i].getD() / Math.tan(Math.PI * j / anz);

					// With t = D / tan(π·j/anz), Wn·(−t+√(t²+1)) equals Wn/(t+√(t²+1)). So the
					// points for j and anz−j multiply to Wn², which places them symmetric to Wn on
					// a log axis. j = anz/2 gives t ≈ 0 and ω = Wn, and D sets how tightly the
					// points crowd around Wn.
					v.addElement(new Double(n[i].getWn() * (-t + Math.sqrt(t * t + 1.0d))));
				}
			} else {
				// nicht lineare Skala von 0 bis Wn
				double anz = WerteAnzahl * n[i].getAnzahl();
				for (int j = 1; j < anz; j++) {
					// j = anz/2 gives Wn·tan(π/4) = Wn, so half the points lie below Wn and half
					// above. With WerteAnzahl 50 and getAnzahl() 1 they run from Wn·tan(1.8°) ≈
					// 0.031·Wn to Wn·tan(88.2°) ≈ 31.8·Wn.
					v.addElement(new Double(n[i].getWn() * Math.tan(Math.PI / 2.0d * j / anz)));
				}
			}
		}
		/*
		 * Polstellen
		 */
		for (int i = 0; i < p.length; i++) {
			if (p[i].getWn() == 0) {
				// Pol am Nullpunkt überspringen
				continue;
			}
			if (p[i].isComplex()) {
				// D benutzen für nicht lineare Skala
				double anz = 2 * WerteAnzahl * p[i].getAnzahl();
				for (int j = 1; j < anz; j++) {
					// Skalierte Umgebung
					double t = p[i].getD() / Math.tan(Math.PI * j / anz);

					v.addElement(new Double(p[i].getWn() * (-t + Math.sqrt(t * t + 1.0d))));
				}
			} else {
				// nicht lineare Skala von 0 bis Wn
				double anz = WerteAnzahl * p[i].getAnzahl();
				for (int j = 1; j < anz; j++) {
					v.addElement(new Double(p[i].getWn() * Math.tan(Math.PI / 2.0d * j / anz)));
				}
			}
		}
		if (v.size() < 10) {
			// zu wenige Stellen, logarithmisch verteilte Standardwerte ergänzen
			for (int i = 0; i < 20; i++) {
				// This runs when there are fewer than 10 points, e.g. when every zero and pole
				// lies at the origin. It adds 20 points 10^((i−10)/7), from about 0.037 to about
				// 19.3. So w always holds at least 10 values, and the min/max getters never index
				// an empty array.
				v.addElement(new Double(Math.pow(10, (double) (i - 10) / 7.0d)));
			}
		}

		// Liste sortieren
		Collections.sort(v);

		// in Array speichern ...
		w = new double[v.size()];
		// w is sorted ascending and holds rad/s; getOmegaMin/Max depend on this order. Equal
		// values, e.g. from a shared Wn, are kept.
		for (int i = 0; i < v.size(); i++) {
			w[i] = v.elementAt(i).doubleValue();
		}
	}

	/**
	 * Berechnung des bodeplots aus den w
	 * 
	 * @see #calcFrequ()
	 */
	public void calcBode() {
		// The loop below sizes BAbs and BArg from w.length, so both arrays always match w index by
		// index.
		if (!fok) {
			calcFrequ();
		}
		// Grenzwert für w gegen unendlich
		if (Z.getGrad() > N.getGrad()) {
			// The limit for ω → ∞ follows only from the degree difference. UArg is 90° per degree
			// of difference, e.g. numerator degree 0 and denominator degree 2 give −180°.
			UAbs = Double.POSITIVE_INFINITY;
		}
		if (Z.getGrad() < N.getGrad()) {
			UAbs = 0;
		}
		if (Z.getGrad() == N.getGrad()) {
			// Kontantes Absolutglied (z.B. Gegenkopplung --> kwf)
			UAbs = Z.getk() / N.getk();
		}
		UArg = Math.PI / 2 * (Z.getGrad() - N.getGrad()) * 180 / Math.PI;
		// NAbs and NArg are the value at s = 0, the start point of the locus.
		NAbs = cAbs(Complex.ZERO);
		NArg = cArg(Complex.ZERO) * 180 / Math.PI;

		BAbs = new double[w.length];
		BArg = new double[w.length];
		for (int i = 0; i < w.length; i++) {
			BAbs[i] = cAbs(new Complex(0, w[i]));
			// BArg is stored in degrees, and every reader converts it back with π/180.
			BArg[i] = cArg(new Complex(0, w[i])) * 180 / Math.PI;
		}

		bodeok = true;
	}

	/**
	 * liefert frequenzstützstellen zurück
	 * 
	 * @return w
	 * @see #w
	 */
	public double[] getW() {
		return w;
	}

	/**
	 * liefert betrag zurück
	 * 
	 * @return BAbs
	 * @see #BAbs
	 * @see #getBArg()
	 */
	public double[] getBAbs() {
		return BAbs;
	}

	/**
	 * liefert winkel zurück
	 * 
	 * @return BArg
	 * @see #BArg
	 * @see #getBAbs()
	 */
	public double[] getBArg() {
		return BArg;
	}

	/**
	 * liefert betrag für w=0 zurück
	 * 
	 * @return NAbs
	 * @see #NAbs
	 */
	public double getNAbs() {
		return NAbs;
	}

	/**
	 * liefert winkel für w=0 zurück
	 * 
	 * @return NArg
	 * @see #NArg
	 */
	public double getNArg() {
		return NArg;
	}

	/**
	 * liefert betrag für w=unendlich zurück
	 * 
	 * @return UAbs
	 * @see #UAbs
	 */
	public double getUAbs() {
		return UAbs;
	}

	/**
	 * liefert winkel für w=unendlich zurück
	 * 
	 * @return UArg
	 * @see #UArg
	 */
	public double getUArg() {
		return UArg;
	}

	/**
	 * gibt zurück, ob frequenzgang schon berechnet wurde
	 * 
	 * @see #fok
	 * @return fok
	 */
	public boolean isFok() {
		return fok;
	}

	/**
	 * gibt zurück, ob Bodeplot bereits berechnet wurde
	 * 
	 * @see #bodeok
	 * @return bodeok
	 */
	public boolean isBodeok() {
		return bodeok;
	}

	/**
	 * kleinste Kreisfrequenz
	 * 
	 * @return w[0]
	 */
	public double getOmegaMin() {
		return w[0];
	}

	/**
	 * größte Kreisfrequenz
	 * 
	 * @return w[w.length-1]
	 */
	public double getOmegaMax() {
		return w[w.length - 1];
	}

	/**
	 * niedrigster Absolutwert
	 * 
	 * @return kleinster BAbs
	 */
	public double getAbsMin() {
		// These getters read BAbs and BArg as left by the last calcBode.
		double ret = BAbs[0];
		for (double b : BAbs) {
			if (b < ret) {
				ret = b;
			}
		}
		return ret;
	}

	/**
	 * Größter Absolutwert
	 * 
	 * @return größter BAbs
	 */
	public double getAbsMax() {
		double ret = BAbs[0];
		for (double b : BAbs) {
			if (b > ret) {
				ret = b;
			}
		}
		return ret;
	}

	/**
	 * kleinster Realteil
	 * 
	 * @return kleinster Realteil
	 */
	public double getReMin() {
		// BArg is in degrees and is converted to radians for cos and sin.
		double ret = BAbs[0] * Math.cos(BArg[0] * Math.PI / 180);
		for (int i = 1; i < BAbs.length; i++) {
			double re = BAbs[i] * Math.cos(BArg[i] * Math.PI / 180);
			if (re < ret) {
				ret = re;
			}
		}
		return ret;
	}

	/**
	 * größter Realteil
	 * 
	 * @return größter Realteil
	 */
	public double getReMax() {
		double ret = BAbs[0] * Math.cos(BArg[0] * Math.PI / 180);
		for (int i = 1; i < BAbs.length; i++) {
			double re = BAbs[i] * Math.cos(BArg[i] * Math.PI / 180);
			if (re > ret) {
				ret = re;
			}
		}
		return ret;
	}

	/**
	 * kleinster Imaginärteil
	 * 
	 * @return kleinster Imaginärteil
	 */
	public double getImMin() {
		double ret = BAbs[0] * Math.sin(BArg[0] * Math.PI / 180);
		for (int i = 1; i < BAbs.length; i++) {
			double im = BAbs[i] * Math.sin(BArg[i] * Math.PI / 180);
			if (im < ret) {
				ret = im;
			}
		}
		return ret;
	}

	/**
	 * größter Imaginärteil
	 * 
	 * @return größter Imaginärteil
	 */
	public double getImMax() {
		double ret = BAbs[0] * Math.sin(BArg[0] * Math.PI / 180);
		for (int i = 1; i < BAbs.length; i++) {
			double im = BAbs[i] * Math.sin(BArg[i] * Math.PI / 180);
			if (im > ret) {
				ret = im;
			}
		}
		return ret;
	}

	/**
	 * niedrigster Argument in Grad
	 * 
	 * @return kleinster BArg
	 */
	public double getArgMinGrad() {
		double ret = BArg[0];
		for (double b : BArg) {
			if (b < ret) {
				ret = b;
			}
		}
		return ret;
	}

	/**
	 * größtes Argument in Grad
	 * 
	 * @return größtes BArg
	 */
	public double getArgMaxGrad() {
		double ret = BArg[0];
		for (double b : BArg) {
			if (b > ret) {
				ret = b;
			}
		}
		return ret;
	}

	/**
	 * Berechnung des Bildschirmpunktes im Bodediagramm für dB
	 */
	private int dBToY(double dB) {
		return (int) (dB * dBfakt + dBoffset);
	}

	/**
	 * Berechnung des Bildschirmpunktes im Bodediagramm für Abs
	 */
	private int AbsToY(double abs) {
		return dBToY(20d * Math.log10(abs));
	}

	/**
	 * Berechnung des Bildschirmpunktes im Bodediagramm für Arg
	 */
	private int GradToY(double arg) {
		return (int) (arg * argfakt + argoffset);
	}

	/**
	 * Berechnung des Bildschirmpunktes im Bodediagramm für Omega
	 */
	private int OmegaToX(double omega) {
		return (int) (Math.log10(omega) * wfakt + woffset);
	}

	/**
	 * versucht eine Kurve in das Bodediagramm zu zeichnen. Es stellt nach allen
	 * Seiten einen Rand um die Frequenz bereit, der eine Mehrkurvenzeichnung
	 * ermöglicht. Deshalb sollten alle Kurven in gleicher Größe gezeichnet werden,
	 * ergo auch die gleichen Height und Width haben.
	 * 
	 * @param g     Graphikobjekt
	 * @param width verfügbare Breite
	 * @param height verfügbare Höhe
	 * @param mode  Modus, Konstanten stehen ganz oben
	 */
	public void paintBode(Graphics2D g, int width, int height, int mode) {
		if (!fok) {
			calcFrequ();
		}
		/*
		 * Randberechnung
		 */
		double Amin = -180;
		double Amax = 180;
		double Bmin = 0.01;
		double Bmax = 10;
		double wmin = 1;
		double wmax = 1000;

		/*
		 * Omega-Begrenzungen
		 */

		if (mode < BF_W) {
			// Modes below 3 (BF_F, WF_F, KF_F) use a Hz axis, so the rad/s values in w are divided
			// by 2π. Adding 1000 before the int cast turns truncation into floor for logs above
			// −1000. For example, ω_min 0.05 → 0.00796 Hz → log −2.1 → 997.9 → 997 → 10^−3 Hz.
			wmin = Math.pow(10, (int) (Math.log10(getOmegaMin() / 2 / Math.PI) + 1000) - 1000);
			// +999.99 and −999 round the log up, e.g. 2.3 → 3. A log less than 0.01 above an
			// integer rounds down instead, so 100.0 stays 100.
			wmax = Math.pow(10, (int) (Math.log10(getOmegaMax() / 2 / Math.PI) + 999.99) - 999);
		} else {
			wmin = Math.pow(10, (int) (Math.log10(getOmegaMin()) + 1000) - 1000);
			wmax = Math.pow(10, (int) (Math.log10(getOmegaMax()) + 999.99) - 999);
		}
		// The axis always spans at least two decades.
		if (wmax / wmin < 100) {
			wmax = 100 * wmin;
		}
		/*
		 * Absolutwerte-Begrenzungen
		 */
		Bmin = Math.pow(10, (int) (Math.log10(getAbsMin()) + 1000) - 1000);
		// Magnitude bounds are whole decades around the smallest and largest BAbs, found with the
		// same floor/ceil trick.
		Bmax = Math.pow(10, (int) (Math.log10(getAbsMax()) + 999.99) - 999);
		/*
		 * Winkel-Begrenzungen
		 */
		Amin = ((int) (getArgMinGrad() / 90 + 1000) - 1000) * 90;
		// Angle bounds are multiples of 90°. For example, a minimum of −135° gives −1.5+1000 → 998
		// → −180°.
		Amax = ((int) (getArgMaxGrad() / 90 + 999.99) - 999) * 90;
		argH = 90;
		argN = 30;
		argG = 5;
		/*
		 * größere Bereiche bei kwf und bwf+wwf
		 */
		if (mode == KF_F || mode == KF_W) {
			// In the KF modes magnitude and angle share one y axis, on which one decade (20 dB)
			// equals 90°. Both ranges are widened to their union in decades: Bmin 0.01 and Amin
			// −270° give ymin −3, so Bmin becomes 0.001.
			double ymin = Math.log10(Bmin);
			double ymax = Math.log10(Bmax);
			if (ymin > Amin / 90) {
				ymin = Amin / 90;
			}
			if (ymax < Amax / 90) {
				ymax = Amax / 90;
			}
			Bmin = Math.pow(10, ymin);
			Bmax = Math.pow(10, ymax);
			Amin = ymin * 90;
			Amax = ymax * 90;
			argN = 45;
			argG = 15;

		}

		// Korrektur wenn 0db / 0Grad im Bild sind
		if (Bmax < 2) {
			// 10^0.2 is 4 dB, and Amax ≥ 18° is the same 0.2 decade on the shared scale. This
			// keeps the 0 dB / 0° line clear of the top edge.
			Bmax = Math.pow(10, 0.2);
			if (Amax < 18) {
				Amax = 18;
			}
		}

		paintBode(g, width, height, wmin, wmax, Bmin, Bmax, Amin, Amax, mode);
	}

	public void paintBode(Graphics2D g, int width, int height, double wmin, double wmax, double Bmin, double Bmax,
			double Amin, double Amax, int mode) {
		// Non-finite bounds would make the scale factors below infinite or NaN. An error text is
		// drawn instead, and no field is changed.
		if (!Double.isFinite(wmin) || !Double.isFinite(wmax) || !Double.isFinite(Bmin) || !Double.isFinite(Bmax)
				|| !Double.isFinite(Amin) || !Double.isFinite(Amax)) {
			g.setColor(Color.red);
			g.drawString("Fehler im Bodediagramm!", 10, 30);
			g.drawString("Ein Wert ist unendlich oder NaN", 10, 130);
			g.drawString("Übertragungsfunktion : " + toString(), 10, 230);
			return;
		}
		int fontsize = 25;
		Stroke sa = g.getStroke();
		g.setFont(new Font(g.getFont().getFamily(), g.getFont().getStyle(), fontsize));

		// The factors are negative so that larger values go up. Bmax and Amax map to y = 0, Bmin
		// and Amin to y = height, wmin to x = 0 and wmax to x = width. They are stored in fields
		// because dBToY, GradToY and OmegaToX read them.
		dBfakt = -height / (20 * Math.log10(Bmax) - 20 * Math.log10(Bmin));
		dBoffset = -20 * Math.log10(Bmax) * dBfakt;
		argfakt = -height / (Amax - Amin);
		argoffset = -Amax * argfakt;
		wfakt = -width / (Math.log10(wmin) - Math.log10(wmax));
		woffset = -Math.log10(wmin) * wfakt;

		// Achsenposition
		int posFAchse = 0;

		// Kurvenberechnen
		if (!bodeok) {
			// This is reached only when calcFrequ ran without calcBode after it; the constructors
			// leave bodeok true. w is then permanently extended over the plotted range, and
			// calcBode marks the result done, so later calls with another range reuse these
			// points.
			if (!fok) {
				calcFrequ();
			}
			/*
			 * erstmal grobe Stellen
			 */

			// vorhandene Frequenzen übernehmen
			Vector<Double> v = new Vector<Double>();
			for (double wx : w) {
				v.add(wx);
			}
			/*
			 * logarithmische Schritte über den gesamten Bereich
			 */
			double fakt = Math.pow(wmax / wmin, 0.001);
			// fakt^1000 = wmax/wmin, so the loop adds roughly 1000 points; rounding may add or
			// drop the last one.
			double min = wmin;
			double max = wmax;
			// In Hz modes wmin and wmax are in Hz but w holds rad/s, hence the factor 2π.
			if (mode < BF_W) {
				// Hz
				min = 2 * Math.PI * wmin;
				max = 2 * Math.PI * wmax;
			}
			for (double wx = min; wx <= max; wx = wx * fakt) {
				v.add(wx);
			}

			// Liste sortieren
			Collections.sort(v);

			// in Array speichern ...
			w = new double[v.size()];
			for (int i = 0; i < v.size(); i++) {
				w[i] = v.elementAt(i).doubleValue();
			}
			calcBode();
		}

		/*
		 * Hintergrund zeichnen Argument
		 */
		if (mode == WF_F || mode == WF_W || mode == KF_F || mode == KF_W) {
			// Degree lines run from floor(Amin) to ceil(Amax) in steps of argG. A line is major
			// when divisible by argH and minor when divisible by argN.
			int argM = ((int) (Amax + 999.9)) - 999;
			int argS = ((int) (Amin + 1000)) - 1000;
			for (int i = argS; i <= argM; i += argG) {
				int y = GradToY(i);
				if (i % argH == 0) {
					g.setColor(Color.red);
					// Beschriftung
					if (y - 2 < fontsize) {
						// Near the top edge the label goes below the line so it stays inside the
						// image.
						g.drawString(Integer.toString(i) + "°", width - 100, y + fontsize + 2);
					} else {
						g.drawString(Integer.toString(i) + "°", width - 100, y - 2);
					}
					// Hauptlinien
					g.setStroke(new BasicStroke(3));
				} else if (i % argN == 0) {
					// Nebenlinien
					g.setColor(Color.pink);
				} else {
					// Gitterlinien
					g.setColor(Color.orange);
				}
				g.drawLine(0, y, width, y);
				g.setStroke(sa);
				if (i == 0) {
					posFAchse = y;
				}
			}
		}
		/*
		 * Hintergrund zeichnen, dB
		 */
		if (mode == BF_F || mode == BF_W || mode == KF_F || mode == KF_W) {
			// The dB range covers whole decades of magnitude, i.e. multiples of 20 dB.
			int dBM = 20 * (((int) (Math.log10(Bmax) + 999.9)) - 999);
			int dBS = 20 * (((int) (Math.log10(Bmin) + 1000)) - 1000);
			for (int i = dBS; i <= dBM; i += dBG) {
				int y = dBToY(i);
				if (i % dBH == 0) {
					g.setColor(Color.black);
					// Beschriftung
					if (y - 2 < fontsize) {
						g.drawString(Integer.toString(i) + " dB", 50, y + fontsize + 2);
					} else {
						g.drawString(Integer.toString(i) + " dB", 50, y - 2);
					}
					// Hauptlinien
					g.setColor(Color.blue);
					g.setStroke(new BasicStroke(3));
				} else if (i % dBN == 0) {
					// Nebenlinien
					g.setColor(Color.magenta);
				} else {
					// Gitterlinien
					g.setColor(Color.lightGray);
				}
				g.drawLine(0, y, width, y);
				g.setStroke(sa);
				if (i == 0) {
					posFAchse = y;
				}
			}
		}

		/*
		 * Omegazeichnung
		 */
		if (posFAchse > height - fontsize - 2) {
			// posFAchse is the y of the 0° line, or of the 0 dB line when both are drawn, since
			// the dB loop runs later. It stays 0 when neither line is in range. Frequency labels
			// go just below it, or just above when it is near the bottom edge.
			posFAchse -= 2;
		} else {
			posFAchse += fontsize + 2;
		}
		// fExp rounds log10(wmin) up and fMant takes its leading digit. The loop draws 1..9 ×
		// 10^fExp per decade and labels only mantissa 1. With wmin 0.01, fExp is −2 and fMant is
		// 1.
		int fExp = ((int) (Math.log10(wmin) + 999.9)) - 999;
		int fMant = (int) (wmin / Math.pow(10, fExp));
		double om;
		while ((om = fMant * Math.pow(10, fExp)) <= wmax) {
			if (fMant == 1) {
				g.setStroke(new BasicStroke(3));
				g.setColor(Color.blue);
			} else {
				g.setColor(Color.lightGray);
			}
			int x = OmegaToX(om);
			g.drawLine(x, 0, x, height);
			g.setStroke(sa);
			if (fMant == 1) {
				g.setColor(Color.blue);
				if (x < width - 20) {
					String text = "";
					text = Werte.w2s(om);
					if (mode < BF_W) {
						text += "Hz";
					} else {
						text += "s^-1";
					}

					g.drawString(text, x + 2, posFAchse);
				}
			}
			fMant++;
			if (fMant > 9) {
				fMant = 1;
				fExp++;
			}
		}

		/*
		 * Kurven zeichnen
		 */
		int x[] = new int[w.length + 2];
		// Frequenzachse
		for (int i = 0; i < w.length; i++) {
			// x has two extra slots, x[0] at wmin and the last at wmax, so the curve spans the
			// whole width. w is divided by 2π in Hz modes.
			if (mode < BF_W) {
				x[i + 1] = OmegaToX(w[i] / 2 / Math.PI);
			} else {
				x[i + 1] = OmegaToX(w[i]);
			}
			x[0] = OmegaToX(wmin);
			x[x.length - 1] = OmegaToX(wmax);
		}
		g.setStroke(new BasicStroke(5));
		/*
		 * nur Betrag bei BWF (und KWF)
		 */
		if (mode == BF_F || mode == BF_W || mode == KF_F || mode == KF_W) {
			g.setColor(Color.black);
			int y[] = new int[w.length + 2];
			for (int i = 0; i < w.length; i++) {
				y[i + 1] = AbsToY(BAbs[i]);
			}
			// The end points are evaluated directly at the axis limits, converted to rad/s in Hz
			// modes, because w need not reach them.
			if (mode < BF_W) {
				y[0] = AbsToY(cAbs(new Complex(0, (wmin * 2 * Math.PI))));
				y[y.length - 1] = AbsToY(cAbs(new Complex(0, (wmax * 2 * Math.PI))));
			} else {
				y[0] = AbsToY(cAbs(new Complex(0, wmin)));
				y[y.length - 1] = AbsToY(cAbs(new Complex(0, wmax)));
			}
			g.drawPolyline(x, y, x.length);
		}
		/*
		 * Nur wf
		 */
		if (mode == WF_F || mode == WF_W || mode == KF_F || mode == KF_W) {
			g.setColor(Color.red);
			int y[] = new int[w.length + 2];
			for (int i = 0; i < w.length; i++) {
				y[i + 1] = GradToY(BArg[i]);
			}
			if (mode < BF_W) {
				y[0] = GradToY(cArg(new Complex(0, (wmin * 2 * Math.PI))) * 180 / Math.PI);
				y[y.length - 1] = GradToY(cArg(new Complex(0, (wmax * 2 * Math.PI))) * 180 / Math.PI);
			} else {
				y[0] = GradToY(cArg(new Complex(0, wmin)) * 180 / Math.PI);
				y[y.length - 1] = GradToY(cArg(new Complex(0, wmax)) * 180 / Math.PI);
			}
			g.drawPolyline(x, y, x.length);
		}
		g.setStroke(sa);
	}

	/**
	 * zeichnet die Ortskurve in einem Bereich, der alle berechneten Punkte mit
	 * etwas Rand enthält.
	 * 
	 * @param g      Graphikobjekt
	 * @param width  verfügbare Breite
	 * @param height verfügbare Höhe
	 */
	public void paintOrtskurve(Graphics2D g, int width, int height) {
		// Adds 10% of each range as margin on both sides.
		double remin = getReMin() - (getReMax() - getReMin()) * 0.1;
		double remax = getReMax() + (getReMax() - getReMin()) * 0.1;

		double immin = getImMin() - (getImMax() - getImMin()) * 0.1;
		double immax = getImMax() + (getImMax() - getImMin()) * 0.1;

		paintOrtskurve(g, width, height, remin, remax, immin, immax);
	}

	/**
	 * versucht den Ortskurve in anderem Bereich zu zeichnen, deshalb kann das
	 * Einzeichnen von Kurven Geisterbahnfahren hervorrufen. Merke: Realteil
	 * x-Achse, Imaginärteil y-Achse. (Mathenüsse mal ein bischen aufpassen ;-)
	 * 
	 * @param g      Graphikobjekt
	 * @param width  verfügbare Breite
	 * @param height verfügbare Höhe
	 * @param ReMin  niedrigster Realteil für x-Achse links
	 * @param ReMax  größter Realteil für x-Achse rechts
	 * @param ImMin  niedrigster Imaginärteil Teil für y-Achse unten
	 * @param ImMax  größter Imaginärteil für y-Achse oben
	 */
	public void paintOrtskurve(Graphics2D g, int width, int height, double ReMin, double ReMax, double ImMin,
			double ImMax) {
		int fontsize = 25;
		Stroke sa = g.getStroke();
		// Kurven berechnen ...
		if (!bodeok) {
			calcBode();
		}

		// Fy is negative so positive imaginary parts go up.
		double Fx = width / (ReMax - ReMin);
		double Fy = -height / (ImMax - ImMin);

		// Ursprung im Bild, Bild geht von x=0 bis x=width und y=0 bis y=height
		int Ox = (int) (-ReMin * Fx);
		// Ox and Oy are the pixel position of the origin and may lie outside the image. In that
		// case the labels use a fixed margin.
		int Oy = (int) (-ImMax * Fy);

		int Sy = 0;
		int Sx = 0;
		g.setFont(new Font(g.getFont().getFamily(), g.getFont().getStyle(), fontsize));
		// Und mal schauen ob Ox und Oy sichtbar sind ...
		if (Ox >= 0 && Ox <= width - 100) {
			Sx = Ox + 2;
		} else {
			Sx = 20;
		}
		if (Oy >= 0 && Oy <= height - fontsize - 2) {
			Sy = Oy + fontsize + 2;
		} else {
			Sy = 30;
		}

		// Re(Gx) und Im(Gx) Einheit
		double Gx = Math.pow(10, (int) Math.log10(ReMax - ReMin) - 3);
		// The grid unit is a power of ten three decades below the range width, e.g. width 25 → log
		// 1.4 → 10^−2. The int cast truncates toward zero, so width 0.5 gives 10^−3.
		double Gy = Math.pow(10, (int) Math.log10(ImMax - ImMin) - 3);
		// Linienabstände
		int HRx = 10;
		int GiX = 1;
		// Gx·Fx is the pixel size of one grid unit. The tests go from wide to narrow, and each
		// later match overrides the earlier one. For example, 0.32 px gives minor lines every 100
		// units and major lines every 1000.
		if (Math.abs(Gx * Fx) < 20) {
			HRx = 20;
			GiX = 2;
		}
		if (Math.abs(Gx * Fx) < 10) {
			HRx = 50;
			GiX = 10;
		}
		if (Math.abs(Gx * Fx) < 5) {
			HRx = 100;
			GiX = 10;
		}
		if (Math.abs(Gx * Fx) < 2) {
			HRx = 200;
			GiX = 20;
		}
		if (Math.abs(Gx * Fx) < 1) {
			HRx = 500;
			GiX = 100;
		}
		if (Math.abs(Gx * Fx) < 0.5) {
			HRx = 1000;
			GiX = 100;
		}
		if (Math.abs(Gx * Fx) < 0.2) {
			HRx = 2000;
			GiX = 200;
		}
		int HRy = 10;
		int GiY = 1;
		if (Math.abs(Gy * Fy) < 20) {
			HRy = 20;
			GiY = 2;
		}
		if (Math.abs(Gy * Fy) < 10) {
			HRy = 50;
			GiY = 10;
		}
		if (Math.abs(Gy * Fy) < 5) {
			HRy = 100;
			GiY = 10;
		}
		if (Math.abs(Gy * Fy) < 2) {
			HRy = 200;
			GiY = 20;
		}
		if (Math.abs(Gy * Fy) < 1) {
			HRy = 500;
			GiY = 100;
		}
		if (Math.abs(Gy * Fy) < 0.5) {
			HRy = 1000;
			GiY = 100;
		}
		if (Math.abs(Gy * Fy) < 0.2) {
			HRy = 2000;
			GiY = 200;
		}

		// Kleine Liniengitter malen ...
		g.setColor(Color.lightGray);
		// senkrechte
		for (int i = (int) (ReMin / Gx) - 2; i < ReMax / Gx + 2; i++) {
			// Starting two units outside the range also draws the lines at the edges.
			int x = (int) (i * Gx * Fx + Ox);
			if (i % GiX == 0) {
				g.drawLine(x, 0, x, height);
			}
		}
		// waagerechte
		for (int i = (int) (ImMin / Gy) - 2; i < ImMax / Gy + 2; i++) {
			int y = (int) (i * Gy * Fy + Oy);
			if (i % GiY == 0) {
				g.drawLine(0, y, width, y);
			}
		}
		// senkrechte und Beschriftung
		for (int i = (int) (ReMin / Gx) - 2; i < ReMax / Gx + 2; i++) {
			int x = (int) (i * Gx * Fx + Ox);
			if (i % HRx == 0) {
				g.setColor(Color.blue);
				g.drawString(Werte.w2s(i * Gx), x + 2, Sy);
				// Hauptlinien
				g.setStroke(new BasicStroke(3));
				g.drawLine(x, 0, x, height);
				g.setStroke(sa);
			}
		}
		// waagerechte und Beschriftung
		for (int i = (int) (ImMin / Gy) - 2; i < ImMax / Gy + 2; i++) {
			int y = (int) (i * Gy * Fy + Oy);
			if (i % HRy == 0) {
				g.setColor(Color.blue);
				g.drawString(Werte.w2s(i * Gy) + " j", Sx, y - 2);
				// Hauptlinien
				g.setStroke(new BasicStroke(3));
				g.drawLine(0, y, width, y);
				g.setStroke(sa);
			}
		}

		/*
		 * Kurve mit w -> 0 in Nullpunkt und w -> unendlich im Unendlichpunkt
		 */
		int x[] = new int[w.length + 2];
		int y[] = new int[w.length + 2];
		for (int i = 0; i < w.length; i++) {
			x[i + 1] = (int) (BAbs[i] * Math.cos(BArg[i] * Math.PI / 180) * Fx) + Ox;
			y[i + 1] = (int) (BAbs[i] * Math.sin(BArg[i] * Math.PI / 180) * Fy) + Oy;
		}

		// The end points are clamped to 1000 times a range width, so the int pixel casts stay
		// bounded even when NAbs or UAbs is infinite.
		double abs = NAbs;
		if (abs > 1000 * Math.abs(ReMax - ReMin)) {
			abs = 1000 * Math.abs(ReMax - ReMin);
		}
		x[0] = (int) (abs * Math.cos(NArg * Math.PI / 180) * Fx) + Ox;
		y[0] = (int) (abs * Math.sin(NArg * Math.PI / 180) * Fy) + Oy;
		abs = UAbs;
		if (abs > 1000 * Math.abs(ImMax - ImMin)) {
			abs = 1000 * Math.abs(ImMax - ImMin);
		}
		x[x.length - 1] = (int) (abs * Math.cos(UArg * Math.PI / 180) * Fx) + Ox;
		y[x.length - 1] = (int) (abs * Math.sin(UArg * Math.PI / 180) * Fy) + Oy;

		// einen Abstand zwischen je zwei Punkten soll es mindestens geben
		int px, py;
		g.setStroke(new BasicStroke(5));
		g.setColor(Color.black);
		g.drawPolyline(x, y, x.length);

		// Ausgewaehlte Punkte hervorheben
		g.setColor(Color.red);
		// A zero-length line drawn with the 5 px stroke shows as a dot.
		g.drawLine(x[0], y[0], x[0], y[0]);
		g.drawString("0Hz", x[0] + 2, y[0]);
		px = x[0];
		py = y[0];
		// A frequency label is placed only when the point is at least a tenth of the width away
		// from the last labelled point and from the ∞ point, e.g. 80 px at width 800.
		double mindist = width / 10;
		for (int i = 0; i < w.length; i++) {
			double d1 = Math.sqrt((x[i + 1] - px) * (x[i + 1] - px) + (y[i + 1] - py) * (y[i + 1] - py));
			double d2 = Math.sqrt((x[i + 1] - x[x.length - 1]) * (x[i + 1] - x[x.length - 1])
					+ (y[i + 1] - y[x.length - 1]) * (y[i + 1] - y[x.length - 1]));
			if (d1 > mindist && d2 > mindist) {
				// Nur weitermachen, wenn Punkt nicht im Bereich 0 oder unendlich liegt ...
				px = x[i + 1];
				py = y[i + 1];
				g.drawLine(px, py, px, py);
				// Labels always show Hz, computed as w/2π.
				g.drawString(Werte.w2s(w[i] / 2 / Math.PI) + "Hz", px + 2, py);
			}
		}

		g.drawLine(x[x.length - 1], y[x.length - 1], x[x.length - 1], y[x.length - 1]);
		// The transform is rotated by 90° to draw "8" as an ∞ sign, then undone in reverse order.
		// The leading spaces in "   Hz" leave room for the sign.
		g.translate(x[x.length - 1] + 2, y[x.length - 1]);
		g.rotate(-Math.PI / 2);
		g.drawString("8", 0, fontsize - 2);
		g.rotate(Math.PI / 2);
		g.translate(-x[x.length - 1] - 2, -y[x.length - 1]);
		g.drawString("   Hz", x[x.length - 1] + 2, y[x.length - 1]);
	}

}
