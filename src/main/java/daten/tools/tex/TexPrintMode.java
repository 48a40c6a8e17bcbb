package daten.tools.tex;

import java.util.Vector;

/**
 * Was gedruckt wird: Druckmodus und die Nummern der Datensätze
 */
public class TexPrintMode {

	private final Tex.PRINTMODE printmode;
	private final Vector<Integer> datasets = new Vector<Integer>();
	final boolean rekursiv, newPage, line;

	public TexPrintMode() {
		this(Tex.PRINTMODE.PRINTFRAGE, new int[0], true, false, false);
	}

	/** ohne Datensatznummern wird Datensatz 1 gedruckt */
	public TexPrintMode(Tex.PRINTMODE printmode, int[] datasets, boolean rekursiv, boolean newPage, boolean line) {
		this.printmode = printmode;
		for (int ds : datasets) this.datasets.add(ds);
		if (this.datasets.isEmpty()) this.datasets.add(1);
		this.rekursiv = rekursiv;
		this.newPage = newPage;
		this.line = line;
	}

	public Tex.PRINTMODE getPrintmode() {
		return printmode;
	}

	public Vector<Integer> getDatasets() {
		return datasets;
	}
}
