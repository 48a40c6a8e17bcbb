/*
 * Models a rational function as a numerator polynomial Z over a denominator polynomial N in one
 * variable. Constructors clone the polynomials they receive, and the two-polynomial constructor
 * requires both to use the same variable. The instance operations hand off to static versions,
 * each building a new BruchRat from Polynom products and sums without cancelling common factors.
 * kuerzen cancels common roots, the c-methods evaluate at a complex point, and toStringPolynom
 * prints each polynomial normalized to its lowest non-zero coefficient, with the combined factor
 * in front.
 */
package daten.math.complex;

import daten.math.Werte;
import daten.math.einheiten.PrintPrecision;

import java.util.Arrays;

public class BruchRat implements Cloneable {


    public final Polynom Z;                // Zaehler Polynom
    public final Polynom N; // Nenner Polynom


    public  BruchRat(String var, double Z) {
        // A constant: numerator Z over denominator 1 in variable var.
        this.Z = new Polynom(var, Z);
        this.N = new Polynom(var, 1.0);
    }

    public  BruchRat(Polynom Z) {
        try {
            this.Z = Z.clone();
            // The denominator becomes the constant 1 in the numerator's variable.
            this.N = new Polynom(Z.var, 1.0);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Ein Polynom kann nicht geklont weren, Polynombruch ist nicht erzeugbar!!");
        }
    }

    public  BruchRat(Polynom Z, Polynom N) {


        try {
            // Checked before cloning; this RuntimeException is not caught by the clone handler and
            // reaches the caller.
            if (!(Z.var.equals(N.var))) {
                throw new RuntimeException("gebrochen Rationale Funktion ist nur erzeugbar, wenn die gleiche Funktionsvariable verwendet wird!!!!");
            }
            this.Z = Z.clone();
            this.N = N.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Ein Polynom kann nicht geklont weren, Polynombruch ist nicht erzeugbar!!");
        }
    }



    public boolean isKausal() {
        // True when the denominator degree exceeds the numerator degree, as for 1/(s+1).
        if (N.getGrad() > Z.getGrad()) return true;
        return false;
    }

    public boolean isDirekt() {
        // True for equal degrees, as for (s+2)/(s+1); isKausal is then false.
        if (N.getGrad() == Z.getGrad()) return true;
        return false;
    }

    public boolean isnull() {
        // Depends on the numerator alone; the denominator is not checked.
        return Z.isnull();
    }

    @Override
    public BruchRat clone() {
        return new BruchRat(Z, N); // Constructor klont, daher hier kein zweimaliges clone
    }


    public Nullstelle[] getPolstellen() {
        return N.getNullstellen();
    }

    public Nullstelle[] getNullstellen() {
        return Z.getNullstellen();
    }

    public double[] getZa() {
        return Z.geta();
    }

    public double[] getNa() {
        return N.geta();
    }

    public Polynom getZ() {return Z; }

    public Polynom getN() {return N; }

    public String getVar() { return Z.var; }

    public boolean isEins() {
        // Both must be constants, and the ratio of coefficient times gain must differ from 1 by
        // less than 1e-15: 2/2 qualifies, while 2s/2s does not because both degrees are 1.
        if (Z.getGrad()==0 && N.getGrad() == 0
                && Math.abs( (Z.geta(0)*Z.getk()) / N.geta(0) / N.getk() - 1 ) < 1e-15)  return true;
        return false;
    }

    @Override
    public String toString() {
        return toStringPolynom(getVar(), new PrintPrecision());
    }

    public String toString(PrintPrecision printPrec) {
        return toStringPolynom(getVar(), printPrec);
    }

    public String toString(String s,  PrintPrecision printPrec) {
        return toStringPolynom(s, printPrec);

    }

    public String toTex() {
        String sp =  toStringPolynom(this.getVar(), new PrintPrecision());
        // The text is split at '/'. One part is returned as is and two become a TeX fraction.
        // Three or more, as when the denominator has both a power of the variable and a bracket,
        // fall back to the plain string.
        String s[] = sp.split("/");
        switch (s.length) {
            case  1: return s[0];
            case  2: return"\\frac{" +s[0]+"}{"+ s[1] +"}" ;
            default: return sp;
        }
    }

    public String toStringPolynom(String s,  PrintPrecision printPrec) {
        // Copies are taken so the normalizing divisions below act only on them; index i holds the
        // coefficient of s^i.
        double z[] = Arrays.copyOf(Z.geta(),    Z.geta().length );
        double n[] = Arrays.copyOf(N.geta(),    N.geta().length);
        double k = Z.getk() / N.getk();

        // ZAEHLER ###################
        int i, retz = -1;
        // Scanning down from the top index leaves retz at the lowest non-zero power; an all-zero
        // numerator prints as 0.
        for (i = z.length-1; i>=0 ; i--) {
            if(z[i] != 0) {retz = i; }
        }
        if(retz == -1) return "0";
        double f = z[retz]; // normiert auf den niedrigsten von Null verschiedenen Koeffizienten
        for (i = 0; i<z.length; i++) { z[i] = z[i]/f; }
        // The divisor moves into k, so k·s^retz·(bracket) keeps its value. For z = {0, 2, 4} this
        // gives retz 1, bracket coefficients {1, 2} and k doubled.
        k = k * f;

        // NENNER ###################
        int retn = -1;
        for (i = n.length-1; i >= 0; i--) {
            if(n[i] != 0) {retn = i;}
        }
        // An all-zero denominator prints as inf.
        if (retn == -1) return "inf";
        f = n[retn]; // normiert auf den niedrigsten von Null verschiedenen Koeffizienten
        for (i = 0; i < n.length; i++) {n[i] = n[i] / f;}
        k = k / f;

        String ret = "";
        double w;
        String ws;
        int pot;




        // Worked case: for gain 1, z = {0, 2, 4} and n = {1}, the output is k=2, then s, then
        // (1+2s), with numbers as Werte.doubleToString renders them.
        ret = Werte.doubleToString(k, printPrec, false);

            // A constant numerator (length 1) prints only k.
            if (z.length > 1) {

                if (retz == 1) {
                    ret +=  s;
                } else if (retz > 1) {
                    ret += s + "^" + retz;
                }
            if (z.length > retz-1 ) {
                ret = ret + "(";
                // Term i is printed with power i-retz. The constant term comes first and zero
                // terms are skipped. Positive terms get a plus sign, and a coefficient that prints
                // as 1 is left out.
                for (i = retz ; i < z.length; i++) {

                    w = z[i];
                    ws = Werte.doubleToString(w, printPrec, false);
                    pot = i-retz;
                    if (pot == 0) {
                        ret += ws;
                    } else if (!ws.equals("0")) {
                        if (w > 0) {
                            ret += "+";
                        }
                        if (!ws.equals("1")) { // fuer x^3+1  nicht 1.0*x ^3,  aber 1.40*x^3
                            ret += ws;
                        }
                        ret += s;
                        if (pot > 1) {
                            ret += "^" + pot;
                        }
                    }
                }
                ret = ret + ")";
                // A bracket that reduced to (1), as for a single monomial, is removed, leaving
                // k·s^retz.
                if (ret.endsWith("(1)")){
                    ret = ret.substring(0, ret.length() - 3);
                }
            }
            }

        // Nenner   #################
        if (n.length > 1) {
            // The denominator mirrors the numerator, with each part prefixed by '/', giving the
            // form k·s^retz/s^retn/(...).
            if (retn == 1) {
                ret += "/" + s;
            } else if (retn > 1) {
                ret += "/" + s + "^" + retn;
            }
            if (n.length > retn-1) {
                ret = ret + "/(";
                for (i = retn; i < n.length; i++) {
                    w = n[i];
                    ws = Werte.doubleToString(w, printPrec, false);
                    pot = i - retn;
                    if (pot == 0) {
                        ret += ws;
                    } else if (!ws.equals("0")) {
                        if (w > 0) {
                            ret += "+";
                        }
                        if (!ws.equals("1")) { // fuer x^3+1  nicht 1.0*x ^3,  aber 1.40*x^3
                            ret += ws;
                        }
                        ret += s;
                        if (pot > 1) {
                            ret += "^" + pot;
                        }
                    }
                }
                ret = ret + ")";
                if (ret.endsWith("(1)")) {
                    ret = ret.substring(0, ret.length() - 3);
                }
                // If the bracket was (1) and no power of s was written, a '/' is left over and is
                // removed here; n = {1, 0} is one such case.
                if (ret.endsWith("/")){
                    ret = ret.substring(0, ret.length() - 1);
                }
            }
        }

        return ret;

    }
    public String toStringPolynomFaktorisiert(String s, int ziffern) {
        return "";
    }
    public String toStringPolynomNullstellen(String s, int ziffern) {
        return "";
    }
    public String toStringPolynomNorm(String s, int ziffern) {
        return "";
    }

    public BruchRat kuerzen() {

        // Cancels through roots. When two roots are equal and their counts are equal, each side
        // gets anzDec with its own count. Otherwise the side with the larger count gets anzDec
        // with the smaller count, and the other side gets anzDec with its own count. Only roots
        // whose anzahl stays above zero are kept.
        Nullstelle nz[] = Z.getNullstellen();
        Nullstelle nn[] = N.getNullstellen();

        int iz, in;
        for (iz = 0; iz < nz.length; iz++) {
            for (in = 0; in < nn.length; in++) {
                if (nz[iz].isEqual(nn[in])) {
                    if (nz[iz].getAnzahl() > nn[in].getAnzahl()) {
                        nz[iz] = nz[iz].anzDec(nn[in].getAnzahl());
                        nn[in] = nn[in].anzDec(nn[in].anzahl);
                    } else if (nz[iz].getAnzahl() < nn[in].getAnzahl()) {
                        nn[in] = nn[in].anzDec(nz[iz].getAnzahl());
                        nz[iz] = nz[iz].anzDec(nz[iz].anzahl);
                    } else {
                        nz[iz] = nz[iz].anzDec(nz[iz].anzahl);
                        nn[in] = nn[in].anzDec(nn[in].anzahl);
                    }
                }
            }
        }

        // Surviving roots are packed into an oversized array, then copied into one of exact
        // length.
        Nullstelle[] ret = new Nullstelle[nz.length];
        int i, retanz = 0;
        for (i = 0; i < nz.length; i++) {
            if (nz[i].anzahl > 0) {
                ret[retanz] = nz[i];
                retanz++;
            }
        }
        Nullstelle retz[] = new Nullstelle[retanz];
        for (i = 0; i < retanz; i++) {
            retz[i] = ret[i];
        }

        ret = new Nullstelle[nn.length];
        retanz = 0;
        for (i = 0; i < nn.length; i++) {
            if (nn[i].anzahl > 0) {
                ret[retanz] = nn[i];
                retanz++;
            }
        }
        Nullstelle retn[] = new Nullstelle[retanz];
        for (i = 0; i < retanz; i++) {
            retn[i] = ret[i];
        }
        // Both polynomials are rebuilt from the kept roots with the old gains. The gain ratio then
        // moves into the numerator, and the denominator's gain is set to 1.
        Polynom Za = new Polynom(Z.var, Z.getk(), retz);
        Polynom Na = new Polynom(Z.var, N.getk(), retn);
        return new BruchRat(Za.setk(Z.getk()/Na.getk()), Na.setk(1.0));
    }


    // ##### Operationen

    public BruchRat mul(BruchRat B) {
        return BruchRat.mul(this, B);
    }

    public BruchRat mul(Polynom p) {
        // The polynomial is wrapped as a fraction over 1 before delegating.
        return BruchRat.mul(this, new BruchRat(p));
    }

    public BruchRat div(BruchRat B) {
        return BruchRat.div(this, B);
    }

    public BruchRat add(BruchRat B) {
        return BruchRat.add(this, B);
    }

    public BruchRat add(double k) {
        return BruchRat.add(this, new BruchRat(Z.var,k));
    }

    public BruchRat add(Polynom p) {
        return BruchRat.add(this, new BruchRat(p));
    }

    public BruchRat sub(BruchRat B) {
        return BruchRat.sub(this, B);
    }

    public BruchRat subst(BruchRat B) {
        return BruchRat.subst(this, B);
    }

    public BruchRat neg() {
        return BruchRat.neg(this);
    }

    public BruchRat inv() {
        return BruchRat.inv(this);
    }

    public BruchRat mulxn(int n) {
        return BruchRat.mulxn(this, n);
    }

    public BruchRat mul(double k) {
        return BruchRat.mul(this, k);
    }

    public BruchRat[] PBZ() {
        return BruchRat.PBZ(this);
    }

    public Complex cwert(Complex c) {
        // Evaluates Z(c)/N(c). cArg and cAbs use the rule that a quotient's argument is the
        // difference of the parts' arguments and its magnitude is the ratio of their magnitudes.
        return Z.cwert(c).div(N.cwert(c));
    }

    public double cArg(Complex c) {
        return Z.cArg(c) - N.cArg(c);
    }

    public double cArgDeg(Complex c) {
        return cArg(c) * 180. / Math.PI;
    }

    public double cAbs(Complex c) {
        return Z.cAbs(c) / N.cAbs(c);
    }

    public BruchRat pot(long potenz) {
        if (potenz > 100) throw new RuntimeException("Polynome können nur bis Grad 100 verarbeitet werden!!!");
        // Exponents above 100 throw, and 0 gives 1/1 in the same variable. A negative exponent
        // inverts first, so pot(-2) is inv().pot(2).
        if (potenz == 0) return new BruchRat((new Polynom(this.getVar(), 1.)),(new Polynom(this.getVar(), 1.)));
        if (potenz < 0){
            BruchRat k = this.inv();
            return k.pot(-potenz);
        }
        BruchRat ret = this.clone();
        int i;
        // Repeated multiplication: potenz 3 takes the clone and multiplies it twice, and the
        // degree grows with each step because nothing is cancelled.
        for (i = 1; i < potenz; i++)  ret = ret.mul(this);
        return ret;
    }
// statische Operationen

    public static BruchRat mul(BruchRat B1, BruchRat B2) {
        // Numerators and denominators multiply separately; no common factor is cancelled, so
        // kuerzen is needed to reduce the result.
        return new BruchRat(B1.Z.mul(B2.Z), B1.N.mul(B2.N));
    }

    public static BruchRat div(BruchRat B1, BruchRat B2) {
        // Division multiplies by the swapped fraction of B2.
        return new BruchRat(B1.Z.mul(B2.N), B1.N.mul(B2.Z));
    }

    public static BruchRat add(BruchRat B1, BruchRat B2) {
        // Cross multiplication over the product of denominators, a/b + c/d = (a·d + c·b)/(b·d),
        // even when b and d are equal.
        return new BruchRat(B1.Z.mul(B2.N).add(B2.Z.mul(B1.N)), B1.N.mul(B2.N));
    }

    public static BruchRat sub(BruchRat B1, BruchRat B2) {
        return new BruchRat(B1.Z.mul(B2.N).sub(B2.Z.mul(B1.N)), B1.N.mul(B2.N));
    }

    public static BruchRat neg(BruchRat B1) {
        // Only the numerator changes sign; the denominator is passed on, and the constructor
        // clones it.
        return new BruchRat(B1.Z.mul(-1.0), B1.N);
    }

    public static BruchRat inv(BruchRat B1) {
        // Swaps Z and N; the variable check holds because both already share one variable.
        return new BruchRat(B1.N, B1.Z);
    }

    public static BruchRat subst(BruchRat B, BruchRat S) {
        // Substitutes S for the variable in numerator and denominator separately, then divides the
        // two results.
        return BruchRat.subst(B.Z, S).div(BruchRat.subst(B.N, S));

    }

    public static BruchRat subst(Polynom P, BruchRat S) {

        if (!(P.var.equals(S.Z.var))) throw new RuntimeException("gebrochen Rationale Funktion ist nur erzeugbar, wenn die gleiche Funktionsvariable verwendet wird!!!!");

        // Builds P(S) as a0 + a1·S + a2·S^2 + ..., computing each power afresh with pot, then
        // scales by P's gain. For P = k(1+2x) this gives k(1+2S).
        BruchRat ret = new BruchRat(new Polynom(P.var, P.geta(0)), new Polynom(P.var, 1.0));

        int i;
        for (i = 1; i <= P.getGrad(); i++) {
            ret = ret.add(S.pot(i).mul(P.geta(i)));
        }

        ret = ret.mul(P.getk());
        return ret;
    }

    public static BruchRat mulxn(BruchRat B, int n) {
        // Only the numerator is changed; the denominator is reused.
        return new BruchRat(B.Z.mulxn(n), B.N);
    }

    public static BruchRat mul(BruchRat B, double k) {
        // Scales the numerator only; the denominator is reused.
        return new BruchRat(B.Z.mul(k), B.N);
    }

    public static BruchRat[] PBZ(BruchRat B) {
        // Partialbruchzerlegung, liefert bisher ein leeres Feld
        BruchRat ret[] = new BruchRat[0];
        return ret;
    }

}
