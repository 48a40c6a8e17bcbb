package plugins.plot;

import daten.math.Werte;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.GrundEinheitOffset;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;

import java.awt.Color;
import java.util.Vector;

/**
 * Verwaltet eine Achse eines Plots sowohl für normale, als auch für logarithmische
 * und andere Achsen.
 */
public class Achse {
	/**
	 * die Skalenart der Achse.
	 *
	 * Es stehen linear, logarithmisch und logarithmisch-dB Achsenskalen zur Verfügung.
	 */
	private SKALA skala;
	private int maxpixel;
	/**
	 * Pixels per unit of scale value: one unit for LINEAR, one decade for LOG, one dB for dB. It
	 * may be negative, which makes values fall as pixels rise.
	 */
	private double PixelProEinheit;
	/**
	 * Der Bezugspunkt der Achse relativ zum Ursprung des Screens oder der Kanvas.
	 *
	 * Der Ursprung liegt in 0.0 in Pixel.
	 * Der Nullpunkt der Achse bezogen auf diesen übergeordneten Ursprung ist dann origin.
	 */
	private double origin;

	/**
	 * Variable die für diese Achse steht.
	 *
	 * Variablen sind Teile der Werte-Bezeichnungen. Z.b. f für Frequenz oder R für Widerstand
	 */
	private String var;
	/**
	 * Name des zugehörigen Wertes der Variable.
	 */
	private String name;
	/**
	 * Einheit für die Werte auf der Achse.
	 *
	 * Alle Zahlendarstellungen auf der Achse werden mit dieser Einheit formatiert.
	 */
	private Einheit einheit;

	/**
	 * Angabe, ob die Achse geplottet ist.
	 */
	public boolean isPlotted = false;

	/**
	 * Orientiertung, innerhalb des Koordinatensystems.
	 */
	public ORIENTIERUNG orientierung = ORIENTIERUNG.HORIZONTAL;
	/**
	 * Kennzeichnung ob diese Achse die Hauptachse ist.
	 */
	public boolean isMasterAchse = false;
	public Color colorAchse = Color.black;
	public Color colorGrid = Color.black;
	public Color colorHelp = Color.lightGray;
	public Color colorLegend = Color.black;
	public Color colorNumbers = Color.blue;
	public int sizeLegend = 20;
	public int sizeNumbers = 15;

	/**
	 * Konstruktor einer Achse.
	 *
	 * @param orientierung  Orientierung (horizontal, vertikal, beutrag, ... )
	 * @param maxpixel  maximale pixelzahl dieser Achse
	 * @param PixelProEinheit Skalierung der pixel bezogen auf Einheitsintervalle der Skallenart
	 * @param origin  Pixel an dem der Koordinatenursprung der Zeichenbasis liegt (unter berücksichtigung der Skala)
	 * @param skala  Skalenart (linear, logarithmisch, db)
	 * @param var  Bezeichnung der Variable, die auf dieser Achse substituiert wird
	 * @param einheitString  Bezeichnung der Einheit der Werte auf der Achse
	 */
	public Achse(ORIENTIERUNG orientierung,int maxpixel,double PixelProEinheit,double origin,SKALA skala,String var,String einheitString) {
		this.orientierung=orientierung;
		this.skala=skala;
		this.maxpixel=maxpixel;
		this.PixelProEinheit=PixelProEinheit;
		// The name starts out equal to the variable until setName changes it.
		this.name=var;
		this.var=var;
		this.setEinheit(einheitString);
		this.origin=origin;
	}
	/**
	 * Konstruktor einer Achse.
	 *
	 * @param orientierung  Orientierung (horizontal, vertikal, beutrag, ... )
	 * @param maxpixel  maximale pixelzahl dieser Achse
	 * @param PixelProEinheit Skalierung der pixel bezogen auf Einheitsintervalle der Skallenart
	 * @param origin  Pixel an dem der Koordinatenursprung der Zeichenbasis liegt (unter berücksichtigung der Skala)
	 * @param skala  Skalenart (linear, logarithmisch, db)
	 * @param var  Bezeichnung der Variable, die auf dieser Achse substituiert wird
	 * @param einheit  Einheit für die angezeigten Werte
	 */
	public Achse(ORIENTIERUNG orientierung,int maxpixel,double PixelProEinheit,double origin,SKALA skala,String var,Einheit einheit) {
		this.orientierung=orientierung;
		this.skala=skala;
		this.maxpixel=maxpixel;
		this.PixelProEinheit=PixelProEinheit;
		this.name=var;
		this.var=var;
		this.setEinheit(einheit);
		this.origin=origin;
	}

	/**
	 * Konstruktor einer Achse.
	 *
	 * Diese Achse ist zentriert in der Basis ausgerichtet.
	 *
	 * @param orientierung  Orientierung (horizontal, vertikal, beutrag, ... )
	 * @param maxpixel  maximale pixelzahl dieser Achse
	 * @param PixelProEinheit Skalierung der pixel bezogen auf Einheitsintervalle der Skallenart
	 * @param skala  Skalenart (linear, logarithmisch, db)
	 * @param var  Bezeichnung der Variable, die auf dieser Achse substituiert wird
	 * @param einheit  der Einheit für die angezeigten Werte
	 */
	public Achse(ORIENTIERUNG orientierung,int maxpixel,double PixelProEinheit,SKALA skala,String var,Einheit einheit) {
		this.orientierung=orientierung;
		this.skala=skala;
		this.maxpixel=maxpixel;
		this.PixelProEinheit=PixelProEinheit;
		this.name=var;
		this.var=var;
		this.setEinheit(einheit);
		// Integer division: 501 pixels put the origin at 250.
		origin=maxpixel/2;
	}


	/**
	 * Erzeugt eine neue Achse mit einem Bereich von Min bis Max auf dieser Achse.
	 *
	 * @param orientierung  Orientierung der Richtung der Achse im Koordinatensystem
	 * @param maxpixel	Anzahl der Pixel dieser Achse
	 * @param min kleinster Wert der Achse
	 * @param max größter Wert der Achse
	 * @param skala Skalenart dieser Achse
	 * @param var Name der veränderlichen und substituierten Variable dieser Achse
	 * @param einheit Einheit der auf der Achse angezeigten Werte
	 * @return Eine neue erzeugte Achse mit den benötigten Einstellungen
	 */
	public static Achse newAchseBereich(ORIENTIERUNG orientierung,int maxpixel,double min,double max,SKALA skala,String var,Einheit einheit) {
		// Scale 1 and origin 0 only last until setMinMax recomputes both from the range.
		Achse ret=new Achse(orientierung,maxpixel,1,0,skala,var,einheit);
		ret.setMinMax(min,max);
		return ret;
	}

	/**
	 * Erzeugt eine neue Achse mit einem Bereich von Min bis Max auf dieser Achse.
	 *
	 * @param orientierung  Orientierung der Richtung der Achse im Koordinatensystem
	 * @param maxpixel	Anzahl der Pixel dieser Achse
	 * @param min kleinster Wert der Achse
	 * @param max größter Wert der Achse
	 * @param skala Skalenart dieser Achse
	 * @param name Name der veränderlichen und substituierten Variable dieser Achse
	 * @param einheitString Einheit der auf der Achse angezeigten Werte
	 * @return Eine neue erzeugte Achse mit den benötigten Einstellungen
	 */
	public static Achse newAchseBereich(ORIENTIERUNG orientierung,int maxpixel,double min,double max,SKALA skala,String name,String einheitString) {
		Achse ret=new Achse(orientierung,maxpixel,1,0,skala,name,einheitString);
		ret.setMinMax(min,max);
		return ret;
	}


	/**
	 * Diese Methode errechnet die Koordinaten auf dem Screen (in Pixel), die
	 * zum übergeordneten Wert gehören.
	 *
	 * Dabei wird die über die Skala eingestellte 'Richtung' der Umrechnung mit herangezogen.
	 *
	 * @param x Koordinaten innerhalb des Basis-Koordinatensystems
	 *
	 * @return Entsprechende gerundeten Koordinaten für die Darstellung auf dem Screen
	 */
	public int toScreen(double x) {
		double sk=WertToSkala(x);
		int px=SkalaToScreen(sk);
		return px;
	}

	/**
	 * Diese Methode errechnet die Koordinaten auf dem Screen (in Pixel), die
	 * zum übergeordneten Wert gehören.
	 *
	 * Dabei wird die über die Skala eingestellte 'Richtung' der Umrechnung mit herangezogen.
	 * Dies Methode errechnet im Gegensatz zu toScreen hier keine ganzzahligen Koordinaten.
	 *
	 * @param x Koordinaten innerhalb des Basis-Koordinatensystems
	 *
	 * @return Entsprechende Koordinaten (Double) für die Darstellung auf dem Screen
	 */
	public double toScreenD(double x) {
		double sk=WertToSkala(x);
		double px=SkalaToScreenD(sk);
		return px;
	}

	/**
	 * Erzeugt ein Array von Punkten in Pixel, dabei wird jeder Wert auf den Bereich -maxpixel*2 bis maxpixel*2 begrenzt.
	 * @param x Koordinaten in Format welches hier für die Achse vorgesehen ist
	 * @return Array von Punkten für paintings auf diese Achse in Pixel
	 */
	public int[] toScreen(double... x) {
		int[] px=new int[x.length];
		for (int i=0;i<x.length;i++) {
			double sk=WertToSkala(x[i]);
			int w=SkalaToScreen(sk);
			// Points far off the axis are pulled in to twice the axis length on either side. A
			// line toward them still leaves the visible area in the same direction, but with small
			// coordinates.
			if (w>maxpixel*2) {
				w=maxpixel*2;
			} else if (w<-maxpixel*2) {
				w=-maxpixel*2;
			}
			px[i]=w;
		}
		return px;
	}

	/**
	 * Diese Methode errechnet die zu einem Punkt in Pixel zugehörigen Werte bzgl.
	 * des übergeordneten Koordinatenssystems bezogen auf dieser Achse.
	 *
	 * Der Einfluss der eingestellten Skala wird mit berücksichtigt.
	 *
	 * @param pixel Punkt im Bezugssystem Pixel
	 *
	 * @return Koordinatenwert bezogen auf das Grund-Koordinatensystem
	 */
	public double toCoord(int pixel) {
		double sk=ScreenToSkala(pixel);
		double x=SkalaToWert(sk);
		return x;
	}

	/**
	 * Diese Methode errechnet zu einem Skalenwert die Screenkoordinate.
	 *
	 * @param skalenwert Koordinate bezogen auf die interne Skalenart Skale-System
	 *
	 * @return Entsprechende gerundeten Koordinaten für die Darstellung auf dem Screen (int)
	 */
	public int SkalaToScreen(Double skalenwert) {
		// The cast truncates toward zero rather than rounding: 12.7 becomes 12 and -12.7 becomes
		// -12.
		return (int)SkalaToScreenD(skalenwert);
	}

	/**
	 * Diese Methode errechnet zu einem Skalenwert die Screenkoordinate.
	 *
	 * Dies Methode errechnet im Gegensatz zu SkalaToScreen hier keine ganzzahligen Koordinaten.
	 * Das Ergebnis wird auf den Wertebereich von int begrenzt.
	 *
	 * @param skalenwert Koordinate bezogen auf die interne Skalenart Skale-System
	 *
	 * @return Entsprechende Koordinaten (double) für die Darstellung auf dem Screen
	 */
	public double SkalaToScreenD(Double skalenwert) {
		// Clamping to the int range keeps the cast in SkalaToScreen at the boundary instead of a
		// huge value. NaN fails both tests and is returned unchanged.
		double pixel=PixelProEinheit*skalenwert+origin;
		if (pixel>Integer.MAX_VALUE) return Integer.MAX_VALUE;
		if (pixel<Integer.MIN_VALUE) return Integer.MIN_VALUE;
		return pixel;
	}
	/**
	 * Diese Methode errechnet zu einer Koordinate in Pixel den Wert bezogen auf die Skala.
	 *
	 * @param pixel Punkt im Bezugssystem Pixel
	 *
	 * @return Skalenwert bezogen auf die Skalenart Skale-System
	 */
	public double ScreenToSkala(int pixel) {
		double skalenwert=((pixel-origin))/PixelProEinheit;
		return skalenwert;
	}

	/**
	 * Diese Methode errechnet zu einem Koordinatenwert bezogen auf das Grund-Koordinatensystem den Skalenwert bezogen auf die Skalenart Skale-System.
	 *
	 * Der Einfluss der eingestellten Skala wird mit berücksichtigt.
	 *
	 * Vom Skalenwert kommt man zum Pixelwert mit SkalaToScreen().
	 *
	 * @param wert Koordinatenwert bezogen auf das Grund-Koordinatensystem
	 *
	 * @return entsprechender Skalenwert bezogen auf die Skalenart Skale-System
	 */
	public double WertToSkala(double wert) {
		switch (skala) {
		case LOG:
			// The absolute value is taken, so -100 and 100 land on the same spot. Zero gives
			// negative infinity, which SkalaToScreenD clamps to the int limits.
			return Math.log10(wert<0?-wert:wert);
		case dB:
			// 20*log10|x|: 10 gives 20, 1 gives 0 and 0.1 gives -20.
			return 20*Math.log10(wert<0?-wert:wert);
		default:
			return wert;
		}
	}

	/**
	 * Diese Methode errechnet zu einem Skalenwert bezogen auf die Skalenart Skale-System den Koordinatenwert bezogen auf das Grund-Koordinatensystem.
	 *
	 * Der Einfluss der eingestellten Skala wird mit berücksichtigt.
	 *
	 * @param skalenwert entsprechender Skalenwert bezogen auf die Skalenart Skale-System
	 *
	 * @return Koordinatenwert bezogen auf das Grund-Koordinatensystem
	 */
	public double SkalaToWert(double skalenwert) {
		switch (skala) {
		case LOG:
			// The inverse always returns a positive number, so the sign removed in WertToSkala is
			// not restored.
			return Math.pow(10,skalenwert);
		case dB:
			return Math.pow(10,skalenwert/20);
		default:
			return skalenwert;
		}
	}

	/**
	 * Prüft Ob Achse Horizontal ausgerichtet ist.
	 *
	 * @return true, wenn die Orientierung gleich ORIENTIERUNG.HORIZONTAL, false sonst.
	 */
	public boolean isHorizontal() {
		if (orientierung==ORIENTIERUNG.HORIZONTAL)
			return true;
		return false;
	}

	/**
	 * Prüft Ob Achse vertikal ausgerichtet ist.
	 *
	 * Dies beinhaltet vertikale Achsen, Betragsachsen und Winkelachsen.
	 *
	 * @return true, wenn die Orientierung
	 * gleich ORIENTIERUNG.VERTIKAL, gleich ORIENTIERUNG.BETRAG oder gleich ORIENTIERUNG.WINKEL,
	 * false sonst.
	 */
	public boolean isVertikal() {
		// PARAMETER and UNUSED count as neither horizontal nor vertical.
		if (orientierung==ORIENTIERUNG.VERTIKAL||orientierung==ORIENTIERUNG.BETRAG||orientierung==ORIENTIERUNG.WINKEL)
			return true;
		return false;
	}

	/**
	 * Erzeugt eine Liste von Werten, die für die Darstellung innerhalb des Pixelbereichs zugelässen sind.
	 * Dabei wird wird versucht auf eine annähernd gleichmäßige Verteilung der Werte zu achten,
	 * welche möglichst durch 10er Potenze der Einheitsgrößen skalierbar ist.
	 * Bei LOG oder dB Achsen wird eine entsprechende gleichmäßige Verteilung bezogen auf die entsprechende Skalie angestrebt.
	 *
	 * @return Array von Werten für die Rasterlinien
	 */
	public double[] getGrid() {
		double minS=getMinSkala();
		double maxS=getMaxSkala();
		// With a negative scale the value at pixel 0 is the larger one, so the two ends are
		// swapped before stepping.
		if (minS>maxS) {
			double h=minS;
			minS=maxS;
			maxS=h;
		}
		double wS=maxS-minS;
		double T;
		double w;
		switch (skala) {
		case LOG:
			T=1;
			break;
		case dB:
			T=20;
			break;
		default:
			// For offset units the width is the difference of the converted ends, because
			// converting the width alone would also apply the offset.
			if (einheit instanceof GrundEinheitOffset) {
				w=einheit.SIwertToWertMitEinheit(maxS)-einheit.SIwertToWertMitEinheit(minS);
			} else {
				w=einheit.SIwertToWertMitEinheit(wS);
			}

			// Aims at one grid line about every 90 pixels. Example: 900 pixels over a span of 50
			// gives 5 per line, which Werte.get turns into the step.
			T=Werte.get(Math.abs(w/(maxpixel/90)),0,Werte.D3);
			if (orientierung==ORIENTIERUNG.WINKEL) {
				T=Werte.get(Math.abs(w/(maxpixel/90)),0,1.8,3,9);
			}
			// The step goes back to SI values here. Offset units stay in the axis unit, because
			// their grid is built in that unit below.
			if (!(einheit instanceof GrundEinheitOffset))
				T=einheit.wertToSIwert(T);
		}
		Vector<Double> grid=new Vector<Double>();
		if (T==0) return new double[0];
		// bei Offset-Einheiten wird das Raster in der Einheit der Achse berechnet
		if (einheit instanceof GrundEinheitOffset) {
			minS=einheit.SIwertToWertMitEinheit(minS);
			maxS=einheit.SIwertToWertMitEinheit(maxS);
		}

		// Starts one step below the truncated multiple of T, because the int cast rounds negative
		// values up. Runs 10 percent past the end. Example: minS 2.3 and T 1 try 1, 2, 3, …
		for (double sk=((int)(minS/T)-1)*T;sk<=maxS+wS*0.1;sk+=T) {
			// Only lines inside the range are kept. A tolerance of 1e-5 of the width keeps end
			// lines that floating point steps land just beside.
			if (sk>minS-wS*0.00001&&sk<maxS+wS*0.00001) {
				if (einheit instanceof GrundEinheitOffset) {
					grid.add(SkalaToWert(einheit.wertToSIwert(sk)));
				} else {
					grid.add(SkalaToWert(sk));
				}
			}
		}
		// With fewer than two lines the axis ends are used, so that getHelpGrid can always take a
		// step from the first two entries.
		if (grid.size()<2) {
			grid.add(toCoord(0));
			grid.add(toCoord(maxpixel));
		}
		double[] ret=new double[grid.size()];
		for (int i=0;i<grid.size();i++) ret[i]=grid.get(i);
		return ret;
	}

	/**
	 * Erzeugt eine Liste von Werten für Hilfslinien zwischen den Rasterlinien von getGrid().
	 * Die Feinheit richtet sich nach dem verfügbaren Pixelabstand;
	 * ist dieser zu klein, wird ein leeres Array geliefert.
	 *
	 * @return Array von Werten für die Hilfslinien
	 */
	public double[] getHelpGrid() {
		Vector<Double> mainGrid=new Vector<Double>();
		double[] mG=getGrid();
		if (mG.length<2) return new double[0];
		// The step comes from the first two main lines. If it is negative, the list is reversed so
		// the loops below always run upward.
		double T=mG[1]-mG[0];
		if (T==0) return new double[0];
		if (T>0) for (double d:mG) mainGrid.add(d);
		else {
			for (double d:mG) mainGrid.insertElementAt(d, 0);
			T=-T;
		}
		Vector<Double> grid=new Vector<Double>();
		double hg,sk,sT,w;
		switch (skala) {
		case LOG:
			// One extra decade is added on each side, so subdivisions between the outer main lines
			// and the axis edges are also produced.
			mainGrid.insertElementAt(SkalaToWert(WertToSkala(mainGrid.get(0))-1), 0);
			mainGrid.add(SkalaToWert(WertToSkala(mainGrid.get(mainGrid.size()-1))+1));
			// Pixels per decade decide the density. Above 80 pixels the marks are 2 to 9 times the
			// decade start, above 30 only 2 to 5, and otherwise there are no help lines.
			sT=Math.abs(PixelProEinheit);
			for (int i=1;i<mainGrid.size();i++) {
				hg=mainGrid.get(i-1);
				if (sT>80) {
					if ((toScreen(w=hg*2))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*3))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*4))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*5))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*6))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*7))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*8))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*9))>=0&&toScreen(w)<=maxpixel) grid.add(w);
				} else if (sT>30) {
					if ((toScreen(w=hg*2))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*3))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*4))>=0&&toScreen(w)<=maxpixel) grid.add(w);
					if ((toScreen(w=hg*5))>=0&&toScreen(w)<=maxpixel) grid.add(w);
				} else
					return new double[0];
			}
			break;
		case dB:
			mainGrid.insertElementAt(SkalaToWert(WertToSkala(mainGrid.get(0))-20), 0);
			mainGrid.add(SkalaToWert(WertToSkala(mainGrid.get(mainGrid.size()-1))+20));
			// Pixels per 20 dB. The help step becomes 2, 5 or 10 dB depending on the available
			// room.
			sT=Math.abs(PixelProEinheit*20);
			if (sT>200) T=2;
			else if (sT>100) T=5;
			else if (sT>50) T=10;
			else return new double[0];
			for (int i=1;i<mainGrid.size();i++)
				for (hg=WertToSkala(mainGrid.get(i-1))+T;hg<WertToSkala(mainGrid.get(i))-T*0.0001;hg+=T)
					if (toScreen(w=SkalaToWert(hg))>=0&&toScreen(w)<=maxpixel) grid.add(w);
			break;
		default:
			mainGrid.insertElementAt(mainGrid.get(0)-T, 0);
			mainGrid.add(mainGrid.get(mainGrid.size()-1)+T);
			// For a linear axis the scale value equals T, so sT is the number of pixels between
			// two main lines.
			sk=WertToSkala(T);
			sT=Math.abs(PixelProEinheit*sk);
			if (orientierung==ORIENTIERUNG.WINKEL) {
				// Angle axes are divided by 6 or 2 instead of 10, 5 or 2.
				if (sT>100) T/=6;
				else if (sT>50) T/=2;
				else return new double[0];
			} else {
				if (sT>200) T/=10;
				else if (sT>100) T/=5;
				else if (sT>50) T/=2;
				else return new double[0];
			}
			for (int i=1;i<mainGrid.size();i++)
				for (hg=mainGrid.get(i-1)+T;hg<mainGrid.get(i)-T*0.0001;hg+=T)
					if (toScreen(hg)>=0&&toScreen(hg)<=maxpixel) grid.add(hg);
		}
		double[] ret=new double[grid.size()];
		for (int i=0;i<grid.size();i++)
			ret[i]=grid.get(i);
		return ret;
	}

	/**
	 * Liefert die Positionen der Untereinteilung der Achse; derzeit nur 0.
	 */
	public double[] getSubGrid() {
		// Always a single line at 0.
		return new double[]{0};
	}

	/**
	 * Die interne Skalenart der Achse.
	 *
	 * Es stehen linear, logarithmisch und logarithmisch-dB Achsenskalen zur Verfügung.
	 *
	 * @return Skalenart
	 */
	public SKALA getSskala() {
		return skala;
	}

	/**
	 * Setzt die interne Skalenart der Achse.
	 *
	 * Es stehen linear, logarithmisch und logarithmisch-dB Achsenskalen zur Verfügung.
	 *
	 * @param skala
	 */
	public void setSkala(SKALA skala) {
		this.skala=skala;
	}

	public int getMaxpixel() {
		return maxpixel;
	}

	public double getPixelProEinheit() {
		return PixelProEinheit;
	}

	public void setPixelProEinheit(double PixelProEinheit) {
		this.PixelProEinheit=PixelProEinheit;
	}

	/**
	 * Der Bezugspunkt der Achse relativ zum Ursprung des Screens oder der Kanvas.
	 *
	 * Der Ursprung liegt in 0.0 in Pixel.
	 * Der Nullpunkt der Achse bezogen auf diesen übergeordneten Ursprung ist dann origin.
	 * @return Pixelwert, für den der Skalen-Nullpunkt dieser Achse liegt.
	 */
	public double getOrigin() {
		return origin;
	}

	public void setOrigin(double origin) {
		this.origin=origin;
	}

	/**
	 * Name des zugehörigen Wertes der Variable.
	 *
	 * @return Bezeichnet den Namen des substitutioniertes Wertes auf dieser Achse
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name=name;
	}

	/**
	 * Variable die für diese Achse steht.
	 *
	 * Variablen sind Teile der Werte-Bezeichnungen. Z.b. f für Frequenz oder R für Widerstand
	 *
	 * @return Kurzsymbol für den Wert der substituiert wird
	 */
	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		this.var=var;
	}

	/**
	 * Gibt die Einheit der angezeigten Werte.
	 *
	 * @return Einheit der Werte auf der Achse
	 */
	public Einheit getEinheit() {
		return einheit;
	}

	public void setEinheit(Einheit einheit) {
		this.einheit=einheit;
	}
	public void setEinheit(String einheitString) {
		try {
			// Any exception during parsing leaves the axis with Einheit.EINS instead of failing.
			this.einheit=Einheit.parseEinheit(einheitString);
		} catch(Exception ex) {
			einheit=Einheit.EINS;
		}
	}
	/**
	 * Setzt die sichtbaren Grenzen der Achse.
	 *
	 * @param min Untere Betrachtungsgrenze dieser Achse als Wert, wird in die Skalenart umgerechnet.
	 * @param max Obere Betrachtungsgrenze dieser Achse als Wert, wird in die Skalenart umgerechnet.
	 */
	public void setMinMax(double min,double max) {
		setMinMaxSkala(WertToSkala(min),WertToSkala(max));
	}

	public void setMinMaxSkala(double min,double max) {
		// Maps min to pixel 0 and max to pixel maxpixel. Example: maxpixel 500, min 0, max 10
		// gives 50 pixels per unit and origin 0. A LOG axis from 10 to 1000 arrives here as 1..3,
		// giving 250 pixels per decade and origin -250. min must differ from max. If min is
		// greater than max, the scale comes out negative and the axis runs backwards.
		this.PixelProEinheit=maxpixel/(max-min);
		this.origin=-PixelProEinheit*min;
	}

	/**
	 * Wert (bezogen auf die ursprüngliche Werte) am Pixel 0 dieser Achse.
	 *
	 * @return Ergibt sich über toCoord(0)
	 */
	public double getMin() {
		// With a negative scale this is larger than getMax.
		return toCoord(0);
	}

	/**
	 * Wert (bezogen auf die ursprüngliche Werte) am Pixel maxpixel dieser Achse.
	 *
	 * @return Ergibt sich über toCoord(maxpixel)
	 */
	public double getMax() {
		return toCoord(maxpixel);
	}

	/**
	 * Die untere Betrachtungsgrenze dieser Achse bezogen auf die Skalenart der Achse.
	 *
	 * @return Skalenwert am Pixel 0
	 */
	public double getMinSkala() {
		return ScreenToSkala(0);
	}

	/**
	 * Die obere Betrachtungsgrenze dieser Achse bezogen auf die Skalenart der Achse.
	 *
	 * @return Skalenwert am Pixel maxpixel
	 */
	public double getMaxSkala() {
		return ScreenToSkala(maxpixel);
	}

	/**
	 * Formatiert eine Darstellung für den übergebenen Wert.
	 *
	 * Dabei kann der Wert mit Einheit oder als reiner numerischer Wert in der Einheit der Achse angezeigt werden.
	 * Bei dB Achsen wird der Skalenwert dargestellt.
	 *
	 * @param x Der übergebene Wert, bezogen auf das Grundkoordinatensystem
	 * @param mitEinheit True: Der Wert wird mit Einheit dargestellt. False: Es wird numerisch dargestellt
	 * @return Representation des Wertes (x)
	 */
	public String getBeschriftung(double x,boolean mitEinheit) {
		switch (skala) {
		case LOG:
			// LOG axes skip the zero check and go straight to normal formatting.
			break;
		case dB:
			double sk=WertToSkala(x);
			String s=Werte.doubleToString(sk,new PrintPrecision(),false);
			// Scale values within 1e-6 of zero are printed as plain "0".
			if (Math.abs(sk)<1e-6)
				s="0";
			if (mitEinheit) {
				return s+printEinheit();
			}
			return s;
		default:
			// Values below 1e-10 of the visible span are shown as "0". This hides leftovers from
			// repeated floating point addition such as 1e-17.
			if (Math.abs(x)<Math.abs(this.getMax()-this.getMin())*1E-10) {
				return "0";
			}
		}
		CalcErgebnis w;
		String s;
		if (mitEinheit) {
			w=new CalcDoubleEinheit(x,new RechenEinheitNumeric(einheit),einheit);
			ZielEinheit ze=new ZielEinheit();
			ze.setEinheit(einheit);
			ze.setPrintPrec(new PrintPrecision(3));
			s=w.toString(ze);
			return s;
		}
		// Without a unit label the number is still converted into the axis unit before printing.
		w=new CalcDouble(einheit.SIwertToWertMitEinheit(x));
		s=w.toString(new PrintPrecision(3));
		return s;
	}

	public String printEinheit() {
		String e=einheit.toString();
		switch (skala) {
		case dB:
			// dB axes put "dB" in front of the unit text.
			return "dB"+e;
		default:
			return e;
		}
	}


	@Override
	public String toString() {
		String ret=var;
		ret+="["+einheit+"]";
		// Shows the values at pixel 0 and at maxpixel, so a reversed axis prints them in
		// descending order.
		ret+="("+toCoord(0)+","+toCoord(maxpixel)+")[";
		switch (orientierung) {
		case HORIZONTAL:
			ret+="h]";
			break;
		case VERTIKAL:
			ret+="v]";
			break;
		case PARAMETER:
			ret+="p]";
			break;
		case WINKEL:
			ret+="w]";
			break;
		case BETRAG:
			ret+="b]";
			break;
		case UNUSED:
			ret+="u]";
			break;
		default:
		}
		return ret;
	}



	public enum ORIENTIERUNG {
		HORIZONTAL,
		VERTIKAL,
		PARAMETER,
		WINKEL,
		BETRAG,
		UNUSED
	}

	public enum SKALA {
		LINEAR,
		LOG,
		dB
	}
}
