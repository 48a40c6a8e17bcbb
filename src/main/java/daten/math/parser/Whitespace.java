/*
 * Text element that is empty by default and passes null as its help text. copy returns this same
 * instance, so every copied tree shares it.
 */
package daten.math.parser;

public class Whitespace extends Element{
	public Whitespace(){
		super("",null);
	}

	public Whitespace(String s){
		super(s,null);
	}
	public String getString() {
		return this.whitespacesPrefix+this.getText()+this.whitespacesSuffix;
	}


	public Element copy() {
		return this;
	}


	public String getTree(){
		return "[Whitespace]";
	}

}
