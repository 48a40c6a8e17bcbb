/*
 * A variable node in the calculation tree. The names "true" and "false" become boolean constants
 * and any other name a SymbolVariable. insertVars first looks the name up in the VarHash, so a
 * bound value takes precedence even over "true" or "false". toEinheit reads the unit from a table
 * keyed by name.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolVariable;
import daten.math.einheiten.RechenEinheit;
import daten.math.parser.parse.ParserVariable;

import java.util.HashSet;
import java.util.Hashtable;

public class CalculateVariable extends ParserVariable implements CalcCalcable {

	public CalculateVariable() {
		
	}

	public String getParserString() {
		return null;
	}

	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		if (this.parserElement.getName().equals("true")){
			return new CalcBoolean(true);
		} else if (this.parserElement.getName().equals("false")){
			return new CalcBoolean(false);
		} else {
			// Optimizing never substitutes values, so the variable stays symbolic.
			return new SymbolVariable(this.parserElement.getName());
		}
	}

	public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
		CalcErgebnis wert;
		// A null VarHash is accepted and behaves like one without bindings.
		if (vars == null) {
			wert = null;
		} else {
			wert = vars.getErgebnis(this.parserElement.getName());
		}
		if (wert!=null){
			return wert;
		} else {
			if (this.parserElement.getName().equals("true")){
				return new CalcBoolean(true);
			} else if (this.parserElement.getName().equals("false")){
				return new CalcBoolean(false);
			} else {
				wert =  new SymbolVariable(this.parserElement.getName());
			}
			return wert;
		}
	}

	public void getUsedVars(HashSet<String> vars) {
		vars.add(this.parserElement.getText());
	}

	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
		RechenEinheit e = vars.get(this.parserElement.getName());
		// A name missing from the unit table throws instead of defaulting, so every variable needs
		// an entry before toEinheit is called.
		if (e==null){
			throw new RuntimeException("Variable "+this.parserElement.getName()+" ist nicht definiert und hat somit auch noch keine Einheit!!");
		}
		return e;
	}

}
