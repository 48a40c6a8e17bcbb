/*
 * Wraps one expression in explicit parentheses. Printing, TeX output and variable substitution
 * keep the bracket, while optimize keeps it only when the optimize mode is NONE. equals,
 * toEinheit, isBruchRat and the variable queries pass straight through to the inner expression.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;

import java.util.HashSet;
import java.util.Hashtable;

public class SymbolKlammer extends CalcSymbol
{
	private CalcErgebnis param;

	public SymbolKlammer(CalcErgebnis param)
	{
		this.param=param;
	}

	@Override
	public boolean isBruchRat()
	{
		return param.isBruchRat();
	}
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException
	{
		return this.param.toEinheit(vars, cp);
	}
	@Override
	public String toString(PrintPrecision printPrec)
	{
		return "("+this.param.toString(printPrec)+")";
	}
	@Override
	public String toString(ZielEinheit ze)
	{
		return "("+this.param.toString(ze)+")";
	}
	@Override
	public String toTex(PrintPrecision printPrec)
	{
		return "\\left( "+this.param.toTex(printPrec)+"\\right) ";
	}

	@Override
	public String toTex(ZielEinheit zielEinheit)
	{
		return "\\left( "+this.param.toTex(zielEinheit)+"\\right) ";
	}

	@Override
	public CalcErgebnis entferneEinheit(VarHash vars, CalcParams cp)
	{
		return new SymbolKlammer(this.param.entferneEinheit(vars, cp));
	}
	@Override
	public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s, CalcToleranz toleranz)
	{
		// Compares the inner expression with s directly, so a bracketed expression and the same
		// expression without brackets can compare as Equal.
		return this.param.equals(s, toleranz);
	}
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp)
	{
		CalcErgebnis ret=this.param.optimize(vars, cp);
		// In every optimize mode other than NONE the parentheses are dropped and the optimized
		// inner expression is returned bare.
		if (cp.optmode==ZielEinheit.OPTMODE.NONE)
			return new SymbolKlammer(ret);
		return ret;
	}
	@Override
	public CalcErgebnis insertVars(VarHash vars, CalcParams cp)
	{
		// Unlike optimize, substitution always keeps the bracket around the result.
		CalcErgebnis ret=this.param.insertVars(vars, cp);
		return new SymbolKlammer(ret);
	}
	public CalcErgebnis getParam()
	{
		return this.param;
	}
	@Override
	public int getPriority()
	{
		// A fixed value that does not depend on the contents, the same one SymbolKonstante
		// returns.
		return 10000;
	}
	@Override
	public void getUsedVars(HashSet<String> vars)
	{
		this.param.getUsedVars(vars);
	}
	@Override
	public boolean isFloatingPoint(VarHash vars)
	{
		if (this.param.isFloatingPoint(vars))
			return true;
		return false;
	}
	@Override
	public boolean containsVar(String name)
	{
		if (this.param.containsVar(name))
			return true;
		return false;
	}
}
