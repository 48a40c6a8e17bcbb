/*
 * Implements the comparison operators of the formula calculator as function nodes whose optimize
 * step can fold them into a boolean result. Each operator first optimizes its arguments and checks
 * their count. When the mode is at least NUMERIC and the arguments are numeric, it compares them
 * through the CalcNumerical helpers, passing cp.toleranz to every helper except GT and LT.
 * Otherwise "=", "==", GE and LE hand both sides to SymbolGleichung, while GT, LT and NE defer to
 * the inherited CalculateFunctionBoolsch behaviour. BETWEEN takes three arguments, accepts its
 * bounds in either order and requires all three to share a unit.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcCalcable;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.CalculateFunctionBoolsch;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolGleichung;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

import java.util.Hashtable;

public class CalculateCompareOperators
{
	/**
	 * Equality "=": numeric sides are compared within cp.toleranz, and any other pair becomes a
	 * SymbolGleichung whose own optimize result is returned whatever its type.
	 */
	public static class Gleichung extends CalculateFunctionBoolsch	//der Equals Operator "="
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			// Arguments are optimized first so that nested expressions already reduced to
			// constants can take the numeric path below.
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			// Numeric folding needs both a mode of at least NUMERIC and isNumeric on the optimized
			// arguments; if either fails, the symbolic branch runs.
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))	//numerische Optimierung
			{
				CalcNumerical x1 = (CalcNumerical)params[0];
				CalcNumerical x2 = (CalcNumerical)params[1];
				return CalcNumerical.EQ(x1, x2, cp.toleranz);
			}
			else	//symbolische Optimierung
			{
				SymbolGleichung g = new SymbolGleichung(cp, params[0], params[1]);
				CalcErgebnis ret = g.optimize(cp);
				return ret;
			}
		}
	}
	/**
	 * Same steps as Gleichung, so "==" and "=" currently give identical results in both the
	 * numeric and the symbolic case.
	 */
	public static class EQ extends CalculateFunctionBoolsch //der identity- Operator "=="
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))	//numerische Optimierung
			{
				CalcNumerical x1 = (CalcNumerical)params[0];
				CalcNumerical x2 = (CalcNumerical)params[1];
				return CalcNumerical.EQ(x1, x2, cp.toleranz);
			}
			else	//symbolische Optimierung
			{
				SymbolGleichung g = new SymbolGleichung(cp, params[0], params[1]);
				CalcErgebnis ret = g.optimize(cp);
				return ret;
			}
		}
	}
	public static class GT extends CalculateFunctionBoolsch
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))	//numerische Optimierung
			{
				CalcNumerical x1 = (CalcNumerical)params[0];
				CalcNumerical x2 = (CalcNumerical)params[1];
				// cp.toleranz is not passed here, unlike the EQ, GE, LE and NE comparisons in this
				// class.
				return CalcNumerical.GT(x1, x2);
			}
			else
			{
				// Non-numeric arguments or a lower mode get no symbolic rewrite; the inherited
				// CalculateFunctionBoolsch.optimize decides what is returned.
				return super.optimize(vars, cp);
			}
		}
	}
	public static class LT extends CalculateFunctionBoolsch
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))	//numerische Optimierung
			{
				CalcNumerical x1 = (CalcNumerical)params[0];
				CalcNumerical x2 = (CalcNumerical)params[1];
				// As in GT, this comparison receives no tolerance.
				return CalcNumerical.LT(x1, x2);
			}
			else	//symbolische Optimierung nicht möglich!
			{
				return super.optimize(vars, cp);
			}
		}
	}
	public static class GE extends CalculateFunctionBoolsch
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))	//numerische Optimierung
			{
				CalcNumerical x1 = (CalcNumerical)params[0];
				CalcNumerical x2 = (CalcNumerical)params[1];
				return CalcNumerical.GE(x1, x2, cp.toleranz);
			}
			{	//symbolische Optimierung
				SymbolGleichung g = new SymbolGleichung(cp, params[0], params[1]);
				CalcErgebnis ret = g.optimize(cp);
				// Only a decided CalcBoolean from the symbolic solver replaces the node; any other
				// symbolic result is dropped and the inherited handling is used instead.
				if (ret instanceof CalcBoolean) return ret;		//direkt umwandeln
				return super.optimize(vars, cp);						//oder Funktion belassen
			}
		}
	}
	public static class LE extends CalculateFunctionBoolsch
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))	//numerische Optimierung
			{
				CalcNumerical x1 = (CalcNumerical)params[0];
				CalcNumerical x2 = (CalcNumerical)params[1];
				return CalcNumerical.LE(x1, x2, cp.toleranz);
			}
			{	//symbolische Optimierung
				// Same fallback rule as GE: a CalcBoolean result is kept, and anything else goes
				// to the inherited optimize.
				SymbolGleichung g = new SymbolGleichung(cp, params[0], params[1]);
				CalcErgebnis ret = g.optimize(cp);
				if (ret instanceof CalcBoolean) return ret;		//direkt umwandeln
				return super.optimize(vars, cp);						//oder Funktion belassen
			}
		}
	}
	public static class NE extends CalculateFunctionBoolsch
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))	//numerische Optimierung
			{
				CalcNumerical x1 = (CalcNumerical)params[0];
				CalcNumerical x2 = (CalcNumerical)params[1];
				return CalcNumerical.NE(x1, x2, cp.toleranz);
			}
			else	//symbolische Optimierung nicht möglich oder nur schwer!
			{
				// No symbolic attempt is made for inequality; non-numeric input goes straight to
				// the inherited handling.
				return super.optimize(vars, cp);						//oder Funktion belassen
			}
		}
	}
	/**
	 * Range test BETWEEN(e1, e2, e3), true when the middle value e2 lies between e1 and e3 with
	 * both bounds included, using LE with cp.toleranz.
	 */
	public static class BETWEEN extends CalculateFunction
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 3) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))	//numerische Optimierung
			{
				CalcNumerical e1 = (CalcNumerical)params[0];
				CalcNumerical e2 = (CalcNumerical)params[1];
				CalcNumerical e3 = (CalcNumerical)params[2];
				// The bound order is detected first, so reversed bounds work: for BETWEEN(5, 3,
				// 1), LE(5, 1) is false, the else branch tests 1 <= 3 and 3 <= 5, and the result
				// is true.
				if (CalcNumerical.LE(e1, e3, cp.toleranz).toBoolean())
					return new CalcBoolean(CalcNumerical.LE(e1, e2, cp.toleranz).toBoolean() && CalcNumerical.LE(e2, e3, cp.toleranz).toBoolean());
				else
					return new CalcBoolean(CalcNumerical.LE(e3, e2, cp.toleranz).toBoolean() && CalcNumerical.LE(e2, e1, cp.toleranz).toBoolean());
			}
			// Without numeric folding, the node is rebuilt from its optimized arguments.
			return toCalcErgebnis(params);
		}
		/**
		 * Checks units on the stored arguments: the first must equal the second and the second
		 * must equal the third, which makes all three equal, and the result unit is then BOOLSCH.
		 */
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException
			{
				if (arguments.size() != 3) throw new RuntimeException("Die Funktione between muss 3 Parameter haben!!");
				if (((CalcCalcable)arguments.get(0)).toEinheit(vars, cp).equals(((CalcCalcable)arguments.get(1)).toEinheit(vars, cp)))
					if((((CalcCalcable)arguments.get(1)).toEinheit(vars, cp).equals(((CalcCalcable)arguments.get(2)).toEinheit(vars, cp))))
						//alles in Ordnung
						return RechenEinheit.BOOLSCH;
				// Reached when either equality test fails, so a unit mismatch throws instead of
				// returning a unit.
				throw new RuntimeException("Eine Boolsche Funktion muss als Parameter gleich Einheiten haben!!");
			}
	}
}
