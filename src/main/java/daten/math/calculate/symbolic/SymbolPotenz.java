/*
 * Represents a power basis^exponent as an expression node and covers printing, unit propagation,
 * conversion to a rational function of one variable, and simplification. The constructors take the
 * priority and associativity from the parser's "^" element. They also detect Euler's number as a
 * basis, store it as CalcDouble(Math.E) and set isExp, so the node prints as e and simplifies to
 * an exp function. optimize first simplifies the operands, then rewrites nested powers, roots and
 * products, evaluates numeric cases, and turns fractional exponents into SymbolWurzel or
 * SymbolBruch nodes, depending on the optimisation level and the showpotenz setting.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.Rational;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;
import daten.math.parser.Operator;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class SymbolPotenz extends SymbolOperator
{

	protected CalcErgebnis basis;
	protected CalcErgebnis exponent;
	/**
	 * Set only when the basis was recognised as e; it switches output to e and makes optimize
	 * return an exp function.
	 */
	protected boolean isExp;

	@Override
	public SymbolPotenz clone() throws CloneNotSupportedException
	{
		SymbolPotenz ret = (SymbolPotenz) super.clone();
		// Both operands are replaced by their clones, so a copy changed by insertVars does not
		// touch the operands held by this node.
		ret.basis = basis.clone();
		ret.exponent = exponent.clone();
		return ret;
	}

	public SymbolPotenz(CalcParams cp, CalcErgebnis basis, CalcErgebnis exponent)
	{
		super("^", ((Operator) cp.parser.getElement("^")).getInfixPriority(), ((Operator) cp.parser.getElement("^")).getAssoziativ());

		this.basis = basis;
		this.exponent = exponent;
		// Three forms count as e: a CalcDouble exactly equal to Math.E, a positive real
		// CalcComplex equal to Math.E, and a SymbolKonstante named "e". The last two are replaced
		// by CalcDouble(Math.E), so that later code only has to handle one form.
		if (this.basis instanceof CalcDouble && ((CalcDouble) basis).toDouble() == Math.E)
		{
			isExp = true;
		}
		else if (this.basis instanceof CalcComplex)
		{
			Complex c = basis.toComplex();
			if (c.isposreal() && c.getReal() == Math.E)
			{
				this.basis = new CalcDouble(Math.E);
				isExp = true;
			}
		}
		else if (this.basis instanceof SymbolKonstante && ((SymbolKonstante) this.basis).getName().equals("e"))
		{
			this.basis = new CalcDouble(Math.E);
			isExp = true;
		}
	}

	@Override
	public CalcErgebnis insertVars(VarHash vars, CalcParams cp)
	{
		try
		{
			// The clone keeps isExp, because the constructor's e detection is not run again here.
			SymbolPotenz ret = this.clone();
			ret.basis = basis.insertVars(vars, cp);
			ret.exponent = exponent.insertVars(vars, cp);
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
		}
		throw new RuntimeException("Summe kann nicht geklont werden!");
	}

	/**
	 * Builds e^exponent directly, skipping the detection in the public constructor; reached
	 * through newExp.
	 */
	private SymbolPotenz(CalcParams cp, CalcErgebnis exponent)
	{
		super("^", ((Operator) cp.parser.getElement("^")).getInfixPriority(), ((Operator) cp.parser.getElement("^")).getAssoziativ());
		this.basis = new CalcDouble(Math.E);
		isExp = true;
		this.exponent = exponent;
	}

	public static SymbolPotenz newExp(CalcParams cp, CalcErgebnis exponent)
	{
		return new SymbolPotenz(cp, exponent);
	}

	@Override
	public SymbolPotenz entferneEinheit(VarHash vars, CalcParams cp)
	{
		CalcErgebnis basis = this.basis.entferneEinheit(vars, cp);
		CalcErgebnis exponent = this.exponent.entferneEinheit(vars, cp);
		// Goes through the public constructor, so isExp is detected again from the basis once
		// units are removed.
		SymbolPotenz ret = new SymbolPotenz(cp, basis, exponent);
		return ret;
	}

	@Override
	public String toString(PrintPrecision printPrec)
	{
		String b = "";
		// Basis is operand 1 of 2 and exponent is operand 2 of 2 for the parenthesis rule. An
		// exponent that prints as "1" is dropped, so x with exponent 1 prints as just x.
		if (isExp)
			b = "%e";
		else
			b = Klammer(basis, 1, 2, printPrec);
		String e = Klammer(exponent, 2, 2, printPrec);
		if (e.equals("1"))
			return b;
		else
			return b + "^" + e;
	}

	@Override
	public String toString(ZielEinheit ze)
	{
		String b = "";
		if (isExp)
			b = "%e";
		else
			b = Klammer(basis, 1, 2, ze);
		String e = Klammer(exponent, 2, 2, ze);
		if (e.equals("1"))
			return b;
		else
			return b + "^" + e;
	}

	@Override
	public String toTex(PrintPrecision printPrec)
	{
		String b = "";
		if (isExp)
			b = "e";
		else
			b = KlammerTex(basis, 1, 2, printPrec);
		// The exponent is wrapped in TeX braces but still goes through KlammerTex, so it can get
		// \left( \right) inside the braces.
		String e = KlammerTex(exponent, 2, 2, printPrec);
		if (e.equals("1"))
			return b;
		else
			return b + "^{" + e + "}";
	}

	@Override
	public String toTex(ZielEinheit ze)
	{
		String b = "";
		if (isExp)
			b = "e";
		else
			b = KlammerTex(basis, 1, 2, ze);
		String e = KlammerTex(exponent, 2, 2, ze);
		if (e.equals("1"))
			return b;
		else
			return b + "^{" + e + "}";
	}

	@Override
	public boolean isBruchRat()
	{
		// True for a rational-function basis raised to a CalcLong, or when both operands are
		// numerical doubles and the exponent has no unit.
		if (basis.isBruchRat() && exponent instanceof CalcLong)
			return true;
		else if (basis instanceof CalcNumerical && exponent instanceof CalcNumerical)
		{
			CalcNumerical b = (CalcNumerical) basis;
			CalcNumerical e = (CalcNumerical) exponent;
			if (b.isDouble() && e.isDouble() && !e.hatEinheit())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public BruchRat toBruchrat(String var) throws FormelParserException
	{
		// A numeric constant power gives a constant. Otherwise it needs exactly one variable, and
		// it must be named var, else a RuntimeException is thrown.
		Vector<String> vars = getVars();
		// The constant case needs no variables and two numerical operands, and gives Math.pow as a
		// numerator over 1. With no variables and any other operands, execution reaches the final
		// throw.
		if (vars.size() == 0 && basis instanceof CalcNumerical && exponent instanceof CalcNumerical)
			return new BruchRat(new Polynom(var, Math.pow(basis.toDouble(), exponent.toDouble())), new Polynom(var, 1.0));
		if (vars.size() == 1)
		{
			if (vars.get(0).equals(var) == false)
				throw new RuntimeException("SymbolPotenz: Polynom kann nicht erstellt werden, da der Variablenname falsch ist!");
			int e = 0;
			// The exponent must be a whole number: a CalcLong, a unitless double with an integral
			// value, or a unitless complex with a real, integral value. Every other form throws.
			if (exponent instanceof CalcLong)
				e = (int) exponent.toLong();
			else if (exponent instanceof CalcNumerical && ((CalcNumerical) exponent).isDouble() && ((CalcNumerical) exponent).isEinheitenlos())
			{
				CalcDouble d = new CalcDouble(exponent.toDouble());
				if (d.isLong())
					e = (int) d.toLong();
				else
					throw new RuntimeException("SymbolPotenz: Potenz ist keine Ganzzahl!!");
			}
			else if (exponent instanceof CalcNumerical && (exponent instanceof CalcComplex || exponent instanceof CalcComplexEinheit)
					&& ((CalcNumerical) exponent).isEinheitenlos())
			{
				Complex c = exponent.toComplex();
				if (c.isreal() && (new CalcDouble(c.getReal())).isLong())
				{
					e = (int) ((new CalcDouble(c.getReal())).toLong());
				}
				else
					throw new RuntimeException("SymbolPotenz: Potenz ist keine Ganzzahl!!");
			}
			else
				throw new RuntimeException("SymbolPotenz: Potenz ist keine Ganzzahl!!");

			// Exponent 0 gives the constant 1/1 before the basis is even looked at.
			if (e == 0)
				return new BruchRat(new Polynom(var, 1.0), new Polynom(var, 1.0));
			if (basis instanceof SymbolVariable)
			{
				SymbolVariable b = (SymbolVariable) basis;
				if (b.toString().equals(var))
				{
					// A negative power of var goes to the denominator with its sign flipped. For
					// x^-3, e is -3 and the denominator receives 3.
					if (e < 0)
					{
						return new BruchRat(new Polynom(var, 1.0), new Polynom(var, 1.0, -e));
					}
					BruchRat ret = new BruchRat(new Polynom(var, 1.0, e), new Polynom(var, 1.0));
					return ret;
				}
			}
			// Any other basis is first turned into a rational function and then raised to the
			// integer power e.
			BruchRat b = basis.toBruchrat(var);
			return b.pot(e);
		}
		throw new RuntimeException("SymbolPotenz: Polynom kann nicht erstellt werden, da zu viele Variablen oder keine enthalten sind!");
	}

	public boolean equals(SymbolPotenz t)
	{
		// Relies only on getCompareString, so two powers with the same compare string count as
		// equal.
		return getCompareString().equals(t.getCompareString());
	}

	@Override
	public void getUsedVars(HashSet<String> varlist)
	{
		basis.getUsedVars(varlist);
		exponent.getUsedVars(varlist);
	}

	@Override
	public CalcErgebnis neg(CalcParams cp)
	{
		// Builds (-1)*this and optimizes only the top level, because setRekursiv(false) keeps the
		// operands from being simplified again.
		CalcErgebnis ret = new SymbolProdukt(cp, new CalcLong(-1), this);
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	@Override
	public CalcErgebnis inv(CalcParams cp)
	{
		// Keeps the basis and negates the exponent, so x^2 becomes x^(-2) before the non-recursive
		// optimize.
		CalcErgebnis ret = new SymbolPotenz(cp, basis, exponent.neg(cp));
		ret = ret.optimize(cp.setRekursiv(false));
		return ret;
	}

	@Override
	public Complex.SIGNUM sig()
	{
		return Complex.SIGNUM.POS;
	}

	public boolean isBruch()
	{
		return exponent.isNegativ();
	}

	@Override
	public boolean isEins()
	{
		// Only the exponent is checked: any basis with a zero exponent counts as one.
		if (exponent.isNull())
			return true;
		return false;
	}

	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp)
	{

		// Works on local copies, so this node's fields never change. numMathe starts from the
		// symbolic mode and is cleared when floating-point operands appear.
		CalcErgebnis basis = this.basis;
		CalcErgebnis exponent = this.exponent;
		boolean numMathe = cp.symbolicMode;

		if (cp.rekursiv)
		{
			basis = basis.optimize(vars, cp);
			exponent = exponent.optimize(vars, cp);
		}

		if (basis instanceof CalcNumerical)
			basis = ((CalcNumerical) basis).optimize(cp);

		if (exponent instanceof CalcNumerical)
			exponent = ((CalcNumerical) exponent).optimize(cp);

		//check numerische Mathematik
		if (!isExp && (basis instanceof CalcDouble || basis instanceof CalcDoubleEinheit
				|| basis instanceof CalcComplex || basis instanceof CalcComplexEinheit)
		)
			numMathe = false;
		if (exponent instanceof CalcDouble || exponent instanceof CalcDoubleEinheit
				|| exponent instanceof CalcComplex || exponent instanceof CalcComplexEinheit)
			numMathe = false;

		// (x^a)^b becomes x^(a*b). For example, (x^2)^3 becomes x with exponent product 2·3.
		if (basis instanceof SymbolPotenz && cp.optmode.ge(ZielEinheit.OPTMODE.ORDER))
		{
			exponent = newSymbolProdukt(cp, ((SymbolPotenz) basis).exponent, exponent);
			basis = ((SymbolPotenz) basis).basis;
		}

		// A root of index n with radicand r becomes r raised to (inverse of n)·exponent.
		if (basis instanceof SymbolWurzel && cp.optmode.ge(ZielEinheit.OPTMODE.SYMBOLIC))
		{
			exponent = newSymbolProdukt(cp, ((SymbolWurzel) basis).exponent.inv(cp), exponent);
			basis = ((SymbolWurzel) basis).radikant;
		}

		// (a*b)^e is spread into a^e * b^e and returned at once, without further simplifying the
		// new product.
		if (basis instanceof SymbolProdukt && cp.optmode.ge(ZielEinheit.OPTMODE.SYMBOLIC))
		{
			SymbolProdukt b = (SymbolProdukt) basis;
			CalcErgebnis[] faktors = new CalcErgebnis[b.factors.length];
			for (int i = 0; i < b.factors.length; i++)
			{
				faktors[i] = newSymbolPotenz(cp, b.factors[i], exponent);
			}
			CalcErgebnis ret = new SymbolProdukt(cp, faktors);
			return ret;
		}

		//erzwingde numerische Mathematik mit Options
		if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && cp.symbolicMode == true && numMathe == false)
		{
			cp = cp.setSymbolicMode(false);
			basis = basis.optimize(cp.setRekursiv(true));
			exponent = exponent.optimize(cp.setRekursiv(true));
		}

		// Two CalcLong operands, or two numerical operands when numeric evaluation is allowed, are
		// computed directly by pow.
		if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) &&
				((basis instanceof CalcLong && exponent instanceof CalcLong)
				|| (basis instanceof CalcNumerical && exponent instanceof CalcNumerical && numMathe == false)
		))
		{
			CalcNumerical b = (CalcNumerical) basis;
			CalcNumerical e = (CalcNumerical) exponent;
			CalcErgebnis ret = b.pow(cp, e);
			return ret;
		}
		else if (basis instanceof CalcLong && exponent instanceof CalcRational && cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))
		{
			long b = basis.toLong();
			long z = ((CalcRational) exponent).getZ();
			long n = ((CalcRational) exponent).getN();
			boolean negB = false;
			boolean negZ = false;
			if (b < 0)
			{
				negB = true;
				b = -b;
			}
			if (z < 0)
			{
				negZ = true;
				z = -z;
			}
			long p = (long) (Math.pow(b, Math.abs(exponent.toDouble())) + 1e-8);
			if (p != 0 && CalcLong.pow(b, z) == CalcLong.pow(p, n) && ((negB && z % 2 == 0) || !negB))
			{
				if (negZ)
					return new CalcRational(1l, p);
				return new CalcLong(p);
			}
		}

		CalcErgebnis ret;

		if (exponent instanceof CalcLong && exponent.isEins() && cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))
		{
			ret = basis;
		}
		else
		{
			if (cp.optmode.ge(ZielEinheit.OPTMODE.SYMBOLIC))
			{

				// In SYMBOLIC mode a CalcLong basis of 1 returns 1 for any exponent.
				if (basis instanceof CalcLong && basis.isEins())
				{
					return basis;
				}

				if (cp.showpotenz != CalcParams.SHOWPOTENZ.POW)
				{
					// A rational exponent z/n becomes a root unless showpotenz is POW. 1/2 gives a
					// square root, 1/n an n-th root, and 3/4 gives the 4th root of basis^3. With n
					// 1 only the integer power remains.
					if (exponent instanceof CalcRational)
					{
						long z = ((CalcRational) exponent).getZ();
						long n = ((CalcRational) exponent).getN();
						if (n == 1 && z == 1)
						{
							return basis;
						}
						else if (n == 1)
						{
							return new SymbolPotenz(cp, basis, new CalcLong(z));
						}
						else if (z == 1)
						{
							if (n == 2)
								return new SymbolWurzel(cp, basis);
							else
								return new SymbolWurzel(cp, basis, new CalcLong(n));
						}
						else
						{
							return new SymbolWurzel(cp, new SymbolPotenz(cp, basis, new CalcLong(z)), new CalcLong(n));
						}
					}
					else if (exponent instanceof SymbolBruch)
					{
						// Index 0 holds the numerator factors Z and index 1 the denominator
						// factors. Only a single denominator factor is handled. A denominator that
						// is a CalcLong below 1, or that is neither a CalcLong nor a
						// SymbolVariable, falls through to the generic power below.
						Vector<Vector<CalcErgebnis>> TL = exponent.getTermList(cp);
						if (TL.get(1).size() == 1)
						{
							CalcErgebnis N = TL.get(1).get(0);
							CalcErgebnis[] Z = new CalcErgebnis[TL.get(0).size()];
							for (int i = 0; i < TL.get(0).size(); i++)
								Z[i] = TL.get(0).get(i);
							if (Z.length == 1 && Z[0] instanceof CalcLong && Z[0].toLong() == 1)
							{
								if (N instanceof CalcLong && N.toLong() == 2)
									return new SymbolWurzel(cp, basis);
								else if (N instanceof CalcLong && N.toLong() == 1)
									return basis;
								else if (N instanceof CalcLong && N.toLong() > 2)
									return new SymbolWurzel(cp, basis, N);
								else if (N instanceof SymbolVariable)
									return new SymbolWurzel(cp, basis, N);
							}
							else if (Z.length == 1 && Z[0] instanceof CalcLong && Z[0].toLong() == -1)
							{
								if (N instanceof CalcLong && N.toLong() == 2)
									return new SymbolBruch(cp, new CalcLong(1), new SymbolWurzel(cp, basis));
								else if (N instanceof CalcLong && N.toLong() == 1)
									return new SymbolBruch(cp, new CalcLong(1), basis);
								else if (N instanceof CalcLong && N.toLong() > 2)
									return new SymbolBruch(cp, new CalcLong(1), new SymbolWurzel(cp, basis, N));
								else if (N instanceof SymbolVariable)
									return new SymbolBruch(cp, new CalcLong(1), new SymbolWurzel(cp, basis, N));
							}
							else if (Z.length == 1 && Z[0] instanceof CalcLong && Z[0].toLong() == 0)
							{
								return new CalcLong(1);
							}
							else
							{
								if (N instanceof CalcLong && N.toLong() == 2)
									return new SymbolWurzel(cp, new SymbolPotenz(cp, basis, newSymbolProdukt(cp, Z)));
								else if (N instanceof CalcLong && N.toLong() == 1)
									return new SymbolPotenz(cp, basis, newSymbolProdukt(cp, Z));
								else if (N instanceof CalcLong && N.toLong() > 2)
									return new SymbolWurzel(cp, new SymbolPotenz(cp, basis, newSymbolProdukt(cp, Z)), N);
								else if (N instanceof SymbolVariable)
									return new SymbolWurzel(cp, new SymbolPotenz(cp, basis, newSymbolProdukt(cp, Z)), N);
							}
						}
					}
				}

				// Exponent -1 becomes 1/basis in SYMBOLIC mode even when showpotenz is POW.
				if (exponent instanceof CalcLong && ((CalcLong) exponent).toLong() == -1)
				{
					return new SymbolBruch(cp, new CalcLong(1), basis);
				}
			}

			// The result is rebuilt through the constructor, so e is detected again for the
			// non-exp case.
			if (isExp)
				ret = new SymbolFunction("exp", exponent);
			else
				ret = new SymbolPotenz(cp, basis, exponent);
		}
		return ret;
	}

	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException
	{
		final RechenEinheit x;
		RechenEinheit bE = basis.toEinheit(vars, cp);
		RechenEinheit eE = exponent.toEinheit(vars, cp);
		// An integer or rational exponent raises the basis unit, so m with exponent 2 gives
		// pot(2). Any other exponent is only allowed when both basis and exponent are unitless,
		// and then gives EINS. The exponent's unit is computed first in every case.
		if (exponent instanceof CalcLong)
			x = bE.pot((int) ((CalcLong) exponent).toLong());
		else if (exponent instanceof CalcRational)
		{
			CalcRational r = (CalcRational) exponent;
			x = bE.pot(new Rational(r.getZ(), r.getN()));
		}
		else if (bE.equals(RechenEinheit.EINS) && eE.equals(RechenEinheit.EINS))
			x = RechenEinheit.EINS;
		else
			throw new RuntimeException("Potenz von Einheiten nicht berechenbar!!");
		return x;
	}

	@Override
	public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s, CalcToleranz toleranz)
	{
		if (s == null)
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		if (!(s instanceof SymbolPotenz))
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		SymbolPotenz x = (SymbolPotenz) s;
		// Structural comparison: both the basis and the exponent must be Equal within the
		// tolerance, so different forms of the same value count as NotEqual.
		if (basis.equals(x.basis, toleranz) == CalcBewertung.EQUAL_WITH_EH.Equal && exponent.equals(x.exponent, toleranz) == CalcBewertung.EQUAL_WITH_EH.Equal)
			return CalcBewertung.EQUAL_WITH_EH.Equal;
		return CalcBewertung.EQUAL_WITH_EH.NotEqual;
	}

	@Override
	public boolean isFloatingPoint(VarHash vars)
	{
		// When isExp is set, the basis, stored as a CalcDouble, does not count, so only the
		// exponent decides.
		if (!isExp && basis.isFloatingPoint(vars))
			return true;
		if (exponent.isFloatingPoint(vars))
			return true;
		return false;
	}

	@Override
	public boolean containsVar(String name)
	{
		if (basis.containsVar(name))
			return true;
		if (exponent.containsVar(name))
			return true;
		return false;
	}
}
