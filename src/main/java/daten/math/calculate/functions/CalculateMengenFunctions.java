/*
 * Implements the formula evaluator's set and statistics functions as nested CalculateFunction
 * subclasses. Each one first reduces its arguments through getArgumentsOptimized. It computes a
 * concrete result only when cp.optmode reaches NUMERIC and the arguments report themselves
 * numeric; otherwise it hands the optimized arguments to toCalcErgebnis instead of evaluating. A
 * CalcVector serves as the set type, a plain value that is not a CalcNumericAlgebra is mostly
 * handled as a one-element set, and other algebra types such as matrices are rejected with a
 * FormelParserException. The nested classes share no state, and the toEinheit overrides take the
 * result unit from the first argument.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcCalcable;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcNumericAlgebra;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.CalculateFunctionBoolsch;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Alle Mengenoperationen der Mathematikklasse 
 */
public class CalculateMengenFunctions {


    /**
     * Median of a single vector: the middle element of the sorted vector for an odd count, the
     * mean of the two middle elements for an even count, and long zero for an empty vector.
     */
    public static class SetMedian extends CalculateFunction {

        /**
         * Arguments are optimized first so that nested expressions are already reduced to numbers
         * or vectors before the type checks below.
         */
        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            // Exactly one argument is required; a wrong count throws even in modes where
            // evaluation would otherwise be deferred.
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            // The numeric path runs only when the target mode reaches NUMERIC and the argument is
            // numeric; every other case keeps the call unevaluated through toCalcErgebnis in the
            // else branch.
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                // A plain number is its own median, so it is returned unchanged.
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    // The sorted vector replaces v1. This call sits outside any try, so an
                    // exception from sorting propagates to the caller instead of being turned into
                    // the message below.
                    v1 = v1.sort();
                    // An empty vector yields the long zero rather than an error.
                    if (v1.getDimension() == 0)
                        return new CalcLong(0);
                    // For odd counts integer division hits the middle: with 5 elements 5/2 = 2,
                    // which is the third element.
                    if (v1.getDimension() % 2 == 1)
                        return (v1.get(v1.getDimension()/2));
                    // For even counts the two middle elements are averaged with the calculator's
                    // own plus and div, so number types and units follow its arithmetic. For
                    // example, [4, 1, 3, 2] sorts to [1, 2, 3, 4], get(2) = 3 plus get(1) = 2
                    // gives 5, and dividing by 2 gives the median.
                    return (v1.get(v1.getDimension()/2).plus(cp, v1.get(v1.getDimension()/2 - 1)).div(cp, new CalcLong(2)));
                }
                // Reached for numeric algebra values that are not vectors, such as a matrix.
                throw new FormelParserException(this, "Die Mediante ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        /**
         * The median's unit is the first argument's unit. Every further argument must evaluate to
         * an equal unit or a RuntimeException is thrown; with a single argument the loop body
         * never runs.
         */
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            for (int i = 1; i < arguments.size(); i++) {
                if (!eh.equals(((CalcCalcable) arguments.get(i)).toEinheit(vars, cp))) {
                    throw new RuntimeException("Einheitenfehler bei der Mediante!");
                }
            }
            return eh;
        }

    }

    /**
     * Returns the single vector argument sorted via CalcVector.sort; a plain number is passed back
     * as it is.
     */
    public static class SetSort extends CalculateFunction {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    // Any exception from sort is swallowed here, so the caller sees the
                    // FormelParserException below instead.
                    try {
                        v1 = v1.sort();
                        return v1;
                    } catch (Exception ex) {}
                }
                // Reached for matrices and other non-vector algebra values as well as when sort
                // failed.
                throw new FormelParserException(this, "Mengen sortieren ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        /**
         * Sorting leaves the unit as it is, so the first argument's unit is returned.
         */
        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return eh;
        }

    }

    /**
     * Like SetSort, but the result comes from sortNoDuplicate on the single vector argument.
     */
    public static class SetSortNoDuplicate extends CalculateFunction {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        // Failures from sortNoDuplicate fall through to the exception below.
                        v1 = v1.sortNoDuplicate();
                        return v1;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Mengen sortieren ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return eh;
        }

    }

    /**
     * Applies CalcVector.noDuplicate to the single vector argument without the explicit sort of
     * SetSortNoDuplicate; a plain number is returned as is.
     */
    public static class SetNoDuplicate extends CalculateFunction {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        // The element order is whatever noDuplicate produces; no sort is applied
                        // here.
                        v1 = v1.noDuplicate();
                        return v1;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Mengen sortieren ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return eh;
        }

    }

    /**
     * Returns the vector produced by CalcVector.shuffle from the single argument. A plain number
     * comes back unchanged and other algebra types are rejected.
     */
    public static class SetShuffle extends CalculateFunction {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        v1 = v1.shuffle();
                        return v1;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Mengen sortieren ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return eh;
        }

    }

    /**
     * Mode of a single vector, delegated to CalcVector.modus; a plain number is its own mode.
     * There is no toEinheit override here, so that method is inherited.
     */
    public static class SetModus extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        CalcErgebnis ret = v1.modus();
                        return ret;
                    } catch (Exception ex) {}
                }
                // Exceptions from modus are caught above, so a failing modus call and a non-vector
                // algebra value both end here.
                throw new FormelParserException(this, "Modus ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Counts elements. With one argument it returns the number of elements; with two it returns
     * how often the second argument occurs in the first.
     */
    public static class SetCount extends Calculate.CalculateFunctionEins {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            // Two-argument form: the second argument must be a plain value, not a vector or other
            // algebra type. If that fails, or the mode is below NUMERIC, the call is kept through
            // toCalcErgebnis.
            if (params.length == 2) {
                if (
                    cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) &&
                    params[0] instanceof CalcNumerical && params[1] instanceof CalcNumerical &&
                    params[0].isNumeric() && params[1].isNumeric() &&
                    !(params[1] instanceof CalcNumericAlgebra)
                ) {
                    // When the first argument is itself a plain value, the count is 1 if it equals
                    // the searched value and 0 otherwise, so setcount(3, 3) gives 1.
                    if (!(params[0] instanceof CalcNumericAlgebra))
                        return new CalcLong(params[0].equals(params[1]) ? 1 : 0);
                    if (params[0] instanceof CalcVector) {
                        CalcVector v1 = (CalcVector) params[0];
                        try {
                            // For a vector the counting is done by CalcVector.count; its
                            // exceptions are swallowed and reported by the message below.
                            CalcErgebnis ret = v1.count(params[1]);
                            return ret;
                        } catch (Exception ex) {}
                    }
                    throw new FormelParserException(this, "setcount ist nur mit einfachen Mengen(Vektoren) möglich!!");
                } else {
                    return toCalcErgebnis(params);
                }
            } else {
                // Any argument count other than one or two throws.
                if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei setcount");
                if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                    // A single plain value counts as a set of one element.
                    if (!(params[0] instanceof CalcNumericAlgebra))
                        return new CalcLong(1);
                    if (params[0] instanceof CalcVector) {
                        CalcVector v1 = (CalcVector) params[0];
                        // The size of a vector is its dimension, so an empty vector gives 0.
                        return new CalcLong(v1.getDimension());
                    }
                    throw new FormelParserException(this, "setcount ist nur mit einfachen Mengen(Vektoren) möglich!!");
                } else {
                    return toCalcErgebnis(params);
                }
            }
        }

    }

    /**
     * Returns the single vector argument in reverse element order via CalcVector.reverse; plain
     * numbers pass through unchanged.
     */
    public static class SetReverse extends CalculateFunction {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        v1 = v1.reverse();
                        return v1;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Mengen sortieren ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return eh;
        }

    }

    /**
     * Arithmetic mean of a single vector, built with the calculator's plus and div so that the
     * elements' number types and units carry into the result.
     */
    public static class SetMittel extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        // An empty vector gives long zero rather than a division by zero.
                        if (v1.getDimension() == 0)
                            return new CalcLong(0);
                        // The running sum starts from the first element, so no separate zero value
                        // enters the sum.
                        CalcErgebnis ret = v1.get(0);
                        for (int i = 1; i < v1.getDimension(); i++) {
                            ret = ret.plus(cp, v1.get(i));
                        }
                        // Divides by the element count: [1, 2, 6] sums to 9, and 9 divided by 3
                        // gives 3. Errors from plus or div are swallowed by the catch and end in
                        // the message below.
                        ret = ret.div(cp, new CalcLong(v1.getDimension()));
                        return ret;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "setmittel ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Quadratic mean of a single vector: the square root of the mean of the squared elements,
     * using the calculator's mul, plus, div and sqrt.
     */
    public static class SetQuadratMittel extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        if (v1.getDimension() == 0)
                            return new CalcLong(0);
                        // Each element is squared with mul on itself, and the running sum starts
                        // with the first square.
                        CalcErgebnis ret = v1.get(0).mul(cp, v1.get(0));
                        for (int i = 1; i < v1.getDimension(); i++) {
                            ret = ret.plus(cp, v1.get(i).mul(cp, v1.get(i)));
                        }
                        ret = ret.div(cp, new CalcLong(v1.getDimension()));
                        // Example: [3, 4] gives 9 + 16 = 25, divided by 2 is 12.5, whose square
                        // root is about 3.536.
                        ret = ret.sqrt(cp);
                        return ret;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "setquadratmittel ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Geometric mean of a single vector of real numbers that share one unit, computed in double
     * precision as the n-th root of the product.
     */
    public static class SetGeoMittel extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        // Unlike mean and sum, an empty vector is an error here. This
                        // FormelParserException escapes because the catch below rethrows it.
                        if (v1.getDimension() == 0)
                            throw new FormelParserException(this, "setgeomittel ist nur von Vektorn mit einer Dimension größer null möglich!!");
                        CalcErgebnis x = v1.get(0);
                        // Only CalcLong, CalcDouble and CalcDoubleEinheit elements are accepted;
                        // any other element type stops the computation.
                        if (!(x instanceof CalcLong) && !(x instanceof CalcDouble) && !(x instanceof CalcDoubleEinheit))
                            throw new FormelParserException(this, "setgeomittel ist nur reellen positiven Zahlen gleicher Einheit möglich!!");
                        // The first element's computing unit and original unit become the
                        // reference for every later element and for the result.
                        RechenEinheitNumeric re = x.getRechenEinheit();
                        Einheit oe = x.getOriginalEinheit();
                        double prod = x.toDouble();
                        // Only a negative value is rejected; zero passes and makes the whole mean
                        // 0.
                        if (prod < 0.0)
                            throw new FormelParserException(this, "setgeomittel ist nur reellen positiven Zahlen gleicher Einheit möglich!!");
                        for (int i = 1; i < v1.getDimension(); i++) {
                            x = v1.get(i);
                            if (!(x instanceof CalcLong) && !(x instanceof CalcDouble) && !(x instanceof CalcDoubleEinheit))
                                throw new FormelParserException(this, "setgeomittel ist nur reellen positiven Zahlen gleicher Einheit möglich!!");
                            // The sign test is on the running product. Every earlier product was
                            // non-negative, so a negative element turns it negative and is
                            // rejected at once, except when the product is already zero.
                            prod *= x.toDouble();
                            if (prod < 0.0)
                                throw new FormelParserException(this, "setgeomittel ist nur reellen positiven Zahlen gleicher Einheit möglich!!");
                            // Every element's computing unit must equal the first one's, so mixed
                            // units are rejected.
                            if (!x.getRechenEinheit().equals(re))
                                throw new FormelParserException(this, "setgeomittel ist nur reellen positiven Zahlen gleicher Einheit möglich!!");
                        }
                        // This takes the n-th root of the product: [2, 8] multiplies to 16, and
                        // 16^(1/2) gives 4. A very large product can overflow the double to
                        // infinity before the root is taken.
                        prod = Math.pow(prod, 1.0 / v1.getDimension());
                        // A unit-free result is returned as a plain CalcDouble; otherwise the
                        // reference units are attached.
                        if (re.isEins()) return new CalcDouble(prod);
                        return new CalcDoubleEinheit(prod, re, oe);
                    } catch (FormelParserException ex) {
                        throw ex;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "setgeomittel ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Population variance of a single vector of real numbers with one shared unit, dividing by the
     * element count rather than by count minus one.
     */
    public static class SetVarianz extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        if (v1.getDimension() == 0)
                            throw new FormelParserException(this, "setvarianz ist nur von Mengen mit einer Dimension größer null möglich!!");
                        CalcErgebnis x = v1.get(0);
                        if (!(x instanceof CalcLong) && !(x instanceof CalcDouble) && !(x instanceof CalcDoubleEinheit))
                            throw new FormelParserException(this, "setvarianz ist nur reellen positiven Zahlen gleicher Einheit möglich!!");
                        RechenEinheitNumeric re = x.getRechenEinheit();
                        Einheit oe = x.getOriginalEinheit();
                        // The values are collected as doubles first because the mean must be known
                        // before the squared deviations can be summed.
                        Vector<Double> werte = new Vector<Double>();
                        werte.add(x.toDouble());
                        for (int i = 1; i < v1.getDimension(); i++) {
                            x = v1.get(i);
                            if (!(x instanceof CalcLong) && !(x instanceof CalcDouble) && !(x instanceof CalcDoubleEinheit))
                                throw new FormelParserException(this, "setvarianz ist nur reellen positiven Zahlen gleicher Einheit möglich!!");
                            werte.add(x.toDouble());
                            // Unit equality with the first element is enforced for each later
                            // element; unlike SetGeoMittel, negative values are accepted.
                            if (!x.getRechenEinheit().equals(re))
                                throw new FormelParserException(this, "setvarianz ist nur reellen positiven Zahlen gleicher Einheit möglich!!");
                        }
                        double mw = 0.0; // mittelwert
                        for (int i = 0; i < werte.size(); i++) {
                            mw += werte.get(i);
                        }
                        // The vector is known to be non-empty here, so this division never divides
                        // by zero.
                        mw /= werte.size();
                        double v = 0.0; // varianz
                        for (int i = 0; i < werte.size(); i++) {
                            v += (werte.get(i) - mw)*(werte.get(i) - mw);
                        }
                        // Example: [1, 3] has mean 2 and squared deviations 1 and 1, which sum to
                        // 2; divided by 2 this gives variance 1.
                        v /= werte.size();
                        if (re.isEins()) return new CalcDouble(v);
                        // The variance carries the square of the elements' unit, so both the
                        // computing unit and the original unit are raised to the power 2.
                        return new CalcDoubleEinheit(v, re.pot(2), oe.pot(2));
                    } catch (FormelParserException ex) {
                        throw ex;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "setvarianz ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Sum of the elements of a single vector using the calculator's plus. An empty vector sums to
     * long zero and a plain number is its own sum.
     */
    public static class SetSum extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        if (v1.getDimension() == 0)
                            return new CalcLong(0);
                        // For example, [1, 2, 6] gives 9; exceptions from plus are swallowed and
                        // replaced by the message below.
                        CalcErgebnis ret = v1.get(0);
                        for (int i = 1; i < v1.getDimension(); i++) {
                            ret = ret.plus(cp, v1.get(i));
                        }
                        return ret;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "setmittel ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Concatenates any number of plain values and vectors into one vector in argument order,
     * keeping duplicates; with no arguments the result is an empty vector.
     */
    public static class SetUnion extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length == 0) return new CalcVector();
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                Vector<CalcErgebnis> v = new Vector<CalcErgebnis>();
                for (int i = 0; i < params.length; i++) {
                    // A non-numeric argument keeps the whole call unevaluated. The check runs
                    // argument by argument, so a matrix in an earlier position throws first.
                    if (!params[i].isNumeric())
                        return toCalcErgebnis(params);
                    // Plain values are appended as one element and vectors contribute each of
                    // their elements, so setunion(1, [2, 3], 2) gives [1, 2, 3, 2].
                    if (!(params[i] instanceof CalcNumericAlgebra)) {
                        v.add(params[i]);
                    } else {
                        if (params[i] instanceof CalcVector) {
                            CalcVector v1 = (CalcVector) params[i];
                            for (int j = 0; j < v1.getDimension(); j++) {
                                v.add(v1.get(j));
                            }
                        } else {
                            // Numeric algebra values other than vectors, such as matrices, throw.
                            throw new FormelParserException(this, "setunion funktioniert nur mit Werten und Vektoren!!");
                        }
                    }
                }
                CalcVector ret = new CalcVector(v);
                return ret;
            } else {
                return toCalcErgebnis(params);
            }
        }

    }


    /**
     * Collects elements exactly like SetUnion, then passes the combined vector through
     * sortNoDuplicate.
     */
    public static class SetUnionNoDuplicate extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length == 0) return new CalcVector();
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                Vector<CalcErgebnis> v = new Vector<CalcErgebnis>();
                for (int i = 0; i < params.length; i++) {
                    if (!params[i].isNumeric())
                        return toCalcErgebnis(params);
                    if (!(params[i] instanceof CalcNumericAlgebra)) {
                        v.add(params[i]);
                    } else {
                        if (params[i] instanceof CalcVector) {
                            CalcVector v1 = (CalcVector) params[i];
                            for (int j = 0; j < v1.getDimension(); j++) {
                                v.add(v1.get(j));
                            }
                        } else {
                            throw new FormelParserException(this, "setunion funktioniert nur mit Werten und Vektoren!!");
                        }
                    }
                }
                CalcVector ret = new CalcVector(v);
                // Unlike the single-vector functions, an exception from sortNoDuplicate is not
                // caught here and reaches the caller.
                ret = ret.sortNoDuplicate();
                return ret;
            } else {
                return toCalcErgebnis(params);
            }
        }

    }


    /**
     * Intersection of any number of plain values and vectors, folded left to right with
     * CalcVector.cut; no arguments give an empty vector.
     */
    public static class SetCut extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length == 0) return new CalcVector();
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
                // The empty start value is always replaced at i == 0 by the first argument.
                CalcVector cut = new CalcVector();
                for (int i = 0; i < params.length; i++) {
                    if (!params[i].isNumeric())
                        return toCalcErgebnis(params);
                    if (!(params[i] instanceof CalcNumericAlgebra)) {
                        // A plain first value becomes a one-element vector; later plain values are
                        // passed to cut as they are.
                        if (i == 0)
                            cut = new CalcVector(params[i]);
                        else
                            cut = cut.cut(params[i]);
                    } else {
                        if (params[i] instanceof CalcVector) {
                            CalcVector v1 = (CalcVector) params[i];
                            // A first vector becomes the starting set itself, and each later
                            // vector is intersected with the running result. With a single vector
                            // argument, setcut therefore returns that vector.
                            if (i == 0)
                                cut = v1;
                            else
                                cut = cut.cut(v1);
                        } else {
                            throw new FormelParserException(this, "setcut funktioniert nur mit Werten und Vektoren!!");
                        }
                    }
                }
                // The result is whatever the last cut produced.
                return cut;
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Tests whether two arguments hold the same elements regardless of order and returns a
     * CalcBoolean; plain values are wrapped as one-element vectors first.
     */
    public static class SetCompare extends CalculateFunctionBoolsch {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            // The numeric path needs NUMERIC mode, a CalcNumerical first argument and both
            // arguments numeric; otherwise the call stays unevaluated.
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric() && params[1].isNumeric()) {
                CalcVector p1, p2;
                if (!(params[0] instanceof CalcNumericAlgebra)) {
                    p1 = new CalcVector(params[0]);
                } else {
                    if (!(params[0] instanceof CalcVector)) throw new FormelParserException(this, "setcompare ist nur mit einfachen Mengen(Vektoren) möglich!!");
                    p1 = (CalcVector) params[0];
                }
                if (!(params[1] instanceof CalcNumericAlgebra)) {
                    p2 = new CalcVector(params[1]);
                } else {
                    if (!(params[1] instanceof CalcVector)) throw new FormelParserException(this, "setcompare ist nur mit einfachen Mengen(Vektoren) möglich!!");
                    p2 = (CalcVector) params[1];
                }
                // Sorting both sides before equals removes element order from the comparison.
                p1 = p1.sort();
                p2 = p2.sort();
                boolean ret = p1.equals(p2);
                return new CalcBoolean(ret);
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Like SetCompare, but each side goes through sortNoDuplicate before equals.
     */
    public static class SetCompareNoDuplicate extends CalculateFunctionBoolsch {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric() && params[1].isNumeric()) {
                CalcVector p1, p2;
                if (!(params[0] instanceof CalcNumericAlgebra)) {
                    p1 = new CalcVector(params[0]);
                } else {
                    if (!(params[0] instanceof CalcVector)) throw new FormelParserException(this, "setcompare ist nur mit einfachen Mengen(Vektoren) möglich!!");
                    p1 = (CalcVector) params[0];
                }
                if (!(params[1] instanceof CalcNumericAlgebra)) {
                    p2 = new CalcVector(params[1]);
                } else {
                    if (!(params[1] instanceof CalcVector)) throw new FormelParserException(this, "setcompare ist nur mit einfachen Mengen(Vektoren) möglich!!");
                    p2 = (CalcVector) params[1];
                }
                p1 = p1.sortNoDuplicate();
                p2 = p2.sortNoDuplicate();
                boolean ret = p1.equals(p2);
                return new CalcBoolean(ret);
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Tests whether the first argument is part of the second: the intersection of the two, once
     * sorted, must equal the sorted first argument.
     */
    public static class SetPartOf extends CalculateFunctionBoolsch {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric() && params[1].isNumeric()) {
                CalcVector p1, p2;
                if (!(params[0] instanceof CalcNumericAlgebra)) {
                    p1 = new CalcVector(params[0]);
                } else {
                    if (!(params[0] instanceof CalcVector)) throw new FormelParserException(this, "setcompare ist nur mit einfachen Mengen(Vektoren) möglich!!");
                    p1 = (CalcVector) params[0];
                }
                if (!(params[1] instanceof CalcNumericAlgebra)) {
                    p2 = new CalcVector(params[1]);
                } else {
                    if (!(params[1] instanceof CalcVector)) throw new FormelParserException(this, "setcompare ist nur mit einfachen Mengen(Vektoren) möglich!!");
                    p2 = (CalcVector) params[1];
                }
                // Example: with p1 = [2, 1] and p2 = [1, 2, 3], a cut returning the common
                // elements [1, 2] matches p1 sorted to [1, 2], giving true.
                CalcVector c = p1.cut(p2).sort();
                p1 = p1.sort();
                boolean ret = p1.equals(c);
                return new CalcBoolean(ret);
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Subset test like SetPartOf, but both arguments first pass through sortNoDuplicate.
     */
    public static class SetPartOfNoDuplicate extends CalculateFunctionBoolsch {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 2) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric() && params[1].isNumeric()) {
                CalcVector p1, p2;
                if (!(params[0] instanceof CalcNumericAlgebra)) {
                    p1 = new CalcVector(params[0]);
                } else {
                    if (!(params[0] instanceof CalcVector)) throw new FormelParserException(this, "setcompare ist nur mit einfachen Mengen(Vektoren) möglich!!");
                    p1 = (CalcVector) params[0];
                }
                if (!(params[1] instanceof CalcNumericAlgebra)) {
                    p2 = new CalcVector(params[1]);
                } else {
                    if (!(params[1] instanceof CalcVector)) throw new FormelParserException(this, "setcompare ist nur mit einfachen Mengen(Vektoren) möglich!!");
                    p2 = (CalcVector) params[1];
                }
                // Both sides are deduplicated before the intersection; the later sort calls bring
                // the intersection and the first set into the same order for equals.
                p1 = p1.sortNoDuplicate();
                p2 = p2.sortNoDuplicate();
                CalcVector c = p1.cut(p2).sort();
                p1 = p1.sort();
                boolean ret = p1.equals(c);
                return new CalcBoolean(ret);
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    public static class SetGetMin extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        // Empty vectors and vectors whose isDouble check fails are rejected. This
                        // exception is caught below, and the same message is thrown again
                        // afterwards.
                        if (v1.getDimension() == 0 || !v1.isDouble())
                            throw new FormelParserException(this, "Minimum ist nur von Vektoren mit reellen Zahlen berechenbar!");
                        CalcErgebnis ret = v1.get(0);
                        for (int i = 1; i < v1.getDimension(); i++) {
                            // Strict less-than keeps the first of several equal minima: in [3, 1,
                            // 1] the element at index 1 is returned.
                            if (v1.get(i).toDouble() < ret.toDouble())
                                ret = v1.get(i);
                        }
                        return ret;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Minimum ist nur von Vektoren mit reellen Zahlen berechenbar!");
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Largest element of a single vector; the checks and flow are the same as in SetGetMin with
     * the comparison reversed.
     */
    public static class SetGetMax extends Calculate.CalculateFunctionGE {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (!(params[0] instanceof CalcNumericAlgebra))
                    return params[0];
                if (params[0] instanceof CalcVector) {
                    CalcVector v1 = (CalcVector) params[0];
                    try {
                        if (v1.getDimension() == 0 || !v1.isDouble())
                            throw new FormelParserException(this, "Minimum ist nur von Vektoren mit reellen Zahlen berechenbar!");
                        CalcErgebnis ret = v1.get(0);
                        for (int i = 1; i < v1.getDimension(); i++) {
                            // Strict greater-than keeps the first occurrence among equal maxima.
                            if (v1.get(i).toDouble() > ret.toDouble())
                                ret = v1.get(i);
                        }
                        return ret;
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Minimum ist nur von Vektoren mit reellen Zahlen berechenbar!");
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * Returns the single vector argument without its last element. Unlike most functions here, a
     * plain number is not passed through but rejected.
     */
    public static class SetRemoveLast extends CalculateFunction {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (params[0] instanceof CalcVector) {
                    try {
                        // remove works on the list returned by getVektor, which is then wrapped in
                        // a new CalcVector.
                        Vector<CalcErgebnis> v1 = ((CalcVector) params[0]).getVektor();
                        // On an empty vector size() - 1 is -1, so remove throws and the catch
                        // routes the case to the exception below.
                        v1.remove(v1.size() - 1);
                        return new CalcVector(v1);
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Mengenoperation ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return eh;
        }

    }

    /**
     * Returns the single vector argument without its first element; an empty vector or a plain
     * number ends in the exception below.
     */
    public static class SetRemoveFirst extends CalculateFunction {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (params[0] instanceof CalcVector) {
                    try {
                        Vector<CalcErgebnis> v1 = ((CalcVector) params[0]).getVektor();
                        v1.remove(0);
                        return new CalcVector(v1);
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Mengenoperation ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return eh;
        }

    }

    /**
     * Returns the first element wrapped in a new one-element vector, not as a bare value. On an
     * empty vector get(0) fails, which leads to the exception below.
     */
    public static class SetGetFirst extends CalculateFunction {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (params[0] instanceof CalcVector) {
                    try {
                        CalcVector v1 = (CalcVector) params[0];
                        return new CalcVector(v1.get(0));
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Mengenoperation ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return eh;
        }

    }

    /**
     * Returns the last element as a one-element vector. For an empty vector the index is -1, and
     * that failure ends in the exception below.
     */
    public static class SetGetLast extends CalculateFunction {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei der Mediante");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (params[0] instanceof CalcVector) {
                    try {
                        CalcVector v1 = (CalcVector) params[0];
                        return new CalcVector(v1.get(v1.getDimension() - 1));
                    } catch (Exception ex) {}
                }
                throw new FormelParserException(this, "Mengenoperation ist nur mit einfachen Mengen(Vektoren) möglich!!");
            } else {
                return toCalcErgebnis(params);
            }
        }

        public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) {
            RechenEinheit eh = ((CalcCalcable) arguments.get(0)).toEinheit(vars, cp);
            return eh;
        }

    }

    /**
     * Slice of a vector from index von to index bis, both inclusive and zero-based; exactly three
     * arguments are required.
     */
    public static class SubSet extends Calculate.CalculateFunctionEins {

            public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
                    CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
                    if (params.length == 3) {
                            if (
                                            cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) &&
                                            params[0] instanceof CalcNumerical && params[1] instanceof CalcNumerical && params[2] instanceof CalcNumerical &&
                                            params[0].isNumeric() && params[1].isNumeric() && params[2].isNumeric()
                            ) {
                                    // Both bounds must already be CalcLong values, so a double
                                    // such as 1.0 is rejected.
                                    if (!(params[1] instanceof CalcLong) || !(params[2] instanceof CalcLong))
                                        throw new FormelParserException(this, "Indexfehler bei subset");
                                    // The long bounds are cast to int, so values beyond the int
                                    // range wrap around before the range checks below.
                                    int von = (int) ((CalcLong) params[1]).toLong();
                                    int bis = (int) ((CalcLong) params[2]).toLong();
                                    // Negative bounds or a reversed range throw; von equal to bis
                                    // selects one element.
                                    if (von < 0 || bis < 0 || bis < von)
                                        throw new FormelParserException(this, "Indexfehler bei subset");
                                    if (!(params[0] instanceof CalcVector )) {
                                            throw new FormelParserException(this, "Bei subset muss der erste Parameter eine Menge sein");
                                    } else {
                                            Vector<CalcErgebnis> v1 = ((CalcVector) params[0]).getVektor();
                                            try {
                                                    Vector<CalcErgebnis> ret = new Vector<CalcErgebnis>();
                                                    // The loop stops at the vector end as well as at
                                                    // bis, so bounds past the end are clipped. For
                                                    // example, von = 1, bis = 3 on a five-element vector
                                                    // yields elements 1, 2 and 3, while von = 7 yields
                                                    // an empty vector.
                                                    for (int i = von; i < v1.size() && i <= bis; i++) {
                                                            ret.add(v1.get(i));
                                                    }
                                                    return new CalcVector(ret);
                                            } catch (Exception ex) {}
                                    }
                            }
                            // Reached when the mode is below NUMERIC, when an argument is not
                            // numeric, or when building the slice threw; in each case the call is
                            // kept through toCalcErgebnis.
                            return toCalcErgebnis(params);
                    } else {
                            throw new FormelParserException(this, "falsche Parameter-Anzahl bei subset");
                    }
            }

    }

    /**
     * Returns true for a numeric vector or matrix argument and false for any other numeric value;
     * non-numeric input keeps the call unevaluated.
     */
    public static class IsSet extends CalculateFunctionBoolsch {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (params[0] instanceof CalcVector) {
                    return new CalcBoolean(true);
                }
                if (params[0] instanceof CalcMatrix) {
                    return new CalcBoolean(true);
                }
                return new CalcBoolean(false);
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * True only when the argument is a vector or matrix whose isDouble check holds.
     */
    public static class IsSetNumeric extends CalculateFunctionBoolsch {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (params[0] instanceof CalcVector && ((CalcVector) params[0]).isDouble()) {
                    return new CalcBoolean(true);
                }
                if (params[0] instanceof CalcMatrix && ((CalcMatrix) params[0]).isDouble()) {
                    return new CalcBoolean(true);
                }
                return new CalcBoolean(false);
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * True only for a vector or matrix whose isLong check holds.
     */
    public static class IsSetLong extends CalculateFunctionBoolsch {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (params[0] instanceof CalcVector && ((CalcVector) params[0]).isLong()) {
                    return new CalcBoolean(true);
                }
                if (params[0] instanceof CalcMatrix && ((CalcMatrix) params[0]).isLong()) {
                    return new CalcBoolean(true);
                }
                return new CalcBoolean(false);
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

    /**
     * True only when the numeric argument is itself a CalcLong, so a vector of longs gives false.
     */
    public static class IsLong extends CalculateFunctionBoolsch {

        public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
            CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
            if (params.length != 1) throw new FormelParserException(this, "falsche Parameter-Anzahl bei dem Modus");
            if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && params[0] instanceof CalcNumerical && params[0].isNumeric()) {
                if (params[0] instanceof CalcLong)
                    return new CalcBoolean(true);
                return new CalcBoolean(false);
            } else {
                return toCalcErgebnis(params);
            }
        }

    }

}
