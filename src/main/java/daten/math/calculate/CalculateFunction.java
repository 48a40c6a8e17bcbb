/*
 * Base for function and operator nodes in the calculation tree. optimize and insertVars first
 * evaluate the arguments in order through CalcCalcable, then toCalcErgebnis builds a symbol whose
 * shape follows the parser element: an infix, prefix or suffix symbol for an Operator, a
 * SymbolFunction for a Function. Argument optimization may run twice, the second time with
 * symbolic mode off. isNumeric and the mode checks are protected helpers for subclasses.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolFunction;
import daten.math.calculate.symbolic.SymbolInfix;
import daten.math.calculate.symbolic.SymbolPrefix;
import daten.math.calculate.symbolic.SymbolSuffix;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Element;
import daten.math.parser.FormelParserException;
import daten.math.parser.Function;
import daten.math.parser.Operator;
import daten.math.parser.parse.Parseable;
import daten.math.parser.parse.ParserFunction;
import daten.tools.threads.LettoTimer;

import java.util.HashSet;

public abstract class CalculateFunction extends ParserFunction implements CalcCalcable {
	
	/**
	 * The local symbolicMode flag starts from the caller's params and is cleared as soon as any
	 * argument optimizes to a CalcDouble, CalcDoubleEinheit, CalcComplex or CalcComplexEinheit.
	 */
	protected CalcErgebnis[] getArgumentsOptimized(VarHash vars, CalcParams cp) {
		LettoTimer.checkInterrupt();
		CalcErgebnis[] ret = new CalcErgebnis[this.arguments.size()];
		boolean symbolicMode = cp.symbolicMode;
		for (int i = 0; i < this.arguments.size(); i++) {
			CalcCalcable cc = (CalcCalcable) this.arguments.get(i);
			ret[i] = cc.optimize(vars, cp);
			if ((ret[i] instanceof CalcDouble) || (ret[i] instanceof CalcDoubleEinheit)|| (ret[i] instanceof CalcComplex)|| (ret[i] instanceof CalcComplexEinheit)) {
				symbolicMode = false;
			}
		}
		LettoTimer.checkInterrupt();
		// bei numerischen Argumenten werden alle Argumente erneut optimiert
		if ((cp.optmode.ge(ZielEinheit.OPTMODE.NUMERIC)) && (cp.symbolicMode == true) && (symbolicMode == false)) {
			CalcErgebnis[] retN = new CalcErgebnis[this.arguments.size()];
			// The params returned here are used only for the second pass, and the first-pass
			// results in ret are discarded.
			cp = cp.setSymbolicMode(false);
			for (int i = 0; i < this.arguments.size(); i++) {
				retN[i] = ((CalcCalcable) this.arguments.get(i)).optimize(vars, cp);
			}
			LettoTimer.checkInterrupt();
			return retN;
		}else{
		return ret;
		}
	}
	
	/**
	 * Unlike optimization, variable insertion is a single pass with unchanged params.
	 */
	protected CalcErgebnis[] getArgumentsInsertVars(VarHash vars, CalcParams cp) {
		LettoTimer.checkInterrupt();
		CalcErgebnis[] ret = new CalcErgebnis[this.arguments.size()];
		for (int i = 0; i < this.arguments.size(); i++) {
			CalcCalcable cc = (CalcCalcable) this.arguments.get(i);
			ret[i] = cc.insertVars(vars, cp);
		}
		return ret;
	}
	
	/**
	 * True only when every argument is a CalcNumerical, so an empty call returns true.
	 */
	protected boolean isNumeric(CalcErgebnis... params){
		for (CalcErgebnis p:params){
			if (!(p instanceof CalcNumerical)) return false;
		}
		return true;
	}
	
	/**
	 * Prefix and suffix symbols take only parameter[0]. An element that is neither Operator nor
	 * Function, or an Operator of no listed mode, passes a single parameter through unchanged and
	 * throws a FormelParserException for any other count.
	 */
	protected CalcErgebnis toCalcErgebnis( CalcErgebnis... parameter){
		Element e =this.getParserElement();
		if (e instanceof Operator) {
			Operator o = (Operator) e;
			//TODO Assoziativ!
			if (o.getType() == Operator.OperatorMode.INFIX) {
				CalcSymbol s =
						new SymbolInfix(o.getText(),
								o.getInfixPriority(),
								o.getAssoziativ(),
								parameter);
				return s;
				
			} else if(o.getType() == Operator.OperatorMode.PREFIX){
				CalcSymbol s =
						new SymbolPrefix(o.getText(),
								o.getPrefixPriority(),
								o.getAssoziativ(),
								parameter[0]);
				return s;
			} else if(o.getType() == Operator.OperatorMode.SUFFIX){
				CalcSymbol s =
						new SymbolSuffix(o.getText(),
								o.getSuffixPriority(),
								o.getAssoziativ(),
								parameter[0]);
				return s;
			}
		} else if (e instanceof Function) {
			String functionName = getFunctionName();
			SymbolFunction s = new SymbolFunction(functionName, parameter);
			
			return s;
			
		}
		if (parameter.length == 1){
			return parameter[0];
		}else{
			
			throw new FormelParserException(
					this,
					"Funktion, oder Operator kann nicht in ein CalcErgebnis gewandelt werden!!");
		}
	}
	
	/**
	 * Returns null for operators and any other element that is not a Function.
	 */
	public String getFunctionName() {
		Element e = this.getParserElement();
		Parseable p = e.getParseableObject();
		if (e instanceof Function) {
			return p.getParserElement().getText();
		} else {
			return null;
		}
	}
	
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsOptimized(vars, cp);
		return toCalcErgebnis(params);
	}
	
	public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
		CalcErgebnis[] params = getArgumentsInsertVars(vars, cp);
		return toCalcErgebnis(params);
	}
	
	protected boolean isInfix(){
		Element e =this.getParserElement();
		if (e instanceof Operator) {
			if (((Operator)e).getType()==Operator.OperatorMode.INFIX) return true;
		}
		return false;
	}
	
	protected boolean isPrefix(){
		Element e =this.getParserElement();
		if (e instanceof Operator) {
			if (((Operator)e).getType()==Operator.OperatorMode.PREFIX) return true;
		}
		return false;
	}
	
	protected boolean isSuffix(){
		Element e =this.getParserElement();
		if (e instanceof Operator) {
			if (((Operator)e).getType()==Operator.OperatorMode.SUFFIX) return true;
		}
		return false;
	}
	
	protected boolean isFunction(){
		Element e =this.getParserElement();
		if (e instanceof Function) return true;
		else return false;
	}

	public String getParserString() {
		return null;
	}


	/**
	 * Each argument adds its own names to the shared set.
	 */
	public void getUsedVars(HashSet<String> vars) {
		for (Parseable arg : this.arguments) {
			((CalcCalcable) arg).getUsedVars(vars);
		}
		
	}
	
	public String toString() {
		return this.getParserElement().toString();
	}

}
