/*
 * Turns markup that mixes HTML tags, bracket commands, braced variables and calculations, entities
 * and dollar-delimited formulas into a tree of nodes under an HTMLparent, and supplies the
 * escaping and decoding helpers used around it. parse scans the input with one combined regex and
 * classifies each hit with anchored per-token patterns. It flushes the text between hits as text
 * nodes and moves a current-parent pointer down on opening tags and up on matching end tags.
 * Formulas are parsed recursively in FORMEL mode, and an open [listing] switches to a reduced
 * token set until [/listing]. loadHTMLFile and htmlToTex pass file content to HTMLmain, and the
 * converters render a parsed tree in another mode.
 */
package daten.tools.html;

import daten.tools.Cmd;

import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLParser {
	/**
	 * Within the shown code only FORMEL changes how parse behaves; XML and GUI are handed to
	 * HTMLmain.
	 */
	public enum HTMLPARSEMODE {
		XML, GUI, TEXT, FORMEL
	}

	/**
	 * Token kinds assigned to each regex hit in parse; TEXT is the fallback when no anchored
	 * pattern accepts the hit.
	 */
	private enum HTMLtokens {
		FORMELDD, FORMELD, IMG, LINK, QUESTION, PLUGIN, LISTING, ENDLISTING, NEWPAGE, VAR, CALC, HTMLTAG, HTMLENDTAG, ENTITY, TEXT, WERT
	}

	/**
	 * The greedy prefix means the last <body...> on a line is used, and group 1 keeps everything
	 * after its closing '>'. Only lowercase "body" is recognised.
	 */
	private final static Pattern P_body = Pattern.compile(".*<body[^>]*>(.*)");
	/**
	 * Splits a path at its last '/': group 1 is the directory, group 2 the file name.
	 */
	private final static Pattern P_HTMLtoTex = Pattern.compile("(.*)/([^/]+)", Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * Greedy group 1 makes each match target the last %XX escape; since '.' does not match line
	 * terminators, a string containing a line break never matches.
	 */
	private final static Pattern P_URLtoString = Pattern.compile("^(.*)\\%([a-fA-F0-9][a-fA-F0-9])(.*)$");

	/**
	 * Each fragment is one capture group for the scanners below; $$...$$ may be empty, $...$ needs
	 * at least one character, and neither may contain a '$'.
	 */
	private final static String SP_dd = "(\\$\\$[^\\$]*\\$\\$)";
	private final static String SP_d = "(\\$[^\\$]+\\$)";
	private final static String SP_img = "(\\[[iI][mM][gG][^\\]]*\\])";
	private final static String SP_link = "(\\[[lL][iI][nN][kK][^\\]]*\\])";
	private final static String SP_q = "(\\[[qQ][^\\]]*\\])";
	/**
	 * Accepts "[pi" followed by a, g or t in any case.
	 */
	private final static String SP_pi = "(\\[[pP][iI][aAgGtT][^\\]]*\\])";
	private final static String SP_listing = "(\\[listing[^\\]]*\\])";
	private final static String SP_endlisting = "(\\[\\/listing[^\\]]*\\])";
	private final static String SP_newpage = "(\\[newpage[^\\]]*\\])";
	/**
	 * Braces starting with a letter are variables and braces starting with '=' are calculations;
	 * neither may contain another brace.
	 */
	private final static String SP_var = "(\\{[a-zA-Z][^\\}\\{]*\\})";
	private final static String SP_wert = "(\\{[0-9\\-\\+][^\\}\\{]*\\})";
	private final static String SP_calc = "(\\{=[^\\}\\{]*\\})";
	/**
	 * An opening tag needs a letter right after '<', so "< x>" is not a tag.
	 */
	private final static String SP_html = "(<[a-zA-Z][^>]*>)";
	private final static String SP_htmlend = "(<\\/[a-zA-Z][^>]*>)";
	private final static String SP_entity = "(\\&[#a-zA-Z0-9]+\\;)";

	/**
	 * Anchored versions classify a hit already found by a scanner, so the whole hit must fit one
	 * token shape.
	 */
	private final static Pattern P_dd = Pattern.compile("^" + SP_dd + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_d = Pattern.compile("^" + SP_d + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_img = Pattern.compile("^" + SP_img + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_link = Pattern.compile("^" + SP_link + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_q = Pattern.compile("^" + SP_q + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_pi = Pattern.compile("^" + SP_pi + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_listing = Pattern.compile("^" + SP_listing + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_endlisting = Pattern.compile("^" + SP_endlisting + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_newpage = Pattern.compile("^" + SP_newpage + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_var = Pattern.compile("^" + SP_var + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_wert = Pattern.compile("^" + SP_wert + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_calc = Pattern.compile("^" + SP_calc + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_html = Pattern.compile("^" + SP_html + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_htmlend = Pattern.compile("^" + SP_htmlend + "$", Pattern.DOTALL | Pattern.MULTILINE);
	private final static Pattern P_entity = Pattern.compile("^" + SP_entity + "$", Pattern.DOTALL | Pattern.MULTILINE);

	/**
	 * At each position the alternatives are tried left to right, so "$$a$$" is taken as one
	 * display formula and not as two inline ones. A brace starting with a digit matches no
	 * fragment here and stays text.
	 */
	private final static Pattern P_FINDTAGS = Pattern.compile("(?<tag>(" + SP_dd + "|" + SP_d + "|" + SP_img + "|" + SP_link
			+ "|" + SP_q + "|" + SP_pi + "|" + SP_listing + "|" + SP_endlisting + "|" + SP_newpage + "|" + SP_var + "|" + SP_calc
			+ "|" + SP_html + "|" + SP_htmlend + "|" + SP_entity + "))", Pattern.DOTALL | Pattern.MULTILINE);

	/**
	 * Scanner used inside an open listing: formulas, images, [pi...] and nested [listing] are not
	 * recognised, so they stay literal text.
	 */
	private final static Pattern P_FINDTAGSLISTING = Pattern.compile("(?<tag>(" + SP_link + "|" + SP_q + "|" + SP_endlisting + "|"
			+ SP_newpage + "|" + SP_var + "|" + SP_calc + "|" + SP_html + "|" + SP_htmlend + "|" + SP_entity + "))",
			Pattern.DOTALL | Pattern.MULTILINE);

	/**
	 * Scanner for formula content: '$' is no longer a delimiter, while the other tokens are still
	 * found so parse can keep or drop them.
	 */
	private final static Pattern P_FINDTAGSFORMEL = Pattern.compile("(?<tag>(" + SP_img + "|" + SP_link + "|" + SP_q + "|" + SP_pi
			+ "|" + SP_listing + "|" + SP_endlisting + "|" + SP_newpage + "|" + SP_var + "|" + SP_calc + "|" + SP_html + "|"
			+ SP_htmlend + "|" + SP_entity + "))", Pattern.DOTALL | Pattern.MULTILINE);

	private final static Pattern P_FINDHTMLTAGS = Pattern.compile("(?<tag>(" + SP_html + "|" + SP_htmlend + "))",
			Pattern.DOTALL | Pattern.MULTILINE);

	/**
	 * Appends nodes for h to main; parent points at the innermost open tag, starting at main. text
	 * holds pending plain text so adjacent text ends up in one node.
	 */
	protected static void parse(HTMLparent main, String h, HTMLPARSEMODE modus) {
		// The ► character becomes its numeric entity so it is turned into an ENTITY node and not
		// plain text.
		h = h.replaceAll("\u25BA", "&#9658;");
		Matcher m = null;
		if (modus == HTMLPARSEMODE.FORMEL) {
			m = P_FINDTAGSFORMEL.matcher(h);
		} else {
			m = P_FINDTAGS.matcher(h);
		}
		int begin = 0;
		boolean listing = false;
		HTMLparent parent = main;
		HTMLtag htmltag;
		String text = "";
		// find(begin) searches from begin on whichever scanner m currently is, so swapping
		// scanners for listings keeps the position in h.
		while (m.find(begin)) {
			String inhalt = m.group("tag");
			HTMLtokens art = HTMLtokens.TEXT;
			String tag = "";
			boolean end = false;
			String s = "";
			// The order matters where shapes overlap; a hit that no pattern accepts whole stays
			// TEXT.
			if (P_dd.matcher(inhalt).find())
				art = HTMLtokens.FORMELDD;
			else if (P_d.matcher(inhalt).find())
				art = HTMLtokens.FORMELD;
			else if (P_img.matcher(inhalt).find())
				art = HTMLtokens.IMG;
			else if (P_link.matcher(inhalt).find())
				art = HTMLtokens.LINK;
			else if (P_q.matcher(inhalt).find())
				art = HTMLtokens.QUESTION;
			else if (P_pi.matcher(inhalt).find())
				art = HTMLtokens.PLUGIN;
			else if (P_listing.matcher(inhalt).find())
				art = HTMLtokens.LISTING;
			else if (P_endlisting.matcher(inhalt).find())
				art = HTMLtokens.ENDLISTING;
			else if (P_newpage.matcher(inhalt).find())
				art = HTMLtokens.NEWPAGE;
			else if (P_var.matcher(inhalt).find())
				art = HTMLtokens.VAR;
			else if (P_wert.matcher(inhalt).find())
				art = HTMLtokens.VAR;
			else if (P_calc.matcher(inhalt).find())
				art = HTMLtokens.CALC;
			else if (P_html.matcher(inhalt).find())
				art = HTMLtokens.HTMLTAG;
			else if (P_htmlend.matcher(inhalt).find())
				art = HTMLtokens.HTMLENDTAG;
			else if (P_entity.matcher(inhalt).find())
				art = HTMLtokens.ENTITY;

			// in formulas a variable directly after '_' is kept as plain text
			if (modus == HTMLPARSEMODE.FORMEL &&
					h.substring(begin, m.start()).endsWith("_") &&
					art == HTMLtokens.VAR
					) {
				// The hit joins the pending text and begin moves past it; in "a_{i}" the "{i}"
				// stays part of the text "a_{i}".
				text += h.substring(begin, m.end());
				begin = m.end();
				continue;
			}

			// Text before the hit is flushed as its own node before the token is handled, so nodes
			// keep document order.
			text += h.substring(begin, m.start());
			begin = m.end();
			if (text.length() > 0) parent.add(new HTMLtext(parent, text));
			text = "";

			switch (art) {
			case FORMELDD:
			case FORMELD:
				if (modus == HTMLPARSEMODE.FORMEL) break;
				if (art == HTMLtokens.FORMELDD) {
					// Strips the delimiters, e.g. "$$ x^2 $$" gives "x^2", then removes HTML tags
					// so only formula text is parsed recursively.
					inhalt = inhalt.substring(2, inhalt.length() - 2).trim();
				} else {
					inhalt = inhalt.substring(1, inhalt.length() - 1).trim();
				}
				inhalt = removeHTMLTags(inhalt);
				// The flag records whether the formula came from $$...$$; its children are built
				// before it is added to parent.
				HTMLformel formel = new HTMLformel(parent, art == HTMLtokens.FORMELDD);
				parse(formel, inhalt, HTMLPARSEMODE.FORMEL);
				parent.add(formel);
				break;
			case IMG:
			case LINK:
			case QUESTION:
			case PLUGIN:
			case NEWPAGE:
				// In formula mode the command is skipped, and since begin is already past it, its
				// text does not appear in the output.
				if (modus == HTMLPARSEMODE.FORMEL) break;
				// E.g. "[link a.html Start]" gives tag "link" and inhalt "a.html Start"; a
				// trailing '/' is cut off first.
				s = inhalt.substring(1, inhalt.length() - 1).trim();
				s = removeHTMLTags(s);
				if (s.endsWith("/")) {
					end = true;
					s = s.substring(0, s.length() - 1);
				}
				tag = s.split("\\s")[0];
				inhalt = s.substring(tag.length()).trim();
				if (art == HTMLtokens.IMG) {
					// Images and questions receive only the first word; the rest is not passed on.
					parent.add(new HTMLimage(parent, tag));
				} else if (art == HTMLtokens.LINK) {
					parent.add(new HTMLlink(parent, tag, inhalt));
				} else if (art == HTMLtokens.NEWPAGE) {
					parent.add(new HTMLtag(parent, tag, inhalt));
				} else if (art == HTMLtokens.PLUGIN) {
					parent.add(new HTMLtag(parent, tag, inhalt));
				} else if (art == HTMLtokens.QUESTION) {
					parent.add(new HTMLquestion(parent, tag));
				}
				break;
			case LISTING:
				if (modus == HTMLPARSEMODE.FORMEL) break;
				end = false;
				s = inhalt.substring(1, inhalt.length() - 1).trim();
				inhalt = removeHTMLTags(inhalt);
				if (s.endsWith("/")) {
					end = true;
					s = s.substring(0, s.length() - 1);
				}
				tag = s.split("\\s")[0];
				inhalt = s.substring(tag.length()).trim();
				htmltag = new HTMLtag(parent, tag, inhalt);
				// A listing opens only directly under main or under a tag outside another listing;
				// otherwise the marker is dropped.
				if ((parent instanceof HTMLmain) || ((parent instanceof HTMLtag) && !listing)) {
					parent.add(htmltag);
					if (!end) {
						parent = htmltag;
						listing = true;
						// Inside the listing listing=true keeps HTML tags from being added, so
						// markup there is dropped while variables, calculations, entities and
						// remaining commands still become nodes.
						m = P_FINDTAGSLISTING.matcher(h);
					}
				}
				break;
			case ENDLISTING:
				if (modus == HTMLPARSEMODE.FORMEL) break;
				// For "[/listing]" the two leading characters are skipped, leaving "listing" to
				// compare with the open tag's name.
				s = inhalt.substring(2, inhalt.length() - 1).trim();
				tag = s.split("\\s")[0];
				inhalt = s.substring(tag.length()).trim();
				// Pops only if the innermost open tag has that name and is not main; the flag and
				// full scanner are reset either way.
				if (parent instanceof HTMLtag && ((HTMLtag) parent).tag.equalsIgnoreCase(tag) && parent != main)
					parent = parent.parent;
				listing = false;
				m = P_FINDTAGS.matcher(h);
				break;
			case VAR:
				// Braces are stripped, e.g. "{ x }" gives "x"; for calculations the '=' goes too,
				// so "{=a+b}" gives "a+b".
				inhalt = inhalt.substring(1, inhalt.length() - 1).trim();
				inhalt = removeHTMLTags(inhalt);
				parent.add(new HTMLvariable(parent, inhalt));
				break;
			case CALC:
				inhalt = inhalt.substring(2, inhalt.length() - 1).trim();
				inhalt = removeHTMLTags(inhalt);
				parent.add(new HTMLcalculate(parent, inhalt));
				break;
			case HTMLTAG:
				if (modus == HTMLPARSEMODE.FORMEL) break;
				end = false;
				// E.g. "<p class=a>" gives tag "p" and inhalt "class=a"; a trailing '/' marks the
				// tag as empty.
				s = inhalt.substring(1, inhalt.length() - 1).trim();
				if (s.endsWith("/")) {
					end = true;
					s = s.substring(0, s.length() - 1);
				}
				tag = s.split("\\s")[0];
				inhalt = s.substring(tag.length()).trim();
				htmltag = new HTMLtag(parent, tag, inhalt);
				if ((parent instanceof HTMLmain) || ((parent instanceof HTMLtag) && !listing)) {
					parent.add(htmltag);
					// Only tags that can hold content become the new parent; br, hr and
					// self-closed tags are added as leaves.
					if (!end && !tag.equalsIgnoreCase("br") && !tag.equalsIgnoreCase("hr")) parent = htmltag;
				}
				break;
			case HTMLENDTAG:
				if (modus == HTMLPARSEMODE.FORMEL) break;
				s = inhalt.substring(2, inhalt.length() - 1).trim();
				tag = s.split("\\s")[0];
				inhalt = s.substring(tag.length()).trim();
				// An end tag pops one level only when it names the innermost open tag; a
				// mismatched one is ignored, so in "<b><i>x</b>y" the text "y" still lands inside
				// i.
				if (parent instanceof HTMLtag && ((HTMLtag) parent).tag.equalsIgnoreCase(tag) && parent != main)
					parent = parent.parent;
				break;
			case ENTITY:
				// Stores the name between '&' and ';', e.g. "&amp;" gives "amp" and "&#9658;"
				// gives "#9658".
				s = inhalt.substring(1, inhalt.length() - 1).trim();
				tag = s.split("\\s")[0];
				inhalt = s.substring(tag.length()).trim();
				parent.add(new HTMLentity(parent, tag));
				break;
			case TEXT:
				if (inhalt.length() > 0) parent.add(new HTMLtext(parent, inhalt));
				break;
			case WERT:
				break;
			}
		}
		// Text after the last hit, plus any pending text from the '_' rule, becomes the final
		// node.
		text += h.substring(begin);
		if (text.length() > 0) parent.add(new HTMLtext(parent, text));
	}

	/**
	 * Removes every opening and closing tag match and keeps the rest, e.g. "a<b>x</b>" gives "ax";
	 * entities and bracket commands are left as they are.
	 */
	public static String removeHTMLTags(String s) {
		Matcher m = P_FINDHTMLTAGS.matcher(s);
		int begin = 0;
		String ret = "";
		while (m.find(begin)) {
			ret += s.substring(begin, m.start());
			begin = m.end();
		}
		ret += s.substring(begin);
		return ret;
	}

	/**
	 * Only lines between the line holding <body...> and the line holding </body are used, joined
	 * without line breaks. Entities are decoded before parsing, so escaped "&lt;" becomes markup.
	 */
	public static HTMLmain loadHTMLFile(String filename) {
		Vector<String> file = Cmd.readfile(filename);
		String inhalt = "";
		boolean body = false;
		for (String s : file) {
			Matcher m = P_body.matcher(s);
			// While inside the body a later <body line is not treated as a start; a line holding
			// both <body> and </body> keeps everything after <body...>, closing tag included, and
			// leaves body open.
			if (!body && m.find()) {
				body = true;
				inhalt = XMLToString(m.toMatchResult().group(1));
				continue;
			}
			// The closing line is skipped whole, so text before </body on that line is not
			// included.
			if (body && s.contains("</body")) {
				body = false;
				continue;
			}
			if (body) inhalt += XMLToString(s);
		}

		return new HTMLmain(inhalt, HTMLPARSEMODE.XML);
	}

	public static String htmlToTex(String filename, int tiefe) {
		String ret = "";
		String pfad = "";
		MatchResult result = null;
		// With no '/' in filename pfad stays empty, so linked files are looked up as "/" plus the
		// link.
		Matcher m = P_HTMLtoTex.matcher(filename);
		if (m.find()) {
			result = m.toMatchResult();
			pfad = result.group(1);
		}
		HTMLmain n = loadHTMLFile(filename);
		ret = n.toString(HTMLnode.HTMLMODE.TEXD, null, null, -1);
		if (tiefe > 0) {
			for (String s : n.getLinks()) {
				// Links containing ':' are skipped; others are converted with one less depth and
				// appended, and each visit converts again, so a page linked from two pages appears
				// twice.
				if (!s.matches(".*:.*")) ret += htmlToTex(pfad + "/" + s, tiefe - 1);
			}
			return ret;
		}

		return ret;
	}

	public static String XMLToGUI(String s) {
		// Parses s as XML-flavoured markup and renders it for the GUI; GUIToXML pairs the modes
		// the other way.
		HTMLmain ret = new HTMLmain(s, HTMLPARSEMODE.XML);
		return ret.toString(HTMLnode.HTMLMODE.GUI, null, null, -1);
	}

	public static String GUIToXML(String s) {
		HTMLmain ret = new HTMLmain(s, HTMLPARSEMODE.GUI);
		return ret.toString(HTMLnode.HTMLMODE.XML, null, null, -1);
	}

	public static String StringToXML(String s) {
		// "&" must be escaped first, or the "&lt;" and "&gt;" produced here would be escaped
		// again.
		s = s.replace("&", "&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		return s;
	}

	public static String XMLToString(String s) {
		// Only the listed named entities are decoded; any other named entity stays literal.
		s = s.replace("&lt;", "<");
		s = s.replace("&gt;", ">");
		s = s.replace("&auml;", "ä");
		s = s.replace("&Auml;", "Ä");
		s = s.replace("&uuml;", "ü");
		s = s.replace("&Uuml;", "Ü");
		s = s.replace("&ouml;", "ö");
		s = s.replace("&Ouml;", "Ö");
		s = s.replace("&Suml;", "ß");
		s = s.replace("&suml;", "ß");
		s = s.replace("&szlig;", "ß");
		s = s.replace("&nbsp;", " ");
		s = s.replace("&quot;", "\"");

		// The greedy pre group makes each pass replace the last numeric entity: "&#9658;" becomes
		// one char. Values above 65535 are truncated by the char cast.
		Pattern pENT = Pattern.compile("^(?<pre>.*)\\&#(?<n>[0-9]+)\\;(?<suf>.*)$");
		Matcher m;
		int n;
		char c;
		// Without DOTALL, pre and suf cannot span a line break, so a string with a newline other
		// than a final one keeps its numeric entities. A digit run too long for int makes parseInt
		// throw NumberFormatException.
		while ((m = pENT.matcher(s)).find()) {
			s = m.group("pre");
			n = Integer.parseInt(m.group("n"));
			c = (char) n;
			s += c;
			s += m.group("suf");
		}

		// The literal sequence backslash, '%', "20" becomes a space.
		s = s.replace("\\%20", " ");

		// Done last so "&amp;lt;" yields "&lt;" and not "<".
		s = s.replace("&amp;", "&");
		return s;
	}

	public static String StringToHTML(String s) {
		s = StringToXML(s);
		// Escaping first keeps the inserted <br> from being escaped; only '\n' is replaced, so a
		// preceding '\r' stays.
		s = s.replaceAll("\\n", "<br>");
		return s;
	}

	public static String URLtoString(String s) {
		String z;
		Matcher m;
		// Each pass decodes the last %XX and rebuilds s, so the loop ends once none remains;
		// "a%20b%2F" becomes "a%20b/", then "a b/".
		while ((m = P_URLtoString.matcher(s)).matches()) {
			z = "";
			switch (m.group(2).toUpperCase()) {
			case "20":
				z = " ";
				break;
			case "21":
				z = "!";
				break;
			case "22":
				z = "\"";
				break;
			case "23":
				z = "#";
				break;
			case "24":
				z = "$";
				break;
			case "26":
				z = "&";
				break;
			case "27":
				z = "'";
				break;
			case "28":
				z = "(";
				break;
			case "29":
				z = ")";
				break;
			case "2A":
				z = "*";
				break;
			case "2B":
				z = "+";
				break;
			case "2C":
				z = ",";
				break;
			case "2D":
				z = "-";
				break;
			case "2E":
				z = ".";
				break;
			case "2F":
				z = "/";
				break;
			case "3A":
				z = ":";
				break;
			case "3B":
				z = ";";
				break;
			case "3C":
				z = "<";
				break;
			case "3D":
				z = "=";
				break;
			case "3E":
				z = ">";
				break;
			case "3F":
				z = "?";
				break;
			case "40":
				z = "@";
				break;
			case "5B":
				z = "[";
				break;
			case "5C":
				z = "\\";
				break;
			case "5D":
				z = "]";
				break;
			case "7B":
				z = "{";
				break;
			case "7C":
				z = "|";
				break;
			case "7D":
				z = "}";
				break;
			}
			// Hex pairs with no case above leave z empty, so that escape is removed rather than
			// decoded, e.g. "%41" disappears.
			s = m.group(1) + z + m.group(3);
		}
		s = s.replace("\\%25", "%");
		return s;
	}
}
