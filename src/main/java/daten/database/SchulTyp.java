/*
 * JPA entity for table schultyp holding a type name, a description and a starting school level,
 * together with its links to classes, subjects and schools. The two named queries load every type,
 * or only those whose typ equals the :name parameter. Each list starts empty, and its getter hands
 * out the live list, so changes made through a getter are what the persistence context sees. The
 * klassen link is the inverse side of Klasse.schultyp, so only changes made on the Klasse are
 * written.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Type of school; a school offers one or more types.
 */
@Entity
@Table(name = "schultyp")
@NamedQueries({
	// typ is not declared unique here, so SchulTyp.find can return more than one row.
	@NamedQuery(name = "SchulTyp.findAll", query = "SELECT s FROM SchulTyp s"),
	@NamedQuery(name = "SchulTyp.find", query = "SELECT s FROM SchulTyp s where s.typ = :name") })
public class SchulTyp implements Serializable {

	private static final long serialVersionUID = 1L;

	// Generated by the persistence provider on insert; it is 0 until then.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String typ;

	private String beschreibung;

	private int startSchulstufe;

	@OneToMany(mappedBy = "schultyp")
	private List<Klasse> klassen = new ArrayList<>();

	// Gegenstände, die in diesem Schultyp unterrichtet werden
	@ManyToMany
	private List<Gegenstand> gegenstaende = new ArrayList<>();

	// Inverse side of Schule.schulTypen; the school's list is what gets stored.
	@ManyToMany(mappedBy = "schulTypen")
	private List<Schule> schulen = new ArrayList<>();

	// Required by JPA; the setters fill typ, beschreibung and startSchulstufe afterwards.
	public SchulTyp() {
	}

	public List<Schule> getSchulen() {
		return schulen;
	}

	public int getId() {
		return id;
	}

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	public void setBeschreibung(String beschreibung) {
		this.beschreibung = beschreibung;
	}

	public int getStartSchulstufe() {
		return startSchulstufe;
	}

	public void setStartSchulstufe(int startSchulstufe) {
		this.startSchulstufe = startSchulstufe;
	}

	public List<Klasse> getKlassen() {
		return klassen;
	}

	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}
}
