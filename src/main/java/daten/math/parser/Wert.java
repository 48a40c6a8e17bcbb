/*
 * Leaf holding a numeric constant as a double. Its text is always empty, so getString and getTree
 * show the number itself.
 */
package daten.math.parser;

import daten.math.Werte;
import daten.math.parser.parse.Parseable;

public class Wert extends WerteElement{
	private double wert=0;
	public Wert(String wert,Parseable operatorClass) {
		super("",operatorClass);
		// The string is converted once by Werte.parseWert, and only the resulting double is kept.
		this.wert=Werte.parseWert(wert);
	}

	public Wert(double wert,Parseable operatorClass) {
		super("", operatorClass);
		this.wert=wert;
	}

	public String getString() {
		// The number is printed through Java's double-to-string conversion, so a value of 2 is
		// printed as "2.0".
		return this.whitespacesPrefix+this.wert+this.whitespacesSuffix;
	}


	public Element copy() {
		// The copy is built from the stored double, so the original source string is not needed.
		Wert ret=new Wert(this.wert,this.getOperatorClass());
		ret.whitespacesPrefix=whitespacesPrefix;
		ret.whitespacesSuffix=whitespacesSuffix;
		return ret;
	}

	public String getTree() {
		return "[W"+getText()+","+wert+"]";
	}

	public double getWert(){
		return this.wert;
	}
}
