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
		this(printmode, new Vector<Integer>(), rekursiv, newPage, line);
		for (int ds : datasets) this.datasets.add(ds);
		if (this.datasets.isEmpty()) this.datasets.add(1);
	}

	/** Datensatznummern wie sie PDFBean.getDatasetNumbers liefert (ab 0) */
	public TexPrintMode(Tex.PRINTMODE printmode, Vector<Integer> datasets, boolean rekursiv, boolean newPage, boolean line) {
		this.printmode = printmode;
		this.datasets.addAll(datasets);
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

	/** Kategorien mit ihren Unterkategorien */
	public boolean isRekursiv() {
		return rekursiv;
	}

	/** jede Frage auf einer neuen Seite */
	public boolean isNewPage() {
		return newPage;
	}

	/** Trennlinie zwischen den Fragen */
	public boolean isLine() {
		return line;
	}
}
