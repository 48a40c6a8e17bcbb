package daten.math.complex;

import daten.math.einheiten.PrintPrecision;

/**
 * Nullstelle mit Anzahl und Variable für nicht triviale Faktoren (x-a)^anz des Polynoms
 */
public class Nullstelle implements Cloneable{
    /**
     * c is one root, and for a complex c its conjugate is implied. The factor is (x^2 - 2Re(c)x +
     * |c|^2)^anzahl for complex c and (x - c)^anzahl for real c.
     */
    private Complex c;
    public final int anzahl;
    public final String var;

    public Nullstelle(String var, double x) {
        this.var = var;
        c = new Complex(x);
        anzahl = 1;
    }
    public Nullstelle(String var, double x, int n) {
        this.var = var;
        c = new Complex(x);
        anzahl = n;
    }
    public Nullstelle(String var, Complex c) {
        this.var = var;
        this.c = c.get();
        anzahl = 1;
    }
    public Nullstelle(String var, Complex c, int n) {
        this.var = var;
        this.c = c.get();
        anzahl = n;
    }
    public Nullstelle(String var, double a, double b, double c) {
        this.var = var;
        this.c = Complex.qGlng(a,b,c).get(0,0);
        anzahl = 1;
    }
    public Nullstelle(String var, double a, double b, double c, int n) {
        this.var = var;
        this.c = Complex.qGlng(a,b,c).get(0,0);
        anzahl = n;
    }
    /**
     * Root of a*x + b, so a=2, b=4 gives -2. a=0 yields an infinite or NaN value from the double
     * division.
     */
    public Nullstelle(String var, double a, double b) {
        this.var = var;
        c = new Complex(-b/a);
        anzahl = 1;
    }
    public Nullstelle(String var, double a, double b, int n) {
        this.var = var;
        c = new Complex(-b/a);
        anzahl = n;
    }

    @Override
    public Nullstelle clone() throws CloneNotSupportedException {
        Nullstelle ret = (Nullstelle) super.clone();
        // The clone gets its own c so it shares no Complex object with the original.
        ret.c = c.clone();
        return ret;
    }

    /**
     * Darstellung eines Schwingverhaltens durch sein Polynom
     * @param var Variable des Polynoms
     * @param D Dämpfung (0..1)
     * @param wn Eigenkreisfrequenz = (0..?)
     * @return Nullstelle
     */
    public static Nullstelle Dwn(String var, double D, double wn) {
        // Passes 1, 2*D*wn, wn^2 as coefficients, so D=0.5, wn=2 gives 1, 2, 4. D=1 gives the
        // double root -wn.
        if (D == 1) return new Nullstelle(var, -wn, 2);
        return new Nullstelle(var, 1,2*D*wn,wn*wn);
    }
    /**
     * Nullstelle des Polynoms für Faktor 1/(.T+1)
     * @param var Variable des Polynoms
     * @param T Nenner der Funktion
     * @return Nullstelle
     */
    public static Nullstelle T(String var, double T) {
        // Root of T*x + 1, so T=0.5 gives -2.
        return new Nullstelle(var, -1/T);
    }
    /**
     * @param n Inkrementierwert der Nullstellenanzahl 
     * @return Inkrementierte Nullstelle 
     */
    public Nullstelle anzInc(int n) {
        // anzahl is final, so a new object is returned. anzDec has no lower bound, so the count
        // can reach 0 or below.
        return new Nullstelle(var, c, anzahl+n);
    }
    /**
     * @param n Dekrementierwert der Nullstellenanzahl
     * @return Dekrementierte Nullstelle 
     */
    public Nullstelle anzDec(int n) {
        return new Nullstelle(var, c, anzahl-n);
    }
    /**
     * @return true -> complexe Nullstelle des Polynoms
     */
    public boolean isComplex() {
        return !c.isreal();
    }
    /**
     * Vergleichbarkeit von Nullstellen: gleicher Wert oder Koeffizienten des Polynomfaktors dieser Nullstelle sind gleich (relative Abweichung bis 0.001)!
     * @param n zu vergleichende Nullstelle
     * @return true -> Nullstellen stimmen im Wert oder in den Koeffizienten ihres Polynomfaktors überein
     */
    public boolean isEqual(Nullstelle n) {
        if(c.isequal(n.c)) {return true;}
        // Falls back to comparing the factor coefficients relatively: a=[2,1] and b=[2.001,1]
        // differ by about 0.0005 and count as equal. A real and a complex root have different
        // lengths and never match here.
        double[] a = geta();
        double[] b = n.geta();
        if(a.length != b.length) {
            return false;
        }
         for(int i=0;i<a.length;i++) {
             if((Math.abs(a[i]/b[i]-1))>0.001) {
                 return false;
             }
         }
         return true;
    }

    public int getAnzahl() {
        return anzahl;
    }
    /**
     * Grad der Nullstelle des Polynoms: reale: 1, komplexe: 2
     * @return Grad der Nullstelle
     */
    public int getGrad() {
        // A complex root stands for its conjugate pair, so each count adds degree 2.
        if(isComplex()) {
            return anzahl*2;
        }
        return anzahl;
    }
    public Polynom getPolynom() {
        if(isComplex()) {
            // Coefficients run upward from x^0, so c=-1+2i gives 5, 2, 1, i.e. x^2+2x+5.
            return new Polynom(var, new double[]{c.getAbs()*c.getAbs(),-2*c.getReal(), 1});
        }
        return new Polynom(var, new double[]{-c.getReal(),1});
    }
    public Complex getComplex() {
        return c.get();
    }
    /**
     * Returns the field itself, so changes made through it alter this root.
     */
    public Complex getC() {
        return c;
    }
    /**
     * Polynomfunktion für die Nullstelle
     * @return a0, a1, a2 der Funktion (x^2+a1x+a0)^anz
     */
    public double[] geta() {
        double a[];
        if(isComplex()) {
            a = new double[3];
            a[2] = 1;
            a[1] = -2*c.getReal();
            a[0] = c.getReal()*c.getReal() + c.getImag()*c.getImag();
        } else {
            a = new double[2];
            a[1] = 1;
            a[0] = -c.getReal();
        }
        return a;
    }
    /**
     * Schwingverhalten der Nullstelle -> Dämpfung D = a1/(2*wn); 
     * @return Dämpfung D = a1/(2*wn); 
     */
    public double getD() {
        // -Re/|c|, so c=-1+2i gives 1/sqrt(5), about 0.447. A negative real root gives 1.
        return -c.getReal()/c.getAbs();
    }
    /**
     * Schwingverhalten der Nullstelle -> Eigenkreisfrequenz wn
     * @return Eigenkreisfrequenz wn = Abs
     */
    public double getWn() {
        if(isComplex()) {
            return c.getAbs();
        }
        return -c.getReal();
    }
    /**
     * Verhalten 1. Ordnung mit Zeitkonstante T
     * @return Zeitkonstante T = -1/Real
     */
    public double getT() {
        // 0 marks a complex root. A real root of -2 gives 0.5.
        if(isComplex()) {
            return 0.0;
        }
        return -1/c.getReal();
    }

    @Override
    public String toString() {
        return toString(new PrintPrecision());
    }
    public String toString(PrintPrecision printPrec) {
        String s = "";
        if(anzahl>1) {
            s = "^"+anzahl;
        }
        return "(" + getPolynom().toString(printPrec) + ")" + s;
    }

    /**
     * Argument des Polynomfaktors an der Stelle x
     * @param x Stelle
     * @return Argument an der Stelle x
     */
    public double cArg(Complex x) {
        if(isComplex()) {
            // Evaluates the factor once, without the power anzahl.
            return x.mul(x).add(x.mul(-2*c.getReal())).add(c.getReal()*c.getReal()+c.getImag()*c.getImag()).getArg();
        }
        return x.add(-c.getReal()).getArg();
    }
    /**
     * Betrag des Polynomfaktors an der Stelle x
     * @param x Stelle
     * @return Betrag an der Stelle x
     */
    public double cAbs(Complex x) {
        if(isComplex()) {
            return x.mul(x).add(x.mul(-2*c.getReal())).add(c.getReal()*c.getReal()+c.getImag()*c.getImag()).getAbs();
        }
        return x.add(-c.getReal()).getAbs();
    }
}
