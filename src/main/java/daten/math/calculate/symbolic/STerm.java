/*
 * Normalises a multiplicative expression into a numeric coefficient (number) and a list of SFakt
 * factors, each flagged as belonging to the numerator or the denominator. The constructor flattens
 * SymbolBruch, SymbolProdukt and SymbolWurzel trees into this form through addProdukt and
 * addWurzel, and folds numeric parts into the coefficient with mult. optimize then rewrites the
 * factor list in stages chosen by cp.optmode: it folds numeric factors, sorts, merges equal bases,
 * moves negative exponents and combines and simplifies roots. toCalcErgebnis rebuilds a product or
 * fraction from the state. addNenner and ggT grow or intersect terms using the same two fields.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcErgebnisAlgebra;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcPhysical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcString;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.params.CalcParams.SHOWPOTENZ;
import daten.math.einheiten.ZielEinheit.OPTMODE;

import java.util.Collections;
import java.util.Vector;

public class STerm {
	/**
	 * Coefficient of the term. It starts as CalcLong 1 so that mult, optimize and
	 * wurzelHerausHeben can keep multiplying or dividing into it.
	 */
	private CalcNumerical number;
	/**
	 * Non-numeric factors, each with basis, exponent and a nenner flag marking denominator
	 * placement. optimize merges only adjacent entries, so the order of this list matters.
	 */
	private Vector<SFakt> factors;
	
	/**
	 * Empty term, equivalent to the value 1: coefficient one and no factors.
	 */
	public STerm(){
		factors=new Vector<SFakt>();
		number=new CalcLong(1L);
	}
	
	/**
	 * The given vector is stored itself, not copied, so later edits through either reference
	 * affect both.
	 */
	public STerm(long n,Vector<SFakt> f){
		number=new CalcLong(n);
		factors=f;
	}
	
	/**
	 * Decomposes e. For a fraction, numerator Z and denominator N are handled in the same way, but
	 * the denominator's coefficient is inverted and its factors get nenner set. Every other
	 * expression becomes a product walk or a single factor.
	 */
	public STerm(VarHash vars,CalcParams cp,CalcErgebnis e){
		this();
		// Each side is optimized first only when cp.rekursiv is set. A numeric side goes into the
		// coefficient only at NUMERIC or above; below that it becomes an ordinary factor.
		if(e instanceof SymbolBruch){
			CalcErgebnis Z=((SymbolBruch)e).Z;
			if(cp.rekursiv)
				Z=Z.optimize(vars,cp);
			if(Z instanceof CalcNumerical&&cp.optmode.ge(OPTMODE.NUMERIC))
				number=(CalcNumerical)Z;
			else if(Z instanceof SymbolBruch){
				// At SYMBOLIC a nested fraction is decomposed recursively and merged into this
				// term. Below SYMBOLIC it stays one opaque factor.
				if(cp.optmode.ge(OPTMODE.SYMBOLIC)){
					STerm tZ=new STerm(vars,cp,Z);
					mult(tZ.number);
					for(SFakt f:tZ.factors)
						factors.add(f);
				} else {
					// Kept whole, the nested fraction still counts as a numerator factor.
					factors.add(new SFakt(cp,Z,false));
				}
			} else if(Z instanceof SymbolProdukt)
				addProdukt(vars,cp,(SymbolProdukt)Z, false);
			else if(Z instanceof SymbolWurzel)
				addWurzel(cp,(SymbolWurzel)Z,false);
			else
				factors.add(new SFakt(cp,Z,false));
			
			CalcErgebnis N=((SymbolBruch)e).N;
			if(cp.rekursiv)
				N=N.optimize(vars,cp);
			// A numeric denominator multiplies the coefficient by its inverse, so numerator 3 over
			// denominator 4 leaves number 3/4 in rational form.
			if(N instanceof CalcNumerical&&cp.optmode.ge(OPTMODE.NUMERIC))
				mult(((CalcNumerical)N).inv());
			else if(N instanceof SymbolBruch){
				if(cp.optmode.ge(OPTMODE.SYMBOLIC)){
					STerm tN=new STerm(vars,cp,N);
					// The nested denominator fraction's coefficient is inverted and each of its
					// factors is flipped with inv, so a/b below the bar ends up as b on top and a
					// below.
					mult(tN.number.inv());
					for(SFakt f:tN.factors)
						factors.add(f.inv(cp));
				} else {
					factors.add(new SFakt(cp,N,true));
				}
			} else if(N instanceof  SymbolProdukt)
				addProdukt(vars,cp,(SymbolProdukt)N, true);
			else if(N instanceof SymbolWurzel)
				addWurzel(cp,(SymbolWurzel)N,true);
			else
				factors.add(new SFakt(cp,N,true));
		} else if(e instanceof SymbolProdukt)
			addProdukt(vars,cp,(SymbolProdukt)e, false);
		else 
			factors.add(new SFakt(cp,e.optimize(cp),false));
	}
	
	/**
	 * Switches symbolic mode off as soon as the coefficient or any factor's element reports
	 * floating point for vars. Otherwise cp comes back unchanged.
	 */
	public CalcParams checkMathe(VarHash vars,CalcParams cp){
		if(cp.symbolicMode){
			if(number.isFloatingPoint(vars))
				return cp.setSymbolicMode(false);
			for(SFakt f:factors)
				if(f.element.isFloatingPoint(vars))
					return cp.setSymbolicMode(false);
			return cp;
		}
		else{
			return cp;
		}
	}
	
	/**
	 * Walks the product's factors with one nenner flag. Numbers go into the coefficient (inverted
	 * in a denominator), nested products recurse, roots go through addWurzel, and anything else
	 * becomes a factor.
	 */
	private void addProdukt(VarHash vars,CalcParams cp,SymbolProdukt p,boolean nenner){
		for(CalcErgebnis f:p.factors){
			if(cp.rekursiv)
				f=f.optimize(vars,cp);
			if(f instanceof CalcNumerical&&cp.optmode.ge(OPTMODE.NUMERIC)){
				if(nenner)
					mult(((CalcNumerical)f).inv());
				else
					mult((CalcNumerical)f);
			} else if(f instanceof SymbolBruch&&cp.optmode.ge(OPTMODE.ORDER)){
				SymbolBruch bruch=(SymbolBruch)f;
				STerm tX=new STerm(vars,cp,bruch);
				if(cp.optmode.ge(OPTMODE.NUMERIC))
					if(nenner)
						mult(tX.number.inv());
					else
						mult(tX.number);
				else
					factors.add(new SFakt(cp,tX.number,nenner));
				// Inverting each inner factor when the whole product sits in a denominator keeps
				// every factor on the correct side of the overall fraction.
				if(nenner)
					for(SFakt fx:tX.factors)
						factors.add(fx.inv(cp));
				else
					for(SFakt fx:tX.factors)
						factors.add(fx);
			} else if(f instanceof SymbolProdukt)
				addProdukt(vars,cp,(SymbolProdukt)f,nenner);
			else if(f instanceof SymbolWurzel)
				addWurzel(cp,(SymbolWurzel)f,nenner);
			else
				factors.add(new SFakt(cp,f,nenner));
		}
	}
	
	/**
	 * At SYMBOLIC a root becomes per-factor powers using the inverse of w.exponent. For example,
	 * with w.exponent 3 the radicand x*y yields factors x and y, each with exponent 1/3. Below
	 * SYMBOLIC the root is kept as one factor.
	 */
	private void addWurzel(CalcParams cp,SymbolWurzel w,boolean nenner){
		if(cp.optmode.ge(OPTMODE.SYMBOLIC)){
			CalcErgebnis exponent=w.exponent.inv(cp);
			if(w.radikant instanceof SymbolProdukt){
				for(CalcErgebnis f:((SymbolProdukt)w.radikant).factors){
					factors.add(new SFakt(cp,f,exponent,nenner));
				}
			} else if(w.radikant instanceof SymbolBruch){
				if(((SymbolBruch)w.radikant).Z instanceof SymbolProdukt){
					for(CalcErgebnis f:((SymbolProdukt)((SymbolBruch)w.radikant).Z).factors){
							factors.add(new SFakt(cp,f,exponent,nenner));
					}
				} else {
					factors.add(new SFakt(cp,((SymbolBruch)w.radikant).Z,exponent,nenner));
				}
				// The radicand's denominator factors get the opposite nenner flag, so they land on
				// the other side of the fraction from the root itself.
				if(((SymbolBruch)w.radikant).N instanceof SymbolProdukt){
					for(CalcErgebnis f:((SymbolProdukt)((SymbolBruch)w.radikant).N).factors){
						factors.add(new SFakt(cp,f,exponent,!nenner));
					}
				} else {
					factors.add(new SFakt(cp,((SymbolBruch)w.radikant).N,exponent,!nenner));
				}
			} else {
				factors.add(new SFakt(cp,w.radikant,exponent,nenner));
			}
		} else {
			factors.add(new SFakt(cp,w,nenner));
		}
	}

	/**
	 * Multiplies the coefficient by n, picking the first matching type pair. Long and rational
	 * pairs stay exact, any double makes a double, and any complex makes a complex. Vectors and
	 * matrices go through CalcErgebnisAlgebra, physical values multiply both value and unit,
	 * booleans AND, and a string times a long repeats. For example, 2 times 3/4 builds
	 * CalcRational(6,4) and passes it through kuerzen.
	 */
	private void mult(CalcNumerical n) {
		CalcErgebnis e=null;
		// These multiplications always run with a fixed NUMERIC parameter set, independent of the
		// caller's mode.
		CalcParams cp=new CalcParams(OPTMODE.NUMERIC);
		if(number instanceof CalcLong&&n instanceof CalcLong)
			e=new CalcLong(number.toLong()*n.toLong());
		else if(number instanceof CalcLong&&n instanceof CalcRational)
			e=new CalcRational(number.toLong()*((CalcRational)n).getZ(),((CalcRational)n).getN()).kuerzen(cp);
		else if(number instanceof CalcRational&&n instanceof CalcLong)
			e=new CalcRational(n.toLong()*((CalcRational)number).getZ(),((CalcRational)number).getN()).kuerzen(cp);
		else if(number instanceof CalcRational&&n instanceof CalcRational)
			e=new CalcRational(((CalcRational)number).getZ()*((CalcRational)n).getZ(),((CalcRational)number).getN()*((CalcRational)n).getN()).optimize(cp);
		else if((	number instanceof CalcLong||
					number instanceof CalcRational||
					number instanceof CalcDouble
				)&&(
					n instanceof CalcLong||
					n instanceof CalcRational||
					n instanceof CalcDouble))
			e=new CalcDouble(number.toDouble()*n.toDouble());
		else if((	number instanceof CalcLong||
					number instanceof CalcRational||
					number instanceof CalcDouble
				||	number instanceof CalcComplex)&&(
					n instanceof CalcLong||
					n instanceof CalcRational||
					n instanceof CalcDouble
				||	n instanceof CalcComplex))
			e=new CalcComplex(number.toComplex().mul(n.toComplex()));
		else if(number.isSkalar()&&n.isVector())
			e=CalcErgebnisAlgebra.newVektor(CalcErgebnisAlgebra.mul(cp,number,n.getVector()));
		else if(number.isSkalar()&&n.isMatrix())
			e=CalcErgebnisAlgebra.newMatrix(CalcErgebnisAlgebra.mul(cp,number,n.getMatrix()));
		else if(number.isVector()&&n.isSkalar())
			e=CalcErgebnisAlgebra.newVektor(CalcErgebnisAlgebra.mul(cp,number.getVector(),n));
		else if(number.isVector()&&n.isVector())
			e=CalcErgebnisAlgebra.mul(cp,number.getVector(),n.getVector());
		else if(number.isVector()&&n.isMatrix())
			e=CalcErgebnisAlgebra.newVektor(CalcErgebnisAlgebra.mul(cp,number.getVector(),n.getMatrix()));
		else if(number.isMatrix()&&n.isSkalar())
			e=CalcErgebnisAlgebra.newMatrix(CalcErgebnisAlgebra.mul(cp,number.getMatrix(),n));
		else if(number.isMatrix()&&n.isVector())
			e=CalcErgebnisAlgebra.newVektor(CalcErgebnisAlgebra.mul(cp,number.getMatrix(),n.getVector()));
		else if(number.isMatrix()&&n.isMatrix())
			e=CalcErgebnisAlgebra.newMatrix(CalcErgebnisAlgebra.mul(cp,number.getMatrix(),n.getMatrix()));
		else if(number instanceof CalcPhysical||n instanceof CalcPhysical)
			if(	(number instanceof CalcComplex||n instanceof CalcComplex)
				||
				(number instanceof CalcComplexEinheit||n instanceof CalcComplexEinheit)
			)
			e=new CalcComplexEinheit(number.toComplex().mul(n.toComplex()),number.getRechenEinheit().mul(n.getRechenEinheit()));
			else
				e=new CalcDoubleEinheit(number.toDouble()*n.toDouble(),number.getRechenEinheit().mul(n.getRechenEinheit()));
		else if(number instanceof CalcBoolean||n instanceof CalcBoolean)
			if(number instanceof CalcBoolean&&n instanceof CalcBoolean)
				e=new CalcBoolean(number.toBoolean()&&n.toBoolean());
			else
				throw new RuntimeException("Boolean kann nicht multipliziert werden!");
		else if(number instanceof CalcString||n instanceof CalcString)
			if(number instanceof CalcLong){
				// Repetition: coefficient 3 times string ab gives ababab. A count of zero or less
				// gives an empty string.
				String ret="";
				for(int i=0;i<((CalcLong)number).toLong();i++)
					ret+=n.toStringUnquoted();
				e=new CalcString(ret);
			}else if(n instanceof CalcLong){
				String ret="";
				for(int i=0;i<((CalcLong)n).toLong();i++)
					ret+=number.toStringUnquoted();
				e=new CalcString(ret);
			}else
				throw new RuntimeException("String kann nur mit Ganzzahl multipliziert werden!");
		else
			throw new RuntimeException("Multiplikation von "+number+" * "+n+" nicht möglich !");
		// Every branch that does not throw assigns e, which replaces the coefficient.
		number=(CalcNumerical)e;
	}
	
	/**
	 * Runs up to five stages gated by optmode: folding numeric factors, sorting, merging equal
	 * bases, normalising exponent signs, and root handling.
	 */
	public void optimize(CalcParams cp){
		if(cp.optmode.ge(OPTMODE.NUMERIC))
			for(int i=0;i<factors.size();i++){
				SFakt f=factors.get(i);
				// Factors are re-optimized only when rekursiv is set. A factor that becomes
				// numeric is moved into the coefficient (divided when in a denominator) and
				// removed, and i-- revisits the slot that shifted into position i.
				if(cp.rekursiv){
					CalcErgebnis e=f.element.optimize(cp);
					if(e instanceof CalcNumerical){
						if(f.nenner)
							number=number.div(cp,(CalcNumerical)e);
						else
							number=number.mul(cp,(CalcNumerical)e);
						factors.remove(i);
						i--;
					} else
						factors.set(i,new SFakt(cp,e,f.nenner));
				}
			}
		// The merge below compares only neighbours, so it depends on this sort placing matching
		// factors next to each other.
		if(cp.optmode.ge(OPTMODE.ORDER)){
			Collections.sort(factors);
		}
		if(cp.optmode.ge(OPTMODE.SYMBOLIC)){
			// Neighbours with equal compareString are merged by adding signed exponents, negative
			// for denominators. For example, x^2 on top and x^3 below gives 2 + -3 = -1, which
			// becomes x^1 in the denominator. A zero sum drops both factors. The i-- lets the
			// merged factor meet its next neighbour, so runs of three or more also combine.
			for(int i=0;i+1<factors.size();i++){
				SFakt f=factors.get(i),f1=factors.get(i+1);
				if(f.compareString.equals(f1.compareString)){
					CalcErgebnis exponent=f.nenner?f.exponent.neg(cp):f.exponent;
					CalcParams cp1=cp;
					// The exponent sum uses a parameter set at BRUCH or above; cp keeps being used
					// for everything else.
					if(!cp.optmode.ge(OPTMODE.BRUCH))
						cp1=cp.setOptmode(OPTMODE.BRUCH);
					exponent=exponent.plus(cp1,f1.nenner?f1.exponent.neg(cp):f1.exponent);
					SFakt fn;
					if(exponent.isNegativ())
						fn=new SFakt(cp,f.basis,exponent.neg(cp),true,f.exp,f.compareString);
					else
						fn=new SFakt(cp,f.basis,exponent,false,f.exp,f.compareString);
					factors.remove(i+1);
					if(exponent.isNull()){
						factors.remove(i);
						i--;
					}else{
						factors.set(i,fn);
						i--;
					}
				}
			}
			// negative exponents move the factor to the other side of the fraction
			for(int i=0;i<factors.size();i++){
				SFakt f=factors.get(i);
				if(f.exponent.isNegativ()){
					SFakt fn=new SFakt(cp,f.basis,f.exponent.neg(cp),!f.nenner,f.exp,f.compareString);
					factors.set(i,fn);
				}
			}
			// In POW display mode every denominator factor is moved to the numerator with a
			// negated exponent, so x below becomes x^-1 on top.
			if(cp.optmode.ge(OPTMODE.NUMERIC)&&cp.showpotenz==SHOWPOTENZ.POW){
				for(int i=0;i<factors.size();i++){
					if(factors.get(i).nenner){
						SFakt f=factors.get(i);
						factors.set(i,new SFakt(cp,f.basis,f.exponent.neg(cp),false,f.exp,f.compareString));
					}
				}
			}
			// Collects factors whose exponent is fractional in one of three recognised shapes, and
			// records each one's root degree from the rational or long denominator.
			if(cp.showpotenz==SHOWPOTENZ.AUTO||cp.showpotenz==SHOWPOTENZ.SQRT){
				Vector<SFakt> wurzeln=new Vector<SFakt>();
				Vector<Long> wurzelnGrad=new Vector<Long>();
				for(int i=0;i<factors.size();i++){
					SFakt f=factors.get(i);
					if(f.exponent instanceof CalcRational){
						wurzeln.add(f);
						factors.remove(f);
						// The factor is taken out of the list, and i-- keeps the loop on whatever
						// slid into position i.
						i--;
						wurzelnGrad.add(Long.valueOf(((CalcRational)(f.exponent)).getN()));
					} else if(f.exponent instanceof SymbolBruch&&	((SymbolBruch)f.exponent).N instanceof CalcLong){
						wurzeln.add(f);
						factors.remove(f);
						i--;
						wurzelnGrad.add(Long.valueOf(((SymbolBruch)(f.exponent)).N.toLong()));
					} else if(f.exponent instanceof SymbolProdukt&&((SymbolProdukt)f.exponent).factors[0] instanceof CalcRational){
						wurzeln.add(f);
						factors.remove(f);
						i--;
						wurzelnGrad.add(Long.valueOf(((CalcRational)((SymbolProdukt)(f.exponent)).factors[0]).getN()));
					}
				}
				// Several roots are brought to one degree N, folded from all degrees with
				// CalcLong.kgV. If N comes out as 6, x^(1/2) gets exponent 3 and y^(1/3) gets
				// exponent 2. That product is optimized as its own STerm, rebuilt, and stored as
				// one factor with exponent 1/N.
				if(wurzeln.size()>1){
					long N=wurzelnGrad.get(0).longValue();
					for(int i=1;i<wurzeln.size();i++)
						N=CalcLong.kgV(N,wurzelnGrad.get(i).longValue());
					for(int i=0;i<wurzeln.size();i++){
						SFakt w=wurzeln.get(i);
						CalcErgebnis ex=w.exponent.mul(cp,new CalcLong(N));
						wurzeln.set(i,new SFakt(cp,w.basis,ex,w.nenner,w.exp,w.compareString));
					}
					STerm w=new STerm();
					w.factors=wurzeln;
					w.optimize(cp);
					CalcErgebnis wx=w.toCalcErgebnis(cp);
					wx=wx.optimize(cp.setRekursiv(false));
					SFakt wf;
					// A rebuilt value of the form 1 over something is stored as its denominator in
					// denominator position, rather than as a fraction under the root.
					if(wx instanceof SymbolBruch&&((SymbolBruch)wx).Z.isEins())
						wf=new SFakt(cp,((SymbolBruch)wx).N,new CalcRational(1,N),true);
					else
						wf=new SFakt(cp,wx,new CalcRational(1,N),false);
					wurzeln=new Vector<SFakt>();
					wurzeln.add(wf);
				}
				// For each root with exponent 1/n and n > 1, wurzelHerausHeben is applied to the
				// base, or to each product factor, or to numerator and denominator separately.
				// Extracted parts are added directly to this term.
				for(int i=0;i<wurzeln.size();i++){
					SFakt w=wurzeln.get(i);
					CalcErgebnis basis=w.basis;
					if(w.exponent instanceof CalcRational&&((CalcRational)w.exponent).getZ()==1&&((CalcRational)w.exponent).getN()>1){
						long n=((CalcRational)w.exponent).getN();
						CalcErgebnis basisNeu=null;
						if(basis instanceof SymbolBruch){
							CalcErgebnis Z=((SymbolBruch)basis).Z;
							CalcErgebnis N=((SymbolBruch)basis).N;
							if(Z instanceof SymbolProdukt){
								CalcErgebnis[] fNeu=new CalcErgebnis[((SymbolProdukt)Z).factors.length];
								for(int j=0;j<fNeu.length;j++){
									CalcErgebnis f=((SymbolProdukt)Z).factors[j];
									CalcErgebnis fN=wurzelHerausHeben(cp,f,n,w.nenner);
									if(fN==null)
										fNeu[j]=f;
									else
										fNeu[j]=fN;
								}
								Z=CalcErgebnis.newSymbolProdukt(cp,fNeu);
							} else {
								CalcErgebnis zNeu=wurzelHerausHeben(cp,Z,n,w.nenner);
								if(zNeu!=null)
									Z=zNeu;
							}
							if(N instanceof SymbolProdukt){
								CalcErgebnis[] fNeu=new CalcErgebnis[((SymbolProdukt)N).factors.length];
								for(int j=0;j<fNeu.length;j++){
									CalcErgebnis f=((SymbolProdukt)N).factors[j];
									// The denominator part of the base uses the opposite flag, so
									// whatever is pulled out of it lands on the other side.
									CalcErgebnis fN=wurzelHerausHeben(cp,f,n,!w.nenner);
									if(fN==null)
										fNeu[j]=f;
									else
										fNeu[j]=fN;
								}
								N=CalcErgebnis.newSymbolProdukt(cp,fNeu);
							} else {
								CalcErgebnis nNeu=wurzelHerausHeben(cp,N,n,!w.nenner);
								if(nNeu!=null)
									N=nNeu;
							}
							basisNeu=CalcErgebnis.newSymbolBruch(cp,Z,N);
						} else if(basis instanceof SymbolProdukt){
							CalcErgebnis[] fNeu=new CalcErgebnis[((SymbolProdukt)basis).factors.length];
							for(int j=0;j<fNeu.length;j++){
								CalcErgebnis f=((SymbolProdukt)basis).factors[j];
								CalcErgebnis fN=wurzelHerausHeben(cp,f,n,w.nenner);
								if(fN==null)
									fNeu[j]=f;
								else
									fNeu[j]=fN;
							}
							basisNeu=CalcErgebnis.newSymbolProdukt(cp,fNeu);
						} else {
							basisNeu=wurzelHerausHeben(cp,basis,n,w.nenner);
						}
						// Cleans up remainders. A remainder of 1 drops the root entirely. A
						// rational with numerator 1 is flipped, so 1/5 under a square root becomes
						// 5^(1/2) on the opposite side.
						if(basisNeu!=null){
							if(basisNeu instanceof CalcLong){
								if(((CalcLong)basisNeu).toLong()==1){
									wurzeln.remove(i);
									i--;
								} else {		
									w=new SFakt(cp,basisNeu,w.exponent,w.nenner);
									wurzeln.set(i,w);
								}
							} else if(basisNeu instanceof CalcRational){
								long Z=((CalcRational)basisNeu).getZ();
								long N=((CalcRational)basisNeu).getN();
								if(Z==1&&N==1){
									wurzeln.remove(i);
									i--;
								} else if(Z==1){
									w=new SFakt(cp,new CalcLong(N),w.exponent,!w.nenner);
									wurzeln.set(i,w);
								} else if(N==1){
									w=new SFakt(cp,new CalcLong(Z),w.exponent,w.nenner);
									wurzeln.set(i,w);
								} else {
									w=new SFakt(cp,basisNeu,w.exponent,w.nenner);
									wurzeln.set(i,w);
								}
							} else {		
								w=new SFakt(cp,basisNeu,w.exponent,w.nenner);
								wurzeln.set(i,w);
							}
						}
					}
				}
				// The surviving roots are appended and the list is sorted again, because both
				// factors and wurzeln have changed.
				for(SFakt w:wurzeln)
					factors.add(w);
				Collections.sort(factors);
			}
		}
	}

	/**
	 * Pulls the extractable part of basis out of an n-th root, adds it directly to this term's
	 * factors or coefficient, and returns the remainder. It returns null when nothing could be
	 * extracted, and callers then keep the original. For example, x^7 with n 3 adds factor x^2
	 * (7/3) and returns x^1 (7%3).
	 */
	private CalcErgebnis wurzelHerausHeben(CalcParams cp, CalcErgebnis basis,long n,boolean nenner) {
		if(basis instanceof SymbolPotenz){
			SymbolPotenz p=(SymbolPotenz)basis;
			if(		p.exponent instanceof CalcLong&&
					((CalcLong)p.exponent).toLong()>1){
				long exp=((CalcLong)p.exponent).toLong();
				if(exp>=n){
					factors.add(new SFakt(cp,CalcErgebnis.newSymbolPotenz(cp,p.basis,new CalcLong(exp/n)),nenner));
					return CalcErgebnis.newSymbolPotenz(cp,p.basis,new CalcLong(exp%n));
				}
			}
		} else if(basis instanceof CalcLong){
			// Element 0 of the result goes into the coefficient and element 1 is returned as what
			// stays under the root. Nothing changes when element 0 is 1.
			long[] ZZx=CalcLong.wurzelHerausheben(((CalcLong)basis).toLong(),n);
			if(ZZx[0]!=1){
				if(nenner)
					number=number.div(cp,new CalcLong(ZZx[0]));
				else
					number=number.mul(cp,new CalcLong(ZZx[0]));
				return new CalcLong(ZZx[1]);
			}
		} else if(basis instanceof CalcRational){
			long[] ZZx=CalcLong.wurzelHerausheben(((CalcRational)basis).getZ(),n);
			long[] ZNx=CalcLong.wurzelHerausheben(((CalcRational)basis).getN(),n);
			if(ZZx[0]!=1||ZNx[0]!=1){
				// In a denominator the extracted rational is inverted before it is multiplied in,
				// since it leaves the root on the lower side.
				if(nenner)
					number=number.mul(cp,new CalcRational(ZNx[0],ZZx[0]));
				else
					number=number.mul(cp,new CalcRational(ZZx[0],ZNx[0]));
				return new CalcRational(ZZx[1],ZNx[1]);
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds an expression by splitting factors with a non-zero exponent into numerator and
	 * denominator element lists, inserting the coefficient, and wrapping the lists as a single
	 * element, a SymbolProdukt, or a SymbolBruch.
	 */
	public CalcErgebnis toCalcErgebnis(CalcParams cp){
		Vector<CalcErgebnis> z=new Vector<CalcErgebnis>(),n=new Vector<CalcErgebnis>();
		for(SFakt f:factors){
			if(!f.exponent.isNull()){
				if(f.nenner)
					n.add(f.element);
				else
					z.add(f.element);
			}
		}
		if(cp.optmode.ge(OPTMODE.ORDER)){
			Collections.sort(z);
			Collections.sort(n);
		}
		if(number instanceof CalcRational&&cp.optmode.ge(OPTMODE.NUMERIC))
			number=(CalcNumerical)number.optimize(cp);
		// A zero coefficient with no unit and no factors collapses to CalcLong 0.
		if(number.isNull()&&number.isEinheitenlos()&&factors.size()==0)
			return new CalcLong(0L);
		else if(!number.isDouble()||!number.isEins()||z.size()==0){
			// A rational coefficient with denominators is split. For example, 2/3 with y below
			// puts 2 in front of the numerator and 3 in front of the denominator. A numerator of 1
			// is inserted only when nothing else would be on top.
			if(number instanceof CalcRational&&n.size()>0&&cp.optmode.ge(OPTMODE.ORDER)){
				long nZ=((CalcRational)number).getZ(),nN=((CalcRational)number).getN();
				if(nZ!=1||z.size()==0)
					z.insertElementAt(new CalcLong(nZ),0);
				if(nN!=1)
					n.insertElementAt(new CalcLong(nN),0);
			}
			else
				z.insertElementAt(number,0);
		}
		CalcErgebnis Z,N;
		if(n.size()==0){
			CalcErgebnis[] f=new CalcErgebnis[z.size()];
			for(int i=0;i<z.size();i++)
				f[i]=z.get(i);
			if(f.length==1)
				Z=f[0];
			else
				Z=new SymbolProdukt(cp,f);
			return Z;
		} else {
			CalcErgebnis[] f=new CalcErgebnis[z.size()];
			for(int i=0;i<z.size();i++)
				f[i]=z.get(i);
			if(f.length==1)
				Z=f[0];
			else
				Z=new SymbolProdukt(cp,f);
			f=new CalcErgebnis[n.size()];
			for(int i=0;i<n.size();i++)
				f[i]=n.get(i);
			if(f.length==1)
				N=f[0];
			else
				N=new SymbolProdukt(cp,f);
			// One over a power becomes the power with a negated exponent, and one over exp(a)
			// becomes exp(-a).
			if(Z.isEins()&&cp.optmode.ge(OPTMODE.SYMBOLIC)){
				if(N instanceof SymbolPotenz){
					SymbolPotenz p=(SymbolPotenz)N;
					return new SymbolPotenz(cp,p.basis,p.exponent.neg(cp));
				} else if(N instanceof SymbolFunction&&"exp".equals(((SymbolFunction)N).getName())){
					return new SymbolFunction("exp",((SymbolFunction)N).getParam(0).neg(cp));
				}
			}
			return new SymbolBruch(cp,Z,N);
		}
	}

	/**
	 * Extends this term so it also covers the denominator N, and returns false when N cannot be
	 * absorbed (zero, fractions, non-long numbers, or a refused factor). A long becomes the kgV
	 * with the coefficient. Products stop at the first failure, and changes made before that point
	 * remain.
	 */
	public boolean addNenner(CalcParams cp, CalcErgebnis N) {
		if(N.isNull())
			return false;
		if(N instanceof SymbolBruch)
			return false;
		else if(N instanceof CalcNumerical){
			if(N instanceof CalcLong){
				number=new CalcLong(CalcLong.kgV(number.toLong(),N.toLong()));
				return true;
			} else
				return false;
		} else if(N instanceof SymbolProdukt){
			SymbolProdukt p=(SymbolProdukt)N;
			for(int i=0;i<p.factors.length;i++)
				if(!addNenner(cp,p.factors[i]))
					return false;
			return true;
		} else if(N instanceof SymbolWurzel){
			// A root is decomposed through a temporary STerm with empty variables, and each of its
			// parts is absorbed in turn.
			STerm t=new STerm(new VarHash(),cp,N);
			if(!addNenner(cp,t.number))
				return false;
			for(SFakt f:t.factors)
				if(!addNenner(cp,f))
					return false;
			return true;
		} else {
			SFakt f=new SFakt(cp,N,false);
			if(!addNenner(cp,f))
				return false;
			return true;
		}
	}

	/**
	 * True only when the coefficient is one and there are no factors at all.
	 */
	public boolean isEins() {
		if(!number.isEins())
			return false;
		if(factors.size()>0)
			return false;
		return true;
	}

	public STerm ggT(CalcParams cp, STerm t) {
		return ggT(cp,this, t);
	}
	/**
	 * Builds a common part of t and s. The coefficient is the CalcLong.ggT of both coefficients
	 * only when both are longs; otherwise it stays 1. Every pair with the same side and
	 * compareString contributes its basis at the smaller exponent, and a zero minimum is skipped.
	 */
	public static STerm ggT(CalcParams cp,STerm t, STerm s) {
		STerm ret=new STerm();
		if(t.number instanceof CalcLong&&s.number instanceof CalcLong)
			ret.number=new CalcLong(CalcLong.ggT(t.number.toLong(),s.number.toLong()));
		for(SFakt f:t.factors)
			for(SFakt g:s.factors)
				if(f.nenner == g.nenner && f.compareString.equals(g.compareString)){
					CalcErgebnis exponent=min(cp,f.exponent,g.exponent);
					if(!exponent.isNull()){
						SFakt n=new SFakt(cp,f.basis,exponent,f.nenner,f.exp,f.compareString);
						ret.factors.add(n);
					}
				}
		return ret;
	}
	
	/**
	 * Absorbs one numerator factor. Each factor with a matching compareString is raised to the
	 * larger of the two exponents. An unmatched long base with exponent one folds into the
	 * coefficient through kgV, other numerics are refused, and anything else is appended.
	 */
	private boolean addNenner(CalcParams cp, SFakt N) {
		if(N.nenner)
			return false;
		boolean found=false;
		for(int i=0;i<factors.size();i++){
			SFakt f=factors.get(i);
			if(f.compareString.equals(N.compareString)){
				CalcErgebnis exponent=max(cp,f.exponent,N.exponent);
				f=new SFakt(cp,f.basis,exponent,false);
				factors.set(i,f);
				found=true;
			}
		}
		if(!found){
			if(N.basis instanceof SymbolBruch)
				return false;
			if(N.basis.isNull())
				return false;
			if(!N.exp&&N.basis instanceof CalcNumerical)
				if(N.exponent.isEins()&&N.basis instanceof CalcLong){
					number=new CalcLong(CalcLong.kgV(number.toLong(),N.basis.toLong()));
				} else
					return false;
			else
				factors.add(N);
		}
		return true;
	}
	
	/**
	 * Two numeric exponents give their minimum. Any other pair gives 0.0.
	 */
	private static CalcErgebnis min(CalcParams cp, CalcErgebnis x1,CalcErgebnis x2){
		if(x1 instanceof CalcNumerical&&x2 instanceof CalcNumerical)
			return CalcNumerical.min((CalcNumerical)x1,(CalcNumerical)x2);
		else
			return new CalcDouble(0.0);// non-numerical exponents are treated as zero
	}
	
	/**
	 * For symbolic exponents, both sides are split into summands. Summands with equal
	 * compareString are paired, and the one with the larger numerical factor is kept; unpaired
	 * summands from either side are kept too. For example, if 2b and 3b share a compareString,
	 * a+2b and 3b give a+3b. Nested sums throw.
	 */
	private static CalcErgebnis max(CalcParams cp, CalcErgebnis x1,CalcErgebnis x2){
		if(x1 instanceof CalcNumerical&&x2 instanceof CalcNumerical)
			return CalcNumerical.max((CalcNumerical)x1,(CalcNumerical)x2);
		else{
			Vector<CalcErgebnis> terms2=new Vector<CalcErgebnis>();
			if(x2 instanceof SymbolSumme)
				for(CalcErgebnis u2:((SymbolSumme)x2).terms)
					terms2.add(u2);
			else
				terms2.add(x2);
			Vector<CalcErgebnis> terms1=new Vector<CalcErgebnis>();
			if(x1 instanceof SymbolSumme)
				for(CalcErgebnis u1:((SymbolSumme)x1).terms)
					terms1.add(u1);
			else
				terms1.add(x1);
			Vector<CalcErgebnis> termsRet=new Vector<CalcErgebnis>();
			for(int i=0; i < terms1.size();i++){
				CalcErgebnis u1=terms1.get(i);
				for(int j=0;j<terms2.size();j++){
					CalcErgebnis u2=terms2.get(j);
					if(u1 instanceof SymbolSumme||u2 instanceof SymbolSumme)
						throw new RuntimeException("maximum von verschachtelten Summe darf nicht auftreten!!") ;
					if(u2.getCompareString().equals(u1.getCompareString())){
						if(u1 instanceof SymbolProdukt&&u2 instanceof SymbolProdukt){
							CalcNumerical N1 = ((SymbolProdukt)u1).getNumericalFactor(cp);
							CalcNumerical N2 = ((SymbolProdukt)u2).getNumericalFactor(cp);
							CalcNumerical f = CalcNumerical.max(N1,N2);
							// max returns one of its arguments, so comparing identity with N2
							// tells which summand won.
							if(f==N2)
								u1=u2;
						} else if(u1 instanceof SymbolProdukt){
							CalcNumerical N1 = ((SymbolProdukt)u1).getNumericalFactor(cp);
							// A plain summand counts as coefficient 1. The product is kept only
							// when its numerical factor is above one.
							CalcNumerical f = CalcNumerical.max(N1,new CalcLong(1L));
							if(f.isEins())
								u1=u2;
						} else if(u2 instanceof SymbolProdukt){
							CalcNumerical N2 = ((SymbolProdukt)u2).getNumericalFactor(cp);
							CalcNumerical f = CalcNumerical.max(N2,new CalcLong(1L));
							if(!f.isEins())
								u1=u2;
						}
						// A paired summand is removed from terms2, so that only unpaired ones are
						// appended afterwards.
						terms2.remove(j);
						j--;
					}
				}
				termsRet.add(u1);
			}
			for(CalcErgebnis u2:terms2)
				termsRet.add(u2);
			CalcErgebnis ret=CalcErgebnis.newSymbolSumme(cp, termsRet);
			return ret;
		}
	}

	/**
	 * Debug form listing the coefficient followed by each factor, as STerm[number,f1,f2].
	 */
	public String toString(){
		String ret="STerm["+number;
		for(SFakt f:factors)
			ret+=","+f;
		ret+="]";
		return ret;
	}
}
