package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.math.Var;
import daten.math.VarHash;
import daten.tools.tex.Tex;

import java.util.List;

/**
 * Repräsentiert eine Variable {x} oder einen Wert mit Einheit {3.5 V} im Text
 */
public class HTMLvariable extends HTMLnode {

	/** Name der Variable bzw. der Wert */
	protected String name;

	public HTMLvariable(HTMLparent parent, String name) {
		super(parent);
		this.name = name;
	}

	@Override
	protected HTMLvariable clone(HTMLparent parent) {
		return new HTMLvariable(parent, name);
	}

	/**
	 * Unberechnete Modi geben {name} aus, XHTML &lt;var&gt;name&lt;/var&gt; für bekannte Variablen,
	 * alle anderen den Wert aus vars (mit dessen Zieleinheit) bzw. den Wert selbst; was nicht
	 * berechnet werden kann, bleibt {name}.
	 */
	@Override
	public String toString(HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
		boolean bekannt = vars != null && vars.containsKey(name);
		switch (modus) {
		case XML:
		case XMLLIST:
		case GUI:
		case TEXT:
			return "{" + name + "}";
		case XHTML:
		case XHTMLLIST:
			return bekannt ? "<var>" + name + "</var>" : "{" + HTMLParser.StringToXML(name) + "}";
		default:
			break;
		}
		// ein Wert wie {3.5 V} wird selbst berechnet, eine unbekannte Variable bleibt unberechnet
		Var v = bekannt ? vars.get(name) : name.matches("[0-9\\-\\+].*") ? new Var(name) : null;
		if (v != null) try {
			switch (modus) {
			case HTML:
				return "$" + HTMLParser.StringToXML(v.getTex()) + "$";
			case PLAINTEXT:
				return HTMLParser.StringToXML(v.getS());
			case TEXN:
			case TEXA:
			case TEXF:
			case TEXI:
			case TEXD:
				return "$" + v.getTex() + "$";
			case FORMEL:
				return v.getTex();
			case FORMELXML:
				return HTMLParser.StringToXML(v.getTex());
			default: // TEXLIST, CALC
				return v.getS();
			}
		} catch (Exception e) {
		}
		switch (modus) {
		case TEXN:
		case TEXA:
		case TEXF:
		case TEXI:
		case TEXD:
			return Tex.stringToTex("{" + name + "}", false);
		default:
			return "{" + name + "}";
		}
	}
}
