/*
 * Represents one factor of a product or quotient as basis, exponent and sort key, with a flag for
 * whether it sits in the denominator, and decides how the factor is displayed: as a power, an exp
 * call or a root. One constructor breaks down a given factor. One rebuilds a factor from known
 * parts and is used by kgV and inv. One raises a base to a further exponent, and there rational
 * exponents become roots depending on CalcParams.showpotenz. Roots are turned into rational
 * exponents only once cp.optmode reaches NUMERIC or SYMBOLIC, so the same input can split
 * differently under different modes.
 */
package daten.math.calculate.symbolic;

import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumericAlgebra;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

/**
 * Hier wird aber ein Exponent gespeichert und das Element wird ohne exponent dargestellt "x", oder es wird ein kompletter Term dargestellt "(2x+y)"
 */
public class SFakt implements Comparable<SFakt> {

	public final CalcErgebnis element;
	public final CalcErgebnis basis;
	public final CalcErgebnis exponent;

	public final boolean nenner;
	public final boolean exp;
	public final String compareString;

	public SFakt(CalcParams cp, CalcErgebnis faktor, boolean nenner) {
		this.element = faktor;
		this.nenner = nenner;

		// exp(u) becomes basis e with exponent u and the shared key %e, as in SCFakt.
		if (element instanceof SymbolFunction && ((SymbolFunction) element).getName().equals("exp")) {
			this.exp = true;
			this.basis = new CalcDouble(Math.E);
			this.exponent = ((SymbolFunction) element).getParam(0);
			this.compareString = "%e";
			if (cp.optmode.ge(ZielEinheit.OPTMODE.SYMBOLIC)) {
				faktor = SymbolPotenz.newExp(cp, exponent);
			}
		} else if (element instanceof SymbolPotenz) {
			SymbolPotenz pot = (SymbolPotenz) element;
			// A power flagged isExp is keyed %e like an exp call, so both forms of e^u land in the
			// same group.
			this.exp = pot.isExp;
			this.basis = ((SymbolPotenz) element).basis;
			this.exponent = ((SymbolPotenz) element).exponent;
			if (exp) {
				this.compareString = "%e";
			} else {
				this.compareString = basis.toString();
			}
		} else if (element instanceof SymbolWurzel && ((((SymbolWurzel) element).exponent instanceof CalcLong && cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) || cp.optmode.ge(ZielEinheit.OPTMODE.SYMBOLIC))) {
			this.exp = false;
			this.basis = ((SymbolWurzel) element).radikant;
			if (((SymbolWurzel) element).exponent instanceof CalcLong) {
				// An integer index n becomes the exponent 1/n, so a cube root gives 1/3. A
				// non-integer index is inverted through inv.
				this.exponent = new CalcRational(1, ((SymbolWurzel) element).exponent.toLong());
			} else {
				this.exponent = ((SymbolWurzel) element).exponent.inv(cp);
			}
			this.compareString = basis.toString();
		} else {
			this.exp = false;
			this.basis = element;
			this.exponent = new CalcLong(1);
			this.compareString = element.getCompareString();
		}
		if (exponent instanceof CalcNumericAlgebra) {
			throw new RuntimeException("Matrizen und Vektoren dürfen nicht als Exponent auftreten!!");
		}
	}

	/**
	 * basis, exponent, key and exp flag are stored as given; only element is derived from them.
	 */
	public SFakt(CalcParams cp, CalcErgebnis basis, CalcErgebnis exponent, boolean nenner, boolean exp, String compareString) {
		if (exp) {
			// Under NUMERIC or higher, an exp factor with a fractional exponent is shown as a root
			// of exp. Exponent 3/2 gives the square root of exp(3). A SymbolBruch Z/N with integer
			// N gives the N-th root of exp(Z). A product led by a rational, such as (1/2)·x, uses
			// the denominator 2 as index with exp of exponent·2 underneath. Every other case keeps
			// exp(exponent).
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
				if (exponent instanceof CalcRational) {
					element = new SymbolWurzel(cp, new SymbolFunction("exp", new CalcLong(((CalcRational) exponent).getZ())), ((CalcRational) exponent).getN());
				} else if (exponent instanceof SymbolBruch && ((SymbolBruch) exponent).N instanceof CalcLong) {
					element = new SymbolWurzel(cp, new SymbolFunction("exp", ((SymbolBruch) exponent).Z), ((SymbolBruch) exponent).N);
				} else if (exponent instanceof SymbolProdukt && ((SymbolProdukt) exponent).factors[0] instanceof CalcRational) {
					long N = ((CalcRational) ((SymbolProdukt) exponent).factors[0]).getN();
					CalcErgebnis ex = exponent.mul(cp, new CalcLong(N));
					element = new SymbolWurzel(cp, new SymbolFunction("exp", ex), N);
				} else {
					element = new SymbolFunction("exp", exponent);
				}
			} else {
				element = new SymbolFunction("exp", exponent);
			}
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

	/**
	 * Raises basis to exponent, multiplying into any exponent the basis already carries. Under
	 * showpotenz AUTO or SQRT, a rational exponent p/q is shown as a q-th root of the base to a
	 * power, with wF = q and wP = p. Under POW it stays a power.
	 */
	public SFakt(CalcParams cp, CalcErgebnis basis, CalcErgebnis exponent, boolean nenner) {
		boolean wurzel = false;
		long wF = 1;
		long wP = 1;
		if (exponent instanceof CalcRational) {
			if (cp.showpotenz == CalcParams.SHOWPOTENZ.AUTO || cp.showpotenz == CalcParams.SHOWPOTENZ.SQRT) {
				wurzel = true;
				wF = ((CalcRational) exponent).getN();
				wP = ((CalcRational) exponent).getZ();
			}
		}
		this.nenner = nenner;
		if (basis instanceof SymbolFunction && ((SymbolFunction) basis).getName().equals("exp")) {
			this.exp = true;
			this.basis = new CalcDouble(Math.E);
			this.exponent = ((SymbolFunction) basis).getParam(0).mul(cp, exponent);
			this.compareString = "%e";
			if (wurzel) {

				// Inside the root, the exp argument is multiplied by the numerator only. If that
				// gives one, the root is taken of e itself.
				CalcErgebnis ex = ((SymbolFunction) basis).getParam(0).mul(cp, new CalcLong(wP));
				if (ex.isEins()) {
					element = new SymbolWurzel(cp, this.basis, new CalcLong(wF));
				} else {

					element = new SymbolWurzel(cp, new SymbolFunction("exp", ex), new CalcLong(wF));
				}
			} else {
				element = new SymbolFunction("exp", this.exponent);
			}
		} else if (basis instanceof SymbolPotenz) {
			this.exp = false;
			this.basis = ((SymbolPotenz) basis).basis;
			this.exponent = ((SymbolPotenz) basis).exponent.mul(cp, exponent);
			if (wurzel) {
				// Example: basis x^2 with exponent 1/3 stores exponent 2/3. With wF=3, wP=1 and
				// ex=2, element is the cube root of x^2.
				CalcErgebnis ex = ((SymbolPotenz) basis).exponent.mul(cp, new CalcLong(wP));
				if (ex.isEins()) {
					element = new SymbolWurzel(cp, this.basis, new CalcLong(wF));
				} else {
					element = new SymbolWurzel(cp, new SymbolPotenz(cp, this.basis, ex), new CalcLong(wF));
				}
			} else {
				element = new SymbolPotenz(cp, this.basis, this.exponent);
			}
			this.compareString = this.basis.toString();
		} else if (basis instanceof SymbolWurzel && ((((SymbolWurzel) basis).exponent instanceof CalcLong && cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) || cp.optmode.ge(ZielEinheit.OPTMODE.SYMBOLIC))) {
			this.exp = false;
			this.basis = ((SymbolWurzel) basis).radikant;
			if (((SymbolWurzel) basis).exponent instanceof CalcLong) {
				this.exponent = new CalcRational(1, ((SymbolWurzel) basis).exponent.toLong()).mul(cp, exponent);
			} else {
				this.exponent = ((SymbolWurzel) basis).exponent.inv(cp).mul(cp, exponent);
			}
			if (wurzel) {
				CalcErgebnis ex;
				if (((SymbolWurzel) basis).exponent instanceof CalcLong) {
					// Example: basis sqrt(x) with exponent 2/3 stores exponent 1/2·2/3 = 1/3. Here
					// ex = 1/2·2 = 1, so element is simply the cube root of x.
					ex = new CalcRational(1, ((SymbolWurzel) basis).exponent.toLong()).mul(cp, new CalcLong(wP));
				} else {
					ex = ((SymbolWurzel) basis).exponent.inv(cp).mul(cp, new CalcLong(wP));
				}
				if (ex.isEins()) {
					element = new SymbolWurzel(cp, this.basis, new CalcLong(wF));
				} else {
					element = new SymbolWurzel(cp, new SymbolPotenz(cp, this.basis, ex), new CalcLong(wF));
				}
			} else {
				element = new SymbolPotenz(cp, this.basis, this.exponent);
			}
			this.compareString = this.basis.toString();
		} else {
			this.exp = false;
			this.basis = basis;
			this.exponent = exponent;
			if (wurzel) {
				// For a plain base, ex is just the numerator: y with exponent 1/2 becomes sqrt(y),
				// and y with 3/2 becomes the square root of y^3.
				CalcErgebnis ex = new CalcLong(wP);
				if (ex.isEins()) {
					element = new SymbolWurzel(cp, this.basis, new CalcLong(wF));
				} else {
					element = new SymbolWurzel(cp, new SymbolPotenz(cp, this.basis, ex), new CalcLong(wF));
				}
			} else {
				element = new SymbolPotenz(cp, this.basis, this.exponent);
			}
			this.compareString = basis.toString();
		}
		// Checked on the combined exponent, after the multiplication above.
		if (this.exponent instanceof CalcNumericAlgebra) {
			throw new RuntimeException("Matrizen und Vektoren dürfen nicht als Exponent auftreten!!");
		}
	}

	@Override
	public int compareTo(SFakt o) {
		// Orders by key text alone, so equal bases sort together whatever their exponents.
		return this.compareString.compareTo(o.compareString);
	}

	@Override
	public String toString() {
		// A leading / marks a denominator factor, and * a numerator one.
		return "{" + (nenner ? "/" : "*") + element + ":" + compareString + "," + basis + "," + exponent + "}";
	}

	/**
	 * Follows the same rule as SCFakt.kgV: larger exponent for two CalcLong values or two doubles
	 * in the same unit, otherwise the sum. The result is always a numerator factor built through
	 * the parts constructor, so under NUMERIC or higher an exp factor may come back shown as a
	 * root.
	 */
	public SFakt kgV(CalcParams cp, SFakt f) {

		if (compareString.equals(f.compareString)) {
			if ((exponent instanceof CalcNumerical) && (f.exponent instanceof CalcNumerical)) {
				// Vergleich long
				CalcNumerical e1 = (CalcNumerical) exponent;
				CalcNumerical e2 = (CalcNumerical) f.exponent;

				if ((e1 instanceof CalcLong) && (e2 instanceof CalcLong)) {
					return new SFakt(cp, basis, (e1.toLong() > e2.toLong()) ? e1 : e2, false, exp, compareString);
				} else if (e1.isDouble() && e2.isDouble() && (e1.getRechenEinheit().equals(e2.getRechenEinheit()))) {
					return new SFakt(cp, basis, (e1.toDouble() > e2.toDouble()) ? e1 : e2, false, exp, compareString);
				}
			}
			// std
			return new SFakt(cp, basis, exponent.plus(cp, f.exponent), false, exp, compareString);
		} else {
			throw new RuntimeException("keine gleiche Basis, deswegen gibts auch kein kgV!!");
		}
	}

	/**
	 * Moves the factor across the fraction bar by flipping nenner while keeping basis, exponent
	 * and key. element is rebuilt through the parts constructor, so its display can change with
	 * cp.optmode.
	 */
	public SFakt inv(CalcParams cp) {
		return new SFakt(cp, basis, exponent, !nenner, exp, compareString);
	}
}
