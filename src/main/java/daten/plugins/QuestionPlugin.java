package daten.plugins;

import daten.database.Answer;
import daten.database.MoodleFile;
import daten.database.Question;
import daten.database.Score;
import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.RechenEinheit;
import daten.moodle.ScoreInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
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

	/** View und CDI-Name des Konfigurationsdialogs im Editor; leer, wenn das Plugin keinen hat */
	private String jsfRessourceConfigDialog = "";
	private String handlerNameConfigDialog = "";

	public QuestionPlugin(String name, String params) {
		this.name = name;
		this.config = params == null ? "" : params;
		setJsfRessourceConfigDialog();
		setHandlerNameConfigDialog();
	}

	/** Hook aus dem Konstruktor: ein Plugin mit Konfigurationsdialog setzt hier dessen View */
	public void setJsfRessourceConfigDialog() {
	}

	public void setJsfRessourceConfigDialog(String jsfRessourceConfigDialog) {
		this.jsfRessourceConfigDialog = jsfRessourceConfigDialog;
	}

	public String getJsfRessourceConfigDialog() {
		return jsfRessourceConfigDialog;
	}

	/** Hook aus dem Konstruktor: ein Plugin mit Konfigurationsdialog setzt hier den Namen seines Handlers */
	public void setHandlerNameConfigDialog() {
	}

	public void setHandlerNameConfigDialog(String handlerNameConfigDialog) {
		this.handlerNameConfigDialog = handlerNameConfigDialog;
	}

	public String getHandlerNameConfigDialog() {
		return handlerNameConfigDialog;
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

	/** Legt die Datensätze der Variablen an, die das Plugin braucht */
	public abstract void generateDatasets(Question q);

	/** Namen der Variablen, die das Plugin verwendet */
	public abstract Vector<String> getVars();

	/** Vorlagen der Tags für den Editor: {Bezeichnung, Tag, Beschreibung} */
	public abstract Vector<String[]> getImageTemplates();

	/** Beurteilt die Antwort des Schülers; ohne eigene Beurteilung entscheidet die Lehrkraft */
	public ScoreInfo score(String antwort, CalcToleranz toleranz, Answer a, double grade) {
		return new ScoreInfo(new CalcString(antwort == null ? "" : antwort), null, 0, grade, Score.NichtEntschieden);
	}

	/** Wert der Formelfunktion plugin(name, ...); null, wenn das Plugin keinen liefert */
	public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {
		return null;
	}

	/** Einheit des Werts von plugin(name, ...); null, wenn das Plugin keine angibt */
	public RechenEinheit parserPluginEinheit(RechenEinheit... p) {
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

	/** Typname des Plugins, wie ihn die Registry zu seiner Klasse führt */
	public String getTempTyp() {
		for (Map.Entry<String, String> e : plugins.entrySet())
			if (e.getValue().equals(getClass().getName()))
				return e.getKey();
		return getClass().getSimpleName();
	}

	/** Konfiguration, wie sie in [PI name typ "config"] steht */
	public String getTempConfig() {
		return config;
	}

	public void setTempConfig(String config) {
		this.config = config == null ? "" : config;
	}

	/** Eingabeelement, mit dem ein Plugin die Antwort des Schülers aufnimmt */
	public enum InputElement {
		XHTML, Button
	}

	/** Eingabeelement der Antwort; null, wenn das Plugin keine Eingabe aufnimmt */
	public InputElement getInputElement() {
		return null;
	}

	/** Hilfe zum Plugin: die Hilfeseite mit dem Pfad der Klasse, z.B. plugins/graph/Graph.html */
	public String getHelp() {
		return getHelpMessageFromResource(getClass().getName().replace('.', '/') + ".html");
	}

	/** Inhalt einer Hilfeseite aus den Ressourcen, z.B. "plugins/schaltung/Wsr1.html"; "", wenn es sie nicht gibt */
	protected String getHelpMessageFromResource(String path) {
		try (InputStream in = QuestionPlugin.class.getClassLoader().getResourceAsStream(path)) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** Zeichnet statt des Bildes eine Fehlermeldung */
	protected void paintFehler(Graphics2D g, String msg) {
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.red);
		g.setFont(g.getFont().deriveFont(24f));
		g.drawString(msg, 10, 40);
	}

	/** Zahl nach dem Schlüssel eines Parameters, z.B. "f40", "U=2k" oder "S500" mit dem Schlüssel "f", "U" bzw. "S"; null, wenn p nicht so lautet */
	protected Double parameterWert(String p, String key) {
		p = p.trim();
		if (!p.startsWith(key))
			return null;
		String w = p.substring(key.length()).trim().replaceFirst("^=\\s*", "");
		if (!w.matches("^[+-]?\\d+([.,]\\d+)?([eE][+-]?\\d+)?[cdmunpfazyhkMGTPEZY]?$"))
			return null;
		return Werte.parseWert(w);
	}

	/** Wert der Variablen im geladenen Datensatz der Frage (mit den Maxima-Ergebnissen); null, wenn sie fehlt */
	protected CalcErgebnis getWert(String varName, Question q) {
		return q == null ? null : q.getMVars().getErgebnis(varName);
	}

	/** Handler des Konfigurationsdialogs (CDI-Bean mit dem Namen aus setHandlerNameConfigDialog); null, wenn keiner gefunden wird */
	public PluginHandlerConfig getPluginHandlerConfig() {
		try {
			BeanManager bm = CDI.current().getBeanManager();
			Bean<?> bean = bm.getBeans(getHandlerNameConfigDialog()).iterator().next();
			return (PluginHandlerConfig) bm.getReference(bean, PluginHandlerConfig.class, bm.createCreationalContext(bean));
		} catch (Exception e) {
			return null;
		}
	}

	/** Typnamen aller registrierten Plugins */
	public static String[] getPlugins() {
		return plugins.keySet().toArray(new String[0]);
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

	/** Nimmt einen Plugin-Typ aus der Registry */
	public static void removePlugin(String name) {
		plugins.remove(name);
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
