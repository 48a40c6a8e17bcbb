/*
 * Holds one assessment of a LehrerKlasse both as a JPA entity and as XML. The XML constructor
 * reads the child elements that toXML writes, and the class comes from the parent argument, not
 * from the XML. Assessments can nest through parent and subKlassenBeurteilungen, and the students'
 * Beurteilung rows point back through beurteilungen. Once the database id is positive it decides
 * identity, and equals and hashCode both follow it. The kind is set as a pair, the global kind
 * plus its label, through setBeurteilungsart.
 */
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Assessment given to a whole class (LehrerKlasse); the single Beurteilungen of the students
 * refer to it and take its kind and weight.
 */
@Entity
@Table(name = "klassenBeurteilung")
@NamedQueries({
	// Looks up one assessment by its primary key, bound to the parameter id.
	@NamedQuery(name = "KlassenBeurteilung.findId", query = "SELECT k FROM KlassenBeurteilung k where k.id = :id") })
public class KlassenBeurteilung implements Serializable, XMLsaveable {

	public static final String XMLTAG = "klassenbeurteilung";

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// Owning class; the XML constructor takes it from its parent argument and never reads it from
	// the XML.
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

	// Starts at 1, so an assessment that is made new, or read from XML without a gewicht element,
	// counts once.
	private double gewicht = 1;

	public KlassenBeurteilung() {
	}

	// Reads id, kind, label, weight and competence; the class is the given parent.
	public KlassenBeurteilung(LehrerKlasse parent, Node n, XMLconfig conf) {
		this.lehrerKlasse = parent;
		NodeList c = n.getChildNodes();
		// Only element children are looked at, so whitespace text between tags is skipped. Unknown
		// names are ignored, and a repeated name overwrites the earlier value. The id read here
		// replaces the generated one.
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
				if (node.getNodeName().equals("name"))
					this.name = XMLnode.getCDataNode(node);
				if (node.getNodeName().equals("abk"))
					this.abk = XMLnode.getCDataNode(node);
				if (node.getNodeName().equals(Kompetenz.XMLTAG))
					this.selKompetenz = new Kompetenz(node, conf);
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// Writes id, kind, label, weight, name, abk and competence in that order, and leaves out a
		// null kind or competence. Date, task text, level, other teacher, nesting, activity and
		// the student assessments are not written, so reading this XML back gives them their
		// defaults.
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		if (beurteilungsartGlobal != null)
			beurteilungsartGlobal.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.XMLCData(tabs + 1, "bezeichnerBeurteilungsart", this.bezeichnerBeurteilungsart));
		xml.add(XMLnode.XMLDouble(tabs + 1, "gewicht", this.gewicht));
		xml.add(XMLnode.XMLCData(tabs + 1, "name", this.name));
		xml.add(XMLnode.XMLCData(tabs + 1, "abk", this.abk));
		if (selKompetenz != null)
			selKompetenz.toXML(xml, tabs + 1, conf);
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

	private String name;

	// Abkürzung für die Spaltenüberschrift
	private String abk;

	// Defaults to the moment the object is built.
	@Temporal(TemporalType.TIMESTAMP)
	private Date datum = new Date();

	@Lob
	private String aufgabenstellung;

	// Stored as the enum's ordinal, so reordering Level changes what stored rows mean; new objects
	// start at Grundlagen.
	@Enumerated(EnumType.ORDINAL)
	private Level selectedLevel = Level.Grundlagen;

	@ManyToOne
	@JoinColumn(name = "idFremdLehrer")
	private User fremdLehrer;

	@ManyToOne
	@JoinColumn(name = "idParent")
	private KlassenBeurteilung parent;

	// Cascade and orphanRemoval make this list own the sub-assessments: one dropped from it is
	// deleted when the change is stored, and @OrderColumn keeps its position. The mapping side is
	// parent, so a sub needs setParent as well as being added here.
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn
	private List<KlassenBeurteilung> subKlassenBeurteilungen = new ArrayList<>();

	// Inverse side without cascade: the Beurteilung rows hold the link and are stored on their
	// own.
	@OneToMany(mappedBy = "klassenBeurteilung")
	private List<Beurteilung> beurteilungen = new ArrayList<>();

	// Online-Test dieser Beurteilung
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "idActivity")
	@CascadeOnDelete
	private Activity activity;

	// Noten, die beim Speichern der Reihe nach an die Schüler vergeben werden (nur im Dialog)
	@Transient
	private String importNoten = "";

	// Gleichheit über die id, sofern beide gesetzt sind (wie bei Beurteilung), damit eine neu
	// geladene Beurteilung ihre Spalte im Katalog findet
	@Override
	public boolean equals(Object obj) {
		// Example: two unsaved objects that both have id 0 are equal only if they are the same
		// instance, while two loaded copies with id 7 are equal.
		if (obj == this)
			return true;
		if (!(obj instanceof KlassenBeurteilung))
			return false;
		KlassenBeurteilung kb = (KlassenBeurteilung) obj;
		return id > 0 && kb.id == id;
	}

	@Override
	public int hashCode() {
		// Follows equals: the id for saved objects and the identity hash for unsaved ones.
		return id > 0 ? Integer.hashCode(id) : System.identityHashCode(this);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbk() {
		return abk;
	}

	public void setAbk(String abk) {
		this.abk = abk;
	}

	public Date getDatum() {
		return datum;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}

	public String getAufgabenstellung() {
		return aufgabenstellung;
	}

	public void setAufgabenstellung(String aufgabenstellung) {
		this.aufgabenstellung = aufgabenstellung;
	}

	public LehrerKlasse getLehrerKlasse() {
		return lehrerKlasse;
	}

	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
		this.lehrerKlasse = lehrerKlasse;
	}

	public void setGewicht(double gewicht) {
		this.gewicht = gewicht;
	}

	public void setBeurteilungsartGlobal(BeurteilungsartGlobal beurteilungsartGlobal) {
		this.beurteilungsartGlobal = beurteilungsartGlobal;
	}

	// Ohne gewählte Art bleibt die bisherige
	public void setBeurteilungsart(Beurteilungsart ba) {
		if (ba == null)
			return;
		// Takes the global kind and the label from the chosen Beurteilungsart together, so the two
		// stay matched.
		this.beurteilungsartGlobal = ba.getBeurteilungsart();
		this.bezeichnerBeurteilungsart = ba.getBezeichnung();
	}

	public void setBezeichnerBeurteilungsart(String bezeichnerBeurteilungsart) {
		this.bezeichnerBeurteilungsart = bezeichnerBeurteilungsart;
	}

	public Kompetenz getSelKompetenz() {
		return selKompetenz;
	}

	public void setSelKompetenz(Kompetenz selKompetenz) {
		this.selKompetenz = selKompetenz;
	}

	public Level getSelectedLevel() {
		return selectedLevel;
	}

	public void setSelectedLevel(Level selectedLevel) {
		this.selectedLevel = selectedLevel;
	}

	public User getFremdLehrer() {
		return fremdLehrer;
	}

	// Wie bei Beurteilung: nur ein anderer Lehrer als der der Klasse wird eingetragen
	public void setFremdLehrer(User fremdLehrer, LehrerKlasse lk) {
		if (lk == null)
			return;
		// Example: if the given teacher is the class's own user, the field is cleared to null; any
		// other user is stored. With no class, nothing changes.
		this.fremdLehrer = lk.getUser().equals(fremdLehrer) ? null : fremdLehrer;
	}

	public KlassenBeurteilung getParent() {
		return parent;
	}

	public void setParent(KlassenBeurteilung parent) {
		this.parent = parent;
	}

	public List<KlassenBeurteilung> getSubKlassenBeurteilungen() {
		// Returns the live list, so changes made through it are what the cascade persists.
		return subKlassenBeurteilungen;
	}

	public List<Beurteilung> getBeurteilungen() {
		return beurteilungen;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getImportNoten() {
		return importNoten;
	}

	public void setImportNoten(String importNoten) {
		this.importNoten = importNoten;
	}
}
