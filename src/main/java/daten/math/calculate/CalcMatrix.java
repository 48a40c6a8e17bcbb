/*
 * Holds a two-dimensional grid of calculation results, indexed by row (Zeile) and column (Spalte),
 * and lifts the scalar operations of CalcErgebnis to it element by element: units, negation,
 * variable substitution, optimisation, comparison and string or TeX output. Matrices come from
 * explicit sizes, row vectors, a vector of vectors, a parsed string or a raw array. Inversion and
 * linear solving both go through gauss, a Gauss-Jordan elimination that works on copies and
 * returns the transformed right-hand side. Most methods build a new matrix, but the element
 * objects themselves are shared between the source and the result rather than duplicated.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolFunction;
import daten.math.complex.BruchRat;
import daten.math.complex.CMatrix;
import daten.math.complex.Complex;
import daten.math.complex.Polynom;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitMatrix;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Hashtable;

public class CalcMatrix extends CalcNumericAlgebra {

    /**
     * Backing array, stored row by row; every row has the same length, and getSpalten reads it
     * from row 0, so the array must hold at least one row before that method is called.
     */
    private CalcErgebnis M[][];

    /**
     * Creates an empty grid whose cells stay null until a caller fills them; a zero row or column
     * count is rejected here.
     */
    public CalcMatrix(int zeilen, int spalten) {
        if (zeilen == 0 || spalten == 0) {
            throw new RuntimeException("Matrix nicht erzeugbar, da Zeilen oder Spaltenanzahl Null ist!");
        }
        M = new CalcErgebnis[zeilen][spalten];
    }

    /**
     * Each vector becomes one row. The length check runs first against v[0], and the following
     * test short-circuits, so an empty argument list is rejected without touching v[0].
     */
    public CalcMatrix(CalcVector... v) {
        for (CalcVector e : v) {
            if (e.getDimension() != v[0].getDimension()) {
                throw new RuntimeException("Matrix nicht erzeugbar! Vektoren sind nicht gleich lang!");
            }
        }
        if (v.length == 0 || v[0].getDimension() == 0) {
            throw new RuntimeException("Matrix nicht erzeugbar! Vektoren sind nicht gleich lang!");
        }
        M = new CalcErgebnis[v.length][v[0].getDimension()];
        for (int z = 0; z < v.length; z++) {
            for (int s = 0; s < v[0].getDimension(); s++) {
                M[z][s] = v[z].get(s);
            }
        }
    }

    /**
     * Takes a vector whose elements are themselves vectors; each inner vector becomes one row (see
     * setM).
     */
    public CalcMatrix(CalcVector v) {
        setM(v);
    }

    /**
     * Tries the matrix syntax first; if parsing throws for any reason, the same text is read as a
     * vector of vectors, and any error from that second attempt reaches the caller.
     */
    public CalcMatrix(String s) {
        try {
            CalcMatrix M = new CalcString(s).toMatrix();
            // Adopts the parsed matrix's backing array directly instead of copying its cells.
            this.M = M.M;
        } catch (Exception e) {
            setM(new CalcVector(s));
        }
    }

    /**
     * Copies the element references into a new array of the same shape, so replacing a cell later
     * does not affect the caller's array. The column count is taken from the first row.
     */
    public CalcMatrix(CalcErgebnis M[][]) {
        int zeilen = M.length;
        int spalten;
        if (zeilen == 0) {
            spalten = 0;
        } else {
            spalten = M[0].length;
        }
        this.M = new CalcErgebnis[zeilen][spalten];
        for (int z = 0; z < zeilen; z++) {
            for (int s = 0; s < spalten; s++) {
                this.M[z][s] = M[z][s];
            }
        }
    }

    /**
     * Builds the matrix the same way as the constructor without params; cp is not read.
     */
    public CalcMatrix(CalcErgebnis M[][], CalcParams cp) {
        int zeilen = M.length;
        int spalten;
        if (zeilen == 0) {
            spalten = 0;
        } else {
            spalten = M[0].length;
        }
        this.M = new CalcErgebnis[zeilen][spalten];
        for (int z = 0; z < zeilen; z++) {
            for (int s = 0; s < spalten; s++) {
                this.M[z][s] = M[z][s];
            }
        }
    }

    /**
     * Turns a vector of vectors into rows. The first element decides the column count, and each
     * later row must also be a CalcVector of exactly that length, otherwise construction fails
     * partway with an exception.
     */
    private void setM(CalcVector v) {
        if (v.get(0) instanceof CalcVector) {
            int spalten = ((CalcVector) v.get(0)).getDimension();
            int zeilen = v.getDimension();
            if (zeilen == 0 || spalten == 0) {
                throw new RuntimeException("Matrix nicht erzeugbar, da Zeilen oder Spaltenanzahl Null ist!");
            }
            M = new CalcErgebnis[zeilen][spalten];
            for (int z = 0; z < zeilen; z++) {
                if ((v.get(z) instanceof CalcVector) == false) {
                    throw new RuntimeException("Vektor ist keine Vektor von Vektoren!");

                }
                CalcVector e = (CalcVector) v.get(z);
                if (e.getDimension() != spalten) {
                    throw new RuntimeException("Matrix nicht erzeugbar! Vektoren sind nicht gleich lang!");
                }
                for (int s = 0; s < spalten; s++) {
                    M[z][s] = e.get(s);
                }
            }
        } else {
            throw new RuntimeException("Vektor ist keine Vektor von Vektoren!");
        }
    }

    /**
     * Applies the unit to every cell and returns a new matrix; this matrix is left unchanged.
     */
    @Override
    public CalcMatrix setEinheit(RechenEinheitNumeric re, Einheit e, boolean ehforce) {
        CalcErgebnis[][] ret = new CalcErgebnis[getZeilen()][getSpalten()];
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                ret[z][s] = M[z][s].setEinheit(re, e, ehforce);
            }
        }
        return new CalcMatrix(ret);
    }

    /**
     * Produces the linear input form, e.g. a 2x2 matrix gives matrix([1,2],[3,4]); tzz and tzs
     * start empty so the comma is only placed between rows and between cells.
     */
    public String toString(PrintPrecision printPrec) {
        String ret = "matrix(";
        String tzz = "";
        for (int z = 0; z < getZeilen(); z++) {
            ret += tzz + "[";
            String tzs = "";
            for (int s = 0; s < getSpalten(); s++) {
                ret += tzs + M[z][s].toString(printPrec);
                tzs = ",";
            }
            ret += "]";
            tzz = ",";
        }
        ret += ")";
        return ret;
    }

    public String toString() {
        return toString(new PrintPrecision());
    }

    /**
     * Same layout as the PrintPrecision variant, but each cell is formatted for the given target
     * unit.
     */
    public String toString(ZielEinheit einheit) {
        String ret = "matrix(";
        String tzz = "";
        for (int z = 0; z < getZeilen(); z++) {
            ret += tzz + "[";
            String tzs = "";
            for (int s = 0; s < getSpalten(); s++) {
                ret += tzs + M[z][s].toString(einheit);
                tzs = ",";
            }
            ret += "]";
            tzz = ",";
        }
        ret += ")";
        return ret;
    }

    /**
     * Emits a LaTeX matrix environment: cells joined by " & ", rows joined by " \\ ", e.g.
     * [[1,2],[3,4]] becomes \left(\begin{matrix} 1 & 2 \\ 3 & 4 \end{matrix}\right).
     */
    public String toTex(PrintPrecision printPrec) {
        StringBuilder ret = new StringBuilder();
        ret.append("\\left(\\begin{matrix} ");
        for (int i = 0; i < getZeilen(); i++) {
            StringBuilder line = new StringBuilder();
            for (int j = 0; j < getSpalten(); j++) {
                CalcErgebnis x = get(i, j);
                if (line.length() != 0) {
                    line.append(" & ");
                }
                line.append(x.toTex(printPrec));
            }
            if (i != 0) {
                ret.append(" \\\\ ");
            }
            ret.append(line.toString());
        }
        ret.append(" \\end{matrix}\\right)");
        return ret.toString();
    }

    /**
     * The print mode selects the layout: NORMAL and EINHEIT use the LaTeX matrix environment, LINE
     * writes (a / b , c / d), INPUT writes [[a,b],[c,d]] and SET writes \{a / b,c / d\}. Any other
     * mode falls through to the fixed text at the end.
     */
    public String toTex(ZielEinheit einheit) {
        switch (einheit.getPrintMode()) {
            case NORMAL:
            case EINHEIT: {
                StringBuilder ret = new StringBuilder();
                ret.append("\\left(\\begin{matrix} ");
                for (int i = 0; i < getZeilen(); i++) {
                    StringBuilder line = new StringBuilder();
                    for (int j = 0; j < getSpalten(); j++) {
                        CalcErgebnis x = M[i][j];
                        if (line.length() != 0) {
                            line.append(" & ");
                        }
                        line.append(x.toTex(einheit));
                    }
                    if (i != 0) {
                        ret.append(" \\\\ ");
                    }
                    ret.append(line.toString());
                }
                ret.append(" \\end{matrix}\\right)");
                return ret.toString();
            }
            case LINE: {
                StringBuilder ret = new StringBuilder();
                ret.append("\\left( ");
                for (int i = 0; i < getZeilen(); i++) {
                    StringBuilder line = new StringBuilder();
                    for (int j = 0; j < getSpalten(); j++) {
                        CalcErgebnis x = M[i][j];
                        if (line.length() != 0) {
                            line.append(" / ");
                        }
                        line.append(x.toTex(einheit));
                    }
                    if (i != 0) {
                        ret.append(" , ");
                    }
                    ret.append(line.toString());
                }
                ret.append(" \\right)");
                return ret.toString();
            }
            case INPUT: {
                StringBuilder ret = new StringBuilder();
                ret.append("[");
                for (int i = 0; i < getZeilen(); i++) {
                    StringBuilder line = new StringBuilder();
                    line.append("[");
                    for (int j = 0; j < getSpalten(); j++) {
                        CalcErgebnis x = M[i][j];
                        // INPUT mode tests the column index instead of the line length, so a comma
                        // is placed even after a cell that renders as empty text.
                        if (j > 0) {
                            line.append(",");
                        }
                        line.append(x.toTex(einheit));
                    }
                    line.append("]");
                    if (i != 0) {
                        ret.append(",");
                    }
                    ret.append(line.toString());
                }
                ret.append("]");
                return ret.toString();
            }
            case SET: {
                StringBuilder ret = new StringBuilder();
                ret.append("\\{");
                for (int i = 0; i < getZeilen(); i++) {
                    StringBuilder line = new StringBuilder();
                    for (int j = 0; j < getSpalten(); j++) {
                        CalcErgebnis x = M[i][j];
                        if (line.length() != 0) {
                            line.append(" / ");
                        }
                        line.append(x.toTex(einheit));
                    }
                    if (i != 0) {
                        ret.append(",");
                    }
                    ret.append(line.toString());
                }
                ret.append("\\}");
                return ret.toString();
            }

        }
        return "Missing Case Statement!";
    }

    /**
     * A matrix has no scalar value, so this and the following scalar conversions always throw.
     */
    @Override
    public double toDouble() {
        throw new RuntimeException(toString() + "kann nicht in ein Double gewandelt werden!");
    }

    @Override
    public long toLong() {
        throw new RuntimeException(toString() + "kann nicht in ein Long gewandelt werden!");
    }

    @Override
    public BigInteger toBigInteger() {
        throw new RuntimeException(toString() + "kann nicht in ein BigInteger gewandelt werden!");
    }

    @Override
    public Complex toComplex() {
        throw new RuntimeException(toString() + "kann nicht in ein Complex gewandelt werden!");
    }

    @Override
    public Polynom toPolynom(String var) {
        throw new RuntimeException(toString() + "kann nicht in ein Polynom gewandelt werden!");
    }

    @Override
    public BruchRat toBruchrat(String var) {
        throw new RuntimeException(toString() + "kann nicht in eine gebrochen Rationale Funktion in s gewandelt werden!");
    }

    /**
     * Converts only when every cell is a CalcLong, CalcDouble, CalcDoubleEinheit, CalcComplex or
     * CalcComplexEinheit; the first cell of any other type, including CalcRational, aborts the
     * conversion.
     */
    public CMatrix toCMatrix() {
        Complex ret[][] = new Complex[getZeilen()][getSpalten()];
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (M[z][s] instanceof CalcLong
                        || M[z][s] instanceof CalcDouble
                        || M[z][s] instanceof CalcDoubleEinheit
                        || M[z][s] instanceof CalcComplexEinheit
                        || M[z][s] instanceof CalcComplex) {
                    ret[z][s] = M[z][s].toComplex();
                } else {
                    throw new RuntimeException("Kann nicht in eine komplexe Matrix gewandelt werden!");
                }
            }
        }
        return new CMatrix(ret);
    }

    /**
     * True only when every cell is a CalcLong; the scan continues past the first mismatch but the
     * result is the same.
     */
    public boolean isLong() {
        boolean ret = true;
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (!(M[z][s] instanceof CalcLong)) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Accepts integer, rational and real cells, with or without unit; a single complex or symbolic
     * cell makes the result false.
     */
    @Override
    public boolean isDouble() {
        boolean ret = true;
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (M[z][s] instanceof CalcLong
                        || M[z][s] instanceof CalcRational
                        || M[z][s] instanceof CalcDoubleEinheit
                        || M[z][s] instanceof CalcDouble) {
                    //NOP
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Like isDouble, but complex cells, with or without unit, are also accepted.
     */
    @Override
    public boolean isComplex() {
        boolean ret = true;
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (M[z][s] instanceof CalcLong
                        || M[z][s] instanceof CalcRational
                        || M[z][s] instanceof CalcComplex
                        || M[z][s] instanceof CalcDoubleEinheit
                        || M[z][s] instanceof CalcComplexEinheit
                        || M[z][s] instanceof CalcDouble) {
                    //NOP
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }

    public int getZeilen() {
        return M.length;
    }

    /**
     * Reads the length of row 0, which assumes at least one row.
     */
    public int getSpalten() {
        return M[0].length;
    }

    public CalcErgebnis get(int zeile, int spalte) {
        return M[zeile][spalte];
    }

    /**
     * Square means equal row and column counts; getEinheitsmatrix results and gauss operands must
     * satisfy this.
     */
    public boolean isQuadratMatrix() {
        if (getZeilen() == getSpalten()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the transposed shape and stores each cell M[z][s] at [s][z]; a 2x3 matrix yields a
     * 3x2 matrix that shares the same element objects.
     */
    public CalcMatrix transp() {
        CalcMatrix ret = new CalcMatrix(getSpalten(), getZeilen());
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                ret.M[s][z] = M[z][s];
            }
        }
        return ret;
    }

    /**
     * At NUMERIC optimisation or above, each cell is negated; below it the negation stays symbolic
     * as the product -1 times this matrix.
     */
    public CalcErgebnis neg(CalcParams cp) {
        if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
            CalcMatrix ret = new CalcMatrix(getZeilen(), getSpalten());
            for (int z = 0; z < getZeilen(); z++) {
                for (int s = 0; s < getSpalten(); s++) {
                    ret.M[z][s] = M[z][s].neg(cp);
                }
            }
            return ret;
        } else {
            return new CalcLong(-1).mul(cp, this);
        }
    }

    /**
     * Cells that are CalcNumerical use their own parameterless neg; all other cells are negated
     * with fixed NUMERIC/MAXIMA parameters, so this method never leaves a symbolic -1 factor.
     */
    @Override
    public CalcNumerical neg() {
        CalcMatrix ret = new CalcMatrix(getZeilen(), getSpalten());
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (M[z][s] instanceof CalcNumerical) {
                    ret.M[z][s] = ((CalcNumerical) M[z][s]).neg();
                } else {
                    ret.M[z][s] = M[z][s].neg(new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA));
                }

            }
        }
        return ret;
    }

    @Override
    public CalcNumerical inv() {
        if (isQuadratMatrix()) {
            return gauss(new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA), getEinheitsmatrix(getZeilen()));
        } else {
            throw new RuntimeException("Matrix ist nicht invertierbar!");
        }
    }

    @Override
    public CalcErgebnis inv(CalcParams cp) {
        // At NUMERIC or above the inverse is computed by gauss; below it the result is the
        // symbolic power this^-1 and nothing is evaluated.
        if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
            if (isQuadratMatrix()) {
                return gauss(cp, getEinheitsmatrix(getZeilen()));
            } else {
                throw new RuntimeException("Matrix ist nicht invertierbar!");
            }
        } else {
            CalcErgebnis ret = newSymbolPotenz(cp, this, new CalcLong(-1));
            return ret;
        }
    }

    @Override
    public ALGEBRA_TYPE getType() {
        return ALGEBRA_TYPE.MATRIX;
    }

    @Override
    public CalcErgebnis[] getVector() {
        throw new RuntimeException("Matrix ist nicht als Vektor darstellbar!!");
    }

    /**
     * Returns the backing array itself, so changes a caller makes to it show up in this matrix.
     */
    @Override
    public CalcErgebnis[][] getMatrix() {
        return M;
    }

    /**
     * Computes the square root of the sum of all squared cell values (Frobenius norm); e.g.
     * [[3,4]] gives sqrt(9+16) = 5. Any non-numerical cell throws.
     */
    @Override
    public CalcDouble norm() {
        double n = 0;
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (M[z][s] instanceof CalcNumerical) {
                    n += ((CalcNumerical) M[z][s]).toDouble() * ((CalcNumerical) M[z][s]).toDouble();
                } else {
                    throw new RuntimeException("Norm ist nur von numerischen Werten berechenbar, und nicht symbolisch!!");
                }
            }
        }
        return new CalcDouble(Math.sqrt(n));
    }

    /**
     * Identity matrix of size dim made of CalcLong 1 on the diagonal and CalcLong 0 elsewhere; inv
     * passes it as the right-hand side of gauss.
     */
    public static CalcMatrix getEinheitsmatrix(int dim) {
        CalcMatrix ret = new CalcMatrix(dim, dim);
        for (int z = 0; z < dim; z++) {
            for (int s = 0; s < dim; s++) {
                if (z == s) {
                    ret.M[z][s] = new CalcLong(1);
                } else {
                    ret.M[z][s] = new CalcLong(0);
                }
            }
        }
        return ret;
    }

    public CalcVector getSpalte(int spalte) {
        CalcErgebnis ret[] = new CalcErgebnis[getZeilen()];
        for (int z = 0; z < getZeilen(); z++) {
            ret[z] = M[z][spalte];
        }
        return new CalcVector(ret);
    }

    public CalcVector getZeile(int zeile) {
        CalcErgebnis ret[] = new CalcErgebnis[getSpalten()];
        for (int s = 0; s < getSpalten(); s++) {
            ret[s] = M[zeile][s];
        }
        return new CalcVector(ret);
    }

    /**
     * The sign is NULL only when every cell is reported as zero; any other matrix counts as
     * positive.
     */
    @Override
    public Complex.SIGNUM sig() {
        if (CalcErgebnisAlgebra.isNull(M)) {
            return Complex.SIGNUM.NULL;
        } else {
            return Complex.SIGNUM.POS;
        }
    }

    /**
     * Always false, even for an identity matrix, so callers never take the shortcut for
     * multiplying by one.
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
     * Creates new row arrays filled with the same element references. gauss relies on this because
     * it swaps and reassigns rows and cells on its working copies.
     */
    public CalcMatrix copy() {
        CalcMatrix ret = new CalcMatrix(getZeilen(), getSpalten());
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                ret.M[z][s] = M[z][s];
            }
        }
        return ret;
    }

    /**
     * Solves A·x = v by turning v into an n×1 column matrix and returning column 0 of the result.
     */
    public CalcVector gauss(CalcParams cp, CalcVector v) {
        return gauss(cp, v.toSpaltenVektor()).getSpalte(0);
    }

    public CalcMatrix gauss(CalcParams cp, CalcMatrix E) {
        CalcMatrix A = copy();
        CalcMatrix B = E.copy();
        // The base matrix must be square, and E must have the same number of rows. E may have any
        // number of columns.
        if (A.isQuadratMatrix() == false) {
            throw new RuntimeException("Gauss nur mit quadratischen Basismatrix verwendbar!");
        }
        if (A.getZeilen() != B.getZeilen()) {
            throw new RuntimeException("Erweiterung der Matrix hat falsche Dimension!");
        }
        int dim = A.getZeilen();
        for (int z = 0; z < dim; z++) {
            // A zero pivot is replaced by swapping in the first later row that has a nonzero entry
            // in this column. Only cells that isNull reports as zero count as zero. If no such row
            // exists the matrix is singular and an exception is thrown.
            if (A.M[z][z].isNull()) {
                int fz = -1;
                for (int z1 = z + 1; z1 < dim; z1++) {
                    if (!A.M[z1][z].isNull()) {
                        fz = z1;
                        break;
                    }
                }
                if (fz == -1) {
                    throw new RuntimeException("singuläre Matrix - Gauss ist nicht anwendbar!");
                } else {
                    // Rows of A and B are swapped together so the augmented system stays
                    // consistent.
                    CalcErgebnis Zx[] = A.M[z];
                    A.M[z] = A.M[fz];
                    A.M[fz] = Zx;
                    Zx = B.M[z];
                    B.M[z] = B.M[fz];
                    B.M[fz] = Zx;
                }
            }
            // Scales the pivot row so the pivot becomes 1. Columns before z are already zero in
            // this row, so the loop over A starts at column z.
            CalcErgebnis fakt = A.M[z][z].inv(cp);
            for (int s = z; s < A.getSpalten(); s++) {
                A.M[z][s] = A.M[z][s].mul(cp, fakt);
            }
            for (int s = 0; s < B.getSpalten(); s++) {
                B.M[z][s] = B.M[z][s].mul(cp, fakt);
            }

            // Forward elimination: because the pivot is now 1, the entry below it is the
            // multiplier itself. That cell is set to zero directly rather than computed as x −
            // x·1.
            for (int z1 = z + 1; z1 < dim; z1++) {
                if (!A.get(z1, z).isNull()) {
                    fakt = A.get(z1, z);
                    A.M[z1][z] = CalcErgebnis.NULL;
                    for (int s = z + 1; s < A.getSpalten(); s++) {
                        A.M[z1][s] = A.M[z1][s].sub(cp, A.M[z][s].mul(cp, fakt));
                    }
                    for (int s = 0; s < B.getSpalten(); s++) {
                        B.M[z1][s] = B.M[z1][s].sub(cp, B.M[z][s].mul(cp, fakt));
                    }
                }
            }
        }
        // Back substitution, from the last pivot upward, clears the entries above each pivot.
        // Example: A=[[0,2],[1,1]], E=I; the swap gives A=[[1,1],[0,2]], B=[[0,1],[1,0]]; scaling
        // row 1 by 1/2 gives B row 1 = [1/2,0]; clearing A[0][1]=1 gives B row 0 = [-1/2,1], the
        // inverse.
        for (int z = dim - 1; z >= 0; z--) {
            for (int z1 = z - 1; z1 >= 0; z1--) {
                CalcErgebnis fakt = A.get(z1, z);
                A.M[z1][z] = CalcErgebnis.NULL;
                for (int s = z + 1; s < A.getSpalten(); s++) {
                    A.M[z1][s] = A.M[z1][s].sub(cp, A.M[z][s].mul(cp, fakt));
                }
                for (int s = 0; s < B.getSpalten(); s++) {
                    B.M[z1][s] = B.M[z1][s].sub(cp, B.M[z][s].mul(cp, fakt));
                }
            }
        }

        return B;
    }

    /**
     * Determines a unit for each cell and wraps the grid in a RechenEinheitMatrix. The explicit
     * dimension check comes after getSpalten has already read row 0.
     */
    @Override
    public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
        RechenEinheit E[][] = new RechenEinheit[getZeilen()][getSpalten()];
        if (M.length < 1 || M[0].length < 1) {
            throw new RuntimeException("Matrix mit Dimension 0 hat keine Einheit");
        }
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                E[z][s] = M[z][s].toEinheit(vars, cp);
            }
        }
        return new RechenEinheitMatrix(E);
    }

    /**
     * Strips the units cell by cell into a new matrix; this matrix is left unchanged.
     */
    @Override
    public CalcNumerical entferneEinheit(VarHash vars, CalcParams cp) {
        CalcMatrix ret = new CalcMatrix(getZeilen(), getSpalten());
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                ret.M[z][s] = M[z][s].entferneEinheit(vars, cp);
            }
        }
        return ret;
    }

    /**
     * Substitutes variable values into each cell and returns a new matrix; cells without variables
     * come back as whatever their own insertVars returns.
     */
    @Override
    public CalcNumerical insertVars(VarHash vars, CalcParams cp) {
        CalcMatrix ret = new CalcMatrix(getZeilen(), getSpalten());
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                ret.M[z][s] = M[z][s].insertVars(vars, cp);
            }
        }
        return ret;
    }

    /**
     * Returns NotEqual for null, for a non-matrix or for a different shape. Otherwise the per-cell
     * results are combined with and, starting from Equal.
     */
    @Override
    public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s1, CalcToleranz toleranz) {
        if (s1 == null) {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        if (!(s1 instanceof CalcMatrix)) {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        CalcMatrix x = (CalcMatrix) s1;
        if (getSpalten() != x.getSpalten()) {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }
        if (getZeilen() != x.getZeilen()) {
            return CalcBewertung.EQUAL_WITH_EH.NotEqual;
        }

        CalcBewertung.EQUAL_WITH_EH ret = CalcBewertung.EQUAL_WITH_EH.Equal;
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                ret = ret.and(M[z][s].equals(x.M[z][s], toleranz));
            }
        }
        return ret;
    }

    /**
     * Optimises each cell on its own with the same variables and parameters; no simplification
     * across cells is done.
     */
    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams params) {
        CalcMatrix ret = new CalcMatrix(getZeilen(), getSpalten());
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                ret.M[z][s] = M[z][s].optimize(vars, params);
            }
        }
        return ret;
    }

    /**
     * Adds the variable names of all cells to the caller's set, so repeated calls accumulate into
     * the same collection.
     */
    @Override
    public void getUsedVars(HashSet<String> varlist) {
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                M[z][s].getUsedVars(varlist);
            }
        }
    }

    /**
     * True only when every cell is a rational function; the first cell that is not stops the scan.
     */
    @Override
    public boolean isBruchRat() {
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (M[z][s].isBruchRat() == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only when every cell is numeric; the first non-numeric cell stops the scan.
     */
    @Override
    public boolean isNumeric() {
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (M[z][s].isNumeric() == false) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Wraps each cell in a symbolic call of the named function without evaluating it, e.g.
     * map("sin") on [[x,1]] gives [[sin(x),sin(1)]].
     */
    @Override
    public CalcNumericAlgebra map(String function) {
        CalcMatrix ret = new CalcMatrix(getZeilen(), getSpalten());
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                ret.M[z][s] = new SymbolFunction(function, M[z][s]);
            }
        }
        return ret;
    }

    /**
     * True as soon as any single cell is floating point, unlike the all-cells rule of isNumeric.
     */
    @Override
    public boolean isFloatingPoint(VarHash vars) {
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (M[z][s].isFloatingPoint(vars)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * überprüft, ob diese Größe die Äbhänigkeit zu der Variable hat
     */
    @Override
    public boolean containsVar(String name) {
        // Returns true at the first cell that depends on the variable, scanning row by row.
        for (int z = 0; z < getZeilen(); z++) {
            for (int s = 0; s < getSpalten(); s++) {
                if (M[z][s].containsVar(name) == true) {
                    return true;
                }
            }
        }
        return false;
    }
}
