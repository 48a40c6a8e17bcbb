/*
 * Leaf holding a named variable. A trailing "?" in its text is stripped by getName and reported as
 * a flag by getVars.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

import java.util.Hashtable;

public class Variable extends Element{
	public Variable(String text, Parseable operatorClass) {
		super(text,operatorClass,"");
	}

	public String getString() {
		return this.whitespacesPrefix+this.getText()+this.whitespacesSuffix;
	}


	public Element copy() {
		Variable ret=new Variable(this.getText(),this.getOperatorClass());
		ret.whitespacesPrefix=whitespacesPrefix;
		ret.whitespacesSuffix=whitespacesSuffix;
		return ret;
	}

	public String getTree() {
		return "[V,"+getText()+"]";
	}

	/**
	 * "x?" yields "x", while "x" stays "x". Only one trailing "?" is removed.
	 */
	public String getName(){
		if (getText().endsWith("?")){
			return getText().substring(0,getText().length()-1);
		} else {
			return getText();
		}
	}

	/**
	 * Stores the name with true when the text ends in "?", so "x?" puts x to true. A later entry
	 * for the same name overwrites the earlier flag.
	 */
	protected void getVars(Hashtable<String, Boolean> set) {
		set.put(getName(),getText().endsWith("?"));
	}

}
