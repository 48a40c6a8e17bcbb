/*
 * Infix variant: every constructor passes its priority only as the infix priority and its
 * Parseable only as the infix class, leaving the prefix and suffix slots at zero and null.
 * Constructors without an associativity use LINKS, and those without alternativfunc pass null,
 * which keeps getString in written form.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

public class OperatorInfix extends Operator{
	public OperatorInfix(String text,ASSOZIATIV assoziativ, int Priority,Parseable operatorClass,String help) {
		super(text,null,assoziativ,0, Priority, 0,null,operatorClass,null,help);

	}
	public OperatorInfix(String text, int Priority,Parseable operatorClass,String help) {
		super(text,null, ASSOZIATIV.LINKS,0, Priority, 0,null,operatorClass,null,help);

	}
	public OperatorInfix(String text,String alternativfunc, int Priority,Parseable operatorClass,String help) {
		super(text,alternativfunc, ASSOZIATIV.LINKS,0, Priority, 0,null,operatorClass	,null,help);

	}
	public OperatorInfix(String text, String alternativfunc,ASSOZIATIV assoziativ, int Priority,Parseable operatorClass,String help) {
		super(text,alternativfunc, assoziativ,0, Priority, 0,null,operatorClass	,null,help);

	}

}
