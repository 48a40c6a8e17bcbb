/*
 * Static linear-algebra helpers on arrays of CalcErgebnis values: dot and 3-element cross
 * products, scalar, vector and matrix products and sums, tolerant element-wise comparison of
 * CalcVector and CalcMatrix, deep copies, shape tests, and Gauss-Jordan elimination used for
 * solving and inversion. Every arithmetic step goes through the elements' own mul, plus, sub and
 * inv, each handed the same CalcParams, so the element type decides how numbers combine. Matrices
 * are row-major CalcErgebnis[][] whose column count is read from row 0, so the matrix helpers need
 * at least one row. gauss works on clones, so its input arrays are not written.
 */
package daten.math.calculate;

import daten.math.calculate.params.CalcParams;

public class CalcErgebnisAlgebra {

	/**
	 * erzeugt einen Vektor mit den Elementen v
	 * @param v Elemente
	 * @return Ergebnis
	 */
	public static CalcErgebnis newVektor(CalcErgebnis... v) {
		return new CalcVector(v);
	}

	/**
	 * erzeugt eine Matrix mit den Elementen M
	 * @param M Matrix
	 * @return Ergebnis als Matrix
	 */
	public static CalcErgebnis newMatrix(CalcErgebnis[][] M) {
		return new CalcMatrix(M);
	}


	/**
	 * Dot product: the sum is seeded with a[0]*b[0] rather than a zero element, so two empty
	 * arrays fail on index 0, and different lengths throw. Example: (1,2)·(3,4) = 3 + 8 = 11.
	 */
	public static CalcErgebnis mul(CalcParams cp, CalcErgebnis[] a, CalcErgebnis[] b) {
		if (a.length==b.length) {
			CalcErgebnis ret = a[0].mul(cp, b[0]);
			for (int i=1;i<a.length;i++) {
				ret=ret.plus(cp, a[i].mul(cp, b[i]));
			}
			return ret;
		} else throw new RuntimeException("Vektor-Produkt ist nicht definiert für Vektoren verschiedener Länge !!");
	}
	
	public static CalcErgebnis[] vectorEx(CalcParams cp, CalcErgebnis[] a, CalcErgebnis[] b) {
		
		// Cross product, defined only for two 3-element arrays: component i is a[j]*b[k] -
		// a[k]*b[j] for the cyclic order (i,j,k). Example: (1,0,0) x (0,1,0) gives ret[2] = 1*1 -
		// 0*0 = 1 and zeros elsewhere, so (0,0,1).
		if ((a.length==3)&&(b.length==3)) {
			CalcErgebnis[] ret = new CalcErgebnis[3];

			ret[0] = ((a[1].mul(cp, b[2])).sub(cp, (a[2].mul(cp, b[1]))));
			ret[1] = ((a[2].mul(cp, b[0])).sub(cp, (a[0].mul(cp, b[2]))));
			ret[2] = ((a[0].mul(cp, b[1])).sub(cp, (a[1].mul(cp, b[0]))));
			return ret;
		} else throw new RuntimeException("Ex Produkt ist nicht definiert !!");
	}

	/**
	 * Scales each element with k as the left operand of mul; the next overload keeps k on the
	 * right, so both operand orders stay available.
	 */
	public static CalcErgebnis[] mul(CalcParams cp, CalcErgebnis k, CalcErgebnis[] v) {
		CalcErgebnis[] ret=new CalcErgebnis[v.length];
		for (int z=0; z<v.length; z++) {
			ret[z]=k.mul(cp, v[z]);
		}
		return ret;
	}

	public static CalcErgebnis[] mul(CalcParams cp, CalcErgebnis[] v, CalcErgebnis k) {
		CalcErgebnis[] ret=new CalcErgebnis[v.length];
		for (int z=0; z<v.length; z++) {
			ret[z]=v[z].mul(cp, k);
		}
		return ret;
	}

	/**
	 * The result shape is taken from getZeilen and getSpalten, so M needs at least one row.
	 */
	public static CalcErgebnis[][] mul(CalcParams cp, CalcErgebnis k, CalcErgebnis[][] M) {
		CalcErgebnis[][] ret=new CalcErgebnis[getZeilen(M)][getSpalten(M)];
		for (int z=0; z<getZeilen(M); z++) {
			for (int s=0; s<getSpalten(M); s++) {
				ret[z][s]=k.mul(cp, M[z][s]);
			}
		}
		return ret;
	}

	public static CalcErgebnis[][] mul(CalcParams cp, CalcErgebnis[][] M, CalcErgebnis k) {
		CalcErgebnis[][] ret=new CalcErgebnis[getZeilen(M)][getSpalten(M)];
		for (int z=0; z<getZeilen(M); z++) {
			for (int s=0; s<getSpalten(M); s++) {
				ret[z][s]=M[z][s].mul(cp, k);
			}
		}
		return ret;
	}

	/**
	 * Row vector times matrix: ret[s] is the sum over z of v[z]*M[z][s], so the result has as many
	 * entries as M has columns. Example: v=(1,2), M=[[1,0],[3,1]] gives (1+6, 0+2) = (7,2). An
	 * empty v is returned as the same array.
	 */
	public static CalcErgebnis[] mul(CalcParams cp, CalcErgebnis[] v, CalcErgebnis[][] M) {
		if (v.length!=CalcErgebnisAlgebra.getZeilen(M)) throw new RuntimeException("Die Dimension passt nicht zusammen!!");
		if (v.length==0) return v;

		CalcErgebnis[] ret=new CalcErgebnis[CalcErgebnisAlgebra.getSpalten(M)];
		for (int s=0; s<CalcErgebnisAlgebra.getSpalten(M); s++) {
			CalcErgebnis x = v[0].mul(cp, M[0][s]);
			for (int z=1; z<CalcErgebnisAlgebra.getZeilen(M); z++) {
				x = x.plus(cp, v[z].mul(cp, M[z][s]));
			}
			ret[s]=x;
		}
		return ret;
	}

	/**
	 * Matrix times column vector: ret[z] is the sum over s of M[z][s]*v[s]. Example:
	 * M=[[1,2],[3,4]], v=(1,1) gives (3,7). getSpalten reads M[0], so a matrix without rows throws
	 * before the length check can pass.
	 */
	public static CalcErgebnis[] mul(CalcParams cp, CalcErgebnis[][] M, CalcErgebnis[] v) {
		if (v.length!=CalcErgebnisAlgebra.getSpalten(M)) throw new RuntimeException("Die Dimension passt nicht zusammen!!");
		if (v.length==0) return v;
		CalcErgebnis[] ret=new CalcErgebnis[CalcErgebnisAlgebra.getZeilen(M)];
		for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++) {
			CalcErgebnis x = M[z][0].mul(cp, v[0]);
			for (int s=1; s<CalcErgebnisAlgebra.getSpalten(M); s++) {
				x = x.plus(cp, M[z][s].mul(cp, v[s]));
			}
			ret[z]=x;
		}
		return ret;
	}

	/**
	 * Matrix product: the inner dimension, columns of M and rows of N, must match and be at least
	 * one, because each entry's sum is seeded with M[z][0]*N[0][s]. Example: a 1x2 times a 2x1
	 * matrix gives a 1x1 matrix.
	 */
	public static CalcErgebnis[][] mul(CalcParams cp, CalcErgebnis[][] M, CalcErgebnis[][] N) {
		if (CalcErgebnisAlgebra.getZeilen(N)!=CalcErgebnisAlgebra.getSpalten(M)) throw new RuntimeException("Die Dimension passt nicht zusammen!!");
		if (CalcErgebnisAlgebra.getSpalten(M)==0) throw new RuntimeException("Die Dimension 0 ist nicht erlaubt bei einer Matrixmultiplikation!!");
		CalcErgebnis[][] ret = new CalcErgebnis[CalcErgebnisAlgebra.getZeilen(M)][CalcErgebnisAlgebra.getSpalten(N)];
		for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++)
			for (int s=0; s<CalcErgebnisAlgebra.getSpalten(N); s++) {
				CalcErgebnis x = M[z][0].mul(cp, N[0][s]);
				for (int i=1; i<CalcErgebnisAlgebra.getSpalten(M); i++) {
					x = x.plus(cp, M[z][i].mul(cp, N[i][s]));
				}
				ret[z][s] = x;
			}
		return ret;
	}

	/**
	 * Adds x to each element; the vector element stays the left operand of plus here and in the
	 * next overload.
	 */
	public static CalcErgebnis[] add(CalcParams cp, CalcErgebnis x, CalcErgebnis[] v) {
		CalcErgebnis[] ret = new CalcErgebnis[v.length];
		for (int z=0; z<v.length; z++) {
			ret[z] = v[z].plus(cp, x);
		}
		return ret;
	}

	public static CalcErgebnis[] add(CalcParams cp, CalcErgebnis[] v, CalcErgebnis x) {
		CalcErgebnis[] ret = new CalcErgebnis[v.length];
		for (int z=0; z<v.length; z++) {
			ret[z] = v[z].plus(cp, x);
		}
		return ret;
	}

	/**
	 * Adds x to each matrix entry with x as the left operand.
	 */
	public static CalcErgebnis[][] add(CalcParams cp, CalcErgebnis x, CalcErgebnis[][] M) {
		CalcErgebnis[][] ret = new CalcErgebnis[CalcErgebnisAlgebra.getZeilen(M)][CalcErgebnisAlgebra.getSpalten(M)];
		for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++) {
			for (int s=0; s<CalcErgebnisAlgebra.getSpalten(M); s++) {
				ret[z][s] = x.plus(cp, M[z][s]);
			}
		}
		return ret;
	}

	/**
	 * v is paired with M as a row if M has one row of matching width, otherwise as a column if M
	 * has one column of matching height; a 1x1 M with a 1-element v takes the row branch. Example:
	 * v=(1,2) with a 1x2 M gives a 1x2 sum.
	 */
	public static CalcErgebnis[][] add(CalcParams cp, CalcErgebnis[] v, CalcErgebnis[][] M) {
		if ((CalcErgebnisAlgebra.getZeilen(M)==1)&&(CalcErgebnisAlgebra.getSpalten(M)==v.length)) {
			CalcErgebnis[][] ret = new CalcErgebnis[1][CalcErgebnisAlgebra.getSpalten(M)];
			for (int s=0; s<CalcErgebnisAlgebra.getSpalten(M); s++) {
				ret[0][s] = v[s].plus(cp, M[0][s]);
			}
			return ret;
		} else if ((CalcErgebnisAlgebra.getSpalten(M)==1)&&(CalcErgebnisAlgebra.getZeilen(M)==v.length)) {
			CalcErgebnis[][] ret = new CalcErgebnis[CalcErgebnisAlgebra.getZeilen(M)][1];
			for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++) {
				ret[z][0] = v[z].plus(cp, M[z][0]);
			}
			return ret;
		} else throw new RuntimeException("Die Dimension passt nicht zusammen!!");
	}

	/**
	 * Element-wise sum; lengths must be equal.
	 */
	public static CalcErgebnis[] add(CalcParams cp, CalcErgebnis[] v, CalcErgebnis[] w) {
		if (v.length!=w.length) throw new RuntimeException("Die Dimension passt nicht zusammen!!");
		CalcErgebnis[] ret = new CalcErgebnis[v.length];
		for (int z=0; z<v.length; z++) {
			ret[z] = v[z].plus(cp, w[z]);
		}
		return ret;
	}

	public static CalcErgebnis[][] add(CalcParams cp, CalcErgebnis[][] M, CalcErgebnis x) {
		CalcErgebnis[][] ret = new CalcErgebnis[CalcErgebnisAlgebra.getZeilen(M)][CalcErgebnisAlgebra.getSpalten(M)];
		for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++) {
			for (int s=0; s<CalcErgebnisAlgebra.getSpalten(M); s++) {
				ret[z][s] = M[z][s].plus(cp, x);
			}
		}
		return ret;
	}

	/**
	 * Same row-or-column pairing as the overload above, with M as the left operand of plus.
	 */
	public static CalcErgebnis[][] add(CalcParams cp, CalcErgebnis[][] M, CalcErgebnis[] v) {
		if ((CalcErgebnisAlgebra.getZeilen(M)==1)&&(CalcErgebnisAlgebra.getSpalten(M)==v.length)) {
			CalcErgebnis[][] ret = new CalcErgebnis[1][CalcErgebnisAlgebra.getSpalten(M)];
			for (int s=0; s<CalcErgebnisAlgebra.getSpalten(M); s++) {
				ret[0][s] = M[0][s].plus(cp, v[s]);
			}
			return ret;
		} else if ((CalcErgebnisAlgebra.getSpalten(M)==1)&&(CalcErgebnisAlgebra.getZeilen(M)==v.length)) {
			CalcErgebnis[][] ret = new CalcErgebnis[CalcErgebnisAlgebra.getZeilen(M)][1];
			for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++) {
				ret[z][0] = M[z][0].plus(cp, v[z]);
			}
			return ret;
		} else throw new RuntimeException("Die Dimension passt nicht zusammen!!");
	}

	/**
	 * Entry-wise sum; both matrices must have the same rows and columns.
	 */
	public static CalcErgebnis[][] add(CalcParams cp, CalcErgebnis[][] M, CalcErgebnis[][] N) {
		if ((CalcErgebnisAlgebra.getZeilen(M)==CalcErgebnisAlgebra.getZeilen(N))&&(CalcErgebnisAlgebra.getSpalten(M)==CalcErgebnisAlgebra.getSpalten(N))) {
			CalcErgebnis[][] ret = new CalcErgebnis[CalcErgebnisAlgebra.getZeilen(M)][CalcErgebnisAlgebra.getSpalten(M)];
			for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++) {
				for (int s=0; s<CalcErgebnisAlgebra.getSpalten(M); s++) {
					ret[z][s] = M[z][s].plus(cp, N[z][s]);
				}
			}
			return ret;
		} else throw new RuntimeException("Die Dimension passt nicht zusammen!!");
	}

	/**
	 * Compares element by element: a different dimension or the first NotEqual or Error element
	 * ends the loop with that result. EinheitenErr is only remembered and the loop goes on, so a
	 * later NotEqual still wins. Example: results [EinheitenErr, Equal] give EinheitenErr, but
	 * [EinheitenErr, NotEqual] give NotEqual.
	 */
	public static CalcBewertung.EQUAL_WITH_EH equals(CalcVector w1, CalcVector w2, CalcToleranz toleranz) {
		CalcBewertung.EQUAL_WITH_EH ret = CalcBewertung.EQUAL_WITH_EH.Equal;
		if (w1.getDimension()!=w2.getDimension()) return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		for (int i=0; i<w1.getDimension(); i++) {
			CalcErgebnis x1=w1.get(i);
			CalcErgebnis x2=w2.get(i);
			CalcBewertung.EQUAL_WITH_EH erg=x1.equals(x2, toleranz);
			switch (erg) {
			case NotEqual:
				return CalcBewertung.EQUAL_WITH_EH.NotEqual;
			case EinheitenErr: ret=CalcBewertung.EQUAL_WITH_EH.EinheitenErr;break;
			case Error:
				return CalcBewertung.EQUAL_WITH_EH.Error;
			default:
				break;
			}
		}
		return ret;
	}

	/**
	 * Same rule as the vector version, after checking that rows and columns both match; entries
	 * are visited row by row.
	 */
	public static CalcBewertung.EQUAL_WITH_EH equals(CalcMatrix w1, CalcMatrix w2, CalcToleranz toleranz) {
		CalcBewertung.EQUAL_WITH_EH ret = CalcBewertung.EQUAL_WITH_EH.Equal;
		if ((w1.getSpalten()!=w2.getSpalten())||(w1.getZeilen()!=w2.getZeilen())) return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		for (int z=0; z<w1.getZeilen(); z++) {
			for (int s=0; s<w1.getSpalten(); s++) {
				CalcErgebnis x1=w1.get(z,s);
				CalcErgebnis x2=w2.get(z,s);
				CalcBewertung.EQUAL_WITH_EH erg=x1.equals(x2, toleranz);
				switch (erg) {
				case NotEqual:
					return CalcBewertung.EQUAL_WITH_EH.NotEqual;
				case EinheitenErr: ret=CalcBewertung.EQUAL_WITH_EH.EinheitenErr;break;
				case Error:
					return CalcBewertung.EQUAL_WITH_EH.Error;
				default:
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Builds a 1xn matrix of clones of v's elements; a CloneNotSupportedException becomes a
	 * RuntimeException naming the element.
	 */
	public static CalcErgebnis[][] toZeilenVektor(CalcErgebnis[] v) {
		CalcErgebnis[][] ret = new CalcErgebnis[1][v.length];
		for (int s=0; s<v.length; s++) {
			try {
				ret[0][s] = v[s].clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("Clone wird von "+v[s]+" nicht unterstützt -> Abbruch");
			}
		}
		return ret;
	}

	/**
	 * Builds an nx1 matrix of clones, the form that gauss takes for a single right-hand side.
	 */
	public static CalcErgebnis[][] toSpaltenVektor(CalcErgebnis[] v) {
		CalcErgebnis[][] ret = new CalcErgebnis[v.length][1];
		for (int z=0; z<v.length; z++) {
			try {
				ret[z][0] = v[z].clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("Clone wird von "+v[z]+" nicht unterstützt -> Abbruch");
			}
		}
		return ret;
	}

	/**
	 * Compares row and column counts; for a matrix without rows getSpalten throws.
	 */
	public static boolean isQuadratisch(CalcErgebnis[][] M) {
		if (CalcErgebnisAlgebra.getZeilen(M)==CalcErgebnisAlgebra.getSpalten(M)) return true;
		else return false;
	}

	public static boolean isZeilenVector(CalcErgebnis[][] M) {
		if (CalcErgebnisAlgebra.getZeilen(M)==1) return true;
		else return false;
	}

	public static boolean isSpaltenVector(CalcErgebnis[][] M) {
		if (CalcErgebnisAlgebra.getSpalten(M)==1) return true;
		else return false;
	}

	/**
	 * True only for a square matrix whose diagonal entries report isEins and whose other entries
	 * report isNull.
	 */
	public static boolean isEins(CalcErgebnis[][] M) {
		if (CalcErgebnisAlgebra.getZeilen(M)!=CalcErgebnisAlgebra.getSpalten(M)) return false;
		if (CalcErgebnisAlgebra.getZeilen(M)<1) return false;
		for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++) 
			for (int s=0; s<CalcErgebnisAlgebra.getSpalten(M); s++) {
				if (z==s) {
					// Diagonale
					if (!M[z][s].isEins()) return false;
				} else {
					// Außendiagonale
					if (!M[z][s].isNull()) return false;
				}
			}
		return true;
	}

	/**
	 * True when each entry reports isNull; it stops at the first entry that does not.
	 */
	public static boolean isNull(CalcErgebnis[][] M) {
		for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++) 
			for (int s=0; s<CalcErgebnisAlgebra.getSpalten(M); s++) {
				if (!M[z][s].isNull()) return false;
			}
		return true;
	}

	/**
	 * Reads the length of row 0 only, so it assumes all rows are equally long, and a matrix
	 * without rows throws ArrayIndexOutOfBoundsException.
	 */
	public static int getSpalten(CalcErgebnis[][] M) {
		return M[0].length;
	}

	public static int getZeilen(CalcErgebnis[][] M) {
		return M.length;
	}

	/**
	 * Element-wise clone into a new array, with the same exception wrapping as toZeilenVektor.
	 */
	public static CalcErgebnis[] clone(CalcErgebnis[] v) {
		CalcErgebnis[] ret = new CalcErgebnis[v.length];
		for (int i=0; i<v.length; i++) {
			try {
				ret[i] = v[i].clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("Clone wird von "+v[i]+" nicht unterstützt -> Abbruch");
			}
		}
		return ret;
	}

	/**
	 * Clones each entry into a new matrix sized from getZeilen and getSpalten.
	 */
	public static CalcErgebnis[][] clone(CalcErgebnis[][] M) {
		CalcErgebnis[][] ret = new CalcErgebnis[CalcErgebnisAlgebra.getZeilen(M)][CalcErgebnisAlgebra.getSpalten(M)];
		for (int z=0; z<CalcErgebnisAlgebra.getZeilen(M); z++)
			for (int s=0; s<CalcErgebnisAlgebra.getSpalten(M);s++) {
				try {
					ret[z][s] = M[z][s].clone();
				} catch (CloneNotSupportedException e) {
					throw new RuntimeException("Clone wird von "+M[z][s]+" nicht unterstützt -> Abbruch");
				}
			}
		return ret;
	}

	/**
	 * Gauss-Jordan elimination on copies: returns inverse(Basis) * Erweiterung. Example:
	 * Basis=[[0,1],[2,0]], Erweiterung=identity. Row 0 has a null pivot, so row 1 times 1/2 is
	 * added: row 0 becomes [1,1] and B row 0 becomes [1,0.5]. Row 1 minus 2*row 0 gives [0,-2] and
	 * B [-2,0]; scaling by -1/2 gives [0,1] and B [1,0]. The backward pass subtracts row 1 from
	 * row 0, giving B=[[0,0.5],[1,0]].
	 */
	public static CalcErgebnis[][] gauss(CalcParams cp, CalcErgebnis[][] Basis, CalcErgebnis[][] Erweiterung) {
		CalcErgebnis[][] A = clone(Basis);
		CalcErgebnis[][] B = clone(Erweiterung);

		if (!isQuadratisch(A)) throw new RuntimeException("Gauss nur mit quadratischen Basismatrix verwendbar!");
		if (CalcErgebnisAlgebra.getZeilen(A)!=CalcErgebnisAlgebra.getZeilen(B)) throw new RuntimeException("Erweiterung der Matrix hat falsche Dimension!");

		int dim = CalcErgebnisAlgebra.getZeilen(A);
		// Matrix in Stufenform bringen
		for (int z=0; z<dim; z++) {
			if (A[z][z].isNull()) {
				int fz=-1;
				// Setting z1 to dim ends the search at the first row below that has a non-null
				// entry in column z.
				for (int z1=z+1; z1<dim; z1++) if (!A[z1][z].isNull()) { fz=z1; z1=dim; }
				if (fz==-1) throw new RuntimeException("singuläre Matrix - Gauss ist nicht anwendbar!");

				// Instead of swapping rows, row fz scaled by the inverse of its entry is added to
				// row z, so the pivot becomes exactly one.
				CalcErgebnis fakt = A[fz][z].inv(cp);
				// aufaddieren
				for (int s=z; s<CalcErgebnisAlgebra.getSpalten(A); s++) A[z][s] = A[z][s].plus(cp, A[fz][s].mul(cp, fakt));
				for (int s=0; s<CalcErgebnisAlgebra.getSpalten(B); s++) B[z][s] = B[z][s].plus(cp, B[fz][s].mul(cp, fakt));
			} else {
				// A non-null pivot is made one by multiplying the whole row by its inverse;
				// columns left of z are already zero, so s starts at z.
				CalcErgebnis fakt = A[z][z].inv(cp);
				for (int s=z; s<CalcErgebnisAlgebra.getSpalten(A); s++) A[z][s] = A[z][s].mul(cp, fakt);
				for (int s=0; s<CalcErgebnisAlgebra.getSpalten(B); s++) B[z][s] = B[z][s].mul(cp, fakt);
			}
			// Clears column z below the unit pivot by subtracting row z times each entry there,
			// mirroring every step in B.
			for (int z1=z+1; z1<dim; z1++) {
				if (!A[z1][z].isNull()) {
					CalcErgebnis fakt = A[z1][z];
					for (int s=z; s<CalcErgebnisAlgebra.getSpalten(A); s++) A[z1][s] = A[z1][s].sub(cp, A[z][s].mul(cp, fakt));
					for (int s=0; s<CalcErgebnisAlgebra.getSpalten(B); s++) B[z1][s] = B[z1][s].sub(cp, B[z][s].mul(cp, fakt));
				}
			}
		}
		// Ab hier ist A in obere Dreiecksmatrix umgewandelt.
		for (int z=dim-1; z>=0; z--) {
			// Backward pass: every pivot is now one, so subtracting row z times A[z1][z] clears
			// column z in each row above, again applied to B as well.
			for (int z1=z-1; z1>=0; z1--) {
				CalcErgebnis fakt = A[z1][z];
				for (int s=z; s<CalcErgebnisAlgebra.getSpalten(A); s++) A[z1][s] = A[z1][s].sub(cp, A[z][s].mul(cp, fakt));
				for (int s=0; s<CalcErgebnisAlgebra.getSpalten(B); s++) B[z1][s] = B[z1][s].sub(cp, B[z][s].mul(cp, fakt));
			}
		}
		// Ab hier ist A -> Eins
		return B;
	}

	/**
	 * Inverts a square matrix with at least one row by solving against the identity of the same
	 * size; a singular matrix makes gauss throw.
	 */
	public static CalcErgebnis[][] invMatrix(CalcParams cp, CalcErgebnis[][] M) {
		if (!isQuadratisch(M) || getZeilen(M)<=0) { throw new RuntimeException("Matrix kann nicht invertiert werden, da sie nicht quadratisch ist!!"); }
		return gauss(cp, M, CalcMatrix.getEinheitsmatrix(M.length).getMatrix());
	}

	/**
	 * Solves a linear system for one right-hand side; the result is an nx1 matrix. Example:
	 * Basis=[[2,0],[0,4]] with (2,8) gives [[1],[2]].
	 */
	public static CalcErgebnis[][] gauss(CalcParams cp, CalcErgebnis[][] Basis, CalcErgebnis[] Erweiterung) {
		return gauss(cp, Basis, CalcErgebnisAlgebra.toSpaltenVektor(Erweiterung));
	}
}
