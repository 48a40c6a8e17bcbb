/*
 * Implements the arithmetic built-in functions of the formula engine, each as a nested function
 * class that evaluates its call inside optimize. Each optimize gets its arguments through
 * getArgumentsOptimized and throws FormelParserException when their count is wrong. Most then
 * evaluate only when cp.optmode reaches NUMERIC and the argument types fit; otherwise the
 * optimized arguments go to toCalcErgebnis. Most also hand a CalcNumericAlgebra argument to map
 * with the function's name and optimize that result again. Unit-carrying results keep their unit
 * through CalcDoubleEinheit or CalcComplexEinheit, and the shared helper getNormReihe resolves the
 * series argument of the NORM functions.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcCalcable;
import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumericAlgebra;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcPhysical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolKonstante;
import daten.math.calculate.symbolic.SymbolVariable;
import daten.math.calculate.symbolic.SymbolWurzel;
import daten.math.complex.Complex;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.Rational;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;
import daten.math.parser.parse.ParseableClass;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The outer class has no fields of its own; each nested class is a separate function, and the
 * static helpers signum and getNormReihe serve the classes next to them.
 */
public class CalculateArithmeticFunctions {

    /**
     * Random(n) or Random(a, b): draws a uniform random value between two bounds and picks the
     * result type from the bound types. Bounds may come in either order because every branch swaps
     * them so that min is the smaller. With non-numeric bounds, or below NUMERIC mode, the call
     * falls back to toCalcErgebnis; any argument count other than 1 or 2 throws.
     */
    public static class Random extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            // One or two arguments are accepted; any other count skips this block and reaches the
            // exception at the end.
            if (params.length >= 1 && params.length <= 2) {
                // Values are drawn only in NUMERIC mode or above, so symbolic passes leave the
                // call as it is.
                if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                    // Both stay null unless the arguments are numeric; a null bound skips the draw
                    // and sends the call to the fallback.
                    CalcNumerical e1 = null;
                    CalcNumerical e2 = null;
                    // The one-argument form uses a CalcDouble zero as the lower bound. Its e1 is
                    // therefore never a CalcLong or CalcRational, so Random(n) skips both integer
                    // and rational branches and yields a double in [0, n) or [n, 0). A bound with
                    // a unit gets a zero in the same unit.
                    if (params.length == 1) {
                        if (params[0] instanceof CalcNumerical) {
                            // The unit of a CalcDoubleEinheit bound is copied onto the zero, so
                            // both bounds share one unit.
                            if (params[0] instanceof CalcDoubleEinheit)
                                e1 = new CalcDoubleEinheit(0, params[0].getRechenEinheit());
                            else
                                e1 = new CalcDouble(0);
                            e2 = (CalcNumerical) params[0];
                        }
                    } else if (params.length == 2) {

                        // Both bounds must be numeric; a symbolic bound leaves e1 and e2 null.
                        if (params[0] instanceof CalcNumerical && params[1] instanceof CalcNumerical) {
                            e1 = (CalcNumerical) params[0];
                            e2 = (CalcNumerical) params[1];
                        }
                    }
                    if (e1 != null && e2 != null) {
                        // Two integers give an integer in [min, max), because the cast to long
                        // truncates the scaled random value. Example: bounds 3 and 7 give 3 +
                        // (long)(r * 4), so 3, 4, 5 or 6; equal bounds always give that bound.
                        if (e1 instanceof CalcLong && e2 instanceof CalcLong) {
                            long min = e1.toLong();
                            long max = e2.toLong();
                            // Swapping makes min the smaller bound, so Random(7, 3) behaves like
                            // Random(3, 7).
                            if (max < min) {
                                long h = max;
                                max = min;
                                min = h;
                            }
                            return new CalcLong(min + (long) (Math.random() * (max - min)));
                        } else if (
                                ((e1 instanceof CalcLong || e1 instanceof CalcRational) && (e2 instanceof CalcLong || e2 instanceof CalcRational))) {
                            // Reached when at least one bound is rational and neither is a double.
                            // Integers become rationals with denominator 1, so both bounds have
                            // the getN used for the common denominator below.
                            if (e1 instanceof CalcLong)
                                e1 = new CalcRational(e1.toLong());
                            if (e2 instanceof CalcLong)
                                e2 = new CalcRational(e2.toLong());
                            // The result uses the least common multiple of the two denominators as
                            // its grid. Example: bounds 1/2 and 5/3 give N = 6; d lies in [0.5,
                            // 1.667), so d * 6 lies in [3, 10), and the result is 3/6 to 9/6.
                            CalcErgebnis N = new CalcLong(CalcLong.kgV(new long[]{((CalcRational) e1).getN(), ((CalcRational) e2).getN()}));
                            // The draw itself happens in doubles; only the flooring afterwards
                            // maps it back onto the rational grid.
                            double max, min;

                            min = e1.toDouble();
                            max = e2.toDouble();
                            // Same swap as in the integer branch, done on the double forms of the
                            // bounds.
                            if (max < min) {
                                double h = max;
                                max = min;
                                min = h;
                            }
                            double d = min + (Math.random() * (max - min));
                            // Math.floor rounds down, so the numerator is the grid step at or
                            // below d.
                            long z = (long) Math.floor(d * N.toLong());
                            return new CalcRational(z, N.toLong());
                        } else if (((e1 instanceof CalcLong || e1 instanceof CalcRational || e1 instanceof CalcDouble)
                                && (e2 instanceof CalcLong || e2 instanceof CalcRational || e2 instanceof CalcDouble))) {
                            // Reached when every bound is long, rational or double and at least
                            // one is a plain CalcDouble. The result is a CalcDouble in [min, max)
                            // with no grid, e.g. Random(1, 2.5) gives a double from 1 up to but
                            // excluding 2.5.
                            double max, min;

                            min = e1.toDouble();
                            max = e2.toDouble();
                            if (max < min) {
                                double h = max;
                                max = min;
                                min = h;
                            }
                            return new CalcDouble(min + (Math.random() * (max - min)));

                        } else if (e1.isDouble() && e2.isDouble() && e1.getRechenEinheit().equals(e2.getRechenEinheit())) {
                            // Bounds of types not matched above come here. Both must report
                            // isDouble and have equal RechenEinheit values, and the result keeps
                            // e1's unit; bounds that fail this test, such as two differing units,
                            // reach the exception below.
                            double max, min;

                            min = e1.toDouble();
                            max = e2.toDouble();
                            if (max < min) {
                                double h = max;
                                max = min;
                                min = h;
                            }
                            return new CalcDoubleEinheit(min + (Math.random() * (max - min)), e1.getRechenEinheit());

                        } else
                            throw new FormelParserException(this, "Random ist nur auf rationale Zahlen anwendbar!!");
                    }
                }
                // Reached below NUMERIC mode, or when a bound is not numeric; the optimized
                // arguments go to toCalcErgebnis.
                return toCalcErgebnis(params);
            }
            throw new FormelParserException(this, "falsche Parameter-Anzahl");
        }
    }

    /**
     * RandomC(n) or RandomC(a, b): draws a complex number whose magnitude is uniform between the
     * bounds and whose angle is uniform in [-π, π). Bound handling, including the zero lower bound
     * of the one-argument form, matches Random.
     */
    public static class RandomC extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length >= 1 && params.length <= 2) {
                if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                    CalcNumerical e1 = null;
                    CalcNumerical e2 = null;
                    if (params.length == 1) {
                        if (params[0] instanceof CalcNumerical) {
                            if (params[0] instanceof CalcDoubleEinheit)
                                e1 = new CalcDoubleEinheit(0, params[0].getRechenEinheit());
                            else
                                e1 = new CalcDouble(0);
                            e2 = (CalcNumerical) params[0];
                        }
                    } else if (params.length == 2) {

                        if (params[0] instanceof CalcNumerical && params[1] instanceof CalcNumerical) {
                            e1 = (CalcNumerical) params[0];
                            e2 = (CalcNumerical) params[1];
                        }
                    }
                    if (e1 != null && e2 != null) {
                            // Chosen when either bound carries a unit and both units are equal;
                            // the result is a CalcComplexEinheit in e1's unit. A unit bound paired
                            // with a different unit fails this test and goes on to the next check.
                            if (((e1 instanceof CalcDoubleEinheit || e2 instanceof CalcDoubleEinheit) && e1.getRechenEinheit().equals(e2.getRechenEinheit()))) {
                                double max, min;

                                min = e1.toDouble();
                                max = e2.toDouble();
                                if (max < min) {
                                    double h = max;
                                    max = min;
                                    min = h;
                                }
                                double abs = min + (Math.random() * (max - min));
                                // Math.random() lies in [0, 1), so the angle lies in [-π, π); for
                                // example r = 0.75 gives 1.5π - π = 0.5π.
                                double arg = Math.random() * 2 * Math.PI - Math.PI;
                                // Magnitude and angle are passed with the flag true, the same form
                                // Round and Trunc use to rebuild a number from getAbs and getArg.
                                return new CalcComplexEinheit(new Complex(abs, arg, true), e1.getRechenEinheit());

                            } else if ((e1 instanceof CalcLong || e1 instanceof CalcRational || e1 instanceof CalcDouble)) {
                                double max, min;

                                min = e1.toDouble();
                                max = e2.toDouble();
                                if (max < min) {
                                    double h = max;
                                    max = min;
                                    min = h;
                                }
                                double abs = min + (Math.random() * (max - min));
                                double arg = Math.random() * 2 * Math.PI - Math.PI;
                                return new CalcComplex(new Complex(abs, arg, true));

                            } else
                                throw new FormelParserException(this, "RandomC ist nur auf rationale Zahlen anwendbar!!");

                    }
                }
                // Reached below NUMERIC mode or with a non-numeric bound; the call falls back to
                // toCalcErgebnis.
                return toCalcErgebnis(params);
            }
            throw new FormelParserException(this, "falsche Parameter-Anzahl");
        }

    }

    /**
     * Sqrt(x) or Sqrt(x, n): builds a root as a SymbolWurzel and lets that node simplify itself.
     * Unlike most functions here, it does not test optmode before building the root.
     */
    public static class Sqrt extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length >= 1 && params.length <= 2) {
                CalcErgebnis b = params[0];
                // Without a second argument the root order is the long 2.
                CalcErgebnis e = new CalcLong(2);
                if (params.length == 2)
                    e = params[1];
                CalcErgebnis ret = new SymbolWurzel(cp, b, e);
                // The arguments were already optimized above, so the root is optimized with
                // parameters from setRekursiv(false).
                ret = ret.optimize(cp.setRekursiv(false));
                return ret;
            }
            throw new FormelParserException(this, "falsche Parameter-Anzahl");
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            // The unit comes from the first argument only and is raised to the power 1/2, whatever
            // root order a second argument gives; for example m² yields m.
            RechenEinheit e1 = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return e1.pot(new Rational(1, 2));
        }
    }

    /**
     * Abs(x): absolute value of a single argument, computed by the number's own abs method.
     */
    public static class Abs extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            // Symbolic mode is switched off before the arguments are optimized, so they are
            // optimized in non-symbolic mode as well.
            cp = cp.setSymbolicMode(false);

            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                // A CalcNumericAlgebra argument is not reduced to one number: map receives this
                // function's name, and its result is optimized again with the same vars and
                // parameters.
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;

                } else if (params[0] instanceof CalcNumerical) {
                    // Any other numeric value, complex ones included, uses its own abs, so the
                    // result type is whatever that method returns.
                    return ((CalcNumerical) params[0]).abs();

                }
            }

            // Below NUMERIC mode, or for a non-numeric argument, the call falls back to
            // toCalcErgebnis.
            return toCalcErgebnis(params);
        }
    }

    /**
     * CAbs(x): follows the same steps as Abs, including the switch to non-symbolic mode and the
     * call to abs; only the name passed to map can differ.
     */
    public static class CAbs extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            cp = cp.setSymbolicMode(false);

            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;

                } else if (params[0] instanceof CalcNumerical) {
                    return ((CalcNumerical) params[0]).abs();

                }
            }

            return toCalcErgebnis(params);
        }
    }

    /**
     * CArg(x): returns the angle of a number as a unitless CalcDouble taken from its complex form,
     * while toEinheit reports the unit as WINKEL.
     */
    public static class CArg extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            cp = cp.setSymbolicMode(false);

            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;

                } else if (params[0] instanceof CalcNumerical) {
                    // Every numeric value goes through toComplex, so real numbers are also
                    // measured as complex values, and any unit of the input is dropped.
                    return new CalcDouble(((CalcNumerical) params[0]).toComplex().getArg());

                }
            }

            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.WINKEL;
        }
    }

    /**
     * Re(x): real part. Complex inputs give a real value that keeps their unit; any other numeric
     * input is already real and is returned as it is.
     */
    public static class Re extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            cp = cp.setSymbolicMode(false);

            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;

                } else if (params[0] instanceof CalcNumerical) {
                    // A complex value with a unit becomes a CalcDoubleEinheit in the same unit,
                    // and a plain complex becomes a CalcDouble; for example 3+4i gives 3.
                    if (params[0] instanceof CalcComplex || params[0] instanceof CalcComplexEinheit) {
                        double re = ((CalcNumerical) params[0]).toComplex().getReal();
                        if (params[0] instanceof CalcComplexEinheit)
                            return new CalcDoubleEinheit(re, params[0].getRechenEinheit());
                        else
                            return new CalcDouble(re);
                    } else
                        return params[0];

                }
            }

            return toCalcErgebnis(params);
        }

    }

    /**
     * Im(x): imaginary part. Complex inputs give their imaginary part with the unit kept; real
     * inputs give zero.
     */
    public static class Im extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            cp = cp.setSymbolicMode(false);

            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;

                } else if (params[0] instanceof CalcNumerical) {
                    // For 3+4i the result is 4, in the input's unit when it is a
                    // CalcComplexEinheit. Real inputs give a CalcDoubleEinheit zero in their own
                    // unit, or a CalcLong 0 for anything else, so a zero from a quantity keeps
                    // that quantity's unit.
                    if (params[0] instanceof CalcComplex || params[0] instanceof CalcComplexEinheit) {
                        double re = ((CalcNumerical) params[0]).toComplex().getImag();
                        if (params[0] instanceof CalcComplexEinheit)
                            return new CalcDoubleEinheit(re, params[0].getRechenEinheit());
                        else
                            return new CalcDouble(re);
                    } else
                        if (params[0] instanceof CalcDoubleEinheit)
                            return new CalcDoubleEinheit(0, params[0].getRechenEinheit());
                        else
                            return new CalcLong(0);

                }
            }

            return toCalcErgebnis(params);
        }

    }

    /**
     * Conjugate(x): complex conjugate with any unit kept; real numbers are their own conjugate and
     * are returned unchanged.
     */
    public static class Conjugate extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            cp = cp.setSymbolicMode(false);

            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;

                } else if (params[0] instanceof CalcNumerical) {
                    if (params[0] instanceof CalcComplex || params[0] instanceof CalcComplexEinheit) {

                        Complex c = ((CalcNumerical) params[0]).toComplex();
                        // Example: 3+4i becomes 3-4i. The value from conj replaces c before it is
                        // wrapped back into the input's type.
                        c = c.conj();
                        if (params[0] instanceof CalcComplexEinheit)
                            return new CalcComplexEinheit(c, params[0].getRechenEinheit());
                        else
                            return new CalcComplex(c);
                    } else
                        return params[0];
                }
            }

            return toCalcErgebnis(params);
        }

    }

    /**
     * Rectform(x): numeric values are returned unchanged, CalcNumericAlgebra arguments are mapped,
     * and anything else falls back to toCalcErgebnis.
     */
    public static class Rectform extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            cp = cp.setSymbolicMode(false);

            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                if ((params[0] instanceof CalcNumericAlgebra)) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;
                } else if (params[0] instanceof CalcNumerical) {
                    CalcNumerical n = ((CalcNumerical) params[0]);

                    return n;
                }
            }
            return toCalcErgebnis(params);
        }
    }

    /**
     * Min(a, b, ...): smallest of one or more arguments. Numeric arguments are folded with
     * CalcNumerical.min. Symbolic ones cannot be compared, so in ORDER mode they are sorted,
     * deduplicated and kept next to the numeric minimum.
     */
    public static class Min extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            // An empty call throws here, so at least one of parNum and parSym gets an element
            // below.
            if (params.length < 1)
                throw new FormelParserException(this, "Zu wenig Parameter für Minimum!");

            // Below NUMERIC mode the arguments are passed on as given.
            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                // Splits the arguments into numeric values, which can be folded into one, and the
                // rest, which stay symbolic; each group keeps the argument order.
                Vector<CalcNumerical> parNum = new Vector<CalcNumerical>();
                Vector<CalcErgebnis> parSym = new Vector<CalcErgebnis>();
                for (CalcErgebnis p : params) {
                    if (p instanceof CalcNumerical)
                        parNum.add((CalcNumerical) p);
                    else
                        parSym.add(p);
                }
                // With no symbolic arguments the result is fully numeric: the fold starts with the
                // first value and calls CalcNumerical.min on the running value and the next one.
                // Example: Min(4, 1.5, 3) calls min(4, 1.5) and then min of that result with 3.
                if (parSym.size() == 0) {
                    CalcNumerical min = null;
                    for (CalcNumerical e : parNum) {
                        if (min == null)
                            min = e;
                        else {
                            min = CalcNumerical.min(min, e);
                        }
                    }
                    if (min == null)
                        throw new FormelParserException(this, "Minimum ist nicht berechenbar!");
                    return min;
                }
                // Only ORDER mode rewrites the argument list; in plain NUMERIC mode with a
                // symbolic argument the call keeps all its arguments as given.
                if ((cp.optmode.ge(ZielEinheit.OPTMODE.ORDER))) {
                    // Sorting places equal symbolic arguments next to each other, so the pairwise
                    // equals test below can remove the repeats. Collections.sort on this Vector
                    // requires CalcErgebnis to be Comparable.
                    Collections.sort(parSym);
                    // After a removal, i-- makes the loop test the same index again, so runs of
                    // three or more equal entries collapse to one; sorted [x, x, x, y] becomes [x,
                    // y].
                    for (int i = 1; i < parSym.size(); i++)
                        if (parSym.get(i - 1).equals(parSym.get(i)))
                            parSym.remove(i--);

                    // The numeric arguments are still folded to one value, so only a single number
                    // remains in the call.
                    CalcNumerical min = null;
                    for (CalcNumerical e : parNum) {
                        if (min == null)
                            min = e;
                        else
                            min = CalcNumerical.min(min, e);
                    }
                    // The new array has one leading slot for the numeric minimum when numbers were
                    // given, followed by the deduplicated symbolic arguments. Example: Min(3, x,
                    // 1, x) becomes Min(m, x), where m is the fold of 3 and 1.
                    params = new CalcErgebnis[parSym.size() + ((min == null) ? 0 : 1)];
                    if (min != null)
                        params[0] = min;
                    for (int i = 0; i < parSym.size(); i++)
                        params[i + ((min == null) ? 0 : 1)] = parSym.get(i);

                }
            }

            // The call falls back to toCalcErgebnis with either the rebuilt or the original
            // argument list.
            return toCalcErgebnis(params);
        }
    }

    /**
     * Max(a, b, ...): mirror of Min using CalcNumerical.max, with the same split into numeric and
     * symbolic arguments and the same sorting and deduplication in ORDER mode.
     */
    public static class Max extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length < 1)
                throw new FormelParserException(this, "Zu wenig Parameter für maximum!");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                Vector<CalcNumerical> parNum = new Vector<CalcNumerical>();
                Vector<CalcErgebnis> parSym = new Vector<CalcErgebnis>();
                for (CalcErgebnis p : params) {
                    if (p instanceof CalcNumerical)
                        parNum.add((CalcNumerical) p);
                    else
                        parSym.add(p);
                }
                // Example: Max(2, 7, 5) calls max(2, 7) and then max of that result with 5.
                if (parSym.size() == 0) {
                    CalcNumerical max = null;
                    for (CalcNumerical e : parNum) {
                        if (max == null)
                            max = e;
                        else {
                            max = CalcNumerical.max(max, e);
                        }
                    }
                    if (max == null)
                        throw new FormelParserException(this, "maximum ist nicht berechenbar!");
                    return max;
                }
                if ((cp.optmode.ge(ZielEinheit.OPTMODE.ORDER))) {
                    // As in Min, duplicates are removed only when they end up next to each other
                    // after sorting, so equals and the sort order have to agree.
                    Collections.sort(parSym);
                    for (int i = 1; i < parSym.size(); i++)
                        if (parSym.get(i - 1).equals(parSym.get(i)))
                            parSym.remove(i--);

                    CalcNumerical max = null;
                    for (CalcNumerical e : parNum) {
                        if (max == null)
                            max = e;
                        else
                            max = CalcNumerical.max(max, e);
                    }
                    // Example: Max(x, 2, y, 9) becomes Max(m, x, y), with m the fold of 2 and 9
                    // and the symbols in the order the sort gives.
                    params = new CalcErgebnis[parSym.size() + ((max == null) ? 0 : 1)];
                    if (max != null)
                        params[0] = max;
                    for (int i = 0; i < parSym.size(); i++)
                        params[i + ((max == null) ? 0 : 1)] = parSym.get(i);

                }
            }
            return toCalcErgebnis(params);
        }
    }


    /**
     * BYTE(x): keeps the low 8 bits of the value's long form, giving a number from 0 to 255 with
     * unit EINS.
     */
    public static class BYTE extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;

                } else if (params[0] instanceof CalcNumerical) {
                    long ret = params[0].toLong();
                    // Masking also maps negative values into range: -1 gives 255, and 300 gives
                    // 44.
                    ret &= 0xFF;

                    return new CalcLong(ret);
                }
            }
            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.EINS;
        }
    }

    /**
     * WORD(x): like BYTE, but keeps the low 16 bits, giving a range of 0 to 65535.
     */
    public static class WORD extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;

                } else if (params[0] instanceof CalcNumerical) {
                    long ret = params[0].toLong();
                    // Example: 70000 gives 4464, and -2 gives 65534.
                    ret &= 0xFFFF;

                    return new CalcLong(ret);
                }
            }

            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.EINS;
        }
    }

    /**
     * INT(x): keeps the low 32 bits as an unsigned value from 0 to 4294967295.
     */
    public static class INT extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;

                } else if (params[0] instanceof CalcNumerical) {
                    long ret = params[0].toLong();
                    // The L suffix matters: without it, 0xFFFFFFFF is the int -1, which widens to
                    // the long -1 and masks nothing. With it, -1 gives 4294967295 and 4294967296
                    // gives 0.
                    ret &= 0xFFFFFFFFL;

                    return new CalcLong(ret);
                }
            }

            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.EINS;
        }
    }

    /**
     * Round(x) or Round(x, n): rounds with Werte.roundAbs and keeps the unit. For complex numbers
     * only the magnitude is rounded, and the angle is kept.
     */
    public static class Round extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length >= 1 && params.length <= 2) {


                // The digit count must also be numeric; a symbolic second argument leaves the call
                // unevaluated.
                if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) &&
                        params[0] instanceof CalcNumerical && (params.length < 2 || params[1] instanceof CalcNumerical)) {
                    CalcErgebnis A;
                    int stellen = 0;
                    CalcNumerical x = (CalcNumerical) params[0];
                    // The second argument is read through toLong and cast to int; without it the
                    // count stays 0.
                    if (params.length == 2)
                        stellen = (int) params[1].toLong();

                    // This test follows the CalcNumerical check above, so it fires only for values
                    // that are both CalcNumerical and CalcNumericAlgebra, and the digit count is
                    // not passed to map.
                    if (params[0] instanceof CalcNumericAlgebra) {

                        A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                        A = A.optimize(vars, cp);
                        return A;

                    } else if (x.isDouble()) {
                        // The count is negated before it reaches Werte.roundAbs, whereas GRound
                        // passes its count unchanged to Werte.roundRel.
                        double d = Werte.roundAbs(x.toDouble(), -stellen);
                        // The unit is kept only for a CalcPhysical whose unit is not EINS;
                        // anything else becomes a plain CalcDouble.
                        if (params[0] instanceof CalcPhysical && !params[0].getRechenEinheit().isEins())
                            return new CalcDoubleEinheit(d, params[0].getRechenEinheit());
                        else
                            return new CalcDouble(d);
                    } else if (x instanceof CalcComplex || x instanceof CalcComplexEinheit) {
                        // Rounding works on the polar form: getAbs is rounded, getArg is reused,
                        // and the input's printmode is handed to the new Complex.
                        Complex c = x.toComplex();
                        double b = c.getAbs();
                        double w = c.getArg();
                        b = Werte.roundAbs(b, -stellen);
                        c = new Complex(b,w,true,c.printmode);
                        if (params[0] instanceof CalcPhysical && !params[0].getRechenEinheit().isEins())
                            return new CalcComplexEinheit(c, params[0].getRechenEinheit());
                        else
                            return new CalcComplex(c);
                    } else
                        return x;

                }

                return toCalcErgebnis(params);
            }
            throw new FormelParserException(this, "falsche Parameter-Anzahl");
        }


    }

    /**
     * GRound(x, n): same structure as Round, but it needs exactly two arguments and rounds through
     * Werte.roundRel with the count unchanged.
     */
    public static class GRound extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 2)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");
            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) &&
                    params[0] instanceof CalcNumerical && (params.length < 2 || params[1] instanceof CalcNumerical)) {
                CalcErgebnis A;
                int stellen = 0;
                CalcNumerical x = (CalcNumerical) params[0];
                if (params.length == 2)
                    stellen = (int) params[1].toLong();

                if (params[0] instanceof CalcNumericAlgebra) {

                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (x.isDouble()) {
                    // The count goes to Werte.roundRel without the sign change that Round applies.
                    double d = Werte.roundRel(x.toDouble(), stellen);
                    if (params[0] instanceof CalcPhysical && !params[0].getRechenEinheit().isEins())
                        return new CalcDoubleEinheit(d, params[0].getRechenEinheit());
                    else
                        return new CalcDouble(d);
                } else if (x instanceof CalcComplex || x instanceof CalcComplexEinheit) {
                    Complex c = x.toComplex();
                    double b = c.getAbs();
                    double w = c.getArg();
                    // Complex values have their magnitude rounded and keep their angle and
                    // printmode.
                    b = Werte.roundRel(b, stellen);
                    c = new Complex(b,w,true,c.printmode);
                    if (params[0] instanceof CalcPhysical && !params[0].getRechenEinheit().isEins())
                        return new CalcComplexEinheit(c, params[0].getRechenEinheit());
                    else
                        return new CalcComplex(c);
                } else
                    return x;

            }

            return toCalcErgebnis(params);


        }

    }

    /**
     * Trunc(x): applies Werte.trunc. Integers are already whole and pass through, and complex
     * numbers have their magnitude truncated while their angle is kept.
     */
    public static class Trunc extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) &&
                    params[0] instanceof CalcNumerical) {
                // The branch order decides the result type: a unitless double becomes a CalcLong,
                // a double with a unit stays a CalcDoubleEinheit, and a complex value with unit
                // EINS loses the unit and becomes a CalcComplex. Numeric types not listed are
                // returned unchanged.
                CalcNumerical w = (CalcNumerical) params[0];

                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (w instanceof CalcLong)
                    return w;
                else if (w.isDouble() && !w.getRechenEinheit().isEins())
                    return new CalcDoubleEinheit(Werte.trunc(w.toDouble()), params[0].getRechenEinheit());
                else if (w.isDouble())
                    return new CalcLong(Werte.trunc(w.toDouble()));
                else if (w instanceof CalcComplexEinheit && !w.getRechenEinheit().isEins()) {
                    // A complex value with a real unit: getAbs is truncated, getArg and printmode
                    // are reused, and the unit is kept.
                    Complex c = w.toComplex();
                    return new CalcComplexEinheit(new Complex(Werte.trunc(c.getAbs()), c.getArg(), true, c.printmode), params[0].getRechenEinheit());
                } else if (w instanceof CalcComplexEinheit || w instanceof CalcComplex) {
                    // Plain complex values, and CalcComplexEinheit values with unit EINS, end up
                    // as a unitless CalcComplex.
                    Complex c = w.toComplex();
                    return new CalcComplex(new Complex(Werte.trunc(c.getAbs()), c.getArg(), true, c.printmode));
                } else
                    return w;

            }

            return toCalcErgebnis(params);


        }

    }

    /**
     * Floor(x): same dispatch as Trunc, with Werte.floor in place of Werte.trunc.
     */
    public static class Floor extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) &&
                    params[0] instanceof CalcNumerical) {
                // For complex values the floor applies to the magnitude, which is never negative,
                // and the angle is unchanged.
                CalcNumerical w = (CalcNumerical) params[0];

                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (w instanceof CalcLong)
                    return w;
                else if (w.isDouble() && !w.getRechenEinheit().isEins())
                    return new CalcDoubleEinheit(Werte.floor(w.toDouble()), params[0].getRechenEinheit());
                else if (w.isDouble())
                    return new CalcLong(Werte.floor(w.toDouble()));
                else if (w instanceof CalcComplexEinheit && !w.getRechenEinheit().isEins()) {
                    // The unit is kept only when it is not EINS; otherwise the next branch builds
                    // a plain CalcComplex.
                    Complex c = w.toComplex();
                    return new CalcComplexEinheit(new Complex(Werte.floor(c.getAbs()), c.getArg(), true, c.printmode), params[0].getRechenEinheit());
                } else if (w instanceof CalcComplexEinheit || w instanceof CalcComplex) {
                    Complex c = w.toComplex();
                    return new CalcComplex(new Complex(Werte.floor(c.getAbs()), c.getArg(), true, c.printmode));
                } else
                    return w;

            }

            return toCalcErgebnis(params);


        }

    }

    /**
     * Ceiling(x): same dispatch as Trunc, with Werte.ceiling, so a unitless double again becomes a
     * CalcLong.
     */
    public static class Ceiling extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) &&
                    params[0] instanceof CalcNumerical) {
                // As in Floor and Trunc, a CalcLong is returned unchanged, and numeric types not
                // listed fall through to the final return of w.
                CalcNumerical w = (CalcNumerical) params[0];

                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (w instanceof CalcLong)
                    return w;
                else if (w.isDouble() && !w.getRechenEinheit().isEins())
                    return new CalcDoubleEinheit(Werte.ceiling(w.toDouble()), params[0].getRechenEinheit());
                else if (w.isDouble())
                    return new CalcLong(Werte.ceiling(w.toDouble()));
                else if (w instanceof CalcComplexEinheit && !w.getRechenEinheit().isEins()) {
                    Complex c = w.toComplex();
                    return new CalcComplexEinheit(new Complex(Werte.ceiling(c.getAbs()), c.getArg(), true, c.printmode), params[0].getRechenEinheit());
                } else if (w instanceof CalcComplexEinheit || w instanceof CalcComplex) {
                    Complex c = w.toComplex();
                    return new CalcComplex(new Complex(Werte.ceiling(c.getAbs()), c.getArg(), true, c.printmode));
                } else
                    return w;

            }

            return toCalcErgebnis(params);


        }

    }

    //Einheitssprung (1 wenn x>=0, sonst 0)
    public static class Sigma extends Calculate.CalculateFunctionEins {

        /**
         * Always gives a CalcLong 0 or 1 for numeric input, whatever its unit; complex inputs are
         * judged by their real part.
         */
        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) &&
                    params[0] instanceof CalcNumerical) {
                CalcNumerical w = (CalcNumerical) params[0];

                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (w.isDouble())
                    return new CalcLong(w.toDouble() < 0 ? 0 : 1);
                else if (w instanceof CalcComplexEinheit || w instanceof CalcComplex) {
                    // Example: -2+5i gives 0 and 3-1i gives 1, since only getReal is compared.
                    return new CalcLong(w.toComplex().getReal() < 0 ? 0 : 1);
                } else
                    return w;

            }

            return toCalcErgebnis(params);


        }

    }

    /**
     * Maps x to -1, 0 or +1 as a long. NaN fails both tests and gives 0, as do 0.0 and -0.0.
     */
    public static long signum(double x) {
        if (x<0) return -1;
        if (x>0) return +1;
        return 0;
    }


    /**
     * Signum(x): the sign of a real value, or of the real part of a complex one, as a unitless
     * CalcLong computed through signum above.
     */
    public static class Signum extends Calculate.CalculateFunctionEins {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) &&
                    params[0] instanceof CalcNumerical) {
                CalcNumerical w = (CalcNumerical) params[0];

                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (w.isDouble())
                    return new CalcLong(signum(w.toDouble()));
                else if (w instanceof CalcComplexEinheit || w instanceof CalcComplex) {
                    // Example: -2+5i gives -1, and 5i gives 0, because the imaginary part is
                    // ignored.
                    return new CalcLong(signum(w.toComplex().getReal()));
                } else
                    return w;

            }

            return toCalcErgebnis(params);


        }

    }


    /**
     * LONG(x): converts any numeric value to a CalcLong through toLong and drops its unit;
     * toEinheit reports EINS to match.
     */
    public static class LONG extends CalculateFunction {
        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (params[0] instanceof CalcNumerical) {
                    // How fractions or units become a long is left to the value's own toLong.
                    long ret = params[0].toLong();
                    return new CalcLong(ret);
                }
            }
            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.EINS;
        }
    }

    public static class DOUBLE extends CalculateFunction {
        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (params[0] instanceof CalcNumerical) {
                    double ret = params[0].toDouble();
                    return new CalcDouble(ret);
                }
            }
            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.EINS;
        }
    }


    /**
     * Numeric(x): strips the unit from a value and returns the number it has in a chosen unit.
     * That unit is the original unit without its prefix when one is recorded, otherwise the
     * optimal unit of its RechenEinheit. Values without a unit type are returned unchanged.
     */
    public static class Numeric extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (params[0] instanceof CalcDoubleEinheit ||
                        params[0] instanceof CalcComplexEinheit) {
                    // When getOriginalEinheit gives null, the unit is derived from the
                    // RechenEinheit instead.
                    Einheit oE = params[0].getOriginalEinheit();
                    Einheit e;
                    if (oE != null)
                        e = oE.getEinheitWithoutPrefix();
                    else
                        e = params[0].getRechenEinheit().getOptEinheit();
                    if (params[0] instanceof CalcDoubleEinheit) {
                        double d = e.SIwertToWertMitEinheit(params[0].toDouble());
                        return new CalcDouble(d);
                    } else {
                        // Complex values are wrapped in a unitless CalcComplex before the
                        // conversion into e, and the converted value is returned.
                        CalcNumerical c = e.SIwertToWertMitEinheit(new CalcComplex(params[0].toComplex()));
                        return c;
                    }
                } else
                    return params[0];
            }
            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.EINS;
        }
    }

    /**
     * Unit(x): returns the number 1 in the same unit Numeric converts into, so a value with a unit
     * is reduced to that unit. Other numeric values give the long 1.
     */
    public static class Unit extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) &&
                    params[0] instanceof CalcNumerical) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (params[0] instanceof CalcDoubleEinheit ||
                        params[0] instanceof CalcComplexEinheit) {
                    Einheit oE = params[0].getOriginalEinheit();
                    if (oE != null) {
                        Einheit e = oE.getEinheitWithoutPrefix();
                        // Uses the same unit choice as Numeric: the original unit without its
                        // prefix when one is recorded.
                        CalcErgebnis ret = new CalcDoubleEinheit(1, e);
                        return ret;
                    } else {
                        // Without an original unit, the RechenEinheit's getOptEinheit is used,
                        // again matching Numeric.
                        CalcErgebnis ret = new CalcDoubleEinheit(1, params[0].getRechenEinheit().getOptEinheit());
                        return ret;
                    }
                } else {
                    // Any numeric value that is neither CalcDoubleEinheit nor CalcComplexEinheit,
                    // plain complex numbers included, gives the long 1.
                    return new CalcLong(1);
                }
            }
            return toCalcErgebnis(params);
        }

    }

    /**
     * Hex(x): formats the long form of a numeric value as a hexadecimal CalcString; toEinheit
     * reports STRING.
     */
    public static class Hex extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (params[0] instanceof CalcNumerical) {
                    // The value is first turned into a long and wrapped in a new CalcLong, so
                    // CalcLong's own formatting applies to every numeric input type.
                    CalcLong ret = new CalcLong(params[0].toLong());

                    return new CalcString(ret.toHexString());
                }
            }

            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            // STRING matches the CalcString that optimize returns.
            return RechenEinheit.STRING;
        }
    }

    /**
     * Bin(x): same as Hex, but formats with toBinaryString.
     */
    public static class Bin extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (params[0] instanceof CalcNumerical) {
                    CalcLong ret = new CalcLong(params[0].toLong());
                    return new CalcString(ret.toBinaryString());
                }
            }

            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.STRING;
        }
    }

    /**
     * Oct(x): same as Hex, but formats with toOctalString.
     */
    public static class Oct extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;

                } else if (params[0] instanceof CalcNumerical) {
                    CalcLong ret = new CalcLong(params[0].toLong());
                    return new CalcString(ret.toOctalString());
                }
            }
            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.STRING;
        }
    }


    /**
     * Resolves the series argument of the NORM functions into an array of values. A numeric vector
     * gives its absolute entries sorted in ascending order, and a SymbolVariable named after one
     * of eleven Werte tables gives that table. Any other input gives null, which every caller
     * treats as having no series.
     */
    private static double[] getNormReihe(ParseableClass c, CalcErgebnis e) {
        double[] reihe = null;

        // A numeric value that is not a vector is an error, not a one-entry series.
        if (e instanceof CalcNumerical && e.isNumeric()) {
            if (e instanceof CalcVector) {
                CalcVector v = (CalcVector) e;
                reihe = new double[v.getDimension()];
                // Negative entries count by their magnitude; for example, the vector (-3, 1, 2)
                // becomes [1, 2, 3].
                for (int i = 0; i < v.getDimension(); i++)
                    reihe[i] = Math.abs(v.getVector()[i].toDouble());
                // Sorting puts the array in ascending order, whatever order the vector was written
                // in.
                Arrays.sort(reihe);
            } else {
                throw new FormelParserException(c, "Die Normreihe muss als Vektor angegeben werden!");
            }
        } else if (e instanceof SymbolVariable) {
            SymbolVariable v = (SymbolVariable) e;
            // Names are matched exactly and case-sensitively, and an unknown name leaves reihe
            // null. A named case returns the Werte array itself, not a copy, so callers must not
            // modify it.
            switch (v.getName()) {
                case "D2":
                    reihe = Werte.D2;
                    break;
                case "D3":
                    reihe = Werte.D3;
                    break;
                case "D4":
                    reihe = Werte.D4;
                    break;
                case "D10":
                    reihe = Werte.D10;
                    break;
                case "D20":
                    reihe = Werte.D20;
                    break;
                case "D40":
                    reihe = Werte.D40;
                    break;
                case "E3":
                    reihe = Werte.E3;
                    break;
                case "E6":
                    reihe = Werte.E6;
                    break;
                case "E12":
                    reihe = Werte.E12;
                    break;
                case "E24":
                    reihe = Werte.E24;
                    break;
                case "E48":
                    reihe = Werte.E48;
                    break;
            }
        }
        return reihe;
    }

    /**
     * NORM(x, series): maps a numeric value through Werte.getWert with the series from
     * getNormReihe. The unit is kept for a CalcPhysical whose unit is not EINS.
     */
    public static class NORM extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 2)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");
            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {

                // This map branch runs before the series is resolved, and the series argument is
                // not passed to map.
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;
                }

                // isNumeric is also required, so a CalcNumerical that is not numeric leaves the
                // call unevaluated.
                if (params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                    CalcNumerical w = (CalcNumerical) params[0];

                    // A numeric series that is not a vector throws inside getNormReihe; an unknown
                    // name returns null, and the call falls back unevaluated.
                    double[] reihe = getNormReihe(this, params[1]);

                    if (reihe != null) {
                        double d = Werte.getWert(w.toDouble(), reihe);
                        if (w instanceof CalcPhysical && !w.getRechenEinheit().isEins())
                            return new CalcDoubleEinheit(d, w.getRechenEinheit());
                        else
                            return new CalcDouble(d);

                    }
                }
            }

            return toCalcErgebnis(params);
        }
    }

    /**
     * NORMup(x, series): same as NORM, but looks the value up with Werte.getAuf.
     */
    public static class NORMup extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 2)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");
            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;
                }
                if (params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                    CalcNumerical w = (CalcNumerical) params[0];

                    // The series rules are the same as in NORM: a vector, a named Werte table, or
                    // null for fallback.
                    double[] reihe = getNormReihe(this, params[1]);

                    if (reihe != null) {
                        double d = Werte.getAuf(w.toDouble(), reihe);
                        if (w instanceof CalcPhysical && !w.getRechenEinheit().isEins())
                            return new CalcDoubleEinheit(d, w.getRechenEinheit());
                        else
                            return new CalcDouble(d);

                    }
                }
            }

            return toCalcErgebnis(params);
        }
    }

    /**
     * NORMdown(x, series): same as NORM, but looks the value up with Werte.getAbrunden.
     */
    public static class NORMdown extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 2)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");
            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;
                }
                if (params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                    CalcNumerical w = (CalcNumerical) params[0];

                    double[] reihe = getNormReihe(this, params[1]);

                    if (reihe != null) {
                        double d = Werte.getAbrunden(w.toDouble(), reihe);
                        if (w instanceof CalcPhysical && !w.getRechenEinheit().isEins())
                            return new CalcDoubleEinheit(d, w.getRechenEinheit());
                        else
                            return new CalcDouble(d);

                    }
                }
            }

            return toCalcErgebnis(params);
        }
    }

    /**
     * IsNORM(x, series): true when x equals, within the tolerance of a new CalcToleranz, what
     * Werte.getWert returns for x, so it tests whether x is already a value getWert would give.
     */
    public static class IsNORM extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 2)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumerical) {
                    double[] reihe = getNormReihe(this, params[1]);

                    if (reihe != null) {
                        CalcNumerical w = (CalcNumerical) params[0];
                        double d = w.toDouble();
                        return new CalcBoolean(new CalcToleranz().equals(d, Werte.getWert(d, reihe)));

                    }
                }
            }
            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.EINS;
        }
    }


    /**
     * E12(x): NORM with the series fixed to Werte.E12, so it takes a single argument.
     */
    public static class E12 extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");
            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;
                }
                // Unlike NORM, this does not check isNumeric before reading the value.
                if (params[0] instanceof CalcNumerical) {
                    CalcNumerical w = (CalcNumerical) params[0];
                    double d = Werte.getWert(w.toDouble(), Werte.E12);
                    if (w instanceof CalcPhysical && !w.getRechenEinheit().isEins())
                        return new CalcDoubleEinheit(d, w.getRechenEinheit());
                    else
                        return new CalcDouble(d);
                }
            }

            return toCalcErgebnis(params);
        }
    }

    /**
     * IsE12(x): IsNORM with the fixed Werte.E12 series and the same tolerance comparison.
     */
    public static class IsE12 extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumerical) {
                    CalcNumerical w = (CalcNumerical) params[0];
                    double d = w.toDouble();
                    return new CalcBoolean(new CalcToleranz().equals(d, Werte.getWert(d, Werte.E12)));
                }
            }
            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.EINS;
        }
    }

    /**
     * E12up(x): NORMup with the fixed Werte.E12 series, through Werte.getAuf.
     */
    public static class E12up extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");
            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;
                }
                if (params[0] instanceof CalcNumerical) {
                    CalcNumerical w = (CalcNumerical) params[0];
                    double d = Werte.getAuf(w.toDouble(), Werte.E12);
                    if (w instanceof CalcPhysical && !w.getRechenEinheit().isEins())
                        return new CalcDoubleEinheit(d, w.getRechenEinheit());
                    else
                        return new CalcDouble(d);
                }
            }
            return toCalcErgebnis(params);
        }
    }

    /**
     * E12down(x): NORMdown with the fixed Werte.E12 series, through Werte.getAbrunden.
     */
    public static class E12down extends Calculate.CalculateFunctionGE {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");
            if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis A;
                    A = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    A = A.optimize(vars, cp);
                    return A;
                }
                if (params[0] instanceof CalcNumerical) {
                    CalcNumerical w = (CalcNumerical) params[0];
                    double d = Werte.getAbrunden(w.toDouble(), Werte.E12);
                    if (w instanceof CalcPhysical && !w.getRechenEinheit().isEins())
                        return new CalcDoubleEinheit(d, w.getRechenEinheit());
                    else
                        return new CalcDouble(d);
                }
            }
            return toCalcErgebnis(params);
        }
    }

    /**
     * Exp(x): exponential function. Real, complex and unitless unit values are evaluated
     * numerically. In symbolic mode, integer and rational arguments are kept exact, and in
     * SYMBOLIC mode an unevaluated argument becomes the power with base e.
     */
    public static class Exp extends Calculate.CalculateFunctionTrig {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) &&
                    params[0] instanceof CalcNumerical) {
                CalcNumerical x1 = (CalcNumerical) params[0];
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;
                } else if (x1 instanceof CalcLong && cp.symbolicMode) {
                    return toCalcErgebnis(params);
                } else if (x1 instanceof CalcRational && cp.symbolicMode) {
                    // A rational z/n becomes an n-th root through SymbolWurzel when showpotenz is
                    // AUTO or SQRT, following exp(z/n) = exp(z)^(1/n); the base comes from
                    // toCalcErgebnis on the numerator. Example: 3/2 uses the numerator 3 and root
                    // order 2. Other showpotenz settings keep the call unevaluated.
                    if (cp.showpotenz == CalcParams.SHOWPOTENZ.AUTO || cp.showpotenz == CalcParams.SHOWPOTENZ.SQRT)
                        return new SymbolWurzel( cp,
                                toCalcErgebnis(new CalcLong(((CalcRational) x1).getZ())),
                                new CalcLong(((CalcRational) x1).getN()));
                    else
                        return toCalcErgebnis(params);
                } else if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
                    // Without symbolicMode, or for doubles, Math.exp computes the value, so exp(1)
                    // becomes a double near 2.718.
                    return new CalcDouble(Math.exp(x1.toDouble()));
                } else if (x1 instanceof CalcComplex) {
                    return new CalcComplex(x1.toComplex().exp());
                } else if (x1 instanceof CalcDoubleEinheit) {
                    // A unit value is accepted only when isEinheitenlos holds; any real unit
                    // throws, because the exponent must be dimensionless.
                    if (x1.isEinheitenlos())
                        return new CalcDouble(Math.exp(x1.toDouble()));
                    else
                        throw new FormelParserException(this, "Exponentialfunktion funktioniert nur mit einheitenlosen Werten");
                } else if (x1 instanceof CalcComplexEinheit) {
                    if (x1.isEinheitenlos())
                        return new CalcComplex(x1.toComplex().exp());
                    else
                        throw new FormelParserException(this, "Exponentialfunktion funktioniert nur mit einheitenlosen Werten");
                }
            }

            // Reached only when no numeric branch returned, for example with a symbolic argument.
            // In SYMBOLIC mode the call is then rewritten as a power with base Math.E and the
            // argument as exponent.
            if (cp.optmode.ge(ZielEinheit.OPTMODE.SYMBOLIC))
                return CalcErgebnis.newSymbolPotenz(cp, new CalcDouble(Math.E), params[0]);

            return toCalcErgebnis(params);
        }

    }

    /**
     * Ln(x): natural logarithm, with the same type dispatch as Exp but no symbolic shortcuts for
     * integers or rationals.
     */
    public static class Ln extends Calculate.CalculateFunctionTrig {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) &&
                    params[0] instanceof CalcNumerical) {
                CalcNumerical x1 = (CalcNumerical) params[0];
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;
                } else if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
                    // Math.log gives NaN for a negative real and negative infinity for zero, so
                    // negative reals are not turned into complex results here.
                    return new CalcDouble(Math.log(x1.toDouble()));
                } else if (x1 instanceof CalcComplex) {
                    return new CalcComplex(x1.toComplex().ln());
                } else if (x1 instanceof CalcDoubleEinheit) {
                    if (x1.isEinheitenlos())
                        return new CalcDouble(Math.log(x1.toDouble()));
                    else
                        throw new FormelParserException(this, "ln funktioniert nur mit einheitenlosen Werten");
                } else if (x1 instanceof CalcComplexEinheit) {
                    if (x1.isEinheitenlos())
                        return new CalcComplex(x1.toComplex().ln());
                    else
                        throw new FormelParserException(this, "ln funktioniert nur mit einheitenlosen Werten");
                }
            }
            // A symbolic constant named e gives the long 1 directly; this check runs only after
            // the numeric branches have not returned.
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof SymbolKonstante && ((SymbolKonstante) params[0]).getName().equals("e")) {
                return new CalcLong(1);
            }
            return toCalcErgebnis(params);
        }

    }
    /**
     * Log10(x): base-10 logarithm, with the same dispatch and unit rule as Ln; complex inputs use
     * Complex.log.
     */
    public static class Log10 extends Calculate.CalculateFunctionTrig {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) &&
                    params[0] instanceof CalcNumerical) {
                CalcNumerical x1 = (CalcNumerical) params[0];
                if (params[0] instanceof CalcNumericAlgebra) {
                    CalcErgebnis x;
                    x = ((CalcNumericAlgebra) params[0]).map(this.getFunctionName());
                    x = x.optimize(vars, cp);
                    return x;
                } else if (x1 instanceof CalcLong || x1 instanceof CalcRational || x1 instanceof CalcDouble) {
                    // Example: 1000 gives 3.0, and negative reals give NaN, as with Ln.
                    return new CalcDouble(Math.log10(x1.toDouble()));
                } else if (x1 instanceof CalcComplex) {
                    return new CalcComplex(x1.toComplex().log());
                } else if (x1 instanceof CalcDoubleEinheit) {
                    if (x1.isEinheitenlos())
                        return new CalcDouble(Math.log10(x1.toDouble()));
                    else
                        throw new FormelParserException(this, "log funktioniert nur mit einheitenlosen Werten");
                } else if (x1 instanceof CalcComplexEinheit) {
                    if (x1.isEinheitenlos())
                        return new CalcComplex(x1.toComplex().log());
                    else
                        throw new FormelParserException(this, "log funktioniert nur mit einheitenlosen Werten");
                }
            }
            return toCalcErgebnis(params);
        }

    }

    /**
     * KGV(a, b, ...): combines the long forms of all numeric arguments with CalcLong.kgV, the same
     * helper Random uses for its common denominator.
     */
    public static class KGV extends Calculate.CalculateFunctionEins {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length < 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) )
            {
                // num turns false at the first non-numeric argument. The loop still runs to the
                // end, but any symbolic argument makes the whole call fall back, because its slot
                // in the array would hold only the default 0.
                boolean num = true;
                long[] e = new long[params.length];
                for ( int i=0;i<params.length;i++)
                    if (params[i] instanceof CalcNumerical)
                    {
                        // Each value is reduced by toLong before kgV sees it.
                        e[i]=params[i].toLong();
                    }
                    else
                    {
                        num=false;
                    }
                if (num)
                    return new CalcLong(CalcLong.kgV(e));
            }
            return toCalcErgebnis(params);
        }
    }

    /**
     * GGT(a, b, ...): collects long values the same way as KGV and combines them with
     * CalcLong.ggT.
     */
    public static class GGT extends Calculate.CalculateFunctionEins {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length < 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) )
            {
                // As in KGV, a single non-numeric argument sends the whole call to the fallback.
                boolean num = true;
                long[] e = new long[params.length];
                for ( int i=0;i<params.length;i++)
                    if (params[i] instanceof CalcNumerical)
                    {
                        e[i]=params[i].toLong();
                    }
                    else
                    {
                        num=false;
                    }
                if (num)
                    return new CalcLong(CalcLong.ggT(e));
            }
            return toCalcErgebnis(params);
        }
    }
    /**
     * IsPrim(x): tests the long form of a numeric argument with CalcLong.isPrim and returns a
     * CalcBoolean. There is no map branch, so a CalcNumericAlgebra that is CalcNumerical also goes
     * through toLong.
     */
    public static class IsPrim extends CalculateFunction {

        @Override
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1)
                throw new FormelParserException(this, "falsche Parameter-Anzahl");

            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) &&
                    params[0] instanceof CalcNumerical) {
                CalcNumerical x1 = (CalcNumerical) params[0];
                    return new CalcBoolean(CalcLong.isPrim(x1.toLong()));

            }
            return toCalcErgebnis(params);
        }

        @Override
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
            return RechenEinheit.EINS;
        }

    }

}
