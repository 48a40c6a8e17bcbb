package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.math.VarHash;

import java.util.List;

/** 
 * Repräsentiert eine HTML-Entity &xx;
 */
public class HTMLentity extends HTMLnode {

	/**
	 * TAG ansich
	 */
	protected String tag;
	
	/**
	 * Liste der Sonderzeichen [HTML,TEX,ERSATZTEX,LATEXLISTE]
	 */
	public static String[][] HTML_TEX={
		// Zahl ins TEX Zeichen in Formel, ins LATEX Zeichen, Zeichen in der LISTE
		{"gt",">","$>$",">"},
		{"lt","<","$<$","<"},
		{"amp","\\&","\\&","&"},
		{"ouml","\"o","\"o","ö"},
		{"auml","\"a","\"a","ä"},
		{"uuml","\"u","\"u","ü"},
		{"szlig","\"s","\"s","ß"},
		{"Suml","\"s","\"s","ß"},
		{"suml","\"s","\"s","ß"},
		{"Ouml","\"O","\"O","Ö"},
		{"Auml","\"A","\"A","Ä"},
		{"Uuml","\"U","\"U","Ü"},
		{"nbsp","\\ ","\\ "," "},
		{"quot","\\dq","\\dq","\""},
		{"lsquo","\\sq","‘","'"},
		{"rsquo","\\sq","’","'"},
		{"ldquo","\\dq","“","\""},
		{"rdquo","\\dq","”","\""},
		{"iexcl","","¡","¡"},
		{"cent","","¢","¢"},
		{"pound","\\pounds","\\pounds","£"},
		{"hearts","\\blacktriangleright","$\\blacktriangleright$","►"}, // falscher Zeichencode (Cdingbat), besser stattdessen ►
		{"#9658","\\blacktriangleright","$\\blacktriangleright$","►"},
		{"curren","","¤","¤"},
		{"yen","","¥","¥"},
		{"brvbar","","¦","¦"},
		{"sect","\\S","\\S","§"},
		{"uml","","","¨"},		
		{"copy","\\copyright","\\copyright","©"},
		{"ordf","","ª","ª"},
		{"laquo","«","«","«"},
		{"not","","¬","¬"},
		{"reg","","\\textregistered","®"},
		{"macr","","¯","¯"},
		{"deg"," ^{\\,\\circ}","$ ^{\\,\\circ}$","°"},
		{"sup2","^2","²","²"},
		{"sup3","^3","³","³"},
		{"acute","","´","´"},
		{"micro","\\mu","$\\mu$","µ"},
		{"para","","¶","¶"},
		{"middot","\\cdot","$\\cdot$","·"},
		{"cedil","","¸","¸"},
		{"sup1","^1","¹","¹"},
		{"ordm","","º","º"},
		{"raquo","»","»","»"},
		{"frac14","\\tfrac{1}{4}","¼","¼"},
		{"frac12","\\tfrac{1}{2}","½","½"},
		{"frac34","\\tfrac{3}{4}","¾","¾"},
		{"iquest","","¿","¿"},
		{"Agrave","À","À","À"},
		{"Aacute","Á","Á","Á"},
		{"Acirc","Â","Â","Â"},
		{"Atilde","Ã","Ã","Ã"},
		{"Aring","Å","Å","Å"},
		{"AElig","Æ","Æ","Æ"},
		{"Ccedil","Ç","Ç","Ç"},
		{"Egrave","È","È","È"},
		{"Eacute","É","É","É"},
		{"Ecirc","Ê","Ê","Ê"},
		{"Euml","Ë","Ë","Ë"},
		{"Igrave","Ì","Ì","Ì"},
		{"Iacute","Í","Í","Í"},
		{"Icirc","Î","Î","Î"},
		{"Iuml","Ï","Ï","Ï"},
		{"ETH","","","Ð"},
		{"Ntilde","Ñ","Ñ","Ñ"},
		{"Ograve","Ò","Ò","Ò"},
		{"Oacute","Ó","Ó","Ó"},
		{"Ocirc","Ô","Ô","Ô"},
		{"Otilde","Õ","Õ","Õ"},
		{"times","\\times","$\\times$","×"},
		{"Oslash","Ø","Ø","Ø"},
		{"Ugrave","Ù","Ù","Ù"},
		{"Uacute","Ú","Ú","Ú"},
		{"Ucirc","Û","Û","Û"},
		{"Yacute","Ý","Ý","Ý"},
		{"THORN","","","Þ"},
		{"agrave","à","à","à"},
		{"aacute","á","á","á"},
		{"acirc","â","â","â"},
		{"atilde","ã","ã","ã"},
		{"aring","å","å","å"},
		{"aelig","æ","æ","æ"},
		{"ccedil","ç","ç","ç"},
		{"egrave","è","è","è"},
		{"eacute","é","é","é"},
		{"ecirc","ê","ê","ê"},
		{"euml","ë","ë","ë"},
		{"igrave","ì","ì","ì"},
		{"iacute","í","í","í"},
		{"icirc","î","î","î"},
		{"iuml","ï","ï","ï"},	
		{"eth","","","ð"},
		{"ntilde","ñ","ñ","ñ"},
		{"ograve","ò","ò","ò"},
		{"oacute","ó","ó","ó"},
		{"ocirc","ô","ô","ô"},
		{"otilde","õ","õ","õ"},
		{"divide","\\div","÷","÷"},
		{"oslash","ø","ø","ø"},
		{"ugrave","ù","ù","ù"},
		{"uacute","ú","ú","ú"},
		{"ucirc","û","û","û"},
		{"yacute","ý","ý","ý"},
		{"thorn","","","þ"},
		{"yuml","ÿ","ÿ","ÿ"},
		{"OElig","Œ","Œ","Œ"},
		{"oelig","œ","œ","œ"},
		{"sbquo","‚","‚","‚"},
		{"bdquo",",,",",,","„"},
		{"hellip","…","…","…"},
		{"trade","","\\texttrademark","™"},
		{"bull","\\bullet","$\\bullet$","•"},		
		{"rarr","\\rightarrow","$\\rightarrow$","→"},
		{"rArr","\\Rightarrow","$\\Rightarrow$","⇒"},
		{"hArr","\\Leftrightarrow","$\\Leftrightarrow$","⇔"},
		{"diams","\\diamond","$\\diamond$","♦"},
		{"asymp","\\approx","$\\approx$","≈"},
		{"euro","€","€","€"}		
	};

	
	/** 
	 * Erzeugt eine HTML-Komponente, die ein ASCII-Code wiedergibt 
	 */
	public HTMLentity(HTMLparent parent, String tag) {
		super(parent);
		this.tag=tag;
	}
	
	/** 
	 * Erzeugt eine Kopie dieser HTML-Komponente mit einem neuen Parent
	 * @param parent
	 * @return Kopie des Objekts
	 */
	protected HTMLentity clone(HTMLparent parent ) {
		return new HTMLentity(parent,tag);
	}

 	/**
 	 * Liefert das HTML-Objekt in geforderter Form            
 	 * @param modus TEXT falls nur Text benötigt wird, XML wenn XML, GUI wenn im Editor dargestellt XHTML für das XHTML HTML für das HTML (nur für Editor)
 	 * @param files Liste der zugehörigen Dateien (nicht verwendet)
 	 * @param q Objekt zu der aktuellen Aufgabe (nicht verwendet)
 	 * @param vars Speicher, in dem die Werte der Variablen liegen (nicht verwendet)  
 	 * @param newline Soll bei XHTML an Zeilenumbrüchen ein <br/> gesetzt werden (nicht verwendet)
 	 * @return entsprechendes HTML-Text
 	 */
 	public String toString(HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
 		String ret="";
 		// The name is stored without "&" and ";". Those characters are added back wherever the
 		// entity is written out again.
 		switch(modus) {
 			case XML:
 			case GUI:
 			case HTML:
 			case XHTML:
 			case XMLLIST:
 			case XHTMLLIST:
 			case TEXT:
 			case PLAINTEXT:
 				// Only HTML mode swaps this one entity for its TeX symbol. All other modes in this
 				// group keep the entity as written.
 				if (modus==HTMLMODE.HTML && this.tag.equals("#9658")) return "$\\blacktriangleright$";
 				ret="&"+tag+";"; break;
			case TEXN:
			case TEXA:
			case TEXF:
			case TEXI:
			case TEXD:
				// TeX text modes use column 2 of HTML_TEX. The first row whose name matches wins.
				// An unknown name falls through and returns the empty string, and an empty cell
				// drops the character from the output.
				for(String[] ent:HTML_TEX) {
					if (tag.equals(ent[0])) return ent[2];
				}
				break;
			case TEXLIST:
				// TeX lists use column 3, which holds the plain character itself.
				for(String[] ent:HTML_TEX) {
					if (tag.equals(ent[0])) return ent[3];
				}
				break;
 			case FORMEL :
 				// Formulas use column 1, the math-mode form. That is why symbols here lack the
 				// $...$ wrapping found in column 2.
 				for(String[] ent:HTML_TEX) {
					if (tag.equals(ent[0])) return ent[1];
				}
 				break;
			case FORMELXML:
			case CALC:
				switch(tag){
					// Only the ampersand is rewritten, as a backslash before the escaped "&amp;".
					// Every other entity passes through unchanged.
					case "amp": ret="\\&amp;"; break;
					// Default, wenn nicht &, dann einfach einfügen
					default: ret="&"+tag+";";
				}
 		}
 		return ret;
 	}
}
