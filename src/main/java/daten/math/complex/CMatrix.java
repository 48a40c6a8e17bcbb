/*
 * Stores a rectangular matrix of Complex values and provides element-wise arithmetic, matrix
 * product, transpose, identity and augmented matrices, plus linear-system routines built on
 * CGleichung. gauss, invers and determinante turn the rows of a square matrix into CGleichung
 * objects and run gaussvor, which reduces them to upper triangular form with unit diagonal and
 * returns the determinant. gauss and invers then run gaussrueck and read the result from the
 * right-hand sides, and cramer reuses determinante column by column. Arithmetic returns new
 * matrices, and mismatched dimensions give null instead of an exception.
 */
package daten.math.complex;

/**
 * Matrix aus Element vom Datentyp Complex
 */
public class CMatrix {
    /**
     * Rows by columns; every accessor reads the column count from row 0, so the array is treated
     * as rectangular and needs at least one row.
     */
    private Complex m[][];

    public CMatrix() {
        Complex[][] tm = {{new Complex()}};
        m = tm;
    }
    public CMatrix(double[][] m) {
        set(m);
    }
    public CMatrix(Complex[][] m) {
        set(m);
    }
    public CMatrix(Complex n) {
        m = new Complex[1][1];
        m[0][0] = n.get();
    }
    public CMatrix(CMatrix m1) {
        set(m1);
    }
    public CMatrix(int z, int s) {
        m = new Complex[z][s];
        for(int i=0;i<z;i++) {
            for(int j=0;j<s;j++) {
                m[i][j] = new Complex();
            }
        }
    }
    public CMatrix(int z) {
        m = new Complex[z][1];
        for(int i=0;i<z;i++) {
            m[i][0] = new Complex();
        }
    }
    public CMatrix(double... v) {
        set(v);
    }
    public CMatrix(Complex... v) {
        set(v);
    }

    /**
     * Returns a matrix of the same dimensions whose cells are all null, so a caller must fill
     * every cell before reading it; the arithmetic methods below do this in their loops.
     */
    public CMatrix neu() {
        CMatrix ret = new CMatrix();
        ret.m = new Complex[Z()][S()];
        return ret;
    }

    public CMatrix add(CMatrix m) {
        return CMatrix.add(this, m);
    }
    public CMatrix add(Complex c) {
        return CMatrix.add(this, c);
    }
    public CMatrix add(double c) {
        return CMatrix.add(this, c);
    }
    public CMatrix sub(CMatrix m) {
        return CMatrix.sub(this, m);
    }
    public CMatrix sub(Complex c) {
        return CMatrix.sub(this, c);
    }
    public CMatrix sub(double c) {
        return CMatrix.sub(this, c);
    }
    public CMatrix prod(double k) {
        return CMatrix.prod(this,k);
    }
    public CMatrix prod(Complex k) {
        return CMatrix.prod(this,k);
    }
    public CMatrix prod(CMatrix m) {
        return CMatrix.prod(this, m);
    }
    public CMatrix transp() {
        return CMatrix.transp(this);
    }
    public Complex determinante() {
        return CMatrix.determinante(this);
    }
    public Boolean isQuad() {
        if(Z()==S()) {return true;}
        return false;
    }

    public boolean set(double[][] m) {
        this.m = new Complex[m.length][m[0].length];
        for(int z=0;z<m.length;z++) {
            for(int s=0;s<m[0].length;s++) {
                this.m[z][s] = new Complex(m[z][s]);
            }
        }
        return true;
    }
    public boolean set(Complex[][] m) {
        this.m = new Complex[m.length][m[0].length];
        for(int z=0;z<m.length;z++) {
            for(int s=0;s<m[0].length;s++) {
                this.m[z][s] = m[z][s].get();
            }
        }
        return true;
    }
    public boolean set(CMatrix m1) {
        m = new Complex[m1.m.length][m1.m[0].length];
        for(int i=0;i<m1.m.length;i++) {
            for(int j=0;j<m1.m[0].length;j++) {
                m[i][j] = m1.m[i][j].get();
            }
        }
        return true;
    }
    public boolean set(double[] v) {
        m = new Complex[v.length][1];
        for(int i=0;i<v.length;i++) {
            m[i][0] = new Complex(v[i]);
        }
        return true;
    }
    public boolean set(Complex[] v) {
        m = new Complex[v.length][1];
        for(int i=0;i<v.length;i++) {
            m[i][0] = v[i].get();
        }
        return true;
    }
    /**
     * Replaces column i with the entries of a column vector v of Z() elements; on a bad index or a
     * v of another shape it returns false and leaves the matrix unchanged.
     */
    public boolean setSpalte(int i, CMatrix v) {
        if(i>=0 && i<S() && v!=null && v.length()==Z()) {
            for(int j=0;j<Z();j++) {
                m[j][i] = v.get(j, 0);
            }
            return true;
        }
        return false;
    }
    /**
     * The new row is read through v.get(j,0), so v must be a column vector with S() entries, the
     * shape getZeile returns, not a 1-by-S row.
     */
    public boolean setZeile(int i, CMatrix v) {
        if(i>=0 && i<Z() && v!=null && v.length()==S()) {
            for(int j=0;j<S();j++) {
                m[i][j] = v.get(j, 0);
            }
            return true;
        }
        return false;
    }
    public boolean set(int z, int s, Complex n) {
        m[z][s] = n.get();
        return true;
    }

    public Complex[][] getArray() {
        Complex[][] ret = new Complex[m.length][m[0].length];
        for(int z=0;z<m.length;z++) {
            for(int s=0;s<m[0].length;s++) {
                ret[z][s] = m[z][s].get();
            }
        }
        return ret;
    }
    public CMatrix get() {
        CMatrix ret = new CMatrix(m);
        return ret;
    }
    public int[] getDim() {
        int dim[] = new int[2];
        dim[0] = m.length;
        dim[1] = m[0].length;
        return dim;
    }
    /**
     * Returns the row count of a single-column matrix and 0 otherwise, so a 3-by-1 column reports
     * 3 while a 1-by-3 row reports 0.
     */
    public int length() {
        if(S()==1) {return Z();}
        return 0;
    }
    public int Z() {
        return m.length;
    }
    public int S() {
        return m[0].length;
    }
    public CMatrix getSpalte(int i) {
        if(i>=0 && i<S()) {
            CMatrix ret = new CMatrix(Z(), 1);
            for(int j=0;j<Z();j++) {
                ret.set(j, 0, m[j][i].get());
            }
            return ret;
        }
        return null;
    }
    /**
     * Returns row i turned into an S()-by-1 column; this is the form CGleichung coefficients take,
     * so the solvers read coefficient k as get(k,0).
     */
    public CMatrix getZeile(int i) {
        if(i>=0 && i<Z()) {
            CMatrix ret = new CMatrix(S(), 1);
            for(int j=0;j<S();j++) {
                ret.set(j, 0, m[i][j].get());
            }
            return ret;
        }
        return null;
    }
    public Complex get(int z, int s) {
        return m[z][s].get();
    }

    @Override
    public String toString() {
        String st="[";
        for(int z=0;z<m.length;z++) {
            st += "["+m[z][0].toString();
            for(int s=1;s<m[0].length;s++) {
                st += " " + m[z][s].toString();
            }
            st += "]";
            if(z<m.length-1) {
                st+= "";
            }
        }
        st += "]";
        return st;
    }
    
    public static CMatrix add(CMatrix m1, CMatrix m2) {
        if(m1.Z()!=m2.Z() || m1.S()!=m2.S() || m1.S()<=0 || m1.Z()<=0) {
            return null;
        }
        CMatrix ret = m1.neu();
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m1.S();j++) {
                ret.m[i][j] = m1.m[i][j].add(m2.m[i][j]);
            }
        }
        return ret;
    }
    public static CMatrix add(CMatrix m1, Complex c) {
        if(m1.S()<=0 || m1.Z()<=0) {
            return null;
        }
        CMatrix ret = m1.neu();
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m1.S();j++) {
                ret.m[i][j] = m1.m[i][j].add(c);
            }
        }
        return ret;
    }
    public static CMatrix add(CMatrix m1, double c) {
        if(m1.S()<=0 || m1.Z()<=0) {
            return null;
        }
        CMatrix ret = m1.neu();
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m1.S();j++) {
                ret.m[i][j] = m1.m[i][j].add(c);
            }
        }
        return ret;
    }
    public static CMatrix sub(CMatrix m1, CMatrix m2) {
        if(m1.Z()!=m2.Z() || m1.S()!=m2.S() || m1.S()<=0 || m1.Z()<=0) {
            return null;
        }
        CMatrix ret = m1.neu();
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m1.S();j++) {
                ret.m[i][j] = m1.m[i][j].sub(m2.m[i][j]);
            }
        }
        return ret;
    }
    public static CMatrix sub(CMatrix m1, Complex c) {
        if(m1.S()<=0 || m1.Z()<=0) {
            return null;
        }
        CMatrix ret = m1.neu();
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m1.S();j++) {
                ret.m[i][j] = m1.m[i][j].sub(c);
            }
        }
        return ret;
    }
    public static CMatrix sub(CMatrix m1, double c) {
        if(m1.S()<=0 || m1.Z()<=0) {
            return null;
        }
        CMatrix ret = m1.neu();
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m1.S();j++) {
                ret.m[i][j] =  m1.m[i][j].sub(c);
            }
        }
        return ret;
    }
    public static CMatrix prod(CMatrix m1, double k) {
        if(m1.S()<=0 || m1.Z()<=0) {
            return null;
        }
        CMatrix ret = m1.neu();
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m1.S();j++) {
                ret.m[i][j] = m1.m[i][j].mul(k);
            }
        }
        return ret;
    }
    public static CMatrix prod(CMatrix m1, Complex k) {
        if(m1.S()<=0 || m1.Z()<=0) {
            return null;
        }
        CMatrix ret = m1.neu();
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m1.S();j++) {
                ret.m[i][j] = m1.m[i][j].mul(k);
            }
        }
        return ret;
    }
    /**
     * Result cell (i,j) accumulates m1(i,k)*m2(k,j) over k, so a 2x3 times a 3x1 gives a 2x1; it
     * is null when m1's column count differs from m2's row count.
     */
    public static CMatrix prod(CMatrix m1, CMatrix m2) {
        if(m1.S()!=m2.Z() || m1.S()<=0 || m1.Z()<=0) {
            return null;
        }
        CMatrix ret;
        if(m1.isQuad() && m2.isQuad()) {
            ret = new CMatrix(m1.Z(),m2.S());
        } else {
            ret = new CMatrix(m1.Z(),m2.S());
        }
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m2.S();j++) {
                for(int k=0;k<m1.S();k++) {
                    ret.m[i][j] = ret.m[i][j].add(m1.m[i][k].mul(m2.m[k][j]));
                }
            }
        }
        return ret;
    }
    public static CMatrix transp(CMatrix m1) {
        CMatrix ret = new CMatrix(m1.S(),m1.Z());
        for(int i=0;i<m1.Z();i++) {
            for(int j=0;j<m1.S();j++) {
                ret.m[j][i] = m1.m[i][j].get();
            }
        }
        return ret;
    }
    public static CMatrix E(int dim) {
        CMatrix ret = new CMatrix(dim,dim);
        for(int i=0;i<dim;i++) {
            ret.m[i][i] = new Complex(1.0);
        }
        return ret;
    }
    public static CMatrix N(int dim) {
        CMatrix ret = new CMatrix(dim,dim);
        return ret;
    }
    public static boolean isQuad(CMatrix m) {
        if(m.Z()==m.S()) {return true;}
        return false;
    }
    /**
     * Places m2's columns to the right of m1's, row by row: a 2x2 with a 2x1 gives a 2x3;
     * differing row counts give null.
     */
    public static CMatrix erweitert(CMatrix m1, CMatrix m2) {
        if(m1.Z()!=m2.Z()) {
            return null;
        }
        CMatrix ret = new CMatrix(m1.Z(), m1.S()+m2.S());
        for(int z=0;z<m1.Z();z++) {
            for(int s=0;s<m1.S();s++) {
                ret.m[z][s] = m1.m[z][s].get();
            }
            for(int s=0;s<m2.S();s++) {
                ret.m[z][m1.S()+s] = m2.m[z][s].get();
            }
        }
        return ret;
    }

    /**
     * Gaussschema: Vorwärtselimination
     * @param g Gleichungssystem
     * @return Determinante der Koeffizientenmatrix | 0
     */
    public static Complex gaussvor(CGleichung[] g) {
        // Each g[i].a is a column of coefficients, so g[j].a.get(i,0) is the coefficient of
        // unknown i in equation j; the array g is reordered and reduced in place.
        int i,j,d=g.length;
        Complex ret = new Complex(1.0);
        for(i=0;i<d;i++) {
            // A zero pivot is swapped with the first later equation that has a nonzero coefficient
            // in column i, and each swap flips the sign of the running determinant. Setting j=d
            // ends the search and the loop's j++ makes j equal d+1, so j==d afterwards means no
            // row was found, the matrix is singular and 0 is returned.
            if(g[i].a.get(i,0).isnull()) {
                for(j=i+1;j<d;j++) {
                    if(!(g[j].a.get(i,0).isnull())) {
                        CGleichung t = g[i];
                        g[i] = g[j];
                        g[j] = t;
                        ret = ret.mul(-1.0);
                        j=d;
                    }
                }
                if(j==d) {
                    return new Complex(0.0);
                }
            }
            // The pivot goes into ret before the row is normalized, after which it would read 1.
            // For rows (0,2),(3,1): the swap gives -1, pivot 3 gives -3, row 0 becomes (1,1/3),
            // row 1 has coefficient 0 and is skipped, pivot 2 gives -6, which is 0*1-2*3.
            ret = g[i].a.get(i,0).mul(ret);

            g[i].mult(g[i].a.get(i,0).inv());

            // Subtracting the normalized row times equation j's own coefficient clears column i
            // below the diagonal; rows already zero there are skipped.
            for(j=i+1;j<d;j++) {
                if(!(g[j].a.get(i,0).isnull())) {
                    g[j].sub(g[i], g[j].a.get(i,0));
                }
            }
        }

        return ret;
    }
    /**
     * Gaussschema: Rückwärtselimination
     * @param g Gleichungssystem
     */
    public static void gaussrueck(CGleichung[] g) {
        // Needs a prior gaussvor with nonzero result, which leaves an upper triangular system with
        // unit diagonal. From the last row upward each row i clears column i in the rows above, so
        // afterwards each a is a unit vector and row i's b holds unknown i.
        int i,j,d=g.length;
        for(i=d-1;i>=0;i--) {
            for(j=i-1;j>=0;j--) {
                if(!(g[j].a.get(i,0).isnull())) {
                    g[j].sub(g[i], g[j].a.get(i,0));
                }
            }
        }
    }
    /**
     * Gaussschema aus Koeffizientenmatrix und Ergebnisvektor
     * @param m Koeffizientenmatrix
     * @param v Ergebnisvektor
     * @return Lösung des Gleichungssystems
     */
    public static CMatrix gauss(CMatrix m, CMatrix v) {
        // v.length() is 0 unless v is a single column, so any other v fails the size check.
        // Equation i gets row i of m as coefficients and v_i as a 1x1 right-hand side; a singular
        // m gives null.
        int i,d=v.length();
        if(!CMatrix.isQuad(m) || m.Z()!=d) {return null;}
        CGleichung g[] = new CGleichung[d];
        for(i=0;i<d;i++) {
            g[i] = new CGleichung(m.getZeile(i),v.get(i,0),i);
        }
        if(CMatrix.gaussvor(g).isnull()) {
            return null;
        }
        CMatrix.gaussrueck(g);
        // After row swaps g[i] may hold another original equation, but back substitution leaves
        // its coefficients as unit vector i, so its b is unknown i and nr is not needed.
        CMatrix ret = v.neu();
        for(i=0;i<d;i++) {
            ret.set(i, 0, g[i].b.get(0,0));
        }
        return ret;
    }
    /**
     * Berechnung der Inversen Matrix durch Gaussverfahren
     * @param m quadratische Matrix
     * @return Inverse Matrix ansonsten null
     */
    public static CMatrix invers(CMatrix m) {
        // Reduces m alongside the identity E: row i of E is the right-hand side of equation i, and
        // after both passes g[i].b, a d-by-1 column, is row i of the inverse, which setZeile
        // accepts because it expects a column of S() entries.
        int i,d=m.Z();
        if(!CMatrix.isQuad(m) || d<=0) {return null;}
        CGleichung g[] = new CGleichung[d];
        CMatrix e = CMatrix.E(d);
        for(i=0;i<d;i++) {
            g[i] = new CGleichung(m.getZeile(i),e.getZeile(i),i);
        }
        if(CMatrix.gaussvor(g).isnull()) {
            return null;
        }
        CMatrix.gaussrueck(g);
        CMatrix ret = m.neu();
        for(i=0;i<d;i++) {
            ret.setZeile(i, g[i].b);
        }
        return ret;
    }
    /**
     * Berechnung der Determinanten mittels Gaussschema
     * @param m quadratische Matrix
     * @return Determinante, 0 bei nicht quadratischer Matrix
     */
    public static Complex determinante(CMatrix m) {
        // Only gaussvor's signed product of pivots is returned; the right-hand side 1.0 does not
        // affect it.
        int i,d=m.Z();
        Complex ret = new Complex(0.0);
        if(!CMatrix.isQuad(m) || d<=0) {return ret;}
        CGleichung g[] = new CGleichung[d];
        for(i=0;i<d;i++) {
            g[i] = new CGleichung(m.getZeile(i),new Complex(1.0),i);
        }
        ret = CMatrix.gaussvor(g);
        return ret;
    }
    
    /**
     * Cramersche Regel Lösungsverfahren für Cramer::Matrix * x=b: -> cramer(Cramer,b)::x. Cramersche Regel funktioniert nur, wenn det(Matrix)!=0!
     * @param m Koeffizienten des Gleichungssystems
     * @param v Ergebnisvektor
     * @return Lösungsvektor für x ansonsten null
     */
    public static CMatrix cramer(CMatrix m, CMatrix v) {
        // Each x_i is det(m with column i replaced by v) divided by det(m). For m=[[2,0],[0,4]]
        // and v=(2,8): det m is 8, the replaced determinants are 8 and 16, so x=(1,2). A zero
        // det(m), which includes any non-square m, returns null.
        CMatrix ret = v.neu();
        Complex A = CMatrix.determinante(m);
        if(A.isnull()) {
            return null;
        }
        for(int i=0;i<v.length();i++) {
            CMatrix mi = m.get();
            mi.setSpalte(i, v);
            ret.set(i, 0, mi.determinante().div(A));
        }
        return ret;
    }
}
