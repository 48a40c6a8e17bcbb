/*
 * Models a product of calculation results stored as an ordered factor array. It splits the factors
 * into numeric ones (CalcNumerical but not CalcNumericAlgebra) and symbolic ones. All four
 * printers share one rule: when there is more than one factor and the leading factor is a CalcLong
 * of 1 or -1, it is dropped or shown as a bare minus sign. Transformations such as
 * entferneEinheit, insertVars, neg and ausmultiplizieren build new products instead of changing
 * this one. optimize hands the work to STerm. Equality first compares strings and then falls back
 * to comparing the factors position by position with a tolerance.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumber;
import daten.math.calculate.CalcNumericAlgebra;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcPhysical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;
import daten.math.parser.Operator;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class SymbolProdukt extends SymbolOperator {

	/**
	 * Never empty, because the constructor rejects zero factors; toBruchrat, sig and neg read
	 * factors[0] without a check, and printing, sign and equality all depend on factor order.
	 */
	protected CalcErgebnis[] factors;

	@Override
	public SymbolProdukt clone() throws CloneNotSupportedException {
		// Clones every factor into a fresh array so that later edits to the copy do not reach the
		// original, and clears cs so the copy cannot return a stale comparison string.
		SymbolProdukt ret = (SymbolProdukt) super.clone();
		ret.factors = new CalcErgebnis[factors.length];
		for (int i = 0; i < factors.length; i++) {
			ret.factors[i] = factors[i].clone();

		}
		ret.cs = null;
		return ret;

	}

	/**
	 * Erzeugt ein Produkt einer Liste von Unterelementen
	 * 
	 * @param faktoren
	 *            Faktoren, die das Produkt bilden
	 */
	public SymbolProdukt(final CalcParams cp,
			final CalcErgebnis... faktoren) {
		// Priority and associativity come from the parser's "*" element, so "*" must be registered
		// there as an Operator or the cast fails.
		super("*", ((Operator) cp.parser.getElement("*")).getInfixPriority(),
				((Operator) cp.parser.getElement("*")).getAssoziativ());
		if (faktoren.length == 0) {
			throw new RuntimeException(
					"SymbolProdukt: Produkt kann nicht erstellt werden, da keine Elemente angegeben sind!");
		}
		// Copies the references into a new array, so a caller reusing its varargs array cannot
		// change this product's factor list.
		this.factors = new CalcErgebnis[faktoren.length];
		for (int i = 0; i < faktoren.length; i++) {
			this.factors[i] = faktoren[i];
		}
	}

	/**
	 * Entferne Einheit wirkt immer rekursiv
	 */
	@Override
	public SymbolProdukt entferneEinheit(final VarHash vars, final CalcParams cp) {
		SymbolProdukt ret;
		try {
			// The clone's factor slots are then overwritten one by one, so units are stripped
			// recursively from every factor while this product stays unchanged.
			ret = clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(
					"SymbolProdukt: Einheit kann nicht entfernt werden, da clone nicht möglich ist!");
		}
		for (int i = 0; i < factors.length; i++) {
			ret.factors[i] = factors[i].entferneEinheit(vars, cp);
		}

		return ret;
	}

	@Override
	public String getCompareString() {
		// A non-null cs is returned as is; otherwise the string is rebuilt on every call and not
		// stored.
		if (cs == null) {
			String ret = "";
			for (int i = 0; i < factors.length; i++) {
				// Numeric factors are skipped, so 3*x and 5*x both yield the compare string "x".
				if (!(factors[i] instanceof CalcNumerical)
						|| factors[i] instanceof CalcNumericAlgebra) {
					if (i == 0 && factors[0] instanceof CalcLong
							&& factors.length > 1
							&& (factors[0].toLong() == 1 || factors[0]
									.toLong() == -1)) {
						if (factors[0].toLong() == -1) {
							ret += "-";
						}
					} else {
						final String x = Klammer(factors[i], i + 1,
								factors.length, new PrintPrecision(14));
						// A string of just "-" holds only a sign, so the next factor follows
						// without "*"; for example [-1, x, y] gives "-x*y".
						if (ret.length() > 0 && !ret.equals("-")) {
							ret += "*" + x;
						} else {
							ret += x;
						}
					}
				}
			}
			return ret;
		} else {
			return cs;
		}
	}

	/**
	 * Gibt das Produkt aller numerischen Faktoren zurück (1, wenn keiner
	 * vorhanden ist)
	 * 
	 * @return numerischer Faktor
	 */
	public CalcNumerical getNumericalFactor(final CalcParams cp) {

		// Numeric factors are multiplied in order through cp, e.g. [2, x, 3] gives 6; with no
		// numeric factor the result is CalcLong 1.
		CalcNumerical ret = null;
		for (int i = 0; i < factors.length; i++) {
			if (factors[i] instanceof CalcNumerical
					&& !(factors[i] instanceof CalcNumericAlgebra)) {
				final CalcNumerical N = (CalcNumerical) factors[i];
				if (ret == null) {
					ret = N;
				} else {
					ret = ret.mul(cp, N);
				}
			}
		}
		if (ret == null) {
			ret = new CalcLong(1);
		}
		return ret;
	}

	/**
	 * Gibt alle Fakoren zurück, die nicht numerisch sind
	 * 
	 * @return Vector mit Ergebnissen
	 */
	public Vector<CalcErgebnis> getSymbolicFactors() {
		Vector<CalcErgebnis> ret = new Vector<CalcErgebnis>();
		for (int i = 0; i < factors.length; i++) {
			if (!(factors[i] instanceof CalcNumerical)
					|| factors[i] instanceof CalcNumericAlgebra) {
				ret.add(factors[i]);
			}
		}

		return ret;
	}

	@Override
	public String toString(final PrintPrecision printPrec) {
		String ret = "";
		for (int i = 0; i < factors.length; i++) {
			// Example: [1, x] prints "x" and [-1, x] prints "-x", but a lone [1] fails the length
			// check and prints through Klammer; Klammer receives the 1-based position and the
			// factor count.
			if (i == 0 && factors[0] instanceof CalcLong
					&& factors.length > 1
					&& (factors[0].toLong() == 1 || factors[0].toLong() == -1)) {
				if (factors[0].toLong() == -1) {
					ret += "-";
				}
			} else {
				final String x = Klammer(factors[i], i + 1, factors.length,
						printPrec);
				if (ret.length() > 0 && !ret.equals("-")) {
					ret += "*" + x;
				} else {
					ret += x;
				}
			}
		}

		return ret;
	}

	@Override
	public String toString(final ZielEinheit ze) {
		String ret = "";
		for (int i = 0; i < factors.length; i++) {
			if (i == 0 && factors[0] instanceof CalcLong
					&& factors.length > 1
					&& (factors[0].toLong() == 1 || factors[0].toLong() == -1)) {
				if (factors[0].toLong() == -1) {
					ret += "-";
				}
			} else {
				final String x = Klammer(factors[i], i + 1, factors.length,
						ze);
				if (ret.length() > 0 && !ret.equals("-")) {
					ret += "*" + x;
				} else {
					ret += x;
				}
			}
		}

		return ret;
	}

	@Override
	public String toTex(final PrintPrecision printPrec) {
		String ret = "";
		for (int i = 0; i < factors.length; i++) {
			if (i == 0 && factors[0] instanceof CalcLong
					&& factors.length > 1
					&& (factors[0].toLong() == 1 || factors[0].toLong() == -1)) {
				if (factors[0].toLong() == -1) {
					ret += "-";
				}
			} else {
				final String x = KlammerTex(factors[i], i + 1, factors.length,
						printPrec);
				if (ret.length() > 0 && !ret.equals("-")) {
					// Same layout as the plain text output, but KlammerTex is used and factors are
					// joined with \cdot.
					ret += "\\cdot " + x;
				} else {
					ret += x;
				}
			}
		}

		return ret;
	}

	@Override
	public String toTex(final ZielEinheit ze) {
		String ret = "";
		for (int i = 0; i < factors.length; i++) {
			if (i == 0 && factors[0] instanceof CalcLong
					&& factors.length > 1
					&& (factors[0].toLong() == 1 || factors[0].toLong() == -1)) {
				if (factors[0].toLong() == -1) {
					ret += "-";
				}
			} else {
				final String x = KlammerTex(factors[i], i + 1,
						factors.length, ze);
				if (ret.length() > 0 && !ret.equals("-")) {
					ret += "\\cdot " + x;
				} else {
					ret += x;
				}
			}
		}

		return ret;
	}

	@Override
	public boolean isBruchRat() {
		// A product that uses more than one variable is rejected; otherwise every factor must
		// itself be convertible.
		if (getVars().size() > 1) {
			return false;
		}
		for (final CalcErgebnis f : factors) {
			if (!f.isBruchRat()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public BruchRat toBruchrat(final String var) throws FormelParserException {
		BruchRat ret = null;

		// Folds the factors left to right with BruchRat.mul, starting from the first factor.
		ret = factors[0].toBruchrat(var);
		for (int i = 1; i < factors.length; i++) {
			ret = ret.mul(factors[i].toBruchrat(var));
		}

		return ret;

	}

	@Override
	public void getUsedVars(final HashSet<String> vars) {
		for (final CalcErgebnis f : factors) {
			f.getUsedVars(vars);
		}

	}

	@Override
	public CalcErgebnis neg(CalcParams cp) {
		// A leading CalcNumber or CalcPhysical is negated in place, e.g. [2, x] becomes [-2, x];
		// any other leading factor gets -1 placed in front of it, e.g. [x, y] becomes [-1, x, y].
		if ((factors[0] instanceof CalcNumber)
				|| (factors[0] instanceof CalcPhysical)) {
			CalcErgebnis[] faktorenNeu = new CalcErgebnis[factors.length];
			for (int i = 1; i < factors.length; i++) {
				faktorenNeu[i] = factors[i];
			}
			faktorenNeu[0] = ((CalcNumerical) factors[0]).neg();
			CalcErgebnis ret = newSymbolProdukt(cp, faktorenNeu);
			return ret;
		} else {
			CalcErgebnis[] faktorenNeu = new CalcErgebnis[factors.length + 1];
			for (int i = 0; i < factors.length; i++) {
				faktorenNeu[i + 1] = factors[i];
			}
			faktorenNeu[0] = new CalcLong(-1);
			CalcErgebnis ret = newSymbolProdukt(cp, faktorenNeu);
			return ret;
		}
	}

	@Override
	public Vector<Vector<CalcErgebnis>> getTermList(final CalcParams cp) {
		Vector<CalcErgebnis> faktoren = new Vector<CalcErgebnis>();
		for (final CalcErgebnis f : this.factors) {
			faktoren.add(f);
		}
		return getTermList(cp, faktoren);
	}

	/**
	 * Slot 0 collects every factor's first list and slot 1 every factor's second list,
	 * concatenated in factor order.
	 */
	private Vector<Vector<CalcErgebnis>> getTermList(final CalcParams cp,
			final Vector<CalcErgebnis> faktoren) {
		Vector<Vector<CalcErgebnis>> termlist = new Vector<Vector<CalcErgebnis>>();
		termlist.add(new Vector<CalcErgebnis>());
		termlist.add(new Vector<CalcErgebnis>());
		Vector<CalcErgebnis> z = termlist.get(0);
		Vector<CalcErgebnis> n = termlist.get(1);
		for (final CalcErgebnis f : faktoren) {
			final Vector<Vector<CalcErgebnis>> tz = f.getTermList(cp);
			for (final CalcErgebnis x : tz.get(0)) {
				z.add(x);
			}
			for (final CalcErgebnis x : tz.get(1)) {
				n.add(x);
			}
		}
		return termlist;
	}

	@Override
	public CalcErgebnis optimize(final VarHash vars, CalcParams cp) {

		STerm term = new STerm(vars, cp, this);
		CalcParams cpx = term.checkMathe(vars, cp);
		// If checkMathe turned symbolic mode off, the term is rebuilt with the returned params set
		// to recursive; optimizing and converting back always use cpx.
		if (cp.symbolicMode && !cpx.symbolicMode) {
			term = new STerm(vars, cpx.setRekursiv(true), this);
		}
		term.optimize(cpx);

		return term.toCalcErgebnis(cpx);
	}

	@Override
	public CalcErgebnis insertVars(final VarHash vars, final CalcParams cp) {
		try {
			final SymbolProdukt ret = clone();
			// Each slot receives the factor with the variables from vars inserted, so the result
			// is a new product and this one is untouched.
			ret.factors = new CalcErgebnis[factors.length];
			for (int i = 0; i < factors.length; i++) {
				ret.factors[i] = factors[i].insertVars(vars, cp);
			}
			return ret;
		} catch (final CloneNotSupportedException e) {
			throw new RuntimeException("Summe kann nicht geklont werden!");
		}
	}

	@Override
	public Complex.SIGNUM sig() {

		// Only the first factor decides the sign, e.g. [-1, x] takes the sign of -1.
		return factors[0].sig();
	}

	public boolean isBruch(){
		for(final CalcErgebnis f: factors){
			// True as soon as any factor is a SymbolPotenz that reports isBruch, or a CalcRational
			// whose getN() is not 1.
			if( f instanceof SymbolPotenz && ((SymbolPotenz)f).isBruch() ){
				return true;
			}
			if( f instanceof CalcRational && ((CalcRational)f).getN() != 1){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * fact holds the partial products as lists, and the number of lists multiplies with each sum.
	 * Example: (a+b)*c first gives [[a],[b]], then c is appended, giving a*c and b*c.
	 */
	public Vector<CalcErgebnis> ausmultiplizieren(final CalcParams cp) {
		Vector<CalcErgebnis> ret = new Vector<CalcErgebnis>();
		Vector<Vector<CalcErgebnis>> fact = new Vector<Vector<CalcErgebnis>>();
		for (final CalcErgebnis f : factors) {
			// Only sums, and powers of sums with a positive CalcLong exponent, are expanded; every
			// other factor is carried along unchanged.
			if ((f instanceof SymbolPotenz
					&& ((SymbolPotenz) f).basis instanceof SymbolSumme
					&& ((SymbolPotenz) f).exponent instanceof CalcLong && ((SymbolPotenz) f).exponent
						.toLong() > 0)
					|| f instanceof SymbolSumme) {

				int n = 1;
				SymbolSumme ss;
				if (f instanceof SymbolSumme) {
					ss = (SymbolSumme) f;
				} else {
					ss = (SymbolSumme) ((SymbolPotenz) f).basis;
					// The exponent is known to be positive here; the power is expanded by
					// distributing the sum n times.
					n = (int)((SymbolPotenz) f).exponent.toLong();
				}

				for (int m = 0; m < n; m++) {
					if (fact.size() == 0) {
						for (final CalcErgebnis x : ss.terms) {
							Vector<CalcErgebnis> y = new Vector<CalcErgebnis>();
							y.add(x);
							fact.add(y);
						}
					} else {
						Vector<Vector<CalcErgebnis>> neu = new Vector<Vector<CalcErgebnis>>();
						for (Vector<CalcErgebnis> p : fact) {
							// Each term is placed in front of a copy of each existing list, so
							// (a+b)^2 gives [a,a], [b,a], [a,b], [b,b].
							for (final CalcErgebnis x : ss.terms) {
								Vector<CalcErgebnis> y = new Vector<CalcErgebnis>();
								y.add(x);
								for (final CalcErgebnis z : p) {
									y.add(z);
								}
								neu.add(y);
							}
						}
						fact = neu;
					}
				}
			} else {

				if (fact.size() == 0) {
					Vector<CalcErgebnis> x = new Vector<CalcErgebnis>();
					x.add(f);
					fact.add(x);
				} else {
					// Faktor an jedes Teilprodukt anhängen
					for (Vector<CalcErgebnis> p : fact) {
						// Appends to the existing lists in place, so a plain factor ends up in
						// every summand.
						p.add(f);
					}
				}
			}
		}
		for (Vector<CalcErgebnis> p : fact) {
			CalcErgebnis[] prod = new CalcErgebnis[p.size()];
			for (int i = 0; i < p.size(); i++) {
				prod[i] = p.get(i);
			}
			// Each combination becomes one product; the returned vector holds the summands, and no
			// sum is built here.
			CalcErgebnis produkt = newSymbolProdukt(cp, prod);
			ret.add(produkt);
		}
		return ret;
	}

	@Override
	public RechenEinheit toEinheit(final Hashtable<String, RechenEinheit> vars,
			final CalcParams cp) throws RuntimeException {
		// Starts from EINS and multiplies the unit of every factor, so a factor in m times a
		// factor in s gives m*s.
		RechenEinheit e = RechenEinheit.EINS;
		for (final CalcErgebnis f : factors) {
			RechenEinheit x = f.toEinheit(vars, cp);
			e = e.mul(x);
		}
		return e;
	}

	public boolean equals(final SymbolProdukt t) {
		// Overloads rather than overrides Object.equals and compares only the toString() output.
		return toString().equals(t.toString());
	}

	@Override
	public CalcBewertung.EQUAL_WITH_EH equals(final CalcErgebnis e,
			final CalcToleranz toleranz) {
		if (e == null) {
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		}
		if (!(e instanceof SymbolProdukt)) {
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		}
		final SymbolProdukt x = (SymbolProdukt) e;
		// A length mismatch is treated as unequal even if the values agree, because the comparison
		// below pairs factors by position.
		if (factors.length != x.factors.length) {
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		}
		if (this.equals(x)) {
			return CalcBewertung.EQUAL_WITH_EH.Equal;
		}
		// Starting from Equal, each positional result is merged with and, so x*y compared with y*x
		// checks x against y and y against x.
		CalcBewertung.EQUAL_WITH_EH ret = CalcBewertung.EQUAL_WITH_EH.Equal;
		for (int i = 0; i < factors.length; i++) {
			ret = ret.and(factors[i].equals(x.factors[i], toleranz));
		}

		return ret;
	}

	@Override
	public boolean isFloatingPoint(final VarHash vars) {
		// A single floating-point factor makes the whole product floating-point.
		for (final CalcErgebnis t : factors) {
			if (t.isFloatingPoint(vars)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsVar(String name) {
		// Becomes true as soon as any factor reports the named variable.
		for (final CalcErgebnis t : factors) {
			if (t.containsVar(name)) {
				return true;
			}
		}
		return false;
	}

}
