/*
 * Represents a complex quantity with a physical unit. It keeps the value converted into base units
 * alongside a calculation unit, the unit the value was written in and its physical dimension.
 * Converting constructors scale a value from its unit into base units, while the others take an
 * already converted value. When the converting constructors find a known dimension, that dimension
 * supplies the calculation unit in place of the one derived from the written unit. Output converts
 * back into an automatically prefixed unit, optimize narrows to a simpler real or unitless type
 * where possible, and equals grades both value and unit.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolKonstante;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.EinheitenParser;
import daten.math.einheiten.PhysicalDimension;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.parser.FormelParserException;

import java.math.BigInteger;
import java.util.Hashtable;

//Wert in Grundeinheit + originalEinheit
public class CalcComplexEinheit extends CalcPhysical
{
    /**
     * Final and never reassigned, so arithmetic builds new objects instead of changing this one.
     */
    private final Complex c; //Wert in Grundeinheiten

    //Aus String erzeugen, Zahl gefolgt von einer Einheit
    public CalcComplexEinheit(String s)
    {
        // Parses a leading number; any unparsed remainder is read as the unit, and with no
        // remainder the value is dimensionless.
        CalcErgebnis.ParseResult ps = CalcErgebnis.parse(s, CalcErgebnis.ParseMode.LOESUNG);
        if(!ps.keinRest())
        {
            originalEinheit = Einheit.parseEinheit(ps.rest);
        }else
        {
            originalEinheit = Einheit.EINS;
        }
        // Provisional calculation unit taken from the prefix-free base unit; it is replaced below
        // when the written unit has a dimension.
        rechenEinheit = new RechenEinheitNumeric(originalEinheit.getGrundEinheitWithoutPrefix());
        // Every branch assigns c because the final field must be set exactly once on each path,
        // hence the null assignments before error in the rejected cases; plain real numbers are
        // scaled from the written unit into base units.
        if((ps.ergebnis instanceof CalcLong)||(ps.ergebnis instanceof CalcRational)||(ps.ergebnis instanceof CalcDouble))
        {
            c = new Complex(originalEinheit.wertToSIwert(ps.ergebnis.toDouble()));
        } else
        if(ps.ergebnis instanceof CalcDoubleEinheit)
        {
            c = null;
            error("Parserfehler, hier darf kein DOUBLEEINHEIT vorkommen!!");
        } else
        if(ps.ergebnis instanceof CalcComplex)
        {
            // Real and imaginary parts are scaled separately with the same unit conversion.
            c = new Complex(originalEinheit.wertToSIwert(ps.ergebnis.toComplex().getReal()), originalEinheit.wertToSIwert(ps.ergebnis.toComplex().getImag()));
        } else
        if(ps.ergebnis instanceof CalcComplexEinheit)
        {
            c = null;
            error("Parserfehler, hier darf kein COMPLEXEINHEIT vorkommen!!");
        } else
        {
            c = null;
            error("Parserfehler, Ausdruck kann nicht als ComplexEinheit geparst werden!!");
        }
        dimension = originalEinheit.getDimension();
        if(dimension != null)
        {
            rechenEinheit = dimension.getRechenEinheit();
        }
    }

    //Aus String erzeugen, mit vorgegebener Dimension z
    public CalcComplexEinheit(String s, String z)
    {
        this(s);
        // The named dimension replaces the unit's own only when the unit really has that
        // dimension; otherwise the unit's dimension stays, and either way the calculation unit is
        // refreshed from it.
        PhysicalDimension dim = EinheitenParser.getSIDimension(z,originalEinheit);
        if(dim != null)
        {
            if(originalEinheit.equalsDimension(dim))
            {
                dimension = dim;
            }
        }
        if(dimension != null)
        {
            rechenEinheit = dimension.getRechenEinheit();
        }
    }

    //Dimensionslose Einheit erzeugen
    public CalcComplexEinheit(double wert)
    {
        c = new Complex(wert);
        originalEinheit = Einheit.EINS;
        rechenEinheit = RechenEinheit.EINS;
        dimension = Einheit.EINS.getDimension();
    }

    //Dimensionslose Einheit erzeugen
    public CalcComplexEinheit(Complex wert)
    {
        c = wert;
        originalEinheit = Einheit.EINS;
        rechenEinheit = RechenEinheit.EINS;
        dimension = Einheit.EINS.getDimension();
    }

    //Erzeugt eine Einheit aus dem Wert wert in der Einheit einheit
    public CalcComplexEinheit(Complex wert, Einheit einheit)
    {
        // Scales both parts into base units and, unlike the constructors that also take a
        // dimension, keeps the print mode of the given value.
        c = new Complex(einheit.wertToSIwert(wert.getReal()),einheit.wertToSIwert(wert.getImag()), wert.printmode);
        originalEinheit = einheit;
        rechenEinheit = new RechenEinheitNumeric(einheit.getEinheitWithoutPrefix());
        dimension = einheit.getDimension();
        if(dimension != null)
        {
            rechenEinheit = dimension.getRechenEinheit();
        }
    }

    //Erzeugt eine Einheit aus dem Grundwert wert und der Rechen-Einheit einheit, ohne originalEinheit
    public CalcComplexEinheit(Complex wert, RechenEinheitNumeric einheit)
    {
        // The value is taken as already in base units and no written unit is kept, so
        // originalEinheit stays null.
        c = wert;
        originalEinheit = null;
        rechenEinheit = einheit;
        dimension = einheit.getDimension();
    }

    //Erzeugt eine Einheit aus dem Grundwert wert, der Rechen-Einheit einheit und der originalEinheit originalEinheit
    public CalcComplexEinheit(Complex wert, RechenEinheitNumeric einheit, Einheit originalEinheit)
    {
        c = wert;
        this.originalEinheit = originalEinheit;
        rechenEinheit = einheit;
        dimension = einheit.getDimension();
    }

    //Erzeugt eine Einheit aus dem Grundwert wert, der Rechen-Einheit einheit und der originalEinheit originalEinheit
    public CalcComplexEinheit(Complex wert, RechenEinheitNumeric einheit, Einheit originalEinheit, boolean ehforce)
    {
        c = wert;
        this.originalEinheit = originalEinheit;
        rechenEinheit = einheit;
        dimension = einheit.getDimension();
        this.ehforce = ehforce;
    }
    
    //Erzeugt eine Einheit aus dem Wert wert in der Einheit einheit und der Dimension dim, die zur Einheit passen muss
    public CalcComplexEinheit(Complex wert, Einheit einheit, PhysicalDimension dim)
    {
        c = new Complex(einheit.wertToSIwert(wert.getReal()), einheit.wertToSIwert(wert.getImag()));
        originalEinheit = einheit;
        rechenEinheit = new RechenEinheitNumeric(einheit.getEinheitWithoutPrefix());
        dimension = dim;
        // A dimension the unit does not have is rejected with a RuntimeException, whereas the
        // variant taking a dimension name keeps the unit's own dimension instead.
        if(!einheit.equalsDimension(dimension))
        {
            throw new RuntimeException(einheit + " hat nicht die Dimension von " + dimension);
        }
        if(dimension != null)
        {
            rechenEinheit = dimension.getRechenEinheit();
        }
    }
    
    //Erzeugt eine Einheit aus dem Wert wert in der Einheit einheit und einer vorgegebenen Dimension z
    public CalcComplexEinheit(Complex wert, Einheit einheit, String z)
    {
        c = new Complex(einheit.wertToSIwert(wert.getReal()), einheit.wertToSIwert(wert.getImag()));
        originalEinheit = einheit;
        rechenEinheit = new RechenEinheitNumeric(einheit.getEinheitWithoutPrefix());
        dimension = einheit.getDimension();
        PhysicalDimension dim = EinheitenParser.getSIDimension(z, einheit);
        if(dim != null)
        {
            if(einheit.equalsDimension(dim))
            {
                dimension = dim;
            }
        }
        if(dimension != null)
        {
            rechenEinheit = dimension.getRechenEinheit();
        }
    }
    
    public CalcComplexEinheit(CalcDoubleEinheit d)
    {
        // Takes over d's complex form, units and dimension as they are, with no unit conversion.
        c = d.toComplex();
        originalEinheit = d.getOriginalEinheit();
        rechenEinheit = d.getRechenEinheit();
        dimension = d.getDimension();
    }
    
    public boolean isLong()
    {
        // Only a real value can be whole, and the test applies to the base-unit value rather than
        // the number as written.
        if(c.isreal())
        {
            CalcDouble d = new CalcDouble(this.toDouble());
            return d.isLong();
        }else
        {
            return false;
        }
    }

    public String toString()
    {
        return toString(new PrintPrecision());
    }
    
    public String toString(PrintPrecision printPrec)
    {
        // Picks a display unit from the calculation unit and a prefix suited to the magnitude,
        // then converts both parts back from base units into it.
        Einheit e = rechenEinheit.getOptEinheit();
        e = e.getOptimalPrefixEinheit(c.getAbs());
        Complex cp = new Complex(e.SIwertToWertMitEinheit(c.getReal()), e.SIwertToWertMitEinheit(c.getImag()), c.printmode);
        String eh = e.toString();
        String ret = cp.toString(printPrec);
        // Text already wrapped in parentheses takes the unit directly.
        if(ret.startsWith("(") && ret.endsWith(")"))
        {
            return ret + eh;
        }else
        {
            // A value with a sign after its first character, such as 1+2i, is parenthesised before
            // a non-empty unit, giving (1+2i) followed by the unit; a leading minus alone, as in
            // -3i, does not trigger this.
            if((eh.length() > 0) && (ret.matches(".+[+\\-].+")))
            {
                return "(" + ret + ")" + eh;
            }else
            {
                // A number ending in i or j gets a space before the unit so the imaginary marker
                // stays apart from the unit symbol, except when the unit starts with an
                // apostrophe.
                if((ret.endsWith("i") || ret.endsWith("j")) && (!eh.startsWith("'")))
                {
                    return ret + " " + eh;
                }else
                {
                    return ret + eh;
                }
            }
        }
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

    public CalcErgebnis optimize(VarHash eingabeVars, CalcParams cp)
    {
        // Dimensionless values drop the unit wrapper and become CalcDouble or CalcComplex.
        if(rechenEinheit.isEins())
        {
            if(c.isreal())
            {
                return new CalcDouble(c.getReal());
            }else
            {
                return new CalcComplex(c);
            }
        }else
        {
            // A real value with a unit becomes CalcDoubleEinheit, keeping both units; only a
            // complex value with a unit stays as this object.
            if(c.isreal())
            {
                return new CalcDoubleEinheit(c.getReal(), rechenEinheit, originalEinheit);
            }else
            {
                return this;
            }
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
        // A real result is narrowed to CalcDoubleEinheit with the same units; otherwise newSIWert
        // keeps the calculation and written units.
        Complex c = this.c.neg();
        if(c.isreal())
        {
            return new CalcDoubleEinheit(c.getReal(),getRechenEinheit(), getOriginalEinheit());
        }else
        {
            return newSIWert(c);
        }
    }

    public CalcNumerical inv()
    {
        // The calculation unit is inverted and the written unit is not passed on, so the result
        // carries only the inverted calculation unit.
        Complex c = this.c.inv();
        if(c.isreal())
        {
            return new CalcDoubleEinheit(c.getReal(),rechenEinheit.inv());
        }else
        {
            return new CalcComplexEinheit(c,rechenEinheit.inv());
        }
    }


    public Complex.SIGNUM sig()
    {
        return c.sig();
    }


    public boolean isEins()
    {
        // Only a unitless value counts as one, so a 1 with a unit such as metres is not the
        // neutral element.
        if(c.sub(1.0).isnull() && (!hatEinheit()))
        {
            return true;
        }
        return false;
    }


    public boolean isMinusEins()
    {
        if(c.add(1.0).isnull() && (!hatEinheit()))
        {
            return true;
        }
        return false;
    }
    
    public boolean isFloatingPoint(VarHash vars)
    {
        return true;
    }

    public Complex getSIWert()
    {
        return c;
    }

    /**
     * Builds an object with a new base-unit value but the same calculation and written units.
     */
    public CalcComplexEinheit newSIWert(Complex SIwert)
    {
        return new CalcComplexEinheit(SIwert, rechenEinheit, originalEinheit);
    }
    
    public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) throws RuntimeException
    {
        return rechenEinheit;
    }

    /**
     * Counterpart of newSIWert: keeps the complex value and swaps in the given units and flag.
     */
    protected CalcPhysical newWert(RechenEinheitNumeric re, Einheit e, boolean ehforce)
    {
        return new CalcComplexEinheit(toComplex(),re,e,ehforce);
    }

    public CalcNumerical entferneEinheit(VarHash vars, CalcParams cp)
    {
        // The unit is dropped without converting back, so the plain result holds the base-unit
        // value rather than the number in the written unit.
        return new CalcComplex(c);
    }

    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s1, CalcToleranz toleranz)
    {
        if(s1 == null)
        {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        // A symbolic constant is unwrapped to its stored value before grading.
        if(s1 instanceof SymbolKonstante)
        {
            s1 = ((SymbolKonstante)s1).wert;
        }
        // Against a unitless number the values are compared first; a value match while this side
        // has a unit is graded EinheitenErr rather than Equal.
        if((s1 instanceof CalcRational)||(s1 instanceof CalcLong)||(s1 instanceof CalcDouble)||(s1 instanceof CalcComplex))
        {
            if(equals(this.toComplex(),s1.toComplex(),toleranz))
            {
                if(getRechenEinheit().isEins())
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
        if((s1 instanceof CalcDoubleEinheit)||(s1 instanceof CalcComplexEinheit))
        {
            // Values are compared first, then the calculation units must be equal for Equal;
            // matching values with different calculation units give EinheitenErr.
            if(equals(this.toComplex(),s1.toComplex(),toleranz))
            {
                if(getRechenEinheit().equals(((CalcNumerical)s1).getRechenEinheit()))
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
}
