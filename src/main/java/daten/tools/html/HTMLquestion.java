/*
 * Placeholder node that refers to a subquestion by its tag name. CheckQuestion verifies that
 * exactly one subquestion in a list carries that name. toString looks the subquestion up in the
 * given question and renders it according to the output mode, falling back to the bracketed text
 * "[tag]" in the GUI and plain modes.
 */
package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.math.VarHash;

import java.util.List;

public class HTMLquestion extends HTMLnode {

	protected String tag;

	public HTMLquestion(HTMLparent parent, String tag) {
		super(parent);
		this.tag = tag;
	}

	protected HTMLquestion clone(HTMLparent parent) {
		return new HTMLquestion(parent, tag);
	}

	/**
	 * Überprüft, ob die Teilfrage zu diesem Tag genau einmal in der
	 * Fragenliste vorkommt
	 * 
	 */

	public String CheckQuestion(List<SubQuestion> questions) {
		String ret = "";

		if (questions != null) {
			int find = 0;
			for (SubQuestion cq : questions) {
				if (cq.getName().equals(tag))
					find++;
			}

			// For example, a count of 0 reports the tag as missing and a count of 2 reports it as
			// duplicated. A null list yields an empty report.
			if (find == 0) {
				ret += "<" + tag + "> fehlt!";
			}
			if (find > 1) {
				ret += "<" + tag + "> mehrfach!!";
			}
		}
		return ret;
	}

	public String toString(HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars,boolean newline) {
		String ret = "";

		SubQuestion sq = null;
		if (q != null && q.getSubQuestions() != null) {
			// The loop does not stop at the first match, so with duplicate names the last matching
			// subquestion wins.
			for (SubQuestion cq : q.getSubQuestions()) {
				if( cq != null )
				if (cq.getName().equals(tag))
					sq = cq;
			}
		}

		switch (modus) {

		case XML:
		case XMLLIST:
			if (sq != null)
				ret = sq.toClozeXML();
			else
				ret = "[" + tag + "]";
			break;

		case GUI:
		case HTML:
		case TEXT:
		case FORMEL:
		case FORMELXML:
		case CALC:
		case PLAINTEXT:
			ret = "[" + tag + "]";
			break;

		case XHTML:
		case XHTMLLIST:
			// Without a matching subquestion, the XHTML modes return an empty string rather than
			// "[tag]".
			if (sq != null)
				ret = sq.toXHTML(tag);
			break;

		case TEXN:
		case TEXA:
		case TEXF:
		case TEXI:
		case TEXD:
		case TEXLIST:
			// getPRINTMODE maps, for example, TEXA to PRINTERGEBNIS and TEXF to PRINTFORMEL. An
			// unmatched tag gives empty TeX output.
			if (sq != null)
				ret = sq.toTex(modus.getPRINTMODE(), vars);

			break;

		default:
			break;

		}
		return ret;
	}

}
