/*
 * Holds a symbolic infix expression: one operator string joined over two or more operand
 * expressions. The four printers walk the operand list in order and put the operator between the
 * non-empty operand strings; the TeX printers also have special layouts for products, quotients,
 * "&" and powers. optimize and toEinheit take a different route: they look the operator up in the
 * parser, hand the first two operands to its calculating function as left and right values, and
 * return that function's result. The remaining methods recurse into every operand and combine what
 * they return.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.CalcWert;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Element;
import daten.math.parser.Operator;
import daten.math.parser.parse.Parseable;
import daten.tools.tex.Tex;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SymbolInfix extends SymbolOperator
{
	/**
	 * Operands in left-to-right order; both constructors refuse fewer than two, and clone and
	 * insertVars replace this list with a new one.
	 */
	private Vector<CalcErgebnis> paramList=new Vector<CalcErgebnis>();

	@Override
	public SymbolInfix clone () throws CloneNotSupportedException
	{
		// The copy made by super.clone() still shares the operand list, so a new list of cloned
		// operands is built; otherwise a change to one copy's operands would show in the other.
		SymbolInfix ret=(SymbolInfix)super.clone();
		ret.paramList=new Vector<CalcErgebnis>();
		for (CalcErgebnis p:this.paramList)
			ret.paramList.add(p.clone());
		return ret;
	}

	/**
	 * Throws a RuntimeException when fewer than two operands are given, e.g. new SymbolInfix("+",
	 * p, a, ASSOZIATIV) with only the operand a.
	 */
	public SymbolInfix(String operator, int priority, Operator.ASSOZIATIV assoziativ, CalcErgebnis... params)
	{
		super(operator, priority, assoziativ);
		for (CalcErgebnis s:params)
			this.paramList.add(s);
		if (this.paramList.size()<2)
			throw new RuntimeException("Parameteranzahl des symbolischen Operators "+operator+" ist ung\u00fcltig!");
	}

	/**
	 * Copies the given elements into this object's own list, so later changes to the caller's
	 * Vector do not reach this object, although the operand objects themselves are shared.
	 */
	public SymbolInfix(String operator, int priority, Operator.ASSOZIATIV assoziativ, Vector<CalcErgebnis> params)
	{
		super(operator, priority, assoziativ);
		for (CalcErgebnis s:params)
			this.paramList.add(s);
		if (this.paramList.size()<2)
			throw new RuntimeException("Parameteranzahl des symbolischen Operators "+operator+" ist ung\u00fcltig!");
	}

	@Override
	public String toString(PrintPrecision printPrec)
	{
		// ret stays null until the first non-empty operand string arrives, so a null or empty
		// operand string adds neither text nor operator, and the method returns null if every
		// operand prints as nothing.
		String ret=null;
		int paramCount=0;
		for (CalcErgebnis p:paramList)
		{
			String ps;
			// Every operand that is not a SymbolPrefix in second or later position is printed
			// through Klammer, which is given its 1-based position and the operand count.
			if (++paramCount>1 && p instanceof SymbolPrefix)
				ps=p.toString(printPrec);
			else
				ps=Klammer(p, paramCount, paramList.size(), printPrec);
			if (ps!=null && ps.length()>0)
			{
				if (ret!=null)
				{
					// An operator that begins or ends with a letter or digit gets a space on that
					// side, so "and" yields "a and b", while "+" yields "a+b".
					if (operator.matches("^[a-zA-Z0-9].*"))
						ret+=" ";
					ret+=operator;
					if (operator.matches(".*[a-zA-Z0-9]$"))
						ret+=" ";
				}
				else
					ret="";
				ret+=ps;
			}
		}
		return ret;
	}
	@Override
	public String toString(ZielEinheit ze)
	{
		// Same joining rules as the PrintPrecision version, with each operand formatted for the
		// target unit instead.
		String ret=null;
		int paramCount=0;
		for (CalcErgebnis p:paramList)
		{
			String ps;
			if (++paramCount>1 && p instanceof SymbolPrefix)
				ps=p.toString(ze);
			else
				ps=Klammer(p, paramCount, paramList.size(), ze);
			if (ps!=null && ps.length()>0)
			{
				if (ret!=null)
				{
					if (operator.matches("^[a-zA-Z0-9].*"))
						ret+=" ";
					ret+=operator;
					if (operator.matches(".*[a-zA-Z0-9]$"))
						ret+=" ";
				}
				else
					ret="";
				ret+=ps;
			}
		}
		return ret;
	}
	@Override
	public String toTex(PrintPrecision printPrec)
	{
		String ret=null;
		int paramCount=0;
		// Only a two-operand power whose exponent is a CalcRational, bare or inside one
		// SymbolKlammer, can take the root layout below.
		if (operator.equals("^") && paramList.size()==2)
		{
			boolean isRationalPotenz=false;
			CalcRational pot=null;
			CalcErgebnis potenz=paramList.get(1);
			if (potenz instanceof SymbolKlammer)
				potenz=((SymbolKlammer)potenz).getParam();
			if (potenz instanceof CalcRational)
			{
				isRationalPotenz=true;
				pot=(CalcRational)potenz;
			}
			// a rational exponent with denominator other than 1 is written as a root
			if (isRationalPotenz && pot.getN()!=1)
			{
				ret="\\sqrt";
				// Index 2 is left out, as usual in TeX; for exponent 2/3 the result is
				// \sqrt[3]{a^{2}}, with a set through KlammerTex, and for 1/2 it is \sqrt{a}.
				if (pot.getN()!=2)
					ret+="["+pot.getN()+"]";
				if (pot.getZ()==1)
					return ret+"{"+paramList.get(0).toTex(printPrec)+"}";
				else
					return ret+"{"+KlammerTex(paramList.get(0), 1, paramList.size(), printPrec)+"^{"+pot.getZ()+"}}";
			}
		}
		for (CalcErgebnis p:paramList)
		{
			String ps;
			if (++paramCount>1 && p instanceof SymbolPrefix)
				ps=p.toTex(printPrec);
			else
				ps=KlammerTex(p, paramCount, paramList.size(), printPrec);
			if (ps!=null && ps.length()>0)
			{
				if (ret!=null)
				{
					// Each case ends with continue, so it skips the generic operator appending
					// below and goes on to the next operand.
					switch(operator)
					{
						case "*":
							ret+="\\cdot "+ps;
							continue;
						case "/":
							// The quotient is built from the operand's own TeX without brackets,
							// since the fraction bar groups it; for a/b/c the result is
							// bruch(bruch(a,b),c).
							ret=Tex.bruch(ret, p.toTex(printPrec));
							continue;
						case "&":
							ret+="\\& "+ps;
							continue;
						case "^":
							// Each further exponent is appended to the whole text so far, so three
							// operands a, b, c give a^{b}^{c}.
							ret+="^{"+ps+"}";
							continue;
					}
					if (operator.matches("^[a-zA-Z0-9].*"))
						ret+=" ";
					ret+=operator;
					if (operator.matches(".*[a-zA-Z0-9]$"))
						ret+=" ";
					ret+=ps;
				}
				else
					ret=ps;
			}
		}
		return ret;
	}
	@Override
	public String toTex(ZielEinheit ze)
	{
		// Same layouts as the PrintPrecision version, with every operand formatted for the target
		// unit.
		String ret=null;
		int paramCount=0;
		if (operator.equals("^") && paramList.size()==2)
		{
			boolean isRationalPotenz=false;
			CalcRational pot=null;
			CalcErgebnis potenz=paramList.get(1);
			if (potenz instanceof SymbolKlammer)
				potenz=((SymbolKlammer)potenz).getParam();
			if (potenz instanceof CalcRational)
			{
				isRationalPotenz=true;
				pot=(CalcRational)potenz;
			}
			// a rational exponent with denominator other than 1 is written as a root
			if (isRationalPotenz && pot.getN()!=1)
			{
				ret="\\sqrt";
				if (pot.getN()!=2)
					ret+="["+pot.getN()+"]";
				if (pot.getZ()==1)
					return ret+"{"+paramList.get(0).toTex(ze)+"}";
				else
					return ret+"{"+KlammerTex(paramList.get(0), 1, paramList.size(), ze)+"^{"+pot.getZ()+"}}";
			}
		}
		for (CalcErgebnis p:paramList)
		{
			String ps;
			if (++paramCount>1 && p instanceof SymbolPrefix)
				ps=p.toTex(ze);
			else
				ps=KlammerTex(p, paramCount, paramList.size(), ze);
			if (ps!=null && ps.length()>0)
			{
				if (ret!=null)
				{
					switch(operator)
					{
						case "*":
							ret+="\\cdot "+ps;
							continue;
						case "/":
							ret=Tex.bruch(ret, p.toTex(ze));
							continue;
						case "&":
							ret+="\\& "+ps;
							continue;
						case "^":
							ret+="^{"+ps+"}";
							continue;
					}
					if (operator.matches("^[a-zA-Z0-9].*"))
						ret+=" ";
					ret+=operator;
					if (operator.matches(".*[a-zA-Z0-9]$"))
						ret+=" ";
					ret+=ps;
				}
				else
					ret=ps;
			}
		}
		return ret;
	}
	/**
	 * Turns the equation a=b into the sum a+(-b) and optimizes it with an empty variable table;
	 * any other operator, or an operand count other than two, returns this object unchanged.
	 */
	public CalcErgebnis gleichungToSubtraktion(CalcParams cp)
	{
		VarHash vars=new VarHash();
		if (operator.equals("=") && paramList.size()==2)
		{
			SymbolSumme retM=new SymbolSumme(cp, paramList.get(0), paramList.get(1).neg(cp));
			return retM.optimize(vars, cp);
		}
		return this;
	}
	@Override
	public void getUsedVars(HashSet<String> vars)
	{
		for (CalcErgebnis s:this.paramList)
			s.getUsedVars(vars);
	}
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp)
	{
		// The parser's element is copied because the steps below set its mode and its operands,
		// and the copy keeps those changes off the parser's shared element.
		Element e=cp.parser.getElement(operator).copy();
		if (e instanceof Operator)
		{
			Operator o=(Operator)e;
			o.setOperatorType(Operator.OperatorMode.INFIX);
			Parseable p=o.getOperatorClass().getNewElement();
			// Only the first two operands are read here.
			CalcErgebnis left =paramList.get(0).optimize(vars, cp);
			CalcErgebnis right=paramList.get(1).optimize(vars, cp);
			// Below ORDER the result is a new infix built from the optimized operands; from ORDER
			// on the operator's calculating function is asked to combine them.
			if (!cp.optmode.ge(ZielEinheit.OPTMODE.ORDER))
				return new SymbolInfix(operator, priority, assoziativ, left, right);
			o.setLeft(new CalcWert(left, cp.parser.getWertClass()));
			o.setRight(new CalcWert(right, cp.parser.getWertClass()));
			p.setParserElement(e);
			if (p instanceof CalculateFunction)
			{
				CalculateFunction cf=(CalculateFunction)p;
				return cf.optimize(vars, cp);
			}
		}
		// Reached when the operator is not an Operator in the parser or its class gives no
		// CalculateFunction; the original, unoptimized expression is returned then.
		return this;
	}
	@Override
	public CalcErgebnis insertVars(VarHash vars, CalcParams cp)
	{
		try
		{
			// The clone's deep-copied list is discarded and refilled with the substituted
			// operands; the operator, priority and associativity come from the clone.
			SymbolInfix ret=this.clone();
			ret.paramList=new Vector<CalcErgebnis>();
			for (int i=0; i<this.paramList.size(); i++)
				ret.paramList.add(this.paramList.get(i).insertVars(vars, cp));
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException("Summe kann nicht geklont werden!");
		}
	}
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException
	{
		// Follows the same route as optimize, but builds the operands from the units of the first
		// two operands and returns the unit the operator's function computes.
		Element e=cp.parser.getElement(operator).copy();
		if (e instanceof Operator)
		{
			Operator o=(Operator)e;
			o.setOperatorType(Operator.OperatorMode.INFIX);
			Parseable p=o.getOperatorClass().getNewElement();
			RechenEinheit left =paramList.get(0).toEinheit(vars, cp);
			RechenEinheit right=paramList.get(1).toEinheit(vars, cp);
			o.setLeft (new CalcWert(left .getCalcErgebnis(), cp.parser.getWertClass()));
			o.setRight(new CalcWert(right.getCalcErgebnis(), cp.parser.getWertClass()));
			p.setParserElement(e);
			if (p instanceof CalculateFunction)
			{
				CalculateFunction cf=(CalculateFunction)p;
				return cf.toEinheit(vars, cp);
			}
		}
		// Reached when the operator is not an Operator in the parser or its class gives no
		// CalculateFunction.
		throw new RuntimeException("Einheit von SymbolInfix nicht berechenbar!");
	}
	public CalcErgebnis getParam(int nr)
	{
		return this.paramList.get(nr);
	}
	public int ParamSize()
	{
		return this.paramList.size();
	}
	@Override
	public CalcSymbol entferneEinheit(VarHash vars, CalcParams cp)
	{
		CalcErgebnis[] p=new CalcErgebnis[this.paramList.size()];
		for (int i=0; i<this.paramList.size(); i++)
			p[i]=this.paramList.get(i).entferneEinheit(vars, cp);
		// Builds a new infix from the unit-free operands; a SymbolInfix with fewer than two
		// operands cannot be made here, because both constructors reject it.
		return new SymbolInfix(this.operator, this.priority, this.assoziativ, p);
	}
	@Override
	public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s, CalcToleranz toleranz)
	{
		// Associativity is not compared. With matching operator, priority and operand count, the
		// operand results are combined pairwise with and(), starting from Equal.
		if (s==null)
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		if (!(s instanceof SymbolInfix))
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		SymbolInfix x=(SymbolInfix)s;
		if (!this.operator.equals(x.operator))
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		if (this.priority!=x.priority)
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		if (this.paramList.size()!=x.paramList.size())
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		CalcBewertung.EQUAL_WITH_EH ret=CalcBewertung.EQUAL_WITH_EH.Equal;
		for (int i=0; i<this.paramList.size(); i++)
			ret=ret.and(this.paramList.get(i).equals(x.paramList.get(i), toleranz));
		return ret;
	}
	@Override
	public boolean isFloatingPoint(VarHash vars)
	{
		// True as soon as any operand is floating point; operands after that one are not checked.
		Iterator<CalcErgebnis> iterator=this.paramList.iterator();
		while (iterator.hasNext())
		{
			if (iterator.next().isFloatingPoint(vars))
				return true;
		}
		return false;
	}
	@Override
	public boolean containsVar(String name)
	{
		Iterator<CalcErgebnis> iterator=this.paramList.iterator();
		while (iterator.hasNext())
		{
			if (iterator.next().containsVar(name))
				return true;
		}
		return false;
	}
}
