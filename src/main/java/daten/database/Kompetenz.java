/*
 * Maps a named competency, scoped to one Abteilung and one SchulTyp, to the kompetenz table,
 * together with its links to categories, teaching content, sub-questions, assessments and excluded
 * Dorreza entries. Static finders wrap the named queries and turn "no row" and "several rows"
 * alike into null. Equality uses the database id once both sides have one, and otherwise the text,
 * Abteilung and SchulTyp. The XML constructor and toXML round-trip only the id, the text and the
 * two knowledge fields. Abteilung, SchulTyp and every list are left out of that XML.
 */
package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The unique constraint lets the same competency text appear once for each Abteilung and SchulTyp
 * pair, so the same text may exist in several rows. That is why find by text alone can hit more
 * than one row.
 */
@Entity
@Table(name = "kompetenz", 
	uniqueConstraints = {
		@UniqueConstraint(columnNames = {"kompetenz", "idAbteilung", "idSchultyp"})
	}
)
@NamedQueries({@NamedQuery(name = "Kompetenz.findKompetenz", query = "SELECT k FROM Kompetenz k where k.kompetenz like :kompetenz"),
		@NamedQuery(name = "Kompetenz.findID", query = "SELECT k FROM Kompetenz k where k.id = :id"),
		@NamedQuery(name = "Kompetenz.findAll", query = "SELECT k FROM Kompetenz k")
})
public class Kompetenz implements Serializable, Selectable, XMLsaveable {
	public static final String XMLTAG = "kompetenz";

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	@Column(length = 200)
	private String kompetenz;
	// Inverse side of the Category.kompetenzen mapping. Changes here are only written through
	// Category, though persisting this entity also persists new categories in the list.
	@ManyToMany(mappedBy = "kompetenzen", cascade = CascadeType.PERSIST)
	private List<Category> kompetenzCategories;
	@Lob
	private String basiswissen;
	@Lob
	private String erweiterungswissen;
	@ManyToOne
	@JoinColumn(name = "idAbteilung", nullable = false)
	private Abteilung abteilung;
	@ManyToOne
	@JoinColumn(name = "idSchultyp", nullable = false)
	private SchulTyp schultyp;

	@ManyToMany(mappedBy = "kompetenzen")
	private List<Lehrinhalt> lehrinhalte;

	@OneToMany(mappedBy = "kompetenz")
	public List<KompetenzSubquestion> subQuestionsLink;

	// No mappedBy, so this entity owns the join table for the Dorreza link.
	@ManyToMany()
	public List<Dorreza> notUsedInDorreza;

	@OneToMany(mappedBy = "kompetenz")
	public List<KompetenzBeurteilung> beurteilungsLink;

	@OneToMany(mappedBy = "selKompetenz")
	public List<KlassenBeurteilung> klassenBeurteilungen;

	// Every list starts empty and both knowledge texts start as "". Getters on a new instance
	// therefore return empty values rather than null.
	public Kompetenz() {
		this.kompetenzCategories = new ArrayList<Category>();
		this.basiswissen = "";
		this.erweiterungswissen = "";
		this.lehrinhalte = new ArrayList<>();
		this.subQuestionsLink = new ArrayList<>();
		this.beurteilungsLink = new ArrayList<>();
		this.klassenBeurteilungen = new ArrayList<>();
		this.notUsedInDorreza = new ArrayList<>();
	}

	public Kompetenz(String kompetenz, Abteilung a, SchulTyp typ) {
		this();
		this.kompetenz = kompetenz;
		this.abteilung = a;
		this.schultyp = typ;
	}

	// The argument is used as a LIKE pattern, so "%" and "_" act as wildcards. Null means no match
	// or more than one match, and the caller cannot tell which. For example "Lesen%" matching two
	// rows yields null.
	public static Kompetenz find(String kompetenz, EntityManager em) {

		Kompetenz k = null;
		try {
			k = (Kompetenz) em.createNamedQuery("Kompetenz.findKompetenz").setParameter("kompetenz", kompetenz).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
		}
		return k;
	}

	public static Kompetenz findID(long kompetenz, EntityManager em) {

		Kompetenz k = null;
		try {
			// The long argument is narrowed to int, so values outside the int range wrap around,
			// e.g. 4294967297 becomes 1.
			k = (Kompetenz) em.createNamedQuery("Kompetenz.findID").setParameter("id", (int) kompetenz).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
		}
		return k;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Kompetenz k = (Kompetenz) obj;
		// An id of 0 is the int default before the provider assigns one. If either side is still
		// 0, identity falls back to the key fields, so a new object can equal a stored one with
		// the same text, Abteilung and SchulTyp.
		if (k.id != 0 && id != 0) {
			return (k.getId() == id);
		}
		return compare(k);
	}

	@Override
	public int hashCode() {
		// equals may match by id or by the key fields, so only a class-wide value stays consistent.
		return getClass().hashCode();
	}

	// Reads kompetenz, abteilung and schultyp of both objects, so a null in either object's fields
	// throws NullPointerException. Objects built from XML carry no Abteilung or SchulTyp.
	public boolean compare(Kompetenz k) {
		return k.kompetenz.equals(kompetenz) && k.abteilung.equals(abteilung) && k.schultyp.equals(schultyp);
	}

	// Linear search returning the first category whose name equals the argument, or null if none
	// does. A null list throws.
	public static Category findCatByName(List<Category> cat, String name) {
		Category ret = null;
		for (Category c : cat) {
			if (c.getName().equals(name)) {
				ret = c;
				break;
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return getKompetenz();
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKompetenz() {
		return kompetenz;
	}

	public void setKompetenz(String kompetenz) {
		this.kompetenz = kompetenz;
	}

	public List<Category> getKompetenzCategories() {
		return kompetenzCategories;
	}

	public void setKompetenzCategories(List<Category> kompetenzCategories) {
		this.kompetenzCategories = kompetenzCategories;
	}

	public List<KompetenzSubquestion> getSubQuestionsLink() {
		return subQuestionsLink;
	}

	public void setSubQuestionsLink(List<KompetenzSubquestion> subQuestionsLink) {
		this.subQuestionsLink = subQuestionsLink;
	}

	public List<Lehrinhalt> getLehrinhalte() {
		return lehrinhalte;
	}

	public void setLehrinhalte(List<Lehrinhalt> lehrinhalte) {
		this.lehrinhalte = lehrinhalte;
	}

	public List<KompetenzBeurteilung> getBeurteilungsLink() {
		return beurteilungsLink;
	}

	public void setBeurteilungsLink(List<KompetenzBeurteilung> beurteilungsLink) {
		this.beurteilungsLink = beurteilungsLink;
	}

	public String getBasiswissen() {
		return basiswissen;
	}

	public void setBasiswissen(String basiswissen) {
		this.basiswissen = basiswissen;
	}

	public String getErweiterungswissen() {
		return erweiterungswissen;
	}

	public void setErweiterungswissen(String erweiterungswissen) {
		this.erweiterungswissen = erweiterungswissen;
	}

	public Abteilung getAbteilung() {
		return abteilung;
	}

	public void setAbteilung(Abteilung abteilung) {
		this.abteilung = abteilung;
	}

	public SchulTyp getSchultyp() {
		return schultyp;
	}

	public void setSchultyp(SchulTyp schultyp) {
		this.schultyp = schultyp;
	}

	public List<KlassenBeurteilung> getKlassenBeurteilungen() {
		return klassenBeurteilungen;
	}

	public void setKlassenBeurteilungen(List<KlassenBeurteilung> klassenBeurteilungen) {
		this.klassenBeurteilungen = klassenBeurteilungen;
	}

	@Override
	public String getText() {
		return null;
	}

	public List<Dorreza> getNotUsedInDorreza() {
		return notUsedInDorreza;
	}

	public void setNotUsedInDorreza(List<Dorreza> notUsedInDorreza) {
		this.notUsedInDorreza = notUsedInDorreza;
	}

	// Fills fields from the child elements of n. Elements with other names and non-element nodes
	// are skipped. A repeated element overwrites the earlier value.
	public Kompetenz(Node n, XMLconfig conf) {
		this();
		Node node;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) {
					this.id = XMLnode.getIntNode(node);
				}
				// The nested element with the same tag name as the entity itself holds the
				// competency text.
				if (node.getNodeName().equals(Kompetenz.XMLTAG)) {
					this.kompetenz = XMLnode.getStringNode(node);
				}
				if (node.getNodeName().equals("basiswissen")) {
					this.basiswissen = XMLnode.getStringNode(node);
				}
				if (node.getNodeName().equals("erweiterungswissen")) {
					this.erweiterungswissen = XMLnode.getStringNode(node);
				}
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// Child elements are written in the same names that the XML constructor reads, so the
		// output can be read back. Output uses tabs+1 indentation inside the tabs-indented
		// wrapper.
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">" + "\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		xml.add(XMLnode.XMLString(tabs + 1, Kompetenz.XMLTAG, this.kompetenz));
		xml.add(XMLnode.XMLString(tabs + 1, "basiswissen", this.basiswissen));
		xml.add(XMLnode.XMLString(tabs + 1, "erweiterungswissen", this.erweiterungswissen));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">" + "\n");
	}

}
