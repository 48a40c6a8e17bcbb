/*
 * Leaf node holding a piece of text, which it converts according to the output mode. The XML modes
 * escape it with StringToXML, the GUI and plain modes pass it through unchanged, and the TeX modes
 * first unescape it with XMLToString and then convert it to TeX.
 */
package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.math.VarHash;
import daten.tools.tex.Tex;

import java.util.List;

public class HTMLtext extends HTMLnode {

	protected String text;

	public HTMLtext(HTMLparent parent, String text) {
		super(parent);
		this.text = text;
	}

	protected HTMLtext clone(HTMLparent parent) {
		return new HTMLtext(parent, text);
	}

	public String toString(HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars,boolean newline) {
		String ret = "";

		switch (modus) {

		case XML:
		case XMLLIST:
			ret = HTMLParser.StringToXML(text);
			break;

		case GUI:
		case TEXT:
		case FORMELXML:
		case CALC:
			ret = text;
			break;

		case HTML:
		case PLAINTEXT:
			ret = text;
			break;

		case XHTML:
			ret = HTMLParser.StringToXML(text);
			// Placeholders are replaced after escaping, so the inserted <var> and <pi/> tags are
			// not escaped themselves.
			ret = replaceVarsXHTML(ret, vars);
			break;
		case TEXN:
		case TEXA:
		case TEXF:
		case TEXI:
		case TEXD:
			ret = Tex.stringToTex( HTMLParser.XMLToString(text),false);
			break;
		case TEXLIST:
			// Only TEXLIST passes true as the second argument to stringToTex; the other TeX modes
			// pass false.
			ret = Tex.stringToTex( HTMLParser.XMLToString(text),true);
			break;
		case XHTMLLIST:
			// Unlike XHTML, this list mode inserts <var> tags into the raw text without escaping
			// it first.
			ret = replaceVarsXHTML(text, vars);

			break;
		case FORMEL:
			ret = HTMLParser.XMLToString(text);
			break;
		default:
			break;

		}
		return ret;
	}

}
