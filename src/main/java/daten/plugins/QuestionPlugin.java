package daten.plugins;

import daten.database.MoodleFile;
import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.params.CalcParams;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

/**
 * Basis aller Fragen-Plugins. Ein Plugin wird in der Frage als [PI name Typ "config"] definiert und
 * über seinen Typnamen aus der Registry per Reflection mit (name, config) erzeugt.
 */
public abstract class QuestionPlugin implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Registry: Typname des Plugins -> Klassenname */
	private static final LinkedHashMap<String, String> plugins = new LinkedHashMap<>();
	static {
		for (String c : new String[] { "plugins.schaltung.Gsr", "plugins.schaltung.Wsr", "plugins.schaltung.Dsr",
				"plugins.schaltung.Zp", "plugins.schaltung.Elektronik", "plugins.graph.Graph",
				"plugins.digigraph.DigiGraph", "plugins.plot.Plot", "plugins.multimeter.MultiMeter",
				"plugins.uhr.Uhr", "plugins.freihand.Freihand", "plugins.codecheck.CodeCheck",
				"plugins.template.TemplateInputAndConf", "plugins.testplugin.TestPlugin",
				"plugins.testplugin.TestPluginJSF", "plugins.testplugin.TestPluginLE" })
			plugins.put(c.substring(c.lastIndexOf('.') + 1), c);
	}

	protected String name;
	protected String config;
	/** Pixelgröße des Bildes */
	protected int width = 1000, height = 1000;
	/** Breite des Bildes in Prozent der Seitenbreite */
	protected int ImageWidthProzent = 100;

	public QuestionPlugin(String name, String params) {
		this.name = name;
		this.config = params == null ? "" : params;
	}

	public String getName() {
		return name;
	}

	/** Liest die Zeichenparameter eines [PIG ...]-Tags, bevor paint zeichnet */
	public abstract void parseDrawParams(String params, Question q);

	public abstract void paint(Graphics2D g);

	public abstract String getHTML(String params, Question q);

	public abstract String getMaxima(String params, Question q);

	public abstract String getAngabe(String params);

	/** Wert der Formelfunktion plugin(name, ...); null, wenn das Plugin keinen liefert */
	public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {
		return null;
	}

	/** Zeichnet das Bild mit den Parametern und liefert es als PNG (Base64) */
	public MoodleFile getImage(String params, Question q) {
		parseDrawParams(params, q);
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		paint(g);
		g.dispose();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try (OutputStream b64 = Base64.getEncoder().wrap(os)) {
			ImageIO.write(bi, "PNG", b64);
		} catch (IOException e) {
		}
		String filename = (name + ".png").replaceAll("[\\s,]", "_");
		return new MoodleFile(null, filename, new String(os.toByteArray(), StandardCharsets.US_ASCII),
				"width=\"" + ImageWidthProzent + "%\"", false);
	}

	/** Klassenname zum Typnamen, null wenn der Typ unbekannt ist */
	public static String getPluginClassName(String typ) {
		return plugins.get(typ);
	}

	/** Erzeugt ein Plugin des Typs; RuntimeException, wenn das nicht geht */
	public static QuestionPlugin newPlugin(String typ, String name, String params) {
		String cn = getPluginClassName(typ);
		if (cn == null)
			throw new RuntimeException("Plugin-Typ " + typ + " ist unbekannt");
		try {
			return Class.forName(cn, true, QuestionPlugin.class.getClassLoader()).asSubclass(QuestionPlugin.class)
					.getConstructor(String.class, String.class).newInstance(name, params == null ? "" : params);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new RuntimeException("Plugin " + name + " vom Typ " + typ + " kann nicht erzeugt werden", e);
		}
	}

	/** Trägt eine Plugin-Klasse (z.B. aus einem nachgeladenen JAR) unter dem Typnamen ein */
	public static boolean registerPlugin(String name, String classPath) {
		try {
			Class.forName(classPath, true, QuestionPlugin.class.getClassLoader()).asSubclass(QuestionPlugin.class);
		} catch (ClassNotFoundException | ClassCastException | LinkageError e) {
			return false;
		}
		plugins.put(name, classPath);
		return true;
	}
}
