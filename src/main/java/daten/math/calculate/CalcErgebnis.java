/*
 * Base type for every calculation result: numbers, symbolic terms, vectors, matrices and strings.
 * The arithmetic helpers (plus, mul, div, pow, neg, inv) build SymbolSumme, SymbolProdukt,
 * SymbolBruch or SymbolPotenz through the static factories, and each factory runs one
 * non-recursive optimize pass, so a subclass simplifies results by overriding optimize(VarHash,
 * CalcParams). compareTo sets the order in which terms are sorted: numeric before symbolic,
 * non-negative before negative, variables and products first, then by printed text. Two parsers
 * turn text into values: parse(String, CalcParams) evaluates an expression through Calculate,
 * while parse(String, ParseMode) tries a fixed sequence of Werte regex patterns and returns the
 * first literal that converts, along with the text left over.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolBruch;
import daten.math.calculate.symbolic.SymbolPotenz;
import daten.math.calculate.symbolic.SymbolProdukt;
import daten.math.calculate.symbolic.SymbolSumme;
import daten.math.calculate.symbolic.SymbolVariable;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * Mit CalcErgebnis kann Calculate.java Berechnungsergebnisse handeln
 */
public abstract class CalcErgebnis implements CalcCalcable, Comparable<CalcErgebnis>, Cloneable {

	/**
	 * Shared static instances. EINS() and NULL() below return a fresh CalcLong on each call
	 * instead of these.
	 */
	public static final CalcLong NULL = new CalcLong(0);
	public static final CalcLong EINS = new CalcLong(1);
	/**
	 * Target unit for output. When it is null, toTex() falls back to 5-digit precision. It is only
	 * set on a clone made by setZielEinheit.
	 */
	protected ZielEinheit ze = null;

	/**
	 * Lazily filled cache for getCompareString; stays null until the first call.
	 */
	protected String cs = null;

	/**
	 * Returned by getType(). The isError, isSkalar, isVector and isMatrix helpers only compare
	 * against this value.
	 */
	public enum ALGEBRA_TYPE {
		SKALAR, VECTOR, MATRIX, ERROR
	}

	/**
	 * LOESUNG turns on the leading-sign handling and the Cartesian, exponential and
	 * constant-multiple patterns in parse(String, ParseMode). CALCULATE reaches only the polar,
	 * floating-point, integer and GZ patterns.
	 */
	public enum ParseMode {
		CALCULATE, LOESUNG
	};

	/**
	 * The result is whatever one optimize pass with recursion switched off produces, so it need
	 * not be a SymbolSumme. A single term, for example, may come back as that term.
	 */
	public static CalcErgebnis newSymbolSumme(CalcParams cp, CalcErgebnis... terms) {
		CalcErgebnis ret = new SymbolSumme(cp, terms);
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	/**
	 * Copies the vector into an array in the same order, then does the same as the varargs form.
	 */
	public static CalcErgebnis newSymbolSumme(CalcParams cp, Vector<CalcErgebnis> terms) {
		CalcErgebnis[] t = new CalcErgebnis[terms.size()];
		for (int i = 0; i < terms.size(); i++) {
			t[i] = terms.get(i);
		}

		CalcErgebnis ret = new SymbolSumme(cp, t);
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	/**
	 * Shortcut for exactly two factors whose first is a CalcLong. A value of 1 returns the second
	 * factor as it is, with no optimize pass. A value of -1 returns neg() of the second factor
	 * when that factor is numeric but not a CalcNumericAlgebra. The SymbolProdukt is built before
	 * these checks, so its constructor runs even when the shortcut discards it.
	 */
	public static CalcErgebnis newSymbolProdukt(CalcParams cp, CalcErgebnis... factors) {
		CalcErgebnis ret = new SymbolProdukt(cp, factors);
		if (factors.length == 2 && factors[0] instanceof CalcLong) {
			if (factors[0].toLong() == 1)
				return factors[1];

			if (factors[0].toLong() == -1 && factors[1] instanceof CalcNumerical
					&& !(factors[1] instanceof CalcNumericAlgebra))
				return ((CalcNumerical) factors[1]).neg();
		}
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	/**
	 * Array copy followed by the same two-factor shortcuts as the varargs form, so both entry
	 * points give identical results.
	 */
	public static CalcErgebnis newSymbolProdukt(CalcParams cp, Vector<CalcErgebnis> factors) {
		CalcErgebnis[] t = new CalcErgebnis[factors.size()];
		for (int i = 0; i < factors.size(); i++) {
			t[i] = factors.get(i);
		}

		CalcErgebnis ret = new SymbolProdukt(cp, t);
		if (t.length == 2 && t[0] instanceof CalcLong) {
			if (t[0].toLong() == 1)
				return t[1];

			if (t[0].toLong() == -1 && t[1] instanceof CalcNumerical && !(t[1] instanceof CalcNumericAlgebra))
				return ((CalcNumerical) t[1]).neg();
		}
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	/**
	 * Numerator Z and denominator N are wrapped in a SymbolBruch and optimized once, without
	 * recursion.
	 */
	public static CalcErgebnis newSymbolBruch(CalcParams cp, CalcErgebnis Z, CalcErgebnis N) {
		CalcErgebnis ret = new SymbolBruch(cp, Z, N);
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	/**
	 * basis^exponent is wrapped in a SymbolPotenz and optimized once, without recursion.
	 */
	public static CalcErgebnis newSymbolPotenz(CalcParams cp, CalcErgebnis basis, CalcErgebnis exponent) {
		CalcErgebnis ret = new SymbolPotenz(cp, basis, exponent);
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	/**
	 * A shallow Object.clone: fields that hold references point to the same objects in the copy.
	 * setZielEinheit relies on this to change ze without touching the original.
	 */
	@Override
	public CalcErgebnis clone() throws CloneNotSupportedException {
		CalcErgebnis ret = (CalcErgebnis) super.clone();
		return ret;
	}

	/**
	 * Ergibt eine String-Darstellung der Zahl / Berechnung / Symbole / ...
	 */
	@Override
	public abstract String toString();

	public abstract String toString(ZielEinheit ze);

	public String toStringUnquoted() {
		return toString();
	}

	public String toStringUnquoted(ZielEinheit ze) {
		return toString(ze);
	}

	/**
	 * A target unit set by setZielEinheit takes priority. Without one, output uses 5 significant
	 * positions.
	 */
	public final String toTex() {
		if (ze == null) {
			return toTex(new PrintPrecision(5));
		} else {
			return toTex(ze);
		}
	}

	public abstract String toTex(PrintPrecision pp);

	public abstract String toTex(ZielEinheit ze);

	public abstract String toString(PrintPrecision pp);

	/**
	 * Numeric values get an empty string because compareTo only compares these strings when
	 * neither side is a CalcNumerical. Every other value is printed once at precision 14 and then
	 * cached in cs.
	 */
	public String getCompareString() {
		if (cs == null) {
			if (this instanceof CalcNumerical) {
				cs = "";
			} else {
				cs = toString(new PrintPrecision(14));
			}
		}
		return cs;
	}

	/**
	 * Vergleicht this mit o
	 * 
	 * @return -1 wenn this < o, 0 wenn this == o, +1 wenn this > o
	 */
	@Override
	public final int compareTo(CalcErgebnis o) {
		// Two CalcNumericAlgebra values are reported equal, so their relative order is kept.
		// Numerical values come next, then symbolic ones.
		if ((this instanceof CalcNumericAlgebra) && (o instanceof CalcNumericAlgebra))
			return 0;

		// Numerische Werte vor nicht numerische reihen
		if ((this instanceof CalcNumerical) && !(o instanceof CalcNumerical)) {
			// Any numeric value sorts before any symbolic one.
			return -1;
		}

		if ((o instanceof CalcNumerical) && !(this instanceof CalcNumerical)) {
			return 1;
		}

		// Within numeric values, a CalcNumericAlgebra sorts after a plain number. Complex values
		// are compared by magnitude. Real values are compared as doubles. A real value sorts
		// before a complex one.
		if ((this instanceof CalcNumerical) && (o instanceof CalcNumerical)) {
			if (this instanceof CalcNumericAlgebra) {
				return 1;
			}

			if (o instanceof CalcNumericAlgebra) {
				return -1;
			}

			// Only the magnitudes count here, so 3+4i and a complex value of 5 compare as 0 (both
			// have |z| = 5).
			if (((this instanceof CalcComplex) || (this instanceof CalcComplexEinheit))
					&& ((o instanceof CalcComplex) || (o instanceof CalcComplexEinheit))) {
				// Komplexwertige Dinge sind mit Beträgen zu vergleichen

				return Double.compare(toComplex().getAbs(), o.toComplex().getAbs());
			}

			// Double.compare treats -0.0 as less than 0.0 and puts NaN above every other value.
			// Example: 2 against 2.5 gives -1.
			if (!(this instanceof CalcComplex) && !(this instanceof CalcComplexEinheit)) {
				// this ist reell
				if (!(o instanceof CalcComplex) && !(o instanceof CalcComplexEinheit)) {
					// o ist reell
					double x1 = toDouble();
					double x2 = o.toDouble();

					return Double.compare(x1, x2);
				}

				// this is real and o is complex, so the real value comes first.
				return -1;
			}

			// Eine komplexe Zahl oder komplexe Größe ist größer als eine nicht komplexe Größe
			return 1;
		}

		// From here on both sides are non-numeric. A term whose sig() is NEG sorts after one that
		// is not negative.
		if (this.isNegativ() && !o.isNegativ())
			return 1;

		if (o.isNegativ() && !this.isNegativ())
			return -1;

		// SymbolVariable and SymbolProdukt terms move ahead of every other symbolic kind. If both
		// sides are of these kinds, or neither is, the text comparison below decides.
		if (((this instanceof SymbolVariable) || (this instanceof SymbolProdukt)) && !(o instanceof SymbolVariable)
				&& !(o instanceof SymbolProdukt))
			return -1; // Variable oder SymbolProdukt nach vorne reihen!!

		if (!(this instanceof SymbolVariable) && !(this instanceof SymbolProdukt)
				&& ((o instanceof SymbolVariable) || (o instanceof SymbolProdukt)))
			return 1; // Variable oder SymbolProdukt nach vorne reihen!!

		// Lexicographic comparison of the precision-14 printouts. The result is the
		// String.compareTo difference, not just -1, 0 or +1.
		String s1 = getCompareString();
		String s2 = o.getCompareString();
		return s1.compareTo(s2);
	}

	public abstract CalcErgebnis entferneEinheit(VarHash variablen, CalcParams cp);

	/**
	 * 
	 * @return das Ergebnis als double-Wert. Nur numerische Ergebnisse erlaubt; Komplexe Zahlen erlaubt.
	 */
	public abstract double toDouble();

	public abstract long toLong();

	public abstract BigInteger toBigInteger();

	/**
	 * A non-zero long means true and zero means false. Any exception from toLong, for example from
	 * a value that cannot be turned into a long, is replaced by a RuntimeException with a fixed
	 * message, and the original exception is not attached.
	 */
	public boolean toBoolean() {
		try {
			if (toLong() != 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			throw new RuntimeException("Boolean kann nur mit Long oder Boolean dargestellt werden!");
		}
	}

	public abstract Complex toComplex();

	public abstract Polynom toPolynom(String x);

	public abstract BruchRat toBruchrat(String x);

	/**
	 * The default does no simplification. The factories and arithmetic helpers call this on every
	 * new term, so overrides in subclasses decide how far results get simplified.
	 */
	public CalcErgebnis optimize(VarHash variablen, CalcParams cp) {
		// Standardmäßig soll nur this zurückgegeben werden, Erbe kann damit dann
		// arbeiten!
		return this;
	}

	/**
	 * Uses a freshly created, empty VarHash for the call.
	 */
	public final CalcErgebnis optimize(CalcParams cp) {
		return optimize(new VarHash(), cp);
	}

	/**
	 * Returns two lists: the first holds only this, and the second is empty. Overrides may fill
	 * both lists.
	 */
	public Vector<Vector<CalcErgebnis>> getTermList(CalcParams cp) {
		Vector<Vector<CalcErgebnis>> termlist = new Vector<Vector<CalcErgebnis>>();
		termlist.add(new Vector<CalcErgebnis>());
		termlist.add(new Vector<CalcErgebnis>());
		Vector<CalcErgebnis> z = termlist.get(0);
		z.add(this);
		return termlist;
	}

	/**
	 * Uses a tolerance of 1e-4, whose meaning is set by CalcToleranz.
	 */
	public static boolean equals(double x, double y) {
		return equals(x, y, 1e-4); // Toleranz von +/- 0,0001
	}

	public static boolean equals(double x, double y, double tol) {
		return equals(x, y, new CalcToleranz(tol));
	}

	/**
	 * Wraps both doubles in CalcDouble and returns true only for the rating Equal. Every other
	 * rating counts as not equal.
	 */
	public static boolean equals(double x, double y, CalcToleranz toleranz) {
		if (new CalcDouble(x).equals(new CalcDouble(y), toleranz) == CalcBewertung.EQUAL_WITH_EH.Equal) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses a default CalcToleranz and maps only the Equal rating to true.
	 */
	public boolean equals(CalcErgebnis s) {
		CalcToleranz tol = new CalcToleranz();
		if (equals(s, tol) == CalcBewertung.EQUAL_WITH_EH.Equal)
			return true;
		else
			return false;
	}

	public abstract CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s, CalcToleranz toleranz);

	// Die folgenden Methoden helfen s.o.
	public static boolean equals(Complex w1, Complex w2, CalcToleranz toleranz) {
		if (toleranz.absolut()) {
			if (w2.sub(w1).getAbs() <= Math.abs(toleranz.getToleranz()))
				return true;
		} else {
			double t = w2.sub(w1).getAbs() / w1.getAbs();
			if (t <= toleranz.getToleranz())
				return true;
		}
		return false;
	}

	/**
	 * Checks run in order: equal grade, k values within tolerance, equal coefficient array length,
	 * then every coefficient within tolerance. The first mismatch returns false. A null tolerance
	 * is replaced by a default CalcToleranz.
	 */
	public static boolean equals(Polynom w1, Polynom w2, CalcToleranz toleranz) {
		if (toleranz == null) toleranz = new CalcToleranz();
		if (w1.getGrad() != w2.getGrad())
			return false;
		if (!toleranz.equals(w1.getk(), w2.getk()))
			return false;

		double[] a1 = w1.geta();
		double[] a2 = w2.geta();

		if (a1.length != a2.length)
			return false;

		for (int i = 0; i < a1.length; i++) {
			if (!toleranz.equals(a1[i], a2[i]))
				return false;
		}

		return true;
	}

	/**
	 * The numerator k is divided by the denominator k before comparing. For example, k values of
	 * 2/4 and 1/2 both give 0.5, so they pass this step. After that, the grades of numerator and
	 * denominator must match, and the denominator and numerator coefficient arrays must agree
	 * element by element within tolerance.
	 */
	public static boolean equals(BruchRat w1, BruchRat w2, CalcToleranz toleranz) {
		if (toleranz == null) toleranz = new CalcToleranz();
		double k1 = w1.getZ().getk() / w1.getN().getk();
		double k2 = w2.getZ().getk() / w2.getN().getk();

		if (!toleranz.equals(k1, k2))
			return false;

		if (w1.getN().getGrad() != w2.getN().getGrad())
			return false;

		if (w1.getZ().getGrad() != w2.getZ().getGrad())
			return false;

		double[] n1 = w1.getN().geta();
		double[] n2 = w2.getN().geta();
		double[] z1 = w1.getZ().geta();
		double[] z2 = w2.getZ().geta();

		if (n1.length != n2.length)
			return false;

		if (z1.length != z2.length)
			return false;

		for (int i = 0; i < n1.length; i++) {
			if (!toleranz.equals(n1[i], n2[i]))
				return false;
		}

		for (int i = 0; i < z1.length; i++) {
			if (!toleranz.equals(z1[i], z2[i]))
				return false;
		}

		return true;
	}

	/**
	 * 
	 * @return: Wenn alle Bedingungen erfüllt sind: ausgerechneter Wert als CalcNumerical Ansonsten: NULL
	 */
	public CalcNumerical toWert() {
		// Overrides return the computed numeric value when every condition holds. The default
		// returns null.
		return null; // Standardmäßig return null;
	}

	/**
	 * By default a result carries no unit: the calculation unit is RechenEinheit.EINS and the
	 * original unit is Einheit.EINS.
	 */
	public RechenEinheitNumeric getRechenEinheit() {
		return RechenEinheit.EINS;
	}

	public Einheit getOriginalEinheit() {
		return Einheit.EINS;
	}

	/**
	 * First tries whether the original unit has the same dimension, then whether the calculation
	 * unit equals the given unit. An exception in either check is ignored, so a value that throws
	 * ends up as false instead of failing.
	 */
	public boolean equalsEinheitDimension(Einheit einheit) {
		try {
			if (getOriginalEinheit().equalsDimension(einheit)) {
				return true;
			}
		} catch (Exception e) {
		}

		try {
			if (getRechenEinheit().equals(einheit)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Text that Einheit.parseEinheit cannot parse gives false rather than an exception.
	 */
	public boolean equalsEinheitDimension(String einheit) {
		try {
			return equalsEinheitDimension(Einheit.parseEinheit(einheit));
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Overrides add the names of the variables they use to the given set. The default adds
	 * nothing, so a plain number reports no variables.
	 */
	public void getUsedVars(HashSet<String> vars) {
		// Standard-Mäßig wird nichts gemacht
	}

	/**
	 * The HashSet removes duplicates. The returned order is the set's iteration order, so it is
	 * neither sorted nor the order of appearance.
	 */
	public final Vector<String> getVars() {
		HashSet<String> zm = new HashSet<String>();
		getUsedVars(zm);

		Iterator<String> it = zm.iterator();
		Vector<String> ret = new Vector<String>();
		while (it.hasNext()) {
			ret.add(it.next());
		}

		return ret;
	}

	/**
	 * Prüft, ob das Ergebnis einen Komponente mit dem Namen "name" enthält.
	 */
	public abstract boolean containsVar(String name);

	/**
	 * Compares by name only, via the abstract containsVar(String).
	 */
	public final boolean containsVar(SymbolVariable var) {
		return containsVar(var.getName());
	}

	/**
	 * The default throws for every call. Only subclasses that override this can carry a unit.
	 */
	public CalcErgebnis setEinheit(RechenEinheitNumeric re, Einheit e, boolean ehforce) {
		throw new RuntimeException("Von diesem CalcErgebnis-Wert kann die Einheit leider nicht gesetzt werden!!");
	}

	/**
	 * Builds the calculation unit from the same Einheit that is passed as the original unit.
	 */
	public final CalcErgebnis setEinheit(Einheit e, boolean ehforce) {
		return setEinheit(new RechenEinheitNumeric(e), e, ehforce);
	}

	/**
	 * Identity matrix built from EINS() and NULL(), so overrides of those two methods decide the
	 * element type, and every cell gets its own object. Example: dimension 2 gives [[1,0],[0,1]].
	 * Dimension 0 gives an empty array, and a negative dimension throws
	 * NegativeArraySizeException.
	 */
	public CalcErgebnis[][] newEinheitsMatrix(int dimension) {
		CalcErgebnis[][] ret = new CalcErgebnis[dimension][dimension];

		for (int z = 0; z < dimension; z++) {
			for (int s = 0; s < dimension; s++) {
				ret[z][s] = (z == s ? EINS() : NULL());
			}
		}

		return ret;
	}

	public CalcErgebnis EINS() {
		return new CalcLong(1);
	}

	public CalcErgebnis NULL() {
		return new CalcLong(0);
	}

	/**
	 * Holds a parsed value together with the unconsumed text. rest is never null after
	 * construction, so keinRest can call methods on it directly.
	 */
	public static class ParseResult {
		public CalcErgebnis ergebnis;
		public String rest;

		public ParseResult(CalcErgebnis ergebnis, String rest) {
			this.ergebnis = ergebnis;

			if (rest == null)
				rest = "";
			this.rest = rest;
		}

		/**
		 * True when the rest consists of whitespace only. An empty rest also counts as none.
		 */
		public boolean keinRest() {
			String ws = rest.replaceAll("\\s", "");
			if (ws.length() > 0)
				return false;
			else
				return true;
		}
	}

	/**
	 * Returns the first non-null argument, or null if all are null or none are given. The parsers
	 * use it to pick whichever of several alternative named groups actually matched.
	 */
	private static String pR(String... candidates) {
		for (String s : candidates) {
			if (s != null)
				return s;
		}

		return null;
	}

	/**
	 * Builds a complex value from a polar-form match: a magnitude with an optional unit, plus an
	 * angle with an optional degree sign. Exceptions from parsing propagate, so each caller
	 * catches them and moves on to its next pattern.
	 */
	private static ParseResult PRcPol(Matcher m) {
		String abs = m.group("abs");
		String ehs = m.group("eh");
		String arg = m.group("arg");
		String deg = m.group("grad");
		String rest = m.group("rest");

		boolean grad = false;
		// The degree sign counts even when surrounded by whitespace, because whitespace is removed
		// before the check.
		if (deg != null && deg.replaceAll("\\s", "").equals("°")) {
			grad = true;
		}

		// Default-Modus!
		ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.poldeg;

		// Matcher.group throws IllegalArgumentException when a pattern has no group named i. If
		// the group exists but did not match, i.equals fails on null. Both cases land in the
		// catch, which picks polrad or poldeg.
		try {
			String i = m.group("i");
			if (i.equals("j")) {
				// i -> j
				if (grad) {
					cm = ZielEinheit.COMPLEXMODE.poljdeg;
				} else {
					cm = ZielEinheit.COMPLEXMODE.poljrad;
				}
			} else {
				if (grad) {
					cm = ZielEinheit.COMPLEXMODE.polideg;
				} else {
					cm = ZielEinheit.COMPLEXMODE.polirad;
				}
			}
		} catch (Exception e1) {
			// Kein "i" oder "j" vorhanden
			if (grad) {
				cm = ZielEinheit.COMPLEXMODE.poldeg;
			} else {
				cm = ZielEinheit.COMPLEXMODE.polrad;
			}
		}

		// A missing unit becomes an empty string before Einheit.parseEinheit is called on it.
		if (ehs == null)
			ehs = "";

		// Whitespace is stripped before parsing. A missing group, or a string that is not a
		// number, throws out of this method.
		double dAbs = Double.parseDouble(abs.replaceAll("\\s", ""));
		Einheit eh = Einheit.parseEinheit(ehs);
		double dArg = Double.parseDouble(arg.replaceAll("\\s", ""));

		// SI-Wert berechnen!!
		dAbs = eh.wertToSIwert(dAbs);

		// Degrees are converted to radians, for example 90 becomes π/2 and 180 becomes π.
		if (grad)
			dArg = Math.PI * dArg / 180;

		// Identity comparison with Einheit.EINS. A result with a unit is stored with the base unit
		// without prefix, because the magnitude was already converted to its SI value.
		if (eh == Einheit.EINS) {
			return new ParseResult(new CalcComplex(new Complex(dAbs, dArg, true, cm)), m.group("rest"));
		} else {
			return new ParseResult(new CalcComplexEinheit(new Complex(dAbs, dArg, true, cm),
					eh.getGrundEinheitWithoutPrefix()), rest);
		}
	}

	/**
	 * First evaluates the trimmed text with the complex constants. Matrices and vectors are
	 * returned without optimizing. For other results the optimized form is preferred when it is
	 * numeric, and otherwise the unoptimized result is returned. Every exception from evaluating
	 * is ignored, so the fallbacks below run instead.
	 */
	public static CalcErgebnis parse(String s, CalcParams cp) {
		s = s.trim();

		VarHash vars = Calculate.getConstants(Calculate.CONST.COMPLEX);
		try {
			CalcErgebnis e = Calculate.calculate(s, vars, cp);

			if (e instanceof CalcMatrix || e instanceof CalcVector)
				return e;

			CalcErgebnis n = e.optimize(vars, cp);
			if (n instanceof CalcNumerical)
				return n;
			else
				return e;
		} catch (Exception e) {
		}
		// a complex value with a unit as it is printed, e.g. "(-115-199.19*%i)V", is its number times 1 of the unit
		if (s.matches("^\\(.+\\)\\s*[^()\\s*/]+$")) {
			// For example, "(2+3*%i)V" becomes "(2+3*%i)*1V". The rewritten text ends in "*1V",
			// and the pattern excludes '*' after the closing bracket, so the recursive call cannot
			// take this branch again.
			CalcErgebnis e = parse(s.replaceFirst("\\)\\s*([^()\\s]+)$", ")*1$1"), cp);
			if (!(e instanceof CalcString))
				return e;
		}

		// Der String kann nicht ausgewertet werden, es ist also ein String, den
		// wir returnen können
		return new CalcString(s);
	}

	/**
	 * Nimmt einen String und erstellt daraus einen CalcErgebnis-Wert ohne zu berechnen
	 */
	public static ParseResult parse(String s, ParseMode loesung) {
		// VZ is true only in LOESUNG mode. It picks the sign-aware "VZ" variant of each shared
		// pattern below. Each pattern is tried with find(), and the first one that converts
		// without an exception returns, so the order of the blocks decides which reading wins.
		boolean VZ = false;

		// Komplexe Zahlen finden

		if (loesung == ParseMode.LOESUNG) {
			VZ = true;

			s = s.trim(); // String wird gekürzt

			Matcher m; // Auf Vorzeichen überprüfen
			// When P_HatVorzeichen finds nothing, a '+' is put in front, so the later patterns see
			// an explicitly signed text.
			if (!(m = Werte.P_HatVorzeichen.matcher(s)).find()) {
				s = "+" + s;
			}

			// a+bi mit oder ohne Klammern
			// (+-EH) 0,001 V - 7323 j (+-EH)
			if ((m = Werte.P_ComplexKartEH.matcher(s)).find()) {
				// Cartesian form where each part may have its own unit. The separate sign groups
				// are glued in front of the digits. For example, a sign group "- " and digits "3"
				// give "-3", then -3.0. A missing real part counts as 0. A missing imaginary part
				// makes the code fail on a null string, which the catch turns into a fall-through
				// to the next pattern.
				try {
					ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.kart;
					String VR1 = pR(m.group("VR1"), m.group("VR2"));
					String VI1 = pR(m.group("VI1"), m.group("VI2"));
					String vr;
					String vi;

					if (VR1 == null) {
						vr = "";
					} else {
						vr = VR1.replaceAll("\\s", "");
					}

					if (VI1 == null) {
						vi = "";
					} else {
						vi = VI1.replaceAll("\\s", "");
					}
					String re1 = pR(m.group("re1"), m.group("re2"));
					String im1 = pR(m.group("im1"), m.group("im2"), m.group("im3"), m.group("im4"));
					String i = pR(m.group("i1"), m.group("i2"), m.group("i3"), m.group("i4")); // Welches
																								// i?

					if (i != null && i.equals("i"))
						cm = ZielEinheit.COMPLEXMODE.karti;
					if (i != null && i.equals("j"))
						cm = ZielEinheit.COMPLEXMODE.kartj;

					String re;
					String im;
					double dre;
					double dim;

					if (re1 != null) {
						re1 = vr + re1;
					}
					re = re1;

					if (im1 != null) {
						im1 = vi + im1;
					}
					im = im1;

					if (re == null) {

						dre = 0;
					} else {
						dre = Double.parseDouble(re.replaceAll("\\s", ""));
					}

					dim = Double.parseDouble(im.replaceAll("\\s", ""));
					Einheit ehre = Einheit.parseEinheit(pR(m.group("ehre1"), m.group("ehre2")));
					Einheit ehim = Einheit.parseEinheit(pR(m.group("ehim1"), m.group("ehim2"), m.group("ehim3"),
							m.group("ehim4")));

					// The two units must share a dimension unless the real part is 0. Otherwise
					// nothing is returned, and the next pattern is tried. The imaginary unit
					// decides whether the result carries a unit, and each part is converted to SI
					// with its own unit.
					if (ehre.equalsDimension(ehim) || dre == 0) {
						if (ehim == Einheit.EINS) {
							return new ParseResult(new CalcComplex(new Complex(dre, dim, cm)), m.group("rest"));
						} else {
							if (ehre != null)
								dre = ehre.wertToSIwert(dre);
							dim = ehim.wertToSIwert(dim);

							return new ParseResult(
									new CalcComplexEinheit(new Complex(dre, dim, cm), ehim.getGrundEinheitWithoutPrefix()),
									m.group("rest"));
						}
					}
				} catch (Exception e) {
				}
			}

			// a+bi mit oder ohne Klammern
			// (+-EH) -0,001 +- 7323 (+-EH)
			if ((m = Werte.P_ComplexKart.matcher(s)).find()) {
				// Same as the block above, but the imaginary part has no digits, only a sign and i
				// or j.
				try {
					ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.kart;
					String VR1 = pR(m.group("VR1"), m.group("VR2"));
					String VI1 = pR(m.group("VI1"), m.group("VI2"));
					String vr;
					String vi;

					if (VR1 == null) {
						vr = "";
					} else {
						vr = VR1.replaceAll("\\s", "");
					}

					if (VI1 == null) {
						vi = "";
					} else {
						vi = VI1.replaceAll("\\s", "");
					}
					// Because the imaginary digits are absent, only the sign is taken from the
					// match. A sign group of "-" leads to an imaginary part of -1.
					String re1 = pR(m.group("re1"), m.group("re2"));
					String i = pR(m.group("i1"), m.group("i2")); // (welches "i")?

					if (i != null && i.equals("i"))
						cm = ZielEinheit.COMPLEXMODE.karti;
					if (i != null && i.equals("j"))
						cm = ZielEinheit.COMPLEXMODE.kartj;

					String re;
					String im;
					double dre;
					double dim;

					if (re1 != null) {
						re1 = vr + re1;
					}
					re = re1;
					im = vi + "1"; // Vorzeichen, ich brauch nur eine Zahl, damit das Einheitenzugweisen
									// klappt

					if (re == null) {

						dre = 0;
					} else {
						dre = Double.parseDouble(re.replaceAll("\\s", ""));
					}

					dim = Double.parseDouble(im.replaceAll("\\s", ""));
					Einheit ehre = Einheit.parseEinheit(pR(m.group("ehre1"), m.group("ehre2")));
					Einheit ehim = Einheit.parseEinheit(pR(m.group("ehim1"), m.group("ehim2")));

					if (ehre.equalsDimension(ehim) || dre == 0) {
						if (ehim == Einheit.EINS) {
							return new ParseResult(new CalcComplex(new Complex(dre, dim, cm)), m.group("rest"));
						} else {
							if (ehre != null)
								dre = ehre.wertToSIwert(dre);
							dim = ehim.wertToSIwert(dim);

							return new ParseResult(
									new CalcComplexEinheit(new Complex(dre, dim, cm), ehim.getGrundEinheitWithoutPrefix()),
									m.group("rest"));
						}
					}
				} catch (Exception e) {
				}
			}

			// bi mit oder ohne Klammern
			// oder bi EH
			// +7323 i
			if ((m = Werte.P_ComplexImagIZ.matcher(s)).find()) {
				// Purely imaginary value with the sign in a separate group. A leading '-' in that
				// group flips the number. Text that is not a number falls through to the next
				// pattern.
				String b = m.group("zahl");
				double vf = 1;
				if (m.group("vz") != null && m.group("vz").startsWith("-"))
					vf = -1;

				try {
					// Check, ob die Zahl gültig ist
					ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.kart;
					String i = m.group("i");
					if (i != null && i.equals("i"))
						cm = ZielEinheit.COMPLEXMODE.karti;
					if (i != null && i.equals("j"))
						cm = ZielEinheit.COMPLEXMODE.kartj;

					return new ParseResult(
							new CalcComplex(new Complex(0, vf * Double.parseDouble(b.replaceAll("\\s", "")), cm)),
							m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			// bi mit oder ohne Klammern
			// oder bi EH
			// 7323 i
			if ((m = Werte.P_ComplexImagZI.matcher(s)).find()) {
				// Same as the block above, but without a separate sign group. The number string is
				// parsed as it is.
				String b = m.group("zahl");

				try {
					// Check, ob die Zahl gültig ist
					ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.kart;
					String i = m.group("i");
					if (i != null && i.equals("i"))
						cm = ZielEinheit.COMPLEXMODE.karti;
					if (i != null && i.equals("j"))
						cm = ZielEinheit.COMPLEXMODE.kartj;

					return new ParseResult(new CalcComplex(new Complex(0, Double.parseDouble(b.replaceAll("\\s", "")), cm)),
							m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			// Das imaginäre i alleine ohne Zahl
			// +i
			// Imaginäre Zahl existiert als +i = 1i
			if ((m = Werte.P_ComplexImag.matcher(s)).find()) {
				// A bare i or j without digits. A sign of "-" gives -1i, and any other sign gives
				// +1i.
				ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.kart;
				String i = m.group("i");
				if (i != null && i.equals("i"))
					cm = ZielEinheit.COMPLEXMODE.karti;
				if (i != null && i.equals("j"))
					cm = ZielEinheit.COMPLEXMODE.kartj;

				if (m.group("vz").equals("-")) {
					return new ParseResult(new CalcComplex(new Complex(0, -1, cm)), m.group("rest"));
				} else {
					return new ParseResult(new CalcComplex(new Complex(0, 1, cm)), m.group("rest"));

				}
			}

			// Exponentialform mit Einheit, Winkel vor j, geklammert
			if ((m = Werte.P_2eWinkeljEHKl.matcher(s)).find()) {
				// This and the next seven blocks try different arrangements of exponential form
				// (unit before or after, angle before or after j, with or without brackets). Each
				// passes its match to PRcPol, and a failure moves on to the following arrangement.
				try {
					return PRcPol(m);
				} catch (Exception e) {
				}
			}

			// Exponentialform mit Einheit, j vor Winkel, geklammert
			if ((m = Werte.P_2ejWinkelEHKl.matcher(s)).find()) {
				try {
					return PRcPol(m);
				} catch (Exception e) {
				}
			}

			// Exponentialform mit Einheit, j vor Winkel
			if ((m = Werte.P_2ejWinkelEH.matcher(s)).find()) {
				try {
					return PRcPol(m);
				} catch (Exception e) {
				}
			}

			// Exponentialform mit Einheit, Winkel vor j
			if ((m = Werte.P_2eWinkeljEH.matcher(s)).find()) {
				try {
					return PRcPol(m);
				} catch (Exception e) {
				}
			}

			// Einheit vor der Exponentialform, j vor Winkel, geklammert
			if ((m = Werte.P_2EHejWinkelKl.matcher(s)).find()) {
				try {
					return PRcPol(m);
				} catch (Exception e) {
				}
			}

			// Einheit vor der Exponentialform, Winkel vor j, geklammert
			if ((m = Werte.P_2EHeWinkeljKl.matcher(s)).find()) {
				try {
					return PRcPol(m);
				} catch (Exception e) {
				}
			}

			// Einheit vor der Exponentialform, j vor Winkel
			if ((m = Werte.P_2EHejWinkel.matcher(s)).find()) {
				try {
					return PRcPol(m);
				} catch (Exception e) {
				}
			}

			// Einheit vor der Exponentialform, Winkel vor j
			if ((m = Werte.P_2EHeWinkelj.matcher(s)).find()) {
				try {
					return PRcPol(m);
				} catch (Exception e) {
				}
			}

			// Von Winkel zu j?
			// {(pi/7)}j
			if ((m = Werte.P_ComplexjZ.matcher(s)).find()) {
				// Imaginary value where the number follows the i or j. A '-' at the start of the
				// sign group negates it.
				String b = m.group("zahl");
				double vf = 1;
				if (m.group("vz") != null && m.group("vz").startsWith("-"))
					vf = -1;

				try {
					// Check, ob die Zahl gültig ist
					ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.kart;
					String i = m.group("i");
					if (i != null && i.equals("i"))
						cm = ZielEinheit.COMPLEXMODE.karti;
					if (i != null && i.equals("j"))
						cm = ZielEinheit.COMPLEXMODE.kartj;
					return new ParseResult(
							new CalcComplex(new Complex(0, vf * Double.parseDouble(b.replaceAll("\\s", "")), cm)),
							m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			// Von Winkel zu j?
			// pi/7j
			if ((m = Werte.P_ComplexZj.matcher(s)).find()) {
				// Same as the block above, but without a sign group.
				String b = m.group("zahl");

				try {
					// Check, ob die Zahl gültig ist
					ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.kart;
					String i = m.group("i");
					if (i != null && i.equals("i"))
						cm = ZielEinheit.COMPLEXMODE.karti;
					if (i != null && i.equals("j"))
						cm = ZielEinheit.COMPLEXMODE.kartj;

					return new ParseResult(new CalcComplex(new Complex(0, Double.parseDouble(b.replaceAll("\\s", "")), cm)),
							m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			// a+bi in Klammern mit gemeinsamer Einheit
			if ((m = Werte.P_ComplexKartEHKl.matcher(s)).find()) {
				// Cartesian form inside brackets with one unit for both parts. Signs, parts and
				// the i or j marker are put together as in the first Cartesian block. Both parts
				// are converted to SI with the shared unit.
				try {

					String vz = m.group("vz");
					String rest = m.group("rest");
					if (vz == null)
						vz = "";

					if (vz.length() == 0 || loesung == ParseMode.LOESUNG) {
						// Wenn es kein "-"/"+" hat sollte es eine Lösungsausgabe (mit keinem rest)
						// sein!

						String VR1 = m.group("VR1");
						String VR2 = m.group("VR2");
						String VI1 = m.group("VI1");
						String VI2 = m.group("VI2");
						String re1 = m.group("re1");
						String re2 = m.group("re2");
						String im1 = m.group("im1");
						String im2 = m.group("im2");
						String im3 = m.group("im3");
						String im4 = m.group("im4");
						String ehs = m.group("eh");

						ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.kart;
						String i = pR(m.group("i1"), m.group("i2"), m.group("i3"), m.group("i4")); // Welches
																									// i?

						if (i != null && i.equals("i"))
							cm = ZielEinheit.COMPLEXMODE.karti;
						if (i != null && i.equals("j"))
							cm = ZielEinheit.COMPLEXMODE.kartj;

						String vr = pR(VR1, VR2);
						String vi = pR(VI1, VI2);
						if (vr == null) {
							vr = "";
						} else {
							vr = vr.replaceAll("\\s", "");
						}
						if (vi == null) {
							vi = "";
						} else {
							vi = vi.replaceAll("\\s", "");
						}

						String re = pR(re1, re2);
						String im = pR(im1, im2, im3, im4);
						if (re != null) {
							re = vr + re;
						}

						if (im != null) {
							im = vi + im;
						}

						double dre;
						double dim;

						if (re == null) {

							dre = 0;
						} else {
							dre = Double.parseDouble(re.replaceAll("\\s", ""));
						}

						dim = Double.parseDouble(im.replaceAll("\\s", ""));

						Einheit eh = Einheit.parseEinheit(ehs);
						if (eh == Einheit.EINS) {

							return new ParseResult(new CalcComplex(new Complex(dre, dim, cm)), rest);
						} else {
							dre = eh.wertToSIwert(dre);
							dim = eh.wertToSIwert(dim);

							// In the unit branch a '-' before the bracket negates both parts, and
							// this happens after the SI conversion.
							if (vz.startsWith("-")) {
								dre *= -1;
								dim *= -1;
							}

							return new ParseResult(
									new CalcComplexEinheit(new Complex(dre, dim, cm), eh.getGrundEinheitWithoutPrefix()),
									rest);
						}
					}
				} catch (Exception e) {
				}
			}

			// a+i in Klammern mit gemeinsamer Einheit
			// (+-EH) 0,001V - i (+-EH)
			if ((m = Werte.P_ComplexKartEHKloIm.matcher(s)).find()) {
				// Bracketed form with a shared unit where the imaginary part is just a signed i or
				// j. Its magnitude is built as sign + "1", so "-" gives -1.
				try {

					String vz = m.group("vz");
					String rest = m.group("rest");
					if (vz == null)
						vz = "";

					if (vz.length() == 0 || loesung == ParseMode.LOESUNG) {
						// Wenn es kein "-"/"+" hat sollte es eine Lösungsausgabe (mit keinem rest)
						// sein!

						String VR1 = m.group("VR1");
						String VR2 = m.group("VR2");
						String VI1 = m.group("VI1");
						String VI2 = m.group("VI2");
						String re1 = m.group("re1");
						String re2 = m.group("re2");
						String ehs = m.group("eh");

						ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.kart;
						String i = pR(m.group("i1"), m.group("i2")); // Welches
																				// i?

						if (i != null && i.equals("i"))
							cm = ZielEinheit.COMPLEXMODE.karti;
						if (i != null && i.equals("j"))
							cm = ZielEinheit.COMPLEXMODE.kartj;

						String vr = pR(VR1, VR2);
						String vi = pR(VI1, VI2);
						if (vr == null) {
							vr = "";
						} else {
							vr = vr.replaceAll("\\s", "");
						}
						if (vi == null) {
							vi = "";
						} else {
							vi = vi.replaceAll("\\s", "");
						}

						String re = pR(re1, re2);
						if (re != null) {
							re = vr + re;
						}

						String im = vi + "1";

						double dre;
						double dim;

						if (re == null) {

							dre = 0;
						} else {
							dre = Double.parseDouble(re.replaceAll("\\s", ""));
						}

						dim = Double.parseDouble(im.replaceAll("\\s", ""));

						Einheit eh = Einheit.parseEinheit(ehs);
						if (eh == Einheit.EINS) {

							return new ParseResult(new CalcComplex(new Complex(dre, dim, cm)), rest);
						} else {
							dre = eh.wertToSIwert(dre);
							dim = eh.wertToSIwert(dim);

							if (vz.startsWith("-")) {
								dre *= -1;
								dim *= -1;
							}

							return new ParseResult(
									new CalcComplexEinheit(new Complex(dre, dim, cm), eh.getGrundEinheitWithoutPrefix()),
									rest);
						}
					}
				} catch (Exception e) {
				}
			}
		}

		// Komplexe Zahlen finden / Polardarstellung
		Matcher m;

		// Polardarstellung
		if ((m = VZ ? Werte.P_ComplexArgVZ.matcher(s) : Werte.P_ComplexArg.matcher(s)).find()) {
			try {
				return PRcPol(m);
			} catch (Exception e) {
			}
		}

		// Polardarstellung
		if ((m = VZ ? Werte.P_ComplexArgKlVZ.matcher(s) : Werte.P_ComplexArgKl.matcher(s)).find()) {
			try {
				return PRcPol(m);
			} catch (Exception e) {
			}
		}

		// Polardarstellung
		if ((m = VZ ? Werte.P_KlComplexArgVZ.matcher(s) : Werte.P_KlComplexArg.matcher(s)).find()) {
			try {
				return PRcPol(m);
			} catch (Exception e) {
			}
		}

		// Polardarstellung
		if ((m = VZ ? Werte.P_ComplexEHArgVZ.matcher(s) : Werte.P_ComplexEHArg.matcher(s)).find()) {
			try {
				return PRcPol(m);
			} catch (Exception e) {
			}
		}

		// Polardarstellung
		if ((m = VZ ? Werte.P_ComplexEHArgKlVZ.matcher(s) : Werte.P_ComplexEHArgKl.matcher(s)).find()) {
			try {
				return PRcPol(m);
			} catch (Exception e) {
			}
		}

		// Multiples of π, e and i, plus the bare constants, are recognised only in LOESUNG mode.
		if (loesung == ParseMode.LOESUNG) {
			//
			// 4% Pi
			//
			if ((m = VZ ? Werte.P_4ProzPiVZ.matcher(s) : Werte.P_4ProzPi.matcher(s)).find()) {
				String b = m.group("zahl");
				try {
					// The number is multiplied by π. For example, zahl "4" gives 4π, about 12.566.
					return new ParseResult(new CalcDouble(Math.PI * Double.parseDouble(b.replaceAll("\\s", ""))),
							m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			//
			// 4% E
			//
			if ((m = VZ ? Werte.P_4ProzEVZ.matcher(s) : Werte.P_4ProzE.matcher(s)).find()) {
				String b = m.group("zahl");
				try {
					// The number is multiplied by e. For example, "2" gives about 5.4366.
					return new ParseResult(new CalcDouble(Math.E * Double.parseDouble(b.replaceAll("\\s", ""))),
							m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			if ((m = VZ ? Werte.P_4ProzIVZ.matcher(s) : Werte.P_4ProzI.matcher(s)).find()) {
				String b = m.group("zahl");
				try {
					// Check, ob die Zahl gültig ist
					ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.standard;

					// Imaginary value zahl·i, in COMPLEXMODE.standard rather than the karti or
					// kartj modes used above.
					return new ParseResult(
							new CalcComplex(new Complex(0, Double.parseDouble(b.replaceAll("\\s", "")), cm)),
							m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			//
			// (+-)Pi
			//

			if ((m = VZ ? Werte.P_ProzPiVZ.matcher(s) : Werte.P_ProzPi.matcher(s)).find()) {
				// Here the group zahl holds only the sign. "-" gives -π, and anything else gives
				// +π.
				String b = m.group("zahl");
				double vz = 1;
				if (b.equals("-"))
					vz = -1;
				try {
					return new ParseResult(new CalcDouble(vz * Math.PI), m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			//
			// (+-)e
			//
			if ((m = VZ ? Werte.P_ProzEVZ.matcher(s) : Werte.P_ProzE.matcher(s)).find()) {
				// As with π: "-" gives -e, and anything else gives +e.
				String b = m.group("zahl");
				double vz = 1;
				if (b.equals("-"))
					vz = -1;

				try {
					return new ParseResult(new CalcDouble(vz * Math.E), m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			// "-" gives -1i, and anything else gives +1i, in standard mode.
			if ((m = VZ ? Werte.P_ProzIVZ.matcher(s) : Werte.P_ProzI.matcher(s)).find()) {
				String b = m.group("zahl");
				double vz = 1;
				if (b.equals("-"))
					vz = -1;

				try {
					ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.standard;

					return new ParseResult(new CalcComplex(new Complex(0, vz, cm)), m.group("rest"));
				} catch (NumberFormatException e) {
				}
			}

			//
			// i oder j als Zahl
			//
			if ((m = Werte.P_ProzIoV.matcher(s)).find()) {
				// i or j on its own becomes 1i.
				ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.standard;
				return new ParseResult(new CalcComplex(new Complex(0, 1, cm)), m.group("rest"));
			}
		}

		// Gleitkommazahlen
		if ((m = VZ ? Werte.P_GKVZ.matcher(s) : Werte.P_GK.matcher(s)).find()) {
			// A RuntimeException from the CalcDouble constructor is ignored, so the rational and
			// integer patterns still get a chance.
			try {
				return new ParseResult(new CalcDouble(m.group("zahl")), m.group("rest"));
			} catch (RuntimeException e) {
			}
		}

		// Rationale Zahlen
		if (loesung == ParseMode.LOESUNG) {
			// Numerator and denominator are each parsed through CalcLong before the CalcRational
			// is built. A failure in either falls through to the integer patterns.
			if ((m = VZ ? Werte.P_RationalVZ.matcher(s) : Werte.P_Rational.matcher(s)).find()) {
				try {
					return new ParseResult(
							new CalcRational(new CalcLong(m.group("z")).toLong(), new CalcLong(m.group("n")).toLong()),
							m.group("rest"));
				} catch (RuntimeException e) {
				}
			}
		}

		// Ganze Zahlen
		if ((m = VZ ? Werte.P_LongVZ.matcher(s) : Werte.P_Long.matcher(s)).find()) {
			// If CalcLong rejects the digits, the same text is retried as a CalcDouble. Only when
			// both fail does parsing continue with the next pattern.
			try {
				return new ParseResult(new CalcLong(m.group("zahl")), m.group("rest"));
			} catch (RuntimeException e) {
				try {
					// Also evtl. als Double...
					return new ParseResult(new CalcDouble(m.group("zahl")), m.group("rest"));
				} catch (RuntimeException ee) {
				}
			}
		}

		// Last pattern. If neither CalcLong nor CalcDouble accepts the match, null is returned at
		// once.
		if ((m = VZ ? Werte.P_GZVZ.matcher(s) : Werte.P_GZ.matcher(s)).find()) {
			try {
				return new ParseResult(new CalcLong(m.group("zahl")), m.group("rest"));
			} catch (RuntimeException e) {
				try {
					return new ParseResult(new CalcDouble(m.group("zahl")), m.group("rest"));
				} catch (RuntimeException ee) {
					return null;
				}
			}
		}

		// Erstmal aufgegeben
		return null;
	}

	/**
	 * Always throws. The method is declared void, so callers still need their own return
	 * statements after it.
	 */
	protected static void error(String fehler) {
		throw new RuntimeException(fehler);
	}

	protected static void error() {
		throw new RuntimeException("Berechnungsfehler");
	}

	public abstract Complex.SIGNUM sig();

	/**
	 * isNull, isPositiv and isNegativ all read the single value from sig(), so for any value at
	 * most one of them is true.
	 */
	public final boolean isNull() {
		if (sig() == Complex.SIGNUM.NULL)
			return true;
		else
			return false;
	}

	public final boolean isPositiv() {
		if (sig() == Complex.SIGNUM.POS)
			return true;
		else
			return false;
	}

	public final boolean isNegativ() {
		if (sig() == Complex.SIGNUM.NEG)
			return true;
		else
			return false;
	}

	public abstract boolean isEins();

	public abstract boolean isMinusEins();

	/**
	 * Scalars are the default. Vector, matrix and error types override this.
	 */
	public ALGEBRA_TYPE getType() {
		return ALGEBRA_TYPE.SKALAR;
	}

	public boolean isError() {
		if (getType() == ALGEBRA_TYPE.ERROR)
			return true;
		else
			return false;
	}

	public boolean isSkalar() {
		if (getType() == ALGEBRA_TYPE.SKALAR)
			return true;
		else
			return false;
	}

	public boolean isVector() {
		if (getType() == ALGEBRA_TYPE.VECTOR)
			return true;
		else
			return false;
	}

	public boolean isMatrix() {
		if (getType() == ALGEBRA_TYPE.MATRIX)
			return true;
		else
			return false;
	}

	/**
	 * A scalar is seen as a vector with one element, and getMatrix below sees it as a 1×1 matrix.
	 */
	public CalcErgebnis[] getVector() {
		return new CalcErgebnis[] { this };
	}

	public CalcErgebnis[][] getMatrix() {
		return new CalcErgebnis[][] { { this } };
	}

	public abstract boolean isBruchRat();

	public abstract boolean isNumeric();

	/**
	 * The result is the optimized SymbolSumme of the two terms. A single argument selects this
	 * overload, not the varargs one.
	 */
	public final CalcErgebnis plus(CalcParams cp, CalcErgebnis x2) {
		CalcErgebnis ret = newSymbolSumme(cp, this, x2);
		return ret;
	}

	/**
	 * Folds from the left, so a.plus(cp, b, c) is (a + b) + c, with an optimize pass at each step.
	 * A null or empty array returns this unchanged.
	 */
	public final CalcErgebnis plus(CalcParams cp, CalcErgebnis... x) {
		if (x == null)
			return this;

		CalcErgebnis ret = this;
		for (int i = 0; i < x.length; i++) {
			ret = ret.plus(cp, x[i]);
		}
		return ret;
	}

	/**
	 * Builds -1 · this. For a plain numeric value, the newSymbolProdukt shortcut returns its neg()
	 * directly. Then one more non-recursive optimize pass runs.
	 */
	public CalcErgebnis neg(CalcParams cp) {
		CalcErgebnis ret = new CalcLong(-1).mul(cp, this);
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	/**
	 * Builds 1 / this. newSymbolBruch already optimizes it once, and the second pass here runs on
	 * that result.
	 */
	public CalcErgebnis inv(CalcParams cp) {
		CalcErgebnis ret = newSymbolBruch(cp, new CalcLong(1), this);
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	/**
	 * Subtraction is a + (-b). The optimize rules for negation and addition therefore also decide
	 * what subtraction returns.
	 */
	public final CalcErgebnis sub(CalcParams cp, CalcErgebnis x2) {
		return plus(cp, x2.neg(cp));
	}

	public final CalcErgebnis mul(CalcParams cp, CalcErgebnis x) {
		CalcErgebnis ret = newSymbolProdukt(cp, this, x);
		return ret;
	}

	/**
	 * this is placed as the first factor, so the CalcLong shortcut in newSymbolProdukt only
	 * applies when this is a CalcLong and exactly one more factor is given.
	 */
	public final CalcErgebnis mul(CalcParams cp, CalcErgebnis... x) {
		CalcErgebnis[] p = new CalcErgebnis[x.length + 1];

		p[0] = this;

		for (int i = 0; i < x.length; i++) {
			p[i + 1] = x[i];
		}

		CalcErgebnis ret = newSymbolProdukt(cp, p);
		return ret;
	}

	/**
	 * this becomes the numerator and x the denominator of an optimized SymbolBruch.
	 */
	public CalcErgebnis div(CalcParams cp, CalcErgebnis x) {
		CalcErgebnis ret = newSymbolBruch(cp, this, x);
		return ret;
	}

	public CalcErgebnis pow(CalcParams cp, CalcErgebnis exponent) {
		CalcErgebnis ret = newSymbolPotenz(cp, this, exponent);
		return ret;
	}

	/**
	 * The square root is the root of order 2.
	 */
	public final CalcErgebnis sqrt(CalcParams cp) {
		return sqrt(cp, 2);
	}

	public abstract CalcErgebnis sqrt(CalcParams cp, int root);

	public abstract int getPriority();

	/**
	 * Returns a copy carrying the new target unit, so the original keeps its own ze. If cloning
	 * fails, this is returned unchanged and without the new unit.
	 */
	public CalcErgebnis setZielEinheit(ZielEinheit ze) {
		try {
			CalcErgebnis ret = clone();
			ret.ze = ze;
			return ret;
		} catch (CloneNotSupportedException e) {
		}

		return this;
	}

	/**
	 * Prüft, ob der Ausdruck float- bzw. double-Werte enthält.
	 */
	public abstract boolean isFloatingPoint(VarHash vars);
}
