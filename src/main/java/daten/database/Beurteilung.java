/*
 * Persisted grading record: it holds a grade string, an optional percentage and a weight, and
 * links to a user, a teacher-class pair, an optional class-level record, competence links, an
 * activity and an art definition. Records form a tree through parent and child links. recalc turns
 * the children's percentages into this record's percentage, grade and input text.
 * setMissingBewertung checks the children required by the configured art and sets transient flags.
 * The XML constructor and toXML carry only the id, the art, its label and dateOK.
 */
package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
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
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The persistent class for the beurteilung database table.
 * 
 */
@Entity
@Table(name = "`beurteilung`")
@NamedQueries({ @NamedQuery(name = "Beurteilung.findAll", query = "SELECT b FROM Beurteilung b"),
		@NamedQuery(name = "Beurteilung.findId", query = "SELECT b FROM Beurteilung b where b.id = :id") })
public class Beurteilung implements Serializable, InterfaceBeurteilung, XMLsaveable {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return id + " - " + beurteilungsartGlobal.getName() + " - " + note + " - " + prozent + " (Beurteilung)";
	}

	// Achtung! Gleichheit ist über die ID definiert, sofern beide IDs gesetzt sind
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Beurteilung b = (Beurteilung) obj;
		if (b.id > 0 && this.id > 0) {
			// Two different instances that both have id 5 are equal, while id 0 against id 5 falls
			// through to identity, so unsaved records are only ever equal to themselves.
			return b.getId() == this.id;
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: persisted records hash by id, and unsaved ones use the identity
		// hash.
		return id > 0 ? Objects.hash(id) : super.hashCode();
	}

	@Override
	public double getGewichtungBeurteilungsart(BeurteilungsConfig conf) {
		// The weight comes from the art the config resolves for this record, and defaults to 1
		// when the config has none.
		Beurteilungsart ba = conf.getBeurteilungsart(this);
		if (ba == null) {
			return 1;
		}

		return ba.getGewichtung();
	}

	@Override
	public double getGewichtung() {
		// This weight comes from the linked class-level record, not from the gewicht field that
		// recalc uses, and is 1 when no class-level record is linked.
		return klassenBeurteilung != null ? klassenBeurteilung.getGewicht() : 1;
	}

	@Override
	public String getNoteZiffer() {
		return note;
	}

	@Override
	public String getName() {
		return getBeurteilungsartGlobal().getName();
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date datum;

	@Lob
	private String fragetext;

	private String note;

	@ManyToOne
	@JoinColumn(name = "idFremdLehrer")
	private User fremdLehrer = null;

	// Weight this record carries when its parent's recalc averages the children.
	private double gewicht;

	// A null value means no percentage, and recalc then skips this record as a child.
	private Double prozent;

	// recalc overwrites this with the formatted percentage whenever it computes one.
	private String input = "";

	// Not persisted; only setMissingBewertung sets it to true, and only the setter resets it.
	@Transient
	private boolean fehlendeUnterbeurteilung = false;

	// Not persisted; set when a required child's grade starts with "*", and never reset here.
	@Transient
	private boolean forced = false;

	@ManyToOne
	@JoinColumn(name = "idKlassenBeurteilung")
	private KlassenBeurteilung klassenBeurteilung;

	@ManyToOne
	@JoinColumn(name = "idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	@OneToMany(mappedBy = "beurteilung", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	public List<KompetenzBeurteilung> kompetenzenLink = new ArrayList<KompetenzBeurteilung>();

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "idActivity")
	@CascadeOnDelete
	private Activity activity;

	@ManyToOne
	@JoinColumn(name = "idBeurteilungart")
	private BeurteilungsartGlobal beurteilungsartGlobal;

	// Set together with the art by the setBeurt variants and setBeurteilungsart, and cleared to ""
	// by setBeurteilungsartGlobal.
	private String bezeichnerBeurteilungsart;

	// Children owned through their parent field; with cascade and orphan removal, dropping a child
	// from this list deletes it.
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<Beurteilung> subBeurteilungen = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "idSubBeurteilung")
	private Beurteilung parent;

	// Transient, so the database never stores it, but toXML writes it and the XML constructor
	// reads it back.
	@Transient
	private boolean dateOK;

	private boolean testAllowed = false;

	// Weighted mean of the children: A at 80% with weight 2 and B at 50% with weight 1 give sum
	// 210 and anz 3, so prozent is 70. Children whose grade is null, empty or starts with "*", or
	// whose percentage is null, are skipped.
	public void recalc(BeurteilungsConfig conf) {
		double sum = 0;
		double anz = 0;

		for (Beurteilung sub : getSubBeurteilungen()) {
			if (sub.note != null && !sub.note.startsWith("*") && !sub.note.isEmpty() && sub.prozent != null) {
				anz += sub.gewicht;
				sum += sub.prozent * sub.gewicht;
			}
		}

		// When no counted weight is above zero, all three fields keep their old values.
		if (anz > 0) {
			this.prozent = sum / anz;
			Beurteilungsart ba = conf.getBeurteilungsart(this);
			this.note = ba.getSymbol(prozent);
			// Uses the default locale, so 70 becomes "70.0%" or "70,0%".
			this.input = String.format("%2.1f", prozent) + "%";
		}
	}

	// Returns null when no row or several rows match, so callers must check for null.
	public static Beurteilung find(int id, EntityManager em) {
		Beurteilung b = null;
		try {
			b = (Beurteilung) em.createNamedQuery("Beurteilung.findId").setParameter("id", id).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
		}
		return b;
	}

	@Override
	public Beurteilung clone() {
		Beurteilung clone = new Beurteilung();
		clone.beurteilungsartGlobal = this.beurteilungsartGlobal;
		clone.datum = this.datum;
		clone.fragetext = this.fragetext;
		clone.gewicht = this.gewicht;

		clone.lehrerKlasse = this.lehrerKlasse;

		clone.note = this.note;
		clone.user = this.user;
		clone.prozent = this.prozent;

		clone.fremdLehrer = this.fremdLehrer;

		// Each competence link becomes a new object filled by KompetenzBeurteilung.copy, so the
		// clone shares no link instances with the source.
		for (KompetenzBeurteilung l : this.kompetenzenLink) {
			KompetenzBeurteilung linkNew = new KompetenzBeurteilung();
			KompetenzBeurteilung.copy(l, linkNew);
			clone.kompetenzenLink.add(linkNew);
		}

		return clone;
	}

	// The art's subBeurteilungen text is split at commas, and entry i pairs with child i. An entry
	// that begins or ends with "!" is required. For "Oral, !Written" only child 1 is checked. The
	// first required child that fails stops the scan.
	public void setMissingBewertung(BeurteilungsConfig beurtConf) {
		if (this.getSubBeurteilungen().size() > 0) {
			Beurteilungsart ba = beurtConf.getBeurteilungsart(this);

			if (ba.getSubBeurteilungen() != null && !ba.getSubBeurteilungen().isEmpty()) {
				String subBew[] = ba.getSubBeurteilungen().split(",");
				int i = 0;
				for (String bew : subBew) {

					if (bew.trim().startsWith("!") || bew.trim().endsWith("!")) {
						// A required entry with no matching child at that index is passed over
						// without setting a flag.
						if (subBeurteilungen.size() > i) {
							if (subBeurteilungen.get(i).getNote() == null) {
								setFehlendeUnterbeurteilung(true);
								break;
							} else if (subBeurteilungen.get(i).getNote().startsWith("*")) {
								forced = true;
								break;
							} else if (subBeurteilungen.get(i).getProzent() == null
									|| subBeurteilungen.get(i).getProzent() < 50) {
								setFehlendeUnterbeurteilung(true);
								break;
							}
						}
					}
					i++;
				}

			}
		}

	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Beurteilung() {
		this.datum = new Date();
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public Date getDatum() {
		return this.datum;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}

	public double getGewicht() {
		return this.gewicht;
	}

	public void setGewicht(double gewicht) {
		this.gewicht = gewicht;
	}

	public List<KompetenzBeurteilung> getKompetenzenLink() {
		return this.kompetenzenLink;
	}

	public void setKompetenzenLink(List<KompetenzBeurteilung> kompetenzenLink) {
		this.kompetenzenLink = kompetenzenLink;
	}

	// Climbs the parent chain until some record has its own teacher-class link, and returns null
	// when none has one.
	public LehrerKlasse getLehrerKlasse() {
		if (this.lehrerKlasse != null) {
			return this.lehrerKlasse;
		}

		if (parent != null) {
			return parent.getLehrerKlasse();
		}

		return null;
	}

	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
		this.lehrerKlasse = lehrerKlasse;
	}

	@Override
	public String getNote() {
		return this.note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public Double getProzent() {
		return prozent;
	}

	public void setProzent(Double prozent) {
		this.prozent = prozent;
	}

	public String getFragetext() {
		return this.fragetext;
	}

	public void setFragetext(String fragetext) {
		this.fragetext = fragetext;
	}

	public Activity getActivity() {
		return this.activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public KlassenBeurteilung getKlassenBeurteilung() {
		return klassenBeurteilung;
	}

	public void setKlassenBeurteilung(KlassenBeurteilung klassenBeurteilung) {
		this.klassenBeurteilung = klassenBeurteilung;
	}

	public void setBeurteilungsartGlobal(BeurteilungsartGlobal beurteilungsartGlobal) {
		this.beurteilungsartGlobal = beurteilungsartGlobal;
		// A label chosen earlier would no longer fit the new art, so it is cleared.
		this.bezeichnerBeurteilungsart = "";
	}

	public BeurteilungsartGlobal getBeurteilungsartGlobal() {
		return this.beurteilungsartGlobal;
	}

	public void setBeurteilungsart(Beurteilungsart ba) {
		this.beurteilungsartGlobal = ba.getBeurteilungsart();
		// Unlike setBeurt(Beurteilungsart), this takes the label from getBezeichnung rather than
		// getName.
		this.bezeichnerBeurteilungsart = ba.getBezeichnung();
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public List<Beurteilung> getSubBeurteilungen() {
		return this.subBeurteilungen;
	}

	public void setSubBeurteilungen(List<Beurteilung> subBeurteilungen) {
		this.subBeurteilungen = subBeurteilungen;
	}

	public Beurteilung getParent() {
		return this.parent;
	}

	public void setParent(Beurteilung parent) {
		this.parent = parent;
	}

	public boolean isFehlendeUnterbeurteilung() {
		return fehlendeUnterbeurteilung;
	}

	public boolean isForced() {
		return forced;
	}

	public void setFehlendeUnterbeurteilung(boolean fehlendeUnterbeurteilung) {
		this.fehlendeUnterbeurteilung = fehlendeUnterbeurteilung;
	}

	public String getBezeichnerBeurteilungsart() {
		return bezeichnerBeurteilungsart;
	}

	public void setBezeichnerBeurteilungsart(String bezeichnerBeurteilungsart) {
		this.bezeichnerBeurteilungsart = bezeichnerBeurteilungsart;
	}

	public void setBeurt(Beurteilung b) {
		this.beurteilungsartGlobal = b.beurteilungsartGlobal;
		this.bezeichnerBeurteilungsart = b.bezeichnerBeurteilungsart;
	}

	public void setBeurt(KlassenBeurteilung kb) {
		this.beurteilungsartGlobal = kb.getBeurteilungsartGlobal();
		this.bezeichnerBeurteilungsart = kb.getBezeichnerBeurteilungsart();
		// Also links the class-level record, so getGewichtung then returns that record's weight.
		klassenBeurteilung = kb;
	}

	public void setBeurt(Beurteilungsart b) {
		this.beurteilungsartGlobal = b.getBeurteilungsart();
		this.bezeichnerBeurteilungsart = b.getName();
	}

	public User getFremdLehrer() {
		return fremdLehrer;
	}

	public void setFremdLehrer(User fremdLehrer) {
		this.fremdLehrer = fremdLehrer;
	}

	public void setFremdLehrer(User fremdLehrer, LehrerKlasse lk) {
		// A null class leaves the current value unchanged.
		if (lk == null) {
			return;
		}
		this.fremdLehrer = lk.getUser().equals(fremdLehrer) ? null : fremdLehrer;
	}

	public boolean isDateOK() {
		return dateOK;
	}

	public void setDateOK(boolean dateOK) {
		this.dateOK = dateOK;
	}

	public static final String XMLTAG = "Beurteilung";

	// Reads only id, beurteilungsartglobal, description or bezeichnerBeurteilungsart, and dateOK.
	// Other elements are ignored.
	// This constructor does not run the default one, so datum stays null.
	public Beurteilung(Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();

		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) {
					this.id = XMLnode.getIntNode(node);
				}
				if (node.getNodeName().equals("beurteilungsartglobal")) {
					this.beurteilungsartGlobal = new BeurteilungsartGlobal(node, conf);
				}
				if (node.getNodeName().equals("description") || node.getNodeName().equals("bezeichnerBeurteilungsart")) {
					this.bezeichnerBeurteilungsart = XMLnode.getCDataNode(node);
				}

				if (node.getNodeName().equals("dateOK")) {
					this.dateOK = XMLnode.getBooleanNode(node);
				}

			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		this.beurteilungsartGlobal.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.XMLCData(tabs + 1, "bezeichnerBeurteilungsart", this.bezeichnerBeurteilungsart));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "dateOK", this.dateOK));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	public boolean isTestAllowed() {
		return testAllowed;
	}

	public void setTestAllowed(boolean testAllowed) {
		this.testAllowed = testAllowed;
	}

}
