package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolKonstante;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.parser.FormelParserException;

import java.math.BigInteger;
import java.util.Hashtable;

public class CalcComplex extends CalcNumber
{
    private final Complex c;

    public CalcComplex(double d)
    {
        c = new Complex(d);
    }

    public CalcComplex(double re, double im)
    {
        c = new Complex(re, im);
    }

    public CalcComplex(Complex c)
    {
        this.c = c;
    }

    /**
     * Parsing is delegated to CalcString, whose complex conversion decides which notations are
     * accepted.
     */
    public CalcComplex(String s)
    {
        c = new CalcString(s).toComplex();
    }

    public String toString()
    {
        return c.toString();
    }

    public String toString(PrintPrecision printPrec)
    {
        return c.toString(printPrec);
    }

    public String toTex(PrintPrecision printPrec)
    {
        return c.toString(printPrec, true);
    }

    public double toDouble()
    {
        if(c.isreal())
        {
            return c.getReal();
        }else
        {
            throw new RuntimeException("kann nicht in Double konvertieren");
        }
    }

    public long toLong() throws FormelParserException
    {
        return CalcLong.DoubleToLong(toDouble());
    }

    public BigInteger toBigInteger()
    {
        return CalcLong.DoubleToBigInteger(toDouble());
    }

    public Complex toComplex()
    {
        return c;
    }

    public Polynom toPolynom(String var)
    {
        return new Polynom(var,toDouble());
    }

    public BruchRat toBruchrat(String var)
    {
        return new BruchRat(var,toDouble());
    }

    public CalcNumerical neg()
    {
        // Real results come back as CalcDouble, e.g. negating 3+0i yields CalcDouble -3, while
        // 2+1i yields CalcComplex -2-1i.
        Complex c = this.c.neg();
        if(c.isreal())
        {
            return new CalcDouble(c.getReal());
        }else
        {
            return new CalcComplex(c);
        }
    }

    public CalcNumerical inv()
    {
        // Same demotion as neg: inverting 2+0i gives CalcDouble 0.5, inverting i gives CalcComplex
        // -i.
        Complex c = this.c.inv();
        if(c.isreal())
        {
            return new CalcDouble(c.getReal());
        }else
        {
            return new CalcComplex(c);
        }
    }

    public Complex.SIGNUM sig()
    {
        return c.sig();
    }

    public boolean isEins()
    {
        // Subtracts 1 and asks Complex whether the difference counts as zero, so the zero test of
        // Complex.isnull also governs this check.
        return c.sub(1.0).isnull();
    }

    public boolean isMinusEins()
    {
        return c.add(1.0).isnull();
    }

    public int getPriority()
    {
        return c.getPriority();
    }

    public boolean isFloatingPoint(VarHash vars)
    {
        return true;
    }

    public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) throws RuntimeException
    {
        return RechenEinheit.EINS;
    }

    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s1, CalcToleranz toleranz)
    {
        if(s1 == null)
        {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        // A symbolic constant is compared through its stored value, so a named constant can match
        // an equal number.
        if(s1 instanceof SymbolKonstante)
        {
            s1 = ((SymbolKonstante)s1).wert;
        }
        if((s1 instanceof CalcRational)||(s1 instanceof CalcLong)||(s1 instanceof CalcDouble)||(s1 instanceof CalcComplex))
        {
            if(equals(this.toComplex(),s1.toComplex(),toleranz))
            {
                return CalcBewertung.EQUAL_WITH_EH.Equal;
            }else
            {
                return CalcBewertung.EQUAL_WITH_EH.NotEqual;
            }
        }else
        if((s1 instanceof CalcDoubleEinheit)||(s1 instanceof CalcComplexEinheit))
        {
            // A unit-bearing value matches fully only when the values agree within tolerance and
            // its unit is dimensionless; equal values with a real unit are graded EinheitenErr
            // because this side has no unit.
            if(equals(this.toComplex(),s1.toComplex(),toleranz))
            {
                if(((CalcNumerical)s1).getRechenEinheit().isEins())
                {
                    return CalcBewertung.EQUAL_WITH_EH.Equal;
                }
                else
                {
                    return CalcBewertung.EQUAL_WITH_EH.EinheitenErr;
                }
            }else
            {
                return CalcBewertung.EQUAL_WITH_EH.NotEqual;
            }
        }else
        {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
    }

    /**
     * The complex value is passed on unchanged as the value of the new unit-bearing object, and
     * re, e and ehforce supply its units.
     */
    public CalcErgebnis setEinheit(RechenEinheitNumeric re, Einheit e, boolean ehforce)
    {
        return new CalcComplexEinheit(toComplex(), re, e, ehforce);
    }
}
