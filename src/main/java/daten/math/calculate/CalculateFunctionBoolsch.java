/*
 * Base for boolean function nodes: toEinheit compares the units of the first two arguments only,
 * throws a RuntimeException if they differ, and otherwise reports BOOLSCH.
 */
package daten.math.calculate;

import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.RechenEinheit;

import java.util.Hashtable;

public abstract class CalculateFunctionBoolsch extends CalculateFunction {

	
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp)
			throws RuntimeException {
		//ein Boolscher Operator muss gleiche Argumente haben
		if (!((CalcCalcable) this.arguments.get(0)).toEinheit(vars,cp).equals(((CalcCalcable) this.arguments.get(1)).toEinheit(vars,cp))){
			throw new RuntimeException("Eine Boolsche Funktion muss als Parameter gleich Einheiten haben!!");
		}
		return RechenEinheit.BOOLSCH;
	}

}
