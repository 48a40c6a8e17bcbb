/*
 * Represents a named function call with an ordered argument list as a symbolic node. For
 * optimizing, inserting variables and finding the unit, it looks the name up in the parser. If the
 * name maps to a Function whose operator class yields a CalculateFunction, the arguments are
 * wrapped as CalcWert in a copied separator and the work is handed to that object. Otherwise the
 * node handles its arguments itself and keeps its name. In rendering, the wrapper names parser,
 * opt, noopt, number and mathe show only their first argument, and a few names get their own TeX
 * notation.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.CalcWert;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Element;
import daten.math.parser.Function;
import daten.math.parser.Separator;
import daten.math.parser.parse.Parseable;
import daten.tools.tex.Tex;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Speichert eine Funktion mit Namen und Parameterliste.
 *
 */
public class SymbolFunction extends CalcSymbol
	{
	
	@Override
	public SymbolFunction clone() throws CloneNotSupportedException 
	{
	// Each argument is deep-copied. Null entries are dropped, so the copy's list can be shorter
	// than the original.
	SymbolFunction ret=(SymbolFunction)super.clone();
		ret.paramList=new Vector<CalcErgebnis>();
		for (CalcErgebnis p:paramList)
			{
			if (p!=null)
				ret.paramList.add(p.clone());
			}
		return ret;
	}	
	
	/**
	 * Diese Randklasse wird dafür verwendet, um Funktionen komplett getrennt zu betrachten
	 * Beim Optimieren, Einsetzen von Variablen und Bestimmen der Einheit wird die Parserklasse auf den Namen hin
	 * überprüft und ggfs. eine Klasse mit gleichem Namen generiert. anschliessend werden die items aus paramList
	 * auf die generierte Klasse übertragen und deren Methode aufgerufen.
	 */
	
	private String name;
	/**
	 * Arguments are kept in call order. Null entries are tolerated by clone, isFloatingPoint and
	 * containsVar.
	 */
	private Vector<CalcErgebnis> paramList;
	
	/**
	 * The arguments are stored in the order given. A call with no arguments leaves the list empty.
	 */
	public SymbolFunction(String name,CalcErgebnis ... params)
	{
		super();
		this.name=name;
		paramList=new Vector<CalcErgebnis>();
		for(CalcErgebnis s:params)
		{
			paramList.add(s);
		
			
		}
	}

	@Override
	public String toString(PrintPrecision printPrec) 
		{
		// ret stays null until the first argument, so the opening "name(" is added exactly once.
		// For example, f with a and b gives "f(a,b)", and f with no arguments gives "f()".
		String ret=null;
		for (CalcErgebnis s:paramList)
			{
			if (ret==null)
				ret=name+"(";
			else
				ret+=",";
			ret+=s.toString(printPrec);
			}
		if (ret==null) return name+"()";
		ret+=")";
		return ret;
		}	

	@Override
	public String toString(ZielEinheit ze) 
		{
		String ret=null;
		for (CalcErgebnis s:paramList)
			{
			if (ret==null)
				ret=name+"(";
			else
				ret+=",";
			ret+=s.toString(ze);
			}
		if (ret==null) return name+"()";
		ret+=")";
		return ret;
		}	
	
	@Override
	public int getPriority()
	{
		// Wrapper names take their first argument's priority, so they need at least one argument.
		// pow does the same only when it has exactly one argument. Every other name gets the fixed
		// priority 1000.
		switch (name)
			{
			case "optorder":
			case "parser":
			case "opt":
			case "mathe":
			case "noopt":
			case "number":
				return paramList.get(0).getPriority();
			case "pow":
				if (paramList.size()!=1) break;
				return paramList.get(0).getPriority();
			}
		
		return 1000;
	}
	
	@Override
	public String toTex(ZielEinheit ze) 
		{
		String ret=null;
		Vector<String> par=new Vector<String>();
		for (CalcErgebnis s:paramList)
			{
				par.add(s.toTex(ze));
			}
		
		// Wrapper names render as their first argument in braces, and exp(x) renders as e^{x}.
		switch(name)
			{
			case "parser":
			case "opt":
			case "noopt":
			case "number":
			case "mathe":
				return "{"+par.get(0)+"}";
			case "exp":
				return "e^{"+par.get(0)+"}";
			case "sqrt":
			case "root":
				// One argument, or a second argument of exactly "2", gives a plain square root.
				// sqrt(x,3) gives \sqrt[3]{x}, and any other argument count falls back to the
				// braced first argument.
				if (par.size()==1||(par.size()==2&&par.get(1).equals("2")))
					return "\\sqrt{"+par.get(0)+"}";
				if (par.size()==2)
					return "\\sqrt["+par.get(1)+"]{"+par.get(0)+"}";
				return "{"+par.get(0)+"}";
			case "pow":
				// pow with exactly one argument shows that argument alone; other counts fall
				// through to the generic form.
				if (par.size()!=1) break;
				return par.get(0);
			}
		
		// The generic form is the TeX name from Tex.getFunction, followed by the comma-joined
		// arguments inside \left( and \right).
		for (String s:par)
			{
			if (ret==null)
				ret=Tex.getFunction(name)+"\\left( ";
			else
				ret+=",";
			ret+=s;
			}
		if (ret==null) return Tex.getFunction(name)+"\\left( "+"\\right) ";
		ret+="\\right) ";
		return ret;

		
		}	
	
	
	@Override
	public String toTex(PrintPrecision printPrec) 
		{
		String ret=null;
		Vector<String> par=new Vector<String>();
		for (CalcErgebnis s:paramList)
			{
				par.add(s.toTex(printPrec));
			}

		switch(name)
			{
			case "parser":
			case "opt":
			case "noopt":
			case "number":
			case "mathe":
				return "{"+par.get(0)+"}";
			case "exp":
				return "e^{"+par.get(0)+"}";
			// Here only "sqrt" is special-cased, and a second argument of "2" is still printed as
			// an index. A "root" call takes the generic path instead.
			case "sqrt":
				if (par.size()==1)
					return "\\sqrt{"+par.get(0)+"}";
				if (par.size()==2)
					return "\\sqrt["+par.get(1)+"]{"+par.get(0)+"}";
				return "{"+par.get(0)+"}";
			case "pow":
				if (par.size()!=1) break;
				return par.get(0);
			}
		
		for (String s:par)
			{
			if (ret==null)
				ret=Tex.getFunction(name)+"\\left( ";
			else
				ret+=",";
			ret+=s;
			}
		if (ret==null) return Tex.getFunction(name)+"\\left( "+"\\right) ";
		ret+="\\right) ";
		return ret;
		}	
	
	
	@Override
	public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
		// If the parser does not know the name, the node is returned unchanged.
		Element e=cp.parser.getElement(name);
		if (e==null) return this;
		// The element and its separator are copied, so setting the arguments does not change the
		// element registered in the parser.
		e=e.copy();
		if (e instanceof Function)
			{
			Function f=(Function)e;
			Separator sep=f.getSeparator();
			sep=(Separator)sep.copy();
			Vector<CalcWert> params=new Vector<>();
			for (CalcErgebnis p:paramList)
				{
				// Each argument is wrapped in a CalcWert of the parser's value class and appended
				// to the separator's arguments.
				CalcWert param=new CalcWert(p,cp.parser.getWertClass());
				
				params.add(param);
				
				sep.getArguments().add(param);
				}
			((Function)e).setArgument(sep);
			Parseable p=f.getOperatorClass().getNewElement();
			p.setParserElement(e);
			
			// When the operator class yields a CalculateFunction, its optimize result replaces
			// this node. Otherwise control falls through and the node is rebuilt from its
			// optimized arguments.
			if (p instanceof CalculateFunction)
				{
				CalculateFunction cf=(CalculateFunction)p;
				CalcErgebnis erg=cf.optimize(vars,cp);
				return erg;
				}
			}
		SymbolFunction ret=new SymbolFunction(name);
		for (int i=0;i<paramList.size();i++)
			{
			ret.paramList.add(paramList.get(i).optimize(vars,cp));				
			}
		return ret;
		}
	
	@Override
	public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
		// This follows the same dispatch as optimize, but calls insertVars on the delegate or on
		// each argument.
		Element e=cp.parser.getElement(name);
		if (e==null) return this;
		e=e.copy();
		if (e instanceof Function)
			{
			Function f=(Function)e;
			Separator sep=f.getSeparator();
			sep=(Separator)sep.copy();
			Vector<CalcWert> params=new Vector<>();
			for (CalcErgebnis p:paramList)
				{
				CalcWert param=new CalcWert(p,cp.parser.getWertClass());
				
				params.add(param);
				
				sep.getArguments().add(param);
				}
			((Function)e).setArgument(sep);
			Parseable p=f.getOperatorClass().getNewElement();
			p.setParserElement(e);
			
			if (p instanceof CalculateFunction)
				{
				CalculateFunction cf=(CalculateFunction)p;
				CalcErgebnis erg=cf.insertVars(vars,cp);
				return erg;
				}
			}
		SymbolFunction ret=new SymbolFunction(name);
		for (int i=0;i<paramList.size();i++)
			{
			ret.paramList.add(paramList.get(i).insertVars(vars,cp));				
			}
		return ret;
		}
	
	
	public CalcErgebnis getParam(int nr)
		{
		return paramList.get(nr);
		}
	
	@Override
	public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException
		{
		Element e=cp.parser.getElement(name);
		// A function the parser does not know is treated as dimensionless.
		if (e==null) return RechenEinheit.EINS;
		e=e.copy();
		if (e instanceof Function)
			{
			Function f=(Function)e;
			Separator sep=f.getSeparator();
			sep=(Separator)sep.copy();
			Vector<CalcWert> params=new Vector<>();
			for (CalcErgebnis p:paramList)
				{
				CalcWert param=new CalcWert(p,cp.parser.getWertClass());
				
				params.add(param);
				
				sep.getArguments().add(param);
				}
			((Function)e).setArgument(sep);
			Parseable p=f.getOperatorClass().getNewElement();
			p.setParserElement(e);
			
			if (p instanceof CalculateFunction)
				{
				CalculateFunction cf=(CalculateFunction)p;
				RechenEinheit erg=cf.toEinheit(vars,cp);
				return erg;
				}
			}
		// Fallback: every argument must be dimensionless. An argument carrying a unit, as in f(3
		// m), raises a RuntimeException.
		for (CalcErgebnis p:paramList)
			{
			if (!p.toEinheit(vars,cp).equals(RechenEinheit.EINS))
				throw new RuntimeException("Einheit nicht bestimmbar, da die Einheitverarbeitung der Funktion "+name+" für Elemente mit Einheit (noch) nicht definiert ist!");
			}
		return RechenEinheit.EINS;
		}
	
	@Override
	public CalcSymbol entferneEinheit(VarHash vars,CalcParams cp)
		{
		// A new node with the same name is built from the unit-free arguments, and this node stays
		// unchanged.
		CalcErgebnis[] p=new CalcErgebnis[paramList.size()];
		for (int i=0;i<paramList.size();i++)
			{
			p[i]=paramList.get(i).entferneEinheit(vars,cp);				
			}
		return new SymbolFunction(name,p);
		}

	@Override 
	public CalcBewertung.EQUAL_WITH_EH equals(CalcErgebnis s,CalcToleranz toleranz)
	{
		if (s==null)
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;		
		if (!(s instanceof SymbolFunction))
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;		
		SymbolFunction x=(SymbolFunction)s;
		// Equality requires the same name and the same argument count; the arguments are then
		// compared pairwise and their verdicts combined with and.
		if (!name.equals(x.name))
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		if (paramList.size()!=x.paramList.size())
			return CalcBewertung.EQUAL_WITH_EH.NotEqual;
		CalcBewertung.EQUAL_WITH_EH ret=CalcBewertung.EQUAL_WITH_EH.Equal;
		for (int i=0;i<paramList.size();i++)
			ret=ret.and(paramList.get(i).equals(x.paramList.get(i),toleranz));
		return ret;			
	}

	public String getName()
		{
		return name;
		}
	
	@Override
	public boolean isBruchRat()
		{
		// A function call is never treated as a rational function.
		return false;
		}
	
	@Override
	public void getUsedVars(HashSet<String> vars)
		{
		for (CalcErgebnis e:paramList)
			{
			e.getUsedVars(vars);
			}  		 		
		}
	
	@Override
	public boolean isFloatingPoint(VarHash vars)
		{
		for(CalcErgebnis p:paramList)
			{
			// Null arguments are skipped; the first floating-point argument ends the search with
			// true.
			if (p==null) continue;
			if (p.isFloatingPoint(vars)) return true;
			}
		return false;
		}
	
	@Override 
	public boolean containsVar(String name)
		{
		for(CalcErgebnis p:paramList)
			{
			if (p==null) continue;
			// The search stops at the first argument that contains the variable.
			if (p.containsVar(name)) return true;
			}
		return false;
		}
	
	}
