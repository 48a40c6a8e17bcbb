package daten.math.einheiten;

import daten.math.calculate.CalcNumerical;

import java.util.Hashtable;
import java.util.Vector;

public abstract class Einheit implements Cloneable{

    public final static BasisEinheit EINS = new BasisEinheit("", "Dimensionslos", "", "1", EinheitenVielfache.SI.EINS);
    public final static BasisEinheit WINKEL = new BasisEinheit("phi", "Winkel", "", "Radiant", EinheitenVielfache.SI.EINS);
    /**
     * These are the characters allowed inside a unit symbol.
     */
    private static final String einheitZeichen = "[a-zA-Z0-9\\s$€°%\\-\\+\\/\\^\\*]";
    /**
     * A unit is either a bare run of allowed characters or the same run wrapped in single quotes.
     */
    private static final String P_eh = "((" + einheitZeichen + "+)|('" + einheitZeichen + "+'))";
    /**
     * These are extensions: digits, line or input in any case, pol or kart variants, or a, r or f
     * followed by digits.
     */
    private static final String P_erw = "(\\d+|[lL][iI][nN][eE]|[iI][nN][pP][uU][tT]|pol[ij]?(rad|deg)?|kart[ij]?|[aArRfF]\\d+)";
    /**
     * A unit or an extension may be followed by any number of comma-separated extensions.
     */
    public static final String einheitPattern = "((" + P_eh + "|" + P_erw + ")(," + P_erw + ")*)";

    public static Einheit parseEinheit(String Zeichen) {
        return EinheitenParser.parseSIEinheit(Zeichen);
    }

    @Override
    public Einheit clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the clone shares every referenced field with this unit.
        Einheit ret = (Einheit)super.clone();
        return ret;
    }

    /**
     * liefert aus einem Zahlen-Wert mit dieser Einheit den Wert in der
     * zugehörigen Grundeinheit
     *
     * @param wert
     */
    public abstract double wertToSIwert(double wert);

    /**
     * liefert aus dem Wert in der SIGrundeinheit den
     * Zahlen-Wert dieser Einheit
     *
     * @param wert
     */
    public abstract double SIwertToWertMitEinheit(double wert);

    public abstract CalcNumerical wertToSIwert(CalcNumerical wert);

    /**
     * liefert aus dem Wert in der SIGrundeinheit den
     * Zahlen-Wert dieser Einheit
     *
     * @param wert
     */
    public abstract CalcNumerical SIwertToWertMitEinheit(CalcNumerical wert);

    protected abstract String getTex();

    public final String toTex() {
        String t = getTex();
        // An empty TeX string produces no output, so no thin space is written either.
        if(t.length() > 0)
            return "\\, \\mathrm{" + t + "}";
        else
            return "";
    }

    public abstract Vector<SubEinheit> getGrundEinheiten();

    public abstract Vector<SubBasisEinheit> getBasisEinheiten();

    /**
     * liefert den String für diese Einheit zurück
     */
    public abstract String getEinheitString();

    /**
     * liefert den dazu passenden SIString für diese Einheit zurück
     */
    public abstract String getSIString();

    /**
     * Diese Methode liefert false, wenn diese einheit nicht mit sich selbst mit
     * dem ^ Zeichen entsprechend potenziert werden kann z.B. bei °K,
     * MathAusdrücken, ...
     */
    public boolean isKombinierbar() {
        return true;
    }

    /**
     * berechnet die Potenz einer Einheit hoch p
     *
     * @param p
     */
    public Einheit pot(int p) {
        // With p = 3 the numerator holds three copies of this unit. With p = -2 the denominator
        // holds two. With p = 0 the result is EINS.
        if(p > 0) {
            Einheit[] pot = new Einheit[p];
            for(int i = 0; i < p; i++) {
                pot[i] = this;
            }
            return new EinheitAbgeleitet(pot, EinheitenParser.EH());
        } else if(p < 0) {
            Einheit[] pot = new Einheit[-p];
            for(int i = 0; i < -p; i++) {
                pot[i] = this;
            }
            return new EinheitAbgeleitet(EinheitenParser.EH(), pot);
        } else
            return EINS;
    }

    /**
     * berechnet die Wurzel aus dieser Einheit
     */
    public abstract Einheit sqrt(int potenz);

    /**
     * Multipliziert diese Einheit mit der angegebenen Einheit e
     *
     * @param e
     */
    public Einheit mul(Einheit e) {
        // Sub-units of both factors are only concatenated, so exponents of a repeated unit are not
        // merged here.
        Vector<SubEinheit> SE = new Vector<SubEinheit>();
        for(SubEinheit se : getGrundEinheiten()) {
            SE.add(se);
        }
        for(SubEinheit se : e.getGrundEinheiten()) {
            SE.add(se);
        }
        // If neither factor has sub-units, the product is dimensionless.
        if(SE.size() == 0) {
            return Einheit.EINS;
        }
        Einheit ret = new EinheitAbgeleitet(SE);
        return ret;
    }

    public abstract double getFaktor();

    /**
     * teilt die einheiten durch einander m/s dividiert durch m/s = 1
     *
     * @param e
     */
    public Einheit div(Einheit e) {
        // Exponents are summed per grund unit. For example, m/s divided by m/s gives m: 1-1 = 0
        // and s: -1+1 = 0, both are dropped, and the result is EINS. Hashtable iteration order is
        // unspecified, so the order of sub-units in the result can vary.
        Hashtable<GrundEinheit, Rational> pot = new Hashtable<GrundEinheit, Rational>();
        for(SubEinheit se : getGrundEinheiten()) {
            if(pot.containsKey(se.getEinheit())) {
                pot.put(se.getEinheit(), pot.get(se.getEinheit()).add(se.getPotenz()));
            } else {
                pot.put(se.getEinheit(), se.getPotenz());
            }
        }
        for(SubEinheit se : e.getGrundEinheiten()) {
            if(pot.containsKey(se.getEinheit())) {
                pot.put(se.getEinheit(), pot.get(se.getEinheit()).sub(se.getPotenz()));
            } else {
                pot.put(se.getEinheit(), se.getPotenz().neg());
            }
        }
        Vector<SubEinheit> se = new Vector<SubEinheit>();
        for(GrundEinheit eh : pot.keySet()) {
            Rational p = pot.get(eh);
            if(p.isNotNull()) {
                se.add(new SubEinheit(eh, p));
            }
        }
        if(se.size() == 0) {
            return Einheit.EINS;
        }
        return new EinheitAbgeleitet(se);
    }

    /**
     * Kehrt die Einheit um z.B. aus m/s wird s/m
     */
    public Einheit inv() {
        Hashtable<GrundEinheit, Rational> pot = new Hashtable<GrundEinheit, Rational>();
        // Every exponent is negated and repeated entries are combined. For example, m/s gives m^-1
        // and s^1.
        for(SubEinheit se : getGrundEinheiten()) {
            if(pot.containsKey(se.getEinheit())) {
                pot.put(se.getEinheit(), pot.get(se.getEinheit()).sub(se.getPotenz()));
            } else {
                pot.put(se.getEinheit(), se.getPotenz().neg());
            }
        }
        Vector<SubEinheit> se = new Vector<SubEinheit>();
        for(GrundEinheit eh : pot.keySet()) {
            Rational p = pot.get(eh);
            if(p.isNotNull()) {
                se.add(new SubEinheit(eh, p));
            }
        }
        if(se.size() == 0) {
            return Einheit.EINS;
        }
        return new EinheitAbgeleitet(se);
    }

    /**
     * Addiert diese Einheit mit der angegebenen Einheit e
     *
     * @param e
     */
    public Einheit add(Einheit e) {
        // Addition is allowed only for equal dimension and factor, and the unit stays the same.
        // For example, m plus km throws.
        if(equalsDimensionFaktor(e)) {
            return this;
        } //sonst nicht möglich
        else {
            throw new RuntimeException(this + " kann nicht zu " + e + " addiert werden!");
        }
    }

    public boolean isBasisEinheit() {
        return this instanceof BasisEinheit;
    }

    public boolean isGrundEinheit() {
        return this instanceof GrundEinheit;
    }

    public boolean isDimensionGrundEinheit() {
        PhysicalDimension d = getDimension();
        // A unit with no registered dimension counts as its own grund unit.
        if(d == null) {
            return true;
        }
        return getEinheitString().equals(d.getGrundEinheit().getEinheitString());
    }

    /**
     * Vergleicht diese Einheit mit der angegebenen Einheit entsprechend, ob sie
     * die gleiche Dimension haben z.B. Stunde==Sekunde
     *
     * @param e
     */
    public boolean equalsDimension(Einheit e) {
        if(this == e) {
            return true;
        }
        // Dimensions match when the SI strings match, so hour and second compare equal here.
        return getSIString().equals(e.getSIString());
    }

    public boolean equalsDimension(RechenEinheit e) {
        RechenEinheit r = new RechenEinheitNumeric(this);
        return r.equals(e);
    }

    /**
     * Vergleich, ob diese Einheit dieselbe Dimension hat, wie die im physical
     * dimension
     *
     * @param d
     */
    public boolean equalsDimension(PhysicalDimension d) {
        return getSIString().equals(d.getGrundEinheit().getSIString());
    }

    public boolean equalsFaktor(Einheit e) {
        if(this == e) {
            return true;
        }
        // The factors are compared as exact doubles.
        if(getFaktor() == e.getFaktor()) {
            return true;
        }
        return false;
    }

    /**
     * This overloads Object.equals rather than overriding it, so collections and hash keys do not
     * use this comparison.
     */
    public boolean equals(Einheit e) {
        if(this == e) {
            return true;
        }
        return getEinheitString().equals(e.getEinheitString());
    }

    /**
     * Vergleicht diese Einheit mit der angegebenen Einheit e sowohl Dimension
     * als auch Faktor z.B. min und s --> unterschiedlich m und km --> unterschiedlich
     * m und m --> gleich, km und km --> gleich
     *
     * @param e
     */
    public boolean equalsDimensionFaktor(Einheit e) {
        if(this == e) {
            return true;
        }
        if(equalsDimension(e) && equalsFaktor(e)) {
            return true;
        }
        return false;
    }

    public boolean equalsDimension(String e) {
        // Each string overload parses its argument on every call.
        return equalsDimension(EinheitenParser.parseSIEinheit(e));
    }

    public boolean equalsFaktor(String e) {
        return equalsFaktor(EinheitenParser.parseSIEinheit(e));
    }

    public boolean equals(String e) {
        return equals(EinheitenParser.parseSIEinheit(e));
    }

    public boolean equalsDimensionFaktor(String e) {
        return equalsDimensionFaktor(EinheitenParser.parseSIEinheit(e));
    }

    public PhysicalDimension getDimension() {
        // When several dimensions share this SI string, the one whose grund unit equals this unit
        // wins, else the first one registered.
        Vector<PhysicalDimension> dv = EinheitenParser.getSIdimensionHash().get(getSIString());
        if(dv != null) {
            if(dv.size() == 1) {
                return dv.get(0);
            } else {
                for(PhysicalDimension d : dv) {
                    if(d.getGrundEinheit().equals(this)) {
                        return d;
                    }
                }
                return dv.isEmpty() ? null : dv.get(0);
            }
        }
        return null;
    }

    public final Einheit getSIGrundEinheit() {
        PhysicalDimension d = getDimension();
        // Without a dimension, the SI base unit is used instead.
        if(d == null) {
            return getSIBasisEinheit();
        } else {
            return d.getGrundEinheit();
        }
    }

    public abstract Einheit getSIBasisEinheit();

    /**
     * liefert für eine Einheit angegeben mit Vielfachen z.B. eine
     * Spannungsangabe mV diese in optimaler Vielfachen-Einheit zurück z.B.
     * mV bleibt mV aber 1500 mV wird zu 1.5 V oder 0,0034 wird zu 3.4 µs
     *
     * @param wert
     */
    public abstract Einheit getOptimalPrefixEinheit(double wert);

    public Einheit getOptimalPrefixEinheit(CalcNumerical e) {
        return getOptimalPrefixEinheit(e.doubleNorm());
    }

    /**
     * Optimiert die Angegebene Einheit bezüglich ihres Vielfachen in
     * entsprechend der in der PhysicalDimension Datenbank gewählten Vielfachen.
     * Wenn keine Formelzeichen angegeben sind, so wird eine Dimension aus der
     * Datenbank genommen, die zur Formel passt.
     *
     * @param Formelzeichen
     * @param d
     */
    public Einheit getOptimalEinheit(String Formelzeichen, double d) {
        // Zero, NaN and infinite values cannot pick a prefix, so the unit is returned unchanged.
        if(d != 0 && !Double.isNaN(d) && d != Double.POSITIVE_INFINITY && d != Double.NEGATIVE_INFINITY) {
            // This tries three fallbacks in order: the dimension matching the formula symbol, then
            // this unit's own dimension, then this unit's own prefix. Any exception, including one
            // from a null dimension, moves on to the next.
            try {
                PhysicalDimension dim = EinheitenParser.getSIDimension(Formelzeichen, this);
                Einheit ge = dim.getGrundEinheit();
                return ge.getOptimalPrefixEinheit(d);
            } catch(Exception e1) {
                try {
                    return getDimension().getGrundEinheit().getOptimalPrefixEinheit(d);
                } catch(Exception e2) {
                    return getOptimalPrefixEinheit(d);
                }
            }
        } else {
            return this;
        }
    }

    public Einheit getOptimalEinheit(String Formelzeichen, CalcNumerical e) {
        return getOptimalEinheit(Formelzeichen, e.doubleNorm());
    }

    public abstract Einheit getEinheitWithoutPrefix();

    public Einheit getGrundEinheitWithoutPrefix() {
        // A null formula symbol makes the lookup rely on this unit alone. The result is then
        // optimized before its prefix is removed.
        Einheit e = getGrundEinheitWithoutPrefix(null);
        e = e.optimize();
        e = e.getEinheitWithoutPrefix();
        return e;
    }

    /**
     * Erzeugt aus dieser Einheit eine Einheit ohne Vielfache mit der optimalen
     * Zahl zur Formelzeichenbezeichnung
     *
     * @param Formelzeichen
     */
    public Einheit getGrundEinheitWithoutPrefix(String Formelzeichen) {
        // This uses the same fallback chain as getOptimalEinheit, ending with this unit without
        // its prefix.
        try {
            return EinheitenParser.getSIDimension(Formelzeichen, this).getGrundEinheit().getEinheitWithoutPrefix();
        } catch(Exception e1) {
            try {
                return getDimension().getGrundEinheit().getEinheitWithoutPrefix();
            } catch(Exception e2) {
                return getEinheitWithoutPrefix();
            }
        }
    }

    public Einheit optimize() {
        PhysicalDimension dim = getDimension();
        // This unit is replaced by the grund unit of its dimension, or by its SI base unit when no
        // dimension is known.
        if(dim != null) {
            return dim.getGrundEinheit();
        } else {
            return getSIBasisEinheit();
        }
    }
}
