/*
 * Implements the calculator's built-in functions as nested subclasses of the calculation-function
 * base classes. Each one overrides optimize, and where needed insertVars (substitution only) and
 * toEinheit (unit inference). Most of them evaluate their arguments first and compute a value only
 * when the mode reaches NUMERIC and the arguments are numeric; otherwise they rebuild themselves
 * symbolically through toCalcErgebnis. The static helpers form the equation solver: solve and
 * solvevalue turn their arguments into equations of the form L=0 plus a list of unknowns, isLinear
 * fills a coefficient matrix row by row, and solveGS runs Gaussian elimination and caches results
 * per question. kill and skill change the caller's VarHash in place, whereas ev, periodic, numint
 * and numdif work on local VarHash instances so their bindings do not leak.
 */
package daten.math.calculate.functions;

import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.math.CalcMaxima;
import daten.math.VarHash;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcCalcable;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcError;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcPhysical;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate.CalculateFunctionGE;
import daten.math.calculate.Calculate.CalculateViewFunction;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.CalculateFunctionBoolsch;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolBruch;
import daten.math.calculate.symbolic.SymbolFunction;
import daten.math.calculate.symbolic.SymbolGleichung;
import daten.math.calculate.symbolic.SymbolInfix;
import daten.math.calculate.symbolic.SymbolProdukt;
import daten.math.calculate.symbolic.SymbolSumme;
import daten.math.calculate.symbolic.SymbolVariable;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.RechenEinheitVektor;
import daten.math.einheiten.ZielEinheit.OPTMODE;
import daten.math.parser.FormelParserException;
import daten.math.parser.Separator;
import daten.math.parser.parse.Parseable;
import daten.math.parser.parse.ParserKlammer;
import daten.math.parser.parse.ParserSeparator;
import daten.plugins.PluginInfo;
import daten.plugins.QuestionPlugin;
import daten.tools.threads.LettoTimer;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class CalculateFunctions
{
	/**
	 * Evaluates a separator-joined sequence of expressions and yields only the value of the last
	 * one, so for arguments a, b, c the result is c after all three were optimized; an empty
	 * sequence throws.
	 */
	@SuppressWarnings("serial")
	public static class Trennzeichen extends CalculateFunction
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
			if (params.length>0)
				return params[params.length-1];
			throw new RuntimeException("Falsche Anzahl von Parametern!!");
		}

		/**
		 * A separator sequence is not a single quantity, so unit inference always fails here.
		 */
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			throw new RuntimeException("Liste mit Trennzeichen hat keine Einheit!");
		}
	}	
	
	/**
	 * Calls a question plugin as PLUGIN(name, p1, p2, ...): the first argument names the plugin,
	 * the rest are handed on to it.
	 */
	@SuppressWarnings("serial")
	public static class Plugin extends CalculateFunction
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
																// PLUGIN(pluginname, param1,param2,....)
			CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
			
			if (params.length < 1)
				throw new FormelParserException(this,"falsche Parameter-Anzahl");

			// The plugin is only invoked once the mode reaches NUMERIC and every argument is
			// numeric; otherwise the call is kept as a symbolic function with its evaluated
			// arguments.
			if (cp.optmode.ge(OPTMODE.NUMERIC) && isNumeric(params))
			{
				// Without a question in cp there is no plugin lookup possible, so the call stays
				// symbolic.
				if ((params.length<=0) || (cp.q==null))
					return toCalcErgebnis(params);
				
				String pluginname = params[0].toStringUnquoted();
				
				Question q = cp.q;				
				QuestionPlugin plugin = q.getPlugin(pluginname);

				if (plugin != null)
				{
					// Strips the plugin name, so for PLUGIN(name, 3, 4) the plugin receives the
					// array [3, 4].
					CalcErgebnis[] pars = new CalcErgebnis[params.length-1];
					for (int i=1;i<params.length;i++)
						pars[i-1] = params[i];
					
					CalcErgebnis ret = plugin.parserPlugin(vars, cp, pars);
					// Only numeric plugin results are accepted; any other result, including null,
					// or an unknown plugin name falls through to the symbolic form below.
					if (ret instanceof CalcNumerical)
						return (CalcNumerical)ret;
				}
			}				

			return toCalcErgebnis(params);			
		}
		
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			return null; // Plugin hat keine Einheit
		}
	}		
	

	/**
	 * Forces full, recursive optimisation of its single argument regardless of the caller's mode
	 * and returns the result unwrapped; any other argument count throws.
	 */
	@SuppressWarnings("serial")
	public static class RatSimp extends CalculateFunctionGE 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars,cp.setOptmode(OPTMODE.FULL).setRekursiv(true));
			if (params.length != 1)
				throw new FormelParserException(this,"falsche Parameter-Anzahl");
			
			return params[0];
		}
	}		
	
	/**
	 * Implements ev(expr, eq1, eq2, ...): evaluates expr with the variables on the left of each
	 * equation bound to their right-hand sides, e.g. x^2 evaluated with x bound to 3.
	 */
	@SuppressWarnings("serial")
	public static class Ev extends CalculateFunctionGE 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			// Bindings come only from the equations; the caller's variables are substituted into
			// expr at the next step instead of being copied here.
			VarHash localvars = new VarHash();

			if (arguments.size()>=1)
				;
			else
				throw new FormelParserException(this,"falsche Parameter-Anzahl für die Berechnung");


			// expr is substituted but not yet optimized, so the nested-ev check below sees the raw
			// function call.
			CalcErgebnis px = ((CalcCalcable)arguments.get(0)).insertVars(vars,cp);
			
			if ((px instanceof SymbolFunction) && (((SymbolFunction )px).getName().equals("ev")))
				throw new FormelParserException(this,"ev(ev()) ist nicht auswertbar und wird deshalb nicht berechnet!!");
			
			Vector<SymbolGleichung> equations = new Vector<SymbolGleichung>();
						
			// Each equation argument is optimized in NUMERIC mode with the caller's variables, so
			// a right-hand side like a+1 is reduced before it is bound.
			for (int i=1;i<arguments.size();i++)
			{
				CalcErgebnis p = ((CalcCalcable)arguments.get(i)).optimize(vars,new CalcParams(OPTMODE.NUMERIC));
				if (  p instanceof SymbolGleichung  )
				{
					equations.add((SymbolGleichung )p);
				}
				else if ( (p instanceof SymbolFunction) && (((SymbolFunction )p).getName().equals("solve")))
				{
					// A solve(eqs, vars) argument turns the whole call into solvevalue(eqs, vars,
					// expr), which solves first and then evaluates expr with the solution;
					// arguments after it are not looked at.
					SymbolFunction fsolve = (SymbolFunction )p;
					CalcErgebnis ret = new SymbolFunction("solvevalue", fsolve.getParam(0),fsolve.getParam(1),px);
					
					return ret;
				}
				else if ( p instanceof CalcVector)
				{
					// Accepts a vector of equations and also the nested shape [[x=1, y=2]]
					// produced by solveGS: when an element is itself a vector, its entries are
					// taken and the outer loop stops at that element.
					CalcVector v = (CalcVector )p;
					for (int j=0;j<v.getDimension();j++)
					{
						if (v.get(j) instanceof CalcVector)
						{
							CalcVector v1 = (CalcVector )(v.get(j));
							for (int k=0;k<v1.getDimension();k++)
							{
								equations.add((SymbolGleichung )(v1.get(k)));
							}
							break;
						}
						equations.add((SymbolGleichung ) (v.get(j)));
					}					
				}
				else				
					throw new FormelParserException(this,"ev muss ab dem 2. Parameter lauter Gleichungen als Parameter haben!!");
	  		}
			
			// Only equations whose left side is a plain variable can bind; the right side becomes
			// that variable's local value under its string form.
			for (SymbolGleichung G:equations)
			{
				if ( !(G instanceof SymbolGleichung)  || !(G.getLinks() instanceof SymbolVariable))
					throw new FormelParserException(this,"falscher Syntax bei ev()!");
				
				SymbolVariable v = (SymbolVariable )G.getLinks();
				CalcErgebnis w = G.getRechts();
				localvars.put(v.toString(), w);
			}
			
			// SYMBOLIC mode is lifted to BRUCH before the final evaluation; all other modes are
			// kept as passed in.
			if (cp.optmode == OPTMODE.SYMBOLIC)
				cp = cp.setOptmode(OPTMODE.BRUCH);
			
			// Substitution and optimisation both use only the local bindings, because the caller's
			// values were already inserted into px above.
			px = px.insertVars(localvars,cp);
			px = px.optimize(localvars, cp);
			
			return px;
		}

		/**
		 * Normalises one ev argument to a SymbolGleichung: an infix '=' is rebuilt as an equation
		 * with OPTMODE.NONE parameters, an existing equation is returned as is, and a variable is
		 * resolved from vars and retried recursively; anything else throws.
		 */
		private SymbolGleichung equation(CalcErgebnis e,VarHash vars,CalcParams cp)
		{
			if ( (e instanceof SymbolInfix) && (((SymbolInfix )e).operator.equals("=")) )
			{
				SymbolInfix si = (SymbolInfix )e;
				SymbolGleichung	ret = new SymbolGleichung(new CalcParams(OPTMODE.NONE), si.getParam(0), si.getParam(1));				
				return ret;
			}				
			else if (  e instanceof SymbolGleichung  )
				return (SymbolGleichung )e;
			else if (e instanceof SymbolVariable)
			{
				e = e.insertVars(vars,cp);
				return equation(e,vars,cp);
			}
			else
				throw new FormelParserException(this,"ev muss ab dem 2. Parameter lauter Gleichungen als Parameter haben!!");			
		}
		
		/**
		 * Substitution-only counterpart of optimize: starts from a copy of the caller's variables,
		 * binds the equations on top and inserts them into expr without optimizing.
		 */
		@Override
		public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
			VarHash localvars = new VarHash();
			localvars.addHashtableCalcErgebnis(vars);

			if (arguments.size()>=1)
				;
			else
				throw new FormelParserException(this,"falsche Parameter-Anzahl für die Berechnung");


			CalcErgebnis px = ((CalcCalcable)arguments.get(0)).insertVars(vars,cp);
			
			if ((px instanceof SymbolFunction) && (((SymbolFunction )px).getName().equals("ev")))
				throw new FormelParserException(this,"ev(ev()) ist nicht auswertbar und wird deshalb nicht berechnet!!");
			
			Vector<SymbolGleichung> equations = new Vector<SymbolGleichung>();
						
			for (int i=1;i<arguments.size();i++)
			{
				// Equations are inserted with an empty VarHash so their left-hand variable keeps
				// its name instead of being replaced by a stored value; a bare variable argument
				// is then resolved from vars, e.g. one that holds an equation.
				CalcErgebnis p = ((CalcCalcable)arguments.get(i)).insertVars(new VarHash(),cp);
				
				if (p instanceof SymbolVariable)
					p = p.insertVars(vars, cp);
				
				if ( (p instanceof SymbolInfix) && (((SymbolInfix )p).operator.equals("=")) )
				{
					equations.add(equation(p,vars,cp));
				}				
				else if (  p instanceof SymbolGleichung  )
				{
					equations.add(equation(p,vars,cp));
				}
				else if ( (p instanceof SymbolFunction) && (((SymbolFunction )p).getName().equals("solve")))
				{
					SymbolFunction fsolve = (SymbolFunction )p;
					CalcErgebnis ret = new SymbolFunction("solvevalue", fsolve.getParam(0),fsolve.getParam(1),px);
					
					return ret;
				}
				else if ( p instanceof CalcVector)
				{
					CalcVector v = (CalcVector )p;
					for (int j=0;j<v.getDimension();j++)
					{
						if (v.get(j) instanceof CalcVector)
						{
							CalcVector v1 = (CalcVector )(v.get(j));
							for (int k=0;k<v1.getDimension();k++)
							{
								equations.add(equation(v1.get(k),vars,cp));
							}
							break;
						}
						equations.add(equation(v.get(j),vars,cp));
					}					
				}
				else				
					throw new FormelParserException(this,"ev muss ab dem 2. Parameter lauter Gleichungen als Parameter haben!!");
	  		}
			
			for (SymbolGleichung G:equations)
			{
				if ( !(G instanceof SymbolGleichung)  || !(G.getLinks() instanceof SymbolVariable))
					throw new FormelParserException(this,"falscher Syntax bei ev()!");
				
				SymbolVariable v = (SymbolVariable )G.getLinks();
				// Unlike optimize, right-hand sides receive the caller's variables here, because
				// the equation arguments were inserted without them above.
				CalcErgebnis w = G.getRechts().insertVars(vars, cp);
				localvars.put(v.toString(), w);
			}
			
			px = px.insertVars(localvars,cp);
			return px;
		}
	
		
	}
	
	/**
	 * Removes variables from the caller's VarHash, which is modified in place, and returns how
	 * many were removed; kill(all) passes the table to removeHashtableCalcErgebnis with itself as
	 * argument and reports the size held before.
	 */
	@SuppressWarnings("serial")
	public static class Kill extends CalculateFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			if (arguments.size()>=1)
				;
			else
				throw new FormelParserException(this,"falsche Parameter-Anzahl für die Berechnung");

			// The size before removal is kept so the result is the difference, e.g. 5 variables
			// before and 3 after gives 2; names that were not defined do not count.
			int n = vars.size();
			// Arguments are taken in NONE mode so variable names stay names and are not replaced
			// by their values.
			CalcErgebnis[] params = getArgumentsOptimized(vars,cp.setOptmode(OPTMODE.NONE).setRekursiv(true));

			if ((params.length==1) && (params[0] instanceof SymbolVariable) && (((SymbolVariable )params[0]).getName().equals("all")))
			{
				vars.removeHashtableCalcErgebnis(vars);
				return new CalcLong(n);
			}
			
			for (CalcErgebnis px:params)
			{
				// A plain variable falls through to the removal after the if-chain; a vector
				// removes each of its variables and skips that step via continue; anything else
				// throws.
				if (px instanceof SymbolVariable)
					;
				else if (px instanceof CalcVector)
				{
					CalcVector v = (CalcVector )px;
					for (int i=0;i<v.getDimension();i++)
					{
						if (v.get(i) instanceof SymbolVariable)
							vars.remove(((SymbolVariable )(v.get(i))).getName());
						else
							throw new FormelParserException(this,"Fehler bei kill()!");							
					}						
					continue;
				}
				else
					throw new FormelParserException(this,"Fehler bei kill()!");
					
				vars.remove(((SymbolVariable )px).getName());				
			}
			return new CalcLong(n-vars.size());
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			throw new RuntimeException("kill hat keine Einheit!!");
		}		
		
		/**
		 * Substitution uses an empty VarHash so the listed names are never replaced by their
		 * stored values.
		 */
		@Override
		public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsInsertVars(new VarHash(),cp);
			return toCalcErgebnis(params);
		}				
	}		
	
	/**
	 * Deletes every SymbolVariable with the given name from the list; walking backwards keeps the
	 * remaining indices valid while elements are removed.
	 */
	private static void removeVar(Vector<CalcErgebnis> vars,String var)
	{
		for (int i=vars.size()-1;i>=0;i--)
		{
			if ( (vars.get(i) instanceof SymbolVariable) && (((SymbolVariable )vars.get(i)).getName().equals(var)))
				vars.remove(i);
		}
	}

	/**
	 * Returns a vector of SymbolVariables for all currently defined variables except the listed
	 * ones; unlike kill it leaves the caller's VarHash unchanged.
	 */
	@SuppressWarnings("serial")
	public static class AllBut extends CalculateFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			if (arguments.size()>=1)
				;
			else
				throw new FormelParserException(this,"falsche Parameter-Anzahl für die Berechnung");

										//Parameter sind nun die Variablen ohne die gespeichert wird
			CalcErgebnis[] params = getArgumentsOptimized(new VarHash(),cp.setOptmode(OPTMODE.NONE).setRekursiv(true));

			// Starts from every defined name and strikes out the arguments, so with a, b, c
			// defined allbut(b) yields a vector of a and c in keySet order.
			Vector<CalcErgebnis> rv = new Vector<CalcErgebnis>();
			for (String vname:vars.keySet())
				rv.add(new SymbolVariable(vname));
				
			for (CalcErgebnis px:params)
			{
				if (px instanceof SymbolVariable)
					;
				else if (px instanceof CalcVector)
				{
					CalcVector v = (CalcVector )px;
					for (int i=0;i<v.getDimension();i++)
					{
						if (v.get(i) instanceof SymbolVariable)
							removeVar(rv,((SymbolVariable )(v.get(i))).getName());
						else
							throw new FormelParserException(this,"Fehler bei kill()!");							
					}						
					continue;
				}
				else
					throw new FormelParserException(this,"Fehler bei kill()!");
					
				removeVar(rv,((SymbolVariable )px).getName());					
			}
			return new CalcVector(rv);
		}
		
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			throw new RuntimeException("allbut hat keine Einheit!!");
		}		
		
		@Override
		public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsInsertVars(new VarHash(),cp);
			return toCalcErgebnis(params);
		}				
	}

	/**
	 * Keeps only the listed variables and removes all others from the caller's VarHash, returning
	 * the number removed; with a, b, c defined, skill(a) removes b and c and returns 2.
	 */
	@SuppressWarnings("serial")
	public static class SKill extends CalculateFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{							// [x,y,z]:=SKILL(a,b,c,d,ee,f,g)  --> x,y,z=Speicherplätze ;a,b,c,d,e..=welche gelöscht werden sollen
			if (arguments.size()>=1)
				;
			else
				throw new FormelParserException(this,"falsche Parameter-Anzahl für die Berechnung");

			int n = vars.size();
										//Parameter sind nun die Variablen, welche gelöscht werden
			CalcErgebnis[] params = getArgumentsOptimized(new VarHash(),cp.setOptmode(OPTMODE.NONE).setRekursiv(true));

			// vnames begins as all defined names; the arguments are struck from it, and what
			// remains is removed from vars afterwards.
			Vector<String> vnames = new Vector<String>();
			vnames.addAll(vars.keySet());
				
			for (CalcErgebnis px:params)
			{
				if (px instanceof SymbolVariable)
					;
				else if (px instanceof CalcVector)
				{
					CalcVector v = (CalcVector )px;
					for (int i=0;i<v.getDimension();i++)
					{
						if (v.get(i) instanceof SymbolVariable)
							vnames.remove(((SymbolVariable )(v.get(i))).getName());
						else
							throw new FormelParserException(this,"Fehler bei selective_kill()!");							
					}						
					continue;
				}
				else
					throw new FormelParserException(this,"Fehler bei selective_kill()!");
					
				vnames.remove(((SymbolVariable )px).getName());					
			}
			
			for (String name:vnames)
				vars.remove(name);

			return new CalcLong(n-vars.size());
		}
		
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			throw new RuntimeException("allbut hat keine Einheit!!");
		}		
		
		@Override
		public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsInsertVars(new VarHash(),cp);
			return toCalcErgebnis(params);
		}				
	}
	
	/**
	 * Fills row nr of the coefficient matrix M and right-hand side E for one equation of the form
	 * L=0 over the unknowns vars, and returns false if it is not linear in them. The row is reset
	 * to zero first; a non-zero right side, or a vars list whose length differs from E, rejects
	 * the equation. Example: 2*x+3*y-5=0 with vars [x,y] gives the row [2, 3] and E[nr] = 0 - (-5)
	 * = 5.
	 */
	public static boolean isLinear(CalcParams cp,SymbolGleichung g,Vector<String> vars,CalcErgebnis[][] M,CalcErgebnis[] E,int nr)
	{
		if (vars.size() != E.length)
			return false;
		
		E[nr] = new CalcLong(0);		
		
		for (int i=0;i<vars.size();i++)
			M[nr][i] = new CalcLong(0);
		
		if (!g.getRechts().isNull())
			return false;
		
		return isLinear(cp,g.getLinks(),vars,M,E,nr);
	}
	
	/**
	 * Recursively distributes one term over the row: constants are subtracted into E, an unknown
	 * adds 1 to its coefficient, sums recurse term by term, and a product or fraction containing
	 * an unknown contributes the quotient term/unknown as its coefficient.
	 */
	private static boolean isLinear(CalcParams cp,CalcErgebnis t,Vector<String> vars,CalcErgebnis[][] M,CalcErgebnis[] E,int nr)
	{
		if ( (t instanceof CalcVector) || (t instanceof CalcMatrix) )
			return false;					// können keine sein
		
		if (t instanceof CalcNumerical)
		{
			E[nr] = E[nr].sub(cp, t);
			return true;
		}
		
		// A variable that is not an unknown is a symbolic constant and moves to the right-hand
		// side like a number, so for x+a=0 with unknown x the row gets coefficient 1 and E[nr]
		// becomes -a.
		if (t instanceof SymbolVariable)
		{
			SymbolVariable v = (SymbolVariable )t;
			boolean gesucht = false;
			for (int i=0;i<vars.size();i++)
			{
				if (vars.get(i).equals(v.getName()))
				{
					M[nr][i] = M[nr][i].plus(cp, new CalcLong(1));
					gesucht = true;
				}					
			}
			if (!gesucht)
			{
				E[nr] = E[nr].sub(cp, v);
			}
			return true;
		}
		
		if (t instanceof SymbolSumme)
		{
			SymbolSumme S = (SymbolSumme )t;
			for (CalcErgebnis x : S.getTerms())
			{
				if (!isLinear(cp,x, vars,M,E,nr))
					return false;
			}
			return true;
		}
		
		// Only the first unknown found in the product is divided out; if the quotient still
		// contains an unknown, as in x*y, the term is non-linear. For 3*x the quotient 3 is added
		// to x's coefficient.
		if ( (t instanceof SymbolProdukt) || (t instanceof SymbolBruch) )
		{
			SymbolProdukt P = (SymbolProdukt )t;
			Vector<String> cv = P.getVars();		// eine Konstante x Variable
			
			for (int i=0;i<vars.size();i++)
			{
				for (int j=0;j<cv.size();j++)
				{
					if (vars.get(i).equals( cv.get(j))) 
					{
						String v = vars.get(i);
						CalcErgebnis tx = t.div(cp,new SymbolVariable(v));
						if (containsVars(tx,vars))
							return false;
						M[nr][i] = M[nr][i].plus(cp, tx);
						return true;
					}						
				}				
			}			
		}			
			
		
		// Any remaining term free of unknowns, such as a product of constants, goes to the
		// right-hand side; a term that still contains an unknown is non-linear.
		if (!containsVars(t, vars))
		{
			E[nr] = E[nr].sub(cp, t);
			return true;
		}
		
		return false;		
	}


	/**
	 * True when any variable occurring in a is one of the listed names.
	 */
	private static boolean containsVars(CalcErgebnis a,Vector<String> vars)
	{
		Vector<String> v = a.getVars();		
		for (String x:v)
		{
			for (String y:vars)
				if (x.equals(y))
					return true;
		}
		
		return false;		
	}	
	
	/**
	 * Turns the second solve argument into the list of unknown names: a single variable gives a
	 * one-element list, a vector must contain only distinct variables, and anything else throws.
	 */
	private static Vector<String> getGesuchteVariable(CalcErgebnis varlist)
	{
		Vector<String> V = new Vector<String>();
		
		if (varlist instanceof SymbolVariable)
		{
			V.add(((SymbolVariable )varlist).getName());			
		}
		else if (varlist instanceof CalcVector)
		{
			CalcVector v = (CalcVector )varlist;
			for (int i=0;i<v.getDimension();i++)
			{
				if (v.get(i) instanceof SymbolVariable)
				{
					for (int j=0;j<V.size();j++)
					{
						if (V.get(j).equals(( (SymbolVariable )(v.get(i))).getName()))
							throw new RuntimeException("Variable doppelt in Variablenliste!");
					}					
					V.add(((SymbolVariable )(v.get(i))).getName());
				}					
				else
					throw new RuntimeException("Solve ist nur mit Gleichungen und Variablenliste möglich!(1)");
			}				
		}
		else
			throw new RuntimeException("Solve ist nur mit Gleichungen und Variablenliste möglich!(2)");
		
		return V;
	}
	
	/**
	 * Collects the equations from a single equation or a vector of equations and rewrites each
	 * into left-side form via toLeftSideEquation; any other element type throws.
	 */
	private static Vector<SymbolGleichung> getGleichungssystem(CalcErgebnis gleichungen,CalcParams cp)
	{
		Vector<SymbolGleichung> GS = new Vector<SymbolGleichung>();
		if (gleichungen instanceof SymbolGleichung)
		{
			GS.add(((SymbolGleichung )gleichungen).toLeftSideEquation(cp));
		}
		else if (gleichungen instanceof CalcVector)
		{
			CalcVector v = (CalcVector )gleichungen;
			for (int i=0;i<v.getDimension();i++)
			{
				if (v.get(i) instanceof SymbolGleichung)
				{
					SymbolGleichung g = (SymbolGleichung )(v.get(i));
					GS.add(g.toLeftSideEquation(cp));
				}					
				else
					throw new RuntimeException("Solve ist nur mit Gleichungen und Variablenliste möglich!(3)");
			}				
		}
		else
			throw new RuntimeException("Solve ist nur mit Gleichungen und Variablenliste möglich!(4)");

		return GS;
	}
	
	/**
	 * Optimizes each equation in place: one that reduces to true carries no information and is
	 * dropped, one that reduces to false makes the system unsolvable, and the rest must keep a
	 * zero right-hand side or the system is rejected.
	 */
	private static void makeGSlinksseitig(Vector<SymbolGleichung> GS,CalcParams cp)
	{
		for (int i=0;i<GS.size();i++)
		{
			CalcErgebnis g = GS.get(i).optimize(cp);
			if (g instanceof CalcBoolean)
				if (g.toBoolean())
				{
					GS.remove(i);
					i--;		// das gleiche Element nochmals prüfen, jetzt steht gerade ein anderes darin
				}
				else
					throw new RuntimeException("Gleichungssystem kann nicht gelöst werden!");
			else if ((g instanceof SymbolGleichung) && ((SymbolGleichung )g).getRechts().isNull())
				GS.set(i, (SymbolGleichung )g);
			else
				throw new RuntimeException("Gleichungssystem kann nicht gelöst werden!");
		}
	}
	
	/**
	 * Solves GS for the unknowns V, where GV holds every variable that appears in the equations. A
	 * single equation is handed to SymbolGleichung.solve; larger systems must be linear and are
	 * solved by Gaussian elimination. When cp holds a question, every outcome, including the error
	 * value, is cached in its SolveBuffer under a key made from the string forms of all inputs, so
	 * the same solve is answered from the cache next time.
	 */
	private static CalcErgebnis solveGS(Vector<SymbolGleichung> GS,Vector<String> GV,Vector<String> V,CalcParams cp)
	{
		String key = null;
		
		if (cp.q != null)
		{			
			key = GS.toString() + GV.toString() + V.toString() + cp.toString();
			if (cp.q.SolveBuffer.containsKey(key))
				return (CalcErgebnis )cp.q.SolveBuffer.get(key);
		}
		
		if (GS.size()==1)
		{
			// Each value returned for the single unknown becomes an equation unknown=value, giving
			// a flat vector with one equation per returned value.
			Vector<CalcErgebnis> e = GS.get(0).solve(V.get(0),cp);
			
			CalcErgebnis[] r = new CalcErgebnis[e.size()];
			for (int i=0;i<e.size();i++)
				r[i] = new SymbolGleichung(cp,new SymbolVariable(V.get(0)),e.get(i));
			
			CalcErgebnis ret = new CalcVector(r);
			
			if (cp.q != null)
				cp.q.SolveBuffer.put(key, ret);
			
			return ret;
		}
		
		// The system is only attempted when every unknown actually occurs in the equations.
		boolean isloesbar = true;
		for (String v:V)
			if (isloesbar)
			{
				if (!GV.contains(v))
					isloesbar = false;
			}
		
		boolean isnumerisch = false;
		
		// Because every unknown is in GV whenever the system is attempted, equal sizes mean no
		// other symbols occur and the elimination works on pure numbers.
		if (GV.size()==V.size())
			isnumerisch = true;

		// CV lists the remaining symbolic constants, which end up in E and make the solution
		// symbolic.
		Vector<String> CV = new Vector<String>();
		for (String v:GV)
		{
			if (!V.contains(v))
				CV.add(v);			
		}

		
		if (isloesbar)
		{
			CalcErgebnis[][] GM = new CalcErgebnis[V.size()][V.size()];
			CalcErgebnis[] GE = new CalcErgebnis[V.size()];
		
			boolean linear = true;
			// Row i of GM and GE is filled from equation i; the callers ensure that the number of
			// equations equals the number of unknowns, so the matrix is square.
			for (int i=0;(i<GS.size())&&(linear);i++)
			{
				SymbolGleichung g = GS.get(i);
				if (!isLinear(cp,g,V,GM,GE,i))
					linear = false;
			}
			
			if (linear)
			{
				CalcMatrix M = new CalcMatrix(GM);
				CalcVector E = new CalcVector(GE);

				if (CV.size() == 1) 
					System.out.println("eine Variable bleibt!");
				
				// Elimination runs for purely numeric systems, and for symbolic ones only with
				// fewer than 10 rows in LOESUNG mode; otherwise the error value below is returned.
				if (isnumerisch || ((M.getZeilen()<10)&&(cp.calcmode==CalcParams.CALCMODE.LOESUNG)))
				{
					CalcVector erg = M.gauss(cp,E);
					
					CalcErgebnis[] ev = new CalcErgebnis[erg.getDimension()];
					for (int i=0;i<erg.getDimension();i++)
					{
						SymbolGleichung g = new SymbolGleichung(cp, new SymbolVariable(V.get(i)), erg.get(i));
						ev[i] = g;
					}
					
					// The solution is wrapped as a vector holding one vector of equations, e.g.
					// [[x=1, y=2]]; ev and solvevalue unpack this nesting.
					CalcErgebnis ret = new CalcVector(new CalcVector(ev));
					if (cp.q != null)
						cp.q.SolveBuffer.put(key, ret);

					return ret;				
				}
			}									
		}
		
		CalcErgebnis ret = new CalcError("Gleichungssystem konnte nicht berechnet werden!");
		if (cp.q != null)
			cp.q.SolveBuffer.put(key, ret);

		return ret;		
	}
	
	/**
	 * Implements solve(equations, unknowns) in FULL, non-symbolic mode and returns the solution
	 * vector from solveGS, or the unevaluated solve call when the system cannot be solved.
	 */
	@SuppressWarnings("serial")
	public static class Solve extends CalculateFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			cp = cp.setOptmode(OPTMODE.FULL).setSymbolicMode(false);
			
			if (arguments.size()!=2)
				throw new RuntimeException("Solve ist nur mit Gleichungen und Variablenliste möglich!");
			
			
			// Variables that currently hold a pending solvevalue call are left out while the
			// unknown list is evaluated, so an unknown name is not replaced by such a call.
			VarHash varsV = new VarHash();
			for (String vname:vars.keySet())
			{
				CalcErgebnis v = vars.getErgebnis(vname);
				if ((v instanceof SymbolFunction) && ((SymbolFunction )v).getName().equals("solvevalue"))
					;
				else
					varsV.putGet(vars, vname);
			}			
			
			
			CalcErgebnis varlist = ((CalcCalcable )arguments.get(1)).optimize(varsV,cp);		
			// welche Variable soll berechnet werden		
			Vector<String> V = getGesuchteVariable(varlist);							
			
			VarHash varsGS = new VarHash();    // Variablenliste für das Gleichungssystem ohne die gesuchten Variablen
			for (String vname:vars.keySet())
			{
				if (!V.contains(vname))
					varsGS.putGet(vars, vname);
			}
			
			// Leaving the unknowns out of varsGS keeps them symbolic while the known variables are
			// substituted into the equations.
			CalcErgebnis gleichungen = ((CalcCalcable )arguments.get(0)).optimize(varsGS,cp);				
			Vector<SymbolGleichung> GS = getGleichungssystem(gleichungen,cp);		
			
			// GV is read before identities are removed, so a variable that only occurs in a
			// dropped equation still counts as present.
			Vector<String> GV = gleichungen.getVars();							
			// Welche Variablen kommen im Gleichungssystem eigentlich drinnen vor			

			makeGSlinksseitig(GS,cp);					// Gleichungen von der Form A=B umformen auf A=0
			

			// The count is checked after identities were dropped, so solve([x=x, y=2], [y]) keeps
			// one equation for one unknown and is accepted.
			if (	GS.size() == V.size())    // Gleichungen = gesuchte Variable (zB. solve([V_R=R*I,U=R*I,F=m*a],[I,a]) --> JA
				;
			else			
				throw new RuntimeException("Anzahl der Gleichungen muss bei Solve gleich wie die Anzahl der unbekannten sein!");	
			
			CalcErgebnis ret = solveGS(GS, GV, V,cp);	
			// A failed solve yields the call rebuilt from the evaluated equations and unknowns, so
			// it can be evaluated again later.
			if ((ret == null)||(ret instanceof CalcError))
			{
				ret = new SymbolFunction(getFunctionName(), gleichungen,varlist);				
			}
				
			return ret;
		}
		
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			throw new RuntimeException("Solve hat keine Einheit!!");
		}			
	}

	
	/**
	 * Implements solvevalue(equations, unknowns, expr): solves like solve, then evaluates expr
	 * with the unknowns bound to their solutions, e.g. solvevalue([x+y=3, x-y=1], [x,y], x*y)
	 * solves to x=2, y=1 and yields 2.
	 */
	@SuppressWarnings("serial")
	public static class SolveValue extends CalculateFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			cp = cp.setOptmode(OPTMODE.FULL).setSymbolicMode(false);
			
			if (arguments.size()!=3)
				throw new RuntimeException("SolveValue ist nur mit Gleichungen,Variablenliste und Ausdruck möglich!");
			
			
			// The unknown list is evaluated with an empty VarHash so names stay names even if the
			// caller has values for them.
			CalcErgebnis varlist = ((CalcCalcable )arguments.get(1)).optimize(new VarHash(),cp);		
			// welche Variable soll berechnet werden		
			Vector<String> V = getGesuchteVariable(varlist);							
			
			VarHash varsGS = new VarHash();    // Variablenliste für das Gleichungssystem ohne die gesuchten Variablen
			for (String vname:vars.keySet())
			{
				if (!V.contains(vname))
					varsGS.putGet(vars, vname);
			}
			
			
			CalcCalcable cc = (CalcCalcable )arguments.get(0);
			CalcErgebnis gleichungen = cc.optimize(varsGS,cp);
			
			
				
			Vector<SymbolGleichung> GS = getGleichungssystem(gleichungen,cp);		
			
			Vector<String> GV = gleichungen.getVars();							
			// Welche Variablen kommen im Gleichungssystem eigentlich drinnen vor			

			makeGSlinksseitig(GS,cp);					// Gleichungen von der Form A=B umformen auf A=0
			
			if (	GS.size() == V.size())    // Gleichungen = gesuchte Variable (zB. solve([V_R=R*I,U=R*I,F=m*a],[I,a]) --> JA
				;
			else			
				throw new RuntimeException("Anzahl der Gleichungen muss bei Solve gleich wie die Anzahl der unbekannten sein!");	
			
			CalcErgebnis ret = solveGS(GS, GV, V,cp);	
			// When solving fails, the call is kept symbolic, with the expression optimized against
			// the known variables only.
			if ((ret == null)||(ret instanceof CalcError))
			{
				CalcErgebnis ausdruck = ((CalcCalcable )arguments.get(2)).optimize(varsGS,cp);
				ret = new SymbolFunction(getFunctionName(), gleichungen,varlist,ausdruck);				
				return ret;
			}
			
			Vector<SymbolGleichung> equations = new Vector<SymbolGleichung>();
			
			for (int i=1;i<arguments.size();i++)
			{
				if ( ret instanceof SymbolGleichung  )
				{
					equations.add((SymbolGleichung )ret);
				}
				else if ( ret instanceof CalcVector)
				{
					CalcVector v = (CalcVector )ret;
					for (int j=0;j<v.getDimension();j++)
					{
						if (v.get(j) instanceof CalcVector)
						{
							CalcVector v1 = (CalcVector )(v.get(j));
							for (int k=0;k<v1.getDimension();k++)
							{
								equations.add((SymbolGleichung )(v1.get(k)));
							}
							break;
						}
						equations.add((SymbolGleichung ) (v.get(j)));
					}					
				}
				else				
					throw new FormelParserException(this,"Fehler im berechneten Lösungsvektor");
	  		}
			
			// Each solution equation binds its left-hand unknown in varsGS, on top of the known
			// variables, before expr is substituted and optimized.
			for (SymbolGleichung G:equations)
			{
				if ( !(G instanceof SymbolGleichung)  || !(G.getLinks() instanceof SymbolVariable))
					throw new FormelParserException(this,"Fehler im berechneten Lösungsvektor!!");
				
				SymbolVariable v = (SymbolVariable )G.getLinks();
				CalcErgebnis w = G.getRechts();
				varsGS.put(v.toString(), w);
			}						
							
			CalcErgebnis ausdruck = ((CalcCalcable )arguments.get(2)).insertVars(varsGS,cp);
		    ausdruck = ausdruck.optimize(varsGS, cp);
			return ausdruck;
		}
		
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			throw new RuntimeException("SolveValue hat keine Einheit!!");
		}			
		
		/**
		 * Substitution-only form: inserts the known variables into the equations and expr while
		 * keeping the unknowns symbolic, and returns the solvevalue call itself.
		 */
		@Override
		public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
			if (arguments.size()!=3)
				throw new RuntimeException("SolveValue ist nur mit Gleichungen,Variablenliste und Ausdruck möglich!");
			
			
			CalcErgebnis varlist = ((CalcCalcable )arguments.get(1)).insertVars(new VarHash(),cp);		
			// welche Variable soll berechnet werden		
			Vector<String> V = getGesuchteVariable(varlist);							
			
			VarHash varsGS = new VarHash();    // Variablenliste für das Gleichungssystem ohne die gesuchten Variablen
			for (String vname:vars.keySet())
			{
				if (!V.contains(vname))
					varsGS.putGet(vars, vname);
			}
			
			
			CalcCalcable cc = (CalcCalcable )arguments.get(0);
			CalcErgebnis gleichungen = cc.insertVars(varsGS,cp);
			
			
			CalcErgebnis ausdruck = ((CalcCalcable )arguments.get(2)).insertVars(varsGS,cp);
			CalcErgebnis ret = new SymbolFunction(getFunctionName(), gleichungen,varlist,ausdruck);				
			
			return ret;
		}
		
	}		
	
	/**
	 * Returns one unit of its argument's quantity: for a physical value such as 5 m the result is
	 * 1.0 m, for a plain number it is 1; outside numeric evaluation the argument is returned
	 * unchanged.
	 */
	@SuppressWarnings("serial")
	public static class Eh extends CalculateFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
			
			if (params.length != 1)
				throw new FormelParserException(this,"falsche Parameter-Anzahl");

			if (cp.optmode.ge(OPTMODE.NUMERIC) && isNumeric(params))
			{
				if (params[0] instanceof CalcPhysical)
				{					
					Einheit e = ((CalcPhysical )params[0]).getRechenEinheit().toEinheit();
					return new CalcDoubleEinheit(1.0, e);				
				}
				else
					return new CalcLong(1);
			}		
			else
				return params[0];
		}
		
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			// The unit is that of the argument, since the value is 1 in that unit.
			return ((CalcCalcable )arguments.get(0)).toEinheit(vars,cp);
		}
	}
	
	/**
	 * Optimizes its single argument in FULL mode; a non-numeric result is wrapped again in a
	 * function named by this call's parser text, so the opt marker remains on the result.
	 */
	@SuppressWarnings("serial")
	public static class Opt extends CalculateFunctionGE 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			if (arguments.size() == 1)
			{
				cp = cp.setOptmode(OPTMODE.FULL);						
				CalcErgebnis erg = ((CalcCalcable )arguments.get(0)).optimize(vars,cp);
				if (!erg.isNumeric())
				{
					Parseable p = this.getParserElement().getParseableObject();
					CalcSymbol s = new SymbolFunction(p.getParserElement().getText(), erg);
					return s;
				}
				return erg;
			}
			else
				throw new FormelParserException(this,"opt muss genau einen Parameter haben!!");			
		}
	}
	
	/**
	 * Optimizes its argument in ORDER mode, then uses getMode to decide whether and how to keep
	 * the call: mode 1 wraps only non-numeric results, mode 11 always wraps, modes 2, 12 and 13
	 * wrap with an extra number argument of 2, 11 and 13, and any other mode returns the bare
	 * result.
	 */
	@SuppressWarnings("serial")
	public static class OptOrder extends CalculateViewFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			int mode=this.getMode(vars, cp);
			cp = cp.setOptmode(OPTMODE.ORDER);						
			CalcErgebnis erg = ((CalcCalcable )arguments.get(0)).optimize(vars,cp);
			
			switch(mode)
			{
				case 1:	if (!erg.isNumeric())
						{
							
							return new SymbolFunction(getFunctionName(),erg);
						}
						return erg;
						
				case 2:	break;
				
				case 11:return new SymbolFunction(getFunctionName(),erg);
						
				case 12:return new SymbolFunction(getFunctionName(),erg,new CalcLong(11));
						
				case 13:return new SymbolFunction(getFunctionName(),erg,new CalcLong(13));
							
				default: return erg;
			}
			return new SymbolFunction(getFunctionName(),erg,new CalcLong(2));
		}
	}
	
	/**
	 * Raises the mode to at least NUMERIC and switches symbolic mode off for its single argument;
	 * a result that is still not numeric is rewrapped under this call's name.
	 */
	@SuppressWarnings("serial")
	public static class NumberOpt extends CalculateFunctionGE 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			if (arguments.size() == 1)
			{
				if (!cp.optmode.ge(OPTMODE.NUMERIC))
					cp = cp.setOptmode(OPTMODE.NUMERIC);
				cp = cp.setSymbolicMode(false);
				CalcErgebnis erg = ((CalcCalcable )arguments.get(0)).optimize(vars,cp);
				if (!erg.isNumeric())
				{
					Parseable p = this.getParserElement().getParseableObject();
					CalcSymbol s = new SymbolFunction(p.getParserElement().getText(), erg);
					return s;
				}
				return erg;
			}
			else
				throw new FormelParserException(this,"number muss genau einen Parameter haben!!");			
		}
	}		
	

	/**
	 * Same as number() except that symbolic mode is switched on, so evaluation at NUMERIC level or
	 * above runs with symbolic handling enabled.
	 */
	@SuppressWarnings("serial")
	public static class MatheOpt extends CalculateFunctionGE 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			if (arguments.size() == 1)
			{
				if (!cp.optmode.ge(OPTMODE.NUMERIC))
					cp = cp.setOptmode(OPTMODE.NUMERIC);

				cp = cp.setSymbolicMode(true);

				CalcErgebnis erg = ((CalcCalcable )arguments.get(0)).optimize(vars,cp);
				if (!erg.isNumeric())
				{
					Parseable p = this.getParserElement().getParseableObject();
					CalcSymbol s = new SymbolFunction(p.getParserElement().getText(), erg);
					return s;
				}
				return erg;
			}
			else
				throw new FormelParserException(this,"mathe muss genau einen Parameter haben!!");			
		}

	}	

	/**
	 * Evaluates its single argument with symbolic mode on and only the non-numeric variables
	 * visible; outside VIEW mode the result is always wrapped in this call's name.
	 */
	@SuppressWarnings("serial")
	public static class Symbolic extends CalculateFunctionGE
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			VarHash localVars = new VarHash();
			// The filtered table replaces vars for the rest of the method, so variables bound to
			// numbers stay unevaluated symbols in the argument.
			for (String v:vars.keySet())
			{
				CalcErgebnis var = vars.getErgebnis(v);
				if (!(var instanceof CalcNumerical))
					localVars.put(v, var);
			}
			vars = localVars;
			
			if (arguments.size() == 1)
			{
				if (!cp.optmode.ge(OPTMODE.NUMERIC))
					cp = cp.setOptmode(OPTMODE.NUMERIC);

				cp = cp.setSymbolicMode(true);

				CalcErgebnis erg = ((CalcCalcable )arguments.get(0)).optimize(vars,cp);
				
				if (cp.calcmode==CalcParams.CALCMODE.VIEW)
					return erg;
				
				Parseable p = this.getParserElement().getParseableObject();
				CalcSymbol s = new SymbolFunction(p.getParserElement().getText(), erg);
				return s;
			}
			else
				throw new FormelParserException(this,"symbolic muss genau einen Parameter haben!!");			
		}
	}	
	
	/**
	 * Accepted as a boolean function but always evaluates to false, whatever its arguments.
	 */
	@SuppressWarnings("serial")
	public static class Declare extends CalculateFunctionBoolsch 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			return new CalcBoolean(false);
		}
	}	
	

	/**
	 * runtime(expr): outside MAXIMA mode and with a question present, runs the question's Maxima
	 * field through CalcMaxima and evaluates expr against the variables Maxima produced; otherwise
	 * the argument is only processed without variables.
	 */
	@SuppressWarnings("serial")
	public static class CalcRuntime extends CalculateFunctionGE 
	{		
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			if (arguments.size() == 1)
			{
				if ((cp.calcmode==CalcParams.CALCMODE.MAXIMA)||cp.q==null)
				{
					// In MAXIMA mode or without a question, the argument is processed in NONE mode
					// with an empty VarHash and handed to toCalcErgebnis, the same rebuild the
					// other functions use for their symbolic form.
					CalcErgebnis erg = ((CalcCalcable )arguments.get(0)).optimize(new VarHash(),cp.setOptmode(OPTMODE.NONE));
					return toCalcErgebnis(erg);
				}
				else 
				{
					cp = cp.setSymbolicMode(false);
					CalcMaxima m = new CalcMaxima(CalcMaxima.PARSER.INTERN,false,cp.q);
					String MaximaFeld = cp.q.getMaxima();
					// The Maxima field is passed through PluginInfo.reloadMaximaFull before
					// execution, and the current cp.vars are loaded first so the script can refer
					// to them.
					MaximaFeld = PluginInfo.reloadMaximaFull(cp.q, MaximaFeld);
					try {
						m.addVars(cp.vars);
						m.execute(MaximaFeld);						
						VarHash localVars = m.getVars();
						CalcErgebnis erg = ((CalcCalcable )arguments.get(0)).optimize(localVars, cp);						
						return erg;
					} catch (MaximaTimeoutException e) {
						return new CalcError("Maxima-Timeout bei der Berechnung");
					}
				}
			}
			else
				throw new FormelParserException(this,"runtime muss genau einen Parameter haben!!");			
		}
		
	}

	/**
	 * Evaluates its single argument with optimisation switched off (NONE) and returns the result
	 * without a wrapper.
	 */
	@SuppressWarnings("serial")
	public static class NoOpt extends CalculateFunctionGE 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			if (arguments.size() == 1)
			{
				cp = cp.setOptmode(OPTMODE.NONE);
				CalcErgebnis erg = ((CalcCalcable )arguments.get(0)).optimize(vars,cp);
				return erg;
			}
			else
				throw new FormelParserException(this,"opt muss genau einen Parameter haben!!");			
		}

	}	

	/**
	 * Passes its single argument through with the caller's parameters unchanged; its only effect
	 * is the argument-count check.
	 */
	@SuppressWarnings("serial")
	public static class NoOp extends CalculateFunctionGE 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			if (arguments.size() == 1)
			{
				CalcErgebnis erg = ((CalcCalcable )arguments.get(0)).optimize(vars,cp);
				return erg;
			}
			else
				throw new FormelParserException(this,"noop muss genau einen Parameter haben!!");			
		}

	}	
	
	/**
	 * if(cond, a, b): all three arguments are optimized first, then a numeric boolean condition
	 * picks a or b. A numeric non-boolean condition throws; below NUMERIC mode or with a symbolic
	 * condition the call stays symbolic.
	 */
	@SuppressWarnings("serial")
	public static class IF extends CalculateFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
			if (params.length != 3)
				throw new FormelParserException(this,"falsche Parameter-Anzahl");


			if ( cp.optmode.ge(OPTMODE.NUMERIC) && (params[0] instanceof CalcNumerical) )
			{
				if ( params[0] instanceof CalcBoolean)
				{
					boolean b = ((CalcBoolean )params[0]).toBoolean();
					if (b)
						return params[1];
					else
						return params[2];
				}
				else
					throw new FormelParserException(this,"Der erste Parameter muss boolsch sein!");
			}
			else
				return toCalcErgebnis(params);			
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			 // The unit is defined only when the condition is boolean and both branches share a
			 // unit, which becomes the result's unit; every other case throws.
			 if (arguments.size() == 3)
			 {
				RechenEinheit e1 = ((CalcCalcable )arguments.get(0)).toEinheit(vars,cp);
				RechenEinheit e2 = ((CalcCalcable )arguments.get(1)).toEinheit(vars,cp);				
				RechenEinheit e3 = ((CalcCalcable )arguments.get(2)).toEinheit(vars,cp);				
				
				if (e1.equals(RechenEinheit.BOOLSCH) && e2.equals(e3))
					return e2;
			 }
			 throw new RuntimeException("Einheit nicht definierbar bei if!");
		}		
	}	
	
	/**
	 * Concatenates the unquoted string forms of all arguments into one string once they are
	 * numeric in NUMERIC mode; otherwise the call stays symbolic.
	 */
	@SuppressWarnings("serial")
	public static class Zstring extends CalculateFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			CalcErgebnis[] params = getArgumentsOptimized(vars,cp);

			if (cp.optmode.ge(OPTMODE.NUMERIC) && isNumeric(params))
			{
				String ret = "";
				for (CalcErgebnis p:params)
				{
					ret += p.toStringUnquoted();
				}				
				return new CalcString(ret);
			}
			else
				return toCalcErgebnis(params);			
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			return RechenEinheit.STRING;
		}		
	}
  
	/**
	 * Parenthesised expression that forwards evaluation, substitution, variable collection and
	 * unit inference unchanged to the enclosed argument; it has no parser string of its own.
	 */
	@SuppressWarnings("serial")
	public static class KlammerVariable extends ParserKlammer implements CalcCalcable
	{
		@Override
		public String getParserString() 
		{
			return null;
		}

		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) 
		{
			return ((CalcCalcable )argument).optimize(vars, cp);
		}

		@Override
		public CalcErgebnis insertVars(VarHash vars, CalcParams cp)
		{
			return ((CalcCalcable )argument).insertVars(vars, cp);
		}

		@Override
		public void getUsedVars(HashSet<String> vars)
		{
			((CalcCalcable )argument).getUsedVars(vars);			
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars, CalcParams cp) throws RuntimeException 
		{
			return ((CalcCalcable )argument).toEinheit(vars, cp);
		}			
	}

			
	/**
	 * Comma-separated list evaluated element by element into a CalcVector in the same order; at
	 * least one element is required.
	 */
	@SuppressWarnings("serial")
	public static class List extends  ParserSeparator implements CalcCalcable
	{
		@Override
		public String getParserString() 
		{
			return null;
		}

		@Override
		public CalcErgebnis insertVars(VarHash vars, CalcParams cp) 
		{
	   		Separator s = this.parserElement;

    		if (s.getArguments().size()<1)
    			throw new FormelParserException(this,"zu wenig Parameter");
    		
    		Vector<CalcErgebnis> v = new Vector<CalcErgebnis>();
    		for (Parseable p:arguments)
    		{
    			v.add(((CalcCalcable )p).insertVars(vars, cp));
    		}
    		return new CalcVector(v);
		}

		@Override
		public CalcErgebnis optimize(VarHash vars, CalcParams cp) 
		{
	   		Separator s = this.parserElement;

    		if (s.getArguments().size()<1)
    			throw new FormelParserException(this,"zu wenig Parameter");
    		
    		Vector<CalcErgebnis> v = new Vector<CalcErgebnis>();
    		for (Parseable p:arguments)
    		{
    			v.add(((CalcCalcable )p).optimize(vars, cp));
    		}
    		// The optimized vector is built with cp, while the substitution form above is built
    		// without it.
    		return new CalcVector(v,cp);
		}

		@Override
		public void getUsedVars(HashSet<String> vars)
		{
	   		for (Parseable arg:arguments)
	    	{
	    		CalcCalcable cc = (CalcCalcable) arg; 
	    		cc.getUsedVars(vars);
	    	}
		}
		
		/**
		 * The unit of the list is a vector of the elements' units, one per element in order.
		 */
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			int z = arguments.size();
			RechenEinheit[] ret = new RechenEinheit[z];
			
	   		for (int i=0;i<z;i++)
	    	{
	    		CalcCalcable cc = (CalcCalcable )arguments.get(i);
	    		RechenEinheit e = cc.toEinheit(vars,cp);
	    		ret[i] = e;
	    	}
	   		return new RechenEinheitVektor(ret);
		}	    	
	}
	

	/**
	 * Recurses without end so that evaluating it raises a StackOverflowError; the return after the
	 * call is never reached.
	 */
	public static class ThrowStackOverflow extends CalculateFunctionGE
	{
	   private static void StackOverflow()
	   {
		   StackOverflow();
	   }	   	   
	   
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{			
    		ThrowStackOverflow.StackOverflow();
    		return new CalcLong(0);
		}
	}

	/**
	 * Always throws: with no arguments a fixed message is used, otherwise the unquoted first
	 * argument becomes the message.
	 */
	@SuppressWarnings("serial")
	public static class ThrowRuntimeException extends CalculateFunctionGE
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{			
	   	    CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
	   	    
	   	    if (params.length<1)
	   	    	throw new RuntimeException("erzwungene RuntimeException");	
	   	    else	   	    
	    		throw new RuntimeException(params[0].toStringUnquoted());    		
		}
	}
	
	/**
	 * Never returns normally. With a single argument equal to one it spins without any check;
	 * otherwise every iteration calls LettoTimer.checkInterrupt, so that loop can only be ended by
	 * an exception thrown from there.
	 */
	@SuppressWarnings("serial")
	public static class InfiniteLoop extends CalculateFunctionGE
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{			
	   	    CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
	   	    
	   	    int x = 0;
	   	    if ((params.length==1) && params[0].isEins())
	   	    	for (;;)
	   	    		x++;
	   	    else
	   	    	for (;;)
	   	    	{
	   	    		x++;
	   	    		LettoTimer.checkInterrupt();		// bei Timeout unterbrechen
	   	    	}
		}
	}
	

	/**
	 * Evaluates f periodically: periodic(x, p, f(x)) maps the value of x into [0, p) before
	 * evaluating f, and periodic(x, p, q, f(x)) first scales x by q/p and then maps it into [0,
	 * q).
	 */
	@SuppressWarnings("serial")	
	public static class Periodic extends CalculateFunction
	{
		/**
		 * Shared body of optimize and insertVars, where insert selects substitution instead of
		 * optimisation for every argument; only the numeric branch evaluates f on a reduced value,
		 * and all other paths rebuild the call from its evaluated parts.
		 */
		public CalcErgebnis optimizeOrInsert(VarHash vars,CalcParams cp,boolean insert)
	    {		
			if ((arguments.size()!=3)&&(arguments.size()!=4))
				throw new RuntimeException("Periodic muss 3 Parameter besitzen!");
		
			// optimizeableStyle periodic(x,omega,f(x))
			// evaluateableStyle periodic(x,omega,5*x,f(x))


			CalcErgebnis variable;
			// The variable argument uses an empty VarHash so it stays a name even when the caller
			// has a value for it.
			if (insert)
				variable = ((CalcCalcable )arguments.get(0)).insertVars(new VarHash(), cp);
			else
				variable = ((CalcCalcable )arguments.get(0)).optimize(new VarHash(), cp);
			
			if (!(variable instanceof SymbolVariable))
				throw new RuntimeException("Periodic muss als ersten Parameter eine Variable haben!");
							
			String vname = ((SymbolVariable )variable).getName();			
			
			
			CalcErgebnis periodeExtern;
			if (insert)
				periodeExtern = ((CalcCalcable )arguments.get(1)).insertVars(vars,cp);
			else
				periodeExtern = ((CalcCalcable )arguments.get(1)).optimize(vars,cp);
			CalcErgebnis periodeIntern;
			CalcErgebnis faktor;
			CalcCalcable func;
			if (arguments.size()==4)
			{
				if (insert)								// evaluateableStyle periodic(x,2PI,5*x,f(x))
					periodeIntern = ((CalcCalcable )arguments.get(2)).insertVars(vars,cp);
				else
					periodeIntern = ((CalcCalcable )arguments.get(2)).optimize(vars,cp);
				// faktor converts the outer variable into the inner period's scale, e.g. p = 1 and
				// q = 2*PI give a factor of 2*PI, so x = 1.25 becomes 2.5*PI and is reduced to
				// 0.5*PI.
				faktor = periodeIntern.div(cp,periodeExtern);
				func = ((CalcCalcable )arguments.get(3));
			}
			else
			{
				func = ((CalcCalcable )arguments.get(2));				
				periodeIntern = periodeExtern;						// optimizeableStyle periodic(x,2PI,f(x))
				faktor = new CalcLong(1);
			}
			
			// Reduction happens only when the variable has a value; otherwise f is evaluated or
			// substituted with the variable left free.
			if (vars.containsKey(vname))
			{
				CalcErgebnis parameter = vars.getErgebnis(vname);
				if (arguments.size()==4)
				{
					parameter = parameter.mul(cp, faktor);
				}
				if (parameter instanceof CalcNumerical && (periodeIntern instanceof CalcNumerical) && cp.optmode.ge(OPTMODE.NUMERIC))
				{	
					if (periodeIntern.isNull())
						throw new RuntimeException("Die Periode darf bei Periodic nicht Null sein!!");

					CalcNumerical par = (CalcNumerical )parameter;		
					CalcNumerical per = (CalcNumerical )periodeIntern;
										
					if (!par.isDouble())
						throw new RuntimeException("Der Parameter bei Periodic muss eine reelle Zahl sein!");
									
					if (!per.isDouble())								
						throw new RuntimeException("Die Periode   bei Periodic muss eine reelle Zahl sein!");
						
					// A zero parameter skips the unit check, since zero may carry no unit.
					if (!par.isNull() && !par.getRechenEinheit().equals(per.getRechenEinheit()))
						throw new RuntimeException("Parameter und Periode müssen bei Periodic die gleiche Einheit haben!");

					double x = par.toDouble();
					double p = per.toDouble();
					
					// Worked case: x = 7, p = 3 gives f = 2.33, l = 2 and x = 1. For x = -1 the
					// cast truncates to 0, the decrement makes l = -1, and x becomes 2.
					double f = x / p;
					
					// Quotients outside the long range cannot be cast to a period count, so they
					// throw.
					if (f>Long.MAX_VALUE)
						throw new RuntimeException("Periodic kann maximal 2^63 Perioden!!");
					if (f<Long.MIN_VALUE)
						throw new RuntimeException("Periodic kann maximal 2^63 Perioden!!");
					
					long l = (long )f;
					
					if (f<0)		// bei negativen Werten auf ganze Perioden abrunden
						l--;
					
					x = x - p*l;

					
					// 0 <= x < p
					
					if (x<0)
						x += p;

					// Also covers an exact negative multiple: x = -6, p = 3 gives l = -3 and x =
					// 3, which is brought back to 0 here.
					if ( x >=p)			// falls durch Rundungsfehler
						x -= p;

										
					// The reduced value keeps the parameter's unit, including its original display
					// unit, unless it is unitless.
					if (par.getRechenEinheit().equals(Einheit.EINS))
						par = new CalcDouble(x);
					else
						par = new CalcDoubleEinheit(x,par.getRechenEinheit(),par.getOriginalEinheit());
						
					// A copy of the caller's variables is used so the reduced value of x does not
					// overwrite the caller's binding.
					VarHash lvars = new VarHash();	
					lvars.addHashtableCalcErgebnis(vars);
					lvars.put(vname,par);
					CalcErgebnis erg = func.insertVars(lvars,cp).optimize(lvars, cp);
					return erg;	
				}
			}
			
			CalcErgebnis erg;
			if (insert)
				erg = func.insertVars(vars,cp);
			else
				erg = func.optimize(vars,cp);
				
			if (arguments.size()==4)
			{				
			
				return toCalcErgebnis(variable,periodeExtern,periodeIntern,erg);
			}
			else
				return toCalcErgebnis(variable,periodeExtern,erg);
		}
		
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			return optimizeOrInsert(vars, cp, false);
		}
		
		@Override
		public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
			return optimizeOrInsert(vars, cp, true);
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			// For three arguments the variable is given the period's unit; for four it gets the
			// unit of q divided by p. The result is the unit inferred for f with that binding, and
			// anything else throws.
			if (arguments.size()==3)
			{		
				CalcErgebnis variable = ((CalcCalcable )arguments.get(0)).optimize(new VarHash(),cp);
				
				if (variable instanceof SymbolVariable)
				{
					String vname = ((SymbolVariable )variable).getName();			
					
					RechenEinheit periode = ((CalcCalcable )arguments.get(1)).toEinheit(vars,cp);
					
					Hashtable<String,RechenEinheit> lvars = new Hashtable<String,RechenEinheit>();
					lvars.putAll(vars);
					lvars.put(vname, periode);
										
					RechenEinheit erg = ((CalcCalcable )arguments.get(2)).toEinheit(lvars,cp);
					return erg;
				}
			}
			else if (arguments.size()==4)
			{		
				CalcErgebnis variable = ((CalcCalcable )arguments.get(0)).optimize(new VarHash(),cp);
				
				if (variable instanceof SymbolVariable)
				{
					String vname = ((SymbolVariable )variable).getName();			
					
					RechenEinheit periodeExtern = ((CalcCalcable )arguments.get(1)).toEinheit(vars,cp);
					RechenEinheit periodeIntern = ((CalcCalcable )arguments.get(2)).toEinheit(vars,cp);

					Hashtable<String,RechenEinheit> lvars = new Hashtable<String,RechenEinheit>();
					lvars.putAll(vars);
					lvars.put(vname, periodeIntern.div(periodeExtern));
										
					RechenEinheit erg = ((CalcCalcable )arguments.get(3)).toEinheit(lvars,cp);
					return erg;
				}
			}
			 throw new RuntimeException("Einheit nicht definierbar bei periodic!");
		}
	}
	

	
	/**
	 * Linearly interpolates y at x over the polyline of points p[i] = {x, y} and returns one value
	 * per segment whose x-range contains x, so a curve that turns back can give several results.
	 * Each segment includes its left end and excludes its right end; for points (0,0), (2,4) and x
	 * = 1 the result is 2.
	 */
	private static Vector<Double> interpolation(double[][] p,double x)
	{
		Vector<Double> ret = new Vector<Double>();
		if (p.length < 2)
			throw new RuntimeException("Interpol funktioniert nur mit mindestens zwei Stützpunkten!!");

		for (int i=0;i<p.length-1;i++)
		{			
			if ( (   (p[i][0] <= x) && (p[i+1][0] >  x)  ) 
				 || ((p[i][0] >  x) && (p[i+1][0] <= x)) )
			{
				double y = p[i][1] + (x-p[i][0])*(p[i+1][1]-p[i][1])/(p[i+1][0]-p[i][0]);		
				ret.add(y);
			}
		}
		// No segment matched, which happens when x lies outside the point range or on the closing
		// end of the last segment: the first or last segment is extended linearly, e.g. x = 2 with
		// points (0,0), (2,4) uses segment 0 and yields 4.
		if (ret.size() == 0)
		{
			// weder größer noch kleiner im Intervall -> Querlage  (dx wäre 0)!!
			//x == p[][0] aber kein Wert in der Liste
			int i=0;
			if ( (x<=p[0][0]) && (x<=p[p.length-1][0])   )
				// Minimalwert
				if (p[0][0] < p[p.length-1][0])
					i = 0;
				else
					i = p.length-2;
			else
				// Maximalwert
				if (p[0][0] > p[p.length-1][0])
					i = 0;
				else
					i = p.length-2;			
			
			double y = p[i][1] + (x-p[i][0])*(p[i+1][1]-p[i][1])/(p[i+1][0]-p[i][0]);
			// When x sits on a segment of zero width the formula divides by zero, so that point's
			// own y is taken instead.
			if ((x == p[i][0])&&(p[i][0] == p[i+1][0]))				//  dx = 0
				y = p[i][1];
			ret.add(y);			
		}
		return ret;
	}

	/**
	 * interpol accepts either a vector of [x, y] pairs or a two-column matrix together with x, or
	 * separate x and y vectors together with x. Unsupported shapes or symbolic entries keep the
	 * call symbolic, while non-real entries or mixed units throw.
	 */
	@SuppressWarnings("serial")	
	public static class Interpol extends CalculateFunction
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
	    {		 // optimizeable
			CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
			if (!(params.length==3)&&!(params.length==2))
				throw new FormelParserException(this,"falsche Parameter-Anzahl");
			// Below NUMERIC mode no interpolation is attempted.
			if (!cp.optmode.ge(OPTMODE.NUMERIC))
				return toCalcErgebnis(params);

			
			CalcVector xVector;
			CalcVector yVector;
			CalcNumerical x; 
			
			if ((params.length==2) && (params[0] instanceof CalcVector) && (params[1] instanceof CalcNumerical))
			{
				Vector<CalcErgebnis> xv = new Vector<CalcErgebnis>();
				Vector<CalcErgebnis> yv = new Vector<CalcErgebnis>();
				
				CalcVector pv = (CalcVector )params[0];
				for (CalcErgebnis zv:pv.getVector())
				{
					if (zv instanceof CalcVector)
					{
						if (((CalcVector )zv).getDimension()==2)
						{
							xv.add(((CalcVector)zv).get(0));
							yv.add(((CalcVector)zv).get(1));
						}
						else
							return toCalcErgebnis(params);
					}
					else 
						return toCalcErgebnis(params);
				}					
				xVector = new CalcVector(xv);
				yVector = new CalcVector(yv);
				x = (CalcNumerical )params[1];
			}
			else if ((params.length==2) && (params[0] instanceof CalcMatrix) && (params[1] instanceof CalcNumerical))
			{
				Vector<CalcErgebnis> xv = new Vector<CalcErgebnis>();
				Vector<CalcErgebnis> yv = new Vector<CalcErgebnis>();
				
				CalcMatrix m = (CalcMatrix )params[0];
				if (m.getSpalten() != 2)
					return toCalcErgebnis(params);
				
				for (int z=0;z<m.getZeilen();z++)
				{
					xv.add(m.get(z, 0));
					yv.add(m.get(z, 1));					
				}
				
				xVector = new CalcVector(xv);
				yVector = new CalcVector(yv);
				x = (CalcNumerical )params[1];
			}
			else if ((params.length==3) && (params[0] instanceof CalcVector) && (params[1] instanceof CalcVector) && (params[2] instanceof CalcNumerical))
			{
				xVector = (CalcVector )params[0];
				yVector = (CalcVector )params[1];
				x = (CalcNumerical )params[2];
			}
			else
				return toCalcErgebnis(params);
			
			RechenEinheitNumeric xEinheit = null;
			RechenEinheitNumeric yEinheit = null;
			
			// Vectors of different length are cut to the shorter one.
			int dim = Integer.min( xVector.getDimension(),yVector.getDimension());
			double[][] p = new double[dim][2];
			for (int i=0;i<dim;i++)
			{
				if ((xVector.get(i) instanceof CalcNumerical))
				{
					CalcNumerical x1 = (CalcNumerical )xVector.get(i);
					if (!x1.isDouble())
						throw new FormelParserException(this,"Interpol funktioniert nur mit rellen Zahlen!!");
					// Zero entries skip the unit check since they may be unitless; all other x
					// entries must share one unit, and likewise for y.
					if (!x1.isNull())
					{
						RechenEinheitNumeric xe = x1.getRechenEinheit();
						if (xEinheit==null)
							xEinheit = xe;
						else if (!xEinheit.equals(xe))
							throw new FormelParserException(this,"Einheitenfehler im Datenvektor von Interpol!!");
					}
					p[i][0] = x1.toDouble();
				}
				else
					return toCalcErgebnis(params);
					
				if ((yVector.get(i) instanceof CalcNumerical))
				{
					CalcNumerical y = (CalcNumerical )yVector.get(i);
					if (!y.isDouble())
						throw new FormelParserException(this,"Interpol funktioniert nur mit rellen Zahlen!!");
					if (!y.isNull())
					{
						RechenEinheitNumeric ye = y.getRechenEinheit();
						if (yEinheit==null)
							yEinheit = ye;
						else if (!yEinheit.equals(ye))
							throw new FormelParserException(this,"Einheitenfehler im Datenvektor von Interpol!!");
					}
					p[i][1] = y.toDouble();
				}
				else
					return toCalcErgebnis(params);
			}
			
			// If every entry was zero, no unit was seen and the values are treated as unitless.
			if (xEinheit==null)
				xEinheit = RechenEinheit.EINS;
			if (yEinheit==null)
				yEinheit = RechenEinheit.EINS;

			if (!x.isDouble())
				throw new FormelParserException(this,"Interpol funktioniert nur mit rellen Zahlen!!");
			// The query value must use the unit of the x data unless it is zero.
			if (!x.isNull() && !x.getRechenEinheit().equals(xEinheit))
				throw new FormelParserException(this,"Einheitenfehler im Wert von Interpol!!");
			
			Vector<Double> y = interpolation(p,x.toDouble());

			if (y.size() == 0)
				throw new FormelParserException(this,"Interpolation fehlerhaft. Wert wurde nicht gefunden");
			else if (y.size() == 1)				
			{
				if (yEinheit.isEins())
					return new CalcDouble(y.get(0));
				else
					return new CalcDoubleEinheit(y.get(0),yEinheit);
			}
			else
			{									// Querlage
				// Several hits give a vector of all interpolated values in segment order.
				Vector<CalcErgebnis> ret = new Vector<CalcErgebnis>();
				for (Double w:y)
				{
					if (yEinheit.isEins())
						ret.add(new CalcDouble(w));					
					else
						ret.add(new CalcDoubleEinheit(w,yEinheit));
				}
				return new CalcVector(ret);
			}
		}

		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			// The three-argument form takes its unit from the second argument's vector unit via
			// getEinheit; non-vector data throws.
			if (arguments.size()==3)
			{			
				RechenEinheit px = ((CalcCalcable )arguments.get(0)).toEinheit(vars,cp);
				RechenEinheit py = ((CalcCalcable )arguments.get(1)).toEinheit(vars,cp);
				if (px instanceof RechenEinheitVektor)
				{
					px = ((RechenEinheitVektor )px).getEinheit();
					if (py instanceof RechenEinheitVektor)
						py = ((RechenEinheitVektor )py).getEinheit();
					else
						throw new RuntimeException("Zweiter Parameter von Interpol muss ein Vektor sein!");
				}
				else
					throw new RuntimeException("Erster Parameter von Interpol muss ein Vektor sein!");
						
				return py;
			}
			else if (arguments.size()==2)
			{			// optimizeable
				RechenEinheit px = ((CalcCalcable )arguments.get(0)).toEinheit(vars,cp);
				RechenEinheit py = ((CalcCalcable )arguments.get(1)).toEinheit(vars,cp);
				if (px instanceof RechenEinheitVektor)
				{
					px = ((RechenEinheitVektor )px).getEinheit();
					if (py instanceof RechenEinheitVektor)
						py = ((RechenEinheitVektor )py).getEinheit();
					else
						throw new RuntimeException("Zweiter Parameter von Interpol muss ein Vektor sein!");
				}
				else
					throw new RuntimeException("Erster Parameter von Interpol muss ein Vektor sein!");
						
				return py;				
			}
			 throw new RuntimeException("Einheit nicht definierbar bei periodic!");
		}
	}		
	
	/**
	 * dataset(name) returns a vector of all item values of the question's dataset with that name,
	 * so cp must hold a question. The argument is evaluated with an empty VarHash so the name is
	 * not replaced by a variable's value; any other argument shape keeps the call symbolic.
	 */
	@SuppressWarnings("serial")
	public static class Dataset extends CalculateFunction 
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			return optimizeOrInsert(vars, cp, false);
		}

		@Override
		public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
			return optimizeOrInsert(vars, cp, true);
		}
		
		
		public CalcErgebnis optimizeOrInsert(VarHash vars,CalcParams cp,boolean insert)
		{			
			CalcErgebnis[] params;
			
			if (insert)
				params = getArgumentsInsertVars(new VarHash(),cp);
			else
				params = getArgumentsOptimized(new VarHash(),cp);
			
			if (params.length==1 && params[0] instanceof SymbolVariable)
			{
				String name = ((SymbolVariable )params[0]).getName();

				MoodleDatasetDefinition dataset = cp.q.getDataset(name);
				
				Vector<CalcErgebnis> ds = new Vector<CalcErgebnis>();
				
				for (int i=0;i<dataset.getNumber_of_items();i++)
				{
					ds.add(dataset.getWert(i));
				}
			
				CalcVector ret = new CalcVector(ds);
				return ret;
			}				
			else
				return toCalcErgebnis(params);
		}
		
		/**
		 * The unit is parsed from the dataset's unit text; any exception on the way, including a
		 * non-variable argument, ends in the generic error below.
		 */
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			try
			{
				if (arguments.size()==1)
				{					
					String name = ((SymbolVariable )((CalcCalcable )arguments.get(0)).optimize(new VarHash(),cp)).getName();
					
					MoodleDatasetDefinition dataset = cp.q.getDataset(name);
					
					RechenEinheit ret = new RechenEinheitNumeric(Einheit.parseEinheit(dataset.getEinheit()));
					return ret;
				}
			}
			catch(Exception e)
			{				
			}
			 throw new RuntimeException("Einheit des Datensatzes nicht ermittelbar!");
		}
	}			
	
	/**
	 * numint(from, to, f, x[, n, ...]) integrates f over x with the trapezoidal rule on n equal
	 * steps, 1000 unless a fifth argument between 10 and 999999999 is given. The integral is only
	 * computed when optimizing at NUMERIC level with numeric bounds and f free of variables other
	 * than x; otherwise the call is rebuilt from its evaluated arguments.
	 */
	@SuppressWarnings("serial")
	public static class NumInt extends CalculateFunction
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			return optimizeOrInsert(vars, cp, false);
		}
		
		@Override
		public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
			return optimizeOrInsert(vars, cp, true);
		}

		public CalcErgebnis optimizeOrInsert(VarHash vars,CalcParams cp,boolean insert)
	    {
			int nSp = 1000;
			CalcErgebnis[] params = new CalcErgebnis[arguments.size()];
			if (arguments.size() >= 4)
			{
				if (insert)
					params[0] = ((CalcCalcable )arguments.get(0)).insertVars(vars, cp);
				else
					params[0] = ((CalcCalcable )arguments.get(0)).optimize(vars, cp);
				
				if (insert)
					params[1] = ((CalcCalcable )arguments.get(1)).insertVars(vars, cp);
				else
					params[1] = ((CalcCalcable )arguments.get(1)).optimize(vars, cp);
				
				// The integration variable is read with an empty VarHash so it remains a name.
				if (insert)
					params[3] = ((CalcCalcable )arguments.get(3)).insertVars(new VarHash(), cp);
				else
					params[3] = ((CalcCalcable )arguments.get(3)).optimize(new VarHash(), cp);
				
				if (params[3] instanceof SymbolVariable)
				{
					String vname = ((SymbolVariable )params[3]).getName(); 
					// f is evaluated with the caller's variables minus x, so a stored value of x
					// cannot replace the integration variable.
					VarHash lvars = new VarHash();	
					lvars.addHashtableCalcErgebnis(vars);
					if (lvars.containsKey(vname))
						lvars.remove(vname);
					
					if (insert)
						params[2] = ((CalcCalcable )arguments.get(2)).insertVars(lvars, cp);
					else
						params[2] = ((CalcCalcable )arguments.get(2)).optimize(lvars, cp);
					
					if (arguments.size() >= 5)
					{						
						if (insert)
							params[4] = ((CalcCalcable )arguments.get(4)).insertVars(vars, cp);
						else
							params[4] = ((CalcCalcable )arguments.get(4)).optimize(vars, cp);
							
						if (params[4] instanceof CalcNumerical)
						{
							long nx = params[4].toLong();
							if ((nx > 9) && (nx < 1000000000))
								nSp = (int )nx;
						}
					}
										
					for (int i=5;i<arguments.size();i++)
					{
						if (insert)
							params[i] = ((CalcCalcable )arguments.get(i)).insertVars(vars, cp);
						else
							params[i] = ((CalcCalcable )arguments.get(i)).optimize(vars, cp);
					}
					
					
					if (!insert && cp.optmode.ge(OPTMODE.NUMERIC) && (params[0] instanceof CalcNumerical) && (params[1] instanceof CalcNumerical) && 
							((((params[2].getVars().size() == 1) && params[2].containsVar(vname))
							  || params[2].getVars().size() == 0)) &&
							 (params[3] instanceof SymbolVariable) &&
							 ((arguments.size()==4) || (params[4] instanceof CalcNumerical)))
					{
						if (!params[0].getRechenEinheit().equals(params[1].getRechenEinheit())
								&& !((CalcNumerical )params[0]).isNull() && !((CalcNumerical )params[1]).isNull())
							throw new FormelParserException(this,"Grenzen müssen die gleiche Einheit haben!!");						
						
						CalcErgebnis from = params[0];
						CalcErgebnis to = params[1];
						CalcErgebnis func = params[2];

						
						// Worked case: from 0 to 1 with n = 1000 gives delta = 0.001, and f is
						// evaluated at 1001 points from 0 to 1.
						CalcErgebnis delta = to.sub(cp,from).div(cp,new CalcDouble(nSp));
						CalcErgebnis p = from;																	
						CalcErgebnis sum = new CalcLong(0);
						
						// Funktion enthält die Variable -> numerisch integrieren (Trapezregel)
						if (params[2].getVars().size() != 0)
						{
							CalcErgebnis left = null;
							CalcErgebnis right = null;							
							for (int i=0;i<=nSp;i++)
							{
								lvars = new VarHash();
								lvars.put(vname, p);
								right = func.insertVars(lvars,cp).optimize(lvars, cp);
								
								
								// From the second point on, each step adds (f(left) + f(right)) *
								// delta, and halving the total afterwards gives the trapezoidal
								// sum, e.g. 0.5 for f = x over 0 to 1.
								if (i>0)
									sum = sum.plus(cp,right.plus(cp,left).insertVars(lvars,cp).optimize(lvars, cp).mul(cp,delta));
								
								left = right;								
								p = p.plus(cp, delta);								
							}
							
							sum = sum.div(cp,new CalcLong(2));
							
							return sum;
						}
						// keine Variable in der Funktion --> sollte wohl verboten werden
						else							
						{
							// A function without variables is a constant, so the integral is that
							// constant times the interval width.
							sum = params[2].mul(cp,to.sub(cp,from));
							
							return sum;
						}
					}				
				}
				else
					throw new FormelParserException(this, "Der vierte Parameter von numint muss eine Variable sein!!");
				
				return toCalcErgebnis(params);
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
		}
		
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			if (arguments.size()>=4)
			{			
				RechenEinheit ug = ((CalcCalcable )arguments.get(0)).toEinheit(vars,cp);   // untere Grenze  [T]
				RechenEinheit og = ((CalcCalcable )arguments.get(1)).toEinheit(vars,cp);   // obere Grenze   [T]
				// A unitless lower bound such as 0 takes the upper bound's unit, so the variable
				// and the result get the intended unit.
				if (ug.isEins() && !og.isEins())
					ug = og;
				String name = ((SymbolVariable )((CalcCalcable )arguments.get(3)).optimize(new VarHash(),cp)).getName();
				
				Hashtable<String,RechenEinheit> lvars = new Hashtable<String,RechenEinheit>();
				lvars.putAll(vars);
				lvars.put(name, ug);				
				
				RechenEinheit func = ((CalcCalcable )arguments.get(2)).toEinheit(lvars,cp);       // optimizeable
				// The result unit is f's unit times the variable's unit, e.g. N integrated over m
				// gives N*m.
				return func.mul(ug);
			}
			 throw new RuntimeException("Einheit nicht definierbar bei numint!");
		}
	}		
	
	/**
	 * numdif(x0, f, x, delta) returns the forward difference (f(x0 + delta) - f(x0)) / delta when
	 * optimizing at NUMERIC level with numeric x0 and delta and f depending on no variable but x;
	 * for f = x^2, x0 = 3 and delta = 0.01 this is 6.01.
	 */
	@SuppressWarnings("serial")
	public static class NumDif extends CalculateFunction
	{
		@Override
		public CalcErgebnis optimize(VarHash vars,CalcParams cp)
		{
			return optimizeOrInsert(vars, cp, false);
		}
		
		@Override
		public CalcErgebnis insertVars(VarHash vars,CalcParams cp)
		{
			return optimizeOrInsert(vars, cp, true);
		}		
		
		
		public CalcErgebnis optimizeOrInsert(VarHash vars,CalcParams cp,boolean insert)
	    {
			CalcErgebnis[] params = new CalcErgebnis[arguments.size()];
			if (arguments.size() == 4)
			{
				if (insert)
					params[0] = ((CalcCalcable )arguments.get(0)).insertVars(vars, cp);
				else
					params[0] = ((CalcCalcable )arguments.get(0)).optimize(vars, cp);
				
				if (insert)
				    params[3] = ((CalcCalcable )arguments.get(3)).insertVars(vars, cp);
				else
					params[3] = ((CalcCalcable )arguments.get(3)).optimize(vars, cp);

				// The variable argument uses an empty VarHash so it stays a name.
				if (insert)
					params[2] = ((CalcCalcable )arguments.get(2)).insertVars(new VarHash(), cp);
				else
					params[2] = ((CalcCalcable )arguments.get(2)).optimize(new VarHash(), cp);
				
				if (params[2] instanceof SymbolVariable)
				{
					String vname = ((SymbolVariable )params[2]).getName(); 
					// f sees the caller's variables without x, so x remains free for the two
					// evaluations.
					VarHash lvars = new VarHash();	
					lvars.addHashtableCalcErgebnis(vars);
					if (lvars.containsKey(vname))
						lvars.remove(vname);
					
					if (insert)
						params[1] = ((CalcCalcable )arguments.get(1)).insertVars(lvars, cp);					
					else
						params[1] = ((CalcCalcable )arguments.get(1)).optimize(lvars, cp);
					
					
					if (!insert && cp.optmode.ge(OPTMODE.NUMERIC) && (params[3] instanceof CalcNumerical) && (params[0] instanceof CalcNumerical) && 
							((((params[1].getVars().size() == 1) && params[1].containsVar(vname))
							  || params[1].getVars().size() == 0)) &&
							 (params[2] instanceof SymbolVariable))
					{					
						
						CalcErgebnis delta = params[3];
						CalcErgebnis func = params[1];
						CalcErgebnis left = null;
						CalcErgebnis right = null;
						
						CalcErgebnis p = params[0];													
						
						// A fresh VarHash holding only x is used for both evaluations of f.
						lvars = new VarHash();
						lvars.put(vname, p);
						left = func.insertVars(lvars,cp).optimize(lvars, cp);

						lvars.put(vname, p.plus(cp , delta));
						right = func.insertVars(lvars,cp).optimize(lvars, cp);
						
						CalcErgebnis ret = right.sub(cp, left).div(cp, delta);
						
						return ret;
					}
					return toCalcErgebnis(params);
				}				
				else
					throw new FormelParserException(this, "Der zweite Parameter von numdif muss eine Variable sein!!");
			}
			else
				throw new FormelParserException(this, "falsche Parameter-Anzahl");
		}
		
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException 
		{
			if (arguments.size()==4)
			{			
				RechenEinheit delta = ((CalcCalcable )arguments.get(3)).toEinheit(vars,cp);   // Deltax
				String name = ((SymbolVariable )((CalcCalcable )arguments.get(2)).optimize(new VarHash(),cp)).getName();
				
				Hashtable<String,RechenEinheit> lvars = new Hashtable<String,RechenEinheit>();
				lvars.putAll(vars);
				lvars.put(name, delta);				
				
				RechenEinheit func = ((CalcCalcable )arguments.get(1)).toEinheit(lvars,cp);       // optimizeable
				// The derivative's unit is f's unit divided by the step unit, which is also the
				// unit assigned to x above.
				return func.div(delta);
			}
			 throw new RuntimeException("Einheit nicht definierbar bei numint!");
		}
	}			
}
