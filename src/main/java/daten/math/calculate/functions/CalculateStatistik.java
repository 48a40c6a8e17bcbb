/*
 * Computes factorials and binomial coefficients exactly with BigInteger when the optimize step can
 * evaluate them numerically. Both functions accept only CalcLong arguments and share the private
 * Factorial helper, which multiplies 1 through x. They throw RuntimeException for negative values
 * and for values of one billion or more. With a lower mode or non-numeric arguments,
 * toCalcErgebnis keeps the node instead.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

import java.math.BigInteger;

public class CalculateStatistik
{
	/**
	 * Product 1*2*...*x; for x of 0 or less the loop body never runs and ONE is returned.
	 */
	private static BigInteger Factorial(int x)
	{
		BigInteger ret = BigInteger.ONE;
		for(int i=1; i <= x; i++)
			ret = ret.multiply(BigInteger.valueOf(i));
		return ret;
	}
	public static class Factorial extends Calculate.CalculateFunctionEins
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))
			{
				if ((params.length == 1)&&(params[0] instanceof CalcLong))
				{
					CalcLong p = (CalcLong)params[0];
					BigInteger x = p.toBigInteger();
					if (x.signum() == -1) throw new RuntimeException("Die Fakultät muss einen positiven Parameter oder 0 als Parameter haben!");
					// Zero is answered directly with CalcLong.EINS, without calling the helper.
					if (x.equals(BigInteger.ZERO)) return CalcLong.EINS;
					// compareTo(...) != -1 means x >= 1000000000, which also keeps the later
					// intValue conversion within int range.
					if (x.compareTo(BigInteger.valueOf(1000000000L)) != -1) throw new RuntimeException("Der Fakultätswert ist zu groß!");
					x = Factorial(x.intValue());
					return new CalcLong(x);
				}
				// Reached for a wrong argument count or a non-CalcLong argument, even if that
				// argument is numeric.
				throw new RuntimeException("Die Fakultät muss genau einen Parameter als Ganzzahl haben!");
			}
			return toCalcErgebnis(params);
		}
	}
	public static class Binomial extends Calculate.CalculateFunctionEins
	{
		public CalcErgebnis optimize(VarHash vars, CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))&&(isNumeric(params)))
			{
				if ((params.length == 2)&&(params[0] instanceof CalcLong)&&(params[1] instanceof CalcLong))
				{
					BigInteger x = ((CalcLong)params[0]).toBigInteger();
					BigInteger y = ((CalcLong)params[1]).toBigInteger();
					// Both values must be zero or greater before any factorial is taken.
					if ((x.signum() == -1)||(y.signum() == -1)) throw new RuntimeException("Der Binomialkoeffizient muss genau zwei positive Parameter als Ganzzahl haben!");
					if (x.compareTo(BigInteger.valueOf(1000000000L)) != -1) throw new RuntimeException("Der Fakultätswert ist zu groß!");
					if (y.compareTo(BigInteger.valueOf(1000000000L)) != -1) throw new RuntimeException("Der Fakultätswert ist zu groß!");
					int a = x.intValue();
					int b = y.intValue();
					// Shortcut cases: choosing more than are available gives 0, and choosing all
					// gives 1.
					if (b > a) return new CalcLong(0L);
					if (b == a) return new CalcLong(1L);
					// Computes a!/b!/(a-b)!, and each division is exact; for a=5, b=2: 120/2 = 60,
					// then 60/6 = 10.
					x = Factorial(a).divide(Factorial(b)).divide(Factorial(a-b));
					return new CalcLong(x);
				}
				// Any other argument shape, such as one argument or a non-CalcLong value, ends
				// here.
				throw new RuntimeException("Der Binomialkoeffizient muss genau zwei Parameter als Ganzzahl haben!");
			}
			return toCalcErgebnis(params);
		}
	}
}
