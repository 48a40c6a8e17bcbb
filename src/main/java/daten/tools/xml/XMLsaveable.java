package daten.tools.xml;

import java.util.Vector;

/**
 * Category is one implementation; parseXMLnode returns it as this type.
 */
public interface XMLsaveable {
	/**
	 * Erzeugt die Zeilen fuer das XML Dokument
	 * @param xml Zur bearbeitenden XML fuege hinzu
	 * @param tabs Anzahl der Tabs zu Beginn
	 */
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf);
	
}
