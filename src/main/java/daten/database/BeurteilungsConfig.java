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
}
