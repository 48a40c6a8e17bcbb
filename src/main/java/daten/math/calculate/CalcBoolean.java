/*
 * Represents a true/false value inside the numeric result hierarchy so logical outcomes pass
 * through the same calculation interfaces as numbers. It is dimensionless and has no unit to
 * strip. It refuses each conversion to double, long, BigInteger, Complex, polynomial or polynomial
 * fraction by throwing a RuntimeException. Text and TeX output both print true or false, whatever
 * precision or target unit is passed.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.util.Hashtable;

public class CalcBoolean extends CalcNumerical
{
    /**
     * Final, so each instance, including the shared TRUE and FALSE constants, keeps its value; neg
     * and inv return new instances instead of changing this one.
     */
    private final boolean b;

    public static final CalcBoolean TRUE = new CalcBoolean(true);
    public static final CalcBoolean FALSE = new CalcBoolean(false);

    public CalcBoolean(boolean b)
    {
        this.b = b;
    }

    public boolean toBoolean()
    {
        return b;
    }

    public String toString()
    {
        return (b ? "true":"false");
    }

    public String toString(ZielEinheit zielEinheit)
    {
        return toString();
    }

    public String toString(PrintPrecision printPrec)
    {
        return toString();
    }

    public String toTex(PrintPrecision printPrec)
    {
        return toString(printPrec);
    }

    public String toTex(ZielEinheit zielErgebnis)
    {
        return toTex(zielErgebnis.getPrintPrec());
    }

    public double toDouble()
    {
        throw new RuntimeException("Boolean kann nicht in Double konvertiert werden!");
    }

    public long toLong()
    {
        throw new RuntimeException("Boolean kann nicht in Long konvertiert werden!");
    }

    public BigInteger toBigInteger()
    {
        throw new RuntimeException("Boolean kann nicht in BigInteger konvertiert werden!");
    }

    public Complex toComplex()
    {
        throw new RuntimeException("Boolean kann nicht in Complex konvertiert werden!");
    }

    public Polynom toPolynom(String var)
    {
        throw new RuntimeException("Boolean kann nicht in ein Polynom konvertiert werden!");
    }

    public BruchRat toBruchrat(String var)
    {
        throw new RuntimeException("Boolean kann nicht in einen Polynombruch konvertiert werden!");
    }

    /**
     * True maps to a positive sign and false to the zero sign, in line with isEins reporting true
     * as the value one.
     */
    public Complex.SIGNUM sig()
    {
        if (b)
        {
            return Complex.SIGNUM.POS;
        }
        return Complex.SIGNUM.NULL;
    }

    public CalcBoolean(String s)
    {
        // Input is trimmed and lower-cased before comparison, so " TRUE " parses as true; any
        // other text throws a RuntimeException.
        if(s.trim().toLowerCase().equals("true"))
        {
           b = true;
        } else
        if(s.trim().toLowerCase().equals("false"))
        {
            b = false;
        }else
        {
            throw new RuntimeException(s + " kann nicht als Boolean geparst werdens");
        }
    }

    public boolean isNumeric()
    {
        return true;
    }

    public boolean isEins()
    {
        return b;
    }

    public boolean isMinusEins()
    {
        return false;
    }

    public boolean isFloatingPoint(VarHash vars)
    {
        return false;
    }

    /**
     * A boolean carries no physical unit, so the dimensionless unit is returned whatever the
     * variable table holds.
     */
    public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) throws RuntimeException
    {
        return RechenEinheit.EINS;
    }

    public CalcNumerical entferneEinheit(VarHash vars, CalcParams cp)
    {
        return this;
    }

    /**
     * Only another CalcBoolean can match; null or any numeric type yields NotEqual, the tolerance
     * is ignored, and EinheitenErr is never returned.
     */
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s1, CalcToleranz toleranz)
    {
        if(s1 == null)
        {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        if(!(s1 instanceof CalcBoolean))
        {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        CalcBoolean x = (CalcBoolean)s1;
        if(b == x.b)
        {
            return CalcBewertung.EQUAL_WITH_EH.Equal;
        }else
        {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
    }

    public CalcNumerical neg(CalcParams cp)
    {
        throw new RuntimeException("Boolean kann nicht negativ sein!");
    }

    /**
     * Unlike neg(CalcParams), which throws, this returns a new instance with the same value; inv
     * below flips it, e.g. TRUE.inv() gives false.
     */
    public CalcBoolean neg()
    {
        return new CalcBoolean(b);
    }

    public CalcBoolean inv()
    {
        return new CalcBoolean(!b);
    }
}
