/*
 * Models a two-terminal circuit as a tree, with leaf components (resistor, coil, capacitor,
 * sources, switches, meters) and composite nodes (series, parallel, bridge, bracket) holding their
 * children in Z. Impedance is built bottom-up, either as rational functions in s (calcZBR) or as
 * complex phasors at one frequency (calcZ). Setting the root's voltage or current then pushes
 * values down the tree (setUBR/setIBR via calcUIBR, setU/setI via calcUIC), and calcOff/calcOffBR
 * chain the phasor start points for the diagram. The same tree emits Maxima equation scripts,
 * parser strings and automatic names, and draws itself: calcS sizes each subtree before paintS
 * draws it. Impedances must be computed before values are set, and values before offsets and
 * painting.
 */
package daten.plugins.zweipol;

import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Normreihe;
import daten.math.complex.Polynom;
import daten.math.complex.Transfer;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.parser.Variable;
import daten.math.parser.parse.ParseableClass;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.Bounds;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.CalcableGS;
import daten.plugins.elektrotechnik.CalcableWS;
import daten.plugins.elektrotechnik.PaintableSchaltung;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;

import drabevan.graphic.coords.GO;

public abstract class Zweipol extends ParseableClass implements CalcableGS, CalcableWS, CalcableEL, PaintableSchaltung {

	/**
	 * Passed as the pos argument of getUName/getIName; NEG flips the sign once more and is used
	 * for the bridge's middle element.
	 */
	public static final boolean POS = true;
	public static final boolean NEG = false;

	/**
	 * Symbolic Laplace quantities, rational functions in s: total impedance, voltage, current, and
	 * the start offsets used to chain phasors. All start at zero.
	 */
	protected BruchRat BRZg = new BruchRat("s", 0);
	protected BruchRat BRU = new BruchRat("s", 0);
	protected BruchRat BRI = new BruchRat("s", 0);
	protected BruchRat BRUoff = new BruchRat("s", 0);
	protected BruchRat BRIoff = new BruchRat("s", 0);

	/**
	 * Star-equivalent impedances of a bridge, computed in calcZBR and reused by calcUIBR, so
	 * calcZBR must run first; only set for BRUECKE.
	 */
	private BruchRat BRZs1 = new BruchRat("s", 0);
	private BruchRat BRZs2 = new BruchRat("s", 0);
	private BruchRat BRZs3 = new BruchRat("s", 0);

	/**
	 * Numeric counterparts of the fields above at frequency f, filled by calcZ, setU/setI and
	 * calcOff.
	 */
	protected Complex CZg = new Complex(0);
	protected Complex CU = new Complex(0);
	protected Complex CI = new Complex(0);
	protected Complex CUoff = new Complex(0);
	protected Complex CIoff = new Complex(0);

	/**
	 * Complex star impedances of a bridge from calcZ, read again by calcUIC.
	 */
	protected Complex CZs1 = new Complex(0);
	protected Complex CZs2 = new Complex(0);
	protected Complex CZs3 = new Complex(0);

	/**
	 * Frequency of the last calcZ call; L and C impedances depend on it.
	 */
	protected double f = 0;

	/**
	 * name is assigned by setNames; originname keeps the parsed variable text and is used in
	 * equations when it ends in a digit.
	 */
	protected String name = "";
	protected String originname = "";

	/**
	 * Children in circuit order. BRUECKE reads indexes 0 to 4 and KLAMMER reads index 0, so those
	 * nodes need at least that many children.
	 */
	protected Vector<Zweipol> Z = new Vector<Zweipol>();

	public static enum ZPType { LL, KS, SERIE, PARALLEL, BRUECKE, R, L, C, KLAMMER, UQ, IQ, Schliesser, Oeffner, Diode, ZDiode, NTC, PTC, LAMP, LED, VDR, Draht, Ampere, Volt, Z };
	protected Zweipol.ZPType type = ZPType.KS;
	/**
	 * Component value: resistance for R and LAMP, inductance for L, capacitance for C; it is also
	 * printed as the value of sources and other parts.
	 */
	protected double BTwert = 1;
	/**
	 * Inverts the sign convention in getUName/getIName and the direction of drawn arrows and
	 * source or diode symbols.
	 */
	protected boolean reverse = false;

	/**
	 * Selects the UQ symbol variant in paintS: 1 and 2 draw special forms, any other value draws
	 * the default circle.
	 */
	protected int mode = 0;

	/**
	 * Row counter and origin for print2D; y advances by one 15-pixel line for each printed
	 * quantity.
	 */
	private int y;
	private int ox;
	private int oy;

	/**
	 * Layout size from calcS in grid units M: Sh is the length along the wire, Sb the breadth
	 * across it. paintS draws a leaf three units long.
	 */
	private int Sb = 1;
	private int Sh = 3;
	/**
	 * Offset and quarter-turn count (or) handed from parent to children in paintS; the bridge's
	 * middle element gets or+1 and a rotated offset.
	 */
	private int Sox = 0;
	private int Soy = 0;

	private int or = 0;

	/**
	 * sel marks a node picked for paintSel and delete; alter is set on the root passed to delete
	 * when the tree changes.
	 */
	private boolean sel = false;
	private boolean alter = true;

	/**
	 * Whether this node's voltage and current arrows appear in the phasor diagram; set by the
	 * visibility methods and by the parent's calcUIBR/calcUIC.
	 */
	public boolean PrintU = true;
	public boolean PrintI = true;

	/**
	 * Arrow settings for the schematic; setSchaltungsParameter replaces them with fresh objects
	 * per element.
	 */
	public PaintPfeil PaintUPfeil = new PaintPfeil();
	public PaintPfeil PaintIPfeil = new PaintPfeil();
	/**
	 * When not empty, these labels replace the name in arrow labels and in visibility-table
	 * lookups.
	 */
	public String alternativNameU = "";
	public String alternativNameI = "";

	/**
	 * Bridge layout: Sb1 is the larger breadth of children 0 and 1, Sb2 of 2 and 3; Sh1 is the
	 * larger length of 0 and 2, Sh2 of 1 and 3.
	 */
	private int Sb1;
	private int Sb2;
	private int Sh1;
	private int Sh2;

	private static Color C_NAME = Color.red;
	private static Color C_WERT = Color.magenta;

	/**
	 * super.clone yields a field-by-field copy, then Z is rebuilt from clones of each child so the
	 * copy has its own child nodes; the checked exception becomes a RuntimeException.
	 */
	public Zweipol clone(){
		Zweipol ret=null;
		try {
			ret = (Zweipol) super.clone();
			ret.Z = new Vector<Zweipol>();
			for(Zweipol Zx: Z)
				ret.Z.add(Zx.clone());
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Zweipol kann nicht geklont werden!");
		}
		return ret;
	}

	public BruchRat getBRZ() {
		return BRZg;
	}

	public BruchRat getBRU() {
		return BRU;
	}

	public BruchRat getBRI() {
		return BRI;
	}

	public BruchRat getBRUoff() {
		return BRUoff;
	}

	public BruchRat getBRIoff() {
		return BRIoff;
	}

	/**
	 * Evaluates the rational function at s = j·2πf; for f = 50 that is s = j·314.16. The same
	 * holds for the four methods below.
	 */
	public Complex getBRZ(double f) {
		return BRZg.cwert(new Complex(0, 2 * Math.PI * f));
	}

	public Complex getBRU(double f) {
		return BRU.cwert(new Complex(0, 2 * Math.PI * f));
	}

	public Complex getBRI(double f) {
		return BRI.cwert(new Complex(0, 2 * Math.PI * f));
	}

	public Complex getBRUoff(double f) {
		return BRUoff.cwert(new Complex(0, 2 * Math.PI * f));
	}

	public Complex getBRIoff(double f) {
		return BRIoff.cwert(new Complex(0, 2 * Math.PI * f));
	}

	public Complex getZ() {
		return CZg;
	}

	public Complex getU() {
		return CU;
	}

	public Complex getI() {
		return CI;
	}

	public double getf() {
		return f;
	}

	public String getName() {
		return name;
	}

	/**
	 * Sources are named by the quantity they fix, so a UQ named Q1 gives "UQ1". Others return
	 * originname only if it is non-empty and ends in a digit: "R7" is kept, "Rx" falls back to
	 * name.
	 */
	public String getOriginName() {
		switch (type) {
		case UQ:
			return "U" + name;
		case IQ:
			return "I" + name;
		default:
		}
		if (originname.length() > 0 && originname.matches("^.*\\d+$"))
			return originname;
		else
			return name;
	}

	/**
	 * Post-order list: each child's subtree comes before its parent and the root is last.
	 */
	public Vector<Zweipol> getBauteilListe(){
		Vector<Zweipol> ret=new Vector<Zweipol>();
		calcBauteilListe(ret);
		return ret;
	}

	public Vector<Zweipol> getZVect() {
		return Z;
	}

	/**
	 * Recurses first so every child's BRZg is current before this node combines them; BRZg is
	 * reset to zero, so types without a case keep a zero impedance.
	 */
	@Override
	public void calcZBR() {
		int i;

		BRZg = new BruchRat("s", 0);

		for (i = 0; i < Z.size(); i++)
			Z.elementAt(i).calcZBR();

		// Open types (LL, IQ, Schliesser, Volt) get impedance 1e100 and short types get 0, so a
		// set voltage gives almost no current through an open element.
		switch (type) {
		case LL:
		case IQ:
		case Schliesser:
		case Volt:
			BRZg = new BruchRat(new Polynom("s", 1e100), new Polynom("s", 1.0));
			break;
		case UQ:
		case KS:
		case Oeffner:
		case Draht:
		case Ampere:
			BRZg = new BruchRat(new Polynom("s", 0.0), new Polynom("s", 1.0));
			break;
		case SERIE:
			for (i = 0; i < Z.size(); i++)
				BRZg = BRZg.add(Z.elementAt(i).BRZg);
			break;
		// Sums the admittances 1/Z of all children and inverts the sum.
		case PARALLEL:

			for (i = 0; i < Z.size(); i++)
				BRZg = BRZg.add(Z.elementAt(i).BRZg.inv());
			BRZg = BRZg.inv();
			break;
		// Converts the delta formed by children 0, 2 and 4 into a star (Zs1 = Z0·Z2/N and so on),
		// then adds Zs1 to (Zs2+Z1) in parallel with (Zs3+Z3), written as A·B/(A+B). With five 1 Ω
		// parts: Zs = 1/3, A = B = 4/3, total 1/3 + 2/3 = 1 Ω.
		case BRUECKE:
			BruchRat N;
			N = Z.elementAt(0).BRZg.add(Z.elementAt(2).BRZg.add(Z.elementAt(4).BRZg));
			BRZs1 = Z.elementAt(0).BRZg.mul(Z.elementAt(2).BRZg).div(N);
			BRZs2 = Z.elementAt(0).BRZg.mul(Z.elementAt(4).BRZg).div(N);
			BRZs3 = Z.elementAt(2).BRZg.mul(Z.elementAt(4).BRZg).div(N);

			BRZg = BRZs1.add(
					BRZs2.add(Z.elementAt(1).BRZg).mul(
							BRZs3.add(Z.elementAt(3).BRZg).div(
									BRZs2.add(Z.elementAt(1).BRZg.add(BRZs3.add(Z.elementAt(3).BRZg))))));
			break;
		case R:
		case LAMP:
			BRZg = new BruchRat(new Polynom("s", BTwert), new Polynom("s", 1.0));
			break;
		case L:
			// Polynomial with coefficients 0 and L, giving the coil impedance s·L.
			BRZg = new BruchRat(new Polynom("s", new double[] { 0.0, BTwert }), new Polynom("s", 1.0));
			break;
		case C:
			// Capacitor impedance 1/(s·C).
			BRZg = new BruchRat(new Polynom("s", 1.0), new Polynom("s", new double[] { 0.0, BTwert }));
			break;
		case KLAMMER:
			BRZg = Z.elementAt(0).BRZg;
			break;
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case VDR:
		case LED:
		case Z:
			System.out.println("Fehler! Falscher Typ des Zweipols vorhanden!!");
			break;
		}
		// Reduces the fraction so nested series and parallel results do not grow without bound.
		BRZg = BRZg.kuerzen();
	}

	/**
	 * Numeric counterpart of calcZBR at frequency f; children are evaluated first and the node
	 * combines their CZg.
	 */
	@Override
	public void calcZ(double f) {
		int i;

		this.f = f;

		for (i = 0; i < Z.size(); i++)
			Z.elementAt(i).calcZ(f);

		switch (type) {
		case LL:
		case IQ:
		case Volt :
			CZg = new Complex(1e100);
			break;
		case UQ:
		case Draht:
		case Ampere:
		case KS:
			CZg = Complex.ZERO;
			break;
		case SERIE:
			CZg = Complex.ZERO;
			for (i = 0; i < Z.size(); i++)
				CZg = CZg.add(Z.elementAt(i).CZg);
			break;
		// If any branch has zero impedance, the parallel node stays at zero and returns before
		// inverting, so no child's zero is inverted.
		case PARALLEL:
			CZg = Complex.ZERO;
			for (i = 0; i < Z.size(); i++)
				if (Z.get(i).CZg.isnull()) return;

			for (i = 0; i < Z.size(); i++)
				CZg = CZg.add(Z.get(i).CZg.inv());
			CZg = CZg.inv();
			break;
		// Same delta-to-star reduction as in calcZBR, done on complex numbers.
		case BRUECKE:

			CZg = Complex.ZERO;
			Complex N;
			N = Z.elementAt(0).CZg.add(Z.elementAt(2).CZg.add(Z.elementAt(4).CZg));
			CZs1 = Z.elementAt(0).CZg.mul(Z.elementAt(2).CZg).div(N);
			CZs2 = Z.elementAt(0).CZg.mul(Z.elementAt(4).CZg).div(N);
			CZs3 = Z.elementAt(2).CZg.mul(Z.elementAt(4).CZg).div(N);

			CZg = CZs1.add(
					CZs2.add(Z.elementAt(1).CZg).mul(
							CZs3.add(Z.elementAt(3).CZg).div(
									CZs2.add(Z.elementAt(1).CZg.add(CZs3.add(Z.elementAt(3).CZg))))));

			break;

		case R:
			CZg = new Complex(BTwert, 0);
			break;
		case L:
			// jωL: a 10 mH coil at 1 kHz gives j·62.83 Ω.
			CZg = new Complex(0, 2 * Math.PI * f * BTwert);
			break;
		case C:
			// -j/(ωC): 1 µF at 1 kHz gives -j·159.15 Ω. At f = 0 the double division gives an
			// infinite imaginary part.
			CZg = new Complex(0,-1 / (2 * Math.PI) / f / BTwert);
			break;
		case KLAMMER:
			CZg = Z.elementAt(0).CZg;
			break;
		case Schliesser:
		case Oeffner:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LAMP:
		case LED:
		case VDR:
			System.out.println("Fehler! Falscher Typ des Zweipols vorhanden!!");
			CZg = Complex.ZERO;
			break;
		}
	}


	/**
	 * Sets the voltage, derives I = U/Z from BRZg, then hands values down to the children; calcZBR
	 * must have run before.
	 */
	public void setUBR(BruchRat U) {
		BRU = U.clone();
		BRI = U.div(BRZg);
		BRI = BRI.kuerzen();
		calcUIBR();
	}

	public void setUBR(double U){
		setUBR(new BruchRat("s", U));
	}

	public void setIBR(BruchRat I) {
		BRI = I.clone();
		BRU = I.mul(BRZg);
		BRU = BRU.kuerzen();
		calcUIBR();
	}

	public void setIBR(double I){
		setIBR(new BruchRat("s", I));
	}

	/**
	 * Complex version: I = U/Z with the CZg from calcZ, then calcUIC fills the subtree.
	 */
	public void setU(Complex U) {
		CU = U;
		CI = U.div(CZg);
		calcUIC();
	}

	public void setU(double U){
		setU(new Complex(U));
	}

	public void setI(Complex I) {
		CI = I;
		CU = I.mul(CZg);
		calcUIC();
	}

	public void setI(double I){
		setI(new Complex(I));
	}



	/**
	 * A Z element takes the value as its complex impedance directly. Other types store a double,
	 * and complex results keep only their magnitude.
	 */
	public void setBTWert(CalcErgebnis wert){
		if (type == ZPType.Z){
			CZg = wert.toComplex();
		}else if(wert instanceof CalcComplex || wert instanceof CalcComplexEinheit)
			BTwert = wert.toComplex().getAbs();
		else
			BTwert = wert.toDouble();
	}

	/**
	 * Series children share the current, so each gets BRI and hides its own current arrow;
	 * parallel children share the voltage and hide theirs.
	 */
	public void calcUIBR() {
		if (type == ZPType.SERIE) {
			for (int i = 0; i < Z.size(); i++) {
				Z.elementAt(i).setIBR(BRI);
				Z.elementAt(i).PrintI = false;
			}
			return;
		}
		if (type == ZPType.PARALLEL) {
			for (int i = 0; i < Z.size(); i++) {
				Z.elementAt(i).setUBR(BRU);
				Z.elementAt(i).PrintU = false;
			}
			return;
		}
		// Current divider over the two branches of the star: I1 = I·(Zs3+Z3)/(Zs2+Z1+Zs3+Z3) and
		// I3 = I·(Zs2+Z1)/(same sum). Children 1 and 3 must be set first, because 0, 2 and 4 take
		// their voltages as differences of theirs.
		if (type == ZPType.BRUECKE) {
			Z.elementAt(1).setIBR(BRI.mul(BRZs3.add(Z.elementAt(3).BRZg)).div(
							BRZs2.add(Z.elementAt(1).BRZg.add(BRZs3.add(Z.elementAt(3).BRZg)))));
			Z.elementAt(3).setIBR(
					BRI.mul(BRZs2.add(Z.elementAt(1).BRZg)).div(
							BRZs2.add(Z.elementAt(1).BRZg.add(BRZs3.add(Z.elementAt(3).BRZg)))));

			Z.elementAt(0).setUBR(BRU.sub(Z.elementAt(1).getBRU()));
			Z.elementAt(2).setUBR(BRU.sub(Z.elementAt(3).getBRU()));

			Z.elementAt(4).setUBR(Z.elementAt(3).getBRU().sub(Z.elementAt(1).getBRU()));
		} else if (type == ZPType.KLAMMER) {
			Z.elementAt(0).setIBR(BRI);
		}
	}

	/**
	 * For the all-1 Ω bridge with I = 3 A: I1 = I3 = 1.5 A, U1 = U3 = 1.5 V, U0 = U2 = 3 − 1.5 =
	 * 1.5 V and U4 = 0, the balanced case.
	 */
	public void calcUIC() {
		if (type == ZPType.SERIE) {
			for (int i = 0; i < Z.size(); i++) {
				Z.elementAt(i).setI(CI);
				Z.elementAt(i).PrintI = false;
			}
			return;
		}
		if (type == ZPType.PARALLEL) {
			for (int i = 0; i < Z.size(); i++) {
				Z.elementAt(i).setU(CU);
				Z.elementAt(i).PrintU = false;
			}
			return;
		}
		if (type == ZPType.BRUECKE) {
			Z.elementAt(1).setI(CI.mul(CZs3.add(Z.elementAt(3).CZg)).div(
							CZs2.add(Z.elementAt(1).CZg.add(CZs3.add(Z.elementAt(3).CZg)))));
			Z.elementAt(3).setI(
					CI.mul(CZs2.add(Z.elementAt(1).CZg)).div(
							CZs2.add(Z.elementAt(1).CZg.add(CZs3.add(Z.elementAt(3).CZg)))));

			Z.elementAt(0).setU(CU.sub(Z.elementAt(1).CU));
			Z.elementAt(2).setU(CU.sub(Z.elementAt(3).CU));

			Z.elementAt(4).setU(Z.elementAt(3).CU.sub(Z.elementAt(1).CU));
		} else if (type == ZPType.KLAMMER) {
			Z.elementAt(0).setI(CI);
		}
	}

	/**
	 * Records where this element's phasors start. Parallel children share the voltage start while
	 * their currents are placed tip to tail; series children share the current start while their
	 * voltages chain. Voltages and currents must already be set.
	 */
	private void calcOffBR(BruchRat Uo, BruchRat Io) {
		BRUoff = Uo;
		BRIoff = Io;

		if (type == ZPType.PARALLEL) {
			BruchRat It = Io.clone();
			for (int i = 0; i < Z.size(); i++) {
				Z.elementAt(i).calcOffBR(Uo, It);
				It = It.add(Z.elementAt(i).getBRI());
			}
			return;
		}
		// Two series children with 2 V and 3 V from Uo = 0: the first starts at 0, the second at
		// 2, and the chain ends at 5.
		if (type == ZPType.SERIE) {
			BruchRat Ut = Uo.clone();
			for (int i = 0; i < Z.size(); i++) {
				Z.elementAt(i).calcOffBR(Ut, Io);
				Ut = Ut.add(Z.elementAt(i).getBRU());
			}
			return;
		}

		// Bridge: 1 starts where 0's voltage ends, 2 where 0's current ends, 3 after 2's voltage
		// and 1's current, and 4 starts at the offsets already given to 3 and 2, so the order of
		// these calls matters.
		if (type == ZPType.BRUECKE) {

			Z.elementAt(0).calcOffBR(Uo.clone(), Io.clone());

			Z.elementAt(1).calcOffBR(Uo.add(Z.elementAt(0).getBRU()), Io.clone());

			Z.elementAt(2).calcOffBR(Uo.clone(), Io.add(Z.elementAt(0).getBRI()));

			Z.elementAt(3).calcOffBR(Uo.add(Z.elementAt(2).getBRU()), Io.add(Z.elementAt(1).getBRI()));

			Z.elementAt(4).calcOffBR(Z.elementAt(3).BRUoff,Z.elementAt(2).BRIoff);
		} else if (type == ZPType.KLAMMER) {
			Z.elementAt(0).calcOffBR(Uo,Io);
		}
	}

/**
 * Complex version of calcOffBR with the same chaining rules, read by paintU/paintI and the bounds
 * methods.
 */
private void calcOff(Complex Uo, Complex Io) {
		CUoff = Uo;
		CIoff = Io;

		if (type == ZPType.PARALLEL) {
			Complex It = Io;
			for (int i = 0; i < Z.size(); i++) {
				Z.elementAt(i).calcOff(Uo, It);
				It = It.add(Z.elementAt(i).CI);
			}
			return;
		}
		if (type == ZPType.SERIE) {
			Complex Ut = Uo;
			for (int i = 0; i < Z.size(); i++) {
				Z.elementAt(i).calcOff(Ut, Io);
				Ut = Ut.add(Z.elementAt(i).CU);
			}
			return;
		}

		if (type == ZPType.BRUECKE) {

			Z.elementAt(0).calcOff(Uo, Io);

			Z.elementAt(1).calcOff(Uo.add(Z.elementAt(0).CU), Io);

			Z.elementAt(2).calcOff(Uo, Io.add(Z.elementAt(0).CI));

			Z.elementAt(3).calcOff(Uo.add(Z.elementAt(2).CU), Io.add(Z.elementAt(1).CI));

			Z.elementAt(4).calcOff(Z.elementAt(3).CUoff,Z.elementAt(2).CIoff);
		} else if (type == ZPType.KLAMMER) {
			Z.elementAt(0).calcOff(Uo,Io);
		}
	}

/**
 * Starts the symbolic offset chain at zero from this node.
 */
public void calcOffBR() {
		calcOffBR(new BruchRat("s", 0), new BruchRat("s", 0));
	}

	public void calcOff() {
		calcOff(Complex.ZERO,Complex.ZERO);
	}

	/**
	 * Adds children's subtrees before this node, which gives the post-order used by
	 * getBauteilListe.
	 */
	public void calcBauteilListe(Vector<Zweipol> ZP){
		for(int i=0;i<Z.size();i++) {
			Z.elementAt(i).calcBauteilListe(ZP);
		}
		ZP.add(this);
	}

	/**
	 * The base version only passes the table on to each child.
	 */
	public void setVars(Hashtable<String,Double> vars){
		for(Zweipol Z:Z)
			Z.setVars(vars);
	}

	/**
	 * Searches the element list for a name matching param without its first letter. It excites the
	 * whole circuit with a unit voltage for "U…" or a unit current for "I…", so "UR1" returns U_R1
	 * divided by the total voltage. It needs calcZBR first and returns null when nothing matches.
	 */
	@Override
	public Transfer getTransferFunction(String param) {
		for(Zweipol zx:getBauteilListe()){
			if (param.startsWith("U")){
				if (param.equals("U" + zx.getName())){
					setUBR(1);
					return new Transfer(zx.getBRU());
				}
			} else if (param.startsWith("I")){
				if (param.equals("I" + zx.getName())){
					setIBR(1);
					return new Transfer(zx.getBRI());
				}
			}
		}
		return null;
	}

	/**
	 * Rebuilds the circuit expression: series joined by "+", parallel by "*", bridges as
	 * BS(a,b,c,d,e), wires empty. A series inside a parallel is bracketed, so (R1 series R2)
	 * parallel C1 gives "(R1+R2)*C1".
	 */
	public String getParserString(){
		String ret="";
		switch(type){
		case LL:
		case KS:
			ret=getName();
			break;
		case SERIE:
			String pf="";
			for(Zweipol Zx:Z){
				ret+=pf+Zx.getParserString();
				pf="+";
			}
			break;
		case PARALLEL:
			pf="";
			for(Zweipol Zx:Z){
				if (Zx instanceof ZPSerie)
					ret += pf+"("+Zx.getParserString()+")";
				else
					ret += pf+Zx.getParserString();
				pf="*";
			}
			break;
		case  BRUECKE:
			ret+="BS(";
			pf="";
			for(Zweipol Zx:Z){
				ret+=pf+Zx.getParserString();
				pf=",";
			}
			ret+=")";
			break;
		case KLAMMER:
			ret="("+Z.get(0).getParserString()+")";
			break;
		case R:
		case L:
		case C:
		case UQ:
		case IQ:
		case Schliesser:
		case Oeffner:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LAMP:
		case LED:
		case VDR:
		case Ampere:
		case Volt:
		case Z:
			ret=getName();
			break;
		case Draht:
			ret="";
		}
		return ret;
	}

	public Hashtable<String,Zweipol> getAlleZweipole(){
		Hashtable<String,Zweipol> zp=new Hashtable<String,Zweipol>();
		getAlleZweipole(zp);
		return zp;
	}


	/**
	 * Only series, parallel and bridge nodes are entered under their names; leaves just throw if a
	 * composite already uses their name, and brackets only recurse. A composite is entered before
	 * its children are visited.
	 */
	private void getAlleZweipole(Hashtable<String,Zweipol> zp){
		switch(type){
		case LL:
		case KS:
		case R:
		case L:
		case C:
		case UQ:
		case IQ:
		case Schliesser:
		case Oeffner:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LAMP:
		case LED:
		case VDR:
		case Ampere:
		case Volt:
		case Z:
			if (zp.containsKey(name))
				throw new RuntimeException("Name ist doppelt:" + name);
			break;
		case SERIE:
		case PARALLEL:
		case  BRUECKE:
			if (zp.containsKey(name)) throw new RuntimeException("Name ist doppelt:" + name);
			else
				zp.put(name, this);
			for(Zweipol Z:Z)
				Z.getAlleZweipole(zp);
			break;
		case KLAMMER:
			for(Zweipol Z:Z)
				Z.getAlleZweipole(zp);
			break;
		case Draht:
		}
	}

	public void setName(String name){
		this.name=name;
	}

	/**
	 * Reserves the indexed names already present (Vnames) before numbering, so automatic names
	 * skip them.
	 */
	public void setNames(){
		HashSet<String> names=new HashSet<String>();
		HashSet<String> Vnames=new HashSet<String>();
		getNames(Vnames);
		setNames(names,Vnames);
	}

	/**
	 * Reserves prefix+index for each indexed element; if the index adds nothing to the prefix,
	 * nothing is reserved. Wires stop the walk.
	 */
	public void getNames(HashSet<String> names){
		String pf="";
		switch(type){
		case LL:
			pf="LL";
			break;
		case KS:
			pf="KS";
			break;
		case SERIE:
			pf="S";
			break;
		case PARALLEL:
			pf="P";
			break;
		case  BRUECKE:
			pf="B";
			break;
		case R:
			pf="R";
			break;
		case L:
			pf="L";
			break;
		case C:
			pf="C";
			break;
		case KLAMMER:
			pf="KL";
			break;
		case UQ:
			pf="Q";
			break;
		case IQ:
			pf="Q";
			break;
		case Schliesser:
			pf="K";
			break;
		case Oeffner:
			pf="K";
			break;
		case Diode:
			pf="D";
			break;
		case LED:
			pf="D";
			break;
		case ZDiode:
			pf="ZD";
			break;
		case NTC:
			pf="NTC";
			break;
		case PTC:
			pf="PTC";
			break;
		case LAMP:
			pf="X";
			break;
		case VDR:
			pf="VDR";
			break;
		case Draht:
			return;
		case Ampere:
			pf="A";
			break;
		case Volt:
			pf="V";
			break;
		case Z:
			pf="Z";
			break;
		}
		if (this instanceof ZPObjektVariable){
			String n=pf+((ZPObjektVariable)this).getIndex();
			if (!names.contains(n) && !n.equals(pf)){
				names.add(n);
			}
		}
		for (Zweipol Z:Z)
			Z.getNames(names);
	}



	/**
	 * Composites, short circuit, open circuit and sources are always renamed; other leaves keep a
	 * name they already have. An indexed element takes prefix+index if that name is still free.
	 */
	public void setNames(HashSet<String> names,HashSet<String> Vnames){
		String pf="";
		switch(type){
		case LL:
			pf="LL";
			name="";
			break;
		case KS:
			pf="KS";
			name="";
			break;
		case SERIE:
			pf="S";
			name="";
			break;
		case PARALLEL:
			pf="P";
			name="";
			break;
		case  BRUECKE:
			pf="B";
			name="";
			break;
		case R:
			pf="R";
			break;
		case L:
			pf="L";
			break;
		case C:
			pf="C";
			break;
		case KLAMMER:
			pf="KL";
			break;
		case UQ:
			pf="Q";
			name="";
			break;
		case IQ:
			pf="Q";
			name="";
			break;
		case Schliesser:
			pf="K";
			break;
		case Oeffner:
			pf="K";
			break;
		case Diode:
			pf="D";
			break;
		case LED:
			pf="D";
			break;
		case ZDiode:
			pf="ZD";
			break;
		case NTC:
			pf="NTC";
			break;
		case PTC:
			pf="PTC";
			break;
		case LAMP:
			pf="X";
			break;
		case VDR:
			pf="VDR";
			break;
		case Draht:
			return;
		case Ampere:
			pf="A";
			break;
		case Volt:
			pf="V";
			break;
		case Z:
			pf="Z";
			break;
		}
		// On the first pass, originname is taken from the parsed variable's text.
		if (this instanceof ZPObjektVariable){
			ZPObjektVariable t=(ZPObjektVariable)this;
			if (t.argument!=null && t.argument instanceof ZPVariable && ((ZPVariable)t.argument).parserElement instanceof Variable){
				Variable v= ((ZPVariable)t.argument).parserElement;
				if (originname.length()==0) originname=v.getText();
			}
			String n=pf+((ZPObjektVariable)this).getIndex();
			if (!names.contains(n) && !n.equals(pf)){
				name=n;
				names.add(n);
			}
		}
		// Tries prefix1, prefix2 and so on until a name is unused in this pass and not reserved.
		// With R2 reserved, two unindexed resistors become R1 and R3.
		int i=0;
		while(name.length()<1){
			i++;
			String n=pf+i;
			if (!names.contains(n) && !Vnames.contains(n)) {
				if (this instanceof ZPObjektVariable)
					((ZPObjektVariable)this).setIndex(i);
				name=n;
				names.add(n);
			}
		}
		for (Zweipol Z:Z)
			Z.setNames(names,Vnames);
	}

	/**
	 * Leaves print their name, composites name[children], and brackets their child's name in
	 * parentheses.
	 */
	public String toString(){
		String ret;
		switch(type){
		case LL:
		case KS:
		case R:
		case L:
		case C:
		case UQ:
		case IQ:
		case Schliesser:
		case Oeffner:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LAMP:
		case LED:
		case VDR:
		case Ampere:
		case Volt:
		case Z:
			return getName();
		case SERIE:
		case PARALLEL:
		case  BRUECKE:
			ret=getName()+"[";
			String tz="";
			for(Zweipol Z:Z){
				ret += tz+Z.toString();
				tz=",";
			}
			ret += "]";
			return ret;
		case KLAMMER:
			return getName()+"("+Z.get(0).getName()+")";
		case Draht:
			return "";
		}
		return "UNKNOWN-"+getName();
	}

	public String getMaxima(GSMODE gsmode, String geg, String ...ges){
		String ret="";
		ret += getMaximaFixwerte();
		String pf="kill(";
		Vector<String> LV=getLoesungsVektor(gsmode,geg,ges);
		for(String l:LV){
			ret+=pf+l;
			pf=",";
		}
		if (LV.size()>0) ret+=")$";
		ret+=getMaximaGS(gsmode)+"$";
		pf="LV:[";
		for(String l:LV){
			ret+=pf+l;
			pf=",";
		}
		if (LV.size()>0) ret+="]$";
		ret += "L:solve(GS,LV)";
		for(String l:LV){
			ret += "$"+l+":ev("+l+",L)";
		}
		String s="s=%i*2*%pi*f";
		ret+="$Uges:U"+getName()+"$Iges:I"+getName();
		ret += "$cUges:rectform(ratsimp(ev(Uges,"+s+")))";
		ret +="$absUges:cabs(cUges)$argUges:carg(cUges)$reUges:realpart(cUges)$imUges:imagpart(cUges)";
		ret += "$cIges:rectform(ratsimp(ev(Iges,"+s+")))";
		ret +="$absIges:cabs(cIges)$argIges:carg(cIges)$reIges:realpart(cIges)$imIges:imagpart(cIges)";
		ret += "$Zges:U"+getName()+"/I"+getName();
		ret += "$cZges:rectform(ratsimp(ev(Zges,"+s+")))";
		ret +="$absZges:cabs(cZges)$argZges:carg(cZges)$reZges:realpart(cZges)$imZges:imagpart(cZges)";
		for(String l:LV){
			ret += "$c"+l+":ratsimp(ev("+l+","+s+"))";
			ret += "$abs"+l+":cabs(c"+l+")$arg"+l+":carg(c"+l+")";
			ret += "$re"+l+":realpart(c"+l+")$im"+l+":imagpart(c"+l+")";
		}
		return ret;

	}

	public Vector<String> getLoesungsVektor(GSMODE gsmode, String geg, String ...ges){
		Vector<String> ret=new Vector<String>();
		for(Zweipol zx:getBauteilListe()){
			switch(zx.type){
			case LL:
			case KS:
			case SERIE:
			case PARALLEL:
			case BRUECKE:
			case R:
			case L:
			case C:
			case KLAMMER:
			case Schliesser:
			case Oeffner:
			case Diode:
			case ZDiode:
			case NTC:
			case PTC:
			case LAMP:
			case LED:
			case VDR:
			case Ampere:
			case Volt:
			case Z:
				if (!geg.equals("U"+zx.getName())) ret.add(gsmode.prefix()+"U"+zx.getName());
				if (!geg.equals("I"+zx.getName())) ret.add(gsmode.prefix()+"I"+zx.getName());
				for(int i=0;i<ges.length;i++){
					if (ges[i]!=null && ges[i].equals("U"+zx.getName())) ges[i]=null;
					if (ges[i]!=null && ges[i].equals("I"+zx.getName())) ges[i]=null;
				}
				break;
			case UQ:
				if (!geg.equals("I"+zx.getName())) ret.add(gsmode.prefix()+"I"+zx.getName());
				for(int i=0;i<ges.length;i++){
					if (ges[i]!=null && ges[i].equals("I"+zx.getName())) ges[i]=null;
				}
				break;
			case IQ:
				if (!geg.equals("U"+zx.getName())) ret.add(gsmode.prefix()+"U"+zx.getName());
				for(int i=0;i<ges.length;i++){
					if (ges[i]!=null && ges[i].equals("U"+zx.getName())) ges[i]=null;
				}
				break;
			}
		}
		for(int i=0;i<ges.length;i++){
			if (ges[i]!=null && ges[i].length()>0)
				ret.add(gsmode.prefix()+ges[i]);
		}
		return ret;
	}

	/**
	 * Emits "name:value$" for object-variable R, L and C elements that have a fixwert, so Maxima
	 * substitutes their values.
	 */
	public String getMaximaFixwerte(){
		String ret="";
		for(Zweipol zx: getBauteilListe()){
			if (zx instanceof ZPObjektVariable && ((ZPObjektVariable)zx).fixwert != null && (zx.type==ZPType.R || zx.type==ZPType.L || zx.type==ZPType.C))
				ret+=zx.getName()+":"+zx.BTwert+"$";
		}
		return ret;

	}

	public String getMaximaGS(GSMODE mode){
		String ret="";
		ret="GS:[";
		String del="";
		for(String g:getMaximaGSVect(mode)){
			ret+=del+g;
			del=",";
		}
		ret+="]";
		return ret;
	}

	public String getUName(GSMODE gsmode){
		return getUName(POS,gsmode);
	}

	/**
	 * r = pos XOR !reverse. With POS and reverse off, r is false: passive parts give "+U…" and
	 * sources "-U…". Reverse or NEG each flip it, so sources always carry the opposite sign to
	 * passive parts.
	 */
	protected String getUName(boolean pos, GSMODE gsmode){
		boolean r=pos ^ !reverse;
		if (!r){
			if (type==ZPType.UQ) return "-" + gsmode.prefix() + "U" + getName();
			if (type==ZPType.IQ) return "-" + gsmode.prefix() + "U" + getName();
			return "+" + gsmode.prefix() + "U" + getName();
		} else {
			if (type==ZPType.UQ) return "+" + gsmode.prefix() + "U" + getName();
			if (type==ZPType.IQ) return "+" + gsmode.prefix() + "U" + getName();
			return "-" + gsmode.prefix() + "U" + getName();
		}
	}

	public String getIName(GSMODE gsmode){
		return getIName(POS,gsmode);
	}

	/**
	 * Same sign rule as getUName, with no special case for sources.
	 */
	protected String getIName(boolean pos,GSMODE gsmode){
		boolean r=pos ^ !reverse;
		if (!r)
			return "+" +gsmode.prefix()+"I" +getName();
		else
			return "-" +gsmode.prefix()+"I" +getName();

	}

	public Vector<String> getLoesungsVektor(GSMODE mode){
		return getLoesungsVektor(mode,"");
	}

	/**
	 * One group of equations per element in post-order. Signs are part of the names, so terms are
	 * just concatenated. A series node S1 of R1, R2 with prefix p gives "+pUS1=+pUR1+pUR2",
	 * "+pIS1=+pIR1" and "+pIS1=+pIR2".
	 */
	public Vector<String> getMaximaGSVect(GSMODE gsmode){
		Vector<String> ret = new Vector<String>();
		for(Zweipol zx:getBauteilListe()){
			switch(zx.type){
			case LL:
			case Volt:
				ret.add(zx.getIName(gsmode)+"=0");
				break;
			case KS:
			case Ampere:
				ret.add(zx.getUName(gsmode)+"=0");
				break;
			case SERIE:
				String uges=zx.getUName(gsmode);
				String ude="=";
				for(Zweipol z:zx.Z){
					uges+=ude+z.getUName(gsmode);
					ret.add(zx.getIName(gsmode)+"="+z.getIName(gsmode));
					ude="";
				}
				ret.add(uges);
				break;
			case PARALLEL:
				String iges=zx.getIName(gsmode);
				String ide="=";
				for(Zweipol z:zx.Z){
					iges+=ide+z.getIName(gsmode);
					ret.add(zx.getUName(gsmode)+"="+z.getUName(gsmode));
					ide="";
				}
				ret.add(iges);
				break;
			// Two mesh equations and two node equations tie the outer voltage and current to the
			// branches, plus two more through the middle element 4, whose terms use NEG.
			case BRUECKE:
				ret.add(zx.getUName(gsmode)+"="+zx.Z.get(0).getUName(gsmode)+zx.Z.get(1).getUName(gsmode));
				ret.add(zx.Z.get(2).getUName(gsmode)+"="+zx.Z.get(0).getUName(gsmode)+zx.Z.get(4).getUName(NEG,gsmode));
				ret.add(zx.Z.get(1).getUName(gsmode)+"="+zx.Z.get(4).getUName(NEG,gsmode)+zx.Z.get(3).getUName(gsmode));
				ret.add(zx.getIName(gsmode)+"="+zx.Z.get(0).getIName(gsmode)+zx.Z.get(2).getIName(gsmode));
				ret.add(zx.Z.get(0).getIName(gsmode)+"="+zx.Z.get(1).getIName(gsmode)+zx.Z.get(4).getIName(NEG,gsmode));
				ret.add(zx.Z.get(3).getIName(gsmode)+"="+zx.Z.get(4).getIName(NEG,gsmode)+zx.Z.get(2).getIName(gsmode));
				break;
			case R:
				ret.add(zx.getUName(gsmode)+"=" + zx.getIName(gsmode)+"*"+zx.getOriginName());
				break;
			// DC and SWITCH_INF treat the coil as a short; the Laplace modes use U = I·s·L;
			// SWITCH_NULL_PLUS sets its current equal to the DC-mode current name, so the current
			// carries over.
			case L:
					switch (gsmode){
						case DC:
						case SWITCH_INF:
							ret.add(zx.getUName(gsmode)+"=0");
							break;
						case LAPLACE:
						case SWITCH_LAPLACE:
							ret.add(zx.getUName(gsmode)+"=" + zx.getIName(gsmode)+"*s*"+zx.getOriginName());
							break;
						case SWITCH_NULL_PLUS:
							ret.add(zx.getIName(gsmode)+"=" + zx.getIName(GSMODE.DC));
					}
					break;
			// Dual of the coil: open in DC and SWITCH_INF, I = U·s·C in Laplace, and its voltage
			// carried over from DC at SWITCH_NULL_PLUS.
			case C:
				switch(gsmode){
					case DC:
					case SWITCH_INF:
						ret.add(zx.getIName(gsmode)+"=0");
						break;
					case LAPLACE:
					case SWITCH_LAPLACE:
						ret.add(zx.getIName(gsmode)+"=" + zx.getUName(gsmode)+"*s*"+zx.getOriginName());
						break;
					case SWITCH_NULL_PLUS:
						ret.add(zx.getUName(gsmode)+"=" + zx.getUName(GSMODE.DC));
				}
				break;
			case KLAMMER:
				ret.add(zx.getUName(gsmode)+"=" + zx.Z.get(0).getUName(gsmode));
				ret.add(zx.getIName(gsmode)+"=" + zx.Z.get(0).getIName(gsmode));
				break;
			case IQ:
			case UQ:
			case Diode:
			case ZDiode:
			case NTC:
			case PTC:
			case LAMP:
			case LED:
			case VDR:
				break;
			// A make contact is closed (U = 0) in the switch modes and open (I = 0) in DC and
			// LAPLACE; the break contact below does the opposite.
			case Schliesser:
				switch(gsmode){
					case SWITCH_NULL_PLUS:
					case SWITCH_INF:
					case SWITCH_LAPLACE:
						ret.add(zx.getUName(gsmode)+"=0");
						break;
					case DC:
					case LAPLACE:
						ret.add(zx.getIName(gsmode)+"=0");
				}
				break;
			case Oeffner:
				switch(gsmode){
					case SWITCH_NULL_PLUS:
					case SWITCH_INF:
					case SWITCH_LAPLACE:
						ret.add(zx.getIName(gsmode)+"=0");
						break;
					case DC:
					case LAPLACE:
						ret.add(zx.getUName(gsmode)+"=0");
				}
				break;
			case Z:
				ret.add(zx.getUName(gsmode)+"=" + zx.getIName(gsmode)+"*"+zx.getOriginName());
				break;
			}
		}
		return ret;
	}

	/**
	 * Appends to the caller's vectors rather than replacing them, so several circuits can share
	 * one system.
	 */
	public void getMaximaVect(Vector<String> GS, Vector<String> LV, GSMODE gsmode){
		GS.addAll(getMaximaGSVect(gsmode));
		LV.addAll(getLoesungsVektor(gsmode));
	}

	public ZPType getType(){
		return type;
	}

	public double getBTwert(){
		return BTwert;
	}

	public int getSb(){
		return Sb;
	}

	public int getSh(){
		return Sh;
	}

	/**
	 * True for a source or for any node whose subtree contains one; all other listed types fall
	 * through to the child check, which leaves return false from.
	 */
	public boolean isActive() {
		switch(type) {
			case UQ:
			case IQ:
				return true;
			case LL:
			case KS:
			case R:
			case L:
			case C:
			case Schliesser:
			case Oeffner:
			case Diode:
			case ZDiode:
			case NTC:
			case PTC:
			case LAMP:
			case LED:
			case VDR:
			case SERIE:
			case PARALLEL:
			case BRUECKE:
			case KLAMMER:
			case Draht:
			case Ampere:
			case Volt:
			case Z:
			default:
				for(Zweipol zx:Z)
					if (zx.isActive()) return true;
				return false;
		}
	}

	public boolean isPassiv() {
		return !isActive();
	}

	/**
	 * False for sources, nonlinear parts and meters; composites are true only if every child is,
	 * and leaves with no children are true.
	 */
	public boolean isRLC() {
		switch(type) {
			case UQ:
			case IQ:
			case Diode:
			case ZDiode:
			case NTC:
			case PTC:
			case LAMP:
			case LED:
			case VDR:
			case Ampere:
			case Volt:
				return false;
			case LL:
			case KS:
			case R:
			case L:
			case C:
			case SERIE:
			case PARALLEL:
			case BRUECKE:
			case KLAMMER:
			case Draht:
			case Schliesser:
			case Oeffner:
			case Z:
			default:
				for(Zweipol zx:Z)
					if (!zx.isRLC()) return false;
				return true;
		}
	}

	/**
	 * Counts make and break contacts in the subtree.
	 */
	@Override
	public int numberSwitches() {
		int ret;
		switch(type) {
			case L:
			case C:
			case UQ:
			case IQ:
			case Diode:
			case ZDiode:
			case NTC:
			case PTC:
			case LAMP:
			case LED:
			case VDR:
			case Draht:
			case Ampere:
			case Volt:
			case Z:
			case KS:
			case R:
			case LL:
				return 0;
			case SERIE:
			case PARALLEL:
			case BRUECKE:
			case KLAMMER:
				ret=0;
				for(Zweipol zx:Z) {
					ret += zx.numberSwitches();
				}
				return ret;
			case Schliesser:
				return 1;
			case Oeffner:
				return 1;
		}
		return 0;
	}


	/**
	 * True if the subtree holds at least one L or C.
	 */
	@Override
	public boolean isLC() {
		switch (type) {
			case UQ:
			case IQ:
			case Diode:
			case ZDiode:
			case NTC:
			case PTC:
			case LAMP:
			case LED:
			case VDR:
			case Draht:
			case Ampere:
			case Volt:
			case Z:
			case KS:
			case R:
			case LL:
			case Schliesser:
			case Oeffner:
				return false;
			case SERIE:
			case PARALLEL:
			case BRUECKE:
			case KLAMMER:
				for(Zweipol zx:Z) {
					if (zx.isLC()) return true;
				}
				return false;
			case L:
			case C:
				return true;
		}
		return false;
	}

	/**
	 * Looks at this node only: composites return true without checking children, and types not
	 * listed, such as LAMP, reach the final true.
	 */
	@Override
	public boolean isLinear() {
		switch (type){
			case UQ:
			case IQ:
			case KS:
			case R:
			case L:
			case C:
			case SERIE:
			case PARALLEL:
			case BRUECKE:
			case KLAMMER:
			case Schliesser:
			case Oeffner:
			case Z:
			case Draht:
			case LL:
				return true;
			case VDR:
			case Diode:
			case ZDiode:
			case NTC:
			case PTC:
			case LED:
			case Ampere:
			case Volt:
				return false;
		}
		return true;
	}


	/**
	 * Draws the voltage phasor from CUoff to CUoff+CU at MU pixels per volt. The imaginary part is
	 * subtracted because screen y grows downward.
	 */
	public void paintU(Graphics2D g, int x, int y, double MU,
			boolean text, boolean underline, boolean printnames) {
		if (PrintU) {
			g.setColor(Color.BLUE);
			String var="";
			String index="";
			if (text && PaintUPfeil.printZDname){
				var="U";index=getName();
				if (alternativNameU.length()>0) index=alternativNameU;
			}
			if (!printnames){
				var="";index="";
			}
			GO.drawArrow(g, x + (int) (CUoff.getReal() * MU), y
					- (int) (CUoff.getImag() * MU), x
					+ (int) ((CUoff.add(CU)).getReal() * MU), y
					- (int) ((CUoff.add(CU)).getImag() * MU),var,index,underline,PaintUPfeil.ZDflip);
		}
	}

	public void paintI(Graphics2D g, int x, int y, double MI,
			boolean text, boolean underline, boolean printnames) {
		if (PrintI) {
			g.setColor(Color.RED);
			String var="";
			String index="";
			if (text && PaintIPfeil.printZDname){
				var="I";index=getName();
				if (alternativNameI.length()>0) index=alternativNameI;
			}
			if (!printnames){
				var="";index="";
			}

			GO.drawArrow(g, x + (int) (CIoff.getReal() * MI), y
					- (int) (CIoff.getImag() * MI), x
					+ (int) ((CIoff.add(CI)).getReal() * MI), y
					- (int) ((CIoff.add(CI)).getImag() * MI),var,index,underline,PaintIPfeil.ZDflip);
		}
	}

	/**
	 * Paints this node's arrows and then its children's from the same origin; the stored offsets
	 * place each arrow in the chain.
	 */
	@Override
	public void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text,ZEIGERDIAGRAMMMODE mode) {
		if (mode==ZEIGERDIAGRAMMMODE.UI || mode==ZEIGERDIAGRAMMMODE.I) paintI(g,x,y,MI,text,mode.underline,mode.printnames);
		if (mode==ZEIGERDIAGRAMMMODE.UI || mode==ZEIGERDIAGRAMMMODE.U) paintU(g,x,y,MU,text,mode.underline,mode.printnames);
		for(Zweipol Zx:Z)
			Zx.paintZeigerdiagramm(g, x, y, MU, MI, text, mode);
	}

	/**
	 * With a table, a node is shown only if "U"+name or "U"+alternative name is a key; the
	 * alternative key's value wins. Value flags: "?" hides the label, "/" flips it, "-" hides the
	 * arrow. Without a table, default rules apply per composite type.
	 */
	@Override
	public void ZeigerdiagrammSichtbarkeit(Hashtable<String,String> sicht){
		if (sicht!=null){
			if (sicht.containsKey("U"+name) || sicht.containsKey("U"+alternativNameU)){
				PrintU=true;
				String par="";
				if (sicht.containsKey("U"+name))
					par=sicht.get("U"+name);
				if (sicht.containsKey("U"+alternativNameU))
					par=sicht.get("U"+alternativNameU);
				if (par.contains("?"))
					PaintUPfeil.printZDname=false;
				if (par.contains("/"))
					PaintUPfeil.ZDflip=true;
				if (par.contains("-"))
					PrintU=false;
			}else PrintU=false;
			if (sicht.containsKey("I"+name) || sicht.containsKey("I"+alternativNameI)){
				PrintI=true;
				String par="";
				if (sicht.containsKey("I"+name))
					par=sicht.get("I"+name);
				if (sicht.containsKey("I"+alternativNameI))
					par=sicht.get("I"+alternativNameI);
				if (par.contains("?"))
					PaintIPfeil.printZDname=false;
				if (par.contains("/"))
					PaintIPfeil.ZDflip=true;
				if (par.contains("-"))
					PrintI=false;
			}else PrintI=false;
			for(Zweipol Zx:Z)
				Zx.ZeigerdiagrammSichtbarkeit(sicht);
			return;
		}
		boolean viewI;
		boolean viewU;
		// Series: only the first RLC child shows the shared current, every RLC child shows its
		// voltage, and the parent hides its current when a child shows it. Flags are set before
		// recursing, so a composite child may still override its own.
		if (type == ZPType.SERIE) {
			viewI = false;
			for (int i = 0; i < Z.size(); i++) {
				Zweipol zp=Z.elementAt(i);
				if (zp.isRLC() && !viewI) {
					viewI = true;
					zp.PrintI=true;
				}else zp.PrintI=false;
				if (zp.isRLC())
					zp.PrintU=true;
				else zp.PrintU=false;
				Z.elementAt(i).ZeigerdiagrammSichtbarkeit(sicht);
			}
			if (viewI)
				PrintI = false;
			return;
		}
		// Parallel: an open-circuit child named "a" keeps its voltage visible and counts as the
		// shown voltage; otherwise the first RLC child shows it, and RLC children show their
		// currents.
		if (type == ZPType.PARALLEL) {
			viewU = false;
			Zweipol Za=null;
			for (int i=0;i<Z.size();i++){
				Zweipol zp=Z.elementAt(i);
				if ((zp instanceof ZPLL) && "a".equals(zp.getName())){
					viewU=true;
					zp.PrintU = true;
					Za = zp;
				}
			}
				for (int i = 0; i < Z.size(); i++) {
				Zweipol zp = Z.elementAt(i);
				if (zp.isRLC() && !viewU) {
					viewU = true;
					zp.PrintU = true;
				} else {if (zp!=Za) zp.PrintU = false;}
				if (zp.isRLC()) zp.PrintI = true;
				else zp.PrintI = false;
				Z.elementAt(i).ZeigerdiagrammSichtbarkeit(sicht);
			}
			if (viewU)
				PrintU = false;
			return;
		}
		// Bridge children are flagged after their own recursion, so all five stay visible whatever
		// that set; the bridge itself hides both arrows.
		if (type == ZPType.BRUECKE) {
			for (int i = 0; i < 5; i++) {
				Zweipol zp = Z.elementAt(i);
				zp.ZeigerdiagrammSichtbarkeit(sicht);
				zp.PrintU = true;
				zp.PrintI = true;
			}
			PrintI=false;PrintU=false;
			return;
		}
		if (type == ZPType.KLAMMER) {
			PrintI = false;
			PrintU = false;
			Z.elementAt(0).ZeigerdiagrammSichtbarkeit(sicht);
		}
	}




	/**
	 * Same table parsing as above, but elements absent from the table keep their flags, and a null
	 * table changes nothing.
	 */
	public void ZeigerdiagrammSetSichtbarkeit(Hashtable<String, String> sicht) {
		if (sicht==null) return;
		if (sicht.containsKey("U"+name) || sicht.containsKey("U"+alternativNameU)){
			PrintU=true;
			String par="";
			if (sicht.containsKey("U"+name))
				par=sicht.get("U"+name);
			if (sicht.containsKey("U"+alternativNameU))
				par=sicht.get("U"+alternativNameU);
			if (par.contains("?"))
				PaintUPfeil.printZDname=false;
			if (par.contains("/"))
				PaintUPfeil.ZDflip=true;
			if (par.contains("-"))
				PrintU=false;
		}
		if (sicht.containsKey("I"+name) || sicht.containsKey("I"+alternativNameI)){
			PrintI=true;
			String par="";
			if (sicht.containsKey("I"+name))
				par=sicht.get("I"+name);
			if (sicht.containsKey("I"+alternativNameI))
				par=sicht.get("I"+alternativNameI);
			if (par.contains("?"))
				PaintIPfeil.printZDname=false;
			if (par.contains("/"))
				PaintIPfeil.ZDflip=true;
			if (par.contains("-"))
				PrintI=false;
		}
		for(Zweipol Zx:Z)
			Zx.ZeigerdiagrammSetSichtbarkeit(sicht);
	}
	
	/**
	 * Box around the start and end of this voltage phasor, widened by every child's box, so the
	 * diagram can be scaled to fit.
	 */
	@Override
	public Bounds getBoundsU() {
		Bounds ret = new Bounds(CUoff.getReal(),CUoff.getImag());
		ret.set(CUoff.add(CU).getReal(),CUoff.add(CU).getImag());
		for (Zweipol Zx:Z)
			ret.set(Zx.getBoundsU());
		return ret;
	}

	@Override
	public Bounds getBoundsI() {
		Bounds ret = new Bounds(CIoff.getReal(),CIoff.getImag());
		ret.set(CIoff.add(CI).getReal(),CIoff.add(CI).getImag());
		for (Zweipol Zx:Z)
			ret.set(Zx.getBoundsI());
		return ret;
	}

	/**
	 * mode 1 prints voltage, 2 current and 3 both, each in the two Normreihe.w2s formats. Nodes
	 * without a name print nothing.
	 */
	public void print2D(Graphics2D g, int mode){
		if (getName().length()>0){
		if (mode==3||mode==1){
			g.setColor(Color.BLUE);
			g.drawString("U-"+getName()+" : ",ox,oy+y*15);
			g.drawString(Normreihe.w2s(CU,"V",true),ox+70,oy+y*15);
			g.drawString(Normreihe.w2s(CU,"V",false),ox+240,oy+y*15);
			y++;
		}
		if (mode==3 || mode==2){
			g.setColor(Color.RED);
			g.drawString("I-"+getName()+" : ",ox,oy+y*15);
			g.drawString(Normreihe.w2s(CI,"A",true),ox+70,oy+y*15);
			g.drawString(Normreihe.w2s(CI,"A",false),ox+240,oy+y*15);
			y++;
		}
		}
	}

	/**
	 * Leaves are 3 units long and 2 wide. Series: length is 1 plus the children's lengths (the gap
	 * after the first child) and breadth is the largest child's, so R then C gives Sh = 7, Sb = 2.
	 * Parallel: breadth is the sum of the children's, plus 1 when arrows are shown, and length is
	 * the longest child plus 2 for the rails.
	 */
	@Override
	public void calcS(SchaltungsPrintMode printmode) {
		int i,b=1,h=1;
		switch (type){
		case LL:
		case KS:
		case R:
		case L:
		case C:
		case KLAMMER:
		case Schliesser:
		case Oeffner:
		case Diode:
		case ZDiode:
		case NTC:
		case PTC:
		case LAMP:
		case LED:
		case VDR:
		case Z:
			Sb=2;Sh=3;
			break;
		case SERIE:
			for (i=0;i<Z.size();i++){
				Z.elementAt(i).calcS(printmode);
				if (Z.elementAt(i).getSb()>b) b=Z.elementAt(i).getSb();
				h += Z.elementAt(i).getSh();
			}
			Sb=b;Sh=h;
			break;
		case PARALLEL:
			for (i=0;i<Z.size();i++){
				Z.elementAt(i).calcS(printmode);
				if (Z.elementAt(i).getSh()>h) h=Z.elementAt(i).getSh();
				b+=Z.elementAt(i).getSb();
			}
			h+=2;
			b--;
			if (printmode.printParallelpfeile || PaintUPfeil.paint) b++;
			Sb=b;Sh=h;
			break;
		// The middle element is drawn rotated, so its length adds to the bridge's breadth and its
		// breadth to the length, plus 2 for the rails.
		case BRUECKE:
			for (i=0;i<Z.size();i++) Z.elementAt(i).calcS(printmode);
			if (Z.elementAt(0).getSb()>Z.elementAt(1).getSb()) Sb1=Z.elementAt(0).getSb();
			else Sb1=Z.elementAt(1).getSb();
			if (Z.elementAt(2).getSb()>Z.elementAt(3).getSb()) Sb2=Z.elementAt(2).getSb();
			else Sb2=Z.elementAt(3).getSb();
			if (Z.elementAt(0).getSh()>Z.elementAt(2).getSh()) Sh1=Z.elementAt(0).getSh();
			else Sh1=Z.elementAt(2).getSh();
			if (Z.elementAt(1).getSh()>Z.elementAt(3).getSh()) Sh2=Z.elementAt(1).getSh();
			else Sh2=Z.elementAt(3).getSh();

			Sb=Sb1+Sb2+Z.elementAt(4).getSh();
			Sh=Sh1+Sh2+Z.elementAt(4).getSb()+2;
			break;
		case UQ:
		case IQ:
			Sb=1;Sh=3;break;
		case Draht:
			Sb=1;Sh=1;break;
		case Ampere:
		case Volt:
			Sb=1;Sh=2;break;
		}
		// A current arrow takes one extra unit of length; a voltage arrow takes two extra units of
		// breadth, except on parallel and bridge nodes.
		if (PaintIPfeil.paint) Sh++;
		if (PaintUPfeil.paint) switch(type){
		case SERIE:
			Sb+=2;break;
		case  PARALLEL:
		case  BRUECKE:
			break;
		default:
			Sb+=2;break;
		}

	}

	/**
	 * Draws the subtree at (x, y) with grid M and text angle w; the local Sh shadows the field so
	 * the current-arrow segment can consume one unit. Font and colour are restored at the end.
	 */
	@Override
	public void paintS(Graphics2D g, int x, int y,int M, SchaltungsPrintMode printmode, int w) {

		Font font=g.getFont();
		Color ocolor=g.getColor();
		String s;
		int Sh=this.Sh;

		// The current arrow is drawn on a wire segment one unit long before the element; x moves
		// past it and the remaining length shrinks by one.
		if (PaintIPfeil.paint){
			g.setColor(Color.black);
			g.drawLine(x, y, x + M, y);
			if (PaintIPfeil.printPfeil){
				g.setColor(Color.red);
				if (reverse)
					GO.drawArrow(g,x+M*8/10,y,x+M*2/10,y,"","",w,false);
				else
					GO.drawArrow(g,x+M*2/10,y,x+M*8/10,y,"","",w,false);
				if (PaintIPfeil.printname)
					GO.paintTextRotInd(g, "I", alternativNameI.length()>0 ? alternativNameI : name, x+M/2, y+M/2,w,PaintIPfeil.underline||printmode.UIunderline);
				if (PaintIPfeil.printwert){
					Complex c=getI();
					String t=new CalcDoubleEinheit(c.getAbs(),Einheit.parseEinheit("A")).toString(new PrintPrecision(3));
					// or = |w|/90 quarter turns; the value text is offset along x when or is odd
					// and along y when even. With w = 90, or = 1 and the text moves M/2 to the
					// right.
					int or=(w<0?-w:w)/90;
					g.setFont(new Font(font.getFamily(),font.getStyle(),M*3/10));
					if (PaintIPfeil.printname)
						GO.paintTextRot(g, t, x+M/2+(or%2)*(M/2), y+M/2+((or+1)%2)*(M/2), w, false);
					else
						GO.paintTextRot(g, t, x+M/2, y+M/2, w, false);
					g.setFont(font);
				}
			}
			x+=M;
			Sh--;
		}

		Color farbe;

		if (PaintUPfeil.paint && PaintUPfeil.printPfeil){
			Complex c=getU();
			s=new CalcDoubleEinheit(c.getAbs(),Einheit.parseEinheit("V")).toString(new PrintPrecision(3));
			int or=(w<0?-w:w)/90;
			int r=M/4;
			g.setColor(Color.blue);
			switch(type){
			case SERIE:
				int y1=y-M*Sb/2+M*9/10;
				GO.drawArrow(g,x+r,y1,x+M*Sh-r,y1,"","",w,false);
				int x1=x;
				if (PaintUPfeil.printwert && or%2==1) x1-=M/2;
				if (PaintUPfeil.printname) GO.paintTextRotInd(g, "U", alternativNameU.length()>0 ? alternativNameU : name, x1+M*Sh/2, y1-M/2,w,PaintUPfeil.underline||printmode.UIunderline);
				if (PaintUPfeil.printwert){
					g.setFont(new Font(font.getFamily(),font.getStyle(),M*3/10));
					if (PaintUPfeil.printname)
						GO.paintTextRot(g, s, x1+M*Sh/2+(or%2)*(2*M/3), y1-M/2+((or+1)%2)*(2*M/3), w, false);
					else
						GO.paintTextRot(g, s, x1+M*Sh/2, y1-M/2, w, false);
					g.setFont(font);
				}
				break;
			case  PARALLEL:
				y1 = y - M * Sb / 2 + Z.get(0).getSb()*M+ M;
				GO.drawArrow(g, x + 3 * M / 2, y1, x + M * Sh - 3 * M / 2, y1, "", "", w, false);
				x1 = x;
				if (PaintUPfeil.printwert && or % 2 == 1)
					x1 -= M / 2;
				if (PaintUPfeil.printwert && or % 2 == 0)
					y1 -= M;
				if (PaintUPfeil.printname)
					GO.paintTextRotInd(g, "U", alternativNameU.length()>0 ? alternativNameU : name, x1 + M * Sh / 2, y1- M / 2, w,PaintUPfeil.underline||printmode.UIunderline);
				if (PaintUPfeil.printwert) {
					g.setFont(new Font(font.getFamily(), font.getStyle(), M * 3 / 10));
					GO.paintTextRot(g, s, x1 + M * Sh / 2 + (or % 2) * (2 * M / 3),
							y1 - M / 2 + ((or + 1) % 2) * (2 * M / 3), w, false);
					g.setFont(font);
				}
				break;
			case  BRUECKE:
				y1=y + M*Sb / 2;
				GO.drawArrow(g, x + r, y1, x + M * Sh - r, y1,"","",w,false);
				x1=x;
				if (PaintUPfeil.printwert && or%2==1) x1-=M/2;
				if (PaintUPfeil.printwert) y1-=M;
				if (PaintUPfeil.printname) GO.paintTextRotInd(g, "U", alternativNameU.length()>0 ? alternativNameU : name, x1 + M * Sh / 2, y1 - M / 2,w,PaintUPfeil.underline||printmode.UIunderline);
				if (PaintUPfeil.printwert){
					g.setFont(new Font(font.getFamily(),font.getStyle(),M*3/10));
					GO.paintTextRot(g, s, x1+M*Sh/2+(or%2)*(2*M/3), y1-M/2+((or+1)%2)*(2*M/3), w, false);
					g.setFont(font);
				}
				break;
			default:
				y1 = y - M * Sb / 2 + M * 9 / 10;
				// Sources draw the voltage arrow the other way round, matching the opposite sign
				// in getUName; reverse flips it again.
				if (reverse ^ isActive())
					GO.drawArrow(g, x + M * Sh - r, y1, x + r, y1, "", "", w, false);
				else
					GO.drawArrow(g, x + r, y1, x + M * Sh - r, y1, "", "", w, false);
				x1 = x;
				if (PaintUPfeil.printwert && or % 2 == 1)
					x1 -= M / 2;
				if (PaintUPfeil.printname)
					GO.paintTextRotInd(g, "U", alternativNameU.length()>0 ? alternativNameU : name, x1 + M * Sh / 2, y1- M / 2, w,PaintUPfeil.underline||printmode.UIunderline);
				if (PaintUPfeil.printwert) {
					g.setFont(new Font(font.getFamily(), font.getStyle(), M * 3 / 10));
					GO.paintTextRot(g, s, x1 + M * Sh / 2 + (or % 2) * (2 * M / 3),
							y1 - M / 2 + ((or + 1) % 2) * (2 * M / 3), w, false);
					g.setFont(font);
				}
				break;
		}
		}

		farbe = Color.BLACK;
		g.setColor(farbe);
		s=Normreihe.w2s(BTwert);
		int xo, yo;
		xo = M / 4;
		yo = M * 3 / 8;
		switch(type){
		case LL:
			g.drawLine(x,y,x+M/2,y);
			g.drawLine(x+5*M/2,y,x+3*M,y);
			g.drawOval(x+M/2,y-M/8,M/4,M/4);
			g.drawOval(x+5*M/2-M/4,y-M/8,M/4,M/4);
			break;
		case KS:
			g.drawLine(x,y,x+3*M,y);
			g.setColor(C_NAME);
			break;
		// The series link and optional arrow are drawn in the one-unit gap after the first child,
		// which the loop skips by adding M only when i == 0.
		case SERIE:
			if (sel) g.drawOval(x-2,y-2,4,4);
			g.drawLine(x+Z.elementAt(0).getSh()*M,y,x+(Z.elementAt(0).getSh()+1)*M,y);
			if (sel) g.setColor(Color.BLACK); else g.setColor(Color.RED);
			if (printmode.printSerienpfeile)
				GO.drawArrow(g,x+(Z.elementAt(0).getSh()*10+2)*M/10,y,x+(Z.elementAt(0).getSh()*10+8)*M/10,y,"U",name,w,false);
			for (int i=0;i<Z.size();i++) {
				Z.elementAt(i).paintS(g,x,y,M,printmode,w);
				if (i==0) x+=M;
				x+=Z.elementAt(i).getSh()*M;
				Z.elementAt(i).or=or;
				Z.elementAt(i).Sox=Sox;
				Z.elementAt(i).Soy=Soy;
			}
			break;
		// Rails run at x+M/2 and x+Sh·M−M/2 between the centre lines of the first and last child.
		// Children are stacked from the top, and an extra unit after the first child leaves room
		// for the arrow, as calcS reserved.
		case PARALLEL:
			int ymin = y - getSb() * M / 2 + Z.elementAt(0).getSb() * M / 2;
			int ymax = y + getSb() * M / 2 - Z.elementAt(Z.size() - 1).getSb()* M / 2;
			int xmin = x + M / 2;
			int xmax = x + Sh * M - M / 2;
			if (sel) g.drawOval(x-3,y-3,6,6);
			g.setColor(farbe);
			g.drawLine(x, y, x + M / 2, y);
			g.drawLine(x + M / 2, ymin, x + M / 2, ymax);
			g.drawLine(x + M * Sh - M / 2, y, x + M * Sh, y);
			g.drawLine(x + M * Sh - M / 2, ymin, x + M * Sh - M / 2, ymax);
			g.fillOval(x + M / 2 - 4, y - 4, 8, 8);
			g.fillOval(xmax - 4, y - 4, 8, 8);
			y -= getSb() * M / 2;
			for (int i = 0; i < Z.size(); i++) {
				int yb = y + Z.elementAt(i).getSb() * M / 2;
				g.setColor(farbe);
				if (i > 0 && i < Z.size() - 1) {
					g.fillOval(x + M / 2 - 3, yb - 3, 6, 6);
					g.fillOval(xmax - 3, yb - 3, 6, 6);
				}
				g.drawLine(x + M / 2, yb, x + M / 2 + M / 2, yb);
				g.drawLine(x + M / 2 + M / 2 + Z.elementAt(i).getSh() * M, yb, x + M * Sh - M / 2, yb);
				Z.elementAt(i).paintS(g, x + M / 2 + M / 2, yb, M, printmode,w);
				y += Z.elementAt(i).getSb() * M;
				if (i == 0) {
					yb = y + M * 9 / 10;
					g.setColor(Color.BLUE);
					if (printmode.printParallelpfeile)
						GO.drawArrow(g, xmin + M / 2, yb, xmax - M / 2, yb, "U",
								name,w,false);
					if (printmode.printParallelpfeile || PaintUPfeil.paint)
						y += M;
				}
				Z.elementAt(i).or = or;
				Z.elementAt(i).Sox = Sox;
				Z.elementAt(i).Soy = Soy;
			}
			break;
		// y is moved to the bottom edge; children 0 and 1 form the upper row, 2 and 3 the lower,
		// and the middle element's column sits after Sh1.
		case BRUECKE:
			if (sel) g.drawOval(x-2,y-2,4,4);
			y += Sb * M / 2;
			ymin = y - Sb * M + Sb2 * M / 2;
			ymax = y - Sb1 * M / 2;
			xmin = x + M / 2;
			xmax = x + Sh * M - M / 2;
			g.setColor(farbe);
			g.drawLine(x, y - Sb * M / 2, x + M / 2, y - Sb * M / 2);
			g.drawLine(x + M / 2, ymin, x + M / 2, ymax);
			g.drawLine(x + M * Sh - M / 2, y - Sb * M / 2, x + M * Sh, y - Sb * M / 2);
			g.drawLine(x + M * Sh - M / 2, ymin, x + M * Sh - M / 2, ymax);
			g.fillOval(x + M / 2 - 4, y - Sb * M / 2 - 4, 8, 8);
			g.fillOval(xmax - 4, y - Sb * M / 2 - 4, 8, 8);

			g.setColor(farbe);
			g.drawLine(x + M / 2, y - Sb1 * M / 2, x + M / 2 + M / 2, y - Sb1 * M / 2);
			g.drawLine(xmin + M / 2 + Z.elementAt(0).getSh() * M, y - Sb1 * M / 2,
					xmin + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M, y - Sb1 * M / 2);
			g.drawLine(xmin + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M + Z.elementAt(1).getSh() * M,
					y - Sb1 * M / 2, xmax, y - Sb1 * M / 2);
			g.drawLine(x + M / 2, y - Sb * M + Sb2 * M / 2, x + M / 2 + M / 2, y - Sb * M + Sb2*M/2);
			g.drawLine(x + M / 2 + M / 2 + Z.elementAt(2).getSh() * M, y - Sb * M + Sb2 * M / 2, x + M / 2 + M / 2 + Sh1 * M + Z.elementAt(4).Sb
					* M, y - Sb * M + Sb2 * M / 2);
			g.drawLine(xmin + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M + Z.elementAt(3).getSh() * M,
					y - Sb * M + Sb2 * M / 2, xmax, y - Sb * M + Sb2 * M / 2);
			g.drawLine(xmin + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M / 2, y - Sb1 * M / 2,
					xmin + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M / 2, y - (Sb - Z.elementAt(4).Sh) * M / 2);
			g.drawLine(xmin + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M / 2, y - Sb * M + (Sb - Z.elementAt(4).Sh) * M / 2,
					xmin + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M / 2, y - Sb * M + Sb2 * M / 2);
			g.fillOval(xmin + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M / 2 - 4, y - Sb1 * M / 2 - 4, 8, 8);
			g.fillOval(xmin + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M / 2 - 4, y - Sb * M + Sb2 * M / 2 - 4, 8, 8);

			Z.elementAt(0).paintS(g, x + M / 2 + M / 2, y - Sb1 * M / 2, M,printmode, w);
			Z.elementAt(1).paintS(g,
					x + M / 2 + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M,
					y - Sb1 * M / 2, M, printmode,w);
			Z.elementAt(2).paintS(g, x + M / 2 + M / 2,
					y - Sb * M + Sb2 * M / 2, M, printmode,w);
			Z.elementAt(3).paintS(g,
					x + M / 2 + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M, y - Sb
					* M + Sb2 * M / 2, M, printmode,w);
			for (int i = 0; i < Z.size(); i++) {
				Z.elementAt(i).or = or;
				Z.elementAt(i).Sox = Sox;
				Z.elementAt(i).Soy = Soy;
			}
			// The middle element's offset is (ix, iy) rotated by this node's quarter turns: with
			// or%4 == 1, (ix, iy) becomes (iy, −ix).
			int ix = x + M / 2 + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M / 2;
			int iy = y - (Sb - Z.elementAt(4).Sh) * M / 2;
			Z.elementAt(4).or = or + 1;
			if (or % 4 == 0) {
				Z.elementAt(4).Sox = Sox + (ix);
				Z.elementAt(4).Soy = Soy + (iy);
			}
			if (or % 4 == 1) {
				Z.elementAt(4).Sox = Sox + (iy);
				Z.elementAt(4).Soy = Soy - (ix);
			}
			if (or % 4 == 2) {
				Z.elementAt(4).Sox = Sox - (ix);
				Z.elementAt(4).Soy = Soy - (iy);
			}
			if (or % 4 == 3) {
				Z.elementAt(4).Sox = Sox - (iy);
				Z.elementAt(4).Soy = Soy + (ix);
			}
			int tlx = x + M / 2 + M / 2 + Sh1 * M + Z.elementAt(4).Sb * M / 2;
			int tly = y - (Sb + Z.elementAt(4).Sh) * M / 2;
			// Translates and rotates 90° to draw the middle element upright, passing w−90 so its
			// text stays level, then undoes both in reverse order so later drawing is unaffected.
			g.translate(tlx, tly);
			g.rotate(Math.PI / 2);
			Z.elementAt(4).paintS(g, 0, 0, M, printmode, w-90);
			g.rotate(-Math.PI / 2);
			g.translate(-tlx, -tly);
			break;
		case R:
		case NTC:
		case PTC:
		case VDR:
		case Z:
			g.drawLine(x ,y,x + M / 2,y);
			g.drawRect(x + M / 2,y - M / 4,2 * M,M / 2);
			g.drawLine(x +  5 * M / 2,y,x + 3 * M,y);
			g.setColor(C_NAME);
			GO.paintTextRot(g, name,x + 3 * M / 2, y - 1,w,true);
			g.setColor(C_WERT);
			if (printmode.printWerte && !isgesucht()) GO.paintTextRot(g, s, x
					+ 3 * M / 2, y + M / 2,w,true);
			break;
		case L:
			g.drawLine(x,y,x + M / 2,y);
			g.drawLine(x +  5 * M / 2,y,x + 3 * M,y);
			g.drawArc(x + M / 2,y - M / 4,M * 2 / 4,M * 2 / 4,0,180);
			g.drawArc(x + M / 2 + M * 2 / 4,y - M / 4,M * 2 / 4,M * 2 / 4,0,
					180);
			g.drawArc(x + M / 2 + M * 4 / 4,y - M / 4,M * 2 / 4,M * 2 / 4,0,
					180);
			g.drawArc(x + M / 2 + M * 6 / 4,y - M / 4,M * 2 / 4,M * 2 / 4,0,
					180);
			g.setColor(C_NAME);
			// With the value shown, name and value are pushed apart by a quarter of their combined
			// text width, so they share the space under the arcs.
			if (printmode.printWerte && !isgesucht()){
				s=s.trim();
				int osx=GO.getStringWidth(g,s+"  "+name)/4;
				GO.paintTextRot(g, name, x + 3 * M / 2-osx, y + M / 4,w,true);
				g.setColor(C_WERT);
				GO.paintTextRot(g, s, x + 3 * M / 2+osx, y + M / 4,w,true);
			}else
				GO.paintTextRot(g, name, x + 3 * M / 2, y + M / 4,w,true);
			break;
		case C:
			g.drawLine(x,y,x + M * 5 / 8,y);
			g.drawLine(x + M * 5 / 8,y - M / 2,x + M * 5 / 8,y + M / 2);
			g.drawLine(x + M * 7 / 8,y - M / 2,x + M * 7 / 8,y + M / 2);
			g.drawLine(x + M * 7 / 8,y,x + 3 * M,y);
			g.setColor(C_NAME);
			GO.paintTextRot(g, name, x + M * 7 / 4, y + M / 3,w,true);
			g.setColor(C_WERT);
			if (printmode.printWerte && !isgesucht()) GO.paintTextRot(g, s, x
					+ M * 7 / 4, y - M / 3,w,true);
			break;
		case UQ:
			switch(mode){
			case 1:
				if (reverse){
					g.drawLine(x ,y,x + M * 11 / 8,y);
					g.drawLine(x + M * 13 / 8,y,x + M * 3,y);
					g.drawLine(x + M * 11 / 8,y - M / 2,x + M * 11 / 8,y + M / 2);
					g.drawLine(x + M * 13 / 8, y - M / 8, x + M * 13 / 8, y + M /8 );
					g.setColor(C_NAME);
					g.drawLine(x + M / 4 +M / 2,y - M / 4, x + 3 * M/4+M / 2, y - M / 4);
					g.drawLine(x + M/2 +M / 2,y - M / 2, x + M/2+M / 2, y);
				} else {
					g.drawLine(x ,y,x + M * 11 / 8,y);
					g.drawLine(x + M * 13 / 8,y,x + M * 3,y);
					g.drawLine(x + M * 13 / 8,y - M / 2,x + M * 13 / 8,y + M / 2);
					g.drawLine(x + M * 11 / 8, y - M / 8, x + M * 11 / 8, y + M /8 );
					g.setColor(C_NAME);
					g.drawLine(x + M / 4 +3*M / 2,y - M / 4, x + 3 * M/4+3*M / 2, y - M / 4);
					g.drawLine(x + M/2 +3*M / 2,y - M / 2, x + M/2+3*M / 2, y);
				}
				GO.paintTextRot(g, name, x + 4*M / 2, y + M / 2,w);
				break;
			case 2:
				g.drawLine(x ,y,x + M,y);
				g.drawLine(x + M * 2,y,x + M * 3,y);
				g.drawOval(x + M,y - M / 2,M,M);
				GO.paintTextRot(g, "~", x + 3 * M / 2, y, w);
				g.setColor(C_NAME);
				GO.paintTextRot(g, name, x + M * 5 / 2, y + M / 2, w);
				break;
			default:
				g.drawLine(x ,y,x + M * 3,y);
				g.drawLine(x + M * 2,y,x + M * 3,y);
				g.drawOval(x + M,y - M / 2,M,M);
				g.setColor(C_NAME);
				if (reverse) {
					g.drawLine(x + M / 4 ,y - M / 4, x + 3 * M/4 , y - M / 4);
					g.drawLine(x + M/2 ,y - M / 2, x + M/2 , y);
				} else {
					g.drawLine(x + M / 4 +2*M ,y - M / 4, x + 3 * M/4+2*M , y - M / 4);
					g.drawLine(x + M/2 +2*M ,y - M / 2, x + M/2+2*M , y);
				}
				GO.paintTextRot(g, name, x + M * 5 / 2, y + M / 2, w);
			}
			g.setColor(C_WERT);
			if (printmode.printWerte && !isgesucht()) GO.paintTextRot(g, s+"V", x
					+ 3 * M / 2, y + M * 7 / 8, w, true);
			break;
		case IQ:
			if (reverse){
				g.drawLine(x ,y,x + M,y);
				g.drawLine(x + M * 2,y,x + M * 3,y);
				g.drawLine(x + M*3/2,y - M / 2, x + 3*M/2, y + M/2);
				g.drawOval(x + M,y - M / 2,M,M);
				g.setColor(C_NAME);
				g.fillPolygon(new int[] { x + M /8 , x + M * 7 / 8, x + M * 7/8  },
						new int[] { y, y-M/8, y+M/8 }, 3);
			} else {
				g.drawLine(x ,y,x + M,y);
				g.drawLine(x + M * 2,y,x + M * 3,y);
				g.drawLine(x + M*3/2,y - M / 2, x + 3*M/2, y + M/2);
				g.drawOval(x + M,y - M / 2,M,M);
				g.setColor(C_NAME);
				g.fillPolygon(new int[] { x + M * 7 / 8 + M*2, x + M /8 + M*2, x + M / 8 + M*2  },
						new int[] { y, y-M/8, y+M/8 }, 3);
			}
			GO.paintTextRot(g, name, x + M * 18 / 8, y + M / 2, w);
			g.setColor(C_WERT);
			if (printmode.printWerte && !isgesucht()) GO.paintTextRot(g, s+"A", x
					+ 3 * M / 2, y + M * 7 / 8, w, true);
			break;
		case Schliesser:
			g.drawLine(x,y,x + M,y);
			g.drawLine(x + M,y,x + M*2,y-M/2);
			g.drawLine(x + M*2,y,x + M*3,y);
			g.setColor(C_NAME);
			GO.paintTextRot(g, name, x + M, y + M/2,w);
			break;
		case Oeffner:
			g.drawLine(x,y,x + M,y);
			g.drawLine(x + M,y,x + M*18/8 ,y+M/4);
			g.drawLine(x + M*2,y,x + M*2,y+M/3);
			g.drawLine(x + M*2,y,x + M*3,y);
			g.setColor(C_NAME);
			GO.paintTextRot(g, name, x + M, y + M/2, w);
			break;
		// Draws the Zener bar and falls through into the diode symbol.
		case ZDiode:
			if (reverse) g.drawLine(x+M,y-yo,x+M+xo, y-yo);
			else g.drawLine(x+2*M,y+yo,x+2*M-xo,   y+yo);
		case Diode:
			if (reverse){
				g.drawPolyline(new int[]{
						x + M * 3, x + M * 2, x + M * 2, x + M,
						x + M * 2, x + M * 2, x + M, x + M, x + M, x + M, x},
						new int[]{ y, y, y - yo, y, y + yo, y, y, y - yo, y + yo,
						y, y},
						11);
			} else {
				g.drawPolyline(new int[] {
						x, x + M, x + M, x + M * 2, x + M, x + M,
						x + M * 2, x + M * 2, x + M * 2, x + M * 2, x + M * 3 },
						new int[] { y, y, y - yo, y, y + yo, y, y, y - yo, y + yo, y, y },
						11);
			}
			g.setColor(C_NAME);
			GO.paintTextRot(g, name, x + 3 * M / 2, y + M * 5 / 8,w,true);
			break;
		case LAMP:
			g.drawLine(x,y,x+M,y);
			g.drawLine(x + 2*M,y,x+3*M,y);
			// M·0.707·0.5 is the circle radius times cos 45°, so the cross ends on the circle of
			// diameter M.
			int w2=(int) (M*0.707*0.5);
			g.drawLine(x+3*M/2-w2,y-w2,x+3*M/2+w2,y+w2);
			g.drawLine(x+3*M/2-w2,y+w2,x+3*M/2+w2,y-w2);
			g.drawOval(x+M,y-M/2,M,M);
			g.setColor(C_NAME);
			GO.paintTextRot(g, name, x + M * 18 / 8, y + M / 2,w);
			break;

		case LED:
			if (reverse){
				g.drawPolyline(new int[]{x + M * 3, x + M * 2, x + M * 2, x + M, x + M * 2, x + M * 2,
						x + M, x + M, x + M, x + M, x},
						new int[]{ y, y, y - yo, y, y + yo, y, y, y - yo, y + yo,
						y, y},
						11);
				for (int i=0;i<2;i++){
					int x1=x+3*M-M*12/8-i*M/6;
					int y1=y+2*M/8-(i-1)*M/6;
					g.drawPolyline(new int[]{x1,x1-M/4,x1-M/4+M/8,x1-M/4,x1-M/4+M/12},
							new int[]{y1,y1+M/4,y1+M/4-M/15,y1+M/4,y1+M/4-M/8},5);
				}
			} else {
				g.drawPolyline(new int[] {x, x + M, x + M, x + M * 2, x + M, x + M, x + M * 2, x + M * 2,
						x + M * 2, x + M * 2, x + M * 3}, new int[] { y, y, y - yo, y, y + yo, y, y,
						y - yo, y + yo, y, y }, 11);
				for (int i=0;i<2;i++){
					int x1=x+M*12/8+i*M/6;
					int y1=y-M*2/8+(i-1)*M/6;
					g.drawPolyline(new int[]{x1,x1+M/4,x1+M/4-M/8,x1+M/4,x1+M/4-M/12},
							new int[]{y1,y1-M/4,y1-M/4+M/15,y1-M/4,y1-M/4+M/8},5);
				}
			}
			g.setColor(C_NAME);
			GO.paintTextRot(g, name, x + M*5 / 8, y + 5*M/8,w);
			break;
		case Draht:
			g.drawLine(x,y,x+M,y);
			break;
		case Ampere:
			g.drawLine(x,y,x + M/2,y);
			g.drawLine(x + 3*M / 2,y,x+2*M,y);
			w2=(int)(M*0.707*0.5);
			g.drawOval(x+M/2,y-M/2,M,M);
			GO.paintTextRot(g, "A", x+M, y, w);
			g.setColor(C_NAME);
			GO.paintTextRot(g, name, x + M*14 / 8, y + M/2,w);
			break;
		case Volt:
			g.drawLine(x,y,x + M/2,y);
			g.drawLine(x + 3*M / 2,y,x+2*M,y);
			w2=(int)(M*0.707*0.5);
			g.drawOval(x+M/2,y-M/2,M,M);
			GO.paintTextRot(g, "V", x+M, y, w);
			g.setColor(C_NAME);
			GO.paintTextRot(g, name, x + M*14 / 8, y + M/2,w);
			break;
		}
		// Only these simple types mark selection with a small circle at the end point.
		if (type == ZPType.C || type==ZPType.R || type==ZPType.L || type==ZPType.KS || type ==ZPType.LL){
			g.setColor(farbe);
			if (sel) g.drawOval(x-2,y-2,4,4);
		}
		g.setColor(ocolor);
		g.setFont(font);
	}



	/**
	 * Draws an info box for the first selected node on each branch; selected nodes do not recurse
	 * further.
	 */
	public void paintSel(Graphics2D g, int x, int y){
		int i;
		if (!sel){
			for (i=0;i<Z.size();i++) Z.elementAt(i).paintSel(g,x,y);
		}else{
			g.setColor(Color.BLACK);
			g.drawRect(x,y,200,78);
			x+=2;y+=12;
			g.drawString(getName()+":",x,y);
			g.setColor(Color.BLUE);
			g.drawString("U-"+getName()+"="+Normreihe.w2s(CU,"V",true),x,y+10);
			g.drawString("U-"+getName()+"="+Normreihe.w2s(CU,"V",false),x,y+20);
			g.setColor(Color.RED);
			g.drawString("I-"+getName()+"="+Normreihe.w2s(CI,"A",true),x,y+30);
			g.drawString("I-"+getName()+"="+Normreihe.w2s(CI,"A",false),x,y+40);
			g.setColor(Color.decode("0x009000"));
			g.drawString("Z-"+getName()+"="+Normreihe.w2s(CZg,"Ohm",true),x,y+50);
			g.drawString("Z-"+getName()+"="+Normreihe.w2s(CZg,"Ohm",false),x,y+60);
		}
	}

	public void unsel(){
		sel = false;
		for (int i=0;i<Z.size();i++) Z.elementAt(i).unsel();
	}

	/**
	 * A selected node is kept whole. Otherwise unselected children are removed and a node left
	 * with exactly one child returns that child in its place. Any other remaining child is
	 * replaced by its own result. ZM.alter is set whenever a child is removed or this node is
	 * selected.
	 */
	public Zweipol delete(Zweipol ZM){
		if (sel) {
			ZM.alter=true;
			return this;
		}

		int j;
		for (j=Z.size()-1;j>=0;j--) {
			if (!Z.elementAt(j).sel) {
				Z.removeElementAt(j);
				ZM.alter=true;
			}
		}

		if (Z.size()==1) return Z.elementAt(0);

		for (j=0;j<Z.size();j++) Z.setElementAt(Z.elementAt(j).delete(ZM),j);


		return this;
	}

	/**
	 * Replaces every bracket in the subtree with its bracket-free content, so KL(KL(R1)) becomes
	 * R1.
	 */
	public Zweipol delKlammern(){
		if (this instanceof ZPKlammer) return Z.get(0).delKlammern();
		for(int i=0;i<Z.size();i++){
			Z.set(i,Z.get(i).delKlammern());
		}
		return this;
	}

	public Zweipol reduceDraht(){
		return this;
	}

	public Zweipol reduceSerPar(){

		return this;
	}


	public boolean isgesucht(){
		if (this instanceof ZPObjektVariable){
			return ((ZPObjektVariable)this).isGesucht();
		}else return false;
	}

	/**
	 * Pre-order search: this node first, then children left to right; returns the first match or
	 * null.
	 */
	public Zweipol getZweipol(String name){
		if (name.equals(this.name)) return this;
		for(Zweipol zx:Z){
			Zweipol zy=zx.getZweipol(name);
			if (zy!=null) return zy;
		}
		return null;
	}

	public void setSchaltungsParameter(String[] params) {
		for(int i=1;i<params.length;i++){
			String param=params[i];
			String werte[]=param.split(",");
			for (String wert:werte){
				Matcher m;
				if ((m=ZPnamePattern.matcher(wert)).find()){
					String nam=m.group("name");
					String pars=m.group("par");
					PaintPfeil show=new PaintPfeil(true);
					if (pars.contains("?")) show.printname=false;
					if (pars.contains("_")) show.underline=true;
					if (pars.contains("!")) show.printwert=true;
					if (pars.contains("/")) show.ZDflip=true;
					Zweipol zx=this.getZweipol(nam);
					if (zx!=null){
						if (wert.startsWith("U")) zx.PaintUPfeil=show;
						if (wert.startsWith("I")) zx.PaintIPfeil=show;
					}
				}
			}
		}
	}


	/**
	 * paint draws the schematic arrow and makes calcS reserve space for it; printZDname and ZDflip
	 * control the label in the phasor diagram.
	 */
	public static class PaintPfeil{
		public boolean paint=false;
		public boolean printZDname=true;
		public boolean printname=true;
		public boolean underline=false;
		public boolean printwert=false;
		public boolean ZDflip=false;
		public boolean printPfeil=true;
		public PaintPfeil() {
		}
		public PaintPfeil(boolean paint){
			this.paint=paint;
		}
	}

}
