/*
 * Stores application settings in the globalConfig table, each with a name, a text value, a type, a
 * help text and flags for editing, visibility and per-school editing. load reads every row into a
 * two-level map keyed first by school id and then by name, with global rows under -1, which keeps
 * school entries apart from global ones. clone produces an unsaved copy that can be given a school
 * and persisted.
 */
package daten.database;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Application setting. Entries without a school are global; an entry with a school overrides the
 * global entry of the same name for that school.
 */
@Entity
@Table(name = "globalConfig")
@NamedQueries({
	// find matches with LIKE, so % or _ in the key act as wildcards, and it looks only at global
	// rows; findAll returns the rows of every school.
	@NamedQuery(name = "GlobalConfig.findAll", query = "SELECT g FROM GlobalConfig g"),
	@NamedQuery(name = "GlobalConfig.find", query = "SELECT g FROM GlobalConfig g where g.name like :key and g.schule is null") })
public class GlobalConfig implements Serializable, ConfigData {

	private static final long serialVersionUID = 1L;

	/** How the text of an entry is read and edited. Stored as the ordinal. */
	public enum ConfigTyp {
		/**
		 * Values are persisted by ordinal, so a constant added anywhere but at the end changes how
		 * stored rows are read.
		 */
		TEXT, INT, DOUBLE, BOOLEAN, IMG
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String name;

	@Lob
	private String text;

	@Lob
	private String help;

	@Enumerated(EnumType.ORDINAL)
	private ConfigTyp typ;

	private boolean editable;

	private boolean visible;

	private boolean disableSchoolEdit;

	@ManyToOne
	@JoinColumn(name = "idSchule")
	private Schule schule;

	public GlobalConfig() {
	}

	// The type defaults to TEXT; the flags stay false and schule stays null, which makes the entry
	// global.
	public GlobalConfig(String name, String text) {
		this.name = name;
		this.text = text;
		this.typ = ConfigTyp.TEXT;
	}

	/**
	 * Loads all entries, keyed by school id and then by name; global entries are under -1, which
	 * is always present.
	 */
	public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> load(EntityManager em) {
		ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();
		// Added first, so the global map can be looked up even when the table has no global rows.
		conf.put(-1, new ConcurrentHashMap<>());
		for (GlobalConfig c : em.createNamedQuery("GlobalConfig.findAll", GlobalConfig.class).getResultList()) {
			// Rows without a name cannot be keyed and are skipped.
			if (c.getName() == null)
				continue;
			Integer schulId = c.schule == null ? -1 : c.schule.getId();
			// A second row with the same school and name replaces the one read before it, so the
			// result then depends on the query order.
			conf.computeIfAbsent(schulId, k -> new ConcurrentHashMap<>()).put(c.getName(), c);
		}
		return conf;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	@Override
	public ConfigTyp getTyp() {
		return typ;
	}

	public void setTyp(ConfigTyp typ) {
		this.typ = typ;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setDisableSchoolEdit(boolean disableSchoolEdit) {
		this.disableSchoolEdit = disableSchoolEdit;
	}

	public Schule getSchule() {
		return schule;
	}

	public void setSchule(Schule schule) {
		this.schule = schule;
	}

	public int getId() {
		return id;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isDisableSchoolEdit() {
		return disableSchoolEdit;
	}

	/** Kopie als neuer Eintrag (ohne id), die dann für eine Schule gespeichert werden kann */
	@Override
	public GlobalConfig clone() {
		// The id is left at 0, so persisting the copy inserts a new row; schule is the source's
		// reference, so a copy of a global entry stays global until setSchule is called.
		GlobalConfig c = new GlobalConfig(name, text);
		c.help = help;
		c.typ = typ;
		c.editable = editable;
		c.visible = visible;
		c.disableSchoolEdit = disableSchoolEdit;
		c.schule = schule;
		return c;
	}
}
