/*
 * Holds a rectangular grid of polynomial fractions over one variable and combines it element by
 * element. Every operation builds a fresh PMatrix and leaves both operands unchanged. The public
 * constructor only makes a 1x1 matrix, and the private one leaves the grid empty for the method
 * that fills it.
 */
package daten.math.complex;

/**
 * Matrix aus Brüchen von Polynomen (BruchRat) in einer gemeinsamen Variablen
 */
public class PMatrix implements Cloneable {
    /**
     * Indexed m[row][column]; every row has the width of row 0.
     */
    private BruchRat m[][];

    public PMatrix(BruchRat n) {
        m = new BruchRat[1][1];
        m[0][0] = n.clone();
    }

    /**
     * Every slot starts null, so the caller must fill all z×s elements before it hands the matrix
     * out.
     */
    private PMatrix(int z, int s) {
        m = new BruchRat[z][s];
    }

    /** Polynomvariable der Elemente */
    public String getVar() {
        return m[0][0].getVar();
    }

    @Override
    public PMatrix clone() {
        PMatrix ret = new PMatrix(m.length, m[0].length);
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < m[0].length; j++)
                ret.m[i][j] = m[i][j].clone();
        return ret;
    }

    /**
     * The scalar becomes a constant fraction in the variable of element [0][0]. This is how sub's
     * factor -1 multiplies each element by -1 in that same variable.
     */
    public PMatrix prod(double k) {
        return prod(new BruchRat(getVar(), k));
    }

    public PMatrix prod(BruchRat k) {
        PMatrix ret = new PMatrix(m.length, m[0].length);
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < m[0].length; j++)
                ret.m[i][j] = m[i][j].mul(k);
        return ret;
    }

    public PMatrix add(PMatrix p) {
        if (p.m.length != m.length || p.m[0].length != m[0].length)
            throw new RuntimeException("Matrizen haben nicht die gleiche Dimension!");
        PMatrix ret = new PMatrix(m.length, m[0].length);
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < m[0].length; j++)
                ret.m[i][j] = m[i][j].add(p.m[i][j]);
        return ret;
    }

    public PMatrix sub(PMatrix p) {
        return add(p.prod(-1));
    }

    @Override
    public String toString() {
        String ret = "[";
        for (int i = 0; i < m.length; i++) {
            ret += (i > 0 ? "," : "") + "[";
            for (int j = 0; j < m[0].length; j++)
                ret += (j > 0 ? "," : "") + m[i][j];
            ret += "]";
        }
        return ret + "]";
    }
}
