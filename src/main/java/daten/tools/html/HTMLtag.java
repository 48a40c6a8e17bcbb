/*
 * Turns one parsed element and its child nodes into text for the output mode given by HTMLMODE.
 * toString handles the plugin tags, [newpage] and [listing] first, renders the children with
 * nodesToString, and then either hands the result to toTex for the LaTeX modes or writes the tag
 * again around it. spalten works out the column count of a table for toTex, and plugin builds the
 * image of a PIG tag. getImages, getLinks and CheckQuestion recurse into the children and combine
 * their results.
 */
package daten.tools.html;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.database.SubQuestion;
import daten.math.VarHash;
import daten.plugins.QuestionPlugin;
import daten.tools.RegExp;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;

/**
 * Repräsentiert ein HTML-Tag mit seinem Inhalt sowie die Tags [PIG ...], [PIA ...], [PIT ...]
 * (Plugins), [newpage] und [listing]...[/listing].
 */
public class HTMLtag extends HTMLparent {

	/**
	 * Tag name with its case kept; comparisons go through lower case, and the source and HTML
	 * modes write it back unchanged.
	 */
	protected String tag;
	/**
	 * Raw attribute text; it is written out as it stands, except in the XHTML modes, where XMLAttr
	 * converts it.
	 */
	protected String attribs;

	/** Tags ohne End-Tag */
	private static final List<String> LEER = Arrays.asList("br", "hr", "img", "input", "col", "area", "meta", "link", "wbr");

	public HTMLtag(HTMLparent parent, String tag, String attribs) {
		super(parent);
		this.tag = tag;
		this.attribs = attribs;
	}

	/**
	 * Deep copy: each child is cloned with the new tag as its parent, so the copy shares no nodes
	 * with the original.
	 */
	@Override
	protected HTMLtag clone(HTMLparent parent) {
		HTMLtag ret = new HTMLtag(parent, tag, attribs);
		for (HTMLnode n : this.nodes) {
			ret.nodes.add(n.clone(ret));
		}
		return ret;
	}

	@Override
	public void getImages(Vector<MoodleFile> images, Vector<MoodleFile> files) {
		for (HTMLnode n : nodes) n.getImages(images, files);
	}

	/** das Ziel eines Links &lt;a href=...&gt; und die Links im Inhalt */
	@Override
	public Vector<String> getLinks() {
		Vector<String> ret = new Vector<String>();
		if (tag.equalsIgnoreCase("a")) {
			// The value may be quoted or not and ends at a quote or whitespace; for example, href
			// = "bild.png" yields bild.png.
			MatchResult m = RegExp.findMatchFirst("(?i)href\\s*=\\s*\"?([^\"\\s]+)", attribs);
			if (m != null) ret.add(m.group(1));
		}
		for (HTMLnode n : nodes) ret.addAll(n.getLinks());
		return ret;
	}

	@Override
	public String CheckQuestion(List<SubQuestion> questions) {
		String ret = "";
		for (HTMLnode n : nodes) {
			String check = n.CheckQuestion(questions);
			// The results of all children are joined in order; a null result adds nothing, so no
			// children give "".
			if (check != null) ret += check;
		}
		return ret;
	}

	private boolean isTex(HTMLMODE modus) {
		return modus == HTMLMODE.TEXN || modus == HTMLMODE.TEXA || modus == HTMLMODE.TEXF || modus == HTMLMODE.TEXI
				|| modus == HTMLMODE.TEXD;
	}

	@Override
	public String toString(HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
		String t = tag.toLowerCase();
		String at = attribs.length() > 0 ? " " + attribs : "";
		// Matches pia, pig and pit after lower-casing.
		if (t.matches("pi[agt]")) return plugin(modus, q);
		if (t.equals("newpage")) {
			if (isTex(modus)) return "\n\\newpage\n";
			// In TEXLIST the text already sits inside lstlisting, so the environment is closed for
			// the page break and opened again.
			if (modus == HTMLMODE.TEXLIST) return "\\end{lstlisting}\n\\newpage\n\\begin{lstlisting}";
			if (modus == HTMLMODE.HTML || modus == HTMLMODE.XHTML || modus == HTMLMODE.XHTMLLIST || modus == HTMLMODE.PLAINTEXT) return "";
			return "[" + tag + at + "]";
		}
		if (t.equals("listing")) {
			if (isTex(modus) || modus == HTMLMODE.TEXLIST)
				return "\n\\begin{lstlisting}\n" + nodesToString(HTMLMODE.TEXLIST, files, q, vars, newline) + "\n\\end{lstlisting}\n";
			if (modus == HTMLMODE.HTML || modus == HTMLMODE.XHTML || modus == HTMLMODE.XHTMLLIST || modus == HTMLMODE.PLAINTEXT)
				return "<pre>" + nodesToString(modus, files, q, vars, newline) + "</pre>";
			return "[" + tag + at + "]" + nodesToString(modus, files, q, vars, newline) + "[/" + tag + "]";
		}
		String inhalt = nodesToString(modus, files, q, vars, newline);
		if (isTex(modus)) return toTex(t, inhalt, modus, files, q, vars, newline);
		// Written as an empty element only if it has no children and is in LEER; an img with
		// children still gets its end tag.
		boolean leer = nodes.isEmpty() && LEER.contains(t);
		switch (modus) {
		case TEXT:
			// TEXT turns br into a newline and falls through, so every other tag is written as in
			// GUI.
			if (t.equals("br")) return "\n";
			// sonst wie GUI
		case XML:
		case XMLLIST:
		case GUI:
		case HTML:
		case PLAINTEXT:
			return "<" + tag + at + ">" + (leer ? "" : inhalt + "</" + tag + ">");
		case XHTML:
		case XHTMLLIST:
			return "<" + tag + XMLAttr(attribs) + (leer ? "/>" : ">" + inhalt + "</" + tag + ">");
		case TEXLIST:
			return t.equals("br") ? "\n" : inhalt;
		default: // FORMEL, FORMELXML, CALC
			return inhalt;
		}
	}

	/** LaTeX für das HTML-Tag t mit dem schon umgewandelten Inhalt */
	private String toTex(String t, String inhalt, HTMLMODE modus, List<MoodleFile> files, Question q, VarHash vars, boolean newline) {
		switch (t) {
		case "b":
		case "strong":
			return "\\textbf{" + inhalt + "}";
		case "i":
		case "em":
			return "\\textit{" + inhalt + "}";
		case "u":
			return "\\underline{" + inhalt + "}";
		case "sub":
			return "\\textsubscript{" + inhalt + "}";
		case "sup":
			return "\\textsuperscript{" + inhalt + "}";
		case "tt":
		case "code":
		case "pre":
			return "\\texttt{" + inhalt + "}";
		case "h1":
			return "\\section*{" + inhalt + "}\n";
		case "h2":
			return "\\subsection*{" + inhalt + "}\n";
		case "h3":
		case "h4":
		case "h5":
		case "h6":
			return "\\subsubsection*{" + inhalt + "}\n";
		case "br":
		case "p":
		case "div":
			return inhalt + "\n\n";
		case "hr":
			return "\n\n\\noindent\\rule{\\textwidth}{0.4pt}\n\n";
		case "center":
			return "\\begin{center}" + inhalt + "\\end{center}\n";
		case "ul":
		case "ol":
			// A list without any \item is left as plain content, because LaTeX rejects an itemize
			// or enumerate that has no item.
			if (!inhalt.contains("\\item")) return inhalt;
			String env = t.equals("ul") ? "itemize" : "enumerate";
			return "\n\\begin{" + env + "}\n" + inhalt + "\\end{" + env + "}\n";
		case "li":
			return "\\item " + inhalt + "\n";
		case "table":
			// Example: rows with 2 and 3 cells give 3 columns and the column spec lll.
			int spalten = spalten(this);
			if (spalten == 0) return inhalt;
			return "\n\n\\begin{tabular}{" + "l".repeat(spalten) + "}\n" + inhalt + "\\end{tabular}\n\n";
		case "tr":
			// nur die Zellen, Text zwischen den Zellen entfällt; Absätze sind in Zellen nicht erlaubt
			Vector<String> zellen = new Vector<String>();
			for (HTMLnode n : nodes)
				if (n instanceof HTMLtag && ((HTMLtag) n).tag.toLowerCase().matches("t[dh]"))
					zellen.add(n.toString(modus, files, q, vars, newline).trim().replaceAll("\\n\\s*\\n", " "));
			return String.join(" & ", zellen) + " \\\\\n";
		case "th":
			return "\\textbf{" + inhalt + "}";
		case "img":
		case "script":
		case "style":
			return "";
		default: // a, span, font, td, tbody, ...
			return inhalt;
		}
	}

	/** größte Anzahl an Zellen einer Tabellenzeile unter n */
	private static int spalten(HTMLtag n) {
		// A tr counts only its direct td and th children; any other tag takes the maximum over its
		// child tags, so a tbody between table and tr is looked through.
		int ret = 0;
		if (n.tag.equalsIgnoreCase("tr")) {
			for (HTMLnode z : n.nodes)
				if (z instanceof HTMLtag && ((HTMLtag) z).tag.toLowerCase().matches("t[dh]")) ret++;
			return ret;
		}
		for (HTMLnode z : n.nodes)
			if (z instanceof HTMLtag) ret = Math.max(ret, spalten((HTMLtag) z));
		return ret;
	}

	/**
	 * Ein Plugin-Tag [PIx name "parameter"]: in den Quellmodi das Tag selbst, in HTML und TeX das
	 * Bild des Plugins bei PIG. Angabe (PIA) und Text (PIT) eines Plugins stehen nach dem Tag im
	 * Text und werden dort ausgegeben.
	 */
	private String plugin(HTMLMODE modus, Question q) {
		// The TeX and HTML modes fall through to render an image; every other mode gets the tag
		// back in source form.
		switch (modus) {
		case HTML:
		case XHTML:
		case XHTMLLIST:
		case PLAINTEXT:
		case TEXN:
		case TEXA:
		case TEXF:
		case TEXI:
		case TEXD:
		case TEXLIST:
			break;
		default:
			return "[" + tag + (attribs.length() > 0 ? " " + attribs : "") + "]";
		}
		// Only PIG with a question gives output here; PIA and PIT give "".
		if (!tag.equalsIgnoreCase("pig") || q == null) return "";
		// &quot; is turned into a quote first; group 1 is the plugin name and group 3 the text of
		// the first quoted pair. For example, graph &quot;x^2&quot; yields graph and x^2.
		MatchResult m = RegExp.findMatchFirst("^(\\w+)[^\"]*(\"([^\"]*)\")?", attribs.replace("&quot;", "\""));
		if (m == null) return "";
		String par = m.group(3) == null ? "" : m.group(3);
		try {
			QuestionPlugin p = q.getPlugin(m.group(1));
			if (p == null) return "";
			MoodleFile f = p.getImage(par, q);
			if (!isTex(modus) && modus != HTMLMODE.TEXLIST) return f.getImageWeb(null, true);
			// The image is written to a temporary file for this mode's context before getTmpFile
			// gives its path.
			f.tmpimg(modus.context);
			// The path gets forward slashes and loses every /./ so LaTeX can read it on any
			// system.
			String bild = "\n\n\\includegraphics" + f.getImgSizeTex() + "{" + f.getTmpFile().replace("\\", "/").replace("/./", "/") + "} ";
			// includegraphics cannot stand inside lstlisting, so in TEXLIST the listing is closed
			// around the image.
			return modus == HTMLMODE.TEXLIST ? "\\end{lstlisting}\n" + bild + "\n\n\\begin{lstlisting}" : bild;
		} catch (Exception e) {
			// ein fehlerhaftes Plugin soll nicht den ganzen Text verhindern
			return "";
		}
	}
}
