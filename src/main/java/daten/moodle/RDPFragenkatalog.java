/*
 * Writes one exam sheet per question into a LaTeX file and compiles it. The result is either a
 * single document or, with zip, one PDF per question packed into a ZIP archive. Both public
 * constructors copy their questions into fragen and fix the header values, which every sheet
 * repeats. generateTEX and the zip path share writeTex and differ only in which questions they
 * pass to it.
 */
package daten.moodle;

import daten.database.Category;
import daten.database.Question;
import daten.tools.Cmd;
import daten.tools.Conf;
import daten.tools.tex.Tex;
import daten.tools.tex.TexPrintContext;
import daten.tools.tex.TexPrintable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Fragenkatalog der mündlichen Reife- und Diplomprüfung: jede Frage wird zu einem Angabeblatt
 * nach rdpfragen.sty (Kopf mit Schule, Prüfungsgebiet, Prüfer, Beisitzer, Jahrgang, Datum,
 * Kategorie und Termin, darunter Themenbereich und Aufgabenstellung); die Prüfungsart steht
 * in rdpfragen.sty. Mit zip wird jedes Blatt
 * ein eigenes PDF, zusammen in einer ZIP-Datei.
 */
public class RDPFragenkatalog implements TexPrintable {

	/**
	 * An own list filled once by the constructor, so later changes to the category's list do not
	 * reach the catalogue.
	 */
	private final List<Question> fragen = new ArrayList<Question>();
	private final String themengebiet, schule, kandidat, schuljahr, klasse, gegenstand, pruefer, beisitzer, datum, rdpArt;
	/** 0: Haupttermin, 1 bis 3: Wiederholungstermine */
	private final int termin;
	private final boolean zip;

	/** alle Fragen der Kategorie, Themenbereich ist ihr Name */
	public RDPFragenkatalog(Category cat, String schule, String kandidat, String schuljahr, String klasse,
			String gegenstand, String pruefer, int termin, String beisitzer, String datum, String rdpArt, boolean zip,
			String pruefungsArt) {
		this(cat.getQuestions(), cat.getName(), schule, kandidat, schuljahr, klasse, gegenstand, pruefer, termin,
				beisitzer, datum, rdpArt, zip);
	}

	public RDPFragenkatalog(Question q, String themengebiet, String schule, String kandidat, String schuljahr,
			String klasse, String gegenstand, String pruefer, int termin, String beisitzer, String datum, String rdpArt,
			boolean zip, String pruefungsArt) {
		// List.of rejects a null question with a NullPointerException.
		this(List.of(q), themengebiet, schule, kandidat, schuljahr, klasse, gegenstand, pruefer, termin, beisitzer,
				datum, rdpArt, zip);
	}

	private RDPFragenkatalog(List<Question> fragen, String themengebiet, String schule, String kandidat,
			String schuljahr, String klasse, String gegenstand, String pruefer, int termin, String beisitzer,
			String datum, String rdpArt, boolean zip) {
		this.fragen.addAll(fragen);
		this.themengebiet = themengebiet;
		this.schule = schule;
		this.kandidat = kandidat;
		this.schuljahr = schuljahr;
		this.klasse = klasse;
		this.gegenstand = gegenstand;
		this.pruefer = pruefer;
		this.termin = termin;
		this.beisitzer = beisitzer;
		this.datum = datum;
		this.rdpArt = rdpArt;
		this.zip = zip;
	}

	@Override
	public File generateFile(TexPrintContext context) {
		// Without zip, all questions go into one TeX file and compileTex's result is returned as
		// it is.
		if (!zip) {
			generateTEX(context);
			return context.compileTex();
		}
		File zipFile = new File(context.getFilename() + ".zip");
		// Drops the directory and the .zip ending, so the sheets are named base-1, base-2 and so
		// on.
		String name = zipFile.getName().replaceAll("\\.zip$", "");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (int i = 0; i < fragen.size(); i++) {
				context.setZielDateiname(name + "-" + (i + 1));
				// subList(i, i + 1) is a one-element list, so this TeX file holds only question i.
				writeTex(context, fragen.subList(i, i + 1));
				File pdf = context.compileTex();
				// A failed compile abandons the whole archive and returns null; try-with-resources
				// still closes the stream.
				if (pdf == null)
					return null;
				out.putNextEntry(new ZipEntry(pdf.getName()));
				out.write(Files.readAllBytes(pdf.toPath()));
				out.closeEntry();
			}
		} catch (IOException e) {
			// A failure while reading a PDF or writing the archive also yields null rather than
			// the ZIP file.
			return null;
		}
		return zipFile;
	}

	@Override
	public void generateTEX(TexPrintContext context) {
		writeTex(context, fragen);
	}

	/** Vorspann DocInitQuestion und rdpfragen.sty (endet mit \begin{document}), dann ein Blatt je Frage */
	private void writeTex(TexPrintContext context, List<Question> blaetter) {
		String texfile = context.getFilename() + ".tex";
		Cmd.GenerateFile(texfile);
		// Passing false overwrites any earlier content. On an IOException only a message is
		// printed and nothing is thrown, so generateFile still goes on to compileTex.
		try (FileWriter fw = new FileWriter(texfile, false)) {
			fw.write(context.getPp().DocInitQuestion + "\n");
			fw.write(Conf.Get("rdpfragen.sty") + "\n");
			for (Question q : blaetter) {
				// Termin is stored counting from 0, so the main date prints as \Termin{1}.
				// Jahrgang joins klasse and schuljahr with a space.
				fw.write(feld("Schule", schule) + feld("Pruefungsgebiet", gegenstand) + feld("Pruefer", pruefer)
						+ feld("Beisitzer", beisitzer) + feld("Jahrgang", klasse + " " + schuljahr) + feld("Datum", datum)
						+ feld("Themenbereich", themengebiet) + feld("Kandidat", kandidat) + feld("Kategorie", rdpArt)
						+ "\\Termin{" + (termin + 1) + "}\n");
				fw.write("\\Aufgabenstellung{\n" + q.toTex(context) + "}\n");
			}
			fw.write("\\end{document}\n");
		} catch (IOException e) {
			System.out.println("Die Datei konnte nicht geschrieben werden!");
		}
	}

	private static String feld(String makro, String wert) {
		// A null value becomes an empty argument; any other value is passed through
		// Tex.stringToTex before it goes into the macro.
		return "\\" + makro + "{" + Tex.stringToTex(wert == null ? "" : wert, false) + "}\n";
	}
}
