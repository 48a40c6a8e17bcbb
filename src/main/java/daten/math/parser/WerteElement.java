/*
 * Abstract base for value leaves that gives each of them an empty help text. One of the two
 * constructors also sets a Parseable.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

public abstract class WerteElement extends Element{
	public WerteElement(String text) throws Exception{
		super(text,"");
	}


	public WerteElement(String text, Parseable operatorClass) {
		super(text,operatorClass,"");
	}
}
