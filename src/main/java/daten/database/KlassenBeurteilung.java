package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Assessment given to a whole class (LehrerKlasse); the single Beurteilungen of the students
 * refer to it and take its kind and weight.
 */
@Entity
@Table(name = "klassenBeurteilung")
public class KlassenBeurteilung implements Serializable, XMLsaveable {

	public static final String XMLTAG = "klassenbeurteilung";

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	@ManyToOne
	@JoinColumn(name = "idBeurteilungart")
	private BeurteilungsartGlobal beurteilungsartGlobal;

	private String bezeichnerBeurteilungsart;

	@ManyToOne
	@JoinColumn(name = "idSelKompetenz")
	private Kompetenz selKompetenz;

	private double gewicht = 1;

	public KlassenBeurteilung() {
	}

	// Reads id, kind, label and weight; the class is the given parent.
	public KlassenBeurteilung(LehrerKlasse parent, Node n, XMLconfig conf) {
		this.lehrerKlasse = parent;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id"))
					this.id = XMLnode.getIntNode(node);
				if (node.getNodeName().equals(BeurteilungsartGlobal.XMLTAG))
					this.beurteilungsartGlobal = new BeurteilungsartGlobal(node, conf);
				if (node.getNodeName().equals("bezeichnerBeurteilungsart"))
					this.bezeichnerBeurteilungsart = XMLnode.getCDataNode(node);
				if (node.getNodeName().equals("gewicht"))
					this.gewicht = XMLnode.getDoubleNode(node);
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		if (beurteilungsartGlobal != null)
			beurteilungsartGlobal.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.XMLCData(tabs + 1, "bezeichnerBeurteilungsart", this.bezeichnerBeurteilungsart));
		xml.add(XMLnode.XMLDouble(tabs + 1, "gewicht", this.gewicht));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	public double getGewicht() {
		return gewicht;
	}

	public BeurteilungsartGlobal getBeurteilungsartGlobal() {
		return beurteilungsartGlobal;
	}

	public String getBezeichnerBeurteilungsart() {
		return bezeichnerBeurteilungsart;
	}
}
