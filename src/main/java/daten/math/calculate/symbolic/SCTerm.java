/*
 * Wraps one summand of a sum together with its numeric coefficient and a sort key, so like terms
 * can be sorted next to each other and merged. The constructor finds the coefficient. add sums the
 * coefficients and rebuilds the term around the new value.
 */
package daten.math.calculate.symbolic;

import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.params.CalcParams;

/**
 * Klasse die einen Term enthält ("+a") und diesen mit einen anderen vergleichen kann. Beim Vergleich werden a=5 und a=6 als gleich erkannt, und die Gleichheit über den Wert "15a"=Term
 */
public class SCTerm implements Comparable<SCTerm> {

	public final CalcErgebnis element;
	public final CalcNumerical number;
	public final String compareString;

	public SCTerm(CalcErgebnis term) {
		this.element = term;
		// A purely numeric term is its own coefficient. A product counts only when its first
		// factor is numeric. Otherwise number stays null, which add treats as an implicit 1.
		if (term instanceof CalcNumerical) {
			this.number = (CalcNumerical) term;
		} else if (term instanceof SymbolProdukt) {
			SymbolProdukt p = (SymbolProdukt) term;
			if (p.factors.length > 0 && p.factors[0] instanceof CalcNumerical) {
				this.number = (CalcNumerical) p.factors[0];
			} else {
				this.number = null;
			}
		} else {
			this.number = null;
		}
		compareString = term.getCompareString();
	}

	@Override
	public int compareTo(SCTerm o) {
		return this.compareString.compareTo(o.compareString);
	}

	/**
	 * Only x's coefficient is used, and add does not compare the rest of x with this term, so
	 * callers should pair terms with equal compareString. Examples: a plus a gives 2, 3a plus a
	 * gives 1+3=4, and 3a plus 5a gives 8.
	 */
	public SCTerm add(CalcParams cp, SCTerm x) {
		CalcErgebnis n;
		if (number == null && x.number == null) {
			n = new CalcLong(2);
		} else if (number == null) {
			n = new CalcLong(1).plus(cp, x.number);
		} else if (x.number == null) {
			n = new CalcLong(1).plus(cp, number);
		} else {
			n = number.plus(cp, x.number);
		}
		if (element instanceof SymbolProdukt) {

			SymbolProdukt p = (SymbolProdukt) element;
			CalcErgebnis[] e;
			// Without a leading number the factor array grows by one slot so the new coefficient
			// can go in front. With one, the copied first slot is simply overwritten by n.
			if (number == null) {
				e = new CalcErgebnis[p.factors.length + 1];
				e[0] = new CalcLong(1);
				for (int i = 0; i < p.factors.length; i++) {
					e[i + 1] = p.factors[i];
				}
			} else {
				e = new CalcErgebnis[p.factors.length];
				for (int i = 0; i < p.factors.length; i++) {
					e[i] = p.factors[i];
				}
			}
			e[0] = n;
			return new SCTerm(CalcErgebnis.newSymbolProdukt(cp, e));
		} else if (element instanceof CalcNumerical) {
			return new SCTerm(n);
		} else {
			// A lone non-numeric term such as a becomes the product n·a.
			return new SCTerm(CalcErgebnis.newSymbolProdukt(cp, n, element));
		}
	}

	@Override
	public String toString() {
		return "{" + element + ":" + compareString + "}";
	}
}
