/*
 * Renders a formula by wrapping the output of its child nodes in dollar delimiters, choosing the
 * delimiter and the mode handed to the children from the requested output mode. The constructors
 * start with an empty child list, and the clone copies each child recursively under the new
 * formula as parent.
 */
package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.math.VarHash;

import java.util.List;
import java.util.Vector;

public class HTMLformel extends HTMLparent{
	
	boolean doppeldollar = false;
	
	public HTMLformel(HTMLparent parent) {
		this(parent, false);
	}
	
	public HTMLformel(HTMLparent parent,boolean doppeldollar) {
		super(parent);
		this.nodes = new Vector<HTMLnode>();
		this.doppeldollar = doppeldollar;
	}
	
	@Override
	protected HTMLformel clone(HTMLparent parent) {
		HTMLformel ret = new HTMLformel(parent,doppeldollar);
	    for(HTMLnode n : this.nodes){
	      ret.nodes.add(n.clone(ret));
	    }
	    return ret;
	}
	
	@Override
	public String toString(HTMLnode.HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
		String ret = "";
		switch(modus) {
		case XML:
			// In XML mode the result is wrapped in double dollars and the children render in
			// FORMELXML mode.
			ret = "$$"+nodesToString(modus==HTMLMODE.XML?HTMLMODE.FORMELXML:modus,files,q,vars,newline)+"$$";
			break;
		case GUI:
		case TEXT:
		case FORMEL:
		case FORMELXML:
		case CALC:
			ret = "$"+nodesToString(modus,files,q,vars,newline)+"$";
			break;
		case HTML:
			// HTML keeps single dollars but renders the children as FORMELXML, like XHTML does
			// below.
			ret = "$"+nodesToString(HTMLMODE.FORMELXML,files,q,vars,newline)+"$";
			break;
		case XHTML:
			ret = "$$"+nodesToString(HTMLMODE.FORMELXML,files,q,vars,newline)+"$$";
			break;
		case TEXN:
		case TEXA:
		case TEXF:
		case TEXI:
		case TEXD:
			// All TeX modes render the children in FORMEL mode inside single dollars.
			ret = "$"+nodesToString(HTMLMODE.FORMEL,files,q,vars,newline)+"$";
			break;
		case XMLLIST:
		case TEXLIST:
		case XHTMLLIST:
			ret = "$"+nodesToString(modus,files,q,vars,newline)+"$";
			break;			
		case PLAINTEXT:
			// Plain text gets no delimiters; any mode not listed in this switch returns an empty
			// string.
			ret = nodesToString(HTMLMODE.PLAINTEXT,files,q,vars,newline);
			break;
		}
		return ret;
	}
}
