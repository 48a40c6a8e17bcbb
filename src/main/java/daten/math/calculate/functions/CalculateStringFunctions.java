/*
 * Implements formula functions that work on strings, colour codes and IP addresses, each as a
 * nested CalculateFunction subclass. Every optimize first optimizes its arguments through
 * getArgumentsOptimized. It computes a concrete result only when the optimization mode of the
 * CalcParams is at least NUMERIC and the needed arguments are CalcNumerical. In every other case
 * it hands the optimized arguments to toCalcErgebnis. Each toEinheit returns a fixed unit, STRING
 * or EINS, without looking at the arguments.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

import java.util.Hashtable;

public class CalculateStringFunctions {

	/**
	 * Turns each numerical argument into one character by its integer value, so chr(72, 105)
	 * yields the string "Hi".
	 */
	public static class Chr extends CalculateFunction {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
				boolean numeric = true; // alle sind numerisch
				String ret = "";
				for (CalcErgebnis e : params) {
					if (e instanceof CalcNumerical) {
						// The long is narrowed to int and then to char, which keeps only the low
						// 16 bits, so 65601 also gives 'A' (65601 - 65536 = 65).
						int c = (int) e.toLong();
						ret += (char) c;
					} else {
						// One non-numerical argument is enough to give up the constant result; the
						// loop still runs to its end, but the partly built string is discarded.
						numeric = false;
					}
				}
				if (numeric) {
					return new CalcString(ret);
				}
			}
			return toCalcErgebnis(params);
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)
				throws RuntimeException {
			return RechenEinheit.STRING;
		}
	}

	/**
	 * Joins the unquoted text forms of all arguments, in order, into one CalcString, provided
	 * every argument is numerical.
	 */
	public static class StrCat extends CalculateFunction {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
				boolean numeric = true; // alle sind numerisch
				String ret = "";
				for (CalcErgebnis e : params) {
					if (e instanceof CalcNumerical) {
						ret += e.toStringUnquoted();
					} else {
						numeric = false;
					}
				}
				if (numeric) {
					return new CalcString(ret);
				}
			}
			return toCalcErgebnis(params);
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)
				throws RuntimeException {
			return RechenEinheit.STRING;
		}
	}

	public static class Val extends CalculateFunction {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			// The argument count is checked before the mode, so a wrong count fails even when no
			// folding happens.
			if (params.length != 1) {
				throw new FormelParserException(this, "val darf nur einen Parameter haben!!");
			}
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumerical) {
					if (params[0] instanceof CalcString) {
						String s = params[0].toStringUnquoted();
						if (s.length() == 1) {
							char c = s.charAt(0);
							return new CalcLong(c);
						}
					}
					return new CalcDouble(params[0].toDouble());
				}
			}
			return toCalcErgebnis(params);
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)
				throws RuntimeException {
			return RechenEinheit.EINS;
		}
	}

	/**
	 * Builds a colour-code string with Werte.farbCode from one to three numerical arguments; the
	 * first is passed as a double and the others as int.
	 */
	public static class Color extends CalculateFunction {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length < 1 || params.length > 3) {
				throw new FormelParserException(this, "color darf 1 bis 3 Parameter haben!");
			}
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
				boolean numeric = true; // alle sind numerisch
				for (CalcErgebnis e : params) {
					if (!(e instanceof CalcNumerical)) {
						numeric = false;
						break;
					}
				}
				if (numeric) {
					// Missing second and third arguments are filled with 3 and 0, so color(x)
					// equals color(x, 3, 0) and color(x, n) equals color(x, n, 0).
					if (params.length == 1) {
						return new CalcString(Werte.farbCode(params[0].toDouble(), 3, 0));
					} else
						if (params.length == 2) {
							return new CalcString(
									Werte.farbCode(params[0].toDouble(), (int) params[1].toLong(), 0));
						} else
							if (params.length == 3) {
								return new CalcString(Werte.farbCode(params[0].toDouble(),
										(int) params[1].toLong(), (int) params[2].toLong()));
							}
				}
			}
			return toCalcErgebnis(params);
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)
				throws RuntimeException {
			return RechenEinheit.STRING;
		}
	}

	/**
	 * Reads the unquoted text of its single argument with Werte.parseFarbCode and returns the
	 * result as a CalcDouble with unit EINS.
	 */
	public static class ParseColor extends CalculateFunction {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumerical) {
					String p = params[0].toStringUnquoted();
					return new CalcDouble(Werte.parseFarbCode(p));
				}
			}
			return toCalcErgebnis(params);
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)
				throws RuntimeException {
			return RechenEinheit.EINS;
		}
	}

	/**
	 * Reduces its single numerical argument to an unsigned 32-bit value.
	 */
	public static class ParseIP extends CalculateFunction {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 1) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
				if (params[0] instanceof CalcNumerical) {
					long p = params[0].toLong();
					// The mask keeps the low 32 bits, so -1 becomes 4294967295 and 2^32 + 5
					// becomes 5.
					p = p & 0xFFFFFFFFL;
					return new CalcLong(p);
				}
			}
			return toCalcErgebnis(params);
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)
				throws RuntimeException {
			return RechenEinheit.EINS;
		}
	}

	/**
	 * Converts between a number and an IP address in both directions. One argument is formatted
	 * into a string by CalcLong.toIP, and four arguments in the range 0 to 255 are packed into one
	 * CalcLong.
	 */
	public static class IP extends CalculateFunction {
		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
			CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
			if (params.length != 1 && params.length != 4) {
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
			}
			if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
				if (arguments.size() == 1) {
					if (params[0] instanceof CalcNumerical) {
						// A FormelParserException from toIP is replaced by one whose message is
						// about the failed conversion.
						try {
							return new CalcString(new CalcLong(params[0].toLong()).toIP());
						} catch (FormelParserException fpe) {
							throw new FormelParserException(this,
									"kann nicht in eine IP-Adresse wandeln!!");
						}
					}
				} else {
					if (arguments.size() == 4) {
						if ((params[0] instanceof CalcNumerical) && (params[1] instanceof CalcNumerical)
								&& (params[2] instanceof CalcNumerical) && (params[3] instanceof CalcNumerical)) {
							try {
								long e1 = params[0].toLong();
								long e2 = params[1].toLong();
								long e3 = params[2].toLong();
								long e4 = params[3].toLong();
								// Both range checks throw inside the try. They, and any
								// FormelParserException from toLong, are replaced by the exception
								// in the catch below, which carries the same range message.
								if (e1 < 0 || e2 < 0 || e3 < 0 || e4 < 0) {
									throw new FormelParserException(this, "Parameter m\u00fcsse zwischen 0 und 255 liegen!");
								}
								if (e1 > 255 || e2 > 255 || e3 > 255 || e4 > 255) {
									throw new FormelParserException(this, "Parameter m\u00fcsse zwischen 0 und 255 liegen!");
								}
								// The long literal 256l forces long arithmetic, because in int 255
								// * 256 * 256 * 256 would overflow. Example: 192, 168, 0, 1 gives
								// 192*16777216 + 168*65536 + 0*256 + 1 = 3232235521.
								return new CalcLong(e1 * 256l * 256 * 256 + e2 * 256l * 256 + e3 * 256l + e4);
							} catch (FormelParserException fpe) {
								throw new FormelParserException(this, "Parameter m\u00fcsse zwischen 0 und 255 liegen!");
							}
						}
					}
				}
			}
			return toCalcErgebnis(params);
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)
				throws RuntimeException {
			return RechenEinheit.STRING;
		}
	}

}
