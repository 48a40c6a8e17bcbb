/*
 * Exact fraction of two longs used as a numeric result. Conversions to Complex, Polynom and
 * BruchRat go through the double quotient, while toLong and toBigInteger are exact only for
 * denominator 1. optimize reduces the fraction only when the optimization mode is at least
 * NUMERIC, and turns a whole result into a CalcLong. equals compares exactly against fractions and
 * longs, and within a tolerance against floating and complex values, where a numeric match with a
 * non-EINS unit is a unit error.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolKonstante;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;
import daten.tools.tex.Tex;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

public class CalcRational extends CalcNumber {
    /**
     * Kept unreduced, so 2/4 stays 2/4 until kuerzen runs.
     */
    private final long z, n;

    public CalcRational(long z) {
        this.z = z;
        n = 1;
    }

    /**
     * Moves a negative sign from n to z, so (3, -4) is stored as -3/4 and n is never negative
     * here.
     */
    public CalcRational(long z, long n) {
        if (n >= 0) {
            this.z = z;
            this.n = n;
        } else {
            this.z = -z;
            this.n = -n;
        }
    }

    /**
     * Tries denominators k from 2 to 999 and takes the first where x*k lies within about 1e-10 of
     * a whole number, then restores the sign. For example, 0.75 fails at k=2 (1.5) and k=3 (2.25)
     * and gives 3 at k=4, so it becomes 3/4. A whole number such as 3 already passes at k=2 and
     * becomes 6/2. Magnitudes above 1e15 or below 1e-10, zero included, and values with no match
     * throw.
     */
    public CalcRational(double x) {
        final long vz = x < 0 ? -1 : 1;
        x = x < 0 ? -x : x;
        if ((x > 1e15) || (x < 1e-10))
            throw new RuntimeException(x + " ist nicht als Bruch darstellbar!");
        long Z = 0, N = 0;
        boolean ok = false;
        for (long k = 2; k < 1000; k += 1)
            if (x * k - (long) (x * k + 1e-10) < 1e-10) {
                Z = (long) (x * k + 1e-10);
                N = k;
                ok = true;
                break;
            }
        if (!ok)
            throw new RuntimeException(x + " ist nicht als Bruch darstellbar!");
        z = Z * vz;
        n = N;
    }

    /**
     * Omits the slash when z is 0 or n is 1, so 0/5 prints "0" and 4/1 prints "4"; other fractions
     * print as stored, e.g. "2/4".
     */
    @Override
    public String toString() {
        String ret = Long.toString(z);
        if ((z == 0) || (n == 1))
            return ret;
        ret += "/" + Long.toString(n);
        return ret;
    }

    @Override
    public String toString(PrintPrecision printPrec) {
        return toString();
    }

    /**
     * Only n == 1 prints as a plain integer here, so unlike toString a zero such as 0/5 is still
     * set as a small fraction via Tex.bruchklein.
     */
    @Override
    public String toTex(PrintPrecision printPrec) {
        if (n == 1)
            return Long.toString(z);
        return Tex.bruchklein(Long.toString(z), Long.toString(n));
    }

    @Override
    public double toDouble() throws FormelParserException {
        return ((double) z) / n;
    }

    /**
     * Checks 0/0 first, then a zero numerator, then a zero denominator, then opposite signs. For
     * example, -3/4 gives NEG, and 5/0, which inv produces from 0/5, gives INF.
     */
    @Override
    public Complex.SIGNUM sig() {
        if ((z == 0) && (n == 0))
            return Complex.SIGNUM.UNDEF;
        if (z == 0)
            return Complex.SIGNUM.NULL;
        if (n == 0)
            return Complex.SIGNUM.INF;
        if (((z > 0) && (n < 0)) || ((z < 0) && (n > 0)))
            return Complex.SIGNUM.NEG;
        return Complex.SIGNUM.POS;
    }

    /**
     * Raw comparison, so an unreduced 3/3 also counts as one.
     */
    @Override
    public boolean isEins() {
        if (z == n)
            return true;
        return false;
    }

    @Override
    public boolean isMinusEins() {
        if (z == -n)
            return true;
        return false;
    }

    @Override
    public long toLong() throws FormelParserException {
        if (n == 1)
            return z;
        return new CalcDouble(toDouble()).toLong();
    }

    @Override
    public BigInteger toBigInteger() throws FormelParserException {
        if (n == 1)
            return BigInteger.valueOf(z);
        return new CalcDouble(toDouble()).toBigInteger();
    }

    @Override
    public Complex toComplex() throws FormelParserException {
        return new Complex(toDouble());
    }

    @Override
    public Polynom toPolynom(String var) throws FormelParserException {
        return new Polynom(var, toDouble());
    }

    @Override
    public BruchRat toBruchrat(String var) throws FormelParserException {
        return new BruchRat(var, toDouble());
    }

    @Override
    public CalcNumerical abs() {
        return new CalcRational(z < 0 ? -z : z, n < 0 ? -n : n);
    }

    @Override
    public CalcNumerical neg() {
        return new CalcRational(-z, n);
    }

    /**
     * Swaps the parts and lets the constructor move the sign back, e.g. -3/4 becomes 4/-3 and so
     * -4/3.
     */
    @Override
    public CalcNumerical inv() {
        return new CalcRational(n, z);
    }

    public long getZ() {
        return z;
    }

    public long getN() {
        return n;
    }

    /**
     * Below NUMERIC the fraction is returned as is. Otherwise both parts are divided by
     * CalcLong.ggT of their magnitudes, and a result with denominator 1 is returned as a CalcLong,
     * e.g. 8/4 with factor 4 becomes 2/1 and then CalcLong 2.
     */
    public CalcNumerical kuerzen(CalcParams cp) {
        if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
            final long k = CalcLong.ggT((z < 0) ? -z : z, (n < 0) ? -n : n);
            CalcRational ret;
            if (n < 0)
                ret = new CalcRational(-z / k, -n / k);
            else
                ret = new CalcRational(z / k, n / k);
            if (ret.n == 1)
                return new CalcLong(ret.z);
            return ret;
        } else
            return this;
    }

    /**
     * Numerator terms come first and denominator terms second, each a single CalcLong from the
     * unreduced fields, e.g. 2/4 gives [[2],[4]]. The locals z and n shadow the fields.
     */
    @Override
    public Vector<Vector<CalcErgebnis>> getTermList(CalcParams cp) {
        final Vector<Vector<CalcErgebnis>> termlist = new Vector<Vector<CalcErgebnis>>();
        termlist.add(new Vector<CalcErgebnis>());
        termlist.add(new Vector<CalcErgebnis>());
        final Vector<CalcErgebnis> z = termlist.get(0);
        final Vector<CalcErgebnis> n = termlist.get(1);
        z.add(new CalcLong(this.z));
        n.add(new CalcLong(this.n));
        return termlist;
    }

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))
            return kuerzen(cp.setOptmode(ZielEinheit.OPTMODE.NUMERIC));
        return this;
    }

    @Override
    public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
        return RechenEinheit.EINS;
    }

    /**
     * A SymbolKonstante is first unwrapped to its value. Fractions must then match field by field
     * (1/2 and 2/4 differ), and longs need n == 1. Other types compare the double quotient within
     * toleranz, using a fresh CalcToleranz if it is null. A match whose unit is not EINS gives
     * EinheitenErr, and any exception counts as NotEqual.
     */
    @Override
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s1, CalcToleranz toleranz) {
        if (s1 == null)
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        if (s1 instanceof SymbolKonstante)
            s1 = ((SymbolKonstante) s1).wert;
        if (s1 instanceof CalcRational) {
            final CalcRational r = (CalcRational) s1;
            if ((n == r.n) && (z == r.z))
                return CalcBewertung.EQUAL_WITH_EH.Equal;
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        } else if (s1 instanceof CalcLong) {
            if ((n == 1) && (z == s1.toLong()))
                return CalcBewertung.EQUAL_WITH_EH.Equal;
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        } else
            try {
                if (toleranz == null)
                    toleranz = new CalcToleranz();
                if ((s1 instanceof CalcDouble) && (toleranz.equals(this.toDouble(), s1.toDouble())))
                    return CalcBewertung.EQUAL_WITH_EH.Equal;
                if (s1 instanceof CalcDoubleEinheit)
                    if (toleranz.equals(this.toDouble(), s1.toDouble())) {
                        if (((CalcDoubleEinheit) s1).getRechenEinheit().isEins())
                            return CalcBewertung.EQUAL_WITH_EH.Equal;
                        else
                            return CalcBewertung.EQUAL_WITH_EH.EinheitenErr;
                    }
                if (s1 instanceof CalcComplex) {
                    final Complex c = s1.toComplex();
                    if (c.isreal() && toleranz.equals(this.toDouble(), c.getReal()))
                        return CalcBewertung.EQUAL_WITH_EH.Equal;
                }
                if (s1 instanceof CalcComplexEinheit) {
                    final Complex c = s1.toComplex();
                    if (c.isreal() && toleranz.equals(this.toDouble(), c.getReal()))
                        if (((CalcComplexEinheit) s1).getRechenEinheit().isEins())
                            return CalcBewertung.EQUAL_WITH_EH.Equal;
                        else
                            return CalcBewertung.EQUAL_WITH_EH.EinheitenErr;
                }
            } catch (final Exception e) {}
        return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }

    /**
     * Whole numbers and zero get the value 10000; other fractions rank like a division with
     * PRIORITY_DIV.
     */
    @Override
    public int getPriority() {
        if ((n == 1) || (z == 0))
            return 10000;
        return Calculate.PRIORITY_DIV;
    }

    @Override
    public boolean isFloatingPoint(VarHash vars) {
        return false;
    }
}
