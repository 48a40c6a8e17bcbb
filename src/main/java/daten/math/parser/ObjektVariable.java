/*
 * Named object variable that can be bound to a Variable or Wert element and can hold a fixed Block
 * value. When bound it prints and reports variables through the bound element, otherwise it prints
 * its bare text; copy shares both bound values rather than copying them.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

import java.util.Hashtable;

public class ObjektVariable extends Element{

	protected Element wert = null;
	protected Block fixwert = null;
	public ObjektVariable(String text, Parseable operatorClass, String help) {
		super(text, operatorClass,  help);
		
	}

	public ObjektVariable(ObjektVariable ov, Element wert, String help) {
		super(ov.getText(), ov.getOperatorClass(),   help);
		// A null value fails this test too, so the second constructor always yields a bound
		// variable.
		if (!((wert instanceof Variable) || (wert instanceof Wert))) throw new RuntimeException("Falscher Parameter bei Objektvariable!");
		this.wert = wert;
	}

	public String getString() {
		if (wert != null)
		  return wert.getString();
		return getText();
	}
	
	public Element copy() {
		ObjektVariable ret = new ObjektVariable(getText(), getOperatorClass(),   help);
		ret.whitespacesPrefix = whitespacesPrefix;
		ret.whitespacesSuffix = whitespacesSuffix;
		ret.wert = wert;
		ret.fixwert = fixwert;
		return ret;
	}
	public String getTree() {
		String ret = "[OV-"+getText();
		if (wert != null)
			ret+=","+wert.getTree();
		ret+="]";
		return ret;
	}

	
	public Element getWert() {
		return wert;
	}

    protected void getVars(Hashtable<String, Boolean> set){
    	// Needs a bound value; an instance from the first constructor has wert null here and the
    	// call throws NullPointerException.
    	wert.getVars(set);
    }

	public void setFixwert(Block fixwert) {
		this.fixwert = fixwert;
	}

	public Block getFixwert() {
		return fixwert;
	}

}
