/*
 * Abstract base of parse-tree nodes: stores the matched text, the whitespace around it, a help
 * text and a Parseable prototype from which getParseableObject creates the runtime object and
 * links it back to this element. Subclasses render through getString, duplicate through copy and
 * report variables by overriding getVars, which fills a table from name to a flag; getVarGesucht
 * keeps names flagged true and getVarAngabe those flagged false.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;
import daten.tools.threads.LettoTimeoutException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public abstract class Element implements Comparable<Element>, Cloneable{
	protected String text = "";
	protected String whitespacesPrefix = "";
	protected String whitespacesSuffix = "";
	protected Parseable operatorClass = null;
	protected String help = "";
	
	/**
	 * Shallow: the copy shares operatorClass and any subclass references; Function.setArguments
	 * uses this to duplicate its separator before filling it.
	 */
	public Element clone() throws CloneNotSupportedException{
		Element ret = (Element)super.clone();
		return ret;
	}
	
	public Element(String text,  Parseable operatorClass, String help){
		this.text = text;
		this.operatorClass = operatorClass;
		this.help = help;
		// Runs before subclass constructors assign their own fields, so checkElement sees e.g. a
		// Klammer whose closeText is still null.
		if (this.operatorClass != null)this.operatorClass.checkElement(this);
		
	}
	/**
	 * Konstruktor ohne operatorClass
	 */
	public Element(String text, String help){
		this.text = text;
		this.help = help;
		this.operatorClass = null;
	}

	public abstract String getString();
	public abstract Element copy(); 
	
	
	/**
	 * liefert den Ausdruck als String
	 */
	public String toString() {
		return  getString();
	}

	/**
	 * Vergleich für Sortierung, der längste text wird vorne sortiert,
	 * bei gleicher Länge wird alphabetisch verglichen. Ausschlaggebend ist allein
	 * der Anfangstext und nicht der String getParserSearchString
	 */
	public int compareTo(Element o) {
		// Longer text sorts first, e.g. "sin" before "s"; equal lengths fall back to
		// String.compareTo.
		if (o.getText().length()>text.length())return 1;
		if (o.getText().length()<text.length())return -1;
		return text.compareTo(o.getText());
		
	}

	
	public abstract String getTree();
	/**
	 * liefert den reinen Elementtext zurück (Operator)
	 */
	public String getText(){
		return text;
	}


	/**
	 * Suchstring für Parser
	 */
	public String getParserSearchString() {
		return text;
	}

	public String getHelp() {
		return help;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getWhitespacesPrefix() {
		return whitespacesPrefix;
	}

	public void setWhitespacesPrefix(String whitespacesPrefix) {
		this.whitespacesPrefix = whitespacesPrefix;
	}

	public String getWhitespacesSuffix() {
		return whitespacesSuffix;
	}

	public void setWhitespacesSuffix(String whitespacesSuffix) {
		this.whitespacesSuffix = whitespacesSuffix;
	}
	/**
	 * Requires a non-null operatorClass; each call yields a fresh object from getNewElement.
	 */
	public Parseable getParseableObject() throws FormelParserException{
		Parseable ret = this.getOperatorClass().getNewElement();
		ret.setParserElement(this);
		return ret;
	}

	/**
	 * liefert zurück, ob die Parseable-Klasse vom OperatorElement korrekt ist
	 */
	public boolean checkParseableObjectClass() {
		// Only a timeout is passed on; any Error, NoSuchMethodException or FormelParserException
		// marks the class as wrong, while NullPointerException and every other exception leave the
		// result true.
		boolean ret = true;
		try{getOperatorClass().getNewElement();}
		catch(LettoTimeoutException e){
			throw e;
		}catch(Error e){
			ret = false;
		}
		catch(Exception e){
			if (e instanceof NoSuchMethodException)ret = false;
			if (e instanceof FormelParserException)ret = false;
			if (e instanceof NullPointerException)ret = true;
		}
		return ret;
	}

	public Parseable getOperatorClass() {
		return operatorClass;
	}

	public Hashtable<String, Boolean> getVars() {
		Hashtable<String, Boolean> set = new Hashtable<String, Boolean>();
		getVars(set);
		return set;
	}
	public Set<String> getVarSet(){
		Hashtable<String, Boolean> set = new Hashtable<String, Boolean>();
		getVars(set);
		return set.keySet();
		
	}

	public Set<String> getVarGesucht() {
		Hashtable<String, Boolean> set = new Hashtable<String, Boolean>();
		getVars(set);
		Set<String> ret = new HashSet<String>();
		for (String k:set.keySet()){
			if (set.get(k))ret.add(k);	
		}
		return ret;
	}
	public Set<String> getVarAngabe() {
		Hashtable<String, Boolean> set = new Hashtable<String, Boolean>();
		getVars(set);
		Set<String> ret = new HashSet<String>();
		for (String k:set.keySet()){
			if (!set.get(k))ret.add(k);	
		}
		return ret;
	}

	/**
	 * Default adds nothing; elements carrying variables override it.
	 */
	protected void getVars(Hashtable<String, Boolean> set) {
	}

}
