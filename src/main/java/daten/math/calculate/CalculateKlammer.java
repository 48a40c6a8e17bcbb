/*
 * A parenthesis node that delegates every operation to its one inner argument. Units and used
 * variables pass straight through, while results may be wrapped in a SymbolKlammer so the
 * parentheses stay visible in symbolic output.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolKlammer;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.ZielEinheit;
import daten.math.parser.parse.ParserKlammer;

import java.util.HashSet;
import java.util.Hashtable;

public class CalculateKlammer extends ParserKlammer implements CalcCalcable {

	public CalculateKlammer() {
		
	}

	public String getParserString() {
		return null;
	}

	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		
		CalcErgebnis ret = ((CalcCalcable) this.argument).optimize(vars, cp);
		// The wrapper is kept only with optmode NONE and a symbolic result; under any other mode,
		// optimizing "(x)" yields the bare symbol x.
		if (cp.optmode==ZielEinheit.OPTMODE.NONE && ret instanceof CalcSymbol){
			return new SymbolKlammer(ret);
		}
		return ret;
	}

	public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
		
		CalcErgebnis ret = ((CalcCalcable) this.argument).insertVars(vars, cp);
		// insertVars always wraps, even when the inner result is numeric.
		return new SymbolKlammer(ret);
	}

	public void getUsedVars(HashSet<String> vars) {
		((CalcCalcable) this.argument).getUsedVars(vars);
		
	}

	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,
			CalcParams cp) throws RuntimeException {
		return ((CalcCalcable) this.argument).toEinheit(vars,cp);
	}
	
	public String toString() {
		return this.getParserElement().getString();
	}
}
