/*
 * Suffix variant: the priority and Parseable fill only the suffix slots, and associativity is
 * always RECHTS. An optional alternativfunc is passed through unchanged.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;


public class OperatorSuffix extends Operator{
	public OperatorSuffix(String text,int Priority,Parseable operatorClass,String help) {
		super(text, null,ASSOZIATIV.RECHTS,0, 0, Priority,null,null,operatorClass,help);

	}
	public OperatorSuffix(String text,String alternativfunc,int Priority,Parseable operatorClass,String help) {
		super(text, alternativfunc, ASSOZIATIV.RECHTS,0, 0, Priority,null,null,operatorClass,help);

	}
}
