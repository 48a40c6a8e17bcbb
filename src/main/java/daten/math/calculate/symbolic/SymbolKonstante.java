/*
 * Stands for a named physical constant, written with a leading "%". The constructor looks up the
 * numeric value in the physics constant table, and that value is used for units, unit removal,
 * rational conversion, comparison with other kinds of expression, and optimization once a numeric
 * mode is in use. getUsedVars and insertVars leave the constant alone.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

import java.util.HashSet;
import java.util.Hashtable;

public class SymbolKonstante extends SymbolVariable
{
	/**
	 * Numeric value found in the physics constant table; final, so it stays bound to the value
	 * found at construction.
	 */
	public final CalcNumerical wert;

	public SymbolKonstante(String name)
	{
		super(name);
		// Throws a RuntimeException when the name is not in the physics constant table, so every
		// object that exists has a value.
		VarHash constants=Calculate.getConstants(Calculate.CONST.PHYSIC);
		if (constants.containsKey(name))
			this.wert=(CalcNumerical)constants.getErgebnis(name);
		else
			throw new RuntimeException("Die Konstante %"+name+" ist nicht definiert!");
	}

	@Override
	public String toString()
	{
		return "%"+this.name;
	}
	@Override
	public String toString(PrintPrecision printPrec)
	{
		return "%"+this.name;
	}
	@Override
	public void getUsedVars(HashSet<String> vars)
	{
	}
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp)
	{
		// The numeric value replaces the symbol only from NUMERIC mode on and outside symbolic
		// mode; otherwise the named constant is kept.
		if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && !cp.symbolicMode)
			return wert;
		return this;
	}
	@Override
	public CalcErgebnis insertVars(VarHash vars, CalcParams cp)
	{
		// Returns itself whatever the table holds, so a variable with the same name never replaces
		// the constant.
		return this;
	}
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException
	{
		return this.wert.getRechenEinheit();
	}
	@Override
	public CalcErgebnis entferneEinheit(VarHash vars, CalcParams cp)
	{
		// The result is the constant's value without its unit, not a symbol any more.
		return wert.entferneEinheit(vars, cp);
	}
	@Override
	public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s, CalcToleranz toleranz)
	{
		if (s==null)
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		// A different kind of expression is compared with the numeric value; two constants are
		// Equal exactly when their names match.
		if (!(s instanceof SymbolKonstante))
			return wert.equals(s, toleranz);
		SymbolKonstante x=(SymbolKonstante)s;
		if (!this.name.equals(x.name))
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		return CalcBewertung.EQUAL_WITH_EH.Equal;
	}
	@Override
	public boolean isBruchRat()
	{
		return true;
	}
	@Override
	public BruchRat toBruchrat(String varName) throws FormelParserException
	{
		// Only a real value (isDouble) can be converted; any other value throws a
		// RuntimeException.
		if (wert.isDouble())
			return new BruchRat(varName, wert.toDouble());
		throw new RuntimeException("Die Konstante %"+this.name+" ist komplex und kann deshalb nicht in einen rationalen Bruch gewandelt werden!");
	}
	@Override
	public int getPriority()
	{
		return 10000;
	}
	@Override
	public boolean isFloatingPoint(VarHash vars)
	{
		return false;
	}
}
