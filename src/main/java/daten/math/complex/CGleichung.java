/*
 * Holds one linear equation as coefficient matrix a and right-hand side b, plus an index nr that
 * is only read in toString. Each operation applies the same step to a and b and replaces both
 * fields with the results, so the Gauss routines in CMatrix can scale, swap and combine whole
 * equations.
 */
package daten.math.complex;

/**
 * Lineare Gleichung einer Koeffizientenmatrix
 */
public class CGleichung {
    protected CMatrix a;
    protected CMatrix b;
    protected int nr;

    public CGleichung(CMatrix a, CMatrix b, int nr) {
        this.a = a.get();
        this.b = b.get();
        this.nr = nr;
    }
    public CGleichung(CMatrix a, Complex b, int nr) {
        this.a = a.get();
        this.b = new CMatrix(b);
        this.nr = nr;
    }

    public void mult(double k) {
        a = a.prod(k);
        b = b.prod(k);
    }
    public void mult(Complex k) {
        a = a.prod(k);
        b = b.prod(k);
    }
    public void add(CGleichung g) {
        a = a.add(g.a);
        b = b.add(g.b);
    }
    public void sub(CGleichung g) {
        a = a.sub(g.a);
        b = b.sub(g.b);
    }
    public void add(CGleichung g, double k) {
        a = a.add(g.a.prod(k));
        b = b.add(g.b.prod(k));
    }
    public void add(CGleichung g, Complex k) {
        a = a.add(g.a.prod(k));
        b = b.add(g.b.prod(k));
    }
    /**
     * Subtracts k times g from both sides; when g's coefficient is 1 and k is this equation's
     * coefficient, that coefficient becomes zero.
     */
    public void sub(CGleichung g, Complex k) {
        a = a.sub(g.a.prod(k));
        b = b.sub(g.b.prod(k));
    }

    @Override
    public String toString() {
        return "G->" + a + b + nr + "<-G";
    }
}
