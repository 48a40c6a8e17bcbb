/*
 * Bracket element: text is the opening symbol, closeText the closing one, and the optional
 * argument sits between them, e.g. "(" and ")" around a+b print "(a+b)" with the whitespace added,
 * or "()" when empty. copy duplicates the argument, and getVars and getTree pass through to it.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

import java.util.Hashtable;

public class Klammer extends Element{
	private Element argument;
	private String closeText;

	public Klammer(String text,String closeText, Parseable operatorClass, String help) {
		super(text, operatorClass,  help);
		this.closeText = closeText;
	}

	public String getString() {
		if (argument == null){
			return whitespacesPrefix+getText()+closeText
			+whitespacesSuffix;
	
		}
		return whitespacesPrefix+getText()+
		  argument.getString()+(closeText)
		  +whitespacesSuffix;
	}

	public void setArgument(Element arg) {
		argument = arg;
	}

	public Element getArgument() {
		return argument;
	}
	
	public String getCloseText() {
		return closeText;
	}
    protected void getVars(Hashtable<String, Boolean> set){
    	if (argument != null)argument.getVars(set);
    }
	
	public Element copy() {
		Klammer ret = new Klammer(getText(),this.closeText,getOperatorClass(),help);
		if (argument != null)ret.argument = argument.copy();
		ret.whitespacesPrefix = whitespacesPrefix;
		ret.whitespacesSuffix = whitespacesSuffix;
		return ret;
	}
	public String getTree() {
		// An empty round bracket gives "[K()]".
		return "[K"+getText()+(argument == null ? "" : argument.getTree())+closeText+"]";
	}
}
