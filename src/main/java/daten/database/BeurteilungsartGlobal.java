/*
 * Persists a global assessment type that local Beurteilungsart rows refer to, with name,
 * abbreviation, allowed attempts and visibility and online flags. Lookups go through the named
 * queries: findID and findName each return a single match or null. find combines them: it first
 * clears the shared cache, tries the id only when the source comes from the same database, then
 * falls back to the name. equals switches between id and name comparison, which is why hashCode is
 * constant per class, and the XML constructor and toXML share tag names.
 */
package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The persistent class for the beurteilungsartGlobal database table.
 * 
 */
@Entity
@Table(name = "beurteilungsartGlobal")
@NamedQueries({
        // findName uses LIKE, so % and _ in the given name act as wildcards; findOnlineTests
        // returns only rows with online set.
        @NamedQuery(name = "BeurteilungsartGlobal.findAll", query = "SELECT b FROM BeurteilungsartGlobal b"),
        @NamedQuery(name = "BeurteilungsartGlobal.findID", query = "SELECT b FROM BeurteilungsartGlobal b where b.id = :id"),
        @NamedQuery(name = "BeurteilungsartGlobal.findName", query = "SELECT b FROM BeurteilungsartGlobal b where b.name like :name"),
        @NamedQuery(name = "BeurteilungsartGlobal.findOnlineTests", query = "SELECT b FROM BeurteilungsartGlobal b where b.online = true"), })
public class BeurteilungsartGlobal implements Serializable, Selectable, XMLsaveable {

	// Element name the Beurteilungsart XML reader matches to build a nested instance.
	public static final String XMLTAG = "beurteilungsartglobal";

	private static final long serialVersionUID = 1L;

	/**
	 * ID der Beurteilungsart
	 */
	@Id
	@GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	/**
	 * Bezeichnung
	 */
	private String name;

	/**
	 * Abkürzung
	 */
	private String abk;

	/**
	 * Anzahl der erlaubten Versuche
	 */
	private int erlaubteVersuche;

	private boolean checkPossible;

	/**
	 * ist die Beurteilungsart sichtbar
	 */
	private boolean visible;

	/**
	 * Steht der Test online zur Verfügung
	 */
	private boolean online;

	// Inverse side of Beurteilungsart.beurteilungsart, so the link is stored through that field;
	// this list is neither read nor written by the XML code.
	@OneToMany(mappedBy = "beurteilungsart")
	private List<Beurteilungsart> beurteilungsarten;

	public BeurteilungsartGlobal() {

	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final BeurteilungsartGlobal b = (BeurteilungsartGlobal) obj;
		// Two saved objects compare by id. When exactly one has id 0 and the argument's name is
		// set, the names decide, so an unsaved object can match a stored one of the same name. In
		// every other case, including both ids 0, only the same instance is equal.
		if (b.id > 0 && this.id > 0) {
			return b.getId() == this.id;
		}
		if ((b.id > 0 && this.id == 0 || b.id == 0 && this.id > 0) && b.name != null) {
			return b.name.equals(this.name);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Equality may rest on the id or on the name, so neither field can feed the hash without
		// letting equal objects hash differently; a per-class constant keeps equal objects in the
		// same bucket.
		return getClass().hashCode();
	}

	@Override
	public String getText() {
		return this.name;
	}

	public static BeurteilungsartGlobal findID(final long id, final EntityManager em) {
		BeurteilungsartGlobal k = null;
		try {
			// A missing row and more than one match both end in null, so callers cannot tell them
			// apart.
			k = em
					.createNamedQuery("BeurteilungsartGlobal.findID", BeurteilungsartGlobal.class)
					.setParameter("id", id)
					.getSingleResult();
		} catch (final NoResultException | NonUniqueResultException e) {
			// kein eindeutiges Ergebnis: null
		}
		return k;
	}

	public static BeurteilungsartGlobal findName(final String name, final EntityManager em) {
		BeurteilungsartGlobal k = null;
		try {
			// The name goes in as a LIKE pattern; several matching rows give null rather than one
			// of them.
			k = em
					.createNamedQuery("BeurteilungsartGlobal.findName", BeurteilungsartGlobal.class)
					.setParameter("name", name)
					.getSingleResult();
		} catch (final NoResultException | NonUniqueResultException e) {
			// kein eindeutiges Ergebnis: null
		}
		return k;
	}

	public static BeurteilungsartGlobal find(final BeurteilungsartGlobal ba, final boolean sameDB,
			final EntityManager em) {
		// Evicts every entity of every class from the shared cache, not only this type, so the
		// following queries read current database state. The id is only used when sameDB is true,
		// since ids from another database need not match; otherwise, or when the id finds nothing,
		// the name decides. ba must not be null.
		em.getEntityManagerFactory().getCache().evictAll();
		if (sameDB) {
			final BeurteilungsartGlobal b = findID(ba.getId(), em);
			if (b != null) {
				return b;
			}
		}
		return findName(ba.getName(), em);
	}

	@Override
	public int getId() {
		return this.id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getAbk() {
		return this.abk;
	}

	public void setAbk(final String abk) {
		this.abk = abk;
	}

	public int getErlaubteVersuche() {
		return this.erlaubteVersuche;
	}

	public void setErlaubteVersuche(final int erlaubteVersuche) {
		this.erlaubteVersuche = erlaubteVersuche;
	}

	public boolean isCheckPossible() {
		return this.checkPossible;
	}

	public void setCheckPossible(final boolean checkPossible) {
		this.checkPossible = checkPossible;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public boolean isOnline() {
		return this.online;
	}

	public void setOnline(final boolean online) {
		this.online = online;
	}

	public List<Beurteilungsart> getBeurteilungsarten() {
		return this.beurteilungsarten;
	}

	public void setBeurteilungsarten(final List<Beurteilungsart> beurteilungsarten) {
		this.beurteilungsarten = beurteilungsarten;
	}

	public BeurteilungsartGlobal(final Node n, final XMLconfig conf) {
		// Reads the same tags toXML writes. Missing elements leave the defaults (0, false, null),
		// and beurteilungsarten stays null.
		final NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			final Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) {
					this.id = XMLnode.getIntNode(node);
				}
				if (node.getNodeName().equals("name")) {
					this.name = XMLnode.getCDataNode(node);
				}
				if (node.getNodeName().equals("abk")) {
					this.abk = XMLnode.getCDataNode(node);
				}
				if (node.getNodeName().equals("erlaubteVersuche")) {
					this.erlaubteVersuche = XMLnode.getIntNode(node);
				}
				if (node.getNodeName().equals("checkPossible")) {
					this.checkPossible = XMLnode.getBooleanNode(node);
				}
				if (node.getNodeName().equals("visible")) {
					this.visible = XMLnode.getBooleanNode(node);
				}
				if (node.getNodeName().equals("online")) {
					this.online = XMLnode.getBooleanNode(node);
				}

			}
		}
	}

	@Override
	public void toXML(final Vector<String> xml, final int tabs, final XMLconfig conf) {
		// Writes every scalar field nested under XMLTAG; the list of referring Beurteilungsart
		// objects is not written.
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		xml.add(XMLnode.XMLCData(tabs + 1, "name", this.name));
		xml.add(XMLnode.XMLCData(tabs + 1, "abk", this.abk));
		xml.add(XMLnode.XMLInt(tabs + 1, "erlaubteVersuche", this.erlaubteVersuche));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "checkPossible", this.checkPossible));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "visible", this.visible));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "online", this.online));
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

}
