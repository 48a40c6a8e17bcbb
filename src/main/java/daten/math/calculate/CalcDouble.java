/*
 * Holds a real double without a unit as a calculation result. Every operation (negation,
 * inversion, rounding) returns a new instance because the value is final. Conversions hand the
 * value on to Complex, Polynom, BruchRat or CalcLong's converters, and text output goes through
 * Werte.doubleToString. equals compares it within a tolerance against other numeric result types,
 * and setEinheit turns it into a CalcDoubleEinheit.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolKonstante;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * A real floating-point number without a unit.
 */
public class CalcDouble extends CalcNumber
{
    /**
     * Final, so the object is immutable and can be shared between results.
     */
    private final double wert;

    public CalcDouble(double d)
    {
        wert = d;
    }

    /**
     * Whitespace inside the number, as in "1.5 e -3", is dropped. Other notations go through
     * CalcString.toDouble, which throws a RuntimeException on text it cannot read.
     */
    public CalcDouble(String s)
    {
        double d;
        try
        {
            // Only a NumberFormatException falls back to CalcString, so a null s throws a
            // NullPointerException from replaceAll instead.
            d = Double.parseDouble(s.replaceAll("\\s", ""));
        }catch(NumberFormatException e)
        {
            d = new CalcString(s).toDouble();
        }
        // Assigned once after the try, because the final field cannot be written in both branches.
        wert = d;
    }

    public String toString()
    {
        return Werte.doubleToString(wert);
    }

    public String toString(PrintPrecision printPrec)
    {
        return Werte.doubleToString(wert, printPrec, false);
    }

    public String toTex(PrintPrecision printPrec)
    {
        return Werte.doubleToString(wert, printPrec, true);
    }

    public double toDouble()
    {
        return wert;
    }

    public long toLong()
    {
        return CalcLong.DoubleToLong(wert);
    }

    public BigInteger toBigInteger()
    {
        return CalcLong.DoubleToBigInteger(wert);
    }

    /**
     * True if the value is a whole number within the default tolerance and fits a long.
     */
    public boolean isLong()
    {
        // NaN and infinities are rejected before conversion, and so is any magnitude from about
        // 9.22e18 up, because such doubles cannot be held in a long.
        if(!Double.isFinite(wert) || Math.abs(wert) >= Long.MAX_VALUE)
        {
            return false;
        }
        // The value is compared with its own long conversion, so the result depends both on how
        // CalcLong.DoubleToLong rounds and on the default tolerance.
        return new CalcToleranz().equals(wert, (double)toLong());
    }

    public Complex toComplex()
    {
        return new Complex(wert);
    }

    public Polynom toPolynom(String var)
    {
        return new Polynom(var,wert);
    }

    public BruchRat toBruchrat(String var)
    {
        return new BruchRat(var,wert);
    }

    public CalcNumerical neg()
    {
        return new CalcDouble(-wert);
    }

    public CalcNumerical inv()
    {
        // Division by zero does not throw: 0.0 gives Infinity and -0.0 gives -Infinity.
        return new CalcDouble(1.0/wert);
    }

    public Complex.SIGNUM sig()
    {
        return sig(wert);
    }

    static Complex.SIGNUM sig(double d)
    {
        // NaN is tested first, so it gives UNDEF and not INF. -0.0 == 0.0 holds, so negative zero
        // gives NULL.
        if(Double.isNaN(d))
        {
            return Complex.SIGNUM.UNDEF;
        }
        if(Double.isInfinite(d))
        {
            return Complex.SIGNUM.INF;
        }
        if(d == 0.0)
        {
            return Complex.SIGNUM.NULL;
        }
        return d > 0 ? Complex.SIGNUM.POS : Complex.SIGNUM.NEG;
    }

    public boolean isEins()
    {
        // Exact comparison with no tolerance, so 0.9999999999 is not one.
        return wert == 1.0;
    }

    public boolean isMinusEins()
    {
        return wert == -1.0;
    }

    public boolean isFloatingPoint(VarHash vars)
    {
        return true;
    }

    public CalcNumerical roundRel(int ziffern)
    {
        return new CalcDouble(Werte.roundRel(wert, ziffern));
    }

    public CalcNumerical roundAbs(int stelle)
    {
        return new CalcDouble(Werte.roundAbs(wert, stelle));
    }

    public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) throws RuntimeException
    {
        // A plain double has no unit, so vars and cp are not used and the result is always the
        // dimensionless unit.
        return RechenEinheit.EINS;
    }

    /**
     * Real values compare within the tolerance (default tolerance if null). A matching value with
     * a unit other than one gives EinheitenErr; complex values must be real to match. NaN or
     * infinite values give NotEqual.
     */
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s1, CalcToleranz toleranz)
    {
        // A null tolerance means the default tolerance.
        if(toleranz == null)
        {
            toleranz = new CalcToleranz();
        }
        if(s1 == null)
        {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        if(s1 instanceof SymbolKonstante)
        {
            // A symbolic constant is compared through its numerical value.
            s1 = ((SymbolKonstante)s1).wert;
        }
        try
        {
            // Rational, long and double values are all reduced to a double before the tolerance
            // comparison.
            if((s1 instanceof CalcRational)||(s1 instanceof CalcLong)||(s1 instanceof CalcDouble))
            {
                if(toleranz.equals(wert, s1.toDouble()))
                {
                    return CalcBewertung.EQUAL_WITH_EH.Equal;
                }
            }else
            if(s1 instanceof CalcComplex)
            {
                Complex c = s1.toComplex();
                // isreal uses Complex's relative noise bound, so a tiny imaginary part such as
                // 1e-15 next to 2.0 still counts as real.
                if(c.isreal() && toleranz.equals(wert, c.getReal()))
                {
                    return CalcBewertung.EQUAL_WITH_EH.Equal;
                }
            }else
            if((s1 instanceof CalcDoubleEinheit)||(s1 instanceof CalcComplexEinheit))
            {
                Complex c = s1.toComplex();
                if(c.isreal() && toleranz.equals(wert, c.getReal()))
                {
                    // The unit is checked only after the numbers match, so a differing value gives
                    // NotEqual whatever the unit.
                    if(((CalcNumerical)s1).getRechenEinheit().isEins())
                    {
                        return CalcBewertung.EQUAL_WITH_EH.Equal;
                    }else
                    {
                        return CalcBewertung.EQUAL_WITH_EH.EinheitenErr;
                    }
                }
            }
        }catch(Exception e)
        {
        }
        return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }

    public CalcErgebnis setEinheit(RechenEinheitNumeric re, Einheit e, boolean ehforce)
    {
        // wert is passed on unconverted and becomes the base-unit value of the new
        // CalcDoubleEinheit, with re as its rechenEinheit.
        return new CalcDoubleEinheit(wert, re, e, ehforce);
    }
}
