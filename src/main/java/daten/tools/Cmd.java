package daten.tools;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.pdfbox.pdfviewer.PageDrawer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Datei-Hilfen und Systemaufrufe
 */
public class Cmd {

	/** liest eine Textdatei (UTF-8) zeilenweise; bei einem Fehler eine leere Liste */
	public static Vector<String> readfile(String filename) {
		try {
			return new Vector<String>(Files.readAllLines(new File(filename).toPath(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new Vector<String>();
		}
	}

	/** schreibt die Texte ohne Trennzeichen hintereinander in die Datei (UTF-8) */
	public static boolean writefile(Vector<String> inhalt, String filename) {
		return writefile(String.join("", inhalt), filename);
	}

	public static boolean writefile(String inhalt, String filename) {
		try {
			GenerateFile(filename);
			Files.write(new File(filename).toPath(), inhalt.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** legt die Datei samt fehlender Verzeichnisse an, falls es sie noch nicht gibt */
	public static boolean GenerateFile(String filename) {
		File f = new File(filename);
		try {
			if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
			return f.exists() || f.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	/** führt das Kommando in der System-Shell aus und liefert seine Ausgabe */
	public static String systemcall(String cmd) {
		ProcessBuilder pb = Conf.isWindows() ? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd);
		pb.redirectErrorStream(true);
		try {
			Process p = pb.start();
			p.getOutputStream().close();
			String ret = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
			p.waitFor();
			return ret;
		} catch (IOException e) {
			return e.getMessage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "";
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = is.read(b)) > 0) out.write(b, 0, n);
		return out.toByteArray();
	}

	/** Inhalt der Datei oder null */
	public static byte[] LoadImageByte(String filename) {
		try {
			return Files.readAllBytes(new File(filename).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** Endung des Dateinamens ohne Punkt, "" ohne Endung */
	public static String getFileTyp(String filename) {
		int i = filename.lastIndexOf('.');
		return i < 0 || i < filename.lastIndexOf('/') ? "" : filename.substring(i + 1);
	}

	/** ob die Endung der Datei einer der Typen ist (ohne Beachtung der Groß-/Kleinschreibung) */
	public static boolean checkFileTyp(File file, String[] typen) {
		String typ = getFileTyp(file.getName());
		for (String t : typen) if (t.equalsIgnoreCase(typ)) return true;
		return false;
	}

	/** ersetzt Zeichen, die in Dateinamen nicht erlaubt sind, und Leerraum durch '_' */
	public static String renameFile(String name) {
		return name.replaceAll("[\\s\\\\/:*?\"<>|]", "_");
	}

	/** wie renameFile, lässt aber die Pfadtrenner stehen */
	public static String renamePath(String path) {
		return path.replaceAll("[\\s*?\"<>|]", "_");
	}

	/** wandelt die erste Seite eines PDF in SVG; null, wenn das nicht gelingt */
	public static byte[] convertPDFtoSVG(byte[] pdf) {
		try (PDDocument doc = PDDocument.load(new ByteArrayInputStream(pdf))) {
			PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);
			PDRectangle box = page.findCropBox();
			Dimension d = new Dimension((int) Math.ceil(box.getWidth()), (int) Math.ceil(box.getHeight()));
			SVGGraphics2D g = new SVGGraphics2D(GenericDOMImplementation.getDOMImplementation()
					.createDocument("http://www.w3.org/2000/svg", "svg", null));
			g.setSVGCanvasSize(d);
			new PageDrawer().drawPage(g, page, d);
			StringWriter w = new StringWriter();
			g.stream(w, true);
			return w.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** wie convertPDFtoSVG(byte[]), mit Base64-Text als Ein- und Ausgabe */
	public static String convertPDFtoSVG(String pdfB64) {
		byte[] svg = convertPDFtoSVG(Base64.getMimeDecoder().decode(pdfB64));
		return svg == null ? null : Base64.getEncoder().encodeToString(svg);
	}

	/** wandelt die Seite (ab 0) eines PDF (Base64) in ein JPG (Base64); null bei einem Fehler */
	public static String pdftojpgB64(String pdfB64, int seite) {
		try (PDDocument doc = PDDocument.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(pdfB64)))) {
			PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(seite);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(page.convertToImage(), "jpg", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			return null;
		}
	}
}
