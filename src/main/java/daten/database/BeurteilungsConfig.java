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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Grading schema: the kinds of assessment (Beurteilungsart) with their weights and grade
 * borders. A schema without user is global; gegenstaende and schulstufen restrict the classes it
 * is meant for.
 */
@Entity
@Table(name = "beurteilungsconfig")
@NamedQueries({
	@NamedQuery(name = "BeurteilungsConfig.findUser", query = "SELECT b FROM BeurteilungsConfig b where b.user = :user or b.user is null"),
	@NamedQuery(name = "BeurteilungsConfig.findDefault", query = "SELECT b FROM BeurteilungsConfig b where (b.user = :user or b.user is null) and b.defaultSchema = true") })
public class BeurteilungsConfig implements Serializable, XMLsaveable {

	public static final String XMLTAG = "BeurteilungsConfig";

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String name;

	private boolean defaultSchema;

	// Comma separated subject Kürzel and school levels.
	private String gegenstaende;

	private String schulstufen;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	@OneToMany(mappedBy = "beurteilungsConfig", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn
	private List<Beurteilungsart> beurteilungsarten = new ArrayList<>();

	@OneToMany(mappedBy = "beurteilungsConfig", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<BeurtGruppe> beurtGruppen = new ArrayList<>();

	public BeurteilungsConfig() {
	}

	/**
	 * Reads the format written by toXML; the schema gets a new id.
	 */
	public BeurteilungsConfig(Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node x = c.item(i);
			if (x.getNodeType() != Node.ELEMENT_NODE)
				continue;
			switch (x.getNodeName()) {
			case "name": name = XMLnode.getCDataNode(x); break;
			case "defaultSchema": defaultSchema = XMLnode.getBooleanNode(x); break;
			case "gegenstaende": gegenstaende = XMLnode.getCDataNode(x); break;
			case "schulstufen": schulstufen = XMLnode.getCDataNode(x); break;
			case "beschreibung": beschreibung = XMLnode.getCDataNode(x); break;
			case "calcNote": calcNote = XMLnode.getBooleanNode(x); break;
			case "gruppierung": gruppierung = XMLnode.getBooleanNode(x); break;
			case "summeLehrer": summeLehrer = XMLnode.getBooleanNode(x); break;
			case "schowNotenSchueler": schowNotenSchueler = XMLnode.getBooleanNode(x); break;
			case "minProzent": minProzent = Double.parseDouble(XMLnode.getCDataNode(x).trim()); break;
			case "anzeigeKatalog": anzeigeKatalog = AnzeigeKatalog.valueOf(XMLnode.getCDataNode(x).trim()); break;
			case BeurtGruppe.XMLTAG:
				BeurtGruppe g = new BeurtGruppe(x, conf);
				g.setBeurteilungsConfig(this);
				beurtGruppen.add(g);
				break;
			case Beurteilungsart.XMLTAG:
				Beurteilungsart ba = new Beurteilungsart(x, conf, this, null);
				ba.setBeurteilungsConfig(this);
				beurteilungsarten.add(ba);
				break;
			}
		}
	}

	public Beurteilungsart getBeurteilungsart(Beurteilung b) {
		return getBeurteilungsart(b.getBeurteilungsartGlobal(), b.getBezeichnerBeurteilungsart(), true);
	}

	/**
	 * The first kind of the given global kind whose name equals name; an empty or null name
	 * matches the first kind of that global kind. If none matches the name, anyMode decides
	 * whether the first kind of the global kind or null is returned.
	 */
	public Beurteilungsart getBeurteilungsart(BeurteilungsartGlobal mode, String name, boolean anyMode) {
		Beurteilungsart first = null;
		for (Beurteilungsart ba : beurteilungsarten) {
			if (mode == null || !mode.equals(ba.getBeurteilungsart()))
				continue;
			if (name == null || name.isEmpty() || name.equals(ba.getName()))
				return ba;
			if (first == null)
				first = ba;
		}
		return anyMode ? first : null;
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		xml.add(XMLnode.XMLCData(tabs + 1, "name", this.name));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "defaultSchema", this.defaultSchema));
		xml.add(XMLnode.XMLCData(tabs + 1, "gegenstaende", this.gegenstaende));
		xml.add(XMLnode.XMLCData(tabs + 1, "schulstufen", this.schulstufen));
		xml.add(XMLnode.XMLCData(tabs + 1, "beschreibung", this.beschreibung));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "calcNote", this.calcNote));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "gruppierung", this.gruppierung));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "summeLehrer", this.summeLehrer));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "schowNotenSchueler", this.schowNotenSchueler));
		xml.add(XMLnode.XMLCData(tabs + 1, "minProzent", String.valueOf(this.minProzent)));
		if (this.anzeigeKatalog != null)
			xml.add(XMLnode.XMLCData(tabs + 1, "anzeigeKatalog", this.anzeigeKatalog.name()));
		for (BeurtGruppe g : beurtGruppen)
			g.toXML(xml, tabs + 1, conf);
		for (Beurteilungsart ba : beurteilungsarten)
			ba.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	public User getUser() {
		return user;
	}

	public boolean isDefaultSchema() {
		return defaultSchema;
	}

	public String getGegenstaende() {
		return gegenstaende;
	}

	public String getSchulstufen() {
		return schulstufen;
	}

	public List<Beurteilungsart> getBeurteilungsarten() {
		return beurteilungsarten;
	}

	public List<BeurtGruppe> getBeurtGruppen() {
		return beurtGruppen;
	}

	private String beschreibung;

	// Semesternote aus den Beurteilungen berechnen
	private boolean calcNote = true;

	// Beurteilungen nach Gruppen (BeurtGruppe) gewichten
	private boolean gruppierung;

	// In der Summenansicht eine Spalte je Lehrer
	private boolean summeLehrer;

	// Schüler sehen ihre Noten
	private boolean schowNotenSchueler;

	// Untergrenze der Prozente einer Beurteilung in der Berechnung
	private double minProzent;

	@Enumerated(EnumType.ORDINAL)
	private AnzeigeKatalog anzeigeKatalog = AnzeigeKatalog.Kreisdarstellung;

	/** Default-Schema des Benutzers, sonst das globale (user null); null wenn keines besteht */
	public static BeurteilungsConfig findDefault(EntityManager em, User user) {
		BeurteilungsConfig global = null;
		for (BeurteilungsConfig c : em.createNamedQuery("BeurteilungsConfig.findDefault", BeurteilungsConfig.class)
				.setParameter("user", user).getResultList()) {
			if (c.getUser() != null)
				return c;
			if (global == null)
				global = c;
		}
		return global;
	}

	/** Beurteilungsarten, die als Online-Test angeboten werden */
	public static List<BeurteilungsartGlobal> getOnlineTests(EntityManager em) {
		return em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests", BeurteilungsartGlobal.class).getResultList();
	}

	/**
	 * Ergänzt ein Schema ohne eigene Beurteilungsarten um die des Default-Schemas, damit jede
	 * Beurteilung eine Art findet. Die Ergänzung wird nicht gespeichert.
	 */
	public void loadDefaultConfig(EntityManager em) {
		if (!beurteilungsarten.isEmpty())
			return;
		BeurteilungsConfig def = findDefault(em, user);
		if (def != null && def != this)
			beurteilungsarten = new ArrayList<>(def.getBeurteilungsarten());
	}

	public Beurteilungsart getBeurteilungsart(KlassenBeurteilung kb) {
		return getBeurteilungsart(kb.getBeurteilungsartGlobal(), kb.getBezeichnerBeurteilungsart(), true);
	}

	/** Gruppe, zu der die Art der Beurteilung gehört; null ohne Art */
	public BeurtGruppe getGruppierung(Beurteilung b) {
		Beurteilungsart ba = getBeurteilungsart(b);
		return ba == null ? null : ba.getBeurtGruppe();
	}

	/** Gruppendefinition der Art eines Tests; null ohne Art oder Gruppe */
	public BeurtGruppenDef getGruppierungsDef(Test t) {
		Beurteilungsart ba = t.getBeurteilungsart() != null ? t.getBeurteilungsart()
				: getBeurteilungsart(t.getMode(), null, true);
		if (ba == null || ba.getBeurtGruppe() == null)
			return null;
		return ba.getBeurtGruppe().getBeurtGruppenDef();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isCalcNote() {
		return calcNote;
	}

	public void setCalcNote(boolean calcNote) {
		this.calcNote = calcNote;
	}

	public boolean isGruppierung() {
		return gruppierung;
	}

	public void setGruppierung(boolean gruppierung) {
		this.gruppierung = gruppierung;
	}

	public boolean isSummeLehrer() {
		return summeLehrer;
	}

	public void setSummeLehrer(boolean summeLehrer) {
		this.summeLehrer = summeLehrer;
	}

	public boolean isSchowNotenSchueler() {
		return schowNotenSchueler;
	}

	public void setSchowNotenSchueler(boolean schowNotenSchueler) {
		this.schowNotenSchueler = schowNotenSchueler;
	}

	public double getMinProzent() {
		return minProzent;
	}

	public void setMinProzent(double minProzent) {
		this.minProzent = minProzent;
	}

	public AnzeigeKatalog getAnzeigeKatalog() {
		return anzeigeKatalog;
	}

	public void setAnzeigeKatalog(AnzeigeKatalog anzeigeKatalog) {
		this.anzeigeKatalog = anzeigeKatalog;
	}
}
