package daten.tools.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Diese abstrakte Klasse fasst XMLfile's zusammen
 * in der Regel sind mit "XMLfile" nur diese Dateien
 * gemeint, die mit toXML erstellt wurden, da es sich
 * ansonsten ja nicht immer um ein dem LeTTo Objektbaum
 * entprechendes XML-File handeln muss.
 * XMLfile können sich durch einen "mode" deutlich unterscheiden
 *
 */
public abstract class XMLfile
{
	public enum FILEVERSION {
		UNKNOWN, MOODLE_V1, MOODLE_V2,MOODLE_V2_SQL, MOODLE_V2_SQL_Online,LETTO_XML_V1;
	    
		/**
		 * Reads the numeric code written by toString, e.g. "21" gives MOODLE_V2_SQL. Null,
		 * non-numeric and unlisted codes give UNKNOWN.
		 */
		public static FILEVERSION parseVersionString(String v) {
			try{
				int ver = Integer.parseInt(v);
				switch(ver){
					case 10: return FILEVERSION.MOODLE_V1;
					case 20: return FILEVERSION.MOODLE_V2;
					case 21: return FILEVERSION.MOODLE_V2_SQL;
					case 22: return FILEVERSION.MOODLE_V2_SQL_Online;
					case 101: return FILEVERSION.LETTO_XML_V1;
					default: return FILEVERSION.UNKNOWN;
					}
			}catch(Exception e){ 
				return FILEVERSION.UNKNOWN;
			}
	    }
		
		/**
		 * Inverse of parseVersionString. UNKNOWN maps to 0, which parses back to UNKNOWN through
		 * the default case.
		 */
		private int toInt(){
			switch(this){
				case UNKNOWN: return 0;
				case MOODLE_V1: return 10;
				case MOODLE_V2: return 20;
				case MOODLE_V2_SQL: return 21;
				case MOODLE_V2_SQL_Online: return 22;
				case LETTO_XML_V1: return 101;
				default: return 0;
			}
		}
		
		/**
		 * Writes the numeric code, so a value round-trips through parseVersionString.
		 */
		public String toString(){
			return ""+toInt();
		}
	}
	
	
	
	/**
	 * Diese Funktion gibt einfach den Inhalt nach
	 * &lt dann bis zum nächsten Whitespace zurück
	 * Das ist im Normalfall der Elementname
	 */
	protected String getElementName(String s)
	{
		// The name ends at the first whitespace: "letto mode=\"101\"" and a bare "letto" both give
		// "letto". Without a start tag (null) there is no name.
		if (s == null) return null;
		Matcher m = Pattern.compile("^([^\\s]+)(\\s.*)?$").matcher(s);
		if (m.find()) return m.group(1);
		return null;
	}
	
	/**
	 * Diese Funktion wird im Normalfall permanent aufgerufen
	 * und sollte feststellen, ob es es sich bei einem bestimmten
	 * String überhaupt um den Root-Knoten-Namen dieses Fileformats
	 * handelt. Sollte hierbei ein Leerstring übergeben werden so wird
	 * false zurückgegeben.
	 * @param m Hier wird die zu überprüfende Stelle mittels regulärem Ausdruck matched
	 * @return true wenn diese Klasse die Datei parsen soll oder false
	 */
	public abstract boolean checkRootElementName(String m);
	
	/**
	 * Hiermit kann bestimmte Datei-Abänderungen vornehmen
	 * Das hier übergebene Array wir von parseXMLnode nicht gelesen.
	 * Wird nur zum parsen der XML-Datei verwendet
	 * @param inhaltInString hier wird der Inhalt immer Zeilenweise reingeschrieben
	 */
	public void readContentPrepare(Vector<String> inhaltInString){
		
	}
	
	/**
	 * Hier wird der Dom-Parser aufgefordert das entsprechende Xml-File zu parsen
	 * @param e Hier wird der XML-Wurzel-Knoten übergeben
	 * @param conf Hier werden evtl. noch einige Informationen gespeichert
	 * @return (Loadable) das Objekt welches zurückgegeben wird
	 */
	public abstract XMLsaveable parseXMLnode(Element e, XMLconfig conf);
	
	
	/**
	 * Erstellt aus einem Objekt einen Vector von XML-Dateizeilen
	 * @param saveable Objekt wo saveAble implements, welches gespeichert werden soll
	 * @param xml Dateizeilen
	 * @param tabs Mit wievielen Tabs muss das Objekt beginnen
	 * @param conf Hier werden vom Dom-Parser ermittelte Informationen zur Verfügung gestellt
	 */
	public abstract void toXML(XMLsaveable saveable, Vector<String> xml, int tabs, XMLconfig conf);
	
	
	//Registriert alle importierbaren Dateiformate
	public static final Vector<XMLfile> XMLformats = registerXMLfiles();
	/**
	 * Order matters, because loadXML takes the first format whose checkRootElementName accepts the
	 * root.
	 */
	private static Vector<XMLfile> registerXMLfiles()
	{
		Vector<XMLfile> ret = new Vector<XMLfile>();
		ret.add(new XMLfileLTO());
		ret.add(new XMLfileMoodle());
		return ret;
	}
	
	/**
	 * Ermittelt den Root-Element-String, indem die getrimmten
	 * Zeilen aneinandergehängt werden, bis ein Start-Tag
	 * gefunden wird, das nicht mit &lt;? oder &lt;! beginnt
	 */
	private static String getRootElementString(Vector<String> inhalt)
	{
		// Trimmed lines are joined until a start tag is complete, so a root tag spread over
		// several lines is still found.
		String line = "";
		for (String s : inhalt)
		{
			line += s.trim();
			line = line.replaceAll("\\<\\?.*?\\?\\>", "");
			line = line.replaceAll("\\<\\!\\-\\-.*?\\-\\-\\>", "");
			line = line.trim();
			
			// Tags starting with ? or ! cannot start a match. Group 1 is the tag text up to the
			// last > of the joined line, e.g. letto mode="101" after an XML declaration line.
			Matcher m = Pattern.compile("\\<([^\\?\\!]+.*)\\>").matcher(line);
			if (m.find())
			{
				String rootElement = m.group(1);
				return rootElement;
			}
		}
		// Null when the whole input contains no start tag.
		return null;
	}
	
	/**
	 * Versucht die existierende XML-Datei mit dem gegebenen Namen einzulesen und
	 * das Objekt zurück zu geben
	 * @param filename Dateiname incl. Pfade
	 * @return Das gelesene Objekt
	 */
	public static XMLsaveable loadXML(String filename, XMLconfig conf)
	{
		// Null or empty names are rejected before the file system is touched.
		if (filename == null || filename.length() == 0) throw new RuntimeException("Dateiname leer!");
		File file = new File(filename);
		//Lese Datei
		
		if (file.exists() && file.canRead() && !file.isDirectory()) try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			return loadXML(reader, conf);
		}catch(IOException e){}
		throw new RuntimeException("Datei kann nicht gelesen werden!");
	}
	
	/**
	 * Versucht per BufferedReader die offene XML-Datei einzulesen bestimmt welche Datei
	 * vorliegt und parst anschließend selbst den Content.
	 * @param reader zum Einlesen der Datei
	 * @param conf hier kann die Zusatzfunktionalität ("intWerte") einfach eingestellt werden
	 * @return Das gelesene Objekt
	 */
	public static XMLsaveable loadXML(BufferedReader reader, XMLconfig conf)
	{
		try{	
			DOMParser parser = new DOMParser();
			Element root = null;
			XMLfile xmlfile = null;
			
			try{
				//Für das XML-Objekt hiermit wird verhindert dass Zeilenumbrüche und Spaces als 
				//Separates Element angesehen werden
				parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace",false);
				
				//Externe Entities und DTDs werden nicht geladen
				parser.setFeature("http://xml.org/sax/features/external-general-entities",false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
				
				//Einlesen Datei in Vectorstruktur damit es einfacher wird das File abzuändern
				Vector<String> inhalt = new Vector<String>();
				// readLine strips the line terminators; they are added back as \n when the lines
				// are joined.
				for(String line ; (line = reader.readLine()) != null; inhalt.add(line));
				
				//erst mal bestimmen welche Root-Elementstring vorliegt, also meist der String vom ersten
				//XML-Element
				String rootElementString = getRootElementString(inhalt);
				
				//Herausfinden welche XML-Dateiart jetzt vorliegt
				for(XMLfile format : XMLformats)
				{
					// Only the first accepting format is kept; later formats are still asked but
					// ignored.
					if (xmlfile==null && format.checkRootElementName(rootElementString))xmlfile = format;;
				}
				
				//Falls ein Datienformat entdeckt wurde
				if(xmlfile != null){
					//Hiermit sind alle nötigen Formatanpassungen vorzunehmen
					xmlfile.readContentPrepare(inhalt);
					
					//Konvertieren in einen String
					//Erstellt eine StringBuffer und hängt dort alle anderen darin auf	
					StringBuffer inhaltAsString = new StringBuffer();
					// The joined text is encoded and decoded below as UTF-8.
					for(String s : inhalt)
					{		
						inhaltAsString.append(s+"\n");
					}
					
					//XML-Inhalt wird durch den Parser gejagt, und
					//anschließend vom Dom-Parser zurückgegeben
					parser.parse(new InputSource
							(
									new BufferedReader
									(
											new InputStreamReader
											(
													new ByteArrayInputStream(inhaltAsString.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8
											)
									)
							)
					);
					Document d = parser.getDocument();
					root = d.getDocumentElement();
				}
			}
			catch(SAXException e)
			{
				// The reader is also closed on parser errors before the error is rethrown
				// unchecked.
				reader.close();
				throw new RuntimeException("Ein XML-Parser-Fehler ist aufgetreten: "+e);
			}
			reader.close();

			// If no format accepted the root, no parse took place, so both cases are reported as
			// an invalid format.
			if(root == null || xmlfile == null) throw new RuntimeException("Die Datei hat ein ung\u00fcltiges Format!");
			// conf is passed on so the format can store header values such as the version.
			return xmlfile.parseXMLnode(root, conf);
			

		}catch(IOException e){}
		finally
		{
			try{ reader.close(); }catch(IOException e){}
		}
		throw new RuntimeException("Datei kann nicht gelesen werden!");
	}
}
