package daten.math.calculate;

import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.util.Hashtable;

public class CalcString extends CalcNumerical {
    /**
     * Raw text without quotes; toString adds them and does not escape quotes inside.
     */
    private final String s;

    public CalcString(String s) {
        this.s = s;
    }

    @Override
    public String toString() {
        return "\"" + s + "\"";
    }

    /**
     * Appends the target unit's string directly, without a space, unless it is "1". A null target
     * or a failing lookup leaves the unit empty. For example, text 5 with unit string m gives
     * "5"m.
     */
    @Override
    public String toString(ZielEinheit zielEinheit) {
        String eh = "";
        try {
            eh = zielEinheit.getEinheitString();
        } catch (final Exception e) {
        }
        return toString() + (eh.equals("1") ? "" : eh);
    }

    @Override
    public String toString(PrintPrecision printPrec) {
        return toString();
    }

    @Override
    public String toStringUnquoted() {
        return s;
    }

    /**
     * Same rule unquoted, so 5 with m gives 5m.
     */
    @Override
    public String toStringUnquoted(ZielEinheit zielEinheit) {
        String eh = "";
        try {
            eh = zielEinheit.getEinheitString();
        } catch (final Exception e) {
        }
        return toStringUnquoted() + (eh.equals("1") ? "" : eh);
    }

    /**
     * Raw text ignoring printPrec; characters with TeX meaning are passed on unchanged.
     */
    @Override
    public String toTex(PrintPrecision printPrec) {
        return toStringUnquoted();
    }

    /**
     * Unlike the string variants this appends the unit's TeX form with no check against "1"; any
     * failure leaves it off.
     */
    @Override
    public String toTex(ZielEinheit zielEinheit) {
        String eh = "";
        try {
            eh = zielEinheit.getEinheit().toTex();
        } catch (final Exception e) {
        }
        return toStringUnquoted() + eh;
    }

    /**
     * String kann enthalten: <br>
     * double<br>
     * alles, was toLong versteht<br>
     * #56FA34 (RGB-HTML-Code => Integer)<br>
     */
    @Override
    public double toDouble() {
        // Decimal and exponent notation are handled first, e.g. "1e3" gives 1000.0.
        try {
            return Double.parseDouble(s);
        } catch (final NumberFormatException e) {}
        // Then toLong, so prefixed and dotted forms also convert: "0x10" is rejected by
        // parseDouble without a binary exponent and yields 16.0 here.
        try {
            return toLong();
        } catch (final Exception e) {}
        // Colour codes are the last resort; only when this fails too is the conversion error
        // thrown.
        try {
            return Werte.parseFarbCode(s);
        } catch (final RuntimeException e) {
            throw new RuntimeException(s + " kann nicht in Double konvertiert werden!");
        }
    }

    /**
     * String kann enthalten: <br>
     * long int<br>
     * 13.12.201.123 => IP-Adresse 13.12.201.123 => 13*256^3+12*256^2+201*256+123<br>
     * Zahlen, die mit 0x beginnen, als hexadezimal<br>
     * Zahlen, die mit 0o beginnen, als oktal (NICHT POSIX-shell!)<br>
     * Zahlen, die mit 0b beginnen, als binaer<br>
     */
    @Override
    public long toLong() {
        long l = 0;
        long vz = 1;
        // A local copy shadows the field so a leading sign can be stripped; vz then multiplies the
        // results of the prefixed and decimal branches.
        String s = this.s;
        if (s.startsWith("+"))
            s = s.substring(1);
        else if (s.startsWith("-")) {
            s = s.substring(1);
            vz = -1;
        }
        //IP-Adresse?
        final String[] si = s.split("\\.");
        if (si.length == 4)
            try {
                final long l4 = new CalcString(si[3]).toLong();
                final long l3 = new CalcString(si[2]).toLong();
                final long l2 = new CalcString(si[1]).toLong();
                final long l1 = new CalcString(si[0]).toLong();
                if ((l4 < 0) || (l4 > 255) || (l3 < 0) || (l3 > 255) || (l2 < 0) || (l2 > 255) || (l1 < 0) || (l1 > 255))
                    ;
                else
                    return (l1 << 24) + (l2 << 16) + (l3 << 8) + l4;
            } catch (final Exception e) {}
        //Hex?
        if (s.startsWith("0x")) {
            final char[] ca = s.substring(2).toCharArray();
            long potenz = 1;
            for (int x = ca.length - 1; x >= 0; x--) {
                long ziffer;
                final char c = ca[x];
                switch (c) {
                    case '0':
                        ziffer = 0;
                    break;
                    case '1':
                        ziffer = 1;
                    break;
                    case '2':
                        ziffer = 2;
                    break;
                    case '3':
                        ziffer = 3;
                    break;
                    case '4':
                        ziffer = 4;
                    break;
                    case '5':
                        ziffer = 5;
                    break;
                    case '6':
                        ziffer = 6;
                    break;
                    case '7':
                        ziffer = 7;
                    break;
                    case '8':
                        ziffer = 8;
                    break;
                    case '9':
                        ziffer = 9;
                    break;
                    case 'a':
                    case 'A':
                        ziffer = 10;
                    break;
                    case 'b':
                    case 'B':
                        ziffer = 11;
                    break;
                    case 'c':
                    case 'C':
                        ziffer = 12;
                    break;
                    case 'd':
                    case 'D':
                        ziffer = 13;
                    break;
                    case 'e':
                    case 'E':
                        ziffer = 14;
                    break;
                    case 'f':
                    case 'F':
                        ziffer = 15;
                    break;
                    default:
                        throw new RuntimeException(s + " kann nicht in Long konvertiert werden!");
                }
                l += potenz * ziffer;
                potenz *= 16;
            }
            return l * vz;
        }
        //Oct?
        if (s.startsWith("0o")) {
            final char[] ca = s.substring(2).toCharArray();
            long potenz = 1;
            for (int x = ca.length - 1; x >= 0; x--) {
                long ziffer;
                final char c = ca[x];
                switch (c) {
                    case '0':
                        ziffer = 0;
                    break;
                    case '1':
                        ziffer = 1;
                    break;
                    case '2':
                        ziffer = 2;
                    break;
                    case '3':
                        ziffer = 3;
                    break;
                    case '4':
                        ziffer = 4;
                    break;
                    case '5':
                        ziffer = 5;
                    break;
                    case '6':
                        ziffer = 6;
                    break;
                    case '7':
                        ziffer = 7;
                    break;
                    default:
                        throw new RuntimeException(s + " kann nicht in Long konvertiert werden!");
                }
                l += potenz * ziffer;
                potenz *= 8;
            }
            return l * vz;
        }
        //Bin?
        if (s.startsWith("0b")) {
            final char[] ca = s.substring(2).toCharArray();
            long potenz = 1;
            for (int x = ca.length - 1; x >= 0; x--) {
                long ziffer;
                final char c = ca[x];
                switch (c) {
                    case '0':
                        ziffer = 0;
                    break;
                    case '1':
                        ziffer = 1;
                    break;
                    default:
                        throw new RuntimeException(s + " kann nicht in Long konvertiert werden!");
                }
                l += potenz * ziffer;
                potenz *= 2;
            }
            return l * vz;
        }
        //Dez
        try {
            l = Long.parseLong(s);
        } catch (final NumberFormatException e) {
            throw new RuntimeException(s + " kann nicht in Long konvertiert werden!");
        }
        return l * vz;
    }

    @Override
    public BigInteger toBigInteger() {
        // toLong is tried first so prefixed and dotted forms work. Only when it throws does new
        // BigInteger(s) take over, which covers decimal integers too long for a long.
        try {
            return BigInteger.valueOf(toLong());
        } catch (final RuntimeException e) {}
        try {
            return new BigInteger(s);
        } catch (final Exception ex) {
            throw new RuntimeException(s + " kann nicht in BigInteger konvertiert werden!");
        }
    }

    public boolean isIP() {
        // Same dotted-quad test as in toLong, but on the unstripped text. A leading minus makes
        // the first part negative and the answer false, while a leading plus is accepted.
        final String[] si = s.split("\\.");
        if (si.length == 4)
            try {
                final long l4 = new CalcString(si[3]).toLong();
                final long l3 = new CalcString(si[2]).toLong();
                final long l2 = new CalcString(si[1]).toLong();
                final long l1 = new CalcString(si[0]).toLong();
                if ((l4 < 0) || (l4 > 255) || (l3 < 0) || (l3 > 255) || (l2 < 0) || (l2 > 255) || (l1 < 0) || (l1 > 255))
                    return false;
                else
                    return true;
            } catch (final Exception e) {}
        return false;
    }

    @Override
    public Complex toComplex() {
        return Complex.parse(s);
    }

    /**
     * Ein String, der aus einem Vectorterm besteht! String als Liste, Matrix oder Funktion wird nicht unterstuetzt
     */
    public CalcVector toVector() {
        // Evaluates the text as a formula with the complex constants, NUMERIC optimization and
        // MAXIMA mode; a result other than a CalcVector and any exception both end in the
        // conversion error.
        final VarHash vars = Calculate.getConstants(Calculate.CONST.COMPLEX);
        try {
            final CalcErgebnis e = Calculate.calculate(s, vars, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA));
            if (e instanceof CalcVector)
                return (CalcVector) e;
        } catch (final Exception e) {}
        throw new RuntimeException(s + " kann nicht in einen Vektor konvertiert werden!");
    }

    /**
     * Ein String, der aus einem Matrixterm besteht! String als Liste, Vektor oder Funktion wird nicht unterstuetzt
     */
    public CalcMatrix toMatrix() {
        // Same evaluation as toVector, accepting only a CalcMatrix.
        final VarHash vars = Calculate.getConstants(Calculate.CONST.COMPLEX);
        try {
            final CalcErgebnis e = Calculate.calculate(s, vars, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA));
            if (e instanceof CalcMatrix)
                return (CalcMatrix) e;
        } catch (final Exception e) {}
        throw new RuntimeException(s + " kann nicht in eine Matrix konvertiert werden!");
    }

    @Override
    public Polynom toPolynom(String var) {
        // Same evaluation, but only a CalcLong or CalcDouble result is accepted and turned into a
        // polynomial by its own toPolynom.
        try {
            final VarHash vars = Calculate.getConstants(Calculate.CONST.COMPLEX);
            final CalcErgebnis erg = Calculate.calculate(s, vars, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA));
            if ((erg instanceof CalcLong) || (erg instanceof CalcDouble))
                return erg.toPolynom(var);
        } catch (final Exception e) {}
        throw new RuntimeException(s + " kann nicht in ein Polynom konvertiert werden!");
    }

    @Override
    public BruchRat toBruchrat(String var) {
        // Same evaluation and accepted types as toPolynom, converted by the result's toBruchrat.
        try {
            final VarHash vars = Calculate.getConstants(Calculate.CONST.COMPLEX);
            final CalcErgebnis erg = Calculate.calculate(s, vars, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA));
            if ((erg instanceof CalcLong) || (erg instanceof CalcDouble))
                return erg.toBruchrat(var);
        } catch (final Exception e) {}
        throw new RuntimeException(s + " kann nicht in einen Polynombruch konvertiert werden!");
    }

    /**
     * erzeugt eine Zahlendarstellung (long, double), wenn dies möglich ist
     */
    @Override
    public CalcNumerical toWert() {
        if (this instanceof CalcString) {
            try {
                final long l = toLong();
                return new CalcLong(l);
            } catch (final RuntimeException e) {
                try {
                    final double d = toDouble();
                    return new CalcDouble(d);
                } catch (final RuntimeException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public Complex.SIGNUM sig() {
        return Complex.SIGNUM.UNDEF;
    }

    @Override
    public boolean isNumeric() {
        return true;
    }

    /**
     * Text never counts as one, not even "1"; isMinusEins likewise.
     */
    @Override
    public boolean isEins() {
        return false;
    }

    @Override
    public boolean isMinusEins() {
        return false;
    }

    /**
     * Returns a new string with unchanged text; no sign is added.
     */
    @Override
    public CalcNumerical neg() {
        return new CalcString(s);
    }

    /**
     * Inversion reverses the characters, e.g. "abc" becomes "cba"; applying it twice restores the
     * text.
     */
    @Override
    public CalcNumerical inv() {
        final char[] s = this.s.toCharArray();
        final char[] ret = new char[s.length];
        for (int i = 0; i < s.length; i++)
            ret[i] = s[s.length - i - 1];
        return new CalcString(String.copyValueOf(ret));
    }

    /**
     * Text reports the dedicated STRING unit rather than EINS.
     */
    @Override
    public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
        return RechenEinheit.STRING;
    }

    /**
     * No unit to strip, so the same object is returned.
     */
    @Override
    public CalcNumerical entferneEinheit(VarHash vars, CalcParams cp) {
        return this;
    }

    /**
     * Exact, case-sensitive comparison of this text with the other result's unquoted text.
     * toleranz is ignored, so a number matches only if it prints as exactly the same characters.
     */
    @Override
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s, CalcToleranz toleranz) {
        if (s == null)
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        if (!this.s.equals(s.toStringUnquoted()))
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        return CalcBewertung.EQUAL_WITH_EH.Equal;
    }

    @Override
    public boolean isFloatingPoint(VarHash vars) {
        return false;
    }
}
