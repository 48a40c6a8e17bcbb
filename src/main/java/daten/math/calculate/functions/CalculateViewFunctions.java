/*
 * Implements functions that only steer how their single wrapped argument is optimized or
 * displayed. Depending on the calculation mode, each one replaces its local CalcParams with an
 * adjusted one, changing either the power display style or the optimization mode. It then
 * optimizes its arguments with those parameters. Usually it returns the first optimized argument
 * directly, but under MAXIMA-related conditions it keeps the call as a SymbolFunction under its
 * own name.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolFunction;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

public class CalculateViewFunctions {

	/**
	 * Selects power display. Mode 0 applies it in every calculation mode except MAXIMA, mode 1
	 * only in LOESUNG and mode 2 only in VIEW; other values from getMode leave the parameters
	 * untouched.
	 */
	public static class ViewPow extends Calculate.CalculateViewFunction {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			int mode = getMode(vars, cp);
			switch (mode) {
			case 0:
				if (cp.calcmode != CalcParams.CALCMODE.MAXIMA) {
					cp = cp.setShowPotenz(CalcParams.SHOWPOTENZ.POW);
				}
				break;
			case 1:
				if (cp.calcmode == CalcParams.CALCMODE.LOESUNG) {
					cp = cp.setShowPotenz(CalcParams.SHOWPOTENZ.POW);
				}
				break;
			case 2:
				if (cp.calcmode == CalcParams.CALCMODE.VIEW) {
					cp = cp.setShowPotenz(CalcParams.SHOWPOTENZ.POW);
				}
				break;
			}
			// The arguments are optimized after cp is replaced, so that the adjusted parameters
			// carry the display setting into the wrapped expression.
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			// Outside MAXIMA the wrapper vanishes and only its effect on params[0] remains; any
			// further arguments are dropped.
			if (cp.calcmode != CalcParams.CALCMODE.MAXIMA) {
				return params[0];
			}
			return new SymbolFunction(getFunctionName(), params);
		}
	}

	/**
	 * Uses the same mode table as ViewPow but sets square-root display instead of power display.
	 */
	public static class ViewSqrt extends Calculate.CalculateViewFunction {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			int mode = getMode(vars, cp);
			switch (mode) {
			case 0:
				if (cp.calcmode != CalcParams.CALCMODE.MAXIMA) {
					cp = cp.setShowPotenz(CalcParams.SHOWPOTENZ.SQRT);
				}
				break;
			case 1:
				if (cp.calcmode == CalcParams.CALCMODE.LOESUNG) {
					cp = cp.setShowPotenz(CalcParams.SHOWPOTENZ.SQRT);
				}
				break;
			case 2:
				if (cp.calcmode == CalcParams.CALCMODE.VIEW) {
					cp = cp.setShowPotenz(CalcParams.SHOWPOTENZ.SQRT);
				}
				break;
			}
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (cp.calcmode != CalcParams.CALCMODE.MAXIMA) {
				return params[0];
			}
			return new SymbolFunction(getFunctionName(), params);
		}
	}

	/**
	 * Optimizes its one argument with optimization mode NONE in LOESUNG mode; in other modes the
	 * incoming parameters are used unchanged.
	 */
	public static class LNoOpt extends Calculate.CalculateFunctionGE {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			if (arguments.size() == 1) {
				if (cp.calcmode == CalcParams.CALCMODE.LOESUNG) {
					cp = cp.setOptmode(ZielEinheit.OPTMODE.NONE);
				} else
					if (cp.calcmode == CalcParams.CALCMODE.VIEW) {
					}
				CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
				if (cp.calcmode != CalcParams.CALCMODE.MAXIMA) {
					return params[0];
				}
				return new SymbolFunction(getFunctionName(), params);
			}
			throw new FormelParserException(this, "lnoopt muss genau einen Parameter haben!!");
		}
	}

	/**
	 * Like LNoOpt, but with optimization mode FULL in LOESUNG mode.
	 */
	public static class LOpt extends Calculate.CalculateFunctionGE {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			if (arguments.size() == 1) {
				if (cp.calcmode == CalcParams.CALCMODE.LOESUNG) {
					cp = cp.setOptmode(ZielEinheit.OPTMODE.FULL);
				} else
					if (cp.calcmode == CalcParams.CALCMODE.VIEW) {
					}
				CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
				if (cp.calcmode != CalcParams.CALCMODE.MAXIMA) {
					return params[0];
				}
				return new SymbolFunction(getFunctionName(), params);
			}
			throw new FormelParserException(this, "lopt muss genau einen Parameter haben!!");
		}
	}

	/**
	 * Like LNoOpt, but with optimization mode NUMERIC in LOESUNG mode.
	 */
	public static class LOptNumeric extends Calculate.CalculateFunctionGE {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			if (arguments.size() == 1) {
				if (cp.calcmode == CalcParams.CALCMODE.LOESUNG) {
					cp = cp.setOptmode(ZielEinheit.OPTMODE.NUMERIC);
				} else
					if (cp.calcmode == CalcParams.CALCMODE.VIEW) {
					}
				CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
				if (cp.calcmode != CalcParams.CALCMODE.MAXIMA) {
					return params[0];
				}
				return new SymbolFunction(getFunctionName(), params);
			}
			throw new FormelParserException(this, "loptnumeric muss genau einen Parameter haben!!");
		}
	}

	/**
	 * Counterpart of LOpt for VIEW mode: there the argument is fully optimized, while LOESUNG
	 * leaves the parameters as they are.
	 */
	public static class AOpt extends Calculate.CalculateFunctionGE {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			if (arguments.size() == 1) {
				if (cp.calcmode == CalcParams.CALCMODE.LOESUNG) {
					// nix
				} else
					if (cp.calcmode == CalcParams.CALCMODE.VIEW) {
						cp = cp.setOptmode(ZielEinheit.OPTMODE.FULL);
					}
				CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
				// The call is kept as a symbol only in MAXIMA mode when the effective optimization
				// mode is NONE; in every other combination the optimized argument is returned
				// bare.
				if (cp.calcmode == CalcParams.CALCMODE.MAXIMA && cp.optmode == ZielEinheit.OPTMODE.NONE) {
					return new SymbolFunction(getFunctionName(), params);
				}
				return params[0];
			}
			throw new FormelParserException(this, "lopt muss genau einen Parameter haben!!");
		}
	}
}
