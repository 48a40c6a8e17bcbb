/*
 * Splits one factor of a product into basis, exponent and a sort key, so factors with the same
 * basis can sit side by side and be merged into a least common multiple. The first constructor
 * breaks down an existing factor. The second rebuilds a factor from its basis and exponent, and
 * kgV uses it to form its result. Sorting looks only at compareString.
 */
package daten.math.calculate.symbolic;

import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumericAlgebra;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.params.CalcParams;

public class SCFakt implements Comparable<SCFakt> {

	public final CalcErgebnis element;
	public final CalcErgebnis basis;
	public final CalcErgebnis exponent;

	public final boolean nenner;
	public final boolean exp;
	public final String compareString;

	public SCFakt(CalcErgebnis faktor, boolean nenner) {
		this.element = faktor;
		this.nenner = nenner;

		// exp(u) is stored as basis e (a CalcDouble) with exponent u. Every such factor shares the
		// key %e, so exp factors group together whatever their argument.
		if (element instanceof SymbolFunction && ((SymbolFunction) element).getName().equals("exp")) {
			this.exp = true;
			this.basis = new CalcDouble(Math.E);
			this.exponent = ((SymbolFunction) element).getParam(0);
			this.compareString = "%e";
		} else if (element instanceof SymbolPotenz) {
			this.exp = false;
			this.basis = ((SymbolPotenz) element).basis;
			this.exponent = ((SymbolPotenz) element).exponent;
			// A power's key is its basis text, so x^2 and x^5 share one key.
			this.compareString = basis.toString();
		} else {
			this.exp = false;
			this.basis = element;
			// Any other factor counts as itself to the first power, keyed by its own compare
			// string.
			this.exponent = new CalcLong(1);
			this.compareString = element.getCompareString();
		}
		// Checked after the split, so a matrix or vector exponent is rejected whichever branch
		// produced it.
		if (exponent instanceof CalcNumericAlgebra) {
			throw new RuntimeException("Matrizen und Vektoren dürfen nicht als Exponent auftreten!!");
		}
	}

	/**
	 * Rebuilds element from the parts: exp(exponent) when exp is set, otherwise the result of
	 * CalcErgebnis.newSymbolPotenz for basis and exponent. basis and compareString are taken as
	 * given, not recomputed.
	 */
	public SCFakt(CalcParams cp, CalcErgebnis basis, CalcErgebnis exponent, boolean nenner, boolean exp, String compareString) {
		if (exp) {
			this.element = new SymbolFunction("exp", exponent);
		} else {
			this.element = CalcErgebnis.newSymbolPotenz(cp, basis, exponent);
		}
		this.basis = basis;
		this.exponent = exponent;
		this.nenner = nenner;
		this.exp = exp;
		this.compareString = compareString;
		if (exponent instanceof CalcNumericAlgebra) {
			throw new RuntimeException("Matrizen und Vektoren dürfen nicht als Exponent auftreten!!");
		}
	}

	@Override
	public int compareTo(SCFakt o) {
		// Plain String ordering of the keys, so sorting puts equal bases side by side. Two factors
		// with the same basis compare as 0 even if their exponents differ.
		return this.compareString.compareTo(o.compareString);
	}

	@Override
	public String toString() {
		return "{" + element + ":" + compareString + "}";
	}

	/**
	 * Needs equal keys. When both exponents are CalcLong, the larger is kept: x^2 and x^3 give
	 * x^3. When both are doubles in the same calculation unit, the larger double is kept. Any
	 * other pair, such as symbolic exponents a and b, falls through to their sum a+b. The result
	 * is always a numerator factor.
	 */
	public SCFakt kgV(final CalcParams cp, SCFakt f) {

		if (compareString.equals(f.compareString)) {
			if ((exponent instanceof CalcNumerical) && (f.exponent instanceof CalcNumerical)) {
				// Vergleich long
				CalcNumerical e1 = (CalcNumerical) exponent;
				CalcNumerical e2 = (CalcNumerical) f.exponent;

				if ((e1 instanceof CalcLong) && (e2 instanceof CalcLong)) {
					return new SCFakt(cp, basis, (e1.toLong() > e2.toLong()) ? e1 : e2, false, exp, compareString);
				} else if (e1.isDouble() && e2.isDouble() && (e1.getRechenEinheit().equals(e2.getRechenEinheit()))) {
					return new SCFakt(cp, basis, (e1.toDouble() > e2.toDouble()) ? e1 : e2, false, exp, compareString);
				}
			}
			// std
			return new SCFakt(cp, basis, exponent.plus(cp, f.exponent), false, exp, compareString);
		} else {
			throw new RuntimeException("keine gleiche Basis, deswegen gibts auch kein kgV!!");
		}
	}
}
