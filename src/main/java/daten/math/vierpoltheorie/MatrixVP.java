/*
 * Immutable 2×2 matrix of BruchRat entries, all in the variable s, used as one matrix form of a
 * two-port. Each operation builds a new MatrixVP and leaves its operands untouched. The
 * double-taking constructors wrap each number as a constant BruchRat in s and delegate to the
 * checking constructor, so every instance passes the null and variable checks. inv relies on
 * determinante, and div relies on inv.
 */
package daten.math.vierpoltheorie;

import daten.math.complex.BruchRat;

public class MatrixVP{
	public final static String var = "s";
	public final BruchRat m11,m12,m21,m22;
	public static MatrixVP NULL = new MatrixVP(0.0,0.0,0.0,0.0);
	public static MatrixVP EINS = new MatrixVP(1.0,0.0,0.0,1.0);
	public MatrixVP(BruchRat m11, BruchRat m12, BruchRat m21, BruchRat m22){
		if(m11==null || m12==null|| m21==null|| m22==null)throw new RuntimeException("Vierpolmatrix darf nicht mit einem Null-Wert gesetzt werden!!");
		// Products of entries in different variables would be meaningless, so any entry whose
		// variable is not s is rejected here.
		if(!m11.getVar().equals(var) || !m12.getVar().equals(var) ||!m21.getVar().equals(var) ||!m22.getVar().equals(var))throw new RuntimeException("Polynome müssen in s sein für die Vierpoltheorie!!");
		this.m11 = m11;
		this.m12 = m12;
		this.m21 = m21;
		this.m22 = m22;
	}
	public MatrixVP(double m11, double m12, double m21, double m22){
		this(new BruchRat(var,m11),new BruchRat(var,m12),new BruchRat(var,m21),new BruchRat(var,m22));
	}
	public MatrixVP(BruchRat m11, double m12, double m21, double m22){
		this(m11,new BruchRat(var,m12),new BruchRat(var,m21),new BruchRat(var,m22));
	}
	public MatrixVP(double m11, BruchRat m12, double m21, double m22){
		this(new BruchRat(var,m11),m12,new BruchRat(var,m21),new BruchRat(var,m22));
	}
	public MatrixVP(double m11, double m12, BruchRat m21, double m22){
		this(new BruchRat(var,m11),new BruchRat(var,m12),m21,new BruchRat(var,m22));
	}
	public MatrixVP(double m11, double m12, double m21, BruchRat m22){
		this(new BruchRat(var,m11),new BruchRat(var,m12),new BruchRat(var,m21),m22);
	}
	/**
	 * Only the first two rows and columns are read; an array smaller than 2×2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public MatrixVP(BruchRat[][] M){
		this(M[0][0],M[0][1],M[1][0],M[1][1]);
	}
	public MatrixVP add(MatrixVP M){
			return new MatrixVP(this.m11.add(M.m11), this.m12.add(M.m12),
				  				this.m21.add(M.m21), this.m22.add(M.m22));
		}
	public MatrixVP neg(){
		return new MatrixVP(this.m11.neg(), this.m12.neg(),
						    this.m21.neg(), this.m22.neg());
	}
	public MatrixVP sub(MatrixVP M){
			return add(M.neg());
		}
	public MatrixVP mul(MatrixVP M){
		// Row-by-column product, which is not commutative: entry 11 is m11·M.m11 + m12·M.m21.
		return new MatrixVP(this.m11.mul(M.m11).add(this.m12.mul(M.m21)), this.m11.mul(M.m12).add(this.m12.mul(M.m22)),
				            this.m21.mul(M.m11).add(this.m22.mul(M.m21)), this.m21.mul(M.m12).add(this.m22.mul(M.m22)));
	}
	public MatrixVP div(MatrixVP M){
		return this.mul(M.inv());
	}
	public BruchRat determinante(){
		return this.m11.mul(this.m22).sub(this.m12.mul(this.m21)).kuerzen();
	}
	/**
	 * Adjugate times the inverse determinant: [[2,0],[0,4]] has det 8, giving [[4/8,0],[0,2/8]] =
	 * [[0.5,0],[0,0.25]].
	 */
	public MatrixVP inv(){
		BruchRat det = this.determinante().inv();
	    return new MatrixVP(this.m22.mul(det),       this.m12.neg().mul(det),
	    					this.m21.neg().mul(det), this.m11.mul(det));
	}
	public MatrixVP Kuerzen(){
		return new MatrixVP(this.m11.kuerzen(), this.m12.kuerzen(),
		  	 			    this.m21.kuerzen(), this.m22.kuerzen());
	}
	public String toString(){
		return new StringBuilder().append("[[").append(this.m11).append(",").append(this.m12)
								  .append("][").append(this.m21).append(",").append(this.m22).append("]]").toString();
	}
}
