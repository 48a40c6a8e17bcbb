/*
 * Implements assignment, where argument 0 names the target variable and argument 1 is the value
 * expression. optimize and insertVars evaluate the value in their own way, store the result in the
 * VarHash under the target name and return it. toEinheit does the same for the unit table, so
 * later expressions see the assigned value or unit. A noopt wrapper on the right side switches the
 * optimization mode to NONE before evaluation.
 */
package daten.math.calculate.functions;

import daten.math.VarHash;
import daten.math.calculate.CalcCalcable;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcWert;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.CalculateVariable;
import daten.math.calculate.CalculateWert;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolVariable;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.Element;
import daten.math.parser.FormelParserException;
import daten.math.parser.Function;
import daten.math.parser.Variable;
import daten.math.parser.parse.Parseable;

import java.util.Hashtable;

public class Zuweisung extends CalculateFunction {

	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		if (arguments.size() == 2) {
			// The target name is resolved before the value is evaluated, so an invalid left side
			// throws before vars is changed.
			String name = getErgebnisVarName();
			// The noopt wrapper is recognised both as an already built NoOpt object and as a plain
			// parser Function with the text "noopt".
			CalcCalcable w = (CalcCalcable) arguments.get(1);
			if (w instanceof CalculateFunctions.NoOpt
					|| (w instanceof Function && ((Function) w).getText().equals("noopt"))) {
				cp = cp.setOptmode(ZielEinheit.OPTMODE.NONE);
			}
			CalcErgebnis erg = w.optimize(vars, cp);
			// Storing replaces any earlier value of the same name, and the stored object is also
			// the return value.
			vars.put(name, erg);
			return erg;
		}
		throw new FormelParserException(this, "Falsche Parameteranzahl");
	}

	@Override
	public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
		if (arguments.size() == 2) {
			String name = getErgebnisVarName();
			CalcCalcable w = (CalcCalcable) arguments.get(1);
			if (w instanceof CalculateFunctions.NoOpt
					|| (w instanceof Function && ((Function) w).getText().equals("noopt"))) {
				cp = cp.setOptmode(ZielEinheit.OPTMODE.NONE);
			}
			CalcErgebnis erg = w.insertVars(vars, cp);
			vars.put(name, erg);
			return erg;
		}
		throw new FormelParserException(this, "Falsche Parameteranzahl");
	}

	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)
			throws RuntimeException {
		if (arguments.size() == 2) {
			CalcCalcable w = (CalcCalcable) arguments.get(1);
			RechenEinheit e = w.toEinheit(vars, cp);
			String name = getErgebnisVarName();
			vars.put(name, e);
			return e;
		}
		throw new RuntimeException("Falsche Parameteranzahl bei Zuweisung");
	}

	/**
	 * Accepts either a plain variable or a constant whose parser element is a CalcWert holding a
	 * SymbolVariable; anything else, such as a number on the left side, throws.
	 */
	private String getErgebnisVarName() {
		Parseable p1 = arguments.get(0);
		if (p1 instanceof CalculateVariable) {
			Variable v = (Variable) ((CalculateVariable) p1).getParserElement();
			String name = v.getName();
			return name;
		}
		if (p1 instanceof CalculateWert) {
			CalculateWert w = (CalculateWert) p1;
			Element pe = w.getParserElement();
			if (pe instanceof CalcWert) {
				CalcWert cw = (CalcWert) pe;
				CalcErgebnis e = cw.getWert();
				if (e instanceof SymbolVariable) {
					return ((SymbolVariable) e).getName();
				}
			}
		}
		throw new FormelParserException(this, "Bei der Zuweisung muss links eine Variable stehen!");
	}

}
