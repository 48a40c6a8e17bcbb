/*
 * Holds an ordered, fixed-length array of calculation results and makes it act as one vector value
 * in the numeric algebra. Most operations walk the array element by element, delegate to each
 * element's own method (negation, units, optimization, variable substitution, equality) and wrap
 * the results in a new CalcVector, leaving the receiver's array unreplaced. Arithmetic between two
 * vectors is handed to CalcErgebnisAlgebra, while conversions to scalar types throw. Further
 * methods treat the vector as a list or set: sorting, reversing, shuffling, duplicate removal,
 * mode and counting compare elements by their toString text, and intersection compares them with
 * equals.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolFunction;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.RechenEinheitVektor;
import daten.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class CalcVector extends CalcNumericAlgebra {
	/**
	 * Elements in order. The array length is the dimension and is fixed once constructed.
	 * getVector hands out this very array, so writes through it change the vector.
	 */
	private CalcErgebnis[] v;

	/**
	 * Copies the references into a fresh array, so later changes to the caller's array do not
	 * alter this vector, though the elements themselves are shared. With no arguments an empty
	 * vector of dimension 0 results, which neg relies on before it assigns v.
	 */
	public CalcVector(CalcErgebnis ... v) {
		this.v = new CalcErgebnis[v.length];
		for (int i = 0; i < v.length; i++) {
			this.v[i] = v[i];
		}
	}
	public CalcVector(Vector<CalcErgebnis> v) {
		this.v = new CalcErgebnis[v.size()];
		for (int i = 0; i < v.size(); i++) {
			this.v[i] = v.get(i);
		}
	}

	/**
	 * Parses the text through CalcString.toVector and copies the resulting element references into
	 * this vector's own array.
	 */
	public CalcVector(String s) {
		CalcVector x = new CalcString(s).toVector();
		this.v = new CalcErgebnis[x.v.length];
		for (int i = 0; i < x.v.length; i++) {
			this.v[i] = x.v[i];
		}
	}

    public CalcVector(Vector<CalcErgebnis> v, CalcParams cp) {
        this.v = new CalcErgebnis[v.size()];
        for (int i = 0; i < v.size(); i++) {
            this.v[i] = v.get(i);
        }
    }

	@Override
	public String toString(PrintPrecision printPrec) {
		// Produces bracketed, comma-separated element text with no spaces: elements 1 and 2 give
		// [1,2], and an empty vector gives []. tz is empty only before the first element.
		String ret = "[";
		String tz = "";
		for (CalcErgebnis e: v) {
			ret += tz + e.toString(printPrec);
			tz = ",";
		}
		ret += "]";
		return ret;
	}
	@Override
	public String toString() {
		return toString(new PrintPrecision());
	}
	
	@Override
	public String toString(ZielEinheit zielEinheit) {
		// The target unit is ignored, so the output equals the default-precision toString.
		return toString();
	}


	@Override
	public String toTex(PrintPrecision printPrec) {
		StringBuilder ret = new StringBuilder();
		ret.append("\\left(\\begin{matrix} ");
		// Elements become the rows of a one-column LaTeX matrix. The row separator is written only
		// before rows after the first, so elements a and b yield \left(\begin{matrix} a \\ b
		// \end{matrix}\right).
		for (int i = 0; i < v.length; i++) {
			StringBuilder line = new StringBuilder();
			line.append(v[i].toTex(printPrec));
			if (i != 0) {
				ret.append(" \\\\ ");
			}
			ret.append(line.toString());
		}
		ret.append(" \\end{matrix}\\right)");
		return ret.toString();
	}
	@Override
	public String toTex(ZielEinheit einheit) {
		
		// The print mode picks the delimiters. NORMAL and EINHEIT give the column matrix, LINE a
		// parenthesized row separated by \vert, INPUT square brackets with commas, and SET set
		// braces with commas. Each element is rendered with the same target unit. Any mode not
		// listed reaches the fixed fallback text after the switch.
		switch (einheit.getPrintMode()) {
		case NORMAL:
		case EINHEIT:
			StringBuilder ret = new StringBuilder();
			ret.append("\\left(\\begin{matrix} ");
			for (int i = 0; i < v.length; i++) {
				StringBuilder line = new StringBuilder();
				line.append(v[i].toTex(einheit));
				if (i != 0) {
					ret.append(" \\\\ ");
				}
				ret.append(line.toString());
			}
			ret.append(" \\end{matrix}\\right)");
			return ret.toString();
		case LINE:
			ret = new StringBuilder();
			ret.append("\\left( ");
			for (int i = 0; i < v.length; i++) {
				StringBuilder line = new StringBuilder();
				line.append(v[i].toTex(einheit));
				if (i != 0) {
					ret.append(" \\vert ");
				}
				ret.append(line.toString());
			}
			ret.append(" \\right)");
			return ret.toString();
		case INPUT:
			ret = new StringBuilder();
			ret.append("[ ");
			for (int i = 0; i < v.length; i++) {
				StringBuilder line = new StringBuilder();
				line.append(v[i].toTex(einheit));
				if (i != 0) {
					ret.append(",");
				}
				ret.append(line.toString());
			}
			ret.append("]");
			return ret.toString();
		case SET:
			ret = new StringBuilder();
			ret.append("\\{");
			for (int i = 0; i < v.length; i++) {
				StringBuilder line = new StringBuilder();
				line.append(v[i].toTex(einheit));
				if (i != 0) {
					ret.append(",");
				}
				ret.append(line.toString());
			}
			ret.append("\\}");
			return ret.toString();
		}
		return "Missing Case Statement!";
	}

	/**
	 * A vector has no scalar value, so this and the following scalar conversions always throw a
	 * RuntimeException whose message starts with the vector's text.
	 */
	@Override
	public double toDouble() {
		throw new RuntimeException(toString() + "kann nicht in ein Double gewandelt werden!");
	}
	@Override
	public long toLong() {
		throw new RuntimeException(toString() + "kann nicht in ein Long gewandelt werden!");
	}
	@Override
	public BigInteger toBigInteger() {
		throw new RuntimeException(toString() + "kann nicht in ein BigInteger gewandelt werden!");
	}
	@Override
	public Complex toComplex() {
		throw new RuntimeException(toString() + "kann nicht in ein Complex gewandelt werden!");
	}
	@Override
	public Polynom toPolynom(String var) {
		throw new RuntimeException(toString() + "kann nicht in ein Polynom gewandelt werden!");
	}


	@Override
	public BruchRat toBruchrat(String var) {
		throw new RuntimeException(toString() + "kann nicht in eine gebrochen Rationale Funktion in s gewandelt werden!");
	}

	/**
	 * True only if every element is a CalcLong. An empty vector counts as true.
	 */
	public boolean isLong() {
		boolean ret = true;
		for (CalcErgebnis e: v) {
			if (!(e instanceof CalcLong)) {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public boolean isDouble() {
		boolean ret = true;
		for (CalcErgebnis e: v) {
			if (!(e instanceof CalcLong) &&
				!(e instanceof CalcRational) &&
				!(e instanceof CalcDoubleEinheit) &&
				!(e instanceof CalcDouble)) {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public boolean isComplex() {
		boolean ret = true;
		for (CalcErgebnis e: v) {
			if (!(e instanceof CalcLong) &&
				!(e instanceof CalcRational) &&
				!(e instanceof CalcDouble) &&
				!(e instanceof CalcDoubleEinheit) &&
				!(e instanceof CalcComplexEinheit) &&
				!(e instanceof CalcComplex)) {
				ret = false;
			}
		}
		return ret;
	}

	public CalcErgebnis get(int index) {
		return v[index];
	}
	@Override
	public CalcErgebnis neg(CalcParams cp) {
		// At NUMERIC or a higher optimization mode, each element is negated with the same
		// parameters. Below it the negation stays symbolic as the product of -1 and this vector,
		// built by CalcLong.mul.
		if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
			CalcVector ret = new CalcVector();
			ret.v = new CalcErgebnis[v.length];
			for (int i = 0; i < v.length; i++) {
				ret.v[i] = v[i].neg(cp);
			}
			return ret;
		} else {
			return new CalcLong(-1L).mul(cp, this);
		}
	}
	
	@Override
	public CalcVector neg() {
		CalcVector ret = new CalcVector();
		ret.v = new CalcErgebnis[v.length];
		for (int i = 0; i < v.length; i++) {
			// Numerical elements use their own parameterless neg. Any other element is negated
			// with fixed NUMERIC optimization and MAXIMA calculation parameters.
			if (v[i] instanceof CalcNumerical) {
				ret.v[i] = ((CalcNumerical) v[i]).neg();
			} else {
				ret.v[i] = v[i].neg(new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.MAXIMA));
			}
		}
		return ret;
	}

	@Override
	public CalcNumerical inv() {
		throw new RuntimeException("Vektor ist nicht invertierbar!");
	}

	@Override
	public CalcErgebnis.ALGEBRA_TYPE getType() {
		return CalcErgebnis.ALGEBRA_TYPE.VECTOR;
	}

	@Override
	public CalcErgebnis[] getVector() {
		return v;
	}

	@Override
	public CalcErgebnis[][] getMatrix() {
		// Viewed as a matrix the vector is a single row, so [a,b] becomes {{a,b}}, and that row is
		// the internal array itself.
		return new CalcErgebnis[][] {v};
	}

	@Override
	public CalcVector setEinheit(RechenEinheitNumeric re, Einheit e, boolean ehforce) {
		CalcErgebnis[] ret = new CalcErgebnis[v.length];
		for (int i = 0; i < v.length; i++) {
			ret[i] = v[i].setEinheit(re, e, ehforce);
		}
		return new CalcVector(ret);
	}

	@Override
	public CalcDouble norm() {
		// Euclidean norm: sums the squares of each element's own norm and takes the square root,
		// so element norms 3 and 4 give sqrt(9+16)=5. Any non-numerical element aborts with an
		// exception.
		double n = 0;
		for (int i = 0; i < v.length; i++) {
			if (get(i) instanceof CalcNumerical) {
				n += ((CalcNumerical) get(i)).norm().toDouble() * ((CalcNumerical) get(i)).norm().toDouble();
			} else {
				throw new RuntimeException("Norm ist nur von numerischen Werten berechenbar, und nicht symbolisch!!");
			}
		}
		return new CalcDouble(Math.sqrt(n));
	}

	/**
	 * Both ex and in pass the two raw arrays to CalcErgebnisAlgebra. ex wraps its array result
	 * through newVektor, while in returns the single result of mul directly.
	 */
	public CalcErgebnis ex(CalcParams cp, CalcVector x) {
		CalcErgebnis[] e = CalcErgebnisAlgebra.vectorEx(cp,v,x.v);
		return CalcErgebnisAlgebra.newVektor(e);
	}
	public CalcErgebnis in(CalcParams cp, CalcVector x) {
		CalcErgebnis e = CalcErgebnisAlgebra.mul(cp,v,x.v);
		return e;
	}
	/**
	 * Converts to an n-by-1 matrix; toZeilenVektor below gives the 1-by-n form. Both share the
	 * element references.
	 */
	public CalcMatrix toSpaltenVektor() {
		CalcErgebnis[][] ret = new CalcErgebnis[v.length][1];
		for (int z = 0; z < v.length; z++) {
			ret[z][0] = v[z];
		}
		return new CalcMatrix(ret);
	}
	public CalcMatrix toZeilenVektor() {
		CalcErgebnis[][] ret = new CalcErgebnis[1][v.length];
		for (int s = 0; s < v.length; s++) {
			ret[0][s] = v[s];
		}
		return new CalcMatrix(ret);
	}
	
	@Override
	public Complex.SIGNUM sig() {
		// Returns POS as soon as any element is non-null, whatever its actual sign. NULL results
		// only when every element is null, which includes the empty vector.
		for (CalcErgebnis x: v) {
			if (!x.isNull()) {
				return Complex.SIGNUM.POS;
			}
		}
		return Complex.SIGNUM.NULL;
	}
	@Override
	public boolean isEins() {
		// Only a one-element vector can count as one (or, in isMinusEins, as minus one), and its
		// single element decides.
		if (getDimension() == 1 && v[0].isEins()) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isMinusEins() {
		if (getDimension() == 1 && v[0].isMinusEins()) {
			return true;
		}
		return false;
	}

	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
		RechenEinheit[] E = new RechenEinheit[v.length];
		// A dimension-0 vector is rejected before any element is asked for its unit. Otherwise the
		// unit is a RechenEinheitVektor of the element units in order.
		if (v.length < 1) {
			throw new RuntimeException("Vektor mit Dimension 0 hat keine Einheit");
		}
		for (int z = 0; z < v.length; z++) {
			E[z] = v[z].toEinheit(vars, cp);
		}
		return new RechenEinheitVektor(E);
	}
	@Override
	public CalcNumerical entferneEinheit(VarHash vars, CalcParams cp) {
		Vector<CalcErgebnis> ret = new Vector<>();
		for (CalcErgebnis e: v) {
			ret.add(e.entferneEinheit(vars,cp));
		}
		return new CalcVector(ret);
	}
	@Override
	public CalcNumerical insertVars(VarHash vars, CalcParams cp) {
		Vector<CalcErgebnis> ret = new Vector<>();
		for (CalcErgebnis e: v) {
			ret.add(e.insertVars(vars,cp));
		}
		return new CalcVector(ret);
	}
	@Override
	public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s1, CalcToleranz toleranz) {
		if (s1 == null) {
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		}
		if (s1 instanceof CalcVector) {
			CalcVector x = (CalcVector) s1;
			if (v.length != x.v.length) {
				return CalcBewertung.EQUAL_WITH_EH.NotEqual;
			}
			CalcBewertung.EQUAL_WITH_EH ret = CalcBewertung.EQUAL_WITH_EH.Equal;
			for (int z = 0; z < v.length; z++) {
				ret = ret.and(v[z].equals(x.v[z],toleranz));
			}
			return ret;
		} else {
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		}
	}
	/**
	 * Returns a new Vector holding the same element references, so callers such as cut can remove
	 * entries without touching this vector.
	 */
	public Vector<CalcErgebnis> getVektor() {
		Vector<CalcErgebnis> ret = new Vector<>();
		for (CalcErgebnis e: v) {
			ret.add(e);
		}
		return ret;
	}
	public int getDimension() {
		return v.length;
	}

	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams params) {
		CalcErgebnis[] ret = new CalcErgebnis[v.length];
		for (int i = 0; i < v.length; i++) {
			ret[i] = v[i].optimize(vars,params);
		}
		return new CalcVector(ret);
	}

	@Override
	public void getUsedVars(HashSet<String> varlist) {
		for (int i = 0; i < v.length; i++) {
			v[i].getUsedVars(varlist);
		}
	}

	@Override
	public boolean isBruchRat() {
		for (int i = 0; i < v.length; i++) {
			if (!v[i].isBruchRat()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isNumeric() {
		for (int i = 0; i < v.length; i++) {
			if (!v[i].isNumeric()) {
				return false;
			}
		}
		return true;
	}

    @Override
    public CalcNumericAlgebra map(String function) {
        // Wraps each element in a SymbolFunction node for the named function, so mapping f over
        // [a,b] yields a vector of f applied to a and f applied to b, without evaluating anything.
        CalcErgebnis[] ret = new CalcErgebnis[v.length];
        for (int i = 0; i < v.length; i++) {
            ret[i] = new SymbolFunction(function,v[i]);
        }
        return new CalcVector(ret);
    }

    @Override
    public boolean isFloatingPoint(VarHash vars) {
        for (int i = 0; i < v.length; i++) {
            if (v[i].isFloatingPoint(vars)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean containsVar(String name) {
        for (int i = 0; i < v.length; i++) {
            if (v[i].containsVar(name)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Sorts clones of the elements by their natural ordering with Arrays.sort, leaving this vector
	 * in its original order. An element that cannot be cloned aborts with an exception.
	 */
	public CalcVector sort() {
		CalcErgebnis[] ret = new CalcErgebnis[v.length];
		for (int i = 0; i < v.length; i++) {
			try {
				ret[i] = v[i].clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("Sortieren ist nicht möglich!");
			}
		}
		Arrays.sort(ret);
		CalcVector r = new CalcVector(ret);
		return r;
	}
	public CalcVector sortNoDuplicate() {
		CalcVector S = sort();
		String last = null;
		Vector<CalcErgebnis> ret = new Vector<CalcErgebnis>();
		// Because the list is sorted, equal entries are adjacent, so comparing each toString with
		// the previous one suffices: sorted [1,1,2] keeps [1,2]. Entries that print alike count as
		// duplicates.
		for (int i = 0; i < S.v.length; i++) {
			try {
				String s = S.v[i].toString();
				if (!s.equals(last)) {
					ret.add(S.v[i].clone());
				}
				last = s;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("Sortieren ist nicht möglich!");
			}
		}
		CalcVector r = new CalcVector(ret);
		return r;
	}
	public CalcVector noDuplicate() {
		HashSet<String> elements = new HashSet<>();
		Vector<CalcErgebnis> ret = new Vector<>();
		// Keeps the first occurrence of each printed form in the original order, without sorting
		// or cloning, so [2,1,2] becomes [2,1].
		for (int i = 0; i < v.length; i++) {
			String s = v[i].toString();
			if (!elements.contains(s)) {
				elements.add(s);
				ret.add(v[i]);
			}
		}
		CalcVector r = new CalcVector(ret);
		return r;
	}
	public CalcVector shuffle() {
		Vector<CalcErgebnis> ret = new Vector<CalcErgebnis>();
		for (int i = 0; i < v.length; i++) {
			ret.add(v[i]);
		}
		// Shuffles the copied list ten times with the default randomness of Collections.shuffle.
		// The elements are shared, not cloned.
		for (int i = 0; i < 10; i++) {
			Collections.shuffle(ret);
		}
		CalcVector r = new CalcVector(ret);
		return r;
	}
	public CalcVector reverse() {
		CalcErgebnis[] ret = new CalcErgebnis[v.length];
		for (int i = 0; i < v.length; i++) {
			try {
				// Index i takes a clone of the element mirrored from the end, so for length 3,
				// index 0 takes v[2].
				ret[i] = v[v.length - i - 1].clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("Sortieren ist nicht möglich!");
			}
		}
		CalcVector r = new CalcVector(ret);
		return r;
	}
 	/**
 	 * Counts occurrences keyed by toString text and tracks the highest count in anz. Only scalar
 	 * numerical values are allowed, and any vector or other algebra element throws. A single most
 	 * frequent value is returned alone, while ties return all of them in a vector in Hashtable key
 	 * order. So [1,2,2] gives 2, and [1,2] gives a vector of 1 and 2. An empty vector leaves anz
 	 * at 0 and yields an empty vector.
 	 */
 	public CalcErgebnis modus() {
		Hashtable<String,Wert> werte = new Hashtable<String,Wert>();
		int anz = 0;
		for (CalcErgebnis x: v) {
			if (x instanceof CalcNumerical && !(x instanceof CalcNumericAlgebra)) {
				Wert w = new Wert(x);
				if (werte.containsKey(w.s)) {
					Wert wert = werte.get(w.s);
					wert.anzahl++;
				} else {
					werte.put(w.s, w);
				}
				if (werte.get(w.s).anzahl > anz) {
					anz = werte.get(w.s).anzahl;
				}
			} else {
				throw new RuntimeException("Modus ist nur mit numerischen Werten möglich!");
			}
		}
		Vector<CalcErgebnis> ret = new Vector<CalcErgebnis>();
		for (String key: werte.keySet()) {
			if (werte.get(key).anzahl == anz) {
				ret.add(werte.get(key).w);
			}
		}
		if (ret.size() == 1) {
			return ret.get(0);
		} else {
			if (ret.size() > 1) {
				return new CalcVector(ret);
			} else {
				return new CalcVector();
			}
		}
	}

	/**
	 * Counts the elements whose printed form equals that of z, so counting 2 in [2,3,2] gives the
	 * CalcLong 2. z itself is not type-checked, but each element must be a scalar numerical value
	 * or an exception is thrown.
	 */
	public CalcErgebnis count(CalcErgebnis z) {
		Wert Z = new Wert(z);
		int anz = 0;
		for (CalcErgebnis x: v) {
			if (x instanceof CalcNumerical && !(x instanceof CalcNumericAlgebra)) {
				Wert w = new Wert(x);
				if (Z.s.equals(w.s)) {
					anz++;
				}
			} else {
				throw new RuntimeException("Modus ist nur mit numerischen Werten möglich!");
			}
		}
		return new CalcLong(anz);
	}
	

	/**
	 * Frequency record for modus and count: the value, its toString key fixed at construction, and
	 * an occurrence count that starts at 1 for the first sighting.
	 */
	private static class Wert {
		final private String s;
		final private CalcErgebnis w;
		private int anzahl;
		private Wert(CalcErgebnis w) {
			this.w = w;
			this.s = w.toString();
			anzahl = 1;
		}
		@Override
		public String toString() {
			return s;
		}
	}
	
	/**
	 * Intersection with multiplicity, where both operands must be numerical. For a vector
	 * argument, each element here is kept once per matching element of a copy of the argument,
	 * compared with equals. If equals matches equal numbers, [1,1,2] cut [1,2] gives [1,2]. For a
	 * scalar argument, the result holds that argument alone when any element equals it, and is
	 * empty otherwise. Other algebra types throw.
	 */
	public CalcVector cut(CalcErgebnis v1) {
		if (v1 instanceof CalcNumerical && this instanceof CalcNumerical) {
			if (v1 instanceof CalcVector) {
				Vector<CalcErgebnis> w = ((CalcVector) v1).getVektor();
			    Vector<CalcErgebnis> ret = new Vector<>();
				for (int i = 0; i < v.length; i++) {
					for (int j = 0; j < w.size(); j++) {
						if (v[i].equals(w.get(j))) {
							ret.add(v[i]);
							// each element of w may be matched only once
							w.remove(j);
							// Setting j to the new size ends the inner loop, so one element of
							// this vector consumes at most one match.
							j = w.size();
						}
					}
				}
				return new CalcVector(ret);
			} else {
				if (!(v1 instanceof CalcNumericAlgebra)) {
					for (int i = 0; i < v.length; i++) {
						if (v[i].equals(v1)) {
							return new CalcVector(v1);
						}
					}
					return new CalcVector();
				} else {
					throw new RuntimeException("cut ist nur mit Mengen und Vektoren berechenbar!");
				}
			}
		} else {
			throw new RuntimeException("cut ist nur mit Zahlenwerten berechenbar!");
		}
	}
}
