package daten.tools.tex;

/**
 * Zelle einer StringTable: LaTeX-Text mit Spaltenformat und Darstellung
 */
public class TableItemString {

	public String text;

	/** Spaltenformat (etwa "p{4mm}"), mit dem eine neue Spalte angelegt wird */
	public String format;

	public int colspan = 1;
	public int rowspan = 1;

	/** Linie unter der Zelle */
	public boolean cline = true;

	/** false: Zeilenumbruch in der Zelle erlaubt */
	public boolean singleLine = true;

	public boolean center = false;

	/** um 90 Grad gedreht, height ist die Höhe in mm */
	public boolean senkrecht = false;
	public int height = 0;

	/** Textfarbe, null für schwarz */
	public String color = null;
	public boolean fett = false;

	public TableItemString(String text, String format) {
		this.text = text == null ? "" : text;
		this.format = format;
	}

	public TableItemString(String text) {
		this(text, null);
	}

	/** Inhalt der Zelle ohne multicolumn/multirow */
	public String toTex() {
		String t = text;
		if (fett)
			t = "\\textbf{" + t + "}";
		if (color != null)
			t = "\\textcolor{" + color + "}{" + t + "}";
		if (senkrecht)
			t = "\\rotatebox{90}{" + (height > 0 ? "\\parbox{" + height + "mm}{\\raggedright " + t + "}" : t) + "}";
		else if (!singleLine)
			t = "\\parbox[t]{\\linewidth}{" + t + "}";
		if (center)
			t = "\\centering\\arraybackslash " + t;
		return t;
	}
}
