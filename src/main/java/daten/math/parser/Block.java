/*
 * Parse element whose text both opens and closes a raw string argument: getString yields prefix,
 * text, argument, text, suffix, e.g. text "'" with argument abc gives 'abc'; an unset argument
 * prints as "null".
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

public class Block extends Element{
	private String argument;
	public Block(String text, Parseable operatorClass, String help) {
		super(text, operatorClass,  help);
	}

	public String getString() {
		return whitespacesPrefix+getText()+
		  argument +getText()
		  +whitespacesSuffix;
	}

	public void setArgument(String arg) {
		argument = arg;
	}

	public String getArgument() {
		return argument;
	}
	public Element copy() {
		Block ret = new Block(getText(),getOperatorClass(),help);
		ret.argument = argument;
		ret.whitespacesPrefix = whitespacesPrefix;
		ret.whitespacesSuffix = whitespacesSuffix;
		return ret;
	}
	@Override
	public String getTree() {
		return "[B"+getText()+","+argument+"]";
	}

}
