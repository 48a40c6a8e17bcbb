/*
 * Persists one assessment type (Beurteilungsart) inside a BeurteilungsConfig. It holds an ordered
 * list of Bewertungen (grade symbols with percentages), a weighting, display flags, an optional
 * label, and references to a global type and a group. Percent-to-symbol and symbol-to-percent
 * conversion go through getBewertung and two lazily built transient maps. When zwischennoten is
 * set, those maps add intermediate grades (symbol+"-", upper+"-"+lower, "+"+lower) between
 * neighbouring entries. getBewertung(double) and both maps depend on the stored list order, which
 * the OrderColumn keeps across persistence. The XML constructor and toXML use the same tag names,
 * and clone/copy duplicate the settings into another config.
 */
package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The persistent class for the beurteilungsart database table.
 * 
 */
@Entity
@Table(name = "beurteilungsart")
@NamedQueries({
        // The only named query loads every row; lookups by id or name are on
        // BeurteilungsartGlobal.
        @NamedQuery(name = "Beurteilungsart.findAll", query = "SELECT b FROM Beurteilungsart b"),})
public class Beurteilungsart implements Serializable, Selectable, XMLsaveable {

	// Element name that toXML wraps around its output.
	public static final String XMLTAG = "BeurteilungsArt";

	private static final long serialVersionUID = 1L;

	/**
	 * Id
	 */
	@Id
	@GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// Cascade ALL with orphanRemoval makes this entity own its Bewertungen, so removing one from
	// the list deletes it. The OrderColumn stores each list position, so the order that
	// getBewertung(double) and the grade maps rely on survives reloading.
	@OneToMany(mappedBy = "beurteilungsart", cascade = { CascadeType.ALL }, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn
	private List<Bewertungen> bewertungen = new ArrayList<>();

	/**
	 * Konfiguration für die Verwendung der Beurteilungsart
	 */
	@ManyToOne(cascade = { CascadeType.MERGE })
	@JoinColumn(name = "idConfig")
	private BeurteilungsConfig beurteilungsConfig;

	/**
	 * Beurteilungsgruppe, die zur Beurteilung herangezogen werden soll.
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST })
	private BeurtGruppe beurtGruppe;

	/**
	 * Referenz zur Globalen Beurteilungsart...
	 */
	@ManyToOne
	@JoinColumn(name = "idBeurteilungsart")
	private BeurteilungsartGlobal beurteilungsart;

	/**
	 * Gewichtung der Beurteilung
	 */
	private double gewichtung;

	/**
	 * wird die prozentuale Bewertung bei der Auswahl angezeigt
	 */
	private boolean prozVisible;

	/**
	 * wird die prozentuale Bewertung in der Tabelle angezeigt
	 */
	private boolean prozAnzeige;

	private String subBeurteilungen;

	private boolean showFragenText;

	/**
	 * Gibt an ob die Bewertung mit '+' oder '-' verfeinert werden kann
	 */
	private boolean zwischennoten;

	// Empty by default, so getText and getName fall back to the global type's name unless a label
	// is set; the XML constructor keeps this default when no bezeichnung element exists.
	private String bezeichnung = "";

	/**
	 * Gibt die Bewertung zu einem Symbol
	 * 
	 * @param Symbol
	 * @return null, wenn nicht gefunden
	 */
	public Bewertungen getBewertung(final String Symbol) {
		// Returns the first entry whose symbol equals the argument; the comparison is exact and
		// case-sensitive, and with duplicate symbols only the earlier one is found.
		for (final Bewertungen b : bewertungen) {
			if (b.getSymbol().equals(Symbol)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Gibt die Bewertung einer Prozentzahl
	 * 
	 * @param prozent
	 * @return letzte zulässige Bewertung, wenn nicht gefunden
	 */
	public Bewertungen getBewertung(final double prozent) {
		// get(0) needs at least one Bewertung, since an empty list throws
		// IndexOutOfBoundsException. b1 trails one step behind b, so it holds the preceding entry
		// when b matches; on the first step both are the same entry.
		Bewertungen b1 = this.bewertungen.get(0);
		for (final Bewertungen b : this.bewertungen) {
			// The first entry in stored order whose percent is at or below the value is taken. The
			// boundary to the entry before it is that entry's minProzent, or the midpoint of both
			// percents when minProzent is 0. Example with 90 then 75 and minProzent 0: for 84 the
			// boundary is 75 + 15/2 = 82.5, and 84 > 82.5 returns the 90 entry; for 80 the 75
			// entry is returned.
			if (prozent >= b.getProzent()) {
				final double minProz = b1.getMinProzent() == 0 ? b.getProzent() + (b1.getProzent() - b.getProzent()) / 2
						: b1.getMinProzent();
				return prozent > minProz ? b1 : b;
			}
			b1 = b;
		}
		// When no entry lies at or below the value, the last entry of the list is the result.
		return b1;
	}

	/**
	 * Zuordnung der Notensymbole (inkl. Zwischennoten) zu ihren Mindestprozentwerten
	 */
	@Transient
	private LinkedHashMap<String, Double> notenzuordnungen = null;

	/**
	 * Zuordnung der numerischen Notensymbole (inkl. Zwischennoten) zu Prozentwerten
	 */
	@Transient
	private LinkedHashMap<String, Double> prozentzuordnungen = null;

	public Beurteilungsart() {

	}

	public Beurteilungsart(final BeurteilungsConfig parent) {
		this.beurteilungsConfig = parent;
		parent.getBeurteilungsarten().add(this);
	}

	/**
	 * Generiert eine Beurteilungsart
	 * 
	 * @param beurt übergeordnete globale Beuteilung
	 * @param prozVisible wird die prozentuale Bewertung bei der Auswahl angezeigt
	 * @param gewichtung Gewichtung der Beurteilung
	 */
	public Beurteilungsart(final BeurteilungsartGlobal beurt, final boolean prozVisible, final double gewichtung) {
		super();
		this.beurteilungsart = beurt;
		this.prozVisible = prozVisible;
		this.gewichtung = gewichtung;
	}

	// Matches exactly one digit, so the percent map only includes symbols "0" to "9"; multi-digit
	// or letter symbols are left out.
	private static Pattern noteNumeric = Pattern.compile("^\\d$");

	/**
	 * Setzt die Notenzuweisungen neu
	 */
	private void setNotenZuordnungen() {
		// getSymbol walks the keys in insertion order, so keys are added in the order of
		// bewertungen, with each intermediate key placed after its upper grade and before its
		// lower one.
		this.notenzuordnungen = new LinkedHashMap<>();
		int i = 0;
		Bewertungen old = null;
		// Entries with the symbol "¥" are skipped entirely.
		for (final Bewertungen b : this.bewertungen
				.stream()
				.filter(b -> !b.getSymbol().equals("¥"))
				.collect(Collectors.toList())) {
			Double min = b.getProzent();
			// Intermediate grades are only generated for the second and later entries, and only
			// when the list holds more than one element.
			if (this.zwischennoten && old != null && i < this.bewertungen.size() - 1) {
				final Double max = old.getProzent();
				Double mean = old.getMinProzent();
				// diff is taken from the unclamped lower percent. Every threshold written in this
				// step, including the upper grade's own value, is shifted down by this eighth of
				// the gap, so a percentage slightly under a grade's nominal value still maps to
				// it.
				final double diff = (max - min) / 8;
				Double x = this.notenzuordnungen.get(old.getSymbol());
				this.notenzuordnungen.put(old.getSymbol(), x - diff);
				// Lower percentages under 50 are clamped to 48, both for the intermediate keys and
				// for the stored value of the lower grade itself.
				if (min < 50) {
					min = 48d;
				}
				// A minProzent below 0.1 counts as unset and is replaced by the midpoint of the
				// upper and (clamped) lower percent.
				if (mean < 0.1) {
					mean = (max - min) / 2 + min;
				}
				// Example for 90 then 75, no minProzent, symbols 1 and 2: diff = 1.875, "1"
				// becomes 88.125, "1-" = 86.25 - 1.875 = 84.375, "1-2" = 82.5 - 1.875 = 80.625,
				// "+2" = 78.75 - 1.875 = 76.875, and "2" is stored as 75.
				String key = old.getSymbol() + "-";
				Double proz = max - (max - mean) / 2;
				this.notenzuordnungen.put(key, proz - diff);
				key = old.getSymbol() + "-" + b.getSymbol();
				proz = mean;
				this.notenzuordnungen.put(key, proz - diff);
				key = "+" + b.getSymbol();
				proz = mean - (mean - min) / 2;
				this.notenzuordnungen.put(key, proz - diff);
			}
			// The lower grade's value is written here and gets reduced by the next iteration once
			// a further grade follows it.
			this.notenzuordnungen.put(b.getSymbol(), min);
			old = b;
		}
	}

	/**
	 * Setzt die Prozentzuordnungen neu
	 */
	private void setProzentzuordnungen() {
		// Same construction as setNotenZuordnungen, but limited to single-digit symbols, with no
		// diff offset and no clamping, so the stored values are plain percentages. For 90 then 75
		// this gives "1" 90, "1-" 86.25, "1-2" 82.5, "+2" 78.75 and "2" 75.
		this.prozentzuordnungen = new LinkedHashMap<>();
		int i = 0;
		Bewertungen old = null;
		for (final Bewertungen b : this.bewertungen
				.stream()
				.filter(b -> noteNumeric.matcher(b.getSymbol()).matches())
				.collect(Collectors.toList())) {
			final Double min = b.getProzent();
			if (this.zwischennoten && old != null && i < this.bewertungen.size() - 1) {
				final Double max = old.getProzent();
				Double mean = old.getMinProzent();
				if (mean < 0.1) {
					mean = (max - min) / 2 + min;
				}
				String key = old.getSymbol() + "-";
				Double proz = max - (max - mean) / 2;
				this.prozentzuordnungen.put(key, proz);
				key = old.getSymbol() + "-" + b.getSymbol();
				proz = mean;
				this.prozentzuordnungen.put(key, proz);
				key = "+" + b.getSymbol();
				proz = mean - (mean - min) / 2;
				this.prozentzuordnungen.put(key, proz);
			}
			this.prozentzuordnungen.put(b.getSymbol(), min);
			old = b;
		}
	}

	/**
	 * Wandelt einen Note in Prozent um...
	 */
	public Double getProz(final String symbol) {
		// Returns null for a symbol without an entry, for example a letter grade, or an
		// intermediate grade while zwischennoten is off.
		return getProzentzuordnungen().get(symbol);
	}

	/**
	 * Wandelt den Prozentwert in eine Note um
	 */
	public String getSymbol(final Double prozent) {
		// With zwischennoten, the first key in insertion order whose threshold is strictly below
		// the percentage wins. With the 90/75 example, 85 gives "1-", 95 gives "1", and a value
		// below every threshold gives the last key. An empty map returns null.
		if (this.zwischennoten) {
			String oldKey = null;
			// getNotenzuordnungen() must run before the field is read directly in the loop, since
			// it builds the map on first use.
			for (final String key : getNotenzuordnungen().keySet()) {
				if (oldKey == null) {
					oldKey = key;
				}
				if (this.notenzuordnungen.get(key) < prozent) {
					return key;
				}
				oldKey = key;
			}
			return oldKey;
		} else {
			// Without intermediate grades, the rounding in getBewertung(double) decides the
			// symbol.
			final Bewertungen bew = getBewertung(prozent);
			return bew != null ? bew.getSymbol() : "---";
		}
	}

	public Beurteilungsart clone(final BeurteilungsConfig parent) {
		// The constructor used here already adds the new object to the parent's list before any
		// fields are copied.
		final Beurteilungsart dest = new Beurteilungsart(parent);
		copy(dest, this);
		return dest;
	}

	public static void copy(final Beurteilungsart dest, final Beurteilungsart src) {
		// Existing entries of dest are dropped first, then each source entry's clone is called
		// with dest as target, and its return value is not used here. The id, the parent config
		// and both cached maps are not copied; the global type and the group are shared
		// references, not duplicates.
		dest.bewertungen.clear();
		for (final Bewertungen b : src.bewertungen) {
			b.clone(dest);
		}
		dest.gewichtung = src.gewichtung;
		dest.beurteilungsart = src.beurteilungsart;
		dest.prozAnzeige = src.prozAnzeige;
		dest.prozVisible = src.prozVisible;
		dest.subBeurteilungen = src.subBeurteilungen;
		dest.zwischennoten = src.zwischennoten;
		dest.beurtGruppe = src.beurtGruppe;
		dest.bezeichnung = src.bezeichnung;
		dest.showFragenText = src.showFragenText;
	}

	@Override
	public String getText() {
		// A non-empty bezeichnung takes precedence over the global type's name; "Nicht definiert!"
		// is shown only when neither exists.
		if (this.bezeichnung != null && !this.bezeichnung.isEmpty()) {
			return this.bezeichnung;
		} else {
			return this.beurteilungsart != null && this.beurteilungsart.getName() != null
					? this.beurteilungsart.getName()
					: "Nicht definiert!";
		}
	}

	@Override
	public String toString() {
		// Unlike getText, this shows the global name with the label in brackets, and yields ""
		// when no global type or name is set.
		if (this.beurteilungsart == null) {
			return "";
		}
		if (this.beurteilungsart.getName() != null) {
			return this.beurteilungsart.getName() + (bezeichnung != null ? " (" + bezeichnung + ")" : "");
		} else {
			return "";
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Beurteilungsart b = (Beurteilungsart) obj;
		// Equality rests on the id alone, so two instances not yet saved (both id 0) compare
		// equal.
		return b.getId() == this.id;
	}

	@Override
	public int getId() {
		return this.id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public double getGewichtung() {
		return this.gewichtung;
	}

	public void setGewichtung(final double gewichtung) {
		this.gewichtung = gewichtung;
	}

	public boolean getProzVisible() {
		return this.prozVisible;
	}

	public void setProzVisible(final boolean prozVisible) {
		this.prozVisible = prozVisible;
	}

	public boolean isProzAnzeige() {
		return this.prozAnzeige;
	}

	public void setProzAnzeige(final boolean prozAnzeige) {
		this.prozAnzeige = prozAnzeige;
	}

	public List<Bewertungen> getBewertungen() {
		return this.bewertungen;
	}

	public void setBewertungen(final List<Bewertungen> bewertungen) {
		this.bewertungen = bewertungen;
	}

	public String getSubBeurteilungen() {
		return this.subBeurteilungen;
	}

	public void setSubBeurteilungen(final String subBeurteilungen) {
		this.subBeurteilungen = subBeurteilungen;
	}

	public boolean isZwischennoten() {
		return this.zwischennoten;
	}

	public void setZwischennoten(final boolean zwischennoten) {
		this.zwischennoten = zwischennoten;
	}

	// Both maps are built on first access and then kept. Changing bewertungen or zwischennoten
	// later does not rebuild them unless null is passed to the matching setter.
	public HashMap<String, Double> getNotenzuordnungen() {
		if (this.notenzuordnungen == null) {
			setNotenZuordnungen();
		}
		return this.notenzuordnungen;
	}

	public void setNotenzuordnungen(final LinkedHashMap<String, Double> notenzuordnungen) {
		this.notenzuordnungen = notenzuordnungen;
	}

	public BeurteilungsConfig getBeurteilungsConfig() {
		return this.beurteilungsConfig;
	}

	public void setBeurteilungsConfig(final BeurteilungsConfig beurteilungsConfig) {
		this.beurteilungsConfig = beurteilungsConfig;
	}

	public BeurteilungsartGlobal getBeurteilungsart() {
		return this.beurteilungsart;
	}

	public void setBeurteilungsart(final BeurteilungsartGlobal beurteilungsart) {
		this.beurteilungsart = beurteilungsart;
	}

	// Built lazily in the same way; getProz reads through here.
	public LinkedHashMap<String, Double> getProzentzuordnungen() {
		if (this.prozentzuordnungen == null) {
			setProzentzuordnungen();
		}
		return this.prozentzuordnungen;
	}

	public void setProzentzuordnungen(final LinkedHashMap<String, Double> prozentzuordnungen) {
		this.prozentzuordnungen = prozentzuordnungen;
	}

	public String getBezeichnung() {
		return this.bezeichnung;
	}

	public void setBezeichnung(final String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public String getName() {
		// Same precedence as getText, but it returns the global name as is, which may be null, and
		// "" when no global type exists.
		if (this.bezeichnung != null && !this.bezeichnung.isEmpty()) {
			return this.bezeichnung;
		}
		return this.beurteilungsart == null ? "" : this.beurteilungsart.getName();
	}

	public BeurtGruppe getBeurtGruppe() {
		return this.beurtGruppe;
	}

	public void setBeurtGruppe(final BeurtGruppe beurtGruppe) {
		this.beurtGruppe = beurtGruppe;
	}

	public boolean isShowFragenText() {
		return this.showFragenText;
	}

	public void setShowFragenText(final boolean showFragenText) {
		this.showFragenText = showFragenText;
	}

	/**
	 * Findet eine Gruppe über Id
	 * 
	 * @param id
	 * @param gruppenDefs
	 * @return null, wenn nicht gefunden
	 */
	private static BeurtGruppe findGruppe(final int id, final List<BeurtGruppenDef> gruppenDefs) {
		// Walks every group of every definition and returns the first with a matching id; returns
		// null for a null list or no match.
		if (gruppenDefs == null) {
			return null;
		}
		for (final BeurtGruppenDef gd : gruppenDefs) {
			for (final BeurtGruppe bg : gd.getBeurtGruppen()) {
				if (bg.getId() == id) {
					return bg;
				}
			}
		}
		return null;
	}

	public Beurteilungsart(final Node n, final XMLconfig conf, final BeurteilungsConfig parent,
			final List<BeurtGruppenDef> gruppenDefs) {
		// Each known child element sets one field; unknown elements and non-element nodes are
		// ignored, and fields without an element keep their defaults. parent is only used to
		// register the group; it is not stored in beurteilungsConfig and does not receive this
		// object.
		final NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			final Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) {
					this.id = XMLnode.getIntNode(node);
				}
				if (node.getNodeName().equals(BeurteilungsartGlobal.XMLTAG)) {
					this.beurteilungsart = new BeurteilungsartGlobal(node, conf);
				}
				if (node.getNodeName().equals("beurtGruppe")) {
					// The XML holds only the group id, so the group is resolved against
					// gruppenDefs and stays null when the id is not found there.
					this.beurtGruppe = findGruppe(XMLnode.getIntNode(node), gruppenDefs);
				}
				// Runs for every later child element once the group is known; the contains check
				// keeps the group from being added to the parent twice.
				if (this.beurtGruppe != null && parent != null) {
					if (!parent.getBeurtGruppen().contains(this.beurtGruppe)) {
						parent.getBeurtGruppen().add(this.beurtGruppe);
					}
				}
				if (node.getNodeName().equals("Bewertungen")) {
					// Bewertungen are appended in document order, which becomes the list order
					// used for grading.
					this.bewertungen.add(new Bewertungen(node, conf, this));
				}
				if (node.getNodeName().equals("bezeichnung")) {
					this.bezeichnung = XMLnode.getCDataNode(node);
				}
				if (node.getNodeName().equals("gewichtung")) {
					this.gewichtung = XMLnode.getDoubleNode(node);
				}
				if (node.getNodeName().equals("prozAnzeige")) {
					this.prozAnzeige = XMLnode.getBooleanNode(node);
				}
				if (node.getNodeName().equals("prozVisible")) {
					this.prozVisible = XMLnode.getBooleanNode(node);
				}
				if (node.getNodeName().equals("showFragenText")) {
					this.showFragenText = XMLnode.getBooleanNode(node);
				}
				if (node.getNodeName().equals("subBeurteilungen")) {
					this.subBeurteilungen = XMLnode.getCDataNode(node);
				}
				if (node.getNodeName().equals("zwischennoten")) {
					this.zwischennoten = XMLnode.getBooleanNode(node);
				}
			}
		}
	}

	@Override
	public void toXML(final Vector<String> xml, final int tabs, final XMLconfig conf) {
		// Writes the tags the XML constructor reads. The global type is nested under its own tag
		// and the group is written only as its id, so reloading needs group definitions that
		// contain that id.
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		if (this.beurteilungsart != null) {
			this.beurteilungsart.toXML(xml, tabs + 1, conf);
		}
		if (this.beurtGruppe != null) {
			xml.add(XMLnode.XMLInt(tabs + 1, "beurtGruppe", this.beurtGruppe.getId()));
		}
		xml.add(XMLnode.XMLCData(tabs + 1, "bezeichnung", this.bezeichnung));
		xml.add(XMLnode.XMLDouble(tabs + 1, "gewichtung", this.gewichtung));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "prozAnzeige", this.prozAnzeige));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "prozVisible", this.prozVisible));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "showFragenText", this.showFragenText));
		xml.add(XMLnode.XMLCData(tabs + 1, "subBeurteilungen", this.subBeurteilungen));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "zwischennoten", this.zwischennoten));
		// Bewertungen are written last and in list order, so reading them back keeps their order.
		for (final Bewertungen b : this.bewertungen) {
			b.toXML(xml, tabs + 1, conf);
		}

		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}
}
