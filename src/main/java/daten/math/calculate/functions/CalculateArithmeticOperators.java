/*
 * Implements the arithmetic operator nodes of the formula tree. Most nested classes first simplify
 * their arguments with getArgumentsOptimized and then fold them with CalcErgebnis operations such
 * as mul, div, neg, plus and inv, or build a SymbolSumme or symbolic power. How far folding goes
 * depends on cp.optmode: numeric folding needs NUMERIC or higher, reordering and element-wise
 * powers need ORDER, and the parallel rewrite needs SYMBOLIC. A node that cannot fold returns
 * itself with optimized arguments through toCalcErgebnis or super.optimize. Several classes also
 * derive the result's unit from the argument units in toEinheit, and the increment and decrement
 * operators write their new value back into the shared VarHash.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcCalcable;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.CalculateVariable;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolKonstante;
import daten.math.calculate.symbolic.SymbolSumme;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.Rational;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.FormelParserException;
import daten.math.parser.Variable;
import daten.math.parser.parse.Parseable;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Diese Klasse beinhalted alle CalculateElemente, die für die arithmetischen
 * Operatoren zuständig sind. Das heißt:
 * 
 * Pos, Neg, Prozent, Mul, DIV, LongDIV , Pow, Parallel, const, Add , Sub
 * 
 * 
 */
public class CalculateArithmeticOperators {
	/**
	 * Potenz-Funktion.
	 * 
	 * 
	 */
	public static class Pow extends CalculateFunction {
	/**
	 * Raises the first argument to the second. At ORDER or higher, a vector or matrix base is
	 * raised element by element with the same exponent. Any other base, or a lower mode, gives one
	 * symbolic power. For example, base (2,3) with exponent 2 becomes a vector of the powers 2^2
	 * and 3^2, which the vector's own optimize then simplifies.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
        // Only the binary form is allowed; a power with one or three arguments is rejected here,
        // before any folding.
        if (params.length != 2)
            throw new FormelParserException(this,"falsche Parameter-Anzahl");
        CalcErgebnis b = params[0];
        CalcErgebnis e = params[1];
        if(cp.optmode.ge(ZielEinheit.OPTMODE.ORDER)){
            if(b instanceof CalcVector){
                CalcVector v = (CalcVector)b;
                CalcErgebnis[] ret = new CalcErgebnis[v.getDimension()]; 
                for(int i=0;i<v.getDimension();i++){
                    ret[i] = CalcErgebnis.newSymbolPotenz(cp, v.getVector()[i], e);
                }
                // The elements were built from already optimized parts, so the container is
                // optimized with the recursion flag cleared.
                b = new CalcVector(ret).optimize(vars,cp.setRekursiv(false));
                return b;
            }
            if(b instanceof CalcMatrix){
                CalcMatrix M = (CalcMatrix)b;
                CalcErgebnis[][] ret = new CalcErgebnis[M.getZeilen()][M.getSpalten()];
                for(int z=0;z<M.getZeilen();z++){
                    for(int s=0;s<M.getSpalten();s++){
                        ret[z][s] = CalcErgebnis.newSymbolPotenz(cp, M.getMatrix()[z][s], e);
                    }
                }
                b = new CalcMatrix(ret).optimize(vars,cp.setRekursiv(false));
                return b;
            }
        }
        CalcErgebnis ret = CalcErgebnis.newSymbolPotenz(cp,b,e);
	    return ret;
	}
	/**
	 * The base's unit is computed first. The exponent is optimized with an empty VarHash, so the
	 * unit can only be raised when the exponent folds to a constant without variables. For
	 * example, base in m with exponent 2 gives pot(2), which is m^2, and exponent 1/2 goes through
	 * Rational(1,2).
	 */
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,CalcParams cp)throws RuntimeException{
        RechenEinheit e1 = ((CalcCalcable)arguments.get(0)).toEinheit(vars,cp);
        // As in SymbolPotenz: an integer or rational exponent raises the unit, any other exponent
        // needs base and exponent without a unit.
        CalcErgebnis e = ((CalcCalcable)arguments.get(1)).optimize(new VarHash(), cp);
        if (e instanceof CalcLong) return e1.pot((int)((CalcLong)e).toLong());
        if (e instanceof CalcRational) return e1.pot(new Rational(((CalcRational)e).getZ(), ((CalcRational)e).getN()));
        // An exponent that is not a constant integer or rational is only allowed when both base
        // and exponent are dimensionless; the result is then dimensionless too.
        if (e1.isEins() && ((CalcCalcable)arguments.get(1)).toEinheit(vars,cp).isEins()) return e1;
        throw new RuntimeException("Potenz von Einheiten nicht berechenbar!!");
	}
}
	
	/**
	 * Addition-Funktion.
	 * 
	 * 
	 */
public static class Add extends Calculate.CalculateFunctionGE{
	/**
	 * Puts all optimized arguments into one SymbolSumme and lets the sum simplify itself. The
	 * recursion flag is cleared because the summands are already optimized. The argument count is
	 * not checked here.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
	    CalcErgebnis[] params = getArgumentsOptimized(vars, cp); 
	    SymbolSumme retS = new SymbolSumme(cp, params);   
	    return retS.optimize(vars, cp.setRekursiv(false));
	}
}

	
	/**
	 * Substraktion-Funktion.
	 * 
	 * 
	 */
public static class Sub extends Calculate.CalculateFunctionGE{

	/**
	 * Turns a - b - c into a + (-b) + (-c) and reuses the summation. The first argument keeps its
	 * sign, so with a single argument nothing is negated.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
	    CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
	    for(int i=1;i<params.length;i++)
	        params[i] = params[i].neg(cp);
	    SymbolSumme retS = new SymbolSumme(cp, params);            
	    return retS.optimize(vars,cp.setRekursiv(false));       
	}
}
	/**
	 * Positive-Funktion.
	 * 
	 * 
	 */
public static class Pos extends CalculateFunction{

	/**
	 * Unary plus is the identity on the optimized argument; exactly one argument is required.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
		if(params.length != 1) 
			throw new FormelParserException(this,"falsche Parameter-Anzahl");		
		return params[0];
	}

	/**
	 * The sign does not change the unit, so the single argument's unit is passed through; any
	 * other count is a unit error.
	 */
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,CalcParams cp)throws RuntimeException{
		if(arguments.size() == 1)
			return ((CalcCalcable)arguments.get(0)).toEinheit(vars,cp);
		else throw new RuntimeException("Einheitenfehler");
	}
}
	/**
	 * Negativ-Funktion.
	 * 
	 * 
	 */
public static class Neg extends CalculateFunction {
	/**
	 * Unary minus delegates to the argument's own neg, so numbers, symbols, vectors and matrices
	 * each negate in their own way.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
		if(params.length != 1) 
			throw new FormelParserException(this,"falsche Parameter-Anzahl");
		return params[0].neg(cp);
	}

	/**
	 * Negation keeps the unit of the single argument.
	 */
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,CalcParams cp)throws RuntimeException{
		if(arguments.size() == 1)
			return ((CalcCalcable)arguments.get(0)).toEinheit(vars,cp);
		else throw new RuntimeException("Einheitenfehler");
	}

}
	/**
	 * Prozent-Operator.
	 * 
	 * 
	 */
public static class Prozent extends Calculate.CalculateFunctionGE{

	/**
	 * A plain integer or double literal keeps its number and gets the unit %, so 5% becomes 5 with
	 * unit %. Any other argument, such as a symbol x, is multiplied by 0.01 instead.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
		if(params.length != 1) 
			throw new FormelParserException(this,"falsche Parameter-Anzahl");
        if( (params[0] instanceof CalcLong) || (params[0] instanceof CalcDouble))
            return new CalcDoubleEinheit(params[0].toDouble() ,Einheit.parseEinheit("%"));
		return params[0].mul(cp,new CalcDouble(0.01));
	}
}
	/**
	 * Multiplikations-Funktion.
	 * 
	 * 
	 */
public static class Mult extends CalculateFunction{
	/**
	 * Folds a*b*c as a.mul(cp, [b, c]), so the first factor decides how the product is formed.
	 * With zero or one argument, the node is returned unfolded.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
		// es müssen zumindest zwei Parameter da sein!
		if (params.length > 1) {
			CalcErgebnis mul[] = new CalcErgebnis[params.length - 1];
			for (int i = 0; i < params.length - 1; i++)
				mul[i] = params[i + 1];
			return params[0].mul(cp,mul);
		} else
			return toCalcErgebnis(params);
	}

	/**
	 * The unit is the running product of all argument units, for example m times m gives m^2.
	 * Fewer than two arguments throws.
	 */
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,CalcParams cp)throws RuntimeException{
		if(arguments.size()< 2)
			throw new RuntimeException("Zu wenig Parameter für Division!");
		RechenEinheit e = ((CalcCalcable)arguments.get(0)).toEinheit(vars,cp);
		for(int i=1;i<arguments.size();i++)
			e = e.mul(((CalcCalcable)arguments.get(i)).toEinheit(vars,cp));
		return e;
	}
}
	/**
	 * Divisions-Funktion.
	 * 
	 * 
	 */
public static class Div extends CalculateFunction{
	/**
	 * Only the binary form a/b is folded, through the dividend's div. Any other count leaves the
	 * node unfolded with optimized arguments.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
		// es müssen genau zwei Parameter da sein!
		if (params.length == 2) {
			CalcErgebnis ret = params[0].div(cp,params[1]);
			return ret;
		} else
			return toCalcErgebnis(params);
	}

	/**
	 * Divides the first unit by each further unit in order. For example, m / s / s gives m/s^2.
	 */
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,CalcParams cp)throws RuntimeException{
		if(arguments.size()< 2)
			throw new RuntimeException("Zu wenig Parameter für Division!");
		RechenEinheit e = ((CalcCalcable)arguments.get(0)).toEinheit(vars,cp);
		for(int i=1;i<arguments.size();i++)
			e = e.div(((CalcCalcable)arguments.get(i)).toEinheit(vars,cp));
		return e;
	}
}
	/**
	 * Ganzzahliger Divisions-Operator.
	 * 
	 * 
	 */
public static class LongDIV extends CalculateFunction {
	/**
	 * Folds only in NUMERIC mode or higher and only when both arguments are numerical. Each
	 * argument is converted with toLong, and Java long division rounds toward zero: 7 and 2 give
	 * 3, and -7 and 2 give -3.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
		// es müssen genau zwei Parameter da sein!
		if ((params.length == 2) && (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))
				&& (params[0] instanceof CalcNumerical) && (params[1] instanceof CalcNumerical))
			return new CalcLong(params[0].toLong() / params[1].toLong());
		else
			return toCalcErgebnis(params);
	}
	/**
	 * Integer division is always treated as dimensionless, whatever the argument units are.
	 */
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,CalcParams cp)throws RuntimeException{
		return RechenEinheit.EINS;
	}

}
	/**
	 * Ganzzahlige Modulo-Operation.
	 * 
	 * 
	 */
public static class LongMOD extends CalculateFunction {
	/**
	 * Uses the same folding conditions as integer division. Java's % takes the sign of the
	 * dividend, so 7 and 3 give 1, and -7 and 3 give -1.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
		// es müssen genau zwei Parameter da sein!
		if ((params.length == 2) && (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))
				&& (params[0] instanceof CalcNumerical) && (params[1] instanceof CalcNumerical)) {
			return new CalcLong(params[0].toLong() % params[1].toLong());
		} else
			return toCalcErgebnis(params);
	}
	
	/**
	 * The remainder is treated as dimensionless.
	 */
	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,CalcParams cp)throws RuntimeException{
		return RechenEinheit.EINS;
	}
}
	
	/**
	 * Funktion für Parallelschaltungen von Bauteilen.
	 * 
	 * 
	 */
public static class Parallel extends Calculate.CalculateFunctionGE {
	/**
	 * Combines resistances in parallel as the reciprocal of the sum of reciprocals. At NUMERIC or
	 * higher, all numerical arguments are folded into one value n. For example, 2 and 2 give
	 * 1/(1/2 + 1/2), which is 1.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsOptimized(vars,cp);
		if (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
			// Parallelschaltungsberechnung
			Vector<CalcNumerical> parNum = new Vector<CalcNumerical>();
			Vector<CalcErgebnis> parSym = new Vector<CalcErgebnis>();
			for (CalcErgebnis p : params) {
				if (p instanceof CalcNumerical)
					parNum.add((CalcNumerical) p);
				else parSym.add(p);
			}
			CalcErgebnis n = null;
			if (parNum.size() > 0) {
				// Accumulation starts from the double 0.0, so the folded numeric part is built on
				// a double value.
				n = new CalcDouble(0.0);
				for (CalcNumerical w : parNum)
					n = n.plus(cp, w.inv(cp));
				n = n.inv(cp);
			}
			// With only numerical arguments, the folded value is the whole result.
			if (parSym.size() == 0)
				return n;

			// Sorting puts the symbolic parts in a fixed order, so equal parallel groups come out
			// the same. The folded numeric value is placed in front of them.
			Collections.sort(parSym);

			if (n!= null) {
				params = new CalcErgebnis[parSym.size() + 1];
				params[0] = n;
				for (int i = 0; i < parSym.size(); i++)
					params[i + 1] = parSym.get(i);
			} else {
				params = new CalcErgebnis[parSym.size()];
				for (int i = 0; i < parSym.size(); i++)
					params[i] = parSym.get(i);
			}
			// symbolische Vereinfachung: a*b/(a+b) bei zwei, sonst Kehrwertsumme
            if (cp.optmode.ge(ZielEinheit.OPTMODE.SYMBOLIC)) {
                // In SYMBOLIC mode, one remaining part is the result itself. Two parts use
                // a*b/(a+b); for example, R and 2 give 2R/(R+2). Three or more use the reciprocal
                // of the summed reciprocals. Below SYMBOLIC, control falls through and returns the
                // node with the reduced arguments.
                if (params.length == 1)
                    return params[0];
                if (params.length == 2)
                    return params[0].mul(cp, params[1]).div(cp, params[0].plus(cp, params[1]));
                CalcErgebnis sum = params[0].inv(cp);
                for (int i = 1; i < params.length; i++) {
                    sum = sum.plus(cp, params[i].inv(cp));
                }
                sum = sum.inv(cp);
                return sum;
            }
		} else if (cp.optmode.ge(ZielEinheit.OPTMODE.ORDER))
			Arrays.sort(params);

		// In ORDER mode the arguments were only sorted; every mode without a symbolic result
		// returns the node with its current arguments.
		return toCalcErgebnis(params);
	}
}
	/**
	 * Macht ein Objekt zu einer Konstante
	 * 
	 */
public static class Const extends CalculateFunction{
	/**
	 * The argument must be the variable node itself. Only its name is used to build a
	 * SymbolKonstante, so vars is never consulted and the variable's value is not substituted.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		if (arguments.size() == 1) {
			Parseable p1 = (arguments.get(0));
			if (p1 instanceof CalculateVariable) {
				CalculateVariable cv = (CalculateVariable) p1;
				Variable v = (Variable) cv.getParserElement();
				String name = v.getName();
				CalcErgebnis ret = new SymbolKonstante(name);
				ret = ret.optimize(cp);
				return ret;
			} else
				throw new FormelParserException(this,"Bei dem Const Operator muss der Parameter eine Variable sein!");

		} else
			throw new FormelParserException(this,"Genau ein Parameter muss angegeben werden!!");
	}
	/**
	 * Works like optimize, but the new constant is optimized with OPTMODE.NONE instead of the
	 * caller's parameters.
	 */
	@Override
	public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
		if (arguments.size() == 1) {
			Parseable p1 = (arguments.get(0));
			if (p1 instanceof CalculateVariable) {
				CalculateVariable cv = (CalculateVariable) p1;
				Variable v = (Variable) cv.getParserElement();
				String name = v.getName();
				CalcErgebnis ret = new SymbolKonstante(name);
				ret = ret.optimize(new CalcParams(ZielEinheit.OPTMODE.NONE));
				return ret;
			} else
				throw new FormelParserException(this,"Bei dem Const Operator muss der Parameter eine Variable sein!");

		} else
			throw new FormelParserException(this,"Genau ein Parameter muss angegeben werden!!");
	}
/**
 * A constant marked this way is treated as dimensionless.
 */
@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,CalcParams cp)throws RuntimeException{
	return RechenEinheit.EINS;
}
}
	/**
	 * Prefix-Inkrement-Operator
	 * 
	 * 
	 */
public static class PreInc extends Calculate.CalculateFunctionEins {
	/**
	 * The argument must be a variable. Its current value comes from its own optimize. In NUMERIC
	 * mode a numerical value gets 1 added and is returned; for example, x = 4 stores 5 and returns
	 * 5. Otherwise the node stays unevaluated through super.optimize.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		if (arguments.size() == 1) {
			Parseable p1 = (arguments.get(0));
			if (p1 instanceof CalculateVariable) {
				CalcErgebnis erg = ((CalcCalcable) arguments.get(0)).optimize(vars,cp);
				if (erg instanceof CalcNumerical && cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
					erg = ((CalcNumerical) erg).plus(cp, new CalcLong(1L));
					Variable v = (Variable) ((CalculateVariable) p1).getParserElement();
					String name = v.getName();
					// Storing the new value in the shared VarHash under the variable's name is
					// what lets later expressions using the same vars see the change.
					vars.put(name, erg);
					return erg;
				} else return super.optimize(vars, cp);
			} else
				throw new FormelParserException(this,"Bei dem Inkrement Operator muss der Parameter eine Variable sein!");

		} else
			throw new FormelParserException(this,"Genau ein Parameter muss angegeben werden!!");
	}
}
	/**
	 * Prefix-Dekrement-Operator
	 * 
	 * 
	 */
@SuppressWarnings("serial")
public static class PreDec extends Calculate.CalculateFunctionEins {
	/**
	 * Mirrors the prefix increment but adds -1, so x = 4 stores 3 and returns 3.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		if (arguments.size() == 1) {
			Parseable p1 = (arguments.get(0));
			if (p1 instanceof CalculateVariable) {
				CalcErgebnis erg = ((CalcCalcable) arguments.get(0)).optimize(vars,cp);
				if (erg instanceof CalcNumerical && cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) {
					erg = ((CalcNumerical) erg).plus(cp, new CalcLong(-1L));
					Variable v = (Variable) ((CalculateVariable) p1).getParserElement();
					String name = v.getName();
					vars.put(name, erg);
					return erg;
				} else return super.optimize(vars, cp);
			} else
				throw new FormelParserException(this,"Bei dem Inkrement Operator muss der Parameter eine Variable sein!");

		} else
			throw new FormelParserException(this,"Genau ein Parameter muss angegeben werden!!");
	}
}
	/**
	 * Sufix-Inkrement-Operator
	 * 
	 * 
	 */
public static class SufInc extends Calculate.CalculateFunctionEins {
	/**
	 * Stores the value plus 1 but returns the value from before the change. For example, x = 4
	 * returns 4 while vars then holds 5.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		if (arguments.size() == 1) {
			Parseable p1 = (arguments.get(0));
			if (p1 instanceof CalculateVariable) {
				CalcErgebnis ve = ((CalcCalcable) arguments.get(0)).optimize(vars, cp);
				if ((ve instanceof CalcNumerical) && (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
					CalcErgebnis erg;
					erg = ((CalcNumerical) ve).plus(cp, new CalcLong(1L));
					Variable v = (Variable) ((CalculateVariable) p1).getParserElement();
					String name = v.getName();
					vars.put(name, erg);
					return ve;
				} 
                else return super.optimize(vars, cp);
			} else
				throw new FormelParserException(this,"Bei dem Inkrement Operator muss der Parameter eine Variable sein!");

		} else
			throw new FormelParserException(this,"Genau ein Parameter muss angegeben werden!!");
	}
}
	/**
	 * Sufix-Dekrement-Operator
	 * 
	 * 
	 */
public static class SufDec extends Calculate.CalculateFunctionEins {
	/**
	 * Stores the value minus 1 and returns the old value, so x = 4 returns 4 and leaves 3 in vars.
	 */
	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		if (arguments.size() == 1) {
			Parseable p1 = (arguments.get(0));
			if (p1 instanceof CalculateVariable) {
				CalcErgebnis ve = ((CalcCalcable) arguments.get(0)).optimize(vars, cp);
				if ((ve instanceof CalcNumerical) && (cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC))) {
					CalcErgebnis erg;
					erg = ((CalcNumerical) ve).plus(cp, new CalcLong(-1L));
					Variable v = (Variable) ((CalculateVariable) p1).getParserElement();
					String name = v.getName();
					vars.put(name, erg);
					return ve;
				} else {
					return super.optimize(vars, cp);
				}
			} else
				throw new FormelParserException(this,"Bei dem Inkrement Operator muss der Parameter eine Variable sein!");

		} else
			throw new FormelParserException(this,"Genau ein Parameter muss angegeben werden!!");
	}
}
}
