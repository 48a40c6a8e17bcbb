package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Online test of an activity: its question groups, the kind of assessment (mode) and the
 * Beurteilungsart that turns percentages into grades.
 */
@Entity
@Table(name = "test")
@NamedQueries({
	@NamedQuery(name = "Test.findAll", query = "SELECT t FROM Test t") })
public class Test implements Serializable, XMLsaveable, TestTreeObject {

	public static final String XMLTAG = "Test";

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@OneToOne(mappedBy = "test")
	private Activity activity;

	@OneToMany(mappedBy = "test", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn
	private List<TestGruppe> testGruppe = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "idGruppierung")
	private Gruppierung gruppierung;

	@ManyToOne
	@JoinColumn(name = "idMode")
	private BeurteilungsartGlobal mode;

	// Old numeric test kind, replaced by mode.
	private int modus;

	@ManyToOne
	@JoinColumn(name = "idBeurteilungsart")
	private Beurteilungsart beurteilungsart;

	@Temporal(TemporalType.TIMESTAMP)
	private Date testDatum;

	private double gewichtung = 1;

	private int erlaubteVersuche;

	private boolean fixReihenfolge;

	private boolean abzugBeiMehrfachantwort;

	public Test() {
	}

	// Grade symbol for a percentage; throws when no Beurteilungsart is set.
	public String getNote(double prozent) {
		return beurteilungsart.getSymbol(prozent);
	}

	// Plain grade of the Beurteilungsart, without intermediate grades.
	public String getNoteZiffer(double prozent) {
		return beurteilungsart.getBewertung(prozent).getSymbol();
	}

	@Override
	public String getPath(User u) {
		return activity == null ? "" : activity.getPath(u);
	}

	@Override
	public String getName() {
		return activity == null ? "" : activity.getName();
	}

	// Reads the settings and question groups; the activity is the given parent.
	public Test(Activity parent, Node n, XMLconfig conf) {
		this.activity = parent;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id"))
					this.id = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("testDatum"))
					this.testDatum = XMLnode.getDateNode(node);
				if (node.getNodeName().equals("gewichtung"))
					this.gewichtung = XMLnode.getDoubleNode(node);
				if (node.getNodeName().equals("erlaubteVersuche"))
					this.erlaubteVersuche = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("fixReihenfolge"))
					this.fixReihenfolge = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("abzugBeiMehrfachantwort"))
					this.abzugBeiMehrfachantwort = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("modus"))
					this.modus = XMLnode.getIntNode(node);
				if (node.getNodeName().equals(BeurteilungsartGlobal.XMLTAG))
					this.mode = new BeurteilungsartGlobal(node, conf);
				if (node.getNodeName().equals(TestGruppe.XMLTAG))
					this.testGruppe.add(new TestGruppe(this, node, conf));
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		if (testDatum != null)
			xml.add(XMLnode.XMLDate(tabs + 1, "testDatum", this.testDatum));
		xml.add(XMLnode.XMLDouble(tabs + 1, "gewichtung", this.gewichtung));
		xml.add(XMLnode.XMLInt(tabs + 1, "erlaubteVersuche", this.erlaubteVersuche));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "fixReihenfolge", this.fixReihenfolge));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "abzugBeiMehrfachantwort", this.abzugBeiMehrfachantwort));
		xml.add(XMLnode.XMLInt(tabs + 1, "modus", this.modus));
		if (mode != null)
			mode.toXML(xml, tabs + 1, conf);
		for (TestGruppe g : testGruppe)
			g.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	@Override
	public int getId() {
		return id;
	}

	public Activity getActivity() {
		return activity;
	}

	public List<TestGruppe> getTestGruppe() {
		return testGruppe;
	}

	public Gruppierung getGruppierung() {
		return gruppierung;
	}

	public BeurteilungsartGlobal getMode() {
		return mode;
	}

	public void setMode(BeurteilungsartGlobal mode) {
		this.mode = mode;
	}

	public int getModus() {
		return modus;
	}

	public Date getTestDatum() {
		return testDatum;
	}

	public double getGewichtung() {
		return gewichtung;
	}

	public int getErlaubteVersuche() {
		return erlaubteVersuche;
	}

	public boolean isFixReihenfolge() {
		return fixReihenfolge;
	}

	public boolean isAbzugBeiMehrfachantwort() {
		return abzugBeiMehrfachantwort;
	}
}
