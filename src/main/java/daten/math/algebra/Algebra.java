/*
 * Implements vector and matrix arithmetic over AlgebraElement values, with vectors as plain arrays
 * and matrices as arrays of rows. All arithmetic goes through the element's own mul, plus, neg and
 * inv, so one code path serves any element type that implements them, and the order of factors is
 * kept for non-commutative elements. Products check dimensions and throw RuntimeException on
 * mismatch. gauss solves A·X = B by Gauss–Jordan elimination on copies of both inputs, and
 * invMatrix calls it with an identity matrix built by the first element.
 */
package daten.math.algebra;

public class Algebra
{
    public static AlgebraElement mul(AlgebraElement a1,AlgebraElement a2){
        return a1.mul(a2);
    }
    /**
     * Division multiplies by the inverse on the right, so a1/a2 = a1·inv(a2); the order matters
     * when mul is not commutative.
     */
    public static AlgebraElement div(AlgebraElement a1,AlgebraElement a2){
        return a1.mul(a2.inv());
    }
    public static AlgebraElement add(AlgebraElement a1,AlgebraElement a2){
        return a1.plus(a2);
    }
    /**
     * Subtraction is addition of the negation, so elements only need plus and neg.
     */
    public static AlgebraElement sub(AlgebraElement a1,AlgebraElement a2){
        return a1.plus(a2.neg());
    }

    public static AlgebraElement vectorIn(AlgebraElement[] a,AlgebraElement[] b){
        return null; // noch nicht umgesetzt
    }

    /**
     * nur für die Dimension 3
     *
     * Bedingung => Das Element muss von der gleichen Klasse abstammen
     * Ansonsten ist das Zusammenfassen der Elemente nicht möglich!!
     * @param a
     * @param b
     * @return
     */
    public static AlgebraElement[] vectorEx(AlgebraElement[] a,AlgebraElement[] b){
        // Only length-3 arrays are accepted; any other length throws.
        if(a.length == 3 && b.length==3){
            AlgebraElement[] ret= new AlgebraElement[3];

            // Cross product a×b: for a=(1,0,0), b=(0,1,0) ret[2] = 1·1 − 0·0 = 1 and the other two
            // components are 0, giving (0,0,1).
            ret[0] = sub( a[1].mul(b[2]),a[2].mul(b[1]) );
            ret[1] = sub( a[2].mul(b[0]),a[0].mul(b[2]) );
            ret[2] = sub( a[0].mul(b[1]),a[1].mul(b[0]) );
            return ret;
        }else{
            throw new RuntimeException("Ex Produkt ist nicht definiert !!");
        }

    }

    /**
     * Puts k on the left of every entry (k·M[z][s]); prodMatrixSkalar below puts it on the right,
     * which gives a different result when mul is not commutative.
     */
    public static AlgebraElement[][] prodSkalarMatrix(AlgebraElement k,AlgebraElement[][] M){
        AlgebraElement[][] ret = new AlgebraElement[getZeilen(M)][getSpalten(M)];
        for(int z=0;z<getZeilen(M);z++){
            for(int s=0;s<getSpalten(M);s++){
                ret[z][s] = k.mul(   M[z][s]   );
            }
        }
        return ret;
    }
    public static AlgebraElement[][] prodMatrixSkalar(AlgebraElement[][] M,AlgebraElement k){
        AlgebraElement[][] ret = new AlgebraElement[getZeilen(M)][getSpalten(M)];
        for(int z=0;z<getZeilen(M);z++){
            for(int s=0;s<getSpalten(M);s++){
                ret[z][s] = M[z][s].mul( k );
            }
        }
        return ret;
    }

    /**
     * Liefert das Ergebnis, wenn ein Vector von links an die Matrix rangemultipliziert wird.
     * @param v
     * @param M
     * @return
     */
    public static AlgebraElement[] prodVektorMatrix(AlgebraElement[] v,AlgebraElement[][] M){
        // v needs one entry per row of M; the result has one entry per column, each the sum over z
        // of v[z]·M[z][s].
        if( v.length != getZeilen(M)){
            throw new RuntimeException("Die Dimension passt nicht zusammen!!");
        }
        // Reached only when M has zero rows as well; the same empty array is returned, not a new
        // one.
        if(v.length == 0){
            return v; // leerer Vektor
        }else{
            AlgebraElement[] ret = new AlgebraElement[getSpalten(M)];
            for(int s=0;s<getSpalten(M);s++){
                // Each sum is seeded with the first product instead of a zero element, so no
                // NULL() call is needed; e.g. v=(1,2) and column (3,4) give 1·3 + 2·4 = 11.
                AlgebraElement x = v[0].mul( M[0][s]   );
                for(int z=1;z<getZeilen(M);z++){
                    x = add(x, v[z].mul(   M[z][s] ));
                }
                ret[s] = x;
            }
            return ret;
        }
    }


    /**
     * Liefert das Ergebnis, wenn ein Vektor von rechts an die Matrix rangemultipliziert wird.
     * @param M
     * @param v
     * @return
     */
    public static AlgebraElement[] prodMatrixVector(AlgebraElement[][] M,AlgebraElement[] v){

        // v needs one entry per column; result entry z is the sum over s of M[z][s]·v[s], with the
        // matrix entry on the left.
        if( v.length != getSpalten(M)){
            throw new RuntimeException("Die Dimension passt nicht zusammen!!");
        }
        if(v.length == 0){
            return v; // leerer Vektor
        }else{
            AlgebraElement[] ret = new AlgebraElement[getZeilen(M)];
            for(int z=0;z<getZeilen(M);z++){
                AlgebraElement x = M[z][0].mul( v[0] );
                for(int s=1;s<getSpalten(M);s++){
                    x = add(x, M[z][s].mul(   v[s] ));
                }
                ret[z] = x;
            }
            return ret;
        }
    }

    /**
     * Liefert das Ergebnis einer Matrixmultiplikation
     * @param M
     * @param N
     * @return
     */
    public static AlgebraElement[][] prodMatrixMatrix(AlgebraElement[][] M,AlgebraElement[][] N){
        // Inner dimensions must agree: M is r×n and N is n×c, giving an r×c result.
        if(
                getZeilen(N) != getSpalten(M) )
        {
            throw new RuntimeException("Die Dimension passt nicht zusammen!!");
        }
        // n = 0 is rejected because each sum is seeded with M[z][0]·N[0][s] and so needs at least
        // one term.
        if( getSpalten(M) == 0){
            throw new RuntimeException("Die Dimension 0 ist nicht erlaubt bei einer Matrixmultiplikation!!");
        }
        else{
            AlgebraElement[][] ret = new AlgebraElement[getZeilen(M)][getSpalten(N)];
            for(int z=0;z<getZeilen(M);z++){
                for(int s=0;s<getSpalten(N);s++){
                    AlgebraElement x = M[z][0].mul( N[0][s] );
                    for(int i=1;i<getSpalten(M);i++){
                        x = add(x, M[z][i].mul( N[i][s] ));
                    }
                    ret[z][s] = x;
                }
            }
            return ret;
        }
    }

    /**
     * Erzeugt aus einem Vektor eine Zeilenvektor Matrix
     * @param v
     * @return
     */
    public static AlgebraElement[][] toZeilenVektor(AlgebraElement[] v){

        // Builds a 1×n matrix holding clones rather than the original elements; an element whose
        // clone throws aborts with a RuntimeException.
        AlgebraElement[][] ret = new AlgebraElement[1][v.length];
        for(int s=0;s<v.length;s++){
            try{
                ret[0][s] = v[s].clone();
            }catch(CloneNotSupportedException cnse){
                throw new RuntimeException("Clone wird von "+v[s]+" nicht unterstützt -> Abbruch");
            }
        }
        return ret;
    }

    /**
     * Erzeugt aus einem Vektor eine Spaltenvektor Matrix
     * @param v
     * @return
     */
    public static AlgebraElement[][] toSpaltenVektor(AlgebraElement[] v){

        // Builds an n×1 matrix of clones; the vector form of gauss uses it to turn the right-hand
        // side into a matrix.
        AlgebraElement[][] ret = new AlgebraElement[v.length][1];
        for(int z=0;z<v.length;z++){
            try{
                ret[z][0] = v[z].clone();
            }catch(CloneNotSupportedException cnse){
                throw new RuntimeException("Clone wird von "+v[z]+" nicht unterstützt -> Abbruch");
            }
        }
        return ret;
    }

    /**
     * erzeugt einen neuen Vektor aus Kopien der übergebenen Elemente.
     * @param v
     * @return
     */
    public static AlgebraElement[] newVector(AlgebraElement...v){
        // Varargs allow newVector(a, b, c) as well as passing an array; either way the result
        // holds clones.
        return clone(v);
    }

    public static boolean isQuadratisch(AlgebraElement[][] M){
        if(getZeilen(M) == getSpalten(M)){
            return true;
        }else{
            return false;
        }
    }


    public static boolean isZeilenVector(AlgebraElement[][] M){
        if(getZeilen(M) == 1){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isSpaltenVector(AlgebraElement[][] M){
        if(getSpalten(M) == 1){
            return true;
        }else{
            return false;
        }
    }



    /**
     * Reads the length of the first row, so a matrix with no rows throws
     * ArrayIndexOutOfBoundsException; all rows must have that same length.
     */
    public static int getSpalten(AlgebraElement[][] M){
        return M[0].length;
    }

    public static int getZeilen(AlgebraElement[][] M){
        return M.length;
    }

    public static AlgebraElement[] clone(AlgebraElement[] v){
        AlgebraElement[] ret = new AlgebraElement[v.length];
        for(int i =0;i<v.length;i++){
            try{
                ret[i]=v[i].clone();
            }catch(CloneNotSupportedException cnse){
                throw new RuntimeException("Clone wird von "+v[i]+" nicht unterstützt -> Abbruch");
            }
        }
        return ret;
    }

    public static AlgebraElement[][] clone(AlgebraElement[][] M){
        AlgebraElement[][] ret = new AlgebraElement[getZeilen(M)][getSpalten(M)];
        for(int z=0;z<getZeilen(M);z++){
            for(int s=0;s<getSpalten(M);s++){
                try{
                    ret[z][s] = M[z][s].clone();
                }catch(CloneNotSupportedException cnse){
                    throw new RuntimeException("Clone wird von "+M[z][s]+" nicht unterstützt -> Abbruch");
                }
            }
        }
        return ret;
    }

    /**
     * True only for a square matrix with isEins on every diagonal entry and isNull on every other
     * entry.
     */
    public static boolean isEins(AlgebraElement[][] M){
        if(getZeilen(M) != getSpalten(M)){
            return false;
        }else if(getZeilen(M) < 1 ){
            return false;
        }else{
            for(int z=0;z<getZeilen(M);z++){
                for(int s=0;s<getSpalten(M);s++){
                    if(z==s){
                        if(! M[z][s].isEins() ){
                            return false; // es sind nicht nur eins in der Diagonalen
                        }
                    }else{
                        if(! M[z][s].isNull() ){
                            return false; // ausserhalb der Diagonalen sind nicht nur Nullen
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Returns false at the first entry that fails isNull, true if none does.
     */
    public static boolean isNull(AlgebraElement[][] M){

        for(int z=0;z<getZeilen(M);z++){
            for(int s=0;s<getSpalten(M);s++){
                if(! M[z][s].isNull() ){
                    return false; // nicht alle Elemente sind Null
                }
            }
        }
        return true;
    }

    /**
     * Funktion die den Gauss-Algorithmus durchführt.
     * Die Erweiterungsbasis muss die gleiche Zeilenanzahl, wie die Basis haben.
     * @param Basis
     * @param Erweiterung
     * @return
     */
    public static AlgebraElement[][] gauss(AlgebraElement[][] Basis,AlgebraElement[][] Erweiterung)
    {
        // Works on clones so the caller's matrices stay unchanged; B receives every row operation
        // done on A and ends up holding the solution X of A·X = B.
        AlgebraElement[][] A = clone(Basis);
        AlgebraElement[][] B = clone(Erweiterung);

        if(! isQuadratisch(A)){
            throw new RuntimeException("Gauss nur mit quadratischen Basismatrix verwendbar!");
        }
        if(getZeilen(A) != getZeilen(B) ){
            throw new RuntimeException("Erweiterung der Matrix hat falsche Dimension!");
        }

        int dim = getZeilen(A);
        for (int z = 0; z < dim; z++)
        {

            //dafür sorgen, dass A(z,z) ungleich 0 ist !
            if ( A[z][z].isNull() ) {
                //eine tiefere Zeile suchen, die in Spalte z ungleich 0 ist
                int fz= -1;
                // Looks below row z for the first row with a nonzero entry in column z.
                for (int z2 = z + 1; z2 < dim; z2++) {
                    if ( !A[z2][z].isNull() ) {
                        fz = z2;
                        // Setting z2 to dim ends the search at the first match.
                        z2=dim;
                    }
                }
                if (fz != -1) {
                    //die gefundene Zeile so auf Zeile z addieren, dass A(z,z) = 1 wird -> die erweiterte Matrix ebenso

                    AlgebraElement fakt = A[fz][z].inv();
                    // Adding inv(A[fz][z]) times row fz makes A[z][z] = 0 + inv(a)·a, i.e. one,
                    // without swapping rows; columns left of z are already zero in both rows, so
                    // the loop starts at z.
                    for( int s=z;s<getSpalten(A);s++){
                        A[z][s] = A[z][s].plus( fakt.mul( A[fz][s] ));
                    }
                    for( int s=0;s<getSpalten(B);s++){
                        B[z][s] = B[z][s].plus( fakt.mul( B[fz][s] ));
                    }

                } else {
                    // No row at or below z has a nonzero entry in column z, so no pivot exists and
                    // the matrix is singular.
                    throw new RuntimeException("singuläre Matrix - Gauss ist nicht anwendbar!");
                }
            }else{
                //A(z,z) auf 1 normieren !
                AlgebraElement fakt = A[z][z].inv();
                // Left-multiplies row z by the pivot's inverse so A[z][z] becomes one; e.g. pivot
                // 2 and row (2,4) become (1,2).
                for( int s=z;s<getSpalten(A);s++){
                    A[z][s] = fakt.mul( A[z][s] );
                }
                for( int s=0;s<getSpalten(B);s++){
                    B[z][s] = fakt.mul( B[z][s] );
                }
            }

            // alle Elemente unterhalb von A(z,z) zu Null machen
            for (int z2 = z + 1; z2 < dim; z2++) {
                if ( !A[z2][z].isNull() ) {
                    // Since A[z][z] is one at this point, subtracting fakt times row z clears the
                    // entry, e.g. an entry 3 under pivot 1 gives 3 − 3·1 = 0.
                    AlgebraElement fakt = A[z2][z];
                    for( int s=z;s<getSpalten(A);s++){
                        A[z2][s] = sub(   A[z2][s] , fakt.mul( A[z][s] )   );
                    }

                    for( int s=0;s<getSpalten(B);s++){
                        B[z2][s] = sub(   B[z2][s] , fakt.mul( B[z][s] )   );
                    }
                }
            }
        }

        // nun wurde von vorne aus alles stimmig angeordnet. Es bleibt nur noch uebrig von hinten
        // auszurechnen
        for(int z=dim-1;z>=0;z--){
            // Back substitution: for each pivot from the bottom up, clears the entries above it in
            // column z, so A becomes the identity and B the solution.
            for(int z2=z-1;z2>=0;z2--){ // Zeilen
                AlgebraElement fakt = A[z2][z];
                for( int s=z;s<getSpalten(A);s++){  // erst ab z, denn links ist nur 0
                    A[z2][s] = sub(   A[z2][s] , fakt.mul( A[z][s] )   );
                }

                for( int s=0;s<getSpalten(B);s++){
                    B[z2][s] = sub(   B[z2][s] , fakt.mul( B[z][s] )   );
                }
            }
        }
        return B; // nun enthält B das Ergebnis
    }


    public static AlgebraElement[][] invMatrix(AlgebraElement[][] M){
        if(! isQuadratisch(M) || getZeilen(M) <= 0 ){
            throw new RuntimeException("Matrix kann nicht invertiert werden, da sie nicht quadratisch ist!!");
        }else{
            return gauss(M, M[0][0].newEinheitsMatrix(M.length) ) ;
        }
    }

    /**
     * A vector right-hand side becomes an n×1 column, so the result is an n×1 matrix rather than a
     * plain array.
     */
    public static AlgebraElement[][] gauss(AlgebraElement[][] Basis,AlgebraElement[] Erweiterung){
        return gauss(Basis, toSpaltenVektor(Erweiterung));
    }

}
