/*
 * Represents a complex number with final real and imaginary parts plus a mutable printmode that
 * only affects output. Arithmetic, exponential and trigonometric methods build new instances,
 * which start in standard printmode; only neg and conj carry the printmode over. The helper klein,
 * with the relative bound EPS, decides when one part is only noise beside the other, and isreal,
 * getPriority and toString all use it. As a result, realness checks, operator binding and printed
 * form agree. Parsing is delegated to CalcErgebnis.parse, and printing uses Werte.doubleToString
 * in cartesian or polar layout.
 */
package daten.math.complex;

import daten.math.Werte;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.Calculate;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.ZielEinheit;

/**
 * Komplexe Zahl re + j*im. printmode legt die Darstellungsform bei der Ausgabe fest.
 */
public class Complex implements Cloneable {

    /**
     * sig in this class returns NULL, POS, NEG, INF or UNDEF, but never ERROR.
     */
    public static enum SIGNUM {NULL, POS, NEG, INF, UNDEF, ERROR}

    public static final Complex ZERO = new Complex();

    /**
     * Ein Teil, der relativ zum anderen kleiner als diese Schranke ist, gilt als Rechenrauschen.
     */
    private static final double EPS = 1e-12;

    private final double re;
    private final double im;
    /**
     * The only non-final field. clone copies it, but results of add, mul, exp and the like are
     * reset to standard.
     */
    public ZielEinheit.COMPLEXMODE printmode = ZielEinheit.COMPLEXMODE.standard;

    public Complex() {
        this(0, 0);
    }
    public Complex(double re) {
        this(re, 0);
    }
    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }
    public Complex(double re, double im, ZielEinheit.COMPLEXMODE printmode) {
        this(re, im);
        this.printmode = printmode;
    }
    /**
     * Polarform: rad gibt an, ob arg in Radiant (true) oder in Grad (false) angegeben ist.
     */
    public Complex(double abs, double arg, boolean rad) {
        this(abs, arg, rad, ZielEinheit.COMPLEXMODE.standard);
    }
    public Complex(double abs, double arg, boolean rad, ZielEinheit.COMPLEXMODE printmode) {
        // Degrees are converted to radians first. For example, abs 2 and arg 90 give re of about
        // 1.2e-16 and im 2, and klein then treats that re as noise.
        if (!rad) arg = arg * Math.PI / 180;
        re = abs * Math.cos(arg);
        im = abs * Math.sin(arg);
        this.printmode = printmode;
    }

    @Override
    public Complex clone() {
        try {
            return (Complex) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; the checked exception is only
            // wrapped.
            throw new RuntimeException(e);
        }
    }
    public Complex get() {
        return clone();
    }

    public double getReal() {
        return re;
    }
    public double getImag() {
        return im;
    }
    public double getAbs() {
        // hypot avoids the overflow that re*re + im*im would hit for very large parts.
        return Math.hypot(re, im);
    }
    /** Winkel in Radiant im Bereich -pi..pi */
    public double getArg() {
        return Math.atan2(im, re);
    }

    private static boolean klein(double a, double b) {
        // a counts as negligible if it is exactly zero or at most 1e-12 times |b|. For example,
        // klein(1e-15, 2) is true because 1e-15 <= 2e-12. klein(0, 0) is also true.
        return a == 0 || Math.abs(a) <= EPS * Math.abs(b);
    }
    public boolean isreal() {
        return klein(im, re);
    }
    public boolean isposreal() {
        return isreal() && re > 0;
    }
    public boolean isnull() {
        return re == 0 && im == 0;
    }
    public boolean isequal(Complex c) {
        return re == c.re && im == c.im;
    }

    public SIGNUM sig() {
        if (Double.isNaN(re) || Double.isNaN(im)) return SIGNUM.UNDEF;
        if (Double.isInfinite(re) || Double.isInfinite(im)) return SIGNUM.INF;
        if (isnull()) return SIGNUM.NULL;
        // A real number, or one with a nonzero real part, takes the sign of re; only a purely
        // imaginary number uses im. So -1+5j gives NEG and -3j gives NEG.
        double v = (isreal() || re != 0) ? re : im;
        return v > 0 ? SIGNUM.POS : SIGNUM.NEG;
    }

    /**
     * Bindungsstärke der Ausgabe von toString: eine Summe bindet wie +, ein reiner Imaginärteil
     * oder eine Polarform wie *, eine reelle Zahl wie jede andere Zahl.
     */
    public int getPriority() {
        if (printmode.isKart() || printmode == ZielEinheit.COMPLEXMODE.standard) {
            // 10000 stands above any operator priority, so a real number never needs brackets. A
            // pure imaginary part prints as a product and binds like *, and anything else prints
            // as a sum and binds like +.
            if (klein(im, re)) return 10000;
            if (klein(re, im)) return Calculate.PRIORITY_MUL;
            return Calculate.PRIORITY_ADD;
        }
        // Polar forms are always products, apart from zero, which toString prints as a plain
        // number.
        return isnull() ? 10000 : Calculate.PRIORITY_MUL;
    }

    // Grundrechnungsarten

    public Complex add(Complex c) {
        return new Complex(re + c.re, im + c.im);
    }
    public Complex add(double d) {
        return new Complex(re + d, im);
    }
    public Complex sub(Complex c) {
        return new Complex(re - c.re, im - c.im);
    }
    public Complex sub(double d) {
        return new Complex(re - d, im);
    }
    public Complex mul(Complex c) {
        return new Complex(re * c.re - im * c.im, re * c.im + im * c.re);
    }
    public Complex mul(double d) {
        return new Complex(re * d, im * d);
    }
    public Complex div(Complex c) {
        // Divides by |c|^2; dividing by zero gives infinite or NaN parts and no exception.
        double n = c.re * c.re + c.im * c.im;
        return new Complex((re * c.re + im * c.im) / n, (im * c.re - re * c.im) / n);
    }
    public Complex neg() {
        return new Complex(-re, -im, printmode);
    }
    public Complex inv() {
        double n = re * re + im * im;
        // For zero, n is 0, so both parts become NaN.
        return new Complex(re / n, -im / n);
    }
    public Complex conj() {
        return new Complex(re, -im, printmode);
    }

    // Exponential- und Logarithmusfunktionen

    public Complex exp() {
        double r = Math.exp(re);
        // With a real exponent the imaginary part stays exactly zero. This also avoids Infinity*0
        // = NaN when Math.exp overflows, as for 1000.
        if (im == 0) return new Complex(r);
        return new Complex(r * Math.cos(im), r * Math.sin(im));
    }
    /** natürlicher Logarithmus, Hauptwert */
    public Complex ln() {
        return new Complex(Math.log(getAbs()), getArg());
    }
    /** Zehnerlogarithmus, Hauptwert */
    public Complex log() {
        return ln().mul(1 / Math.log(10));
    }
    /** ganzzahlige Potenz durch fortgesetztes Quadrieren, damit z.B. (2j)^2 genau -4 ergibt */
    public Complex pow(int n) {
        // Negative exponents invert first. For n = 5 (binary 101), the loop multiplies ret by b,
        // skips the second bit, and then multiplies by b^4.
        if (n < 0) return inv().pow(-n);
        Complex ret = new Complex(1.0);
        Complex b = this;
        while (n > 0) {
            if ((n & 1) == 1) ret = ret.mul(b);
            b = b.mul(b);
            n >>= 1;
        }
        return ret;
    }
    /** a^b = exp(b*ln(a)), Hauptwert */
    public static Complex pow(Complex a, Complex b) {
        // Only an exactly integral real exponent takes the repeated-squaring path, so 0^0 gives 1
        // and (2j)^2 gives exactly -4.
        if (b.isreal() && b.re == Math.rint(b.re) && Math.abs(b.re) <= Integer.MAX_VALUE)
            return a.pow((int) b.re);
        // A zero base with a non-integral exponent gives 0, because ln(0) would give -Infinity.
        if (a.isnull()) return new Complex();
        return b.mul(a.ln()).exp();
    }
    /** Hauptwert der Quadratwurzel */
    private static Complex wurzel(Complex z) {
        double a = z.getAbs();
        // For z = -4: a = 4, so w = 0 and v = 2, giving +2j. The sign of the imaginary part
        // follows z.im, so the result lies in the right half-plane.
        double w = Math.sqrt((a + z.re) / 2);
        double v = Math.sqrt((a - z.re) / 2);
        return new Complex(w, z.im < 0 ? -v : v);
    }
    /**
     * Alle n n-ten Wurzeln als Spaltenvektor, der Hauptwert steht in Zeile 0.
     */
    public CMatrix sqrt(int n) {
        Complex[] w = new Complex[n];
        // Square roots use wurzel rather than the polar formula, so -4 yields exactly 2j and -2j
        // with no cosine rounding noise.
        if (n == 2) {
            w[0] = wurzel(this);
            w[1] = w[0].neg();
        } else {
            double r = Math.pow(getAbs(), 1.0 / n);
            double phi = getArg();
            for (int k = 0; k < n; k++) {
                // Roots are spaced 2*pi/n apart starting at the principal angle. For 8 with n = 3
                // this gives magnitude 2 at 0, 120 and 240 degrees.
                w[k] = new Complex(r, (phi + 2 * Math.PI * k) / n, true);
            }
        }
        return new CMatrix(w);
    }
    /**
     * Lösungen der quadratischen Gleichung a*x^2 + b*x + c = 0 als Spaltenvektor. Bei komplexen
     * Lösungen steht die mit positivem Imaginärteil in Zeile 0.
     */
    public static CMatrix qGlng(double a, double b, double c) {
        // Taking the complex square root of the discriminant makes negative discriminants work
        // without a separate branch.
        Complex w = wurzel(new Complex(b * b - 4 * a * c));
        // Row 0 is (w - b)/(2a) and row 1 is (-w - b)/(2a). For a=1, b=-3, c=2 these are 2 and 1.
        // For a=1, b=0, c=4 they are 2j and -2j.
        return new CMatrix(w.sub(b).mul(1 / (2 * a)), w.neg().sub(b).mul(1 / (2 * a)));
    }

    // Winkelfunktionen

    public Complex sin() {
        return new Complex(Math.sin(re) * Math.cosh(im), Math.cos(re) * Math.sinh(im));
    }
    public Complex cos() {
        return new Complex(Math.cos(re) * Math.cosh(im), -Math.sin(re) * Math.sinh(im));
    }
    public Complex tan() {
        return sin().div(cos());
    }
    public Complex cot() {
        return cos().div(sin());
    }
    /** asin(z) = -j*ln(j*z + sqrt(1-z^2)) */
    public Complex asin() {
        Complex j = new Complex(0, 1);
        return j.mul(this).add(wurzel(new Complex(1).sub(mul(this)))).ln().mul(new Complex(0, -1));
    }
    public Complex acos() {
        // acos is computed as pi/2 minus the principal asin.
        return new Complex(Math.PI / 2).sub(asin());
    }
    /** atan(z) = j/2*(ln(1-j*z) - ln(1+j*z)) */
    public Complex atan() {
        Complex jz = new Complex(0, 1).mul(this);
        return new Complex(1).sub(jz).ln().sub(jz.add(1).ln()).mul(new Complex(0, 0.5));
    }
    public Complex acot() {
        return inv().atan();
    }
    public Complex sinh() {
        return new Complex(Math.sinh(re) * Math.cos(im), Math.cosh(re) * Math.sin(im));
    }
    public Complex cosh() {
        return new Complex(Math.cosh(re) * Math.cos(im), Math.sinh(re) * Math.sin(im));
    }
    public Complex tanh() {
        return sinh().div(cosh());
    }
    public Complex coth() {
        return cosh().div(sinh());
    }
    /** asinh(z) = ln(z + sqrt(z^2+1)) */
    public Complex asinh() {
        return add(wurzel(mul(this).add(1))).ln();
    }
    /** acosh(z) = ln(z + sqrt(z+1)*sqrt(z-1)) */
    public Complex acosh() {
        return add(wurzel(add(1)).mul(wurzel(sub(1)))).ln();
    }
    /** atanh(z) = (ln(1+z) - ln(1-z))/2 */
    public Complex atanh() {
        return add(1).ln().sub(new Complex(1).sub(this).ln()).mul(0.5);
    }
    public Complex acoth() {
        return inv().atanh();
    }

    public static double cot(double x) {
        // Follows IEEE division, so cot(0) gives Infinity rather than throwing.
        return 1 / Math.tan(x);
    }
    public static double acot(double x) {
        return Math.atan(1 / x);
    }
    public static double coth(double x) {
        return 1 / Math.tanh(x);
    }
    public static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1));
    }
    public static double acosh(double x) {
        // Real results only for x >= 1; smaller x leads to NaN from the square root or the
        // logarithm.
        return Math.log(x + Math.sqrt(x * x - 1));
    }
    public static double atanh(double x) {
        // Real results only for |x| < 1; at x = 1 the quotient is infinite.
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
    public static double acoth(double x) {
        return 0.5 * Math.log((x + 1) / (x - 1));
    }

    // Ein- und Ausgabe

    /**
     * Liest eine komplexe Zahl in allen Formen, die CalcErgebnis.parse im Lösungsmodus kennt
     * (kartesisch, Polarform mit arg oder e^, mit i, j oder %i). Eine Einheit wird in den SI-Wert
     * umgerechnet.
     */
    public static Complex parse(String s) {
        CalcErgebnis.ParseResult r = CalcErgebnis.parse(s, CalcErgebnis.ParseMode.LOESUNG);
        // keinRest demands that the whole text was consumed, so trailing characters make parsing
        // fail with this exception.
        if (r == null || r.ergebnis == null || !r.keinRest())
            throw new RuntimeException(s + " kann nicht in eine komplexe Zahl umgewandelt werden!");
        return r.ergebnis.toComplex();
    }

    @Override
    public String toString() {
        return toString(new PrintPrecision());
    }
    public String toString(PrintPrecision printPrec) {
        return toString(printPrec, false);
    }
    public String toString(PrintPrecision printPrec, boolean tex) {
        return toString(printPrec, tex, null);
    }

    /**
     * Ausgabe in der Form von printmode:
     * standard 3+4*%i, kart/karti 3+4i, kartj 3+4j, pol/poldeg 5 arg 36.87°, polrad 5 arg 0.6435,
     * poli/polideg 5*e^(36.87°*i), polirad 5*e^(0.6435*i), polj/poljdeg/poljrad ebenso mit j.
     * Mit TeX wird die Einheit eh (falls angegeben) passend in die Ausgabe eingefügt.
     */
    public String toString(PrintPrecision printPrec, boolean tex, Einheit eh) {
        String eht = (tex && eh != null) ? eh.toTex() : "";
        ZielEinheit.COMPLEXMODE pm = printmode;
        // Zero always takes the cartesian branch, so in any polar mode it prints as a single
        // number with no angle.
        if (pm == ZielEinheit.COMPLEXMODE.standard || pm.isKart() || isnull()) {
            String j;
            if (pm == ZielEinheit.COMPLEXMODE.kartj) j = tex ? "\\,\\mathrm{j}" : "j";
            else if (pm == ZielEinheit.COMPLEXMODE.standard) j = tex ? "\\,\\mathrm{i}" : "*%i";
            else j = tex ? "\\,\\mathrm{i}" : "i";
            // A real value prints without j, and a pure imaginary value prints without its
            // negligible real part.
            if (klein(im, re)) return zahl(re, printPrec, tex) + eht;
            if (klein(re, im)) return zahl(im, printPrec, tex) + j + eht;
            String ret = zahl(re, printPrec, tex) + (im < 0 ? "-" : "+") + zahl(Math.abs(im), printPrec, tex) + j;
            // In TeX the sum is bracketed so that the unit applies to both parts.
            if (eht.length() > 0) return "\\left(" + ret + "\\right)" + eht;
            return ret;
        }
        boolean grad;
        String j;
        switch (pm) {
            case polrad: grad = false; j = null; break;
            case poli: case polideg: grad = true; j = "i"; break;
            case polirad: grad = false; j = "i"; break;
            case polj: case poljdeg: grad = true; j = "j"; break;
            case poljrad: grad = false; j = "j"; break;
            // The default case covers pol, poldeg and any other mode and prints the angle in
            // degrees.
            default: grad = true; j = null; break;
        }
        String b = zahl(getAbs(), printPrec, tex);
        // Angles in degrees get a degree sign or ^{\circ}; radians get no suffix.
        String w = zahl(grad ? getArg() * 180 / Math.PI : getArg(), printPrec, tex) + (grad ? (tex ? "^{\\circ}" : "°") : "");
        if (j == null)
            return tex ? b + eht + "\\angle " + w : b + " arg " + w;
        if (tex)
            return b + eht + "\\cdot e^{" + (w.startsWith("-") ? "-\\mathrm{" + j + "}\\," + w.substring(1) : "\\mathrm{" + j + "}\\," + w) + "}";
        // Outside TeX the unit eh is not part of the polar output.
        return b + "*e^(" + w + "*" + j + ")";
    }

    private static String zahl(double d, PrintPrecision printPrec, boolean tex) {
        return Werte.doubleToString(d, printPrec, tex);
    }
}
