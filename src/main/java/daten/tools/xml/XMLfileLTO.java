package daten.tools.xml;

import daten.database.Activity;
import daten.database.BeurteilungsConfig;
import daten.database.Category;
import daten.database.KlassenBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.tools.Cmd;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML-File von LeTTo
 *
 */
public class XMLfileLTO extends XMLfile
{
	/**
	 * Same code that FILEVERSION maps to LETTO_XML_V1.
	 */
	public static final String LETTO_XML_V1="101";
	
	/**
	 * Accepts only a root named letto that is followed by whitespace, i.e. one carrying
	 * attributes.
	 */
	public boolean checkRootElementName(String rootNodeName)
	{
		String name = getElementName(rootNodeName);
		if ("letto".equals(name)) return true;
		return false;
	}
	
	
	public void readContentPrepare(Vector<String> inhalt)
	{
		
	}
	
	
	public XMLsaveable parseXMLnode(Element element,XMLconfig conf)
	{
		// The mode and databaseinfo attributes are copied into conf before any content is built,
		// so the constructors below can read them.
		if(element.getNodeName().equals("letto") && element.getNodeType() == Node.ELEMENT_NODE )
		{
			NamedNodeMap  attr_quiz = element.getAttributes();
			for(int k=0; k< attr_quiz.getLength(); k++)
			{
				// der Modus
				if ( attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE && attr_quiz.item(k).getNodeName().equals("mode") )
				{
					String mode = attr_quiz.item(k).getNodeValue();
					conf.set("version", mode);
				}
				if ( attr_quiz.item(k).getNodeType() == Node.ATTRIBUTE_NODE && attr_quiz.item(k).getNodeName().equals("databaseinfo") )
				{
					conf.set("databaseinfo", attr_quiz.item(k).getNodeValue());
				}
			}
			
			NodeList children = element.getChildNodes();
			// Only the first recognised child element is returned; unknown elements are skipped
			// and later children are ignored. With no recognised child the result is null.
			for ( int i = 0 ; i < children.getLength() ; i++ ) 
			{	
				Node node = children.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					String nodeName = node.getNodeName();
					switch (nodeName)
			    	{
			    		// category and test are both read as Category.
			    		case "category":
			    		case "test": 
			    		   return new Category(null,node,conf);
			    		case "question": 
			    		    return new Question(null,node);
			    		case "klassenbeurteilung":
			    			return new KlassenBeurteilung(null,node,conf);
			    		case "Activity": 
			    			return new Activity(null,node,conf);
			    		case "lehrerklasse": 
			    			return new LehrerKlasse(node,conf);
			    		case "BeurteilungsConfig":
			    			return new BeurteilungsConfig(node,conf);
			    		}
			        
				}
		    }
			return null;
		}
		else throw new RuntimeException ("XML kann nicht geparst werden!");
	}
	
	/**
	 * Speichert ein gegebenes Loadable-Objekt im Xml-Format
	 * @return wurde erfolgreich gespeicher
	 */
	public static boolean save(XMLsaveable object, String DateiName, String info, XMLconfig conf)
	{
		//Dateiinhalt (Zeilen) wird hier im Vector eingelesen
		XMLfileLTO format = new XMLfileLTO();
		// Overwrites version, databaseinfo and XMLMODE in the caller's conf, and always writes
		// version 101.
		conf.set("version", LETTO_XML_V1);
		conf.set("databaseinfo", info);
		conf.set("XMLMODE", "letto");
		Vector<String> xml = new Vector<String>();
		try
		{
			// Each entry carries its own line break.
			xml.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			// Any exception while the lines are being built gives false, and no file is written.
			format.toXML(object, xml, 0, conf);
		}catch(Exception e)
		{
			// Leselesfehler, Ausnahmen NullPointedException oder sowas
			return false;
		}
		
		//Datei zurückschreiben
		return Cmd.writefile(xml,DateiName);
	}
	
	/**
	 * Erstellt aus einem Objekt einen Vector von XML-Dateizeilen
	 * @param object Objekt wo saveAble implements, welches gespeichert werden soll
	 * @param xml Dateizeilen
	 * @param tabs Mit wievielen Tabs muss das Objekt beginnen
	 * @param conf Hier werden vom Dom-Parser ermittelte Informationen zur Verfügung gestellt
	 */
	public void toXML(XMLsaveable object,Vector<String> xml,int tabs,XMLconfig conf){
		// An empty or unset version falls back to 101, and that value is written back into conf.
		if (conf.getString("version").length() < 1) conf.set("version", LETTO_XML_V1);
		xml.add("<letto mode=\""+conf.getString("version")+"\" databaseinfo=\""+XMLnode.escapeAttribute(conf.getString("databaseinfo"))+"\">\n");
		// Content is indented one level deeper than the root tag.
		object.toXML(xml, tabs+1, conf);
		xml.add("</letto>\n");
	}
	
	
}
