/*
 * Prefix variant: the priority and Parseable fill only the prefix slots, and associativity is
 * always LINKS. An optional alternativfunc is passed straight through to Operator.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

public class OperatorPrefix extends Operator{

	public OperatorPrefix(String text,int Priority,Parseable operatorClass,String help) {
		super(text, null,ASSOZIATIV.LINKS,Priority, 0, 0,operatorClass,null,null,help);

	}
	public OperatorPrefix(String text,String alternativfunc,  int Priority,Parseable operatorClass,String help) {
		super(text,alternativfunc, ASSOZIATIV.LINKS,Priority, 0, 0,operatorClass,null,null,help);

	}
}
