/*
 * A parse-tree node for a block that is passed on as plain text: optimize and insertVars both wrap
 * the element's argument string in a CalcString, it reports no used variables, and its unit is
 * always RechenEinheit.STRING.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.RechenEinheit;
import daten.math.parser.parse.ParserBlock;

import java.util.HashSet;
import java.util.Hashtable;

public class CalculateBlock extends ParserBlock implements CalcCalcable{

	public CalculateBlock() {
		
	}

	public String getParserString() {
		return null;
	}

	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		return new CalcString(this.parserElement.getArgument());
	}

	public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
		return new CalcString(this.parserElement.getArgument());
	}

	public void getUsedVars(HashSet<String> vars) {
		//nix zu tun
	}

	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
		return RechenEinheit.STRING;
	}
	

}
