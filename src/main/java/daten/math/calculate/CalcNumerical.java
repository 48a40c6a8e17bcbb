/*
 * Abstract base for numeric results such as CalcLong, CalcRational, CalcDouble, complex values,
 * unit-carrying values, vectors and matrices. It formats them as text or TeX for a target unit,
 * parses literals, and provides power, root, absolute value, min/max, logarithm and comparisons.
 * Most of these operations pick their branch by testing the concrete subclass with instanceof.
 * toString and toTex choose a display unit from the target, the original unit or the optimal form
 * of the calculation unit, convert the SI value into it and add the unit text. pow turns rational
 * exponents into an integer power followed by sqrt, and negative exponents into inversion.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolFunction;
import daten.math.complex.CMatrix;
import daten.math.complex.Complex;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.Rational;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;

public abstract class CalcNumerical extends CalcErgebnis {
    /**
     * Mutable public static, so a change here is seen by every user of the class.
     */
    public static int standardPrintPrec = 4;

    /**
     * Narrows the return type to CalcNumerical and adds no copying beyond what super.clone does.
     */
    @Override
    public CalcNumerical clone() throws CloneNotSupportedException {
        CalcNumerical ret = (CalcNumerical) super.clone();
        return ret;
    }

    /**
     * Answers true for every numeric subclass that does not override it.
     */
    @Override
    public boolean isBruchRat() {
        return true;
    }

    /**
     * Resolves the target unit first and then chooses a display unit. Any exception, including a
     * null unit reaching a method call, is caught and leads to plain formatting with the target's
     * precision and no unit.
     */
    @Override
    public String toString(ZielEinheit ze) {

        if (ze == null) return toString(new PrintPrecision());
        // A FUNCTION target is replaced by the concrete target it yields for this value's
        // calculation unit, so every later mode test sees the resolved target.
        if (ze.getMode() == ZielEinheit.MODE.FUNCTION) ze = ze.getZielEinheit(getRechenEinheit());

        PrintPrecision printPrec = ze.getPrintPrec();
        Einheit eh = null;
        try {
            // Colour mode formats only the double value and never consults a unit.
            if (ze.getMode() == ZielEinheit.MODE.COLOR) {
                return Werte.farbCode(toDouble(), 3, 0);
            }
            // NORMAL mode prefers the unit the value was entered with. Other modes try the
            // target's unit first and then use the same two fallbacks.
            if (ze.getMode() == ZielEinheit.MODE.NORMAL) {
                eh = this.getOriginalEinheit();
                if (eh == null) eh = this.getRechenEinheit().getOptEinheit();
            } else {
                eh = ze.getEinheit();
                if (eh == null) eh = this.getOriginalEinheit();
                if (eh == null) eh = this.getRechenEinheit().getOptEinheit();
            }
            // With fraction or integer precision, a unit that has the dimension of Einheit.EINS is
            // replaced by EINS itself. The number is then formatted against the unit one instead
            // of a scaled dimensionless unit.
            if (ze.getPrintPrec().mode == PrintPrecision.PRECISIONMODE.BRUCH && eh.equalsDimension(Einheit.EINS))
                eh = Einheit.EINS;
            if (ze.getPrintPrec().mode == PrintPrecision.PRECISIONMODE.GANZ && eh.equalsDimension(Einheit.EINS))
                eh = Einheit.EINS;
            String ret = "";
            // Exact types in RATIONAL mode keep their own text form, such as a fraction. The unit
            // text chosen above is still appended at the end.
            if (ze.getMode() == ZielEinheit.MODE.RATIONAL && (this instanceof CalcRational || this instanceof CalcLong)) {
                ret = this.toString();
            } else if (this instanceof CalcComplex || this instanceof CalcComplexEinheit) {
                Complex c = this.toComplex();
                if (ze.getComplexMode() != ZielEinheit.COMPLEXMODE.standard) {
                    c.printmode = ze.getComplexMode();
                }
                if (ze.getMode() == ZielEinheit.MODE.NORMAL)
                    eh = eh.getOptimalEinheit(ze.getFormelZeichen(), c.getAbs());
                if (ze.getForce() == ZielEinheit.FORCEMODE.EINHEIT)
                    eh = eh.getOptimalPrefixEinheit(c.getAbs());
                Complex cp = new Complex(eh.SIwertToWertMitEinheit(c.getReal()), eh.SIwertToWertMitEinheit(c.getImag()),
                        c.printmode);
                ret = cp.toString(printPrec, false);
            } else {
                // A unit printed as "pi" is kept as chosen and is not swapped for an optimal unit.
                if (ze.getMode() == ZielEinheit.MODE.NORMAL && !eh.toString().equals("pi"))
                    eh = eh.getOptimalEinheit(ze.getFormelZeichen(), this.toDouble());
                if (ze.getForce() == ZielEinheit.FORCEMODE.EINHEIT)
                    eh = eh.getOptimalPrefixEinheit(this.toDouble());

                // An empty unit text means there is nothing to append, so the value is formatted
                // by the precision-only overload and returned directly.
                if (eh.toString().length() > 0) {
                    ret = Werte.doubleToString(eh.SIwertToWertMitEinheit(this.toDouble()), printPrec, false);
                } else {
                    return this.toString(printPrec);
                }

            }
            String ehs = eh.toString();
            // Only the unit text "%" passes this test, and it is shown as "'%'".
            if (ehs.length() > 0 && !ehs.startsWith("'") && ehs.equals("%")) {
                ehs = "'" + ehs + "'";
            }

            // A space separates the unit when the number text ends in y, N, i or j and the unit is
            // not quoted, as after a complex suffix or a word such as Infinity or NaN. Otherwise
            // the unit is joined directly, as in "5" plus "m" giving "5m".
            if ((ret.endsWith("y") || ret.endsWith("N") || ret.endsWith("i") || ret.endsWith("j")) && !ehs.startsWith("'")) {
                return ret + " " + ehs;
            } else
                return ret + ehs;
        } catch (Exception ex) {
            System.out.println("Einheit konnte nicht geparst werden");

            return toString(ze.getPrintPrec());
        }
    }

    /**
     * Follows the same unit choice as toString(ZielEinheit), with three differences. It has no
     * RATIONAL branch, it passes the unit to Complex.toString so the complex TeX includes it, and
     * on failure it appends a red error marker naming the target.
     */
    @Override
    public String toTex(ZielEinheit ze) {
        if (ze == null) return toTex(new PrintPrecision());
        if (ze.getMode() == ZielEinheit.MODE.FUNCTION) ze = ze.getZielEinheit(getRechenEinheit());
        PrintPrecision printPrec = ze.getPrintPrec();
        Einheit eh = null;
        try {
            if (ze.getMode() == ZielEinheit.MODE.COLOR) {
                return Werte.farbCode(toDouble(), 3, 0);
            }
            if (ze.getMode() == ZielEinheit.MODE.NORMAL) {
                eh = this.getOriginalEinheit();
                if (eh == null) eh = this.getRechenEinheit().getOptEinheit();
            } else {
                eh = ze.getEinheit();
                if (eh == null) eh = this.getOriginalEinheit();
                if (eh == null) eh = this.getRechenEinheit().getOptEinheit();
            }
            if (ze.getPrintPrec().mode == PrintPrecision.PRECISIONMODE.BRUCH && eh.equalsDimension(Einheit.EINS))
                eh = Einheit.EINS;
            if (ze.getPrintPrec().mode == PrintPrecision.PRECISIONMODE.GANZ && eh.equalsDimension(Einheit.EINS))
                eh = Einheit.EINS;
            String ret = "";

            if (this instanceof CalcComplex || this instanceof CalcComplexEinheit) {
                Complex c = this.toComplex();
                if (ze.getComplexMode() != ZielEinheit.COMPLEXMODE.standard) {
                    c.printmode = ze.getComplexMode();
                }
                if (ze.getMode() == ZielEinheit.MODE.NORMAL)
                    eh = eh.getOptimalEinheit(ze.getFormelZeichen(), c.getAbs());
                if (ze.getForce() == ZielEinheit.FORCEMODE.EINHEIT)
                    eh = eh.getOptimalPrefixEinheit(c.getAbs());
                Complex cp = new Complex(eh.SIwertToWertMitEinheit(c.getReal()), eh.SIwertToWertMitEinheit(c.getImag()),
                        c.printmode);
                ret = cp.toString(printPrec, true, eh);
                return ret;
            } else {
                if (ze.getMode() == ZielEinheit.MODE.NORMAL && !eh.toString().equals("pi"))
                    eh = eh.getOptimalEinheit(ze.getFormelZeichen(), this.toDouble());
                if (ze.getForce() == ZielEinheit.FORCEMODE.EINHEIT)
                    eh = eh.getOptimalPrefixEinheit(this.toDouble());
                if (eh.toString().length() > 0) {
                    ret = Werte.doubleToString(eh.SIwertToWertMitEinheit(this.toDouble()), printPrec, true);
                    String eht = eh.toTex();
                    // In EINHEIT print mode only the unit's TeX is returned. A unit with empty TeX
                    // yields "1", so the caller never gets an empty string.
                    if (ze.getPrintMode() == ZielEinheit.PRINTMODE.EINHEIT) {
                        if (eht.length() > 0) return eht;
                        else
                            return "1";
                    }
                    // The unit's TeX is added after a space only when it is not empty, so a plain
                    // number gets no trailing space.
                    if (eht.length() > 0)
                        ret += " " + eht;

                } else {
                    return this.toTex(printPrec);
                }

            }
            return ret;
        } catch (Exception ex) {
            return toTex(ze.getPrintPrec()) + "\\color{red}{EINHEITENFEHLER: " + ze + "}";
        }
    }

    /**
     * Subclasses must return a numeric result, which narrows the inherited return type.
     */
    @Override
    public abstract CalcNumerical entferneEinheit(VarHash vars, CalcParams params);

    /**
     * A number is already a value, so the same object is returned, not a copy.
     */
    @Override
    public CalcNumerical toWert() {
        return this;
    }

    /**
     * Numbers hold no variables, which matches containsVar returning false, so there is nothing to
     * substitute.
     */
    @Override
    public CalcNumerical insertVars(VarHash vars, CalcParams params) {
        return this;
    }

    /**
     * Returns null instead of throwing. A null input is treated as an empty string, and every
     * parse exception is swallowed before the boolean check below. For example, " 3 " gives the
     * parsed number for 3, and "TRUE" gives CalcBoolean(true).
     */
    static public CalcNumerical parse(String s) {
        if (s == null) s = "";
        s = s.trim();
        try {
            CalcErgebnis.ParseResult r = CalcErgebnis.parse(s, CalcErgebnis.ParseMode.LOESUNG);
            if (r.ergebnis != null && r.ergebnis instanceof CalcNumerical)
                if (r.keinRest()) return (CalcNumerical) r.ergebnis;
                else {
                    // Leftover text after the number is parsed as a unit. Real values become
                    // CalcDoubleEinheit, so a rational loses its exact form. A complex value
                    // becomes CalcComplexEinheit. Any other type with leftover text ends in null,
                    // and so does leftover text that starts with a digit other than the 1 of "1/s".
                    if (!r.rest.trim().matches("(?s)\\d(?!/).*")) {
                        // If parseEinheit throws, the catch below swallows it and the method goes
                        // on to the true/false check, so an unknown unit normally ends in null.
                        Einheit e = Einheit.parseEinheit(r.rest);
                        if (r.ergebnis instanceof CalcLong || r.ergebnis instanceof CalcDouble
                                || r.ergebnis instanceof CalcRational)
                            return new CalcDoubleEinheit(r.ergebnis.toDouble(), e);
                        else if (r.ergebnis instanceof CalcComplex)
                            return new CalcComplexEinheit(((CalcComplex) r.ergebnis).toComplex(), e);
                    }
                }
        } catch (Exception e) {

        }
        // Also reached after a failed parse or an unhandled rest. The text is compared
        // case-insensitively against "true" and "false", and anything else gives null.
        if (s.equalsIgnoreCase("true")) return new CalcBoolean(true);
        else if (s.equalsIgnoreCase("false")) return new CalcBoolean(false);
        return null;
    }

    /**
     * Evaluates a whole expression with the MATH constant set. It returns null when the result is
     * not numeric or when evaluation throws.
     */
    static public CalcNumerical parseTaschenrechner(String s, CalcParams params) {
        try {
            CalcErgebnis e = Calculate.calculate(s, Calculate.getConstants(Calculate.CONST.MATH), params);
            if (!(e instanceof CalcNumerical)) return null;
            return (CalcNumerical) e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * At optimisation mode NUMERIC or above, the direct numeric negation is used. Below that, the
     * inherited behaviour decides.
     */
    @Override
    public CalcErgebnis neg(CalcParams params) {
        if (params.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))
            return this.neg();
        else return super.neg(params);
    }

    /**
     * Same mode rule as neg(params), applied to inversion.
     */
    @Override
    public CalcErgebnis inv(CalcParams params) {
        if (params.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))
            return this.inv();
        else return super.inv(params);
    }

    public abstract CalcNumerical neg();

    public abstract CalcNumerical inv();


    /**
     * The four typed wrappers delegate to the generic operations and cast the result. A
     * non-numeric result therefore raises ClassCastException.
     */
    public CalcNumerical plus(CalcParams params, CalcNumerical right) {
        return (CalcNumerical) plus(params, (CalcErgebnis) right);
    }

    public CalcNumerical mul(CalcParams params, CalcNumerical right) {
        return (CalcNumerical) mul(params, (CalcErgebnis) right);
    }


    public CalcNumerical sub(CalcParams params, CalcNumerical right) {
        return (CalcNumerical) sub(params, (CalcErgebnis) right);
    }

    public CalcNumerical div(CalcParams params, CalcNumerical right) {
        return (CalcNumerical) div(params, (CalcErgebnis) right);
    }

    /**
     * Default for types without units. pow, log10 and the exponent conversion in pow consult this
     * method.
     */
    public boolean isEinheitenlos() {
        return true;
    }

    /**
     * True for the real scalar types, including CalcDoubleEinheit whatever its unit. Vectors,
     * matrices and complex values give false.
     */
    public boolean isDouble() {
        if (this instanceof CalcLong) return true;
        if (this instanceof CalcRational) return true;
        if ((this instanceof CalcDouble)) return true;
        if ((this instanceof CalcDoubleEinheit)) return true;
        return false;
    }

    /**
     * Every real scalar type also counts as complex here. Vectors, matrices and any other type
     * give false.
     */
    public boolean isComplex() {
        if (this instanceof CalcLong) return true;
        if (this instanceof CalcRational) return true;
        if ((this instanceof CalcDouble)) return true;
        if ((this instanceof CalcDoubleEinheit)) return true;
        if ((this instanceof CalcComplex)) return true;
        if ((this instanceof CalcComplexEinheit)) return true;
        return false;
    }

    /**
     * A missing calculation unit and the unit one both count as having no unit.
     */
    public boolean hatEinheit() {
        if (getRechenEinheit() != null) {
            if (!getRechenEinheit().isEins()) return true;
        }
        return false;
    }

    /**
     * The exponent type picks the strategy: symbolic, rational, integer, real, then complex. Every
     * combination not handled falls through to error().
     */
    @Override
    public final CalcErgebnis pow(CalcParams params, CalcErgebnis right) {
        // A double exponent on a unit-carrying base becomes a CalcRational, so it takes the root
        // path below and the unit is raised to a fraction.
        if (!this.isEinheitenlos() && (right instanceof CalcDouble))
            right = new CalcRational(right.toDouble());

        // A unitless base within 1e-6 of e with a symbolic exponent becomes the symbolic
        // exp(exponent). Any other base goes to the inherited symbolic power.
        if (right instanceof CalcSymbol) {
            if (this.isDouble() && isEinheitenlos()) {
                final double de = this.toDouble() - Math.E;
                if (de > -0.000001 && de < 0.000001) {
                    return new SymbolFunction("exp", right);
                }
            } else if ((this instanceof CalcComplex || this instanceof CalcComplexEinheit) && isEinheitenlos()) {
                Complex c = this.toComplex();
                if (c.isposreal()) {
                    final double de = c.getReal() - Math.E;
                    if (de > -0.000001 && de < 0.000001) {
                        return new SymbolFunction("exp", right);
                    }
                }
            }

            return super.pow(params, right);
        }
        if (right instanceof CalcRational) {
            // der Exponent ist gebrochen
            // this kann aber immer noch
            // long, double, complex, doublematrix, complexmatrix sein
            CalcRational r = (CalcRational) right;
            // The exponent z/n is computed as this^z followed by the n-th root. For example,
            // 4^(3/2) gives 4^3 = 64 and then sqrt = 8, which stays a CalcLong because 8^2 == 64.
            return pow(params, new CalcLong(r.getZ())).sqrt(params, (int) r.getN());
        } else if (right instanceof CalcLong) {
            // der exponent ist ganzzahlig
            // this kann immer noch long, rational, double, complex, doublematrix,
            // complexmatrix sein
            int p = (int) right.toLong();
            // A zero exponent returns one of a type matching the base: CalcLong(1) for exact
            // types, 1.0 for double and complex, a unitless CalcDoubleEinheit for CalcPhysical,
            // and the identity matrix with this matrix's row count.
            if (p == 0)
                if (this instanceof CalcLong || this instanceof CalcRational) return new CalcLong(1);
                else if (this instanceof CalcDouble || this instanceof CalcComplex) return new CalcDouble(1.0);
                else if (this instanceof CalcPhysical) return new CalcDoubleEinheit(1.0);
                else if (this instanceof CalcMatrix) {
                    return CalcMatrix.getEinheitsmatrix(((CalcMatrix) this).getZeilen());
                } else error();
            if (p < 0) {
                // For a negative exponent, the base is inverted and raised to the negated
                // exponent. For example, 2^-3 becomes inv(2)^3.
                return inv(params).pow(params, right.neg(params));
            }
            if (this instanceof CalcLong) {
                // The double estimate decides whether the exact long loop can run without leaving
                // the long range. For example, 3^4 gives 81.0, which is in range, so the loop
                // multiplies to 81.
                double derg = Math.pow(this.toDouble(), p);
                if (derg > Long.MAX_VALUE || derg < Long.MIN_VALUE)
                    return new CalcDouble(derg);
                else {
                    long ret = 1;
                    for (int i = 0; i < p; i++) {
                        ret *= this.toLong();
                    }
                    return new CalcLong(ret);
                }
            } else if (this instanceof CalcRational) {
                // Numerator and denominator are each raised to p, so (2/3)^2 gives 4/9. If either
                // double estimate exceeds Long.MAX_VALUE, the result is a CalcDouble.
                double zerg = Math.pow(((CalcRational) this).getZ(), p);
                double nerg = Math.pow(((CalcRational) this).getN(), p);
                if (zerg > Long.MAX_VALUE || nerg > Long.MAX_VALUE)
                    return new CalcDouble(Math.pow(this.toDouble(), p));
                else {
                    long retZ = 1;
                    long retN = 1;
                    long Zx = ((CalcRational) this).getZ();
                    long Nx = ((CalcRational) this).getN();
                    for (int i = 0; i < p; i++) {
                        retZ *= Zx;
                        retN *= Nx;
                    }
                    return new CalcRational(retZ, retN);
                }
            } else if (this instanceof CalcDouble) {
                return new CalcDouble(Math.pow(this.toDouble(), p));
            } else if (this instanceof CalcComplex) {
                return new CalcComplex(this.toComplex().pow(p));
            } else if (this instanceof CalcDoubleEinheit) {
                // For unit-carrying values, the SI value and the calculation unit are both raised
                // to p.
                return new CalcDoubleEinheit(Math.pow(this.toDouble(), p),
                        ((CalcDoubleEinheit) this).getRechenEinheit().pot(p));
            } else if (this instanceof CalcComplexEinheit) {
                return new CalcComplexEinheit(this.toComplex().pow(p),
                        ((CalcComplexEinheit) this).getRechenEinheit().pot(p));
            } else if (this instanceof CalcMatrix) {
                // The matrix is multiplied by itself p-1 times, so p = 1 returns this same object.
                CalcMatrix retv = (CalcMatrix) this;
                for (int i = 1; i < p; i++) {
                    retv = (CalcMatrix) retv.mul(params, ((CalcMatrix) this));
                }
                return retv;
            } else {
                error();
            }
        } else if (((this instanceof CalcLong) || (this instanceof CalcRational) || (this instanceof CalcDouble)
                || ((this instanceof CalcDoubleEinheit) && isEinheitenlos())) && (
                (right instanceof CalcDouble) || (right instanceof CalcLong)
                        || (right instanceof CalcRational) || ((right instanceof CalcDoubleEinheit)
                        && ((CalcDoubleEinheit) right).isEinheitenlos()))
                ) {
            // Reached only for a real, unitless base with a real, unitless exponent that the
            // integer and rational branches did not take. Math.pow computes the result in double.
            return new CalcDouble(Math.pow(this.toDouble(), right.toDouble()));

        } else if ((right instanceof CalcComplex) || ((right instanceof CalcComplexEinheit)
                && ((CalcComplexEinheit) right).isEinheitenlos())) {
            // Only CalcDouble, unitless CalcDoubleEinheit, CalcComplex and unitless
            // CalcComplexEinheit bases are handled with a complex exponent. A base within 1e-6 of
            // e uses exp of the exponent directly.
            if ((this instanceof CalcDouble) || ((this instanceof CalcDoubleEinheit) && isEinheitenlos())) {
                Complex pot = right.toComplex();
                final double de = this.toDouble() - Math.E;
                if (de > -0.000001 && de < 0.000001) {
                    return new CalcComplex(pot.exp());
                } else {
                    return new CalcComplex(Complex.pow(this.toComplex(), pot));
                }
            } else if ((this instanceof CalcComplex) || ((this instanceof CalcComplexEinheit) && isEinheitenlos())) {
                Complex pot = right.toComplex();
                Complex c = this.toComplex();
                if (c.isposreal()) {
                    final double de = c.getReal() - Math.E;
                    if (de > -0.000001 && de < 0.000001) {
                        return new CalcComplex(pot.exp());
                    }
                }
                return new CalcComplex(Complex.pow(this.toComplex(), pot));
            }
        }

        // The null return is only reached if error() returns normally.
        error();
        return null;
    }


    /**
     * Real scalars that are not negative return this same object. A complex value returns its
     * magnitude as a real value, and CalcComplexEinheit keeps its unit. Matrices and vectors use
     * norm(), whose default calls abs(), so they depend on their own norm.
     */
    public CalcNumerical abs() {
        if (this instanceof CalcLong) {
            return (toLong() < 0) ? new CalcLong(-toLong()) : this;
        } else if (this instanceof CalcDouble) {
            return (toDouble() < 0) ? new CalcDouble(-toDouble()) : this;
        } else if (this instanceof CalcDoubleEinheit) {
            // newSIWert keeps the unit and stores the negated SI value.
            return (toDouble() < 0) ? ((CalcDoubleEinheit) this).newSIWert(-toDouble()) : this;
        } else if (this instanceof CalcComplex) {
            return new CalcDouble(this.toComplex().getAbs());
        } else if (this instanceof CalcComplexEinheit) {
            return new CalcDoubleEinheit(this.toComplex().getAbs(), getRechenEinheit());
        } else if ((this instanceof CalcMatrix) || (this instanceof CalcVector)) {
            return this.norm();
        }
        error();
        return null;
    }

    @Override
    public boolean containsVar(final String name) {
        return false;
    }

    /**
     * Any exception while taking the norm gives 0.0.
     */
    public double doubleNorm() {
        try {
            return norm().toDouble();
        } catch (Exception e) {
            return 0.0;
        }
    }

    public CalcNumerical norm() {
        return abs();
    }

    /**
     * The default leaves the value unchanged and returns the same object. roundAbs below behaves
     * the same way.
     */
    public CalcNumerical roundRel(int ziffern) {
        return this;
    }

    public CalcNumerical roundAbs(int stelle) {
        return this;
    }

    @Override
    public int getPriority() {
        return 10000;
    }

    /**
     * Negative real scalars are promoted to complex first, so an even root of a negative number is
     * defined. Exact types stay exact only when the integer candidate raised to n gives back the
     * input. For example, 49 gives 7 because 7^2 == 49, while 50 gives CalcDouble(7.07…).
     */
    @Override
    public CalcNumerical sqrt(final CalcParams params, final int n) {
        CalcNumerical left = this;
        if ((left instanceof CalcLong || left instanceof CalcRational || left instanceof CalcDouble)
                && left.toDouble() < 0)
            left = new CalcComplex(left.toDouble());
        if (left instanceof CalcDoubleEinheit && left.toDouble() < 0)
            left = new CalcComplexEinheit(left.toComplex(), ((CalcDoubleEinheit) left).getRechenEinheit());
        if (left instanceof CalcLong) {
            long sql = (n == 2) ? (long) Math.sqrt(left.toLong()) : (long) Math.pow(left.toLong(), 1.0 / (double) n);
            if (CalcLong.pow(sql, n) == left.toLong()) return new CalcLong(sql);
            else return new CalcDouble((n == 2) ? Math.sqrt(left.toDouble()) : Math.pow(left.toDouble(), 1.0 / (double) n));
        } else if (left instanceof CalcRational) {
            CalcRational r = (CalcRational) left;
            // Numerator and denominator must both be perfect n-th powers. For example, 4/9 gives
            // 2/3, but 2/9 falls back to a double.
            long sqz = (n == 2) ? (long) Math.sqrt(r.getZ()) : (long) Math.pow(r.getZ(), 1.0 / (double) n);
            long sqn = (n == 2) ? (long) Math.sqrt(r.getN()) : (long) Math.pow(r.getN(), 1.0 / (double) n);
            if (CalcLong.pow(sqz, n) == r.getZ() && CalcLong.pow(sqn, n) == r.getN())
                return new CalcRational(sqz, sqn);
            else
                return new CalcDouble((n == 2) ? Math.sqrt(left.toDouble()) : Math.pow(left.toDouble(), 1.0 / (double) n));
        } else if (left instanceof CalcDouble) {
            return new CalcDouble((n == 2) ? Math.sqrt(left.toDouble()) : Math.pow(left.toDouble(), 1.0 / (double) n));
        } else if (left instanceof CalcComplex) {
            // Complex.sqrt(n) returns a matrix. The first entry of each row is wrapped, and only
            // the first of these is returned.
            CMatrix m = left.toComplex().sqrt(n);
            Complex[][] cm = m.getArray();
            CalcNumerical[] cx = new CalcNumerical[cm.length];
            for (int i = 0; i < cm.length; i++) {
                cx[i] = new CalcComplex(cm[i][0]);
            }
            return cx[0];
        } else if (left instanceof CalcDoubleEinheit) {
            return new CalcDoubleEinheit((n == 2) ? Math.sqrt(left.toDouble()) : Math.pow(left.toDouble(), 1.0 / (double) n),
                    ((CalcDoubleEinheit) left).getRechenEinheit().pot(new Rational(1, n)));
        } else if (left instanceof CalcComplexEinheit) {
            // The unit is raised to 1/n once and shared by every wrapped root.
            RechenEinheitNumeric sqreh = ((CalcComplexEinheit) left).getRechenEinheit().pot(new Rational(1, n));
            CMatrix mE = ((CalcComplexEinheit) left).toComplex().sqrt(n);
            Complex[][] cmE = mE.getArray();
            CalcNumerical[] cxE = new CalcNumerical[cmE.length];
            for (int i = 0; i < cmE.length; i++) {
                cxE[i] = new CalcComplexEinheit(cmE[i][0], sqreh);
            }
            return cxE[0];

        } else if (left instanceof CalcVector) {
            // Vectors and matrices take the root of each element with the same params and n, so
            // each element follows its own type's rules.
            CalcVector cv = (CalcVector) left;
            CalcErgebnis[] v = new CalcErgebnis[cv.getDimension()];
            for (int i = 0; i < v.length; i++) {
                v[i] = cv.get(i).sqrt(params, n);
            }
            return new CalcVector(v);

        } else if (left instanceof CalcMatrix) {
            CalcMatrix cM = (CalcMatrix) left;
            CalcErgebnis[][] M = new CalcErgebnis[cM.getZeilen()][cM.getSpalten()];
            for (int z = 0; z < cM.getZeilen(); z++) {
                for (int s = 0; s < cM.getSpalten(); s++) {
                    M[z][s] = cM.get(z, s).sqrt(params, n);
                }
            }
            return new CalcMatrix(M);
        }
        error();
        return null;
    }


    /**
     * If either side has a unit, both units must be equal. Real scalars are compared by value and
     * other values by norm. Any exception, including the unit mismatch thrown here, leads to the
     * case-insensitive comparison of the string forms below. On a tie, right is returned.
     */
    public static CalcNumerical min(CalcNumerical left, CalcNumerical right) {
        try {
            if (left.hatEinheit() || right.hatEinheit())
                if (!left.getRechenEinheit().equals(right.getRechenEinheit()))
                    throw new RuntimeException("min:" + left + " hat nicht dich gleiche Einheit wie " + right);
            if (left.isDouble() && right.isDouble())
                return (left.toDouble() < right.toDouble()) ? left : right;
            else
                return (left.norm().toDouble() < right.norm().toDouble()) ? left : right;
        } catch (Exception e) {
        }
        return (left.toString().compareToIgnoreCase(right.toString()) < 0) ? left : right;
    }


    /**
     * Mirrors min with the comparisons reversed. Ties also return right.
     */
    public static CalcNumerical max(CalcNumerical left, CalcNumerical right) {
        try {
            if (left.hatEinheit() || right.hatEinheit())
                if (!left.getRechenEinheit().equals(right.getRechenEinheit()))
                    throw new RuntimeException("max:" + left + " hat nicht dich gleiche Einheit wie " + right);
            if (left.isDouble() && right.isDouble())
                return (left.toDouble() > right.toDouble()) ? left : right;
            else
                return (left.norm().toDouble() > right.norm().toDouble()) ? left : right;
        } catch (Exception e) {
        }
        return (left.toString().compareToIgnoreCase(right.toString()) > 0) ? left : right;
    }


    /**
     * Real scalars use Math.log10. Complex values are passed to Complex.log. Unit-carrying values
     * must be unitless, or error is called with the message.
     */
    public static CalcNumerical log10(CalcNumerical x) {
        if ((x instanceof CalcLong) || (x instanceof CalcRational) || (x instanceof CalcDouble))
            return new CalcDouble(Math.log10(x.toDouble()));
        else if (x instanceof CalcComplex) {
            return new CalcComplex(x.toComplex().log());
        } else if ((x instanceof CalcDoubleEinheit)) {
            if (!x.isEinheitenlos())
                error("Log funktioniert nur mit einheitenlosen Werten");
            return new CalcDouble(Math.log10(x.toDouble()));
        } else if (x instanceof CalcComplexEinheit) {
            if (!x.isEinheitenlos())
                error("Log funktioniert nur mit einheitenlosen Werten");
            return new CalcComplex(x.toComplex().log());
        }
        error();
        return null;
    }


    /**
     * Null entries are skipped. A relative tolerance replaces an absolute one, but an absolute one
     * never replaces a relative one. Within the same kind, the larger tolerance wins. For example,
     * absolute 0.1 and relative 0.01 give relative 0.01. With no usable entry, a new default
     * CalcToleranz is returned.
     */
    protected static CalcToleranz toleranzMax(CalcToleranz... tol) {
        CalcToleranz ret = null;
        for (CalcToleranz t : tol) {
            if (t != null) {
                if (ret == null) ret = t;
                else if (t.relativ() && ret.absolut()) ret = t;
                else if (t.absolut() && ret.relativ()) continue;
                else if (t.getToleranz() > ret.getToleranz()) ret = t;
            }
        }
        if (ret == null) ret = new CalcToleranz();
        return ret;
    }


    /**
     * If both sides are numeric and both report isNull(), the result is true whatever their units.
     * String operands are compared by trimmed unquoted text. All other pairs need equals with the
     * tolerance to return EQUAL_WITH_EH.Equal.
     */
    static public CalcBoolean EQ(CalcNumerical left, CalcNumerical right, CalcToleranz tol) {
        if (left.isNumeric() && right.isNumeric()) {
            if (left.isNull() && right.isNull()) {
                return new CalcBoolean(true);
            }
        }
        if (!(left instanceof CalcString) && !(right instanceof CalcString)) {
            return new CalcBoolean(left.equals(right, tol) == CalcBewertung.EQUAL_WITH_EH.Equal);
        } else {
            return new CalcBoolean(left.toStringUnquoted().trim()
                    .equals(right.toStringUnquoted().trim()));
        }
    }

    /**
     * The inequality result is the CalcBoolean inversion of EQ with the same tolerance.
     */
    static public CalcBoolean NE(CalcNumerical left, CalcNumerical right, CalcToleranz tol) {
        return EQ(left, right, tol).inv();
    }

    /**
     * Different units give false unless one side reports isNull(). Only real scalars are compared
     * by value, so complex values, vectors and matrices always give false.
     */
    static public CalcBoolean GT(CalcNumerical left, CalcNumerical right) {
        if (!left.getRechenEinheit().equals(right.getRechenEinheit())) {
            if (!left.isNull() && !right.isNull())
                return new CalcBoolean(false);
        }
        if ((left.isDouble() && right.isDouble()))
            return new CalcBoolean(left.toDouble() > right.toDouble());
        else
            return new CalcBoolean(false);
    }

    /**
     * Uses the same unit and type rules as GT, with the comparison reversed.
     */
    static public CalcBoolean LT(CalcNumerical left, CalcNumerical right) {
        if (!left.getRechenEinheit().equals(right.getRechenEinheit())) {
            if (!left.isNull() && !right.isNull())
                return new CalcBoolean(false);
        }
        if ((left.isDouble() && right.isDouble()))
            return new CalcBoolean(left.toDouble() < right.toDouble());
        else
            return new CalcBoolean(false);
    }

    /**
     * The tolerance affects only the equality part. The strict GT test takes no tolerance.
     */
    static public CalcBoolean GE(CalcNumerical left, CalcNumerical right, CalcToleranz tol) {
        return new CalcBoolean(
                EQ(left, right, tol).toBoolean() || GT(left, right).toBoolean()
        );
    }

    /**
     * Same as GE, but with LT in place of GT.
     */
    static public CalcBoolean LE(CalcNumerical left, CalcNumerical right, CalcToleranz tol) {
        return new CalcBoolean(
                EQ(left, right, tol).toBoolean() || LT(left, right).toBoolean()
        );
    }


}
