/*
 * Holds one linear equation whose coefficient matrix a and right-hand side b are PMatrix values in
 * one variable, with an index nr that is only read in toString. The constructors reject matrices
 * with differing variables and keep clones of them. Each operation applies the same scalar or row
 * step to a and b and replaces both fields with the results.
 */
package daten.math.complex;

/**
 * Lineare Gleichung einer Matrix aus Brüchen von Polynomen
 */
public class PGleichung {
    public PMatrix a;
    public PMatrix b;
    public int nr;

    /**
     * The getVar results are compared by value with Objects.equals, and differing ones throw a
     * RuntimeException. a and b are cloned so the equation owns its matrices.
     */
    public PGleichung(PMatrix a, PMatrix b, int nr) {
        if(!java.util.Objects.equals(a.getVar(), b.getVar())) {
            throw new RuntimeException("Gleichungssystem von Polynomfunktionen hat verschiedene Polynomvariable!");
        }
        this.a = a.clone();
        this.b = b.clone();
        this.nr = nr;
    }
    /**
     * Wraps the single BruchRat right-hand side in a PMatrix after the same variable check as the
     * other constructor.
     */
    public PGleichung(PMatrix a, BruchRat b, int nr) {
        if(!java.util.Objects.equals(a.getVar(), b.getVar())) {
            throw new RuntimeException("Gleichungssystem von Polynomfunktionen hat verschiedene Polynomvariable!");
        }
        this.a = a.clone();
        this.b = new PMatrix(b);
        this.nr = nr;
    }

    public String getVar() {
        return a.getVar();
    }

    public void mult(double k) {
        a = a.prod(k);
        b = b.prod(k);
    }
    public void mult(BruchRat k) {
        a = a.prod(k);
        b = b.prod(k);
    }

    public void add(PGleichung g) {
        a = a.add(g.a);
        b = b.add(g.b);
    }
    public void sub(PGleichung g) {
        a = a.sub(g.a);
        b = b.sub(g.b);
    }
    public void add(PGleichung g, double k) {
        a = a.add(g.a.prod(k));
        b = b.add(g.b.prod(k));
    }
    public void add(PGleichung g, BruchRat k) {
        a = a.add(g.a.prod(k));
        b = b.add(g.b.prod(k));
    }
    /**
     * Subtracts k times g from both sides; when g's coefficient is 1 and k is this equation's
     * coefficient, that coefficient becomes zero.
     */
    public void sub(PGleichung g, BruchRat k) {
        a = a.sub(g.a.prod(k));
        b = b.sub(g.b.prod(k));
    }

    @Override
    public String toString() {
        return "G->" + a + b + nr + "<-G";
    }
}
