/*
 * Turns text formulas into calculable objects and evaluates them under a time limit, acting both
 * as the configured parser and as a set of static entry points. The static methods share one
 * lazily created parser instance, split their input at line breaks and parse each line into a
 * CalcCalcable. For evaluation they run insertVars followed by optimize on every line inside a
 * timed call, then map each failure status to a RuntimeException. The constructor registers every
 * bracket, separator, operator, string block and function with its priority, and the overridden
 * hooks parseWertFirst, reduce and parseKlammer turn literals into value tokens, join a number
 * with a following unit name or quoted unit, and turn {}-quoted text into variable names. Nested
 * abstract function classes supply shared unit checks for their subclasses, and getConstants
 * builds the tables of predefined variables.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.functions.CalculateAlgebraFunctions;
import daten.math.calculate.functions.CalculateArithmeticFunctions;
import daten.math.calculate.functions.CalculateArithmeticOperators;
import daten.math.calculate.functions.CalculateBitOperators;
import daten.math.calculate.functions.CalculateCompareOperators;
import daten.math.calculate.functions.CalculateFunctions;
import daten.math.calculate.functions.CalculateLogicalOperators;
import daten.math.calculate.functions.CalculateMengenFunctions;
import daten.math.calculate.functions.CalculateStatistik;
import daten.math.calculate.functions.CalculateStringFunctions;
import daten.math.calculate.functions.CalculateTrigonometricFunctions;
import daten.math.calculate.functions.CalculateViewFunctions;
import daten.math.calculate.functions.Zuweisung;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolicUserFunction;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Block;
import daten.math.parser.Element;
import daten.math.parser.FormelParserException;
import daten.math.parser.Function;
import daten.math.parser.Klammer;
import daten.math.parser.Operator;
import daten.math.parser.OperatorInfix;
import daten.math.parser.OperatorPrefix;
import daten.math.parser.OperatorSuffix;
import daten.math.parser.Parser;
import daten.math.parser.Separator;
import daten.math.parser.Variable;
import daten.math.parser.Whitespace;
import daten.math.parser.parse.Parseable;
import daten.tools.threads.CallAdapter;
import daten.tools.threads.LettoTimer;
import daten.tools.threads.TimerCall;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class Calculate extends Parser
{
	/**
	 * Selects how many predefined names getConstants returns; each level contains all entries of
	 * the levels listed before it plus its own.
	 */
	public static enum CONST
	{
		/**
		 * Only Infinity, NegativeInfinity and NaN.
		 */
		NONE,
		/**
		 * Adds the imaginary units i and j to the NONE set.
		 */
		COMPLEX,
		/**
		 * Adds e and pi to the COMPLEX set.
		 */
		MATH,
		/**
		 * Adds the eleven cached physical constants with their units to the MATH set.
		 */
		PHYSIC
	};
	
	/**
	 * Shared parser used by every static method of this class; whichever static method runs first
	 * creates it, and it is then kept and reused for all later calls.
	 */
	private static Calculate parser=null;
	
	/**
	 * Priority of infix + and -. Keeping SIGN between ADD and MUL makes a prefix sign rank above
	 * addition but below multiplication in the constructor's table.
	 */
	public static final int PRIORITY_ADD=40;
	public static final int PRIORITY_SIGN=45;
	public static final int PRIORITY_MUL=50;
	/**
	 * PRIORITY_DIV is one above PRIORITY_MUL, so '/' and the infix '%' modulo registered with it
	 * do not share a level with '*'.
	 */
	public static final int PRIORITY_DIV=51;

	/**
	 * Cache of the physical constants with their units; the first getConstants call fills it and
	 * later calls only read it, and its entries reach callers through putGet in PHYSIC mode.
	 */
	private static VarHash constants=null;
	
	/**
	 * Builds a new table of predefined variables for the given mode. The three special double
	 * values are always present; the method then returns early at NONE, COMPLEX or MATH, each step
	 * adding its names before the next check. Example: MATH yields 7 entries (3 special values, i,
	 * j, e, pi) and PHYSIC yields 18, adding the 11 physical constants. A null mode matches none
	 * of the early returns and therefore gets the full PHYSIC set.
	 */
	public static VarHash getConstants(CONST mode)
	{
		// The physical table is built on the first call whatever the mode is, so even a NONE
		// request pays once for the eleven parseEinheit calls.
		if (constants==null)
		{
			// Konstanten anlegen
			constants=new VarHash();
			constants.put("mu0",new CalcDoubleEinheit(1.2566370614359173e-6d,Einheit.parseEinheit("Vs/Am"))); // magnetische Feldkonstante in V s/(A m)
			constants.put("epsilon0",new CalcDoubleEinheit(8.85418781762039e-12d,Einheit.parseEinheit("As/Vm"))); // Dielektrizitätskonstante bzw. elektrische Feldkonstante EA/Vm 
			// m0 and e0 are short aliases holding the same numbers and units as mu0 and epsilon0.
			constants.put("m0",new CalcDoubleEinheit(1.2566370614359173e-6d,Einheit.parseEinheit("Vs/Am"))); // magnetische Feldkonstante in V s/(A m)
			constants.put("e0",new CalcDoubleEinheit(8.85418781762039e-12d,Einheit.parseEinheit("As/Vm"))); // Dielektrizitätskonstante bzw. elektrische Feldkonstante EA/Vm 
			constants.put("c0",new CalcDoubleEinheit(299792458d,Einheit.parseEinheit("m/s")));  // Vakum-Lichtgeschwindigkeit 
			constants.put("Qe",new CalcDoubleEinheit(1.602176620898e-19d,Einheit.parseEinheit("As")));  // quantisierte elektrische Ladung in As
			constants.put("g",new CalcDoubleEinheit(9.81d,Einheit.parseEinheit("m/s2")));  // Erdbeschleunigung
			constants.put("NA",new CalcDoubleEinheit(6.02214085774E+23,Einheit.parseEinheit("1/mol")));  // Avogadrozahl (Avogadro-Konstante)
			constants.put("k",new CalcDoubleEinheit(1.3806485279e-23d,Einheit.parseEinheit("J/K")));  // Boltzmann-Konstante
			constants.put("R0",new CalcDoubleEinheit(8.314459848d,Einheit.parseEinheit("J/Kmol")));   // universelle Gaskonstante = kNA
			constants.put("h",new CalcDoubleEinheit(6.6260704081e-34d,Einheit.parseEinheit("Js")));   // Plancksche Wurkungsquantum
		}
		
		// The returned table is created anew on each call, so callers can add or overwrite
		// variables in it without changing what later calls return.
		VarHash vars=new VarHash();

		// Konstanten welche immer gesetzt sind
		vars.put("Infinity",new CalcDouble(Double.POSITIVE_INFINITY));
		vars.put("NegativeInfinity",new CalcDouble(Double.NEGATIVE_INFINITY));
		vars.put("NaN",new CalcDouble(Double.NaN));
		
		if (mode==CONST.NONE) return vars;
		
		// Konstanten welche für komplexe Berechnungen dazugehören
		vars.put("i",new CalcComplex(0d,1d)); // imaginäre Einheit
		vars.put("j",new CalcComplex(0d,1d)); // imaginäre Einheit oder Elektrotechnik als Ersatz für i
		
		if (mode==CONST.COMPLEX) return vars;
		
		// Konstanten welche für mathematische Berechnungen dazugehören
		vars.put("e",new CalcDouble(2.718281828459045d)); // natürliche Exponentialfunktionsbasis, e=2,71828..
		vars.put("pi",new CalcDouble(3.141592653589793d)); // Kreiskonstante, Umfang des Einheitskreises 2*pi

		if (mode==CONST.MATH) return vars;
		
		// Konstanten welche für physikalische Berechnungen dazugehören
		vars.putGet(constants,"mu0");
		vars.putGet(constants,"epsilon0");
		vars.putGet(constants,"m0");
		vars.putGet(constants,"e0");
		vars.putGet(constants,"c0");
		vars.putGet(constants,"Qe");
		vars.putGet(constants,"g");
		vars.putGet(constants,"NA");
		vars.putGet(constants,"k");
		vars.putGet(constants,"R0");
		vars.putGet(constants,"h");
		
		return vars;
	}
	
	/**
	 * Parses a possibly multi-line expression into one CalcCalcable per line, kept in line order.
	 * Carriage returns are removed and the whole text trimmed before it is split at newlines; a
	 * line whose parse gives null or a Whitespace element adds nothing. If no line adds a result,
	 * the method throws instead of returning an empty vector, so callers never receive an empty
	 * list.
	 */
	public static Vector<CalcCalcable> getCalcable(String ausdruck)
	{
		if (parser==null) parser=new Calculate();
		
		// Removing \r lets CRLF line ends split at \n exactly like plain LF ends, without leaving
		// a trailing \r on each line.
		ausdruck=ausdruck.replaceAll("\\r","");
		ausdruck=ausdruck.trim();

		Vector<CalcCalcable> ret=new Vector<CalcCalcable>();
		
		// mehrere Zeilen getrennte Ergebnisse unterstützen
		for (String t:ausdruck.split("\\n")) 
		{
			if ((t!=null)&&(ausdruck.length()>0))
			{
				// Each line is parsed on its own, so one formula cannot span several lines;
				// several statements on the same line are joined with the $ or ; separators
				// registered in the constructor.
				Element e=parser.parse(t);
				if ((e!=null)&&(!(e instanceof Whitespace)))
				{
					// The cast throws ClassCastException if a line's parseable object is not a
					// CalcCalcable.
					CalcCalcable c=(CalcCalcable)e.getParseableObject();
					ret.add(c);
				}
			}
		}
		// irgend ein Ergebnis muss es geben sonst gehen wir von einem Fehler aus
		if (ret.size()<1) throw new RuntimeException("Calcable konnte nicht erzeugt werden");

		return ret;
	}
	
	/**
	 * Evaluates an expression with no variables and default parameters by passing nulls to the
	 * three-argument overload, which replaces them with defaults.
	 */
	public static CalcErgebnis calculate(String ausdruck)
	{
		// alles was jetzt im Parameter ausdruck ankommt wird nun ausgewertet
		// es ist sozusagen ein String ohne doppelten Anführungszeichen der ausgewertet wird
		
		return calculate(ausdruck,null,null);
	}
		
	/**
	 * Wraps a single calcable in a one-element vector so that both overloads share the same timed
	 * evaluation path and error mapping.
	 */
	public static CalcErgebnis calcableToCalcErgebnis(CalcCalcable cc,VarHash vars, CalcParams cp)
	{
		Vector<CalcCalcable> vc=new Vector<CalcCalcable>();
		vc.add(cc);
		return calcableToCalcErgebnis(vc,vars,cp);
	}
	
	/**
	 * Evaluates each calcable in order with the given variables and parameters inside
	 * TimerCall.callMethode, limited by the timer from LettoTimer.getToCalcErgebnisTimer(). Only
	 * the last calcable's optimized result is returned; the results of earlier ones are discarded.
	 * After the call the status is turned into a return value or a RuntimeException. An empty
	 * vector leaves the result null, which fails the instanceof test and throws "Ergebnis ist
	 * nicht berechenbar!".
	 */
	public static CalcErgebnis calcableToCalcErgebnis(Vector<CalcCalcable> cc,final VarHash vars,final CalcParams cp)
	{
		// The vector, vars and cp are handed over as trailing varargs and read back as objects[0],
		// objects[1] and objects[2], so their order here must match the casts inside callMethode.
		TimerCall.CallResult ret=TimerCall.callMethode(new CallAdapter()
		{
			@Override
			public Object callMethode(Object ...objects)
			{
				CalcErgebnis ergebnis=null;

				@SuppressWarnings("unchecked")
				Vector<CalcCalcable> cc=(Vector<CalcCalcable>)objects[0];
				
				for(CalcCalcable c:cc)
				{
					// insertVars yields a CalcErgebnis from the calcable and the variables, which
					// optimize then processes with the same vars and parameters; every pass
					// overwrites ergebnis, so the last line's value is the one returned.
					CalcErgebnis ce=c.insertVars((VarHash)objects[1],(CalcParams)objects[2]);
					ergebnis=ce.optimize((VarHash)objects[1],(CalcParams)objects[2]);
				}
				
				return ergebnis;
			}},LettoTimer.getToCalcErgebnisTimer(),cc,vars,cp);
		// checkInterrupt runs after the timed call returns and before the status is examined, so
		// whatever it does for a task that is no longer running happens before any result is
		// handed back.
		LettoTimer.checkInterrupt(); // Nachfragen ob der Task noch läuft

		if (ret.status==TimerCall.RESULT.OK) 
		{
			// OK alone is not enough: a null or non-CalcErgebnis result, such as the null left by
			// an empty vector, is turned into an exception.
			if (ret.getResult() instanceof CalcErgebnis) return (CalcErgebnis)ret.getResult();
			throw new RuntimeException("Ergebnis ist nicht berechenbar!");
		}
		if (ret.status==TimerCall.RESULT.TIMEOUT) throw new RuntimeException("Timeout bei der Ergebnisberechnung!");
		if (ret.status==TimerCall.RESULT.TIMEOUTKILLED) throw new RuntimeException("Timeout bei der Ergebnisberechnung bei dem der Task brutal gekilled wurde!");
		if (ret.status==TimerCall.RESULT.RUNTIMEEXCEPTION) 
		{
			// A RUNTIMEEXCEPTION status rethrows the original exception unchanged, so callers see
			// its own type and message.
			RuntimeException e=ret.getRuntimeException();
			if (e==null) throw new RuntimeException("undefinierte Runtime-Exception bei der Berechnung!");
			throw e;
		}
		if (ret.status==TimerCall.RESULT.EXCEPTION) 
		{
			// A checked exception is not rethrown itself; it is replaced by a RuntimeException
			// with a fixed message, and the original is not attached as cause.
			Exception e=ret.getException();
			if (e==null) throw new RuntimeException("undefinierte Exception bei der Berechnung!");
			throw new RuntimeException("Exception bei der Berechnung!");
		}
		if (ret.status==TimerCall.RESULT.ERROR) 
		{
			Error e=ret.getError();
			if (e==null) throw new RuntimeException("undefinierter Error bei der Berechnung!");

			// The message combines the error's class name with its message, for example
			// "java.lang.StackOverflowError " with a trailing space when the error carries no
			// message.
			String msg=e.getClass().getTypeName()+" "+(e.getMessage()!=null ? e.getMessage() : "");
			throw new RuntimeException(msg);
		}

		// Reached for any status that none of the checks above handled.
		throw new RuntimeException("undefinierter Fehler bei der Berechnung!");
	}
		
	/**
	 * Replaces a null vars with an empty VarHash and a null cp with parameters for full
	 * optimisation in MAXIMA calc mode, then parses the text with getCalcable and evaluates the
	 * lines with calcableToCalcErgebnis. Parse errors therefore surface before any timed
	 * evaluation starts and are not subject to the timer.
	 */
	public static CalcErgebnis calculate(String ausdruck, VarHash vars, CalcParams cp)
	{
		// alles was jetzt im Parameter ausdruck ankommt wird nun ausgewertet
		// es ist sozusagen ein String ohne doppelten Anführungszeichen der ausgewertet wird
		
		if (vars==null) vars=new VarHash();
		if (cp==null) cp=new CalcParams(ZielEinheit.OPTMODE.FULL,CalcParams.CALCMODE.MAXIMA);
		
		return calcableToCalcErgebnis(getCalcable(ausdruck),vars,cp);
	}
	
	/**
	 * Collects into one set the names that each non-empty line's parsed calcable adds through
	 * getUsedVars, so a name used on several lines appears only once. Unlike getCalcable, the text
	 * is neither trimmed nor stripped of carriage returns, and an expression with no usable lines
	 * gives an empty set instead of an exception.
	 */
	public static HashSet<String> calculateUsedVars(String ausdruck)
	{
		HashSet<String> ret=new HashSet<String>();
		
		if (parser==null) parser=new Calculate();
		
		for (String t:ausdruck.split("\\n")) 
		{
			if ((t!=null)&&(t.length()>0))
			{
				Element e=parser.parse(t);
				if ((e!=null)&&(!(e instanceof Whitespace)))
				{
					Parseable p=e.getParseableObject();
					((CalcCalcable)p).getUsedVars(ret);
				}
			}
		}
		
		return ret;
	}

	/**
	 * Removes from the used names every key already present in vars, leaving the names that still
	 * need a value; for example used {x, y, pi} with vars holding pi gives {x, y}.
	 */
	public static HashSet<String> calculateUsedVars(String ausdruck,VarHash vars)
	{
		HashSet<String> ret=calculateUsedVars(ausdruck);
		
		// Variablen konsumieren welche bei vars im Vector sind
		for (String v:vars.keySet())
		{
			if (ret.contains(v)) ret.remove(v);
		}
		return ret;
	}
	
	/**
	 * Returns the shared parser, creating it on the first call.
	 */
	public static Calculate getParser()
	{
		if (parser==null) parser=new Calculate();
		return parser;
	}
	
	/**
	 * Returns the help text of the shared parser, creating the parser first if needed.
	 */
	public static String Help()
	{
		if (parser==null) parser=new Calculate();		
		return parser.getHelp();
	}

	/**
	 * Converts each line of a multi-line text to the string form of its parsed element and joins
	 * the lines with newlines, so the output has as many lines as the input. Empty lines, lines
	 * whose parse throws and lines inside a plugin section are copied unchanged. If the parser
	 * cannot be created, an error text is returned instead of a conversion.
	 */
	public static String toMaxima(String ausdruck)
	{
		String ret="";
		
		if (parser==null)
		{
			try
			{
				parser=new Calculate();		
			}
			catch (Exception e1)
			{
				return "Parser kann nicht geladen werden!";
			}
		}

		String zv="";
		boolean plugin=false;
		for (String t:ausdruck.split("\\n")) 
		{
			try
			{
				if ((t!=null)&&(t.length()>0))
				{
					if (t.startsWith("/*</PIM")) plugin=false;
					if (t.startsWith("/*<PIM")) plugin=true;
					// Throwing here jumps into the catch block, which is the single path that
					// copies a line unchanged; the empty-line branch below takes the same route.
					if (plugin) throw new Exception("x");
					ret+=zv+parser.parse(t);
				}
				else throw new Exception("x");
			}
			catch (Exception e1)
			{
				ret+=zv+t;
			}
			
			// zv is empty only before the first line, so the newline goes between lines and never
			// in front of the first one.
			zv="\n";
		}
		return ret;
	}

	/**
	 * Returns the names of the registered functions, or an empty vector if the parser cannot be
	 * created.
	 */
	public static Vector<String> getFunctionsList()
	{
		if (parser==null)
		{
			try
			{
				parser=new Calculate();		
			}
			catch (Exception e1)
			{
				return new Vector<String>();
			}
		}
		return parser.getFunctions();
	}
	

	/**
	 * Lets the base class parse the bracket and, for a {} bracket only, replaces the result with a
	 * Variable named by the text the bracket consumed, minus its closing brace. The name comes
	 * from comparing the remaining text before and after: with r1 "x_1}*2" and r2 "*2" the name is
	 * the first 6-2-1=3 characters, "x_1". Other bracket kinds keep the base result unchanged.
	 */
	@Override
	public void parseKlammer(Parser.ParseResult result,Klammer K)
	{
		String r1=result.rest;
		super.parseKlammer(result,K);
		String r2=result.rest;
		
		if (K.getOperatorClass() instanceof CalculateFunctions.KlammerVariable)
		{
			// quotierter Variablenname mit {}-Klammern
			String name=r1.substring(0,r1.length()-r2.length()-1);
			result.element=new Variable(name,variableClass);
		}
	}

	/**
	 * Position-based counterpart of the method above: the name is the part of s from the position
	 * before the base call up to one character short of the position after it, so the closing
	 * brace is left out; positions 4 and 8 give s.substring(4,7), three characters.
	 */
	@Override
	public void parseKlammer(String s,Parser.ParseResultNew result,Klammer K)
	{
		int pos1=result.position;
		super.parseKlammer(s,result,K);
		int pos2=result.position;

		if (K.getOperatorClass() instanceof CalculateFunctions.KlammerVariable)
		{
			// quotierter Variablenname mit {}-Klammern
			String name=s.substring(pos1,pos2-1);
			result.element=new Variable(name,variableClass);
		}
	}
	
	
	/**
	 * Unit check for functions whose arguments must all share one unit: the first argument's unit
	 * is kept, each later one must equal it or a RuntimeException naming the function class is
	 * thrown, and the shared unit is returned. With no arguments the loop never runs and the
	 * result is null.
	 */
	public static abstract class CalculateFunctionGE extends CalculateFunction
	{
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException
		{
			RechenEinheit e=null;
			
			// alle Parameter durchlaufen und prüfen ob die Einheiten zusammenpassen
			for (int i=0;i<arguments.size();i++)
			{
				// Each argument's unit is computed with the same vars and cp, and an exception
				// from an argument leaves this method at once.
				RechenEinheit ex=((CalcCalcable)arguments.get(i)).toEinheit(vars,cp);
				
				if (e==null) e=ex;
				else
				{
					// Einheiten der Parameter müssen übereinstimmen
					if (!e.equals(ex)) throw new RuntimeException("Einheit nicht gleich bei Function "+this.getClass().getName()+" !");
				}
			}
			
			return e;
		}
	}
	
	/**
	 * Adds getMode for display functions, which accept one or two arguments, on top of the
	 * equal-unit check inherited from CalculateFunctionGE.
	 */
	public static abstract class CalculateViewFunction extends CalculateFunctionGE
	{
		/**
		 * Returns 0 for a single argument; with two, the second argument is optimized and returned
		 * as an int if it is a CalcLong, otherwise -1. Any other argument count throws
		 * FormelParserException.
		 */
		protected int getMode(VarHash vars,CalcParams cp)
		{
			if ((arguments.size()<1)||(arguments.size()>2)) throw new FormelParserException(this,"falsche Parameter-Anzahl");
			
			if (arguments.size()==1) return 0;
			
			CalcErgebnis mode=((CalcCalcable)arguments.get(1)).optimize(vars,cp);
			// The long is narrowed by a Java cast, which keeps only the low 32 bits of values
			// outside the int range.
			if (mode instanceof CalcLong) return (int)((CalcLong)mode).toLong();
			else return -1;
		}
	}
		
	/**
	 * Requires every argument to be unitless according to isEins and returns the unitless unit;
	 * with no arguments it returns EINS as well.
	 */
	public static abstract class CalculateFunctionEins extends CalculateFunction
	{
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException
		{
			// The first argument with a unit stops the loop with an exception, so later arguments
			// are not checked.
			for (Parseable p:arguments)
			{
				if (((CalcCalcable)p).toEinheit(vars,cp).isEins()==false)
				{
					throw new RuntimeException("Einheitenfehler");
				}
			}
			
			return RechenEinheit.EINS;
		}
	}

	/**
	 * Accepts exactly one unitless argument and gives a unitless result; any other argument count
	 * throws before a unit is computed.
	 */
	public static abstract class CalculateFunctionTrig extends CalculateFunction
	{
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException
		{
			if (arguments.size()!=1) throw new RuntimeException("Trigonometrische Funktionen müssen genau einen Parameter haben!");
			
			if (((CalcCalcable)arguments.get(0)).toEinheit(vars,cp).isEins()==false)
			{
				throw new RuntimeException("Einheitenfehler");
			}
			
			return RechenEinheit.EINS;
		}
	}

	/**
	 * Same checks as CalculateFunctionTrig, but the result carries the angle unit WINKEL instead
	 * of EINS.
	 */
	public static abstract class CalculateFunctionTrigInv extends CalculateFunction
	{
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException
		{
			if (arguments.size()!=1) throw new RuntimeException("Trigonometrische Funktionen müssen genau einen Parameter haben!");
			
			if (((CalcCalcable)arguments.get(0)).toEinheit(vars,cp).isEins()==false)
			{
				throw new RuntimeException("Einheitenfehler");
			}
			
			return RechenEinheit.WINKEL;
		}
	}
	
	/**
	 * Like CalculateFunctionEins, but each argument's unit is compared by reference with the
	 * RechenEinheit.EINS object instead of through isEins, so only that very instance passes.
	 */
	public static abstract class CalculateFunctionB extends CalculateFunction
	{
		@Override
		public RechenEinheit toEinheit(Hashtable<String,RechenEinheit> vars,CalcParams cp) throws RuntimeException
		{
			for (Parseable p:arguments)
			{
				if (((CalcCalcable)p).toEinheit(vars,cp)!=RechenEinheit.EINS)
				{
					throw new RuntimeException("Einheitenfehler");
				}
			}
			
			return RechenEinheit.EINS;
		}
	}
	
  
	// Datentyperkennung in der Formel ist für Maxima immer sehr schwer -> wir erlauben das mit einigen Einschränkungen 
	@Override
	public String parseWertFirst(String rest,Vector<Element> tokens,String whitespaces)
	{
		// Tries to read a literal value from the start of rest in CALCULATE mode. On success the
		// value becomes a CalcWert token, pending whitespace becomes its prefix and the unread
		// remainder is returned; otherwise rest comes back unchanged and no token is added.
		CalcErgebnis.ParseResult result=CalcErgebnis.parse(rest,CalcErgebnis.ParseMode.CALCULATE);
		if (result!=null) // CalcWert
		{
			Element w=new CalcWert(result.ergebnis,werteClass); // return element
			tokens.add(w);
			
			if (whitespaces.length()>0)
			{
				w.setWhitespacesPrefix(whitespaces);
				whitespaces="";
			}

			rest=result.rest;
		}
		
		return rest;
	}

	/**
	 * Before the base reduction, scans neighbouring tokens and merges a value with a following
	 * unit. A value followed by a Variable becomes a value with that unit, a value followed by a
	 * single-quote block takes its unit from the block's argument, and a value followed by i or j
	 * is first multiplied by the imaginary unit and may then take a unit from the token after
	 * that. Any exception in one step, including an unknown unit name, ends in one
	 * RuntimeException with a fixed message. The shortened token list then goes to super.reduce.
	 */
	@Override
	protected Element reduce(Vector<Element> tokens) throws NumberFormatException
	{
     // Element welche eine Variable mit Buchstabe als Variable erkennen muss vor der Reduktion stattfinden auf Einheiten geprüft werden
     // Maxima stellt zb.: 1kg so dar: 1*kg welche Variable einer Einheit entspricht	
		for(int i=0;i<tokens.size()-1;i++)
		{
			// The bound tokens.size()-1 is read again on every pass, so removals shrink it; after
			// a merge the loop goes on with the token that followed the merged pair, so the new
			// value is not joined again with a further token.
			try
			{				
				if ((tokens.get(i) instanceof CalcWert)&&(tokens.get(i+1) instanceof Variable))
				{
					CalcWert w=(CalcWert)tokens.get(i);
					Variable v=(Variable)tokens.get(i+1);
					
					// A following i or j is read as the imaginary unit: the value is multiplied by
					// CalcComplex(0,1) in NUMERIC mode, so the tokens 3 and i become the single
					// value 3i.
					if (v.getName().equals("i")||v.getName().equals("j")) // imaginaere Einheiten als Ersatz für i und j
					{
						w=new CalcWert(w.getWert().mul(new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.MAXIMA),new CalcComplex(0d,1d)),werteClass);	
						
						// A third token is looked at only if one exists; a Variable there is
						// parsed as a unit, so 3 j V gives 3j with unit V, and a single-quote
						// block gives the unit from its argument.
						if (i<tokens.size()-2)
						{
							if (tokens.get(i+2) instanceof Variable)
							{
								v=(Variable)tokens.get(i+2);
								
								Einheit e=Einheit.parseEinheit(v.getName());
								
								// A complex product keeps its complex form with the unit attached,
								// a CalcNumerical result becomes a double with the unit, and any
								// other type throws.
								if (w.getWert() instanceof CalcComplex)
								{
									w=new CalcWert(new CalcComplexEinheit(w.getWert().toComplex(),e),werteClass);
								}
								else if (w.getWert() instanceof CalcNumerical)
								{
									w=new CalcWert(new CalcDoubleEinheit(w.getWert().toDouble(),e),werteClass);
								}
								else
								{
									// Einheiten nur bei Number und komplexen Zahlen
									throw new RuntimeException("Für den Datentyp "+w.getWert().getClass().getName()+" ist keine Einheit zulässig!");
								}

								// The third token is removed before the i or j at i+1, so index
								// i+1 still points at that token when it is removed further down.
								tokens.remove(i+2);
							}
							else if (tokens.get(i+2) instanceof Block)
							{
								// Other blocks in third place, such as double-quoted strings, are
								// left in the list; the value still absorbs the i or j.
								if (((Block)tokens.get(i+2)).getText().equals("\'"))
								{
									Block b=(Block)tokens.get(i+2);
									
									Einheit e=Einheit.parseEinheit(b.getArgument());
									
									if (w.getWert() instanceof CalcComplex)
									{
										w=new CalcWert(new CalcComplexEinheit(w.getWert().toComplex(),e),werteClass);
									}
									else if (w.getWert() instanceof CalcNumerical)
									{
										w=new CalcWert(new CalcDoubleEinheit(w.getWert().toDouble(),e),werteClass);
									}
									else
									{
										// Einheiten nur bei Number und komplexen Zahlen
										throw new RuntimeException("Für den Datentyp "+w.getWert().getClass().getName()+" ist keine Einheit zulässig!");
									}
									tokens.remove(i+2);
								}
							}
						}
					}
					else
					{
						// Any other variable name is parsed as a unit, so 5 kg becomes 5 with unit
						// kg; if parseEinheit throws for a name that is not a unit, the catch
						// below replaces that with the generic unit error.
						Einheit e=Einheit.parseEinheit(v.getName());
						
						if (w.getWert() instanceof CalcComplex)
						{
							w=new CalcWert(new CalcComplexEinheit(w.getWert().toComplex(),e),werteClass);
						}
						else if (w.getWert() instanceof CalcNumerical)
						{
							w=new CalcWert(new CalcDoubleEinheit(w.getWert().toDouble(),e),werteClass);
						}
						else
						{
							// Einheiten nur bei Number und komplexen Zahlen
							throw new RuntimeException("Für den Datentyp "+w.getWert().getClass().getName()+" ist keine Einheit zulässig!");
						}
					}

					// The merged value replaces the pair: the variable is dropped and the new
					// value stored at index i.
					tokens.remove(i+1);
					tokens.set(i,w);
				}
				else if ((tokens.get(i) instanceof CalcWert)&&(tokens.get(i+1) instanceof Block))
				{
					// Only a block opened with a single quote carries a unit, and its argument is
					// parsed as that unit; blocks of other kinds after a value stay in the list
					// for the base reduction.
					if (((Block)tokens.get(i+1)).getText().equals("\'"))
					{
						Block b=(Block)tokens.get(i+1);
						CalcWert w=(CalcWert)tokens.get(i);
						
						Einheit e=Einheit.parseEinheit(b.getArgument());
						
						if (w.getWert() instanceof CalcComplex)
						{
							w=new CalcWert(new CalcComplexEinheit(w.getWert().toComplex(),e),werteClass);
						}
						else if (w.getWert() instanceof CalcNumerical)
						{
							w=new CalcWert(new CalcDoubleEinheit(w.getWert().toDouble(),e),werteClass);
						}
						else
						{
							// Einheiten nur bei Number und komplexen Zahlen
							throw new RuntimeException("Für den Datentyp "+w.getWert().getClass().getName()+" ist keine Einheit zulässig!");
						}
						// Set and remove run in the reverse order of the variable case, but both
						// leave the merged value at i and close the gap at i+1.
						tokens.set(i,w);
						tokens.remove(i+1);
					}
				}
			}
			catch (Exception e)
			{
				// Einheit nicht bekannt oder nicht verwendbar -> Fehler melden
				throw new RuntimeException("Einheit ist nicht bekannt oder kann hier nicht verwendet werden!");
			}
		}
		
		// After the unit merges, the base class reduces the token list, now shorter by every
		// absorbed unit and imaginary token.
		return super.reduce(tokens);
	}

  
	/**
	 * Registers the whole syntax of the language. Per the priority table above, larger numbers
	 * bind more tightly, so 2+3*4 groups as 2+(3*4), and the parallel operators at 60 rank above
	 * '*'. Several symbols are registered in more than one role: '%' as infix modulo, suffix
	 * percent and prefix constant marker; '!' as prefix NOT and suffix factorial; '+' and '-' as
	 * infix and prefix; '$' and ';' as infix and suffix separators at priority 1. Infix operators
	 * given a second name, such as '|' with "bor", share that name with a function registered
	 * later.
	 */
	public Calculate()
	{
		/*
		 * Vorrangregeln 
		 * 
		 * 20	Infix Funktion or und or bitweise OR
		 * 21	Infix Funktion and und and bitweise AND
		 * 22	Infix Funktion xor xor bitweise XOR
		 * 23	Infix Funktion imp bitweise IMPLY
		 * 30 Vergleichsoperator ==
		 * 30 Vergleichsoperator !=
		 * 32 Vergleichsoperator >=
		 * 32 Vergleichsoperator <=
		 * 32 Vergleichsoperator >
		 * 32 Vergleichsoperator <
		 * 35 Infix Operator <<, >>
		 * 40	Infix Operator +, -
		 * 45	Prefix Operator +, - bei Vorzeichenumkehr
		 * 50	Infix Operator *
		 * 51	Infix Operator /
	   * 60 Parallel Shunt-Inpedance ||
		 * 90	für Infix Operatoren (bei Exponenten)
		 * 95	für Prefix Operatoren Funktion ~ bitweise Invertierung (bei Exponenten)
		 */
		
		hexNumbers=true; // unterstützt 0x/&H Darstellungen
		// Together with hexNumbers, these flags let number literals use the prefixed notations for
		// base 16, base 2 and base 8.
		binNumbers=true; // unterstützt 0b/&B Darstellungen
		octNumbers=true; // unterstützt o... Darstellungen
		
		// These prototypes are what parseKlammer, parseWertFirst and reduce pass as variableClass
		// and werteClass when they create variable and value tokens.
		setVariableClass(new CalculateVariable());
		setWertClass(new CalculateWert());
		
		// symbolicFunction is a base-class field set here to a SymbolicUserFunction; nothing else
		// in this file reads it.
		symbolicFunction=new SymbolicUserFunction();
		
		// Registration covers the bracket kinds, the list separator, the statement separators,
		// assignment, equations, bit, comparison, arithmetic and special operators, the named
		// functions and the two string block delimiters. Several functions are registered under
		// more than one name with instances of the same class, for example log and ln, hex and
		// dechex, or setget and vget. A second register call adds test functions that cause a
		// stack overflow, throw a runtime exception or loop without end; their effects reach
		// callers through the status handling of calcableToCalcErgebnis.
		register(
			new Klammer("(",")",new CalculateKlammer(),"normale Klammer"),
			new Klammer("{","}",new CalculateFunctions.KlammerVariable(),"Klammer für Moodle-Variable"),
			new Klammer("[","]",new CalculateAlgebraFunctions.VectorKlammer(),"Vektor-Klammer"),
			new Separator(",",new CalculateFunctions.List(),"Listentrennzeichen"),
			new OperatorInfix("$",1,new CalculateFunctions.Trennzeichen(),"Trennzeichen bei mehreren Berechnungen für die Kompatibilität mit Maxima"),
			new OperatorInfix(";",1,new CalculateFunctions.Trennzeichen(),"Trennzeichen bei mehreren Berechnungen für die Kompatibilität mit Maxima"),
			new OperatorSuffix("$",1,new CalculateFunctions.Trennzeichen(),"Trennzeichen bei mehreren Berechnungen für die Kompatibilität mit Maxima"),
			new OperatorSuffix(";",1,new CalculateFunctions.Trennzeichen(),"Trennzeichen bei mehreren Berechnungen für die Kompatibilität mit Maxima"),
			new OperatorInfix(":",2,new Zuweisung(),"Zuweisung"),
			new OperatorInfix("=",3,new CalculateCompareOperators.Gleichung(),"Gleichung"),
			new OperatorInfix("|","bor",20,new CalculateBitOperators.OR(),"bitweise oder logisches ODER"),
			new OperatorInfix("or","bor",20,new CalculateBitOperators.OR(),"bitweise oder logisches ODER"),
			new OperatorInfix("&","band",21,new CalculateBitOperators.AND(),"bitweise oder logisches AND"),
			new OperatorInfix("and","band",21,new CalculateBitOperators.AND(),"bitweise oder logisches AND"),
			new OperatorInfix("xor","bxor",22,new CalculateBitOperators.XOR(),"bitweise oder logisches exklusiv ODER"),
			new OperatorInfix("imp","bimp",23,new CalculateBitOperators.IMP(),"bitweise oder logisches Parameter1 impliziert Parameter2"),
			
			new OperatorInfix("==",30,new CalculateCompareOperators.EQ(),"Vergleichsoperator Gleich, Ergebnis ist ein Long mit 0 oder 1"),
			new OperatorInfix("!=",30,new CalculateCompareOperators.NE(),"Vergleichsoperator Ungleich, Ergebnis ist ein Long mit 0 oder 1"),
			new OperatorInfix(">=",32,new CalculateCompareOperators.GE(),"Vergleichsoperator Größer Gleich, Ergebnis ist ein Long mit 0 oder 1"),
			new OperatorInfix("<=",32,new CalculateCompareOperators.LE(),"Vergleichsoperator Kleiner Gleich, Ergebnis ist ein Long mit 0 oder 1"),
			new OperatorInfix(">",32,new CalculateCompareOperators.GT(),"Vergleichsoperator Größer, Ergebnis ist ein Long mit 0 oder 1"),
			new OperatorInfix("<",32,new CalculateCompareOperators.LT(),"Vergleichsoperator Kleiner, Ergebnis ist ein Long mit 0 oder 1"),

			new OperatorInfix("<<","shl",35,new CalculateBitOperators.SHL(),"Schiebe eine Ganzzahl bitweise nach links"),
			new OperatorInfix(">>","shr",35,new CalculateBitOperators.SHR(),"Schiebe eine Ganzzahl bitweise nach rechts"),

			new OperatorInfix("+",Operator.ASSOZIATIV.LINKSASSOZIATIV,PRIORITY_ADD,new CalculateArithmeticOperators.Add(),"Addition x+y"),
			new OperatorInfix("-",PRIORITY_ADD,new CalculateArithmeticOperators.Sub(),"Subtraktion x-y"),

			new OperatorPrefix("+",PRIORITY_SIGN,new CalculateArithmeticOperators.Pos(),"Positives Vorzeichen +x"),
			new OperatorPrefix("-",PRIORITY_SIGN,new CalculateArithmeticOperators.Neg(),"negatives Vorzeichen -x"),
			
			new OperatorSuffix("%",210,new CalculateArithmeticOperators.Prozent(),"Wert als Prozentwert, also Multiplikation mit 0.01"),
			
			new OperatorInfix("*",Operator.ASSOZIATIV.LINKSASSOZIATIV,PRIORITY_MUL,new CalculateArithmeticOperators.Mult(),"Multiplikation"),
			new OperatorInfix("%","mod",PRIORITY_DIV,new CalculateArithmeticOperators.LongMOD(),"Modulo: Divisionsrest einer Ganzzahldivision"),
			new OperatorInfix("/",PRIORITY_DIV,new CalculateArithmeticOperators.Div(),"Division"),
			
			// Parallelschaltung
			new OperatorInfix("||","par",60,new CalculateArithmeticOperators.Parallel(),"Parallelschaltung"),
			new OperatorInfix("//","par",60,new CalculateArithmeticOperators.Parallel(),"Parallelschaltung"),
						
			new OperatorInfix("^","pow",90,new CalculateArithmeticOperators.Pow(),"Potenzfunktion x^y"),
			
			new OperatorPrefix("~","inv64",95,new CalculateBitOperators.INV64(),"bitweise INVERT mit 64 bit"),
			new OperatorPrefix("!","not",120,new CalculateLogicalOperators.NOT(),"Logisches, boolsches NICHT, funktioniert mit Long oder Boolean!"),
			
			// Suffix Operator
			new OperatorSuffix("!","factorial",120,new CalculateStatistik.Factorial(),"Faktorielle!"),
			
			new OperatorPrefix("%",200,new CalculateArithmeticOperators.Const(),"Namen welche mit % beginnen, werden als Konstante interpretiert und müssen im System schon bekannt sein, sonst gibt es einen Fehler."),
			new OperatorPrefix("++",130,new CalculateArithmeticOperators.PreInc(),"Variablen-Wert um 1 erhöhen. Als Parameter muss eine Variable verwendet werden! Ergebnis ist der Variablenwert nach der Erhöhung."),
			new OperatorPrefix("--",130,new CalculateArithmeticOperators.PreDec(),"Variablen-Wert um 1 erniedrigen. Als Parameter muss eine Variable verwendet werden! Ergebnis ist der Variablenwert nach der Erniedrigung."),

			new OperatorSuffix("++",135,new CalculateArithmeticOperators.SufInc(),"Variablen-Wert um 1 erhöhen. Als Parameter muss eine Variable verwendet werden! Ergebnis ist der Variablenwert vor der Erhöhung."),
			new OperatorSuffix("--",135,new CalculateArithmeticOperators.SufDec(),"Variablen-Wert um 1 erniedrigen. Als Parameter muss eine Variable verwendet werden! Ergebnis ist der Variablenwert vor der Erniedrigung."),
			
			// Variantenoperatoren bei der Multiplikation
			new OperatorInfix(".*.",200,new CalculateArithmeticOperators.Mult(),"Multiplikation"),
			
			// Funktionen der Grundrechenarten
			new Function("band",new CalculateBitOperators.AND(),"bitweise AND"),
			new Function("bor",new CalculateBitOperators.OR(),"bitweise ODER"),
			new Function("bxor",new CalculateBitOperators.XOR(),"bitweise exklusiv ODER"),
			new Function("bimp",new CalculateBitOperators.IMP(),"bitweise Parameter1 impliziert Parameter2"),
			new Function("binv",new CalculateBitOperators.INV8(),"bitweise INVERT mit 8 bit"),
 			new Function("lor",new CalculateLogicalOperators.LOR(),"Logisches ODER"),
 			new Function("land",new CalculateLogicalOperators.LAND(),"Logisches AND"),
			new Function("not",new CalculateLogicalOperators.NOT(),"Logisches boolsches NICHT, funktioniert mit Long oder Boolean!"),
			
			new Function("pow",new CalculateArithmeticOperators.Pow(),"Potenzfunktion pow(x,y)=x^y"),
			new Function("par",new CalculateArithmeticOperators.Parallel(),"Parallelschaltung"),
			
			// Vergleichsoperatoren als Funktion
			new Function("min",new CalculateArithmeticFunctions.Min(),"Minimum von mehreren Werten min(4,3,7)=3"),
			new Function("max",new CalculateArithmeticFunctions.Max(),"Maximum von mehreren Werten max(3,8,6)=8"),
			new Function("eq",new CalculateCompareOperators.EQ(),"Vergleichsoperator Gleich, Ergebnis ist ein Long mit 0 oder 1"),
			new Function("ne",new CalculateCompareOperators.NE(),"Vergleichsoperator Ungleich, Ergebnis ist ein Long mit 0 oder 1"),
			new Function("ge",new CalculateCompareOperators.GE(),"Vergleichsoperator Größer Gleich"),
			new Function("le",new CalculateCompareOperators.LE(),"Vergleichsoperator Kleiner Gleich"),
			new Function("gt",new CalculateCompareOperators.GT(),"Vergleichsoperator Größer"),
			new Function("lt",new CalculateCompareOperators.LT(),"Vergleichsoperator Kleiner"),
			
			new Function("between",new CalculateCompareOperators.BETWEEN(),"between(a,b,c) prüft a<b<c und liefert ein boolsches Ergebnis"),

			new Function("shl",new CalculateBitOperators.SHL(),"Schiebe eine Ganzzahl bitweise nach links"),
			new Function("shr",new CalculateBitOperators.SHR(),"Schiebe eine Ganzzahl bitweise nach rechts"),
			
			new Function("div",new CalculateArithmeticOperators.LongDIV(),"Ganzzahldivision, Ergebnis wird abgeschnitten"),
			new Function("mod",new CalculateArithmeticOperators.LongMOD(),"Modulo: Divisionsrest einer Ganzzahldivision"),
			
			new Function("inv8",new CalculateBitOperators.INV8(),"bitweise Invertieren und die letzten 8Bit bestimmen"),
			new Function("inv16",new CalculateBitOperators.INV16(),"bitweise Invertieren und die letzten 16Bit bestimmen"),
			new Function("inv32",new CalculateBitOperators.INV32(),"bitweise Invertieren und die letzten 32Bit bestimmen"),
			new Function("inv64",new CalculateBitOperators.INV64(),"bitweise Invertieren und die letzten 64Bit bestimmen"),

			new Function("byte",new CalculateArithmeticFunctions.BYTE(),"Zahl in eine Ganzzahl wandeln und die letzten 8bit eine Zahl Abschneiden, Einheit geht verloren!"),
			new Function("word",new CalculateArithmeticFunctions.WORD(),"Zahl in eine Ganzzahl wandeln und die letzten 16bit eine Zahl Abschneiden, Einheit geht verloren! "),
			new Function("int",new CalculateArithmeticFunctions.INT(),"Zahl in eine Ganzzahl wandeln und die letzten 32bit eine Zahl Abschneiden, Einheit geht verloren!"),
			new Function("long",new CalculateArithmeticFunctions.LONG(),"Zahl in eine Ganzzahl wandeln, Einheit geht verloren!"),
			new Function("double",new CalculateArithmeticFunctions.DOUBLE(),"Zahl in eine Gleitkommazahl umwandeln, Einheit geht verloren!"),
			new Function("float",new CalculateArithmeticFunctions.DOUBLE(),"Zahl in eine Gleitkommazahl umwandeln, Einheit geht verloren!"),

			new Function("numeric",new CalculateArithmeticFunctions.Numeric(),"verwirft die Einheit, wenn eine vorhanden ist und liefert nur den Zahlenwert"),
			new Function("unit",new CalculateArithmeticFunctions.Unit(),"gibt die SI-Einheit mit dem Zahlenwert 1 zurück"),
			
			new Function("cround",new CalculateArithmeticFunctions.Round(),"Rundet die Zahl kaufmännisch, der zweite Parameter gibt die Anzahl der Kommastellen an, ohne 2.Parameter wird auf Ganzzahlen gerundet"),
			new Function("round",new CalculateArithmeticFunctions.Round(),"Rundet die Zahl kaufmännisch"),
			new Function("ground",new CalculateArithmeticFunctions.GRound(),"Rundet die Zahl auf die im zweiten Parameter angegebenen gültigen Ziffern"),
			new Function("floor",new CalculateArithmeticFunctions.Floor(),"floor(x) Rundet auf die größte ganze Zahl, welche kleiner oder gleich x ist "),
			new Function("trunc",new CalculateArithmeticFunctions.Trunc(),"Schneidet die Zahl nach dem Komma ab"),
			new Function("ceiling",new CalculateArithmeticFunctions.Ceiling(),"ceiling(x) Rundet auf die kleinste ganze Zahl, welche größer oder gleich x ist "),
			new Function("signum",new CalculateArithmeticFunctions.Signum(),"Bestimmt das Vorzeichen einer Zahl, bei einer komplexen Zahl das Vorzeichen des Realteils "),
			new Function("sigma",new CalculateArithmeticFunctions.Sigma(),"Sprungfunktion: sigma(x) liefert 0 für x<0 und 1 für x>=0"),
			
			new Function("periodic",new CalculateFunctions.Periodic(),"Erzeugt aus einer beliebigen Funktion in einer Variablen eine periodische Funktion. periodic(variable,periode,funktion)"),
			new Function("interpol",new CalculateFunctions.Interpol(),"lineare Interpolation eines Zwischenwertes an einer punktweise gegebenen Kennlinie y=interpol(x,xs[],ys[]) oder y=interpol(x,[[xs,ys],...])"),
			new Function("dataset",new CalculateFunctions.Dataset(),"liefert alle Werte des Datasets in einem Vektor"),
			new Function("numint",new CalculateFunctions.NumInt(),"numint(von,bis,function,variable,step) numerische Integration (step ist optional und gibt die Anzahl der Integrationsschritte an)"),
			new Function("numdif",new CalculateFunctions.NumDif(),"numdif(position,function,variable,step) numerisches Differenzieren (step gibt die Schrittweite an)"),
			
			new Function("parity",new CalculateBitOperators.Parity(),"Fügt an eine Ganzzahl als bit0 ein Paritätsbit an "),
			new Function("blockparity",new CalculateBitOperators.BlockParity(),"Bildet eine Blockparität"),
			new Function("bcd",new CalculateBitOperators.BCD(),"Liefert die Zahl als binär kodierte Dezimalzahl"),
			new Function("code",new CalculateBitOperators.Code(),"Setzt aus mehreren Codeworten ein Summencodewort zusammen"),
			new Function("hamming",new CalculateBitOperators.Hamming(),"Bestimmt den Hamming-Abstand von mehreren Codeworten, die in einem Array oder als einzelne Parameter als Ganzzahl gegeben sind."),
			new Function("komplement",new CalculateBitOperators.Komplement(),"Bildet das Zweierkomplement mit einer negativen Zahl mit einer bestimmten Bitanzahl, fehlt die Bitanzahl, so wird ein 32Bit-2er-komplement gebildet"),
			new Function("bitstream",new CalculateBitOperators.BitStream(),"Erzeugt aus einer Ganzzahl einen Bitstrom als String mit einer definierten Anzahl von Bit (MSB werden nötigenfalls mit 0 gefüllt) "),
			
			new Function("dechex",new CalculateArithmeticFunctions.Hex(),"Zahl in eine Ganzzahl wandeln und als Hexadezimal-String ausgeben"),
			new Function("hex",new CalculateArithmeticFunctions.Hex(),"Zahl in eine Ganzzahl wandeln und als Hexadezimal-String ausgeben zB: 0xf4e"),

			new Function("decbin",new CalculateArithmeticFunctions.Bin(),"Zahl in eine Ganzzahl wandeln und als Binär-String ausgeben zB: 0b0100001011"),
			new Function("bin",new CalculateArithmeticFunctions.Bin(),"Zahl in eine Ganzzahl wandeln und als Binär-String ausgeben zB: 0b0100001011"),

			new Function("atan2",new CalculateTrigonometricFunctions.Atan2(),"Arkus-Tangens im Einheitskreis atan2(x,y)=arctan(y/x)"),  
			new Function("arctan2",new CalculateTrigonometricFunctions.Atan2(),"Arkus-Tangens im Einheitskreis atan2(x,y)=arctan(y/x)"),
			
			new Function("sin",new CalculateTrigonometricFunctions.Sin(),"Sinus in Radianten"),
			new Function("cos",new CalculateTrigonometricFunctions.Cos(),"Cosinus in Radianten"),
			new Function("tan",new CalculateTrigonometricFunctions.Tan(),"Tangends in Radianten"),
			new Function("cot",new CalculateTrigonometricFunctions.Cot(),"Cotangens in Radianten"),
			
			new Function("asin",new CalculateTrigonometricFunctions.Asin(),"Arcus Sinus"),
			new Function("acos",new CalculateTrigonometricFunctions.Acos(),"Arcus Cosinus"),
			new Function("atan",new CalculateTrigonometricFunctions.Atan(),"Arcus Tangends"),
			new Function("acot",new CalculateTrigonometricFunctions.Acot(),"Arcus Tangends"),
			
			new Function("arcsin",new CalculateTrigonometricFunctions.Asin(),"Arcus Sinus"),
			new Function("arccos",new CalculateTrigonometricFunctions.Acos(),"Arcus Cosinus"),
			new Function("arctan",new CalculateTrigonometricFunctions.Atan(),"Arcus Tangends"),
			new Function("arccot",new CalculateTrigonometricFunctions.Acot(),"Arcus Tangends"),

			new Function("sinh",new CalculateTrigonometricFunctions.Sinh(),"Sinus-Hyperbolicus"),
			new Function("cosh",new CalculateTrigonometricFunctions.Cosh(),"Cosinus-Hyperbolicus"),
			new Function("tanh",new CalculateTrigonometricFunctions.Tanh(),"Tangends-Hyperbolicus"),
			new Function("coth",new CalculateTrigonometricFunctions.Coth(),"Cotangens-Hyperbolicus"),
			
			new Function("asinh",new CalculateTrigonometricFunctions.Asinh(),"Area-Sinus-Hyperbolicus"),
			new Function("acosh",new CalculateTrigonometricFunctions.Acosh(),"Area-Cosinus-Hyperbolicus"),
			new Function("atanh",new CalculateTrigonometricFunctions.Atanh(),"Area-Tangends-Hyperbolicus"),
			new Function("acoth",new CalculateTrigonometricFunctions.Acoth(),"Area-Cotangens-Hyperbolicus"),
			
			new Function("csin",new CalculateTrigonometricFunctions.CSin(),"Erzeugt aus einer komplexen Zahl eine Sinus-Funktion"),

			
			new Function("sqrt",new CalculateArithmeticFunctions.Sqrt()," sqrt(x) Quadratwurzel"),
			new Function("root",new CalculateArithmeticFunctions.Sqrt()," root(x,n) n-te Wurzel von x"),
			
			new Function("exp",new CalculateArithmeticFunctions.Exp(),"Exponentialfunktion e^x"),
			new Function("log",new CalculateArithmeticFunctions.Ln(),"natürlicher Logarythmus"),
			new Function("log10",new CalculateArithmeticFunctions.Log10(),"Logarythmus zur Basis 10"),
			new Function("ln",new CalculateArithmeticFunctions.Ln(),"natürlicher Logarithmus"),

			new Function("inv",new CalculateAlgebraFunctions.Inv(),"Liefert 1/x oder eine inverse Matrix"),
			
			new Function("abs",new CalculateArithmeticFunctions.Abs(),"Liefert den Absolutbetrag"),
			
			new Function("cabs",new CalculateArithmeticFunctions.CAbs(),"Liefert den Absolutbetrag einer komplexen Zahl"),
			new Function("carg",new CalculateArithmeticFunctions.CArg(),"Liefert den Winkel einer komplexen Zahl"),
			new Function("realpart",new CalculateArithmeticFunctions.Re(),"Liefert den Realteil einer komplexen Zahl"),
			new Function("imagpart",new CalculateArithmeticFunctions.Im(),"Liefert den Imaginärteil einer komplexen Zahl"),
			new Function("conjugate",new CalculateArithmeticFunctions.Conjugate(),"Liefert die konjugiert komplexe Zahl"),
			new Function("rectform",new CalculateArithmeticFunctions.Rectform(),"bringt auf die Form real +%i*imaginär"),

			// die Funktionen der komplexen Zahlen gibt es leider auch mit silbensprung
			new Function("cAbs",new CalculateArithmeticFunctions.CAbs(),"Liefert den Absolutbetrag einer komplexen Zahl"),
			new Function("cArg",new CalculateArithmeticFunctions.CArg(),"Liefert den Winkel einer komplexen Zahl"),
			new Function("cRe",new CalculateArithmeticFunctions.Re(),"Liefert den Realteil einer komplexen Zahl"),
			new Function("cIm",new CalculateArithmeticFunctions.Im(),"Liefert den Imaginärteil einer komplexen Zahl"),
			new Function("cConjugate",new CalculateArithmeticFunctions.Conjugate(),"Liefert die konjugiert komplexe Zahl"),
			new Function("cRectform",new CalculateArithmeticFunctions.Rectform(),"bringt auf die Form real +%i*imaginär"),
			
			new Function("ratsimp",new CalculateFunctions.RatSimp(),"vereinfacht einen symbolischen Ausdruck"),
			new Function("solve",new CalculateFunctions.Solve(),"löst ein lineares Gleichungssystem!"),
			new Function("solvevalue",new CalculateFunctions.SolveValue(),"löst eine lineares Gleichungssystem und berechnet einen speziellen Wert davon!"),
			
			new Function("matrix",new CalculateAlgebraFunctions.Matrix(),"erzeugt aus mehreren gleich langen Vektoren eine Matrix"),
			
			new Function("eh",new CalculateFunctions.Eh(),"Wandelt den Wert in einen Sring mit Einheitenvielfachem am Ende"),
				
			new Function("isprim",new CalculateArithmeticFunctions.IsPrim(),"prüft ob die Zahl eine Primzahl ist"),
			
			new Function("kgV",new CalculateArithmeticFunctions.KGV(),"Liefert das kleinste gemeinesame Vielfache von mehreren Long-Zahlen"),
			new Function("ggT",new CalculateArithmeticFunctions.GGT(),"Liefert den größten gemeinsamen Teiler von mehreren Long-Zahlen"),
			
			new Function("strcat",new CalculateStringFunctions.StrCat(),"Fügt mehrere Elemente zu einem String zusammen"),
			new Function("binomial",new CalculateStatistik.Binomial(),"Binomialkoeffizient binomial(x,y) bildet x über y ab oder x!/y!/(x-y)!"), // Binomialkoeffizient(x,y)=x!/y!/(x-y)!
			new Function("factorial",new CalculateStatistik.Factorial(),"Berechnet die Faktorielle einer ganzen Zahl (Funktioniert nicht für Gleitkommazahlen!)"),

			
			new Function("setget",new CalculateAlgebraFunctions.VGet(),"setget(M,n) liefert das n-te Element der Menge M, setget(M,m,n) liefert ein Element einer Menge von Mengen"),
			new Function("setset",new CalculateAlgebraFunctions.VSet(),"setset(M,n,x) setzt das n-te Element der Menge M mit x, setset(M,z,s,x) setzt das Element M[z,s] mit x"),
			new Function("setinsert",new CalculateAlgebraFunctions.VInsert(),"setinsert(M,n,x) fügt x als das n-te Element der Menge M ein"),
			new Function("setremove",new CalculateAlgebraFunctions.VRemove(),"setremove(M,n) löscht das n-te Element der Menge M"),
			new Function("setmedian",new CalculateMengenFunctions.SetMedian(),"Bildet den Median einer Menge"),
			new Function("setmodus",new CalculateMengenFunctions.SetModus(),"Liefert den am häufigsten vorkommenden Wert der Menge, kann auch wieder eine Menge sein"),

			new Function("setsort",new CalculateMengenFunctions.SetSort(),"Sortiert eine Menge aufsteigend"),
			new Function("setcount",new CalculateMengenFunctions.SetCount(),"Liefert die Anzahl der Vorkommnisse eines Werte in einer Menge setcount(Menge,Wert) oder die Anzahl der Elemente einer Menge setcount(Menge)"),
			new Function("setsortnd",new CalculateMengenFunctions.SetSortNoDuplicate(),"Sortiert eine Menge und löscht alle doppelten Elemente der Menge"),
			new Function("setshuffle",new CalculateMengenFunctions.SetShuffle(),"Mischt die Menge zufällig"),
			new Function("setnd",new CalculateMengenFunctions.SetNoDuplicate(),"Löscht alle doppelten Elemente aus einer Menge"),
			new Function("setreverse",new CalculateMengenFunctions.SetReverse(),"Dreht die Reihenfolge einer Menge um"),
			new Function("setmittel",new CalculateMengenFunctions.SetMittel(),"Bestimmt das arithmetische Mittel einer Menge"),
			new Function("setvarianz",new CalculateMengenFunctions.SetVarianz(),"Bestimmt die empirische Varianz einer Menge"),
			new Function("setgeomittel",new CalculateMengenFunctions.SetGeoMittel(),"Bestimmt das geometrische Mittel einer Menge"),
			new Function("setquadratmittel",new CalculateMengenFunctions.SetQuadratMittel(),"Bestimmt den quadratischen Mittelwert einer Menge"),
			new Function("setsum",new CalculateMengenFunctions.SetSum(),"Bestimmt die Summe aller Elemente einer Menge"),
			new Function("setunion",new CalculateMengenFunctions.SetUnion(),"Vereinigt mehrere Mengen miteinander"),
			new Function("setunionnd",new CalculateMengenFunctions.SetUnionNoDuplicate(),"Vereinigt mehrere Mengen miteinander, sortiert die Elemente und löscht alle doppelten Elemente"),
			new Function("setcut",new CalculateMengenFunctions.SetCut(),"Schnittmenge mehrerer Mengen miteinander"),
			new Function("setcompare",new CalculateMengenFunctions.SetCompare(),"Prüft ob die zwei Mengen die gleiche Menge darstellen"),
			new Function("setcomparend",new CalculateMengenFunctions.SetCompareNoDuplicate(),"Prüft ob die zwei Mengen die gleiche Menge bei beliebiger Reihenfolge und ohne doppelte Werte darstellen"),
			
			new Function("setpartof",new CalculateMengenFunctions.SetPartOf(),"Prüft ob die erste Menge eine Teilmenge der zweiten Menge ist"),
			new Function("setpartofnd",new CalculateMengenFunctions.SetPartOfNoDuplicate(),"Prüft ob die erste Menge eine Teilmenge der zweiten Menge ist ohne Brücksichtigung von mehrfachen Werten"),
			
			new Function("setgetmin",new CalculateMengenFunctions.SetGetMin(),"Liefert den kleinsten Wert einer Menge"),
			new Function("setgetmax",new CalculateMengenFunctions.SetGetMax(),"Liefert den größten Wert einer Menge"),
			new Function("setremovelast",new CalculateMengenFunctions.SetRemoveLast(),"Löscht das letzte Element einer Menge"),
			new Function("setremovefirst",new CalculateMengenFunctions.SetRemoveFirst(),"Löscht das erste Element einer Menge"),
			new Function("setgetlast",new CalculateMengenFunctions.SetGetLast(),"Liefert das letzte Element einer Menge"),
			new Function("setgetfirst",new CalculateMengenFunctions.SetGetFirst(),"Liefert das erste Element einer Menge"),
			new Function("subset",new CalculateMengenFunctions.SubSet(),"subset(M,x,y) Liefert eine Teilmenge von M der Elemente vom index x bis zum Index y"),
			new Function("isset",new CalculateMengenFunctions.IsSet(),"prüft ob der Parameter eine Menge ist"),
			new Function("issetnumeric",new CalculateMengenFunctions.IsSetNumeric(),"prüft ob der Parameter eine Menge von reeellen Zahlen ist"),
			new Function("issetlong",new CalculateMengenFunctions.IsSetLong(),"prüft ob der Parameter eine Menge von ganzen Zahlen ist"),
			new Function("islong",new CalculateMengenFunctions.IsLong(),"prüft ob der Parameter eine Ganzzahl ist"),
			
			
			new Function("vget",new CalculateAlgebraFunctions.VGet(),"vget(v,n) liefert das n-te Element des Vektors v, vget(v,m,n) liefert ein Element einer Matrix"),
			new Function("vset",new CalculateAlgebraFunctions.VSet(),"vset(v,n,x) setzt das n-te Element des Vektors v mit x, vset(M,z,s,x) setzt das Element M[z,s] mit x"),
			new Function("vinsert",new CalculateAlgebraFunctions.VInsert(),"vinsert(v,n,x) fügt x als das n-te Element des Vektors ein"),
			new Function("vremove",new CalculateAlgebraFunctions.VRemove(),"vremove(v,n) löscht das n-te Element des Vektors v"),
			
			new Function("vex",new CalculateAlgebraFunctions.VectorEx(),"Bildet das Exprodukt von 2 Vektoren im dreidimensionalen Vektorraum"),
			new Function("vin",new CalculateAlgebraFunctions.VectorIn(),"Bildet das In-Produkt von 2 Vektoren"),
			
			new Function("ev",new CalculateFunctions.Ev(),"Auswertung eines Ausdruckes, als Parameter können Gleichungen angegeben werden, welche dann in den Ausdruck eingesetzt werden"),
			new Function("noopt",new CalculateFunctions.NoOpt(),"keine Optimierung eines symbolischen Ausdruckes, Ausdruck wird nur syntaktisch geprüft "),
			new Function("parser",new CalculateFunctions.NoOp(),"Wenn diese Funktion in Maxima vorkommt, wird sie durch den Parser ausgewertet, im Parser hat sie keine Funktion"),
			new Function("opt",new CalculateFunctions.Opt(),"Optimierung eines symbolischen Ausdruckes"),
			new Function("optorder",new CalculateFunctions.OptOrder(),"Optimierung eines symbolischen Ausdruckes nur nach der Reihenfolge"),
			new Function("number",new CalculateFunctions.NumberOpt(),"alle numerischen Berechnungen werden sicher ausgewertet"),
			new Function("mathe",new CalculateFunctions.MatheOpt(),"numerischen Berechnungen von Ganzzahlen und Konstanten werden nur ausgerechnet wenn sie mit reellen Zahlen verknüpft werden"),
			new Function("symbolic",new CalculateFunctions.Symbolic(),"Es werden keine numerischen Datensätze bei der Berechnung eingesetzt!"),
			new Function("declare",new CalculateFunctions.Declare(),"Es kann einer oder mehrerer Variablen ein definierter Datentyp zugeordnet werden (im Parser noch nicht fertig realisiert, aber notwendig für Maxima)"),

			new Function("runtime",new CalculateFunctions.CalcRuntime(),"Bei dieser Funktion wird erst bei der Berechnung der Frageantwort <b>nach dem Einsetzen der Datensätze</b> das <b>komplette Maxima-Feld</b> mit dem Parser durchgerechnet und danach der Parameter-Ausdruck. Dadurch kann man bei komplizierten Berechnungen eine sehr aufwendige symbolische Berechnung verhindern!"),
			
			new Function("kill",new CalculateFunctions.Kill(),"löscht die angegebenen Variablen aus der Ergebnisliste. kill(all) löscht alle Variablen."),
			new Function("allbut",new CalculateFunctions.AllBut(),"liefert eine Liste aller Variablen mit Ausnahme der als Parameter angegebenen Variablen."),
			new Function("selective_kill",new CalculateFunctions.SKill(),"löscht alle Variablen ausser der angegebenen Variablen."),
			
			new Function("viewpow",new CalculateViewFunctions.ViewPow(),"Alle Wurzeln werden Potenzen dargestellt, bei Brüchen werden alle Potenzen im Nenner als negative Potenzen dargestellt. Die Funktion wird bei der Anzeige nicht dargestellt und nach der Berechnung der Lösung entfernt."),
			new Function("viewsqrt",new CalculateViewFunctions.ViewSqrt(),"Alle Potenzen welche Wurzeln sind werden auch als Wurzel dargestellt. Die Funktion wird bei der Anzeige nicht dargestellt und nach der Berechnung der Lösung entfernt."),

			new Function("lnoopt",new CalculateViewFunctions.LNoOpt(),"keine Optimierung bei der Lösung, in Maxima bleibt die Funktion erhalten, in der Angabe wird die Funktion entfernt."),
			new Function("lopt",new CalculateViewFunctions.LOpt(),"Optimierung bei der Lösung, in Maxima bleibt die Funktion erhalten, in der Angabe wird die Funktion entfernt."),
			new Function("loptnumeric",new CalculateViewFunctions.LOptNumeric(),"Numerische Optimierung bei der Lösung, in Maxima bleibt die Funktion erhalten, in der Angabe wird die Funktion entfernt."),
			new Function("aopt",new CalculateViewFunctions.AOpt(),"Bei Maxima und Lösung geht die Funktion verloren, nur innerhalb von noopt bleibt sie erhalten. Bei der Anzeige führt sie zur Optimierung das Ausdruckes nach Einsetzen der Datensätze."),
			
			
			new Function("e12",new CalculateArithmeticFunctions.E12(),"Runden auf den nächstliegenden nähesten Wert der E12"),
			new Function("e12up",new CalculateArithmeticFunctions.E12up(),"Runden auf den nächstgrößeren Wert der E12"),
			new Function("e12down",new CalculateArithmeticFunctions.E12down(),"Runden auf den nächstkleineren Wert der E12"),
			new Function("ise12",new CalculateArithmeticFunctions.IsE12(),"Prüft ob der Wert einem Wert der Reihe E12 entspricht"),
			
			new Function("norm",new CalculateArithmeticFunctions.NORM(),"Runden auf den nächstliegenden nähesten Wert einer Normreihe. Die Normreihe wird als 2. Parameter als Vektor angegeben."),
			new Function("normup",new CalculateArithmeticFunctions.NORMup(),"Runden auf den nächstgrößeren Wert einer Normreihe. Die Normreihe wird als 2. Parameter als Vektor angegeben."),
			new Function("normdown",new CalculateArithmeticFunctions.NORMdown(),"Runden auf den nächstkleineren Wert einer Normreihe. Die Normreihe wird als 2. Parameter als Vektor angegeben."),
			new Function("isnorm",new CalculateArithmeticFunctions.IsNORM(),"Prüft ob der Wert einem Wert der Normreihe entspricht. Die Normreihe wird als 2. Parameter als Vektor angegeben."),
			
			new Function("color",new CalculateStringFunctions.Color(),"Widerstandsfarbcode berechnen. 1. Parameter muss ein Double sein<br> 2.Parameter sind die Anzahl der Farbringe<br> 3.Parameter ist der Modus (0..2-St,1..3St,2..Deutsch,3..2StEng,4..3StEng,5..Englisch"),
			new Function("parsecolor",new CalculateStringFunctions.ParseColor(),"Wandelt einen String mit einem Widerstandsfarbcode in einen Double-Wert"),
			
			new Function("parseip",new CalculateStringFunctions.ParseIP(),"Wandelt einen String mit einer IP-Adresse in einen Long-Wert"),
			new Function("ip",new CalculateStringFunctions.IP(),"Wandelt eine Long-Zahl in einen String als IP-Adresse um, oder 4 Byte-Zahlen in eine Long Zahl als IP-32-bit-Adresse"),
			
			new Function("plugin",new CalculateFunctions.Plugin(),"Ruft die Berechnnugsmethode des Plugins, welches als erster Stringparameter angegeben werden muss auf und übergibt die weiteren Parameter an die Berechnungsmethode des Plugins. "),
			new Function("if",new CalculateFunctions.IF(),"Bedingungsfunktion if(bedingung,wahrwert,falschwert)"),
			new Function("wenn",new CalculateFunctions.IF(),"Bedingungsfunktion wenn(bedingung,wahrwert,falschwert)"),
			
			new Function("random",new CalculateArithmeticFunctions.Random(),"Zufallszahl random(minimal,maximal)"),
			new Function("randomC",new CalculateArithmeticFunctions.RandomC(),"komplexe Zufallszahl random(minimal,maximal)"),
			
			new Function("chr",new CalculateStringFunctions.Chr(),"Bestimmt die Zeichen mit dem ASC-II-Code der Long-Parameter und setzt daraus einen String zusammen."),
			new Function("val",new CalculateStringFunctions.Val(),"Bestimmt den ASC-II-Code des Zeichens welches als Parameter übergeben wurde."),

			
			// Blockkennzeichner für Zeichenketten
			new Block("\'",new CalculateBlock(),"Blockkennzeichner für Zeichenketten"),
			new Block("\"",new CalculateBlock(),"Blockkennzeichner für Zeichenketten")
		);

		// Dummy-Funktionen welche Tests unterstützen
		register(
			new Function("stackoverflow",new CalculateFunctions.ThrowStackOverflow(),"Methode welche einen Stack-Overflow bewirkt!"),
			new Function("runtimeexception",new CalculateFunctions.ThrowRuntimeException(),"Methode welche eine RuntimeException bewirkt!"),
			new Function("infiniteloop",new CalculateFunctions.InfiniteLoop(),"Eine Endlosschleife!")
		);
	}
}
