package daten.tools.tex;

import daten.tools.html.HTMLnode.HTMLMODE;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Bausteine für LaTeX-Text
 */
public class Tex {

	public enum PRINTMODE {
		PRINTFRAGE, // nur die Angabe
		PRINTERGEBNIS, // mit Ergebnissen
		PRINTFORMEL, // mit Ergebnissen und Formeln
		PRINTINFO; // mit Ergebnissen und Info

		public boolean ergebnis() {
			return this != PRINTFRAGE;
		}

		public boolean formel() {
			return this == PRINTFORMEL;
		}

		/** Gegenstück zu HTMLMODE.getPRINTMODE() */
		public HTMLMODE getHTMLMODE() {
			switch (this) {
			case PRINTERGEBNIS: return HTMLMODE.TEXA;
			case PRINTFORMEL: return HTMLMODE.TEXF;
			case PRINTINFO: return HTMLMODE.TEXI;
			default: return HTMLMODE.TEXN;
			}
		}
	}

	/** Funktionen, für die LaTeX einen eigenen Befehl hat */
	private static final Set<String> TEXFUNKTIONEN = new HashSet<String>(Arrays.asList("sin", "cos", "tan", "cot", "sec",
			"csc", "arcsin", "arccos", "arctan", "sinh", "cosh", "tanh", "coth", "exp", "ln", "lg", "log", "arg", "det",
			"dim", "gcd", "max", "min", "sup", "inf", "lim", "deg", "ker", "hom"));

	/**
	 * Setzt Text so, dass LaTeX ihn wörtlich ausgibt. In einem Listing (lstlisting) bleibt er
	 * unverändert.
	 */
	public static String stringToTex(String s, boolean listing) {
		if (s == null) return "";
		if (listing) return s;
		StringBuilder ret = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': ret.append("\\textbackslash{}"); break;
			case '{': case '}': case '$': case '&': case '#': case '%': case '_': ret.append('\\').append(c); break;
			case '^': ret.append("\\^{}"); break;
			case '~': ret.append("\\~{}"); break;
			case '<': ret.append("$<$"); break;
			case '>': ret.append("$>$"); break;
			default: ret.append(c);
			}
		}
		return ret.toString();
	}

	public static String bruch(String zaehler, String nenner) {
		return "\\frac{" + zaehler + "}{" + nenner + "}";
	}

	/** kleiner Bruch, etwa für Einheiten */
	public static String bruchklein(String zaehler, String nenner) {
		return "\\tfrac{" + zaehler + "}{" + nenner + "}";
	}

	/** Funktionsname im Formelsatz: \sin, sonst aufrecht gesetzt */
	public static String getFunction(String name) {
		if (TEXFUNKTIONEN.contains(name)) return "\\" + name;
		return "\\mathrm{" + name.replace("_", "\\_") + "}";
	}

	public static String minipage(String inhalt, String breite) {
		return "\\begin{minipage}[t]{" + breite + "}" + inhalt + "\\end{minipage}";
	}

	/** waagrechter Abstand von mm Millimetern */
	public static String skip(int mm) {
		return "\\hspace*{" + mm + "mm}";
	}
}
