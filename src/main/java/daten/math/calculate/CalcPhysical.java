/*
 * Base class for numeric results with a physical unit: rechenEinheit is the unit used in
 * calculation, originalEinheit an optional display unit, and ehforce a display flag. toTex
 * converts the stored SI value into the display unit or into one with a prefix chosen for the
 * value's size. If that conversion throws, toTex prints the bare number with a red marker instead.
 * setEinheit swaps only the display unit on a clone when the calculation unit matches, and
 * otherwise leaves building a new value to the subclass's newWert.
 */
package daten.math.calculate;

import daten.math.Werte;
import daten.math.complex.Complex;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PhysicalDimension;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;

public abstract class CalcPhysical extends CalcNumerical {
    protected RechenEinheitNumeric rechenEinheit;         //immer auf SI normiert
    protected Einheit              originalEinheit;       //NULL=nicht gesetzt
    protected PhysicalDimension    dimension;
    protected boolean              ehforce   = false;     //true: toTex nutzt die Originaleinheit ohne Praefixoptimierung

    @Override
    public CalcPhysical clone() throws CloneNotSupportedException {
        // The clone gets its own copy of the display unit; a null one stays null.
        final CalcPhysical ret = (CalcPhysical) super.clone();
        ret.originalEinheit = originalEinheit == null ? null : originalEinheit.clone();
        return ret;
    }

    @Override
    public Einheit getOriginalEinheit() {
        return originalEinheit;
    }

    @Override
    public RechenEinheitNumeric getRechenEinheit() {
        return rechenEinheit;
    }

    public PhysicalDimension getDimension() {
        return dimension;
    }

    @Override
    public boolean isEinheitenlos() {
        if (rechenEinheit == null)
            return true;
        if (rechenEinheit.isEins())
            return true;
        return false;
    }

    //gibt den Wert in der Originaleinheit bzw. mit optimiertem Praefix aus
    @Override
    public String toTex(PrintPrecision printPrec) {
        if (rechenEinheit == null)
            return plainTex(printPrec);
        // Prefix choice uses the absolute value of the complex form, so real and complex
        // subclasses are treated alike.
        final double norm = toComplex().getAbs();
        Einheit eh = rechenEinheit.getOptEinheit().getOptimalPrefixEinheit(norm);
        // A set display unit replaces the optimized SI unit. Without ehforce, the chosen unit's
        // prefix is then re-optimized for the magnitude. With ehforce, a set display unit is kept
        // exactly; if none is set, the optimized SI unit from above stays.
        if (originalEinheit != null)
            eh = originalEinheit;
        if (!ehforce)
            eh = eh.getOptimalPrefixEinheit(norm);
        if (ehforce && originalEinheit != null)
            eh = originalEinheit;
        try {
            String ret = "";
            if (this instanceof CalcComplexEinheit) {
                final Complex c = toComplex();
                final Complex cp = new Complex(eh.SIwertToWertMitEinheit(c.getReal()), eh.SIwertToWertMitEinheit(c.getImag()));
                ret = cp.toString(printPrec, true);
            } else
                ret = Werte.doubleToString(eh.SIwertToWertMitEinheit(toDouble()), printPrec, true);
            // EINS is left off, so dimensionless values print as the number alone.
            if (eh.equals(Einheit.EINS))
                return ret;
            else
                return ret + " " + eh.toTex();
        } catch (final Exception ex) {
            // Any conversion failure yields the unconverted number followed by a red error naming
            // the unit.
            return plainTex(printPrec) + "\\color{red}{EINHEITENFEHLER: " + eh + "}";
        }
    }

    //gibt den Zahlenwert ohne Einheitenumrechnung aus
    private String plainTex(PrintPrecision printPrec) {
        if (this instanceof CalcComplexEinheit)
            return toComplex().toString(printPrec, true);
        return Werte.doubleToString(toDouble(), printPrec, true);
    }

    /**
     * true: toTex gibt den Wert in der gesetzten Originaleinheit aus
     */
    public boolean getEhForce() {
        return ehforce;
    }

    /**
     * true: toTex gibt den Wert in der gesetzten Originaleinheit aus
     */
    public void setEhForce(boolean ehforce) {
        this.ehforce = ehforce;
    }

    @Override
    public boolean isNumeric() {
        return true;
    }

    /**
     * A unit is already present when rechenEinheit is non-null and, by reference, neither it nor
     * originalEinheit is the EINS constant. In that case a clone takes e and ehforce, provided re
     * equals the existing unit; otherwise a RuntimeException is thrown. Without a unit, newWert
     * creates the value. This object itself is not changed.
     */
    public CalcErgebnis setEinheit(RechenEinheitNumeric re, Einheit e, boolean ehforce)
    {
        if(rechenEinheit != RechenEinheit.EINS && originalEinheit != Einheit.EINS && rechenEinheit != null)
        {
            //Ist bereits eine Einheit vorhanden, so wird nur deren Anzeige-Format geandert
            try
            {
                CalcPhysical ret = clone();
                ret.ehforce = ehforce;
                if(re.equals(ret.rechenEinheit))
                {
                    //Nur die originalEinheit wird angepasst
                    ret.originalEinheit = e;
                    return ret;
                }else
                {
                    throw new RuntimeException("Einheiten passen nicht zusammen: " + rechenEinheit + " -- " + re);
                }
            }catch(CloneNotSupportedException ex)
            {
                throw new RuntimeException("Von diesem CalcErgebnis-Wert kann die Einheit leider nicht gesetzt werden!!");
            }
        }else
        {
            return newWert(re,e,ehforce);
        }
    }

    /** the value of this object with the unit re, shown in e */
    protected abstract CalcPhysical newWert(RechenEinheitNumeric re, Einheit e, boolean ehforce);
}
