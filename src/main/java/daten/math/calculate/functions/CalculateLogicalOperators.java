/*
 * Provides the logical operators as function nodes that fold to constants during optimize. Each
 * one optimizes its arguments and enforces the argument count. It evaluates them only when the
 * mode is at least NUMERIC and the arguments are numeric; otherwise toCalcErgebnis rebuilds the
 * node. NOT accepts integers or booleans, whereas LAND, LOR and LNOT accept only CalcBoolean
 * operands and throw FormelParserException for any other numeric type.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

public class CalculateLogicalOperators
{
	/**
	 * Negation with two meanings: on a CalcLong it flips every bit, so NOT 5 gives -6 in two's
	 * complement, and on a CalcBoolean it inverts the value.
	 */
	public static class NOT extends Calculate.CalculateFunctionEins
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			// The two bounds together reject anything but exactly one argument.
			if ((params.length < 1)||(params.length > 1)) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))
			{
				if (params[0] instanceof CalcLong) return new CalcLong(~params[0].toLong());
				if (params[0] instanceof CalcBoolean) return new CalcBoolean(!params[0].toBoolean());
				// Any other numeric argument type is rejected here rather than left as an
				// unevaluated node.
				throw new FormelParserException(this, "falscher Datentyp für NOT");
			}
			return toCalcErgebnis(params);
		}
	}
	public static class LAND extends Calculate.CalculateFunctionB
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))
			{
				// Integer operands are not accepted, so two CalcLong operands end in the exception
				// below.
				if ((params[0] instanceof CalcBoolean) && (params[1] instanceof CalcBoolean))
				{
					boolean x1 = params[0].toBoolean();
					boolean x2 = params[1].toBoolean();
					boolean z = x1 && x2;
					return new CalcBoolean(z);
				}
				else
				{
					throw new FormelParserException(this, "falscher Datentyp für logische Verknüpfung");
				}
			}
			return toCalcErgebnis(params);
		}
	}
	public static class LOR extends Calculate.CalculateFunctionB
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))
			{
				// Same type rule as LAND: both operands must already be booleans.
				if ((params[0] instanceof CalcBoolean) && (params[1] instanceof CalcBoolean))
				{
					boolean x1 = params[0].toBoolean();
					boolean x2 = params[1].toBoolean();
					boolean z = x1 || x2;
					return new CalcBoolean(z);
				}
				throw new FormelParserException(this, "falscher Datentyp für logische Verknüpfung");
			}
			return toCalcErgebnis(params);
		}
	}
	public static class LNOT extends Calculate.CalculateFunctionB
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl");
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))
			{
				// Unlike NOT, a CalcLong operand is rejected here, so LNOT only negates booleans.
				if ((params[0] instanceof CalcBoolean))
				{
					boolean x1 = params[0].toBoolean();
					return new CalcBoolean(!x1);
				}
				throw new FormelParserException(this, "falscher Datentyp für logische Verknüpfung");
			}
			return toCalcErgebnis(params);
		}
	}
}
