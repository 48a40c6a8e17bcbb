/*
 * Stores an operator symbol with its priority and associativity, and decides whether an operand
 * must be put in parentheses when the expression is printed as plain text or TeX. The overloads
 * for a print precision and for a target unit follow the same rule and differ only in how the
 * operand is rendered.
 */
package daten.math.calculate.symbolic;

import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcSymbol;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Operator;

abstract public class SymbolOperator extends CalcSymbol
{

	final public String operator;
	/**
	 * A higher value binds tighter: an operand whose priority is above this one is printed without
	 * parentheses.
	 */
	final protected int priority;
	final protected Operator.ASSOZIATIV assoziativ;

	public SymbolOperator(String operator, int priority, Operator.ASSOZIATIV assoziativ)
	{
		this.operator = operator;
		this.priority = priority;
		this.assoziativ = assoziativ;
	}

	// true, wenn der Operand p an Position paramCount von paramAnz geklammert werden muss
	private boolean setKlammer(CalcErgebnis p, int paramCount, int paramAnz, PrintPrecision printPrec)
	{
		// Lower-priority operands always get parentheses and higher ones never do. Only at equal
		// priority do the associativity and the operand's 1-based position paramCount among
		// paramAnz decide. With LINKS, position 2 of 2 gives true and position 1 gives false.
		if (p.getPriority() > getPriority())
			return false;
		else if (p.getPriority() == getPriority())
		{
			// LINKS brackets every operand but the first, RECHTS every operand but the last, and
			// the two ...ASSOZIATIV values bracket none. Any other value falls through to true.
			switch (assoziativ)
			{
				case LINKS:
					if (paramCount > 1)
						return true;
					else
						return false;
				case LINKSASSOZIATIV:
					return false;
				case RECHTS:
					if (paramCount < paramAnz)
						return true;
					else
						return false;
				case RECHTSASSOZIATIV:
					return false;
			}
			return true;
		}
		else
			return true;
	}

	protected String Klammer(CalcErgebnis p, int paramCount, int paramAnz, PrintPrecision printPrec)
	{
		if (setKlammer(p, paramCount, paramAnz, printPrec))
			return "(" + p.toString(printPrec) + ")";
		else
			return p.toString(printPrec);
	}

	protected String KlammerTex(CalcErgebnis p, int paramCount, int paramAnz, PrintPrecision printPrec)
	{
		if (setKlammer(p, paramCount, paramAnz, printPrec))
			return "\\left( " + p.toTex(printPrec) + "\\right) ";
		else
			return p.toTex(printPrec);
	}

	/**
	 * Same decision as the PrintPrecision overload, so the ZielEinheit forms of Klammer and
	 * KlammerTex bracket exactly the same operands.
	 */
	private boolean setKlammer(CalcErgebnis p, int paramCount, int paramAnz, ZielEinheit ze)
	{
		if (p.getPriority() > getPriority())
			return false;
		else if (p.getPriority() == getPriority())
		{
			switch (assoziativ)
			{
				case LINKS:
					if (paramCount > 1)
						return true;
					else
						return false;
				case LINKSASSOZIATIV:
					return false;
				case RECHTS:
					if (paramCount < paramAnz)
						return true;
					else
						return false;
				case RECHTSASSOZIATIV:
					return false;
			}
			return true;
		}
		else
			return true;
	}

	protected String Klammer(CalcErgebnis p, int paramCount, int paramAnz, ZielEinheit ze)
	{
		if (setKlammer(p, paramCount, paramAnz, ze))
			return "(" + p.toString(ze) + ")";
		else
			return p.toString(ze);
	}

	protected String KlammerTex(CalcErgebnis p, int paramCount, int paramAnz, ZielEinheit ze)
	{
		if (setKlammer(p, paramCount, paramAnz, ze))
			return "\\left( " + p.toTex(ze) + "\\right) ";
		else
			return p.toTex(ze);
	}

	@Override
	public boolean isBruchRat()
	{
		return false;
	}

	@Override
	public int getPriority()
	{
		return priority;
	}
}
