/*
 * Represents a real polynomial in one named variable in two forms. One form is coefficients,
 * lowest order first, stored with a leading 1 while the real scale is kept in factor. The other is
 * a list of roots with multiplicities plus that factor. Each form is filled lazily from the other:
 * geta calls calca to multiply out the root factors, and getNullstellen calls calcNullstellen,
 * which finds one root with newton and divides it out with div. Arithmetic, derivatives and
 * evaluation return new objects and mostly work on the coefficient form; mul keeps the root form
 * when both operands already have roots.
 */
package daten.math.complex;

import daten.math.Werte;
import daten.math.einheiten.PrintPrecision;

/**
 * Klasse zur Darstellung eines Polynoms mit den zugehoerigen Funktionen
 */
public class Polynom implements Cloneable {

    //Nullte Ordnung, 1te Ord, 2te Ord...
    private double[] coeffs;

    /**
     * Distinct roots with their multiplicities; only meaningful while hasRoots is true.
     */
    private Nullstelle[] roots;
    /**
     * Scale of the whole polynomial: actual coefficient i is coeffs[i] times factor, and a factor
     * of 0 marks the zero polynomial.
     */
    private double factor;
    /**
     * hasCoeffs and hasRoots tell which forms are currently filled; each constructor sets exactly
     * one, and both become true after a lazy conversion.
     */
    private boolean hasCoeffs;
      private boolean hasRoots;
     public final String var;
    /**
     * Remainder left by div(Polynom, Polynom); it is set nowhere else.
     */
    private Polynom rest = null;

    /**
     * Pairs a coefficient fakt with an exponent potenz for a single term.
     */
    public class Term {
        int potenz = 0;
        double fakt = 0;

        public Term(double fakt, int potenz) {
            this.fakt = fakt;
            this.potenz = potenz;
        }

    }

    /**
     * Strips zero entries at the top so the degree is that of the highest nonzero coefficient. It
     * then divides the lower entries by that coefficient and stores 1 in the leading slot.
     * Example: (2, 4) gives coeffs [0.5, 1] and factor 4. All-zero input gives coeffs [1] with
     * factor 0. At least one coefficient must be passed.
     */
    public Polynom(String var, double... coefficients) {
   this.var=var;
        //
        // Konstruktor aus Koeffizienten, index 0 = konstanter Summand.
        // Intern wird der hoechste Koeffizient auf 1 normiert, der Rest steckt im Faktor.
        //


        int n = coefficients.length - 1;
        // Fuehrende Nullen entfernen
        while (n > 0 && coefficients[n] == 0) {
            n--;
        }

        coeffs = new double[n + 1];
        factor = coefficients[n];
        // Division is skipped for factor 1, where nothing would change, and for factor 0, which
        // can only happen when every entry was zero and n has dropped to 0.
        if (factor != 1 && factor != 0) {
            for (int i = 0; i < n; i++)
                coeffs[i] = coefficients[i] / factor;
        } else {
            for (int i = 0; i < n; i++)
                coeffs[i] = coefficients[i];
        }

        coeffs[n] = 1;

        hasCoeffs = true;
        hasRoots = false;

    }

    /**
     * Builds factor times var to the power potenz, with all lower coefficients 0 and a leading 1;
     * potenz 0 gives a constant and a negative potenz throws.
     */
    public Polynom(String var, double factor, int potenz) {

        //
        //Konstruktor eines reinen Monoms factor*var^potenz.
        //
        if (potenz < 0)
            throw new RuntimeException("Die Potenz bei einem Polynom muss immer größer als 0 sein!!");
        coeffs = new double[potenz + 1];
        this.factor = factor;
        for (int i = 0; i < potenz; i++) {
            coeffs[i] = 0;
        }
        coeffs[potenz] = 1.0;
        hasCoeffs = true;
        hasRoots = false;
        this.var=var;

    }

    public Polynom(String var, double factor) {

        //
        //Konstruktor reinen Polynoms 0ter Ordnung.
        //
        coeffs = new double[1];
        coeffs[0] = 1.0; // der Wert steckt im Faktor
        this.factor = factor;
        hasCoeffs = true;
        hasRoots = false;
        this.var=var;

    }

    /**
     * Keeps the given roots, merging entries that isEqual reports as equal into one entry whose
     * multiplicity is the sum. For example, root 2 twice and root 2 once become one root 2 of
     * multiplicity 3. Coefficients are not computed until geta is called.
     */
    public Polynom(String var, double factor, Nullstelle... roots) {

        int nanz = 0;
        this.factor = factor;
        // Scratch array sized for the case of no duplicates; nanz counts the distinct roots stored
        // so far.
        Nullstelle[] rett = new Nullstelle[roots.length];

        for (int i = 0; i < roots.length; i++) {
            Nullstelle n = roots[i];
            boolean find = false;
            for (int j = 0; j < nanz; j++) {
                if (rett[j].isEqual(n)) {
                    rett[j] = new Nullstelle(rett[j].var,rett[j].getC(), rett[j].getAnzahl() + n.anzahl);
                    find = true;
                }
            }
            if (!find) {
                rett[nanz] = n;
                nanz++;
            }

        }

        this.roots = new Nullstelle[nanz];
        for (int i = 0; i < nanz; i++) this.roots[i] = rett[i];

        hasCoeffs = false;
        hasRoots = true;
        this.var=var;

    }

    /**
     * Returns a copy with its factor replaced and leaves this polynomial unchanged; with
     * normalized coefficients this sets the leading coefficient to the given value.
     */
    public Polynom setk(double factor) {
        try {
            Polynom ret = this.clone();
            ret.factor = factor;
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Polynommultiplikator kann nicht gesetzt werden, da das Polynom nicht geklont werden kann!!");
        }

    }

    /**
     * True for a constant whose stored coefficient is 0, or for any polynomial with factor 0,
     * which is how the coefficient constructor represents all-zero input.
     */
    public boolean isnull() {
        if ((this.getGrad() == 0 && coeffs[0] == 0) || this.factor == 0)
            return true;
        return false;
    }

    /**
     * True for a constant whose actual value, coefficient times factor, lies within 1e-15 of 1.
     */
    public boolean isEins(){
        if ((this.getGrad() == 0 && Math.abs(coeffs[0]*factor -1) < 1e-15))
            return true;
        return false;
    }

    /**
     * Copies the coefficient array and clones each root so the copy can be changed on its own;
     * rest is carried over by super.clone as a shared reference.
     */
    @Override
    public Polynom clone() throws CloneNotSupportedException {
        Polynom ret = (Polynom) super.clone();

        if (coeffs != null) {
            ret.coeffs = new double[coeffs.length];
            for (int i = 0; i < coeffs.length; i++) {
                ret.coeffs[i] = coeffs[i];
            }
        }

        if (roots != null) {
            ret.roots = new Nullstelle[roots.length];
            for (int i = 0; i < roots.length; i++) {
                ret.roots[i] = roots[i].clone();
            }
        }

        return ret;

    }

    /**
     * Degree from the coefficient array if filled, otherwise the sum of the roots' getGrad values,
     * and 0 if neither form is filled.
     */
    public int getGrad() {
        if (hasCoeffs) return coeffs.length - 1;
        if (hasRoots) {
            int i = 0;
            for (int j = 0; j < roots.length; j++) {
                i += roots[j].getGrad();
            }
            return i;
        }
        return 0;
    }

    /**
     * Returns the internal normalized array itself, so writing into it changes this polynomial;
     * multiply by getk for the actual coefficients.
     */
    public double[] geta() {
        if ((!hasCoeffs) && hasRoots) calca();
        if (hasCoeffs) return coeffs;
        return null;
    }

    /**
     * Indices outside the array give 0, which lets add and sub read past the degree of the shorter
     * operand.
     */
    public double geta(int i) {
        if ((!hasCoeffs) && hasRoots) calca();
        if (!hasCoeffs) return 0;
        if (i < 0 || i >= coeffs.length) return 0;
        else return coeffs[i];
    }

    public Nullstelle[] getNullstellen() {
        if ((!hasRoots) && hasCoeffs) calcNullstellen();
        if (hasRoots) return roots;
        return null;
    }

    /**
     * i must be below the number of distinct roots.
     */
    public Nullstelle getNullstelle(int i) {
        if ((!hasRoots) && hasCoeffs) calcNullstellen();
        if (hasRoots) return roots[i];
        return null;

    }

    public double getk() {
        return factor;
    }

    public Polynom getRest() {
        return rest;
    }

    public String getVar() {
        return var;
    }

    /**
     * Like toString, prints with the variable name s rather than var.
     */
    public String toTex() {
        return toString("s", new PrintPrecision());
    }

    public String toString() {
        return toString("s", new PrintPrecision());
    }

    public String toString(PrintPrecision printPrec) {
        return toString("s", printPrec);
    }

    /**
     * In coefficient form the text is built from the highest power down, using actual values
     * coeffs[i] times factor. A value of 1 on a nonconstant term drops its number, zero terms are
     * skipped and negative terms get a minus sign. Example: coeffs [-3, 0, 1] with factor 1 gives
     * s^2, no s term, then minus 3 in Werte.doubleToString format. In root form, the factor (when
     * not 1) is followed by each root's own text.
     */
    public String toString(String par, PrintPrecision printPrec) {

        String s = "";
        if (hasCoeffs) {//Einfacherer Fall
            if (coeffs == null || coeffs.length == 0) return "Polynomfehler-Grad negativ!!";
            if (coeffs.length == 1) {//nullter Ordnung muss einzeln behandelt werden
                s = "" + Werte.doubleToString(factor * coeffs[0], printPrec, false);
                return s;
            }
            // Leading power is s^n, or plain s for degree 1.
            String xs = par + "^" + (coeffs.length - 1);
            if (coeffs.length == 2) xs = par;
            double al = factor *
                    coeffs[coeffs.length - 1];
            if (al == 1) s = xs;
            else
                s = Werte.doubleToString(al, printPrec, false) + xs;
            for (int i = coeffs.length - 2; i > 0; i--) {

                double ai = coeffs[i] * factor;
                xs = par + "^" + i;
                if (i == 1) xs = par;
                if (ai == 1) s += ("+" + xs);
                else if (ai == 0) ;//nix tun
                else if (ai < 0) {
                    s += ("-" + Werte.doubleToString(-ai, printPrec, false)
                            + xs);
                } else s += ("+" + Werte.doubleToString(ai, printPrec, false) +
                        xs);
            }

            // The sign test uses the actual value, but the term is left out only when the stored
            // coefficient is 0.
            if (coeffs[0] * factor < 0) s += "-"
                    + Werte.doubleToString(-factor * coeffs[0], printPrec, false);
            else if (coeffs[0] != 0) s += "+"
                    + Werte.doubleToString(factor * coeffs[0], printPrec, false);


            return s;

        }

        if (hasRoots) {//Schwieriger fall
            // The factor is written as plain Java double text, not through printPrec.
            if (factor != 1) {
                s = factor + "";
            }
            if (roots.length > 0) {
                for (int i = 0; i < roots.length; i++) {
                    s += roots[i].toString(printPrec);
                }
            } else {
                s = factor + "";
            }

            return s;
        }

        // Reached only when neither form is filled.
        s += "(NaN)";

        return s;
    }

    /**
     * Writes the array to standard output, comma separated and lowest order first.
     */
    public static void print(double[] coeffs) {
        for (int i = 0; i < coeffs.length; i++)
            System.out.print(coeffs[i] + ",");
    }

    public static void println(double[] coeffs) {
        print(coeffs);
        System.out.println("");
    }

    /**
     * Starts from the constant 1 and multiplies in each root's coefficient array once per
     * multiplicity; factor stays outside the product. hasCoeffs is set even when hasRoots is
     * false, in which case coeffs is left as it was.
     */
    public void calca() {//Errechne Koeffizienten aus den Nullstellen
        if (hasRoots) {
            coeffs = new double[1];
            coeffs[0] = 1.0;
            for (int i = 0; i < roots.length; i++)
                for (int j = 1; j <= roots[i].getAnzahl(); j++)
                    coeffs = mul(coeffs, roots[i].geta());


        }
        hasCoeffs = true;

    }

    public void calcNullstellen() {//Errechne Nullstellen aus den Koeffizienten
        //Jede mit dem Newton Verfahren gefundene Nullstelle wird per Polynomdivision
        //abgespalten, bis nur noch ein Polynom 0ter Ordnung uebrig ist.

        int nanz = 0;
        if (hasCoeffs) {

            // Sized by coeffs.length, one more than the degree, as room for the distinct roots.
            Nullstelle[] rett = new Nullstelle[coeffs.length];
            // p starts as the stored array, but div returns a new quotient array, so coeffs itself
            // is not overwritten by the deflation.
            double[] p = coeffs;

            // Stops once p has shrunk to a constant of length 1.
            while ((p != null) && (p.length > 1)) {
                Nullstelle n = newton(var,p);


                // A root equal to one already found raises that entry's multiplicity by one
                // instead of adding a new entry.
                boolean find = false;
                for (int j = 0; j < nanz; j++) {
                    if (rett[j].isEqual(n)) {
                        rett[j] = rett[j].anzInc(1);
                        find = true;
                    }
                }
                if (!find) {
                    rett[nanz] = n;
                    nanz++;
                }

                 // Divides out the root's own factor from Nullstelle.geta and keeps only the
                 // quotient; the remainder left by an inexact root is dropped.
                 p = div(p, n.geta()).ergebnis;

            }

            this.roots = new Nullstelle[nanz];
            for (int i = 0; i < nanz; i++) this.roots[i] = rett[i];
            hasRoots = true;

        }


    }

    /**
     * The instance methods from here on delegate to the static versions with this as the first
     * operand.
     */
    public Polynom ableitung(int n) {
        return ableitung(this, n);
    }

    public double wert(double x) {
        return wert(x, this);
    }

    public Complex cwert(Complex c) {
        return cwert(c, this);
    }

    public double cArg(Complex c) {//Winkel
        return cArg(c, this);
    }

    /**
     * Same angle converted from radians to degrees.
     */
    public double cArgDeg(Complex c) {//Winkel
        return cArg(c, this)*180/Math.PI;
    }


    public double cAbs(Complex c) {//Betrag
        return cAbs(c, this);
    }

    public Polynom mul(Polynom p2) {
        return mul(this, p2);
    }

    public Polynom mul(double factor) {
        return mul(this, factor);
    }

    public Polynom mulxn(int n) {
        return mulxn(this, n);
    }

    public Polynom add(Polynom p2) {
        return add(this, p2);
    }

    public Polynom sub(Polynom p2) {
        return sub(this, p2);
    }

    public Polynom add(double x) { //eine Konstante dazu
        return add(this, x);
    }

    public Polynom sub(double x) { //eine Konstante ab
        return sub(this, x);
    }

    /**
     * Evaluates the normalized array and scales the result by the factor.
     */
    public static double wert(double x, Polynom p) {
        return wert(x, p.geta()) * p.getk();
    }

    /**
     * Horner's scheme from the top coefficient down: for [2, 3, 1] at x = 2 it goes 1, then 1*2+3
     * = 5, then 5*2+2 = 12.
     */
    public static double wert(double x, double[] coeffs) {
        double ret = coeffs[coeffs.length - 1];
        for (int i = coeffs.length - 2; i >= 0; i--)
            ret = ret * x + coeffs[i];
        return ret;
    }

    public static Complex cwert(Complex c, Polynom p) {
        return cwert(c, p.geta()).mul(p.getk());
    }

    public static Complex cwert(Complex c, double[] coeffs) {
        double Re, Im, Z, xRe, xIm;

        //Horner-Schema im Komplexen, ohne Zwischenobjekte

        xRe = c.getReal();
        xIm = c.getImag();

        Im = 0;
        Re = coeffs[coeffs.length - 1];

        for (int i = coeffs.length - 2; i >= 0; i--) {

            // Multiplies the running value (Re + i Im) by (xRe + i xIm) and adds the real
            // coefficient; Z holds the new real part so Im can still use the old Re.
            Z = Re * xRe - Im * xIm + coeffs[i];
            Im = Re * xIm + Im * xRe;
            Re = Z;

        }

        return new Complex(Re, Im);

    }

    /**
     * Phase from the root form: each root's angle at c counted once per multiplicity, without the
     * factor.
     */
    public static double cArg(Complex c, Polynom p) {
        return cArg(c, p.getNullstellen());
    }

    public static double cArg(Complex c, Nullstelle[] n) {
        double ret = 0;
        for (int i = 0; i < n.length; i++) ret += n[i].cArg(c) * n[i].getAnzahl();
        return ret;
    }

    /**
     * Magnitude as the product of each root term's magnitude raised to its multiplicity, times the
     * factor.
     */
    public static double cAbs(Complex c, Polynom p) {
        return cAbs(c, p.getNullstellen()) * p.getk();
    }

    public static double cAbs(Complex c, Nullstelle[] n) {
        double ret = 1;
        for (int i = 0; i < n.length; i++) ret *= Math.pow(n[i].cAbs(c), n[i].getAnzahl());
        return ret;
    }

    /**
     * Applies the first derivative repeatedly; the recursion ends only at n == 1, so n must be at
     * least 1.
     */
    public static Polynom ableitung(Polynom p, int n) {//n-te Ableitung
        if (n == 1) return ableitung(p);
        return ableitung(ableitung(p), n - 1);
    }

    /**
     * Differentiates the normalized array, lets the constructor renormalize it and multiplies the
     * old factor in; a constant gives the zero polynomial with factor 0.
     */
    public static Polynom ableitung(Polynom p) {
        int n = p.getGrad();
        //Nullstellen weg, alles wird neu gerechnet
        if (n > 0) {
            Polynom ret = new Polynom(p.var,ableitung(p.geta()));
            ret.factor *= p.getk();
            return ret;
        }
        return new Polynom(p.var, 0.0);
    }

    /**
     * Same recursion as for Polynom: n must be at least 1.
     */
    public static double[] ableitung(double[] coeffs, int n) {
        if (n == 1) return ableitung(coeffs);
        return ableitung(ableitung(coeffs), n - 1);
    }

    /**
     * Coefficient i of the derivative is (i+1) times coefficient i+1, so [2, 3, 1] becomes [3, 2];
     * a constant gives [0].
     */
    public static double[] ableitung(double[] coeffs) {
        int n = coeffs.length - 1;
        if (n > 0) {
            double[] ret = new double[n];
            for (int i = n - 1; i >= 0; i--)
                ret[i] = coeffs[i + 1] * (i + 1);
            return ret;
        }
        double[] ret = new double[1];
        ret[0] = 0;
        return ret;
    }

    public static Nullstelle newton(Polynom p) {
        return newton(p.var,p.geta());
    }

    public static Nullstelle newton(String var,double[] coeffs) {
        //Newton Verfahren mit Neustarts: nach 500 Durchlaeufen oder bei NaN
        //wird ein zufaelliger neuer Startwert gewaehlt, das Suchgebiet variiert
        //und die Schwelle fuer akzeptierte Ergebnisse verdoppelt.
        double schwelle = 1e-15;

        boolean ok = false;
        boolean nan = false;

        //Spezialfaelle: 1te und 2te Ordnung direkt, konstanter Summand 0 ergibt Nullstelle 0
        if (coeffs.length < 2) return null;
        // Linear and quadratic cases go straight to the Nullstelle constructors, highest
        // coefficient first, without iterating.
        if (coeffs.length == 2) return new Nullstelle(var,coeffs[1], coeffs[0]);
        if (coeffs.length == 3) return new Nullstelle(var,coeffs[2], coeffs[1], coeffs[0]);
        // A zero constant term means 0 is a root; it is returned before the scaling step, which
        // would otherwise use f = 0.
        if (coeffs[0] == 0) return new Nullstelle(var,0.0);

        //Das System wird so skaliert, dass der konstante Summand den Betrag 1 hat.
        double f = Math.pow(Math.abs(coeffs[0]), 1.0 / (double) (coeffs.length - 1));
        // scaled[i] becomes coeffs[i] / f^(deg-i), the polynomial p(f*w)/f^deg, whose constant
        // term is plus or minus 1 and whose roots w map back to z = f*w. Example: s^3 + 8 gives f
        // = 2 and scaled [1, 0, 0, 1].
        double fn = 1.0;
        double[] scaled = new double[coeffs.length];
        for (int i = coeffs.length - 1; i >= 0; i--) {
            scaled[i] = coeffs[i] * fn;
            fn /= f;
        }

        // Derivative of the scaled polynomial, needed for each Newton step.
        double[] scaledDerivative = ableitung(scaled);


        // Startwert fuer Newton ist 1+i, spaetere Startwerte sind zufaellig
         Complex z = new Complex(1.0, 1.0);
        // xf and yf hold the best point found so far and its residual; yf starts very large so the
        // first valid step replaces it.
        Complex xf = z.get();
        Complex yf = new Complex(1e100, 1e100);
        Complex y = new Complex(1.0, -1.0);
        int i = 0, j = 0;

        // At most 50 restarts; without convergence the loop still ends, and xf is the best point
        // seen.
        while ((j < 50) && !ok) {
            // Each restart picks a random start in a square of side r centred at 0, with r cycling
            // through 1e5, 1e4 and on down to 0.1 as j grows. It also doubles the acceptance
            // threshold, so after 20 restarts the threshold is about 1e-9.
            if ((i > 500) || nan) {//Zeit fuer einen neuen Startwert

                //Vorbereitung eines neuen Startwertes
                double r = Math.pow(10, 5.0 - (double) (j % 7));
                z = new Complex((Math.random() - 0.5) * r, (Math.random() - 0.5) * r);
                i = 0;
                j++;
                schwelle *= 2.0;
                nan = false;
            }
            // za keeps the point before the step for the relative step-size test.
            Complex za = z.get();
            //Hier die eigentliche Iteration
            y = cwert(z, scaled);
            Complex dy = cwert(z, scaledDerivative);
            z = z.sub(y.div(dy));
            //Fehlerueberwachung
            if (!Double.isNaN(z.getAbs()) && !Double.isNaN(y.getAbs())) {
                // A new best is recorded when the residual at the point before the step beats yf;
                // xf then stores the point after the step.
                if (y.getAbs() < yf.getAbs()) {
                    xf = z.get();
                    yf = y.get();//Bester Wert wird gespeichert

                    // Converged when the step is small relative to the old point and the residual
                    // is below the threshold, both measured against the current, possibly doubled,
                    // threshold.
                    if ((z.sub(za).getAbs() < za.getAbs() * schwelle) && (y.getAbs() < schwelle)) ok = true;
                }
            } else nan = true; //NAN - Zeit fuer neue Iteration!!

            if ((yf.getAbs() < schwelle)||(j>50)) ok = true;

            //Ende, sobald der beste Funktionswert unter der Schwelle liegt
             i++;

        }
//Rueckskalierung
        xf = xf.mul(f);

        // Counted as real when the imaginary part is below 0.1 % of the real part's magnitude: 2 +
        // 0.001i gives 0.002 > 0.001 and returns the real root 2.
        if (Math.abs(xf.getReal()) * 0.001 > Math.abs(xf.getImag()))
            return new Nullstelle(var,xf.getReal());//  Nur eine Re-Nullstelle;
            return new Nullstelle(var,xf);    //Komplexe Nullstelle

    }

    /**
     * Quotient and remainder of div, both as arrays lowest order first.
     */
    public static class DivisionsErgebnis {
        public final double[] ergebnis;
        public final double[] rest;


        public DivisionsErgebnis(double[] ergebnis, double[] rest) {
            this.ergebnis = ergebnis;
            this.rest = rest;
        }
    }

    /**
     * Divides coefficient arrays given lowest order first, case by case. If the dividend's degree
     * is below the divisor's, the quotient is [0] and the dividend array itself is returned as
     * remainder. Equal degrees give one quotient coefficient, the ratio of the leading entries. A
     * constant divisor divides every entry and leaves remainder [0]. Otherwise the loop below
     * runs; for example, (s^2 + s - 6)/(s - 2), that is [-6, 1, 1] by [-2, 1], gives quotient [3,
     * 1] and remainder [0].
     */
    public static DivisionsErgebnis div(double[] dividend, double[] divisor) {
        int n1 = dividend.length - 1;//Dividend
        int n2 = divisor.length - 1;//divisor
         double[] remainder = dividend;
        double[] quotient = new double[1];
        quotient[0] = 0;
        boolean ok = true;

        if (n1 < n2) ok = false;//Wird Null

        else if (n1 == n2) {
            double f = dividend[n1] / divisor[n1];
            quotient = new double[1];
            quotient[0] = f;
            // The remainder keeps at least one entry, so dividing two constants returns remainder
            // [0].
            remainder = new double[Math.max(n1, 1)];
            for (int i = 0; i < n1; i++)
                remainder[i] = dividend[i] - f * divisor[i];


        } else if (n2 == 0) {
            quotient = mul(dividend, 1 / divisor[0]);
            remainder = new double[1];
            remainder[0] = 0;
        } else {


            //Muss dann richtig gerechnet werden
            quotient = new double[n1 - n2 + 1];

            // Quotient coefficients are filled from the highest index down. Each starts at the
            // dividend coefficient n2 places higher and is reduced by divisor entries times
            // quotient coefficients already found; the divisor's leading entry is not divided out.
            for (int i = (n1 - n2); i >= 0; i--) {

                quotient[i] = dividend[i + n2];

                for (int j = n2 - 1; j >= 0; j--) {
                    if (i + n2 - j == (n1 - n2))
                        quotient[i] -= divisor[j];
                    else if ((i + n2 - j) < (n1 - n2))
                        quotient[i] -= (divisor[j] * quotient[i + n2 - j]);


                }
            }

            // The remainder has n2 entries: the dividend minus divisor times quotient for orders
            // below n2, summing divisor[j]*quotient[k] over j + k = i.
            remainder = new double[n2];
            for (int i = n2 - 1; i >= 0; i--) {

                remainder[i] = dividend[i];
                for (int j = i, k = 0; j >= 0 && k < quotient.length; j--, k++)
                    remainder[i] -= divisor[j] * quotient[k];
            }

        }
        return new DivisionsErgebnis(quotient, remainder);


    }

    /**
     * Divides the normalized arrays, then restores the scales. With p1 = k1*a1, p2 = k2*a2 and a1
     * = q*a2 + r, p1 = (k1/k2)*q*p2 + k1*r. So the quotient gets k1/k2 and the remainder, kept in
     * ret.rest, gets k1. Both polynomials must use the same variable.
     */
    public static Polynom div(Polynom p1, Polynom p2) {
        if(!p1.var.equals(p2.var)) throw new RuntimeException("Polynomvariable muss bei Division gleich sein!!");
        DivisionsErgebnis erg = div(p1.geta(), p2.geta());
        Polynom ret = new Polynom(p1.var,erg.ergebnis);
        ret.factor *= p1.getk() / p2.getk();
        ret.rest = new Polynom(p1.var, erg.rest);
        ret.rest.factor *= p1.getk();
        return ret;
    }

    /**
     * When both operands already have roots, their cloned root lists are joined and merged by the
     * root constructor, and the factors are multiplied. Otherwise the normalized arrays are
     * convolved and the factor is set to k1*k2.
     */
    public static Polynom mul(Polynom p1, Polynom p2) {
        if(!p1.var.equals(p2.var)) throw new RuntimeException("Polynomvariable muss bei Multiplikation gleich sein!!");
        if (p1.hasRoots && p2.hasRoots) {
            try {
                Nullstelle[] n = new Nullstelle[p1.roots.length + p2.roots.length];
                for (int i = 0; i < p1.roots.length; i++) {
                    n[i] = p1.roots[i].clone();
                }
                for (int i = p1.roots.length; i < p1.roots.length + p2.roots.length; i++) {
                    n[i] = p2.roots[i - p1.roots.length].clone();
                }
                return new Polynom(p1.var,p1.getk() * p2.getk(), n);
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException("Polynom kann nicht geklont werden, und deshalb auch nicht multipliziert!!");
            }
        } else{
            Polynom ret = new Polynom(p1.var,mul(p1.geta(), p2.geta()));
            ret.factor=p1.getk() * p2.getk();
            return ret;
        }


    }

    /**
     * Convolution: ret[i + j] collects coeffs1[i]*coeffs2[j], so [1, 1] times [1, 1] gives [1, 2,
     * 1].
     */
    public static double[] mul(double[] coeffs1, double[] coeffs2) {
        int n1 = coeffs1.length;
        int n2 = coeffs2.length;
        double[] ret = new double[n1 + n2 - 1];
        for (int i = 0; i < n1; i++) {
            for (int j = 0; j < n2; j++) {
                ret[i + j] += coeffs1[i] * coeffs2[j];
            }
        }
        return ret;
    }

    public static double[] mul(double[] coeffs, double factor) {
        int n1 = coeffs.length;
        double[] ret = new double[n1];
        for (int i = 0; i < n1; i++)
            ret[i] = coeffs[i] * factor;
        return ret;

    }

    /**
     * Scales the actual coefficients and lets the constructor renormalize, so the result is always
     * in coefficient form.
     */
    public static Polynom mul(Polynom p, double factor) {
        return new Polynom(p.var,mul(p.geta(), (p.getk() * (factor))) );
    }


    /**
     * Multiplies by var^n, and n below 1 returns an unchanged copy. Root form goes through mul
     * with the monomial. Coefficient form shifts the clone's array up by n zeros and keeps the
     * factor, so s + 1 with n = 2 becomes s^3 + s^2.
     */
    public static Polynom mulxn(Polynom p, int n) {
        try {
            Polynom ret = p.clone();
            if (n < 1) return ret;
            if (p.hasRoots) ret = ret.mul(new Polynom(p.var,1.0, n));
            else if (p.hasCoeffs) {
                double[] coeffs = p.geta();
                ret.coeffs = new double[coeffs.length + n];
                for (int i = 0; i < n; i++) ret.coeffs[i] = 0;
                for (int i = 0; i < coeffs.length; i++) ret.coeffs[i + n] = coeffs[i];
                return ret;
            }
            return ret;

        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Polynom kann nicht geklont werden, und deshalb auch nicht multipliziert!!");

        }


    }

    /**
     * Adds actual coefficients, geta(i)*getk, up to the larger degree, reading 0 past the shorter
     * operand. The constructor strips cancelled top terms, so s^2 + 1 plus -s^2 has degree 0.
     */
    public static Polynom add(Polynom p1, Polynom p2) {
        if(!p1.var.equals(p2.var)) throw new RuntimeException("Polynomvariable muss bei Addition gleich sein!!");
        int n1 = p1.getGrad();
        int n2 = p2.getGrad();
        int n = n1;
        if (n2 > n) n = n2;
        double[] coeffs = new double[n + 1];
        for (int i = 0; i < n + 1; i++)
            coeffs[i] = p1.geta(i) * p1.getk() + p2.geta(i) * p2.getk();
        return new Polynom(p1.var,coeffs);

    }

    /**
     * Same as add, with the second operand's actual coefficients subtracted.
     */
    public static Polynom sub(Polynom p1, Polynom p2) {
        if(!p1.var.equals(p2.var)) throw new RuntimeException("Polynomvariable muss bei Subtraktion gleich sein!!");
        int n1 = p1.getGrad();
        int n2 = p2.getGrad();
        int n = n1;
        if (n2 > n) n = n2;
        double[] coeffs = new double[n + 1];
        for (int i = 0; i < n + 1; i++)
            coeffs[i] = p1.geta(i) * p1.getk() - p2.geta(i) * p2.getk();
        return new Polynom(p1.var,coeffs);

    }

    /**
     * Adds x to the actual constant term and returns a new coefficient-form polynomial.
     */
    public static Polynom add(Polynom p1, double x) { //eine Konstante dazu

        double[] coeffs = new double[p1.geta().length];
        for(int i=0;i<coeffs.length;i++) coeffs[i] = p1.geta()[i]*p1.factor;
        coeffs[0]+=x;
        return new Polynom(p1.var,coeffs);

    }

    public static Polynom sub(Polynom p1, double x) { //eine Konstante ab

        double[] coeffs = new double[p1.geta().length];
        for(int i=0;i<coeffs.length;i++) coeffs[i] = p1.geta()[i]*p1.factor;
        coeffs[0]-=x;
        return new Polynom(p1.var,coeffs);

    }



}
