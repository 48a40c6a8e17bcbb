/*
 * JPA entity stored in table schuelerGruppe that ties a group name to one SchuelerKlasse and one
 * Gegenstand, each held as a many-to-one foreign key (idSchuelerKlasse, idGegenstand). Both links
 * are set only by the three-argument constructor, and afterwards only the name can change.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Group a student belongs to within a class.
 */
@Entity
@Table(name = "schuelerGruppe")
public class SchuelerGruppe implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the persistence provider when the row is inserted, so it stays 0 on a new object
	 * until it is stored.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idSchuelerKlasse")
	private SchuelerKlasse schuelerKlasse;

	/**
	 * No-argument constructor that JPA needs to load rows; it leaves both links and the name null.
	 */
	public SchuelerGruppe() {
	}

	@ManyToOne
	@JoinColumn(name = "idGegenstand")
	private Gegenstand gegenstand;

	private String gruppenName;

	public SchuelerGruppe(Gegenstand gegenstand, SchuelerKlasse schuelerKlasse, String gruppenName) {
		this.gegenstand = gegenstand;
		this.schuelerKlasse = schuelerKlasse;
		this.gruppenName = gruppenName;
	}

	public int getId() {
		return id;
	}

	public Gegenstand getGegenstand() {
		return gegenstand;
	}

	public SchuelerKlasse getSchuelerKlasse() {
		return schuelerKlasse;
	}

	public String getGruppenName() {
		return gruppenName;
	}

	public void setGruppenName(String gruppenName) {
		this.gruppenName = gruppenName;
	}
}
