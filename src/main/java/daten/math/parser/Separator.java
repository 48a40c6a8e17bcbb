/*
 * Joins an ordered list of argument elements with its own text. getString, getTree, copy and
 * getVars each walk the argument vector in order and delegate to every element.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

import java.util.Hashtable;
import java.util.Vector;

public class Separator extends Element{
	/**
	 * Starts empty. setArguments stores the caller's vector itself, so later changes to that
	 * vector show up here.
	 */
	private Vector<Element> arguments= new Vector<Element>();
	public Separator(String text,Parseable operatorlass, String help) {
		super(text,operatorlass,help);
	}

	public Separator(String text, String help) {
		super(text,help);
	}


	public String getString() {
		String tz="";
		String ret="";
		// The separator text goes only between arguments: a, b, c with "," gives "a,b,c", and an
		// empty list gives "". The separator's own whitespace fields are not printed.
		for (Element e : arguments){
			ret+=tz+e.getString();
			tz=getText();
		}
		return ret;
	}

	public Vector<Element> getArguments(){
		return arguments;
	}

	public void setArguments(Vector<Element> arguments){
		this.arguments=arguments;
	}
	public Element copy() {
		// The copy keeps this separator's Parseable and copies each argument through its own copy
		// method.
		Separator ret=new Separator(getText(),this.getOperatorClass(), help);
		for (Element e: arguments){
			ret.arguments.add(e.copy());
		}
		ret.whitespacesPrefix=whitespacesPrefix;
		ret.whitespacesSuffix=whitespacesSuffix;
		return ret;
	}
	public String getTree() {
		String ret="[S"+getText();
		for (Element e : arguments){
				ret+=","+e.getTree();
		}
		ret+="]";
		return ret;
	}
	protected void getVars(Hashtable<String, Boolean> set) {
		for (Element e: arguments){
			e.getVars(set);
		}
	}

}
