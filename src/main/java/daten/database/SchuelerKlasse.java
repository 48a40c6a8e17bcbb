package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * The persistent class for the schuelerKlasse database table.
 * 
 */
@Entity // Defines an entity. The entity class name must be unique.
@Table(name = "schuelerKlasse") // These annotations can be used to specify the corresponding table, catalog and schema for the entity.
@NamedQueries({
		@NamedQuery(name = "SchuelerKlasse.findAll", query = "SELECT s FROM SchuelerKlasse s"),
		@NamedQuery(name = "SchuelerKlasse.find", query = "SELECT s FROM SchuelerKlasse s where s.klasse = :klasse and s.user = :schueler")
})  //specifies a query written in EJB QL
public class SchuelerKlasse implements Serializable {
	private static final long serialVersionUID = 1L;
	@Id // Specifies the primary key of an entity
	// Auto specifies that the persistence provider should pick an
	// appropriate strategy for the particular datenbank
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false) // Specifies the name of the column your entity will be persisted to.
	private int id;

	// Specifies the name of the column your entity will be persisted to.
	// and whether it can be null, has unique values, an example column
	// definition, and so on
	@Column(name = "KatNr")
	private int katNr;

	private boolean mahnungSem1;

	private boolean mahnungSem2;

	// Starts empty rather than null, so callers can add without a check. It is stored through a
	// join table with default naming.
	@ManyToMany

	private List<Deskriptor> negativeDeskriptoren = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "idKlasse")
	private Klasse klasse;

	// Groups belong to this entry. Removing one from the list deletes it, and deleting the entry
	// deletes all its groups.
	@OneToMany(mappedBy = "schuelerKlasse", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<SchuelerGruppe> schuelerGruppen;

	// Every entry must reference a user, because the foreign key column idUser is not nullable.
	@ManyToOne
	@JoinColumn(name = "idUser", nullable = false)
	private User user;

	public SchuelerKlasse() {}
	
	// id 0 marks the entry as new, and the key is generated on persist.
	public SchuelerKlasse(User user, Klasse klasse, int KatNr) {
		id = 0;
		this.user = user;
		this.klasse = klasse;
		this.katNr = KatNr;
	}

	// Equality is by id alone. Two instances that are not yet persisted, both with id 0, compare
	// equal, while a saved one and a new one never do.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SchuelerKlasse sk = (SchuelerKlasse) obj;
		return sk.getId() == this.id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "[SchuelerKlasse:ID=" + id + ",KatNr=" + katNr + ",klasse=" + klasse + ",user=" + user + "]";
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getKatNr() {
		return katNr;
	}

	public void setKatNr(int katNr) {
		this.katNr = katNr;
	}

	public Klasse getKlasse() {
		return klasse;
	}

	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isMahnungSem1() {
		return mahnungSem1;
	}

	public void setMahnungSem1(boolean mahnungSem1) {
		this.mahnungSem1 = mahnungSem1;
	}

	public boolean isMahnungSem2() {
		return mahnungSem2;
	}

	public void setMahnungSem2(boolean mahnungSem2) {
		this.mahnungSem2 = mahnungSem2;
	}

	public List<SchuelerGruppe> getSchuelerGruppen() {
		return schuelerGruppen;
	}

	public void setSchuelerGruppen(List<SchuelerGruppe> schuelerGruppen) {
		this.schuelerGruppen = schuelerGruppen;
	}

	public List<Deskriptor> getNegativeDeskriptoren() {
		return negativeDeskriptoren;
	}

	public void setNegativeDeskriptoren(List<Deskriptor> negativeDeskriptoren) {
		this.negativeDeskriptoren = negativeDeskriptoren;
	}

}
