/*
 * Evaluates trigonometric, hyperbolic and inverse functions, plus atan2, pi and the csin sine
 * signal, as nodes of the formula calculator. Each nested class overrides optimize. It first
 * optimizes its arguments with getArgumentsOptimized and checks their count. Only when cp.optmode
 * is at least NUMERIC does it try to compute a concrete value; otherwise, or when no argument type
 * matches, it returns toCalcErgebnis(params). Numeric evaluation dispatches on the argument's
 * runtime type in a fixed order: CalcNumericAlgebra first, then plain reals, complex numbers, and
 * finally the unit-carrying double and complex types, which must be free of units or a
 * FormelParserException is thrown.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcCalcable;
import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumericAlgebra;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.Calculate.CalculateFunctionTrig;
import daten.math.calculate.Calculate.CalculateFunctionTrigInv;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolFunction;
import daten.math.calculate.symbolic.SymbolKonstante;
import daten.math.calculate.symbolic.SymbolVariable;
import daten.math.complex.Complex;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit.OPTMODE;
import daten.math.parser.FormelParserException;

import java.util.Hashtable;

/**
 * Trigonometrische und Hyperbolische Funktionen
 */
public class CalculateTrigonometricFunctions {

	/**
	 * Builds the signal sqrt(2)*cabs(U)*sin(2*pi*f*t+carg(U)) as an expression composed from other
	 * named functions, and does not inspect argument types at all. Worked example with U=1, f=50,
	 * t=0.005: 2*pi*50*0.005 = pi/2, carg gives 0, the sine gives 1, so the result is sqrt(2)*1*1,
	 * about 1.414. In modes below NUMERIC the call is returned through toCalcErgebnis.
	 */
	public static class CSin extends CalculateFunctionTrig {

		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			// One to three arguments are accepted, U with optional f and t; zero or four or more
			// arguments throw.
			if (params.length < 1 || params.length > 3) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}

			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				// csin - Zunächst ohne Vektoren
				// csin(U[,f,t]) = abs(U)*sqrt(2)*sin(2*pi*f*t+arg(U))
				CalcErgebnis U = params[0];
				// A missing f or t is replaced by the variable of that name, optimized against
				// vars so that a value bound there is used.
				CalcErgebnis f = (params.length > 1) ? params[1] : new SymbolVariable("f").optimize(vars, cp);
				CalcErgebnis t = (params.length > 2) ? params[2] : new SymbolVariable("t").optimize(vars, cp);

				// The phase term 2*pi*f*t is built as one product node; the phasor angle carg(U)
				// is added to it next, shifting the wave.
				CalcErgebnis ret = CalcErgebnis.newSymbolProdukt(cp, new CalcLong(2L), new SymbolKonstante("pi"), f, t);

				ret = ret.plus(cp, new SymbolFunction("carg", U).optimize(vars, cp));

				// The phase sum is wrapped in a sin call and optimized with the same vars and cp
				// before it is scaled in the next step.
				ret = new SymbolFunction("sin", ret).optimize(vars, cp);

				// The amplitude is the constant sqrt(2), about 1.414, times cabs(U). Both factors
				// and the sine form a single product node.
				ret = CalcErgebnis.newSymbolProdukt(cp, new CalcDouble(Math.sqrt(2.0)), new SymbolFunction("cabs", U).optimize(vars, cp), ret);

				return ret;
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Sine of exactly one argument. A CalcNumericAlgebra is handed to map with this function's
	 * name. Real types give a CalcDouble through Math.sin, so sin of CalcLong 0 is CalcDouble 0.0.
	 * A unit-free CalcDoubleEinheit keeps its wrapper type, while a CalcComplexEinheit comes back
	 * as plain CalcComplex.
	 */
	public static class Sin extends CalculateFunctionTrig {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			// The count is checked before the mode, so a wrong number of arguments fails in every
			// mode, not only in numeric evaluation.
			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				// Each branch returns, so the order of these instanceof tests decides which branch
				// handles a value that matches more than one type.
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					// The mapped result is optimized again, this time with the CalcParams returned
					// by cp.setRekursiv(false) instead of cp itself.
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Math.sin(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().sin());
					}
					if (x1 instanceof CalcDoubleEinheit) {
						// Any attached unit is rejected. Only a unit-free value reaches Math.sin,
						// and the result is wrapped again as CalcDoubleEinheit.
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "sin:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Math.sin(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "sin:" + x1 + " darf keine Einheit haben!");
						}
						// The result drops the Einheit wrapper and comes back as plain
						// CalcComplex, unlike the double case above.
						return new CalcComplex(x1.toComplex().sin());
					}

				}
			}
			// Reached below NUMERIC mode and for an argument that is neither CalcNumericAlgebra
			// nor one of the numeric types tested above.
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Cosine with the same checks and type dispatch as Sin. Real inputs go through Math.cos, so
	 * cos of CalcLong 0 gives CalcDouble 1.0.
	 */
	public static class Cos extends CalculateFunctionTrig {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Math.cos(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().cos());
					}
					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "cos:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Math.cos(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "cos:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().cos());
					}

				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Tangent with the same dispatch as Sin. Because Math.PI/2 is not exactly pi/2 in double
	 * arithmetic, Math.tan there returns a very large finite value instead of failing. For
	 * example, tan(1) is about 1.557.
	 */
	public static class Tan extends CalculateFunctionTrig {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Math.tan(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().tan());
					}
					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "tan:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Math.tan(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "tan:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().tan());
					}
				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Cotangent with the same dispatch as Sin. java.lang.Math has no cotangent, so real inputs use
	 * the static helper Complex.cot(double), and complex inputs use the instance method cot.
	 */
	public static class Cot extends CalculateFunctionTrig {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Complex.cot(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().cot());
					}
					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "cot:" + x1 + " darf keine Einheit haben!");
						}
						// A unit-free CalcDoubleEinheit goes through the same static helper as the
						// plain reals and keeps its wrapper type.
						return new CalcDoubleEinheit(Complex.cot(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "cot:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().cot());
					}
				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Inverse sine, derived from CalculateFunctionTrigInv instead of CalculateFunctionTrig. Real
	 * arguments stay real: asin of CalcLong 2 yields CalcDouble NaN, while a CalcComplex is
	 * evaluated by Complex.asin.
	 */
	public static class Asin extends CalculateFunctionTrigInv {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					// Math.asin returns NaN for inputs outside [-1, 1], for example 2. Only a
					// complex argument produces a complex result here.
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Math.asin(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().asin());
					}
					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "asin:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Math.asin(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit || x1 instanceof CalcComplex) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "asin:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().asin());
					}
				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Inverse cosine with the same dispatch as Asin. For example, acos(1) gives 0.0 and acos(-1)
	 * gives Math.PI. Real inputs outside [-1, 1] give NaN from Math.acos.
	 */
	public static class Acos extends CalculateFunctionTrigInv {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Math.acos(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().acos());
					}
					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "acos:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Math.acos(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit || x1 instanceof CalcComplex) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "acos:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().acos());
					}
				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Inverse tangent with the same dispatch as Asin. Math.atan accepts every real and returns a
	 * value between -pi/2 and pi/2; for example, atan(1) is about 0.785.
	 */
	public static class Atan extends CalculateFunctionTrigInv {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Math.atan(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().atan());
					}
					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "atan:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Math.atan(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit || x1 instanceof CalcComplex) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "atan:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().atan());
					}
				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Inverse cotangent with the same dispatch as Asin. Reals use the static helper
	 * Complex.acot(double), and complex values use the instance method acot.
	 */
	public static class Acot extends CalculateFunctionTrigInv {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Complex.acot(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().acot());
					}
					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "acot:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Complex.acot(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit || x1 instanceof CalcComplex) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "acot:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().acot());
					}
				}
			}
			return toCalcErgebnis(params);
		}

	}

	/**
	 * Angle of the point (x, y), with y as the first argument and x as the second. The zero cases
	 * are decided before units are compared. If y is zero, the result is pi for negative x and 0.0
	 * otherwise. If x is zero, the result is plus or minus pi/2, depending on the sign of y.
	 * Otherwise both arguments need equal RechenEinheit, and Math.atan2 gives a plain CalcDouble;
	 * for example, atan2(1, 1) is about 0.785.
	 */
	public static class Atan2 extends CalculateFunction {

		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			// Exactly two arguments, y then x; any other count throws.
			if (params.length != 2) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					// A vector or matrix as y is rejected outright instead of being passed to map
					// as in the one-argument functions.
					throw new FormelParserException(this, "atan2 von Vektoren und Matrizen ist nicht definiert!");
				} else if (params[0] instanceof CalcNumerical && params[1] instanceof CalcNumerical) {
					CalcNumerical y = (CalcNumerical) params[0];
					CalcNumerical x = (CalcNumerical) params[1];
					// atan2(y,x)
					if (y.isNull()) {
						if (x.isNegativ()) {
							// In symbolicMode the angle stays exact as the constant pi; otherwise
							// it becomes the double Math.PI.
							if (cp.symbolicMode) {
								CalcErgebnis ret = new SymbolKonstante("pi");
								return ret;
							} else {
								return new CalcDouble(Math.PI);
							}
						} else {
							// This covers positive x and x equal to zero alike, so atan2(0, 0)
							// yields 0.0, and it is a CalcDouble even in symbolicMode.
							return new CalcDouble(0.0);
						}
					} else if (x.isNull()) {
						if (cp.symbolicMode) {
							CalcErgebnis ret = new SymbolKonstante("pi");
							// pi/2 is built as a symbolic quotient, negated when y is negative,
							// and simplified by the final optimize(cp).
							ret = ret.div(cp, new CalcLong(2L));

							if (y.isNegativ()) {
								ret = ret.neg(cp);
							}
							return ret.optimize(cp);
						} else {
							// The sign factor is -1 or 1; for example, y = -5 and x = 0 give about
							// -1.571.
							return new CalcDouble((Math.PI / 2) * (y.isNegativ() ? (-1) : (1)));
						}
					} else if (y.getRechenEinheit().equals(x.getRechenEinheit())) {
						return new CalcDouble(Math.atan2(y.toDouble(), x.toDouble()));
					} else {
						// This mismatch is reported as a plain RuntimeException, not as a
						// FormelParserException like the other errors in this class.
						throw new RuntimeException("atan2:" + y + " und " + x + " müssen gleiche Einheit haben!");
					}
				}
			}

			return toCalcErgebnis(params);
		}

		/**
		 * Determines the unit of the call from the arguments list. It needs exactly two entries,
		 * casts each to CalcCalcable and asks for its unit with the same vars and cp. Unequal
		 * units throw; otherwise the result unit is RechenEinheit.WINKEL, whatever the shared
		 * argument unit is.
		 */
		@Override
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
			if (arguments.size() != 2) {
				throw new RuntimeException("atan2 muss genau zwei Parameter haben!");
			}

			// The cast throws ClassCastException for an argument that is not a CalcCalcable.
			RechenEinheit e1 = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
			RechenEinheit e2 = ((CalcCalcable) arguments.get(1)).toEinheit(vars, cp);

			if (!e1.equals(e2)) {
				throw new RuntimeException("Einheitenfehler");
			}

			return RechenEinheit.WINKEL;
		}
	}

	/**
	 * The constant pi as a call without arguments. In numeric mode it becomes CalcDouble Math.PI,
	 * about 3.14159; below that mode it goes through toCalcErgebnis.
	 */
	public static class Pi extends CalculateFunction {

		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			// Any argument at all is an error, checked before the mode.
			if (params.length != 0) {
				throw new FormelParserException(this, "pi() hat keine Parameter!");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				return new CalcDouble(Math.PI);
			}

			return toCalcErgebnis(params);
		}

		/**
		 * Reports RechenEinheit.EINS for pi, while Atan2 reports WINKEL for its angle.
		 */
		@Override
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
			return RechenEinheit.EINS;
		}

	}

	/**
	 * Hyperbolic sine with the same dispatch as Sin. Real inputs go through Math.sinh, which
	 * returns infinity for large enough arguments, for example 1000, and keeps the sign for
	 * negative ones.
	 */
	public static class Sinh extends CalculateFunctionTrig {

		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Math.sinh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().sinh());
					}

					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "sinh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Math.sinh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "sinh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().sinh());
					}

				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Hyperbolic cosine with the same dispatch as Sin. Math.cosh is at least 1.0 for every real
	 * input; for example, cosh(0) gives 1.0.
	 */
	public static class Cosh extends CalculateFunctionTrig {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Math.cosh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().cosh());
					}

					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "cosh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Math.cosh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "cosh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().cosh());
					}

				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Hyperbolic tangent with the same dispatch as Sin. Math.tanh stays within [-1, 1], tanh(0)
	 * gives 0.0, and large arguments give exactly 1.0 or -1.0.
	 */
	public static class Tanh extends CalculateFunctionTrig {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Math.tanh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().tanh());
					}

					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "tanh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Math.tanh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "tanh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().tanh());
					}

				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Hyperbolic cotangent with the same dispatch as Sin. Reals use the static helper
	 * Complex.coth(double), and complex values use the instance method coth.
	 */
	public static class Coth extends CalculateFunctionTrig {

		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Complex.coth(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().coth());
					}

					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "coth:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Complex.coth(x1.toDouble()));
					}

					if (x1 instanceof CalcComplexEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "coth:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().coth());
					}

				}
			}
			return toCalcErgebnis(params);
		}

	}

	/**
	 * Inverse hyperbolic sine, derived from CalculateFunctionTrigInv. Reals use the static helper
	 * Complex.asinh(double), and complex values use the instance method asinh.
	 */
	public static class Asinh extends CalculateFunctionTrigInv {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Complex.asinh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().asinh());
					}
					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "asinh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Complex.asinh(x1.toDouble()));
					}

					if (x1 instanceof CalcComplexEinheit || x1 instanceof CalcComplex) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "asinh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().asinh());
					}
				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Inverse hyperbolic cosine. Reals use Complex.acosh(double), so the result for real inputs
	 * below 1 is whatever that helper returns; a CalcComplex instead goes through the instance
	 * method acosh.
	 */
	public static class Acosh extends CalculateFunctionTrigInv {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						// Real arguments are not widened to complex here; the result is always a
						// CalcDouble, whatever the input value.
						return new CalcDouble(Complex.acosh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().acosh());
					}

					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "acosh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Complex.acosh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit || x1 instanceof CalcComplex) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "acosh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().acosh());
					}
				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Inverse hyperbolic tangent with the same dispatch as Asinh. Reals use the static helper
	 * Complex.atanh(double), and complex values use the instance method atanh.
	 */
	public static class Atanh extends CalculateFunctionTrigInv {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Complex.atanh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().atanh());
					}

					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "atanh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Complex.atanh(x1.toDouble()));
					}
					if (x1 instanceof CalcComplexEinheit || x1 instanceof CalcComplex) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "atanh:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().atanh());
					}

				}
			}
			return toCalcErgebnis(params);
		}
	}

	/**
	 * Inverse hyperbolic cotangent with the same dispatch as Asinh. Reals use the static helper
	 * Complex.acoth(double), and complex values use the instance method acoth.
	 */
	public static class Acoth extends CalculateFunctionTrigInv {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis params[] = getArgumentsOptimized(vars, cp);

			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumericAlgebra) {
					CalcErgebnis A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
					A = A.optimize(vars, cp.setRekursiv(false));
					return A;
				}
				if (params[0] instanceof CalcNumerical) {
					CalcNumerical x1 = (CalcNumerical) params[0];
					if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
						return new CalcDouble(Complex.acoth(x1.toDouble()));
					}
					if (x1 instanceof CalcComplex) {
						return new CalcComplex(x1.toComplex().acoth());
					}

					if (x1 instanceof CalcDoubleEinheit) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "acoth:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcDoubleEinheit(Complex.acoth(x1.toDouble()));
					} else if (x1 instanceof CalcComplexEinheit || x1 instanceof CalcComplex) {
						if (x1.hatEinheit()) {
							throw new FormelParserException(this, "acoth:" + x1 + " darf keine Einheit haben!");
						}
						return new CalcComplex(x1.toComplex().acoth());
					}

				}
			}
			return toCalcErgebnis(params);
		}
	}
}
