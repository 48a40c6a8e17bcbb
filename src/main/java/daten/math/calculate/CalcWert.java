/*
 * Wraps a computed CalcErgebnis as a value element of the parser tree, with empty element text and
 * whitespace kept around the value's printed form.
 */
package daten.math.calculate;

import daten.math.parser.Element;
import daten.math.parser.WerteElement;
import daten.math.parser.parse.Parseable;

public class CalcWert extends WerteElement {
	private CalcErgebnis wert;

	@Override
	public CalcWert clone() throws CloneNotSupportedException {
		CalcWert ret = (CalcWert) super.clone();
		ret.wert = wert.clone();
		return ret;
	}

	
	public CalcWert(String wert, Parseable operatorClass) {
		// The text is parsed in LOESUNG mode, and any unparsed remainder makes the constructor
		// throw.
		super("", operatorClass);
		CalcErgebnis.ParseResult res = CalcErgebnis.parse(wert, CalcErgebnis.ParseMode.LOESUNG);
		this.wert = res.ergebnis;
		if (!res.keinRest()) {
			throw new RuntimeException(wert+" kann nicht geparst werden!");
		}
	}
	public CalcWert(CalcErgebnis wert, Parseable operatorClass) {
		super("",operatorClass);
		this.wert = wert;
	}
	
	@Override
	public String getString() {
		return whitespacesPrefix+wert+whitespacesSuffix;
	}

	@Override
	public Element copy() {
		CalcWert ret = new CalcWert(wert,getOperatorClass());
		ret.whitespacesPrefix = whitespacesPrefix;
		ret.whitespacesSuffix = whitespacesSuffix; 
		return ret;
	}

	@Override
	public String getTree() {
		// The tree form is W followed by the element text and the value, so a value 3 with empty
		// text gives [W,3].
		return "[W"+getText()+","+wert+"]";
	}
	
	public CalcErgebnis getWert() {
		return wert;
	}
	@Override
	public String toString() {
		return wert.toString();
	}
}
