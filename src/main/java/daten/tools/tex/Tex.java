package daten.tools.tex;

import daten.moodle.MoodleException;
import daten.tools.Cmd;
import daten.tools.html.HTMLnode.HTMLMODE;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/** Kommentarzeile vor jeder Frage; nennt die Frage, in der der Compiler einen Fehler meldet */
	public static final String FRAGE = "% Frage: ";

	/**
	 * Schreibt das Dokument und übersetzt es mit TEX_Compiler; liefert den Pfad des PDF (bei
	 * mehreren Dokumenten einer ZIP-Datei). Meldet der Compiler einen Fehler oder entsteht kein
	 * PDF, nennt die MoodleException die Frage und die Meldung.
	 */
	public static String generatePDF(TexPrintable p, String name, TexPrintMode mode) throws MoodleException {
		TexPrintContext context = new TexPrintContext(name, mode);
		File pdf = p.generateFile(context);
		String fehler = getFehler(context.getFilename());
		if (pdf == null || !fehler.isEmpty())
			throw new MoodleException("Das PDF-Dokument konnte nicht erzeugt werden.\n" + fehler);
		return pdf.getPath();
	}

	/** Schreibt nur die TeX-Datei filename+".tex" (im Verzeichnis TexDocs) und liefert ihren Pfad */
	public static String generateTex(TexPrintable p, String filename, TexPrintMode mode) {
		TexPrintContext context = new TexPrintContext(new File(filename).getName(), mode);
		p.generateTEX(context);
		return context.getFilename() + ".tex";
	}

	/**
	 * Schreibt context.getFilename()+".tex": DocInitQuestion, die Zeilen von moodle.sty,
	 * DocStartQuestion, den Text und das Dokumentende.
	 */
	public static void writeTex(TexPrintContext context, String text) {
		String texfile = context.getFilename() + ".tex";
		Cmd.GenerateFile(texfile);
		try (FileWriter fw = new FileWriter(texfile, false)) {
			fw.write(context.getPp().DocInitQuestion + "\n");
			for (String sy : context.getPp().moodle_sty)
				fw.write(sy + "\n");
			fw.write(context.getPp().DocStartQuestion + "\n");
			fw.write(text);
			fw.write("\\end{document}\n");
		} catch (IOException e) {
			System.out.println("Die Datei konnte nicht geschrieben werden!");
		}
	}

	private static final Pattern P_ZEILE = Pattern.compile("^l\\.(\\d+) .*");

	/**
	 * Erste Fehlermeldung (Zeile mit "!") im Protokoll datei+".log" mit der Frage, in deren Text
	 * sie steht; "" ohne Fehler.
	 */
	public static String getFehler(String datei) {
		Vector<String> log = Cmd.readfile(datei + ".log");
		for (int i = 0; i < log.size(); i++) {
			if (!log.get(i).startsWith("!"))
				continue;
			String ret = log.get(i);
			for (int j = i + 1; j < log.size() && j < i + 20; j++) {
				Matcher m = P_ZEILE.matcher(log.get(j));
				if (!m.matches())
					continue;
				ret += "\n" + log.get(j);
				Vector<String> tex = Cmd.readfile(datei + ".tex");
				for (int z = Math.min(Integer.parseInt(m.group(1)), tex.size()) - 1; z >= 0; z--)
					if (tex.get(z).startsWith(FRAGE))
						return "Frage " + tex.get(z).substring(FRAGE.length()) + ":\n" + ret;
				break;
			}
			return ret;
		}
		return "";
	}
}
