/*
 * Models a linear two-port whose behaviour is given by one of six 2×2 matrix forms (A, B, Z, Y, H,
 * G) and derives the others on demand. The constructor stores the supplied form through set. Each
 * getX returns its cached matrix if present, else the inverse of its partner form, else a closed
 * formula from another known form, and caches that result through set for later calls and
 * toString. Static factories build common elements and combine two-ports by adding or multiplying
 * the matching form. The remaining methods read impedances and transfer ratios from the A matrix.
 */
package daten.math.vierpoltheorie;

import daten.math.complex.BruchRat;
import daten.math.complex.Polynom;

public class Vierpol{
	public static enum MATRIX{A,B,H,G,Z,Y};
	private MatrixVP A,B,Z,Y,H,G; 	// Matrizen des Vierpols in den verschiedenen Darstellungen
	/**
	 * Each flag is set when set stores the matching field; the getters test the flag, not the
	 * field for null.
	 */
	private boolean isA=false,isB=false,isZ=false,isY=false,isH=false,isG=false; // welche Matrizen bereits bekannt sind
	public final String name;		// Name für Output (welcher Vierpol wird gerade betrachtet)
	public Vierpol(String name,MATRIX typ,MatrixVP M){
		this.set(typ, M);
		this.name = name;
	}
	public Vierpol(String name,MATRIX typ,BruchRat m11, BruchRat m12,
														  BruchRat m21,BruchRat m22){
		this(name,typ,new MatrixVP(m11,m12,m21,m22));
	}
	/**
	 * Returns M so that a getter can cache and return a converted matrix in one expression; an
	 * earlier matrix of the same kind is overwritten.
	 */
	private MatrixVP set(MATRIX typ, MatrixVP M){ // eine übergebene Matrix übernehmen
		switch(typ){
		case A: this.A = M;this.isA = true;break;					// je nach Matrix-Art interne Variablen setzen
		case B: this.B = M;this.isB = true;break;
		case H: this.H = M;this.isH = true;break;
		case G: this.G = M;this.isG = true;break;
		case Z: this.Z = M;this.isZ = true;break;
		case Y: this.Y = M;this.isY = true;break;
		}
		return M;
	}
	public static Vierpol newMatrix(String name,MATRIX typ,BruchRat m11, BruchRat m12,
																		  BruchRat m21,BruchRat m22){
		return new Vierpol(name,typ,m11,m12,m21,m22);
	}
	/**
	 * Known forms are tried in the fixed order A, B, Z, Y, H, G, so the first one present decides
	 * which formula runs; apart from the B case, each formula divides by the source's m21, e.g.
	 * from Z: A = [[Z11/Z21, det Z/Z21],[1/Z21, Z22/Z21]].
	 */
	public MatrixVP getA(){				// Kettenmatrix berechnen und zurückliefern
		if(isA)return A;
		else 	if(isB)return set(MATRIX.A,B.inv());
		else 	if(isZ)return set(MATRIX.A,new MatrixVP(Z.m11.div(Z.m21),Z.determinante().div(Z.m21),
														Z.m21.inv(),Z.m22.div(Z.m21)));
		else 	if(isY)return set(MATRIX.A,new MatrixVP(Y.m22.div(Y.m21).neg(),Y.m21.inv().neg(),
														Y.determinante().div(Y.m21).neg(),Y.m11.div(Y.m21).neg()));
		else 	if(isH)return set(MATRIX.A,new MatrixVP(H.determinante().div(H.m21).neg(),H.m11.div(H.m21).neg(),
													    H.m22.div(H.m21).neg(),H.m21.inv().neg()));
		else 	if(isG)return set(MATRIX.A,new MatrixVP(G.m21.inv(),G.m22.div(G.m21),
														G.m11.div(G.m21),G.determinante().div(G.m21)));
		throw new RuntimeException("Kettenmatrix kann nicht berechnet werden!!");
	}
	/**
	 * Counterpart of getA: B is A's inverse when A is known, otherwise each formula divides by the
	 * source's m12 entry.
	 */
	public MatrixVP getB(){		// inverse Kettenmatrix berechnen und zurückliefern
			if(isB)return B;
			else 	if(isA)return set(MATRIX.B,A.inv());
			else 	if(isZ)return set(MATRIX.B,new MatrixVP(Z.m22.div(Z.m12),Z.determinante().div(Z.m12).neg(),
																Z.m12.inv().neg(),Z.m11.div(Z.m12)));
			else 	if(isY)return set(MATRIX.B,new MatrixVP(Y.m11.div(Y.m12).neg(),Y.m12.inv(),
																Y.determinante().div(Y.m12),Y.m22.div(Y.m12).neg()));
			else 	if(isH)return set(MATRIX.B,new MatrixVP(H.m12.inv(),H.m11.div(H.m12).neg(),
																H.m22.div(H.m12).neg(),H.determinante().div(H.m12)));
			else 	if(isG)return set(MATRIX.B,new MatrixVP(G.determinante().div(G.m12).neg(),G.m22.div(G.m12),
																G.m11.div(G.m12),G.m12.inv().neg()));
			throw new RuntimeException("inverse Kettenmatrix kann nicht berechnet werden!!");
		}
	/**
	 * Z is Y's inverse when Y is known; from the other forms the divisor is A.m21, B.m21, H.m22 or
	 * G.m11 respectively.
	 */
	public MatrixVP getZ(){  // Impedanzmatrix berechnen und zurückliefern
		if(isZ)return Z;
		else if(isY)return set(MATRIX.Z,Y.inv());
		else if(isA)return set(MATRIX.Z,new MatrixVP(A.m11.div(A.m21),A.determinante().div(A.m21),
															A.m21.inv(),A.m22.div(A.m21)));
		else if(isB)return set(MATRIX.Z,new MatrixVP(B.m22.div(B.m21).neg(),B.m21.inv().neg(),
															B.determinante().div(B.m21).neg(),B.m11.div(B.m21).neg()));
		else if(isH)return set(MATRIX.Z,new MatrixVP(H.determinante().div(H.m22),H.m12.div(H.m22),
															H.m21.div(H.m22).neg(),H.m22.inv()));
		else if(isG)return set(MATRIX.Z,new MatrixVP(G.m11.inv(),G.m12.div(G.m11).neg(),
															G.m21.div(G.m11),G.determinante().div(G.m11)));
		throw new RuntimeException("Impedanzmatrix kann nicht berechnet werden!!");
	}
	/**
	 * Z's inverse when Z is known; otherwise the divisor is A.m12, B.m12, H.m11 or G.m22.
	 */
	public MatrixVP getY(){ // Leitwertmatrix berechnen und zurückliefern
		if(isY)return Y;
		else if(isZ)return set(MATRIX.Y,Z.inv());
		else if(isA)return set(MATRIX.Y,new MatrixVP(A.m22.div(A.m12),A.determinante().div(A.m12).neg(),
															A.m12.inv().neg(),A.m11.div(A.m12)));
		else if(isB)return set(MATRIX.Y,new MatrixVP(B.m11.div(B.m12).neg(),B.m12.inv(),
															B.determinante().div(B.m12),B.m22.div(B.m12).neg()));
		else if(isH)return set(MATRIX.Y,new MatrixVP(H.m11.inv(),H.m12.div(H.m11).neg(),
															H.m21.div(H.m11),H.determinante().div(H.m11)));
		else if(isG)return set(MATRIX.Y,new MatrixVP(G.determinante().div(G.m22),G.m12.div(G.m22),
															G.m21.div(G.m22).neg(),G.m22.inv()));
		throw new RuntimeException("Leitwertmatrix kann nicht berechnet werden!!");
	}
	/**
	 * G's inverse when G is known; otherwise the divisor is Z.m22, Y.m11, A.m22 or B.m11.
	 */
	public MatrixVP getH(){ // Hybridmatrix berechnen und zurückliefern
		if(isH)return H;
		else if(isG)return set(MATRIX.H,G.inv());
		else if(isZ)return set(MATRIX.H,new MatrixVP(Z.determinante().div(Z.m22),Z.m12.div(Z.m22),
															Z.m21.div(Z.m22).neg(),Z.m22.inv()));
		else if(isY)return set(MATRIX.H,new MatrixVP(Y.m11.inv(),Y.m12.div(Y.m11).neg(),
															Y.m21.div(Y.m11),Y.determinante().div(Y.m11)));
		else if(isA)return set(MATRIX.H,new MatrixVP(A.m12.div(A.m22),A.determinante().div(A.m22),
															A.m22.inv().neg(),A.m21.div(A.m22)));
		else if(isB)return set(MATRIX.H,new MatrixVP(B.m12.div(B.m11).neg(),B.m11.inv(),
															B.determinante().div(B.m11).neg(),B.m21.div(B.m11).neg()));
		throw new RuntimeException("Hybridmatrix kann nicht berechnet werden!!");
	}
	/**
	 * H's inverse when H is known; otherwise the divisor is Z.m11, Y.m22, A.m11 or B.m22.
	 */
	public MatrixVP getG(){ // inverse Hybridmatrix berechnen und zurückliefern
		if(isG)return G;
		else if(isH)return set(MATRIX.G,H.inv());
		else if(isZ)return set(MATRIX.G,new MatrixVP(Z.m11.inv(),Z.m12.div(Z.m11).neg(),
															Z.m21.div(Z.m11),Z.determinante().div(Z.m11)));
		else if(isY)return set(MATRIX.G,new MatrixVP(Y.determinante().div(Y.m22),Y.m12.div(Y.m22),
															Y.m21.div(Y.m22).neg(),Y.m22.inv()));
		else if(isA)return set(MATRIX.G,new MatrixVP(A.m21.div(A.m11),A.determinante().div(A.m11).neg(),
															A.m11.inv(),A.m12.div(A.m11)));
		else if(isB)return set(MATRIX.G,new MatrixVP(B.m21.div(B.m22).neg(),B.m22.inv().neg(),
															B.determinante().div(B.m22),B.m12.div(B.m22).neg()));
		throw new RuntimeException("inverse Hybridmatrix kann nicht berechnet werden!!");
	}
	/*
	 * Statische Methoden um grundlegende Vierpole numerisch zu erzeugen
	 */
	public static Vierpol Oben(String name,BruchRat B){
		// Series element, A = [[1,B],[0,1]], so with load Za the input impedance Ze is B + Za.
		return new Vierpol(name,MATRIX.A,new MatrixVP(1,B,0,1));
	}
	public static Vierpol I(String name,BruchRat B){
		// Shunt element, A = [[1,0],[1/B,1]]; B's inverse is computed right away, so B must be
		// invertible.
		return new Vierpol(name,MATRIX.A,new MatrixVP(1,0,B.inv(),1));
	}
	public static Vierpol X(String name){
		// A is the negated identity, so for example vu(Za) gives Za/(−Za) = −1.
		return new Vierpol(name,MATRIX.A,new MatrixVP(-1,0,0,-1));
	}
	public static Vierpol T(String name,BruchRat B1,BruchRat B2,BruchRat B3){
		// Given as a Z matrix: B2 fills both off-diagonal entries and is also added to B1 and B3
		// on the diagonal.
		return new Vierpol(name,MATRIX.Z,new MatrixVP(B1.add(B2),B2,B2,B2.add(B3)));
	}
	public static Vierpol Pi(String name,BruchRat B1,BruchRat B2,BruchRat B3){
		// Given directly as an A matrix; B1 and B3 appear as divisors, so both must be invertible.
		return new Vierpol(name,MATRIX.A,new MatrixVP(B2.add(B3).div(B3),B2,
													  B1.add(B2).add(B3).div(B1.mul(B3)),B1.add(B2).div(B1)));
	}
	public static Vierpol ObenI(String name,BruchRat B1,BruchRat B2){
		return new Vierpol(name,MATRIX.Z,new MatrixVP(B1.add(B2),B2,B2,B2));
	}
	public static Vierpol IOben(String name,BruchRat B1,BruchRat B2){
		return new Vierpol(name,MATRIX.Z,new MatrixVP(B1,B1,B1,B1.add(B2)));
	}
	public static Vierpol Transistor(String name,double rbe,double D,double beta,double gce){
		// The arguments go straight into an H matrix as h11 = rbe, h12 = D, h21 = beta, h22 = gce.
		return new Vierpol(name,MATRIX.H,new MatrixVP(rbe,D,beta,gce));
	}
	public static Vierpol Transistor(String name,double rbe,double D,double beta,double gce,double Cm){
		// The _T and _Cm suffixes keep the two intermediate two-ports apart in toString; both must
		// convert to Y for the parallel sum.
		Vierpol T = Transistor(name+"_T",rbe,D,beta,gce);
		Vierpol C = Oben(name+"_Cm",Z_C(Cm));
		return Parallel(name,T,C);
	}
	public static Vierpol Transformator(String name,double n1,double n2){
		return new Vierpol(name,MATRIX.A,new MatrixVP(n1/n2,0,0,n2/n1));
	}
	public static Vierpol Leitung(String name,double gamma,double l,double Zw){
		// cosh and sinh of gamma·l are evaluated once as doubles, so the entries are constants,
		// not functions of s.
		return new Vierpol(name,MATRIX.A,new MatrixVP(Math.cosh(gamma*l),Zw*Math.sinh(gamma*l),
													  Math.sinh(gamma*l)/Zw,Math.cosh(gamma*l)));
	}
	public static Vierpol FET(String name,double Cgs,double S,double Gds){
		// Y11 is the polynomial with coefficients {0, Cgs}, Y12 is zero, Y21 is S and Y22 is Gds.
		return new Vierpol(name,MATRIX.Y,
						   new MatrixVP(new BruchRat(new Polynom("s",new double [] {0,Cgs})),new BruchRat("s",0.0),
										new BruchRat("s",S),new BruchRat("s",Gds)));
	}
	public static Vierpol Reihe(String name,Vierpol V1,Vierpol V2){
		// Each operand is converted to Z, and caches that form, before the sum; Parallel,
		// ReiheParallel and ParallelReihe do the same with Y, H and G.
		return new Vierpol(name,MATRIX.Z,V1.getZ().add(V2.getZ()));
	}
	public static Vierpol Parallel(String name,Vierpol V1,Vierpol V2){
		return new Vierpol(name,MATRIX.Y,V1.getY().add(V2.getY()));
	}
	public static Vierpol ReiheParallel(String name,Vierpol V1,Vierpol V2){
		return new Vierpol(name,MATRIX.H,V1.getH().add(V2.getH()));
	}
	public static Vierpol ParallelReihe(String name,Vierpol V1,Vierpol V2){
		return new Vierpol(name,MATRIX.G,V1.getG().add(V2.getG()));
	}
	public static Vierpol Kette(String name,Vierpol V1,Vierpol V2){
		// V1's A matrix is multiplied by V2's, and since the product does not commute, swapping V1
		// and V2 changes the result.
		return new Vierpol(name,MATRIX.A,V1.getA().mul(V2.getA()));
	}
	public boolean isReziprok(){
		try{
			// Reciprocity is tested as det A being one; any failure while converting is reported
			// as false instead of being thrown.
			BruchRat det = this.getA().determinante();
			return det.isEins();
		}
		catch(Exception ex){return false;}
	}
	public boolean isSymmetrisch(){
		try{
			// Symmetry means Z11/Z22 and Z12/Z21 both equal one; if Z cannot be produced, the same
			// test runs on Y.
			MatrixVP Z = getZ();
			if(!(Z.m11.div(Z.m22).isEins()) || !(Z.m12.div(Z.m21).isEins()))return false;
			else return true;
		}
		catch(Exception e){
			try{
				MatrixVP Y = getY();
				if(!(Y.m11.div(Y.m22).isEins()) || !(Y.m12.div(Y.m21).isEins()))return false;
				else return true;
			}
			catch(Exception e2){return false;}
		}
	}
	/**
	 * Input impedance under load Za: (A12 + A11·Za)/(A22 + A21·Za); for Oben with B = R this is (R
	 * + Za)/1 = R + Za.
	 */
	public BruchRat Ze(BruchRat Za){
		MatrixVP A = this.getA();
		return (A.m12.add(A.m11.mul(Za))).div((A.m22.add(A.m21.mul(Za))));
	}
	/**
	 * Limit of Ze as Za grows without bound, A11/A21; ZeKS below is the Za = 0 case, A12/A22.
	 */
	public BruchRat ZeLL(){
		MatrixVP A = this.getA();
		return A.m11.div(A.m21);
	}
	public BruchRat ZeKS(){
		MatrixVP A = this.getA();
		return A.m12.div(A.m22);
	}
	/**
	 * Same form as Ze with A11 and A22 swapped, seen from the output with source impedance Ze.
	 */
	public BruchRat Za(BruchRat Ze){
		MatrixVP A = this.getA();
		return (A.m12.add(A.m22.mul(Ze))).div((A.m11.add(A.m21.mul(Ze))));
	}
	/**
	 * Limit of Za as Ze grows without bound, A22/A21; ZaUQ below is the Ze = 0 case, A12/A11.
	 */
	public BruchRat ZaIQ(){
		MatrixVP A = this.getA();
		return A.m22.div(A.m21);
	}
	public BruchRat ZaUQ(){
		MatrixVP A = this.getA();
		return A.m12.div(A.m11);
	}
	public BruchRat ZwQE(){
		MatrixVP A = this.getA();
		// Returns A11·A12/(A21·A22) as a rational function; ZwQA swaps A11 and A22.
		return A.m11.mul(A.m12).div((A.m21.mul(A.m22)));
	}
	public BruchRat ZwQA(){
		MatrixVP A = this.getA();
		return A.m22.mul(A.m12).div((A.m21.mul(A.m11)));
	}
	public BruchRat vu(BruchRat Za){
		MatrixVP A = this.getA();
		// Voltage ratio under load Za; vu0 is its limit 1/A11 as Za grows without bound.
		return Za.div(A.m11.mul(Za).add(A.m12));
	}
	public BruchRat vu0(){
		MatrixVP A = this.getA();
		return (new BruchRat("s",1.0)).div(A.m11);
	}
	public BruchRat vi(BruchRat Za){
		MatrixVP A = this.getA();
		// Current ratio −1/(A21·Za + A22); viKS is the Za = 0 case −1/A22, and vp multiplies vi by
		// vu.
		return (new BruchRat("s",1.0)).div((A.m21.mul(Za).add(A.m22))).neg();
	}
	public BruchRat viKS(){
		MatrixVP A = this.getA();
		return (new BruchRat("s",1.0)).div(A.m22).neg();
	}
	public BruchRat vp(BruchRat Za){
		return vi(Za).mul(vu(Za));
	}
	/*
	 * Hilfsfunktionen um passive Bauteile direkt als
	 * komplexe Impedanz auswerten zu lassen
	 */
	public static BruchRat Z_R(double R){
		// R becomes a constant in s; Z_L and Z_C use coefficient arrays {0, L} and {0, C}, the
		// latter as denominator under a numerator of 1.
		return new BruchRat("s",R);
	}
	public static BruchRat Z_L(double L){
		return new BruchRat(new Polynom("s",new double[]{0.0,L}));
	}
	public static BruchRat Z_C(double C){
		return new BruchRat(new Polynom("s",1.0),
						    new Polynom("s",new double[]{0.0,C}));
	}
	public String toString(){
		String ret = new StringBuilder().append("VP(").append(name).append(")[").toString();
		// Only forms whose flag is set are printed, so these getters return cached matrices and
		// start no conversion.
		if(isA)ret = new StringBuilder().append(ret).append("A").append(getA().toString()).toString();
		if(isB)ret = new StringBuilder().append(ret).append("B").append(getB().toString()).toString();
		if(isG)ret = new StringBuilder().append(ret).append("G").append(getG().toString()).toString();
		if(isH)ret = new StringBuilder().append(ret).append("H").append(getH().toString()).toString();
		if(isZ)ret = new StringBuilder().append(ret).append("Z").append(getZ().toString()).toString();
		if(isY)ret = new StringBuilder().append(ret).append("Y").append(getY().toString()).toString();
		ret = new StringBuilder().append(ret).append("]").toString();
		return ret;
	}
}
