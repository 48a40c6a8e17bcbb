package daten.tools.tex;

import java.io.File;

/**
 * Ein Objekt, das sich als LaTeX-Dokument ausgeben kann
 */
public interface TexPrintable {

	/** schreibt das Dokument und übersetzt es; liefert das PDF */
	default File generateFile(TexPrintContext context) {
		generateTEX(context);
		return context.compileTex();
	}

	/** schreibt die Datei context.getFilename()+".tex" */
	void generateTEX(TexPrintContext context);
}
