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

//reeller Wert in Grundeinheit + originalEinheit
public class CalcDoubleEinheit extends CalcPhysical
{
    private final double wert; //Wert in Grundeinheiten

    //Dimensionslose Einheit erzeugen
    public CalcDoubleEinheit(double wert)
    {
        this.wert = wert;
        originalEinheit = Einheit.EINS;
        rechenEinheit = RechenEinheit.EINS;
        dimension = Einheit.EINS.getDimension();
    }

    //Erzeugt eine Einheit aus dem Wert wert in der Einheit einheit
    public CalcDoubleEinheit(double wert, Einheit einheit)
    {
        this.wert = einheit.wertToSIwert(wert);
        originalEinheit = einheit;
        rechenEinheit = new RechenEinheitNumeric(einheit.getEinheitWithoutPrefix());
        dimension = einheit.getDimension();
        if(dimension != null)
        {
            rechenEinheit = dimension.getRechenEinheit();
        }
    }

    //Erzeugt eine Einheit aus dem Grundwert wert und der Rechen-Einheit einheit, ohne originalEinheit
    public CalcDoubleEinheit(double wert, RechenEinheitNumeric einheit)
    {
        this.wert = wert;
        originalEinheit = null;
        rechenEinheit = einheit;
        dimension = einheit.getDimension();
    }

    //Erzeugt eine Einheit aus dem Grundwert wert, der Rechen-Einheit einheit und der originalEinheit originalEinheit
    public CalcDoubleEinheit(double wert, RechenEinheitNumeric einheit, Einheit originalEinheit)
    {
        this.wert = wert;
        this.originalEinheit = originalEinheit;
        rechenEinheit = einheit;
        dimension = einheit.getDimension();
    }

    public CalcDoubleEinheit(double wert, RechenEinheitNumeric einheit, Einheit originalEinheit, boolean ehforce)
    {
        this(wert, einheit, originalEinheit);
        this.ehforce = ehforce;
    }

    public String toString()
    {
        return toString(new PrintPrecision());
    }

    public String toString(PrintPrecision printPrec)
    {
        // Same layout as CalcComplexEinheit: optimal unit for rechenEinheit with a prefix chosen
        // from the magnitude.
        Einheit e = rechenEinheit.getOptEinheit();
        e = e.getOptimalPrefixEinheit(Math.abs(wert));
        String eh = e.toString();
        String ret = Werte.doubleToString(e.SIwertToWertMitEinheit(wert), printPrec, false);
        // "%Infinity" and "%NaN" are kept apart from the unit symbol.
        if((ret.endsWith("y") || ret.endsWith("N")) && (eh.length() > 0) && (!eh.startsWith("'")))
        {
            return ret + " " + eh;
        }
        return ret + eh;
    }

    public double toDouble()
    {
        return wert;
    }

    /**
     * Without a unit the result is a CalcDouble, otherwise this.
     */
    public CalcErgebnis optimize(VarHash eingabeVars, CalcParams cp)
    {
        if(rechenEinheit == null || rechenEinheit.isEins())
        {
            return new CalcDouble(wert);
        }
        return this;
    }

    public long toLong()
    {
        return CalcLong.DoubleToLong(wert);
    }

    public BigInteger toBigInteger()
    {
        return CalcLong.DoubleToBigInteger(wert);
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
        return newSIWert(-wert);
    }

    /**
     * The unit is inverted too and originalEinheit is dropped.
     */
    public CalcNumerical inv()
    {
        return new CalcDoubleEinheit(1.0/wert, rechenEinheit.inv());
    }

    public Complex.SIGNUM sig()
    {
        return CalcDouble.sig(wert);
    }

    /**
     * A value of 1 that carries a unit does not count as one.
     */
    public boolean isEins()
    {
        return wert == 1.0 && !hatEinheit();
    }

    public boolean isMinusEins()
    {
        return wert == -1.0 && !hatEinheit();
    }

    public boolean isFloatingPoint(VarHash vars)
    {
        return true;
    }

    /**
     * SIwert must already be in base units; rechenEinheit and originalEinheit are taken over
     * unchanged.
     */
    public CalcDoubleEinheit newSIWert(double SIwert)
    {
        return new CalcDoubleEinheit(SIwert, rechenEinheit, originalEinheit);
    }

    public CalcNumerical roundRel(int ziffern)
    {
        return newSIWert(Werte.roundRel(wert, ziffern));
    }

    public CalcNumerical roundAbs(int stelle)
    {
        return newSIWert(Werte.roundAbs(wert, stelle));
    }

    public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) throws RuntimeException
    {
        return rechenEinheit;
    }

    protected CalcPhysical newWert(RechenEinheitNumeric re, Einheit e, boolean ehforce)
    {
        return new CalcDoubleEinheit(wert,re,e,ehforce);
    }

    /**
     * Drops the unit. The number returned is the SI value, not the value in originalEinheit.
     */
    public CalcNumerical entferneEinheit(VarHash vars, CalcParams cp)
    {
        return new CalcDouble(wert);
    }

    /**
     * Comparison uses SI values within the tolerance (default tolerance if null). Plain numbers are
     * Equal only if this value is dimensionless; unit values need an equal rechenEinheit, and
     * matching numbers with differing units give EinheitenErr.
     */
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s1, CalcToleranz toleranz)
    {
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
            s1 = ((SymbolKonstante)s1).wert;
        }
        try
        {
            boolean einheitOk;
            if((s1 instanceof CalcRational)||(s1 instanceof CalcLong)||(s1 instanceof CalcDouble)||(s1 instanceof CalcComplex))
            {
                einheitOk = rechenEinheit.isEins();
            }else
            if((s1 instanceof CalcDoubleEinheit)||(s1 instanceof CalcComplexEinheit))
            {
                einheitOk = rechenEinheit.equals(((CalcNumerical)s1).getRechenEinheit());
            }else
            {
                return CalcBewertung.EQUAL_WITH_EH.NotEqual;
            }
            Complex c = s1.toComplex();
            if(c.isreal() && toleranz.equals(wert, c.getReal()))
            {
                return einheitOk ? CalcBewertung.EQUAL_WITH_EH.Equal : CalcBewertung.EQUAL_WITH_EH.EinheitenErr;
            }
        }catch(Exception e)
        {
        }
        return CalcBewertung.EQUAL_WITH_EH.NotEqual;
    }
}
