/*
 * Links one Beurteilung to one Kompetenz with the Level reached, stored as its own row. The fields
 * are public and can also be reached through getters and setters. copy carries the competence and
 * the level from one record onto another.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Level reached in one Kompetenz by one Beurteilung.
 */
@Entity
@Table(name = "kompetenz_beurteilung")
public class KompetenzBeurteilung implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An Integer with identity generation, so it stays null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public Integer id;

	@ManyToOne
	@JoinColumn(name = "kompetenzID")
	public Kompetenz kompetenz;

	@ManyToOne
	@JoinColumn(name = "beurteilungID")
	public Beurteilung beurteilung;

	/**
	 * Stored as the enum's ordinal in the column level, so the order of Level's constants must not
	 * change.
	 */
	@Column(name = "level")
	@Enumerated(EnumType.ORDINAL)
	public Level level;

	public KompetenzBeurteilung() {
	}

	/**
	 * dest shares the source's Kompetenz reference and keeps its own beurteilung and id.
	 */
	public static KompetenzBeurteilung copy(KompetenzBeurteilung source, KompetenzBeurteilung dest) {
		// Returns dest itself, so the call can be used inline.
		dest.kompetenz = source.kompetenz;
		dest.level = source.level;
		return dest;
	}

	public Kompetenz getKompetenz() {
		return kompetenz;
	}

	public void setKompetenz(Kompetenz kompetenz) {
		this.kompetenz = kompetenz;
	}

	public Beurteilung getBeurteilung() {
		return beurteilung;
	}

	public void setBeurteilung(Beurteilung beurteilung) {
		this.beurteilung = beurteilung;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}
}
