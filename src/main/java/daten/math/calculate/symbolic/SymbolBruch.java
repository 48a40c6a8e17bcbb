/*
 * Represents a division as a symbolic expression node, with numerator Z and denominator N. Most
 * operations recurse into both operands and combine the results: units are divided, rational
 * functions are divided, and equality verdicts are combined with and. Parenthesizing in text and
 * TeX output is left to the inherited Klammer and KlammerTex helpers. The compare string is cached
 * in cs, and clone resets that cache. Optimization is handed to an STerm built from the whole
 * fraction.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;
import daten.math.parser.Operator;
import daten.tools.tex.Tex;

import java.util.HashSet;
import java.util.Hashtable;

/**
 *
 * Speichert ein Objekt der Klasse / (also die Division)
 *
 *
 */
public class SymbolBruch extends SymbolOperator {
	
  @Override
  public SymbolBruch clone() throws CloneNotSupportedException 
  	{
	  // Both operands are deep-copied, and cs is cleared so the copy recomputes its own compare
	  // string.
	  SymbolBruch ret=(SymbolBruch)super.clone();
	  ret.Z=Z.clone();
	  ret.N=N.clone();
	  ret.cs=null;
	return ret;
	}	
	
	
	/**
	 * erzeugt einen Bruch
	 * @param cp = Parameter, liefert den Operator "/"
	 * @param Z = Zähler  ; des spätere Klammerung beachten!!
	 * @param N = Nenner  ;
	 */
  protected CalcErgebnis Z; 
  protected CalcErgebnis N;
  
	/**
	 * The parser in cp must hold an Operator registered under "/", because the constructor reads
	 * its infix priority and associativity from it.
	 */
	public  SymbolBruch(CalcParams cp,CalcErgebnis Z,CalcErgebnis N) 
	{
   super("/",((Operator)cp.parser.getElement("/")).getInfixPriority(),((Operator)cp.parser.getElement("/")).getAssoziativ());
	 this.Z=Z; 
	 this.N=N;
	}

	@Override
		public SymbolBruch entferneEinheit(VarHash vars,CalcParams cp)
		{
		SymbolBruch ret;
		try {
				// The clone is changed instead of this node, so the original keeps its units.
				ret=clone();
			}
		catch (CloneNotSupportedException e)
			{
			throw new RuntimeException("SymbolProdukt: Einheit kann nicht entfernt werden, da clone nicht möglich ist!");			
			}
			ret.Z=Z.entferneEinheit(vars,cp);
			ret.N=N.entferneEinheit(vars,cp);
		return ret;
		}
	
	
	@Override
	public String getCompareString()
		{
		// The compare string is computed once, at 14 digits of precision, and then reused until a
		// clone resets it.
		if (cs==null)
			{
			cs=toString(new PrintPrecision(14),true);
			}
		return cs;
		}
	
	
	@Override
	public String toString(ZielEinheit ze)
	{
		// Numerator and denominator are passed to Klammer as position 1 and position 2, so each
		// side can be parenthesized on its own terms.
		String z=Klammer(Z,1,2,ze);
		String n=Klammer(N,2,2,ze);
		String ret=z+"/"+n;
		return ret;
	}
	
	@Override
	public String toString(PrintPrecision printPrec)
		{
		return toString(printPrec,false);
		}

	public String toString(PrintPrecision printPrec,boolean compare) 
	{
		String z=Klammer(Z,1,2,printPrec);
		String n=Klammer(N,2,2,printPrec);
		String ret=z+"/"+n;
		return ret;
	}
	
	@Override
	public String toTex(PrintPrecision printPrec)
		{
		String z=KlammerTex(Z,1,2,printPrec);
		String n=KlammerTex(N,2,2,printPrec);
		String ret;
		// A leading minus is pulled in front of the fraction bar: numerator "-x" over "y" gives
		// "-" followed by bruch("x","y").
		if (z.startsWith("-"))
			ret="-"+Tex.bruch(z.substring(1),n);
		else
			ret=Tex.bruch(z,n);
		return ret;
		}

	@Override
	public String toTex(ZielEinheit ze)
	{
		String z=KlammerTex(Z,1,2,ze);
		String n=KlammerTex(N,2,2,ze);
		String ret;
		if (z.startsWith("-"))
			ret="-"+Tex.bruch(z.substring(1),n);
		else
			ret=Tex.bruch(z,n);
		return ret;
	}
	
	@Override
	public boolean isBruchRat()
		{
		// The fraction counts as rational only if it uses at most one variable and both operands
		// are rational themselves.
		if (getVars().size()>1) return false;
		if (!Z.isBruchRat()) return false;
		if (!N.isBruchRat()) return false;
		return true;
		}
	
	@Override
	public BruchRat toBruchrat(String var) throws FormelParserException
	{
		BruchRat ret=null;
		// The numerator's rational function is divided by the denominator's, both taken in the
		// same variable.
		ret=Z.toBruchrat(var).div(N.toBruchrat(var));
		return ret;
	}
	
	@Override
	public void getUsedVars(HashSet<String> vars)
		{
			Z.getUsedVars(vars);
			N.getUsedVars(vars);
		}
	
	@Override
	public CalcErgebnis neg(CalcParams cp)	
	{
		// Only the numerator is negated; the denominator object is reused as it is.
		CalcErgebnis ret=newSymbolBruch(cp,Z.neg(cp),N);
		return ret;
	}
	
	@Override
	public CalcErgebnis inv(CalcParams cp)	
	{
		// The inverse swaps numerator and denominator.
		CalcErgebnis ret=newSymbolBruch(cp,N,Z);
		return ret;
	}
	
	@Override
	public CalcErgebnis optimize(VarHash vars,CalcParams cp)
	{
		STerm term=new STerm(vars,cp,this);
		CalcParams cpx=term.checkMathe(vars,cp);
		// If checkMathe switches symbolic mode off, the term is rebuilt with recursive parameters
		// before it is optimized.
		if (cp.symbolicMode && !cpx.symbolicMode) term=new STerm(vars,cpx.setRekursiv(true),this);
		term.optimize(cpx);
		return term.toCalcErgebnis(cpx);
	}
	
	@Override
	public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
	{
		try
		{
			SymbolBruch ret=clone();
		
			ret.N=N.insertVars(vars,cp);
			ret.Z=Z.insertVars(vars,cp);
			return ret;
		}
			catch (CloneNotSupportedException e)
		{
			throw new RuntimeException("Summe kann nicht geklont werden!");
		}
	}
	
	@Override
	public Complex.SIGNUM sig()
	{
		// A negative denominator turns the numerator's sign around.
		Complex.SIGNUM z = Z.sig();
		if (N.sig() != Complex.SIGNUM.NEG) return z;
		// Example: a positive numerator over a negative denominator gives NEG. Any signum other
		// than POS or NEG passes through unchanged.
		return z == Complex.SIGNUM.POS ? Complex.SIGNUM.NEG : z == Complex.SIGNUM.NEG ? Complex.SIGNUM.POS : z;
	}

	@Override
	public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
	{
		RechenEinheit z=Z.toEinheit(vars,cp);
		RechenEinheit n=N.toEinheit(vars,cp);
		// The unit is the numerator's unit divided by the denominator's unit.
		RechenEinheit e=z.div(n);
		return e;
	}

	public boolean equals(SymbolProdukt t)
	{
		return toString().equals(t.toString());
	}

	
	@Override
	public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis e,CalcToleranz toleranz)
	{
		if (e==null) return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		// Equality is structural: only another fraction can match, and its numerator and
		// denominator are compared separately.
		if (!(e instanceof SymbolBruch))
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		SymbolBruch x=(SymbolBruch)e;
		CalcBewertung.EQUAL_WITH_EH ret=CalcBewertung.EQUAL_WITH_EH.Equal;
		ret=ret.and(Z.equals(x.Z,toleranz));
		ret=ret.and(N.equals(x.N,toleranz));
		return ret;
	}
	
	@Override
	public boolean isFloatingPoint(VarHash vars)
		{
		// The fraction counts as floating point as soon as either operand is.
		if (Z.isFloatingPoint(vars)) return true;
		if (N.isFloatingPoint(vars)) return true;
		return false;
		}
	
	@Override
	public boolean containsVar(String name)
		{
		if (Z.containsVar(name)) return true;
		if (N.containsVar(name)) return true;
		return false;		
		}
	
}
