package daten.tools.tex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Tabelle aus LaTeX-Zellen, die als tabular ausgegeben wird. Hat sie mehr als anzSpalten Spalten
 * oder anzZeilen Zeilen, wird sie in mehrere Tabellen geteilt, die jeweils die ersten fixLinks
 * Spalten und die ersten kopfzeilen Zeilen wiederholen.
 */
public class StringTable {

	/** Spaltenformate, eines je Spalte */
	public Vector<String> spalten = new Vector<>();

	/** Zusatz nach dem Zeilenende je Zeile, etwa "[-2mm]" */
	public Vector<String> zeilen = new Vector<>();

	public int anzSpalten = Integer.MAX_VALUE;
	public int anzZeilen = Integer.MAX_VALUE;
	public int fixLinks = 0;
	public int kopfzeilen = 0;

	private final List<List<TableItemString>> items = new ArrayList<>();

	public void insertSpalteRechts(String format) {
		spalten.add(format);
	}

	public TableItemString put(int zeile, int spalte, String text) {
		return put(zeile, spalte, new TableItemString(text));
	}

	public TableItemString put(int zeile, int spalte, TableItemString item) {
		while (spalten.size() <= spalte)
			spalten.add(item.format != null && spalten.size() == spalte ? item.format : "c");
		while (zeilen.size() <= zeile)
			zeilen.add("");
		while (items.size() <= zeile)
			items.add(new ArrayList<>());
		List<TableItemString> z = items.get(zeile);
		while (z.size() <= spalte)
			z.add(null);
		z.set(spalte, item);
		return item;
	}

	public TableItemString get(int zeile, int spalte) {
		if (zeile >= items.size() || spalte >= items.get(zeile).size())
			return null;
		return items.get(zeile).get(spalte);
	}

	public String toTex() {
		int fixS = Math.min(fixLinks, spalten.size());
		int fixZ = Math.min(kopfzeilen, items.size());
		int breite = Math.max(1, anzSpalten - fixS);
		int hoehe = Math.max(1, anzZeilen - fixZ);
		StringBuilder ret = new StringBuilder();
		for (int s0 = fixS; s0 < Math.max(spalten.size(), fixS + 1); s0 += breite) {
			List<Integer> cols = new ArrayList<>();
			for (int s = 0; s < fixS; s++)
				cols.add(s);
			for (int s = s0; s < Math.min(spalten.size(), s0 + breite); s++)
				cols.add(s);
			for (int z0 = fixZ; z0 < Math.max(items.size(), fixZ + 1); z0 += hoehe) {
				List<Integer> rows = new ArrayList<>();
				for (int z = 0; z < fixZ; z++)
					rows.add(z);
				for (int z = z0; z < Math.min(items.size(), z0 + hoehe); z++)
					rows.add(z);
				ret.append(tabular(cols, rows)).append("\\par\\bigskip\n");
			}
		}
		return ret.toString();
	}

	// Eine Tabelle aus den gewählten Spalten und Zeilen; über den Ausschnitt hinausreichende
	// Spannen werden gekürzt, von einer Spanne überdeckte Zellen bleiben leer.
	private String tabular(List<Integer> cols, List<Integer> rows) {
		StringBuilder t = new StringBuilder("\\begin{tabular}{|");
		for (int s : cols)
			t.append(spalten.get(s));
		t.append("}\n\\hline\n");
		int[] offenBis = new int[cols.size()]; // Zeilenindex in rows, bis zu dem eine Spanne reicht
		boolean[] linie = new boolean[cols.size()]; // Linie unter dem Ende der Spanne
		for (int ri = 0; ri < rows.size(); ri++) {
			int z = rows.get(ri);
			StringBuilder zeile = new StringBuilder();
			int ci = 0;
			while (ci < cols.size()) {
				if (ci > 0)
					zeile.append(" & ");
				TableItemString it = get(z, cols.get(ci));
				if (offenBis[ci] > ri || it == null) {
					if (offenBis[ci] <= ri)
						linie[ci] = true;
					ci++;
					continue;
				}
				int span = 1;
				while (span < it.colspan && ci + span < cols.size() && cols.get(ci + span) == cols.get(ci).intValue() + span)
					span++;
				int rspan = Math.min(it.rowspan, rows.size() - ri);
				String inhalt = rspan > 1 ? "\\multirow{" + rspan + "}{*}{" + it.toTex() + "}" : it.toTex();
				if (span > 1)
					inhalt = "\\multicolumn{" + span + "}{" + spalten.get(cols.get(ci)).replace("|", "") + "|}{" + inhalt + "}";
				zeile.append(inhalt);
				for (int k = 0; k < span; k++) {
					offenBis[ci + k] = ri + rspan;
					linie[ci + k] = it.cline;
				}
				ci += span;
			}
			t.append(zeile).append(" \\\\").append(zeilen.get(z)).append("\n");
			for (int k = 0; k < cols.size(); k++)
				if (offenBis[k] <= ri + 1 && linie[k])
					t.append("\\cline{").append(k + 1).append("-").append(k + 1).append("}");
			t.append("\n");
		}
		t.append("\\end{tabular}\n");
		return t.toString();
	}
}
