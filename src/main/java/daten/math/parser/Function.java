/*
 * Function call element such as f(a,b): its Klammer supplies the opening and closing text and its
 * Separator serves as a prototype for argument lists. A single argument is stored directly,
 * several are placed in a clone of the separator, and getArguments unpacks them again. getString
 * prints prefix, name, opening text, argument, closing text and suffix, e.g. "sin(x)".
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

import java.util.Hashtable;
import java.util.Vector;

public class Function extends Element{
	private Element argument = null;
	private Klammer klammer;
	private Separator separator;

	public Function(String text, Parseable operatorClass, String help) {
		super(text, operatorClass,  help);
		klammer = new Klammer("(", ")",  null, help);
		separator = new Separator(",",  null, help);
	}
	public Function(String text,Klammer k,Separator s, Parseable operatorClass, String help) {
		super(text, operatorClass,  help);
		klammer = k;
		separator = s;
	}
	public String getString() {
		String ret = whitespacesPrefix+getText()+
		(klammer.getText());
		if (argument != null)ret+=argument.getString();
		ret   += (klammer.getCloseText())
		+whitespacesSuffix;
		return ret;
	}
	
	public Vector<Element> getArguments(){
		if (argument instanceof Separator)return ((Separator) argument).getArguments();
		Vector<Element> ret = new Vector<Element>();
		// Without a separator the single argument is wrapped, which yields a list holding null
		// when no argument is set.
		ret.add(argument);
		return ret;
	}
	
	public void setArguments(Vector<Element> arguments){
		// An empty list leaves the argument unchanged; cloning keeps the shared separator
		// prototype free of arguments.
		if (arguments.size()==1)setArgument(arguments.get(0));
		else if (arguments.size()>1) {
			try {
				Separator s = (Separator) separator.clone();
				s.setArguments(arguments);
				this.argument = s;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("separator kann nicht geklont werden!");
			}
		}
	}

	
	public String getParserSearchString() {
		// Name plus opening text, e.g. "sin(".
		return super.getText()+klammer.getText();
	}
	public void setArgument(Element arg) {
		argument = arg;
	}

	public Element getArgument() {
		return argument;
	}
	

	public Klammer getKlammer() {
		return klammer;
	}

	public Separator getSeparator() {
		return separator;
	}
	
	public Element copy() {
		// The copy shares klammer and separator with this element but deep-copies the argument.
		Function ret = new Function(getText(),this.klammer,this.separator,getOperatorClass(),help);
		if (argument != null)ret.argument = argument.copy();
		ret.whitespacesPrefix = whitespacesPrefix;
		ret.whitespacesSuffix = whitespacesSuffix;
		return ret;
	}
	public String getTree() {
		return "[F"+getText()+","+(argument != null ? argument.getTree() : "")+"]";
	}
	protected void getVars(Hashtable<String, Boolean> set){
		if (argument != null)argument.getVars(set);
	}
}
