/*
 * Bundles a comparison grade with a computed result and a target unit. The nested enum has four
 * grades: a match, a match with only a unit mismatch, no match, and an error. Its and/or methods
 * reduce several grades to one. Beyond construction the fields are only read; clone copies the
 * result and the unit as well.
 */
package daten.math.calculate;

import daten.math.einheiten.ZielEinheit;

public class CalcBewertung implements Cloneable
{
    public enum EQUAL_WITH_EH {NotEqual, EinheitenErr, Equal, Error;
        /**
         * Conjunction where NotEqual dominates, then Error, then EinheitenErr; Equal comes out
         * only when both sides are Equal, e.g. Equal.and(EinheitenErr) gives EinheitenErr and
         * Error.and(NotEqual) gives NotEqual.
         */
        public EQUAL_WITH_EH and(EQUAL_WITH_EH e)
        {
            if ((this == NotEqual) || (e == NotEqual))
            {
                return NotEqual;
            }
            if ((this == Error) || (e == Error))
            {
                return Error;
            }
            if ((this == EinheitenErr) || (e == EinheitenErr))
            {
                return EinheitenErr;
            }
            return Equal;
        }

        /**
         * Disjunction where Equal dominates, then EinheitenErr, then Error; NotEqual comes out
         * only when both sides are NotEqual, e.g. Error.or(EinheitenErr) gives EinheitenErr.
         */
        public EQUAL_WITH_EH or(EQUAL_WITH_EH e)
        {
            if ((this == Equal) || (e == Equal))
            {
                return Equal;
            }
            if ((this == EinheitenErr) || (e == EinheitenErr))
            {
                return EinheitenErr;
            }
            if ((this == Error) || (e == Error))
            {
                return Error;
            }
            return NotEqual;
        }
    }


    private EQUAL_WITH_EH equal;
    private CalcErgebnis eingabe;
    private ZielEinheit zielEinheit;

    public CalcBewertung clone() throws CloneNotSupportedException
    {
        // super.clone shares the enum reference, which is harmless for enum constants; eingabe and
        // zielEinheit must be non-null or the calls below throw NullPointerException.
        CalcBewertung ret = (CalcBewertung)super.clone();
        ret.eingabe = eingabe.clone();
        ret.zielEinheit = zielEinheit.clone();
        return ret;
    }

    public CalcBewertung(EQUAL_WITH_EH equal, CalcErgebnis eingabe, ZielEinheit zielEinheit)
    {
        this.equal = equal;
        this.eingabe = eingabe;
        this.zielEinheit = zielEinheit;
    }

    public EQUAL_WITH_EH getEqual()
    {
        return equal;
    }

    public CalcErgebnis getEingabe()
    {
        return eingabe;
    }

    public ZielEinheit getZielEinheit()
    {
        return zielEinheit;
    }

    public String toString()
    {
        String ret = equal.toString();
        ret += "(" + eingabe + " " + zielEinheit + ")";
        return ret;
    }
}
