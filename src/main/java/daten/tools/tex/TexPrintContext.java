package daten.tools.tex;

import daten.tools.Cmd;
import daten.tools.Conf;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Rahmen eines Druckauftrags: Druckmodus, Zieldatei im Verzeichnis TexDocs, Vorspann des
 * Dokuments und der Aufruf des LaTeX-Compilers (TEX_Compiler mit TEX_Parameter).
 */
public class TexPrintContext {

	/** Vorspann eines Dokuments aus der Konfiguration */
	public static class PrintParameter {
		public String DocInitQuestion = Conf.Get("DocInitQuestion");
		public String DocStartQuestion = Conf.Get("DocStartQuestion");
		/** Zeilen von moodle.sty, die nach DocInitQuestion eingefügt werden */
		public Vector<String> moodle_sty = Cmd.readfile(Conf.Get("moodle_sty"));

		/** Vorrang hat die globale Einstellung moodle.sty, dann die Datei moodle_sty, dann die Vorlage */
		PrintParameter() {
			String sty = Conf.Get("moodle.sty");
			if (!sty.trim().isEmpty()) moodle_sty = new Vector<String>(Arrays.asList(sty.split("\n")));
			if (moodle_sty.isEmpty()) moodle_sty = Conf.readResourceFile("templates/moodle.sty");
		}
	}

	private static final String TEX_PARAMETER = "-interaction=nonstopmode -max-print-line=120 -output-directory=%d %f";

	private final TexPrintMode mode;
	private final PrintParameter pp = new PrintParameter();
	private String zielDateiname;

	public TexPrintContext(String zielDateiname, TexPrintMode mode) {
		this.mode = mode;
		setZielDateiname(zielDateiname);
	}

	public TexPrintMode getMode() {
		return mode;
	}

	public PrintParameter getPp() {
		return pp;
	}

	public void setZielDateiname(String name) {
		zielDateiname = Cmd.renameFile(name);
	}

	/** Pfad der Zieldatei ohne Endung */
	public String getFilename() {
		return new File(Conf.Get("TexDocs"), zielDateiname).getPath();
	}

	/**
	 * Übersetzt getFilename()+".tex" im Verzeichnis TexDocs; liefert das PDF oder null, wenn keines
	 * entstanden ist.
	 */
	public File compileTex() {
		File tex = new File(getFilename() + ".tex");
		File dir = tex.getAbsoluteFile().getParentFile();
		String par = Conf.Get("TEX_Parameter");
		Vector<String> cmd = new Vector<String>();
		cmd.add(Conf.Get("TEX_Compiler"));
		for (String p : (par.isEmpty() ? TEX_PARAMETER : par).trim().split("\\s+"))
			cmd.add(p.replace("%d", dir.getPath()).replace("%f", tex.getAbsolutePath()));
		File pdf = new File(dir, zielDateiname + ".pdf");
		pdf.delete();
		try {
			Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			p.getOutputStream().close();
			if (!p.waitFor(2, TimeUnit.MINUTES)) p.destroyForcibly();
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return pdf.exists() ? pdf : null;
	}
}
