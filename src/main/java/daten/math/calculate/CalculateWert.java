/*
 * A constant-value node whose parser element must be a CalcWert; setParserElement and checkElement
 * both reject any other element with a RuntimeException. optimize and insertVars return the stored
 * value, processed further only when it is a symbol, vector or matrix. Its unit comes from the
 * value itself, and it contributes no used variables.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.RechenEinheit;
import daten.math.parser.Element;
import daten.math.parser.parse.ParserWert;

import java.util.HashSet;
import java.util.Hashtable;

public class CalculateWert extends ParserWert implements CalcCalcable {
	
	public CalculateWert() {
	}

	public String getParserString() {
		return null;
	}

	@Override
	public void setParserElement(Element e) {
		if (e instanceof CalcWert){
			this.parserElement = (CalcWert)e;
		} else {
			throw new RuntimeException("Klasse des Werts passt nicht");
		}
	}

	@Override
	public void checkElement(Element e) {
		if (e instanceof CalcWert) {
		} else {
			throw new RuntimeException("Element-Typ passt nicht zu ParserWert!");
		}
		
	}

	@Override
	public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
		CalcErgebnis erg =this.parserElement.getWert();
		// Symbols, vectors and matrices are passed to the value's own optimize; if that throws,
		// the exception is swallowed and the unprocessed value is returned, so the surrounding
		// calculation goes on.
		if (erg instanceof CalcSymbol || erg instanceof CalcVector || erg instanceof CalcMatrix){
			try {
				CalcErgebnis ret = erg.optimize(vars, cp);
				return ret;
			} catch (Exception e) {
				return erg;
			}
		}
		return erg;
	}
	
	public CalcErgebnis insertVars(VarHash vars, CalcParams cp) {
		CalcErgebnis erg =this.parserElement.getWert();
		// Same rule as optimize: a failing insertVars on the value falls back to the value as
		// stored.
		if (erg instanceof CalcSymbol || erg instanceof CalcVector || erg instanceof CalcMatrix){
			try {
				CalcErgebnis ret = erg.insertVars(vars, cp);
				return ret;
			} catch (Exception e) {
				return erg;
			}
		}
		return erg;
	}

	@Override
	public void getUsedVars(HashSet<String> vars) {
	}

	@Override
	public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars,
			CalcParams cp) throws RuntimeException {
		return this.parserElement.getWert().toEinheit(vars,cp);
	}
	
	public String toString() {
		// Falls back to the inherited text while no element has been set.
		if (this.parserElement!=null){
			return this.parserElement.toString();
		}else{
			return super.toString();
		}
	}
	

}
