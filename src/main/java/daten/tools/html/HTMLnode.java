package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.math.VarHash;
import daten.tools.RegExp;
import daten.tools.tex.Tex;
import daten.tools.tex.TexPrintContext;

import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;

/**
 * HTML2LaTeX 
 * in diesem PAckage werden HTML - Bausteine in LaTeX verwandelt
 *
 */
public abstract class HTMLnode {

	protected HTMLparent parent;

	public enum FMODE {
		// Formelmodus im Text:
		TEXT, // reiner Text
		FORMEL2DOLLAR, // Formel direkt im Text $1/2$ wird $\frac{1}{2}$
		FORMEL, // Formel direkt kommt zwischen zwei dollar
		BERECHNEND
	} // Formel ist unwichtig

	public enum HTMLMODE {
		XML,
		GUI, // erzeugt [frage]
		HTML,
		XHTML, // für Prozessor
		TEXN, // blanko
		TEXA,
		TEXF, // formel
		TEXI, //Info
		TEXD,
		XMLLIST, // Frage in einer Liste
		TEXLIST, //Frage in einer Liste
		XHTMLLIST, // Liste mit Vars
		TEXT, // nur Text ohne Formeln (für Lückentexte
		// Lueckentexttext als String mit Formateingaben
		FORMEL, // als LaTeX ( für Formeln)
		FORMELXML, // als XML mit < mt < ls usw.
		CALC, // { ...}
		PLAINTEXT;

		/**
		 * An enum constant is one shared instance, so a context set here is seen by every user of
		 * that mode.
		 */
		public TexPrintContext context = null;
		
		/**
		 * Only TEXA, TEXF and TEXI differ; every other mode prints the question.
		 */
		public Tex.PRINTMODE getPRINTMODE(){
			switch( this ){
			case TEXN: return Tex.PRINTMODE.PRINTFRAGE;
			case TEXA: return Tex.PRINTMODE.PRINTERGEBNIS;
			case TEXF: return Tex.PRINTMODE.PRINTFORMEL;
			case TEXI: return Tex.PRINTMODE.PRINTINFO;
			case TEXD: return Tex.PRINTMODE.PRINTFRAGE;
			case TEXLIST: return Tex.PRINTMODE.PRINTFRAGE;
			default:
			return Tex.PRINTMODE.PRINTFRAGE;		
			}
		}
	}

	protected HTMLnode(HTMLparent parent) {
		this.parent = parent;
	}

	protected abstract HTMLnode clone(HTMLparent parent);

	public String toString() { return toString(HTMLMODE.GUI, null, null, null,true); }
	
	/**
	 * Base rendering is empty; subclasses override it per mode.
	 */
	public String toString(HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
		String ret = "";
		return ret;
	}

	public void getImages(Vector<MoodleFile> images, Vector<MoodleFile> files){
		
	}
	
	public Vector<String> getLinks() {
		Vector<String> ret = new Vector<String>();
		return ret;
	}

	public String CheckQuestion(List<SubQuestion> questions) {
		String ret = "";
		return ret;
	}

	/**
	 * Each "{key}" becomes "<var>key</var>", e.g. "{x}+1" gives "<var>x</var>+1". With null vars
	 * only this step is skipped; "pi()" still becomes "<pi/>".
	 */
	public static String replaceVarsXHTML(String s, VarHash vars) {

		if (vars != null)
			for (String key : vars.keySet()) {
				s = s.replaceAll("\\{" + key + "\\}", "<var>" + key + "</var>");
			}
		s = s.replace("pi()", "<pi/>");

		return s;
	}

	/**
	 * Rewrites attributes as name="value", quoted or not, e.g. `a = 5 b="x y"` gives ` a="5" b="x
	 * y"`. Text that matches no pair is dropped; no match gives "".
	 */
	public static String XMLAttr(String at) {
		String ret = "";

		Vector<MatchResult> tofind = daten.tools.RegExp.findMatches("\\s*([^\\s\\=\"]+)\\s*\\=\\s*((\"[^\"]*\")|([^\\s\"]+))\\s*", at);
		for (MatchResult m : tofind) {
			String all = m.group(0);
			String name = m.group(1);
			String value = m.group(2);

			// Strip the surrounding quotes so they are added exactly once below.
			if (value.matches("\"(.*)\"")) {
				value = value.substring(1, value.length() - 1);
			}
			ret += " " + name + "=" + "\"" + value + "\"";
		}

		return ret;
	}
	
	
}
