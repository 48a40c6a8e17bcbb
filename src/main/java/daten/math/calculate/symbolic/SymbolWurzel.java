/*
 * Represents the n-th root of a radikant, with exponent 2 unless one is given. Most of the work
 * happens in optimize. It optimizes both parts and drops symbolic mode once a floating-point or
 * complex part appears. It then returns an element-wise matrix root, a numeric power, an exact
 * long or rational root, or a SymbolPotenz with the inverted exponent; below NUMERIC mode it keeps
 * the root form. toPotenz and getTermList give the same power form, and toEinheit derives the unit
 * as a rational power of the radikant's unit.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumericAlgebra;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.Rational;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class SymbolWurzel extends SymbolFunction {

    protected   CalcErgebnis radikant;
    protected   CalcErgebnis exponent;

    @Override
    public SymbolWurzel clone() throws CloneNotSupportedException {
        // clone is also called on both parts, instead of leaving the references that super.clone
        // copies.
        SymbolWurzel ret = (SymbolWurzel) super.clone();
        ret.radikant = radikant.clone();
        ret.exponent = exponent.clone();
        return ret;
    }

    public SymbolWurzel(CalcParams cp,  CalcErgebnis radikant)  {
        super("sqrt", radikant);
        this.radikant = radikant;
        // Only the radikant is passed upward, but exponent 2 is stored, so the printers give
        // sqrt(...).
        this.exponent = new CalcLong(2L);
    }

    public SymbolWurzel(CalcParams cp,  CalcErgebnis radikant, CalcErgebnis exponent)  {
        super("sqrt", radikant, exponent);
        this.radikant = radikant;
        this.exponent = exponent;
    }

    public SymbolWurzel(CalcParams cp, CalcErgebnis radikant, long exponent) {
        super("sqrt", radikant, new CalcLong(exponent));
        this.radikant = radikant;
        this.exponent = new CalcLong(exponent);
    }

    @Override
    public SymbolWurzel entferneEinheit(VarHash vars, CalcParams cp) {
        CalcErgebnis radikant = this.radikant.entferneEinheit(vars, cp);
        CalcErgebnis exponent = this.exponent.entferneEinheit(vars, cp);
        // The three-argument constructor is used, so a root built with the default exponent comes
        // back with an explicit, unit-free exponent.
        SymbolWurzel ret = new SymbolWurzel(cp, radikant, exponent);
        return ret;
    }

    @Override
    public String toString(PrintPrecision printPrec) {
        // Only a CalcLong exponent equal to 2 prints as sqrt(x); exponent 3, for example, gives
        // root(x,3).
        if (exponent instanceof CalcLong && exponent.toLong() == 2) {
            return ("sqrt(" + radikant.toString(printPrec) + ")");
        } else {
            return ("root(" + radikant.toString(printPrec) + "," + exponent.toString(printPrec) + ")");
        }
    }

    @Override
    public String toTex(PrintPrecision printPrec) {
        if (exponent instanceof CalcLong && exponent.toLong() == 2) {
            return ("\\sqrt{" + radikant.toTex(printPrec) + "}");
        } else {
            return ("\\sqrt["+ exponent.toTex(printPrec) + "]{" + radikant.toTex(printPrec) + "}");
        }
    }

    @Override
    public boolean isBruchRat() {
        return false;
    }

    @Override
    public BruchRat toBruchrat(String var) throws FormelParserException {
        throw new RuntimeException("SymbolWurzel: Polynom kann nicht erstellt werden!");
    }

    @Override
    public void getUsedVars(HashSet<String> varlist) {
        radikant.getUsedVars(varlist);
        exponent.getUsedVars(varlist);
    }

    @Override
    public Complex.SIGNUM sig() {
        // Reported as positive whatever the radikant is.
        return Complex.SIGNUM.POS;
    }

    @Override
    public boolean isEins() {
        // Depends only on the radikant, since root(1,n) is 1 for every exponent.
        return radikant.isEins();
    }

    @Override
    public  CalcErgebnis optimize(VarHash vars, CalcParams cp) {

        CalcErgebnis radikant = this.radikant;
        CalcErgebnis exponent = this.exponent;
        // numMathe starts as the symbolic flag and is cleared when an optimized part turns out
        // floating-point or complex, so exact root handling is only tried on exact operands.
        boolean numMathe = cp.symbolicMode;

        if (cp.rekursiv) {
            radikant = radikant.optimize(vars, cp);
            exponent = exponent.optimize(vars, cp);
            if (radikant instanceof CalcDouble || radikant instanceof CalcDoubleEinheit
                || radikant instanceof CalcComplex || radikant instanceof CalcComplexEinheit) {numMathe = false;}
            if (exponent instanceof CalcDouble || exponent instanceof CalcDoubleEinheit
                || exponent instanceof CalcComplex || exponent instanceof CalcComplexEinheit) {numMathe = false;}
        }

        // Runs when symbolic mode is on but a part is inexact. cp is replaced by a non-symbolic
        // copy and both parts are optimized again recursively, so all later steps also see
        // symbolic mode off.
        if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC) && cp.symbolicMode && !numMathe) {
            cp = cp.setSymbolicMode(false);
            radikant = radikant.optimize(cp.setRekursiv(true));
            exponent = exponent.optimize(cp.setRekursiv(true));
        }

        if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
            if (radikant instanceof CalcNumerical && exponent instanceof CalcNumerical) {
                // A matrix or vector radikant with exponent 2 is mapped element-wise with "sqrt",
                // then optimized without recursion.
                if (radikant instanceof CalcNumericAlgebra && exponent instanceof CalcLong && exponent.toLong() == 2) {
                    CalcErgebnis A = ((CalcNumericAlgebra) radikant).map("sqrt");
                    A = A.optimize(vars, cp.setRekursiv(false));
                    return A;
                } else if (exponent instanceof CalcNumericAlgebra) {
                    throw new RuntimeException("Als Wurzel-Exponent darf keine Matrix und kein Vektor verwendet werden !!");
                }
                else if (!numMathe) {
                    // With symbolic handling off, the root is computed as radikant to the power
                    // 1/exponent: 8 with exponent 3 becomes 8^(1/3), and that result is optimized
                    // once more.
                    CalcNumerical b = (CalcNumerical) radikant;
                    CalcNumerical e = (CalcNumerical) exponent;
                    CalcErgebnis ret = b.pow(cp, e.inv());
                    ret = ret.optimize(cp);
                    return ret;
                } else if (exponent instanceof CalcLong) {
                    // Exact roots are returned only when CalcLong.sqrt yields a CalcLong or
                    // CalcRational; any other result is dropped and control falls through to the
                    // power form.
                    if (radikant instanceof CalcLong) {
                        CalcErgebnis e = ((CalcLong) radikant).sqrt((CalcLong) exponent);
                        if (e instanceof CalcLong) return e;
                        if (e instanceof CalcRational) return e;
                    }
                    if (radikant instanceof CalcRational) {
                        // Numerator and denominator are rooted separately. When both give a
                        // CalcLong, as 3 and 2 do for 9/4 with exponent 2, the result is the
                        // rational 3/2.
                        CalcErgebnis z = (new CalcLong(((CalcRational) radikant).getZ())).sqrt((CalcLong) exponent);
                        CalcErgebnis n = (new CalcLong(((CalcRational) radikant).getN())).sqrt((CalcLong) exponent);
                        if (z instanceof CalcLong && n instanceof CalcLong) return new CalcRational(z.toLong(), n.toLong());
                        // Otherwise the two partial roots are divided, and the quotient is kept
                        // only if it is exact.
                        CalcErgebnis e = z.div(cp, n);
                        if (e instanceof CalcLong) return e;
                        if (e instanceof CalcRational) return e;
                    }
                }
            }
            // Every numeric-mode case that did not return above ends here, as radikant raised to
            // the inverted exponent.
            CalcErgebnis pow = newSymbolPotenz(cp, radikant, exponent.inv(cp));
            return pow;
        } else {
            CalcErgebnis ret;
            // Below NUMERIC mode the root form is kept, except that a CalcLong exponent of one
            // returns the radikant itself.
            if (exponent instanceof CalcLong && exponent.isEins()) {ret = radikant;}
            else {ret = new SymbolWurzel(cp,radikant, exponent);}
            return ret;
        }
    }

    @Override
    public Vector<Vector< CalcErgebnis>> getTermList(CalcParams cp) {
        // The first inner vector holds the root as a single power term; the second stays empty.
        Vector<Vector< CalcErgebnis>> termlist = new Vector<>();
        termlist.add(new Vector< CalcErgebnis>());
        termlist.add(new Vector< CalcErgebnis>());
        Vector< CalcErgebnis> z = termlist.get(0);
        z.add(toPotenz(cp));
        return termlist;
    }

    public CalcErgebnis toPotenz(CalcParams cp) {
         CalcErgebnis ret;
        // Nested powers are merged: for root(x^6,3) the radikant's exponent is divided by the root
        // exponent, giving x^(6/3). Any other radikant becomes radikant^(1/exponent).
        if(radikant instanceof SymbolPotenz) {
            ret = new SymbolPotenz(cp, ((SymbolPotenz) radikant).basis, newSymbolBruch(cp,((SymbolPotenz) radikant).exponent, exponent ));
        } else {
            ret = new SymbolPotenz(cp, radikant, exponent.inv(cp));
        }
        return ret;
    }


    @Override
    public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
        RechenEinheit bE = radikant.toEinheit(vars, cp);
        // eE is used only in the last branch, where both units must be dimensionless.
        RechenEinheit eE = exponent.toEinheit(vars, cp);
        RechenEinheit x;
        // A CalcLong exponent n raises the radikant unit to 1/n, so m^2 with n=2 gets pot(1/2). A
        // rational exponent z/n raises it to the reciprocal n/z.
        if (exponent instanceof CalcLong) {
            x = bE.pot(new Rational(1L, exponent.toLong()));
        } else if (exponent instanceof CalcRational) {
            CalcRational r = (CalcRational) exponent;
            x = bE.pot(new Rational(r.getN(), r.getZ()));
        } else {
            if (bE.equals(RechenEinheit.EINS) && eE.equals(RechenEinheit.EINS)) {
                x = RechenEinheit.EINS;   // 1^1=1
            } else {
                throw new RuntimeException("Wurzel von Einheiten nicht berechenbar!!");
            }
        }
        return x;
    }

    public boolean equals(SymbolWurzel t) {
        // Compares the textual forms, so two roots match only when they print identically.
        return this.toString().equals(t.toString());
    }

    @Override
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s, CalcToleranz toleranz) {
        if (s == null) {return CalcBewertung.EQUAL_WITH_EH.NotEqual;}
        // Only another SymbolWurzel can match, and both radikant and exponent must be Equal within
        // the tolerance. The same value in another form, such as a SymbolPotenz, yields NotEqual.
        if (!(s instanceof SymbolWurzel)) return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        SymbolWurzel x = (SymbolWurzel) s;
        if (radikant.equals(x.radikant, toleranz) == CalcBewertung.EQUAL_WITH_EH.Equal
                && exponent.equals(x.exponent, toleranz) == CalcBewertung.EQUAL_WITH_EH.Equal) {
            return CalcBewertung.EQUAL_WITH_EH.Equal;
        }
        return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }

    @Override
    public boolean isFloatingPoint(VarHash vars) {
        // True when either part is floating-point.
        if (exponent.isFloatingPoint(vars)) return true;
        if (radikant.isFloatingPoint(vars)) return true;
        return false;
    }




}
