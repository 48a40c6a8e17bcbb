package daten.tools;

import daten.database.GlobalConfig;
import daten.database.LettoDatabase;
import daten.database.Schule;

import java.awt.HeadlessException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.regex.MatchResult;

import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.swing.ImageIcon;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import melnoRa.dialoge.ConfigBean;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Diese Klasse kümmert sich um die Verwaltung der Programmkonfiguration, welche
 * in der Datei config.xml abgelegt ist....
 * 
 */
@Named("conf")
@ApplicationScoped
public class Conf {

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	private final static String LettoURL = "http://letto.example/makeletto/currentVersion/";
	private static LinkedHashMap<String, String> Config = null;
	private static LinkedHashMap<String, String> ConfigBackup = null;
	private static HashMap<String, String> FileExtentions = null;
	private static Locale loc = new Locale.Builder().setLanguage("de")
			.setRegion("AT").build();
	private static boolean isServer = false;

	private static String startscript = "";
	private static List<Schule> schulen = new ArrayList<>();

	public static List<Schule> getSchulen() {
		return schulen;
	}

	public static void setSchulen(List<Schule> schulen) {
		Conf.schulen = schulen;
	}

	/**
	 * Basispfad, von dem aus die Standardpfade der Konfiguration gebildet
	 * werden
	 */
	private static String lettoPath = ".";

	private static String configPath = "./config";

	public static String getConfigPath() {
		return Conf.configPath;
	}

	/** Referenz auf die ResourceBundle Sprach Datei */
	private static ResourceBundle textbundle = null;
	private static ResourceBundle helpbundle = null;

	/**
	 * Liest den String der bei fileExtentions übergeben wird ein, um die
	 * individuellen Programmaufrufe für die verschiedenen Dateiendungen zu
	 * ermitteln
	 * 
	 * @param fileExtentions
	 *            Konfiguration der verschiedenen Programmen für die
	 *            Dateinedungen
	 * @return Liste mit den registrierten Programmnamen für die jeweilig
	 *         registrierten Dateiendungen
	 */
	public static LinkedHashMap<String, String> readFileExtentions(
			String fileExtentions) {
		LinkedHashMap<String, String> extentions = new LinkedHashMap<>();
		for (String Line : fileExtentions.split("\n")) {
			String[] x = Line.split("-->");
			if (x.length > 1) {
				for (String detail : x[0].split(";")) {
					extentions.put(detail, x[1]);
				}
			}
		}
		FileExtentions = extentions;
		return extentions;
	}

	/**
	 * Gibt die registrierten Dateiendungspfade inverted aus, so dass man dann
	 * immer nur mehr einen Pfad und die Zugehörigen Dateiendungen hat
	 */
	public static HashMap<String, String> getFileExtentions() {
		HashMap<String, String> applications = new HashMap<>();

		for (String ext : FileExtentions.keySet()) {
			String app = FileExtentions.get(ext);
			if (applications.containsKey(app)) {
				String old_ext = applications.get(app);
				applications.put(app, old_ext + ";" + ext);
			} else {
				applications.put(app, ext);
			}
		}

		return applications;
	}

	/**
	 * Speichert die übergebene Liste als inverted format an Stelle von
	 * FileExtentions ab
	 * 
	 * @param FileExtentions
	 *            Liste der registrierten Dateiendungspfade
	 */
	public static void writeFileExtentions(HashMap<String, String> FileExtentions) {
		HashMap<String, String> applications = new HashMap<>();
		for (String ext : FileExtentions.keySet()) {
			String app = FileExtentions.get(ext);
			if (applications.containsKey(app)) {
				String old_ext = applications.get(app);
				applications.put(app, old_ext + ";" + ext);
			} else {
				applications.put(app, ext);
			}
		}
		StringBuilder b = new StringBuilder();
		for (String app : applications.keySet()) {
			b.append(applications.get(app) + "-->" + app + "\n");
		}
		Set("FileExtentions", b.toString());
	}

	/**
	 * Gibt das mit einem Dateinamen zugehörige Programm zurück zum Öffnen der
	 * übergebenen Datei
	 * 
	 * @param fileName
	 *            Name als String der zu öffnenden Datei
	 * @return Programmname mit dem die Datei geöffnet werden soll
	 */
	public static String getApplication(String fileName) {
		String ext = "";
		for (MatchResult r : RegExp.findMatches("(\\.\\w+)$",
				fileName.toLowerCase())) {
			ext = "*" + r.group(1);
		}
		return FileExtentions.get(ext);
	}

	/**
	 * Gibt den zum Key gehörigen String aus dem Ressourcenbundle
	 * StringRes_XX.properties zurück
	 */
	public static String Res(String Key) {
		String ret = "";
		if (textbundle == null) {
			try {
				textbundle = ResourceBundle.getBundle("StringRes", loc);
			} catch (Exception e) {
				textbundle = ResourceBundle.getBundle("resources/StringRes",
						loc);
			}
		}
		if (textbundle != null) {
			try {
				ret = textbundle.getString(Key);
			} catch (MissingResourceException e) {
				ret = Key;
			}
		}
		return ret;
	}

	public static String Help(String Key) {
		String ret = "";
		if (helpbundle == null) {
			try {
				helpbundle = ResourceBundle.getBundle("HelpRes", loc);
			} catch (Exception e) {
				helpbundle = ResourceBundle
						.getBundle("resources/HelpRes", loc);
			}
		}
		if (helpbundle != null) {
			try {
				ret = helpbundle.getString(Key);
			} catch (MissingResourceException e) {
				ret = "Letto";
				ret = Key;
			}
		}
		return ret;
	}

	/**
	 * Liest den Text der zum übergebenen Schlüssel zugehörig ist
	 * 
	 * @param Key
	 *            Schlüssel nach dem im config.xml gesucht werden soll
	 * @return Text der zum übergebenen Schlüssel zugehörig ist, oder ein leerer
	 *         String, wenn kein zugehöriger Eintrag gefunden wurde
	 */
	public static String Get(String Key) {
		if (Config == null)
			Init();
		try {
			BeanManager bm = CDI.current().getBeanManager();
	        Bean<?> bean = bm.getBeans("configuser").iterator().next();
	        CreationalContext<?> ctx = bm.createCreationalContext(bean);
	        ConfigBean conf = (ConfigBean) bm.getReference(bean, ConfigBean.class, ctx);
	        Object erg = conf.get(Key);
	    	if (erg!=null) {
	    		return erg.toString();
			}
		}catch (Exception e){
			// outside the web application: the global setting in the database of LettoDatabase
			try {
				return LettoDatabase.em().createNamedQuery("GlobalConfig.find", GlobalConfig.class).setParameter("key", Key).getSingleResult().getText();
			} catch (Exception e1) {
			}
		}
		String ret;
		synchronized (Conf.class) {
			ret = Config.get(Key);
		}
		return ret == null ? "" : ret;
	}

	public String Get(String Key, Schule schule){
		String erg = "";
		try {
			erg = em
					.createQuery(
							"select cf.text from GlobalConfig cf where cf.name like :key and cf.schule =:schule",
							String.class).setParameter("key", Key)
					.setParameter("schule", schule).getSingleResult();
		} catch (Exception e) {

		}
		return erg;
	}
	
	/**
	 * Setzt den übergebenen Schlüssel auf den übergebenen String in der
	 * Konfigurationsdatei
	 * 
	 * @param Key
	 *            Schlüssel in der Konfigurationsdatei zu dem der übergebene Text
	 *            gesetzt werden soll
	 * @param SetTo
	 *            Text mit dem der übergebene Schlüssel ersetzt werden soll
	 */
	public static void Set(String Key, String SetTo) {
		set(Key, SetTo, null);
	}

	public static void set(String key, Object value, String help) {
		try {
			BeanManager bm = CDI.current().getBeanManager();
	        Bean<?> bean = bm.getBeans("configuser").iterator().next();
	        CreationalContext<?> ctx = bm.createCreationalContext(bean);
	        ConfigBean conf = (ConfigBean) bm.getReference(bean, ConfigBean.class, ctx);
	        if (conf!=null) {
	        	conf.set(key, value, null, help);
	        	return;
			}
		}catch (Exception e){
			
		}
		if (Config == null)
			Init();
		if (value == null)
			return;
		synchronized (Conf.class) {
			Config.put(key, value.toString());
		}
	}

	/**
	 * Setzt den übergebenen Schlüssel für die übergebene Schule auf den
	 * übergebenen Wert
	 * 
	 * @param key
	 *            Schlüssel zu dem der übergebene Wert gesetzt werden soll
	 * @param value
	 *            Wert mit dem der übergebene Schlüssel ersetzt werden soll
	 * @param schule
	 *            Schule, für die der Wert gilt
	 * @param help
	 *            Hilfetext zum Schlüssel
	 */
	public static void setGlobal(String key, Object value, Schule schule,
			String help) {
		try {
			BeanManager bm = CDI.current().getBeanManager();
	        Bean<?> bean = bm.getBeans("configuser").iterator().next();
	        CreationalContext<?> ctx = bm.createCreationalContext(bean);
	        ConfigBean conf = (ConfigBean) bm.getReference(bean, ConfigBean.class, ctx);
	        if (conf!=null) {
	        	conf.set(key, value, null, help, schule);
	        	return;
			}
		}catch (Exception e){
			
		}
		if (Config == null)
			Init();
		if (value == null)
			return;
		Config.put(key, value.toString());
	}

	/**
	 * Speichert alle konfigurationsdatei einstellungen in einem vorübergehenden
	 * Cache
	 */
	public static void SaveBackup() {
		ConfigBackup = new LinkedHashMap<String, String>(Config);
	}

	/**
	 * Stellt die Konfigurationsdatei einstellungen wieder hear, wenn sie in ein
	 * temporärer Cache abgespeichert sind
	 */
	public static void RestoreBackup() {
		if (ConfigBackup == null)
			return;
		Config = ConfigBackup;
		ConfigBackup = null;
	}

	public static String getOS() {
		return System.getProperties().getProperty("os.name");
	}

	/**
	 * Prüft ob das Programm unter einem Linux Betriebssystem ausgeführt wird
	 * 
	 * @return true/flase wird unter Linux ausgeführt oder nicht
	 */
	public static boolean isLinux() {
		if (Conf.getOS().toLowerCase().matches("linux.*")) {
			return true;
		}
		return false;
	}

	/**
	 * Prüft ob das Programm unter einem Windows Betriebssystem ausgeführt wird
	 * 
	 * @return true/flase wird unter Windows ausgeführt oder nicht
	 */
	public static boolean isWindows() {
		if (Conf.getOS().toLowerCase().matches("windows.*")) {
			return true;
		}
		return false;
	}

	public static boolean isServer() {
		return isServer;
	}

	public static void setServer() {
		isServer = true;
	}

	/**
	 * Schreibt die aktuelle Konfiguration in config.xml
	 */
	public static void writeConf() {
		if (Config == null)
			Init();
		String dateiname = "";
		dateiname = configPath + "/config.xml";
		Vector<String> xml = new Vector<String>();
		xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opt>\n");
		for (String key : Config.keySet()) {
			String content = Config.get(key);
			String text = "<" + key + ">";
			text += content.replace("&", "&amp;").replace("<", "&lt;");
			text += "</" + key + ">\n";
			xml.add(text);
		}
		xml.add("</opt> \n");
		Cmd.writefile(xml, dateiname);
	}

	/**
	 * legt ein neues Config Template in der globalen Config Map ab
	 */
	public static void InitTemplate() {
		/*
		 * Menge Default-Value Si-key -> SI-Name Einheiten für Si-Einheiten
		 */
		Config.put("EinheitenKorrText",
				"default;[];0;I1-10\nRth;[K/W];1;\nR_{th};[K/W];1;\n"
						+ "R;[Ohm, \\Omega];1;E12:1k-100k\nB;[T, Vs/m^2];1;\n"
						+ "E;[lx, V/m];0;\nL;[H];1;1m-100m\nC;[F];1;E12:1n-100n\n"
						+ "I;[A];1;\nU;[V];1;\nl;[m];1;\nP;[W];1;\n"
						+ "W;[Ws, J];1;\nM;[Nm];1;\nF;[N];1;\nt;[s];1;\n"
						+ "\\\\tau;[s];1;\nn;[s^{-1}];1;\n"
						+ "\\\\omega;[s^{-1}];1;\nf;[Hz];1;\n"
						+ "\\\\lambda;[m];1;\nv;[m/s];1;\na;[m/s^2];1;\n"
						+ "D;[As/m^2];1;\nH;[A/m];1;\n\\\\Phi;[Vs, lm];0;\n"
						+ "T;[K, °C];1;\nIl;[cd];1;\nLl;[W/srm^2];1;\nm;[g, t];1;");
		Config.put("Pfad", lettoPath);
		Config.put("DefaultPfad", lettoPath + "/xml");
		Config.put("ExportPfad", lettoPath + "/export");
		Config.put("TexDocs", lettoPath + "/tex");
		Config.put("ImagePfad", lettoPath + "/images");
		Config.put("TempPath", lettoPath + "/tmp");
		Config.put("PDFPfad", lettoPath + "/pdf");
		Config.put("ConfigPfad", lettoPath + "/config");
		Config.put("Templates", lettoPath + "/config/template.xml");
		Config.put("Tests", lettoPath + "/config/tests.lto");
		Config.put("moodle_sty", lettoPath + "/config/moodle.sty");
		Config.put("test_sty", lettoPath + "/config/moodle.sty");
		Config.put("maxima_configfile", lettoPath + "/config/moodle.mac");
		Config.put("svnpath", lettoPath + "/svn");
		Config.put("HTML_out_path", lettoPath + "/tmp/html");

		Config.put("CSV_Viewer", "ooffice -calc");
		Config.put("PDF_Viewer", "evince");
		Config.put("TEX_Compiler", "pdflatex");
		Config.put("DocInitQuestion", "\\documentclass[11pt,german,a4paper]{article}\n");
		Config.put("DocStartQuestion", "\\PageQuestion\n\\begin{document}");
		Config.put("TEX_IDE", "geany");
		Config.put("MAXIMA_BAT", "maxima");
		Config.put("NOTEPAD", "geany");

		Config.put("FileExtentions",
				"\n*.jpg;*.gif;*.bmp-->gimp\n" + "*.pdf-->inkscape\n"
						+ "*.svg-->inkscape\n");


		Config.put("sql_host", "203.0.113.80");
		Config.put("sql_user", "");
		Config.put("sql_password", "");
		Config.put("sql_themen",
				"_temp;Antriebstechnik;Automatisierungstechnik;Elektronik;Energiesysteme;Informatik");
		Config.put("fragetypen",
				"MoodleCalculated;MoodleCloze;MoodleDescription;MoodleEssay;MoodleMatching;"
						+ "MoodleMultichoice;MoodleNumerical;MoodleShortAnswer;MoodleTrueFalse;MoodleClozeCalc");
		Config.put("usesql", "0");
		Config.put("questChangeTestSolved", "1");
		Config.put("sql_commit_ask", "0");
		Config.put("Einheiten", "Pa, kg m-1 s-2,1;lumen, lux, 1;%,proz,0.01;");

		Config.put("Plugins", "TestPI,Schaltung,Wsr");
		Config.put("onlineSelectedCategory", "");

	}

	/**
	 * Liest die Letto-Konfiguration ein, die in der Datei ConfigPfad+config.xml
	 * gespeichert ist
	 */
	private static synchronized void Init() {
		if (Config != null)
			return;
		boolean startsetup = false;
		File f = new File(configPath);
		if (!f.exists()) {
			f.mkdirs();
			startsetup = true;
		}
		Config = new LinkedHashMap<>();
		InitTemplate();
		Init(configPath + "/config.xml");
		FileExtentions = readFileExtentions(Config.get("FileExtentions"));

		try {
			if (!isServer) {
				f = new File(configPath + "/config.xml");
				if (updateConfig() || !f.exists()) {
					writeConf();
				}
				createPfade();
				createFiles();
				if (startsetup)
					setup();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Updatet die letzte Revision
	 * 
	 * @return true wenn etwas verändert wurde
	 */
	private static boolean updateConfig() {
		boolean ret = false;
		int confrevision = 0;
		int revision = 0;
		try {
			confrevision = Integer.parseInt(Config.get("revision"));
		} catch (NumberFormatException e) {
		}
		try {
			revision = Integer.parseInt(getRevision());
		} catch (NumberFormatException e) {
		}
		InputStream res = getResourceAsStream("config.xml");
		if (res != null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(res);
				Element frameElement = document.getDocumentElement();
				NodeList nodes = frameElement.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node n = nodes.item(i);
					switch (n.getNodeName()) {
					case "kill":
						NodeList knodes = n.getChildNodes();
						for (int j = 0; j < knodes.getLength(); j++) {
							Node kn = knodes.item(j);
							if (kn.getNodeType() == Node.ELEMENT_NODE) {
								String name = kn.getNodeName();
								if (name != null && Config.get(name) != null) {
									Config.remove(name);
									ret = true;
								}
							}
						}
						break;
					case "aenderung":
						NodeList anodes = n.getChildNodes();
						for (int j = 0; j < anodes.getLength(); j++) {
							Node kn = anodes.item(j);
							if (kn.getNodeType() == Node.ELEMENT_NODE) {
								String name = kn.getNodeName();
								String text = kn.getTextContent();
								NamedNodeMap attr = n.getAttributes();
								int rev = -1;
								for (int k = 0; k < attr.getLength(); k++) {
									if (attr.item(k).getNodeType() == Node.ATTRIBUTE_NODE
											&& attr.item(k).getNodeName()
													.equals("rev")) {
										try {
											rev = Integer.parseInt(attr.item(k)
													.getNodeValue());
										} catch (NumberFormatException e) {

										}
									}
								}
								if (name != null && text != null
										&& confrevision < rev) {
									Config.put(name, text);
									ret = true;
								}
							}
						}
						break;
					}
				}
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("Resource config.xml not found!");
		}
		Set("revision", getRevision());
		return ret;
	}

	/**
	 * Ließt eine als Verbeiten über den config.xml Parser eingelesen Konfig
	 * Datei ein
	 * 
	 * @param filename
	 *            Dateiname als String der umgewandelt werden soll
	 */
	private static void Init(String filename) {
		File Input = new File(filename);
		if (Input.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(Input);
				Element frameElement = document.getDocumentElement();
				NodeList nodes = frameElement.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node n = nodes.item(i);
					if (n.getNodeName() != null && n.getTextContent() != null) {
						Config.put(n.getNodeName(), n.getTextContent());
					}
				}
				Config.remove("#text");
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Erstellt und Pfad anhand eines Strings
	 * 
	 * @param pfad
	 *            Pfadangabe wie der Pfad, der erstellt werden soll, heißen
	 *            soll
	 */
	private static void createPfad(String pfad) {
		File f = new File(pfad);
		if (!f.exists())
			f.mkdirs();
	}

	/**
	 * erstellt alle Pfade, die im Programm von Bedeutung sind
	 */
	private static void createPfade() {
		createPfad(Get("Pfad"));
		createPfad(Get("DefaultPfad"));
		createPfad(Get("ExportPfad"));
		createPfad(Get("TexDocs"));
		createPfad(Get("ImagePfad"));
		createPfad(Get("TempPath"));
		createPfad(Get("PDFPfad"));
		createPfad(Get("ConfigPfad"));
	}

	public static InputStream getResourceAsStream(String Resource) {
		InputStream res;
		if (isServer) {
			res = Conf.class.getResourceAsStream("/" + Resource);
		} else {
			res = Conf.class.getResourceAsStream("/" + Resource);
		}
		return res;
	}

	public static URL getResource(String Resource) {
		URL res;
		if (isServer) {
			res = Conf.class.getResource("/" + Resource);
		} else {
			res = Conf.class.getResource("/" + Resource);
		}
		return res;
	}

	public static Vector<String> readResourceFile(String Resource) {
		Vector<String> ret = new Vector<String>();
		try {
			InputStream res = getResourceAsStream(Resource);
			if (res != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						res));
				String s;
				while ((s = br.readLine()) != null) {
					ret.add(s);
				}
				br.close();
				return ret;
			} else {
				System.out.println("Resource " + Resource + " not found!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Liest eine Konfigurationsdatei zeilenweise ein
	 * 
	 * @param filename
	 *            Dateiname der zu lesenden Config-Datei
	 * @return Liste an Strings, wobei ein String eine Zeile ist
	 */
	public static Vector<String> loadConfigFile(String filename) {
		Vector<String> inhalt = new Vector<String>();
		Object erg = Get(filename);
		if (erg != null && !erg.toString().isEmpty()) {
			for ( String s : erg.toString().split("\n")) {
				inhalt.add(s);
			}
			return inhalt;
		}
		File f1 = new File("config/" + filename);
		if (f1.exists()) {
			try {
				inhalt = new Vector<String>();
				BufferedReader bf = new BufferedReader(
						new InputStreamReader(new FileInputStream(f1), "UTF-8"));
				String s;
				while ((s = bf.readLine()) != null) {
					inhalt.add(s);
				}
				bf.close();
				return inhalt;
			} catch (Exception e) {

			}
		}
		inhalt = new Vector<String>();
		inhalt = readResourceFile("templates/" + filename);
		return inhalt;
	}

	private static void readTemplate(String filename, String Resource) {
		File f1 = new File(filename);
		if (!f1.exists()) {
			BufferedWriter out = null;
			try {
				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(filename), "UTF-8"));
				InputStream res = getResourceAsStream(Resource);
				if (res != null) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(res));
					String s;
					while ((s = br.readLine()) != null) {
						out.write(s + "\n");
					}
					br.close();
					out.close();
					return;
				} else {
					System.out.println("Resource " + Resource + " not found!");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
			f1.delete();
		}
	}




	/**
	 * Legt das Ausgabeverzeichnis für den HTML-Export an, falls es noch nicht
	 * existiert
	 */
    public static void initXsltHtmlFiles() {
        File f = new File(Get("HTML_out_path"));
        if (!f.isDirectory())
            try {
                f.mkdir();
            } catch(java.lang.SecurityException se) {
                return;
            }
    }

	/**
	 * Erstellt alle notwendigen Vorlagedateien
	 */
	private static void createFiles() {
		readTemplate(Get("Templates"), "templates/template.xml");
		readTemplate(Get("Tests"), "templates/tests.xml");
		readTemplate(Get("moodle_sty"), "templates/moodle.sty");
		readTemplate(Get("test_sty"), "templates/moodle.sty");
		readTemplate(Get("maxima_configfile"), "templates/moodle.mac");
		createBatchFile(false);
	}

	/**
	 * Erstellt das passende Startbatch/bash Skript für Letto
	 * @param force überschreibt die Datei falls sie bereits existiert
	 */
	public static void createBatchFile(boolean force) {
		if (!isServer) {
			String actualPath = System.getProperty("user.dir");
			if (isLinux()) {
				File f = new File(actualPath + "/makeletto");
				if (!f.exists() || force) {
					String script = "#!/bin/sh\n" + "cd \"" + actualPath + "\"\n"
							+ "if [ -e MakeLettoNew.jar ]\n" + "then\n"
							+ "cp MakeLettoNew.jar MakeLetto.jar\n"
							+ "rm MakeLettoNew.jar -rf\n" + "fi\n"
							+ "java -jar MakeLetto.jar\n";
					Cmd.writefile(script, actualPath + "/makeletto");
					Cmd.systemcall("chmod 755 " + actualPath + "/makeletto");
					System.out.println("Ein neues Startscript wurde in "
							+ f.getAbsolutePath() + " erstellt!");
					startscript = f.getAbsolutePath();
				}
			}
			if (isWindows()) {
				File f = new File(actualPath + "\\makeletto.bat");
				if (!f.exists() || force) {
					String script = actualPath.substring(0, 2) + "\r\n"
							+ "cd \"" + actualPath + "\"\r\n"
							+ "IF exist MakeLettoNew.jar GOTO COPY\n"
							+ "GOTO START\n" + ":COPY\n"
							+ "del MakeLetto.jar\n"
							+ "move MakeLettoNew.jar MakeLetto.jar\n"
							+ ":START\n" + "\"" + Install.findJava(true)
							+ "\" -Dfile.encoding=utf-8 -jar MakeLetto.jar\r\n";
					Cmd.writefile(script, actualPath + "\\makeletto.bat");
					System.out.println("Ein neues Startscript wurde in "
							+ f.getAbsolutePath() + " erstellt!");
					startscript = f.getAbsolutePath();
				}
			}
		}
	}

	/**
	 * Checkt ob das Programm upgedatet werden muss, oder nicht
	 * 
	 * @return 0 wenn online alles gleich ist, oder wenn auf der Webseite keine
	 *         neue Version verfügbar ist
	 */
	public static int checkWebUpdate() {
		if (!isServer) {
			int revision;
			try {
				revision = Integer.parseInt(getRevision());
			} catch (NumberFormatException e) {
				return 0;
			}
			int newRevision = getWebRevision();
			if (newRevision > revision) {
				return newRevision;
			}
		}
		return 0;
	}

	/**
	 * Gibt die Revision der neusten Versionsupdates zurück die gegeben wird
	 * 
	 * @return die Revision als int's oder 0, falls wenn Keine Version gefunden
	 *         wird
	 */
	public static int getWebRevision() {
		int newRevision = 0;
		try {
			URL u = new URL(LettoURL);
			InputStream is = u.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try {
				String s;
				while ((s = br.readLine()) != null) {
					for (MatchResult m : RegExp.findMatches(
							".*\"build-(\\d+)\".*", s)) {
						String n = m.group(1);
						newRevision = Integer.parseInt(n);
					}
				}
			} finally {
				br.close();
				is.close();
			}
			return newRevision;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Behandelt das Online-Update des Programmes
	 * 
	 * @return true falls das Update heruntergeladen wurde, sonst false
	 */
	public static boolean WebUpdate() {
		if (!isServer) {
			try {
				URL u = new URL(LettoURL + "MakeLetto.jar");
				String actualPath = System.getProperty("user.dir");
				File f = new File(actualPath + "/MakeLettoDownload.jar");
				InputStream is = u.openStream();
				try {
					BufferedInputStream bis = new BufferedInputStream(is);
					FileOutputStream fos = new FileOutputStream(f);
					try {
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						byte[] buffer = new byte[8192];
						int rb;
						while ((rb = bis.read(buffer)) > 0) {
							bos.write(buffer, 0, rb);
						}
						bos.close();
					} finally {
						fos.close();
					}
					bis.close();
				} finally {
					is.close();
				}
				File fnew = new File(actualPath + "/MakeLettoNew.jar");
				fnew.delete();
				f.renameTo(new File(actualPath + "/MakeLettoNew.jar"));
				createBatchFile(true);
				System.out.println("MakeLettoNew.jar heruntergeladen!");
				return true;
			} catch (IOException e) {
				System.out.println("Fehler beim Download!");
				return false;
			}
		}
		return false;
	}

	/**
	 * Gibt den Pfad zurück an es es sich befindet
	 * 
	 * @return der String des Pfades, indem sich die Datei befindet
	 */
	public static String getActualPath() {
		return System.getProperty("user.dir");
	}

	/**
	 * Startet das Initiale setup der Programmkonfiguration. Verlangt das die
	 * Installierten Softwarekomponenten von Letto autogeladen werden
	 */
	private static void setup() {
		System.out
				.println("Das Programm wurde das erste Mal gestartet! Setup wird ausgeführt!");
		String actualPath = System.getProperty("user.dir");
		System.out.println("Programmpfad:" + actualPath);
		System.out
				.println("Setup durchsucht das System nach vorhandenen Programmen!");
		System.out.println("Das kann einige Minuten dauern!");
		MessageFrame mf = null;
		try {
			if (!isServer()) {
				mf = new MessageFrame("MakeLetto - Setup");
			}
		} catch (HeadlessException e) {
		}
		if (mf != null)
			mf.addMsg("Das Programm wurde das erste Mal gestartet! Setup wird ausgeführt!");
		if (mf != null)
			mf.addMsg("Setup durchsucht das System nach vorhandenen Programmen!");
		if (mf != null)
			mf.addMsg("Das kann einige Minuten dauern!");
		if (startscript.length() > 1 && mf != null) {
			mf.addMsg("");
			mf.addMsg("Es wurde eine Startdatei " + startscript
					+ " im Programmpfad angelegt!");
			mf.addMsg("Bitte das nächste mal mit der Startdatei das Programm starten!");
			mf.addMsg("");
		}
		Set("CSV_Viewer", Install.findCalc(false));
		if (mf != null)
			mf.addMsg("CSV_Viewer : " + Conf.Get("CSV_Viewer"));
		Set("PDF_Viewer", Install.findPDFViewer(false));
		if (mf != null)
			mf.addMsg("PDF_Viewer : " + Conf.Get("PDF_Viewer"));
		Set("TEX_Compiler", Install.findTex(false));
		if (mf != null)
			mf.addMsg("TEX_Compiler : " + Conf.Get("TEX_Compiler"));
		Set("TEX_IDE", Install.findTexIDE(false));
		if (mf != null)
			mf.addMsg("TEX_IDE : " + Conf.Get("TEX_IDE"));
		Set("MAXIMA_BAT", Install.findMaxima(false));
		if (mf != null)
			mf.addMsg("MAXIMA_BAT : " + Conf.Get("MAXIMA_BAT"));
		Set("NOTEPAD", Install.findTextEditor(false));
		if (mf != null)
			mf.addMsg("NOTEPAD : " + Conf.Get("NOTEPAD"));
		HashMap<String, String> ext = Conf.getFileExtentions();
		Set<String> keys = ext.keySet();
		String[] k = new String[keys.size()];
		int i = 0;
		for (String key : keys) {
			k[i++] = key;
		}
		for (String key : k) {
			ext.remove(key);
		}
		String inkscape = Install.findInkscape(true);
		if (inkscape.length() > 0)
			ext.put("*.pdf;*.svg", inkscape);
		String bitmap = Install.findBitmapViewer(true);
		if (bitmap.length() > 0)
			ext.put("*.jpg;*.gif;*.bmp", bitmap);
		Conf.writeFileExtentions(ext);
		Conf.writeConf();
		if (mf != null) {
			mf.addMsg("Installation fertig! Das Fenster kann nun geschlossen werden");
			mf.setCloseable();
		}
		System.out.println("Installation fertig!");
	}

	/**
	 * Gibt ein in dem Programm benötigter Image Icon anhand des Dateinames in
	 * 
	 * @param filename
	 *            Verzeichnis des Icons als String
	 * @return Image Icon von dem übergebenen Dateinames
	 */
	public static ImageIcon getImageIcon(String filename) {
		URL url = getResource(filename);
		if (url == null)
			return new ImageIcon("");
		return new ImageIcon(getResource(filename));
	}


	/**
	 * Liest die Revision aus der Ressource revision.txt
	 * 
	 * @return Revisionsversion als String, "F001" wenn die Ressource fehlt,
	 *         "F002" bei einem Lesefehler
	 */
	public static String getRevision() {
		try {
			InputStream res = getResourceAsStream("revision.txt");
			if (res == null ) return "F001";
			BufferedReader br = new BufferedReader(new InputStreamReader(res));
			String s = br.readLine();
			br.close();
			return s;
		} catch (IOException e) {
			return "F002";
		}


	}


	static public  LinkedHashMap<String, String> getConfigBackup() {
		return ConfigBackup;
	}



}
