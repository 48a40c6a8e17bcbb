/*
 * JPA entity for a department of a school: its name, a short label, contact fields, two directory
 * unit names, and links to its school, classes, Dorreza entries and question categories. The two
 * named queries look departments up per school sorted by name, or by short label. Only the school
 * and category links are owned here; the class and Dorreza lists mirror foreign keys held on the
 * other side.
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Department of a school.
 */
@Entity
@Table(name = "abteilung")
@NamedQueries({
	// Takes the school as a parameter, so it lists the departments of one school only, not every
	// row in the table.
	@NamedQuery(name = "Abteilung.findAll", query = "SELECT a FROM Abteilung a where a.schule = :schule order by a.name"),
	@NamedQuery(name = "Abteilung.Kurzbez", query = "SELECT a FROM Abteilung a where a.kurzBezeichnung = :kurzbezeichnung") })
public class Abteilung implements Serializable {

	private static final long serialVersionUID = 1L;

	// Generated by the provider on persist; until then the int field stays 0.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String name;

	// The Kurzbez query matches this value exactly; nothing in this mapping makes it unique.
	@Column(length = 20)
	private String kurzBezeichnung;

	// Kontaktdaten und Abteilungsvorstand
	private String email;

	private String telefon;

	private String web;

	private String av;

	// Organisationseinheiten der Lehrer und Schüler im Verzeichnis (LDAP)
	private String ouLehrer;

	private String ouSchueler;

	// Inverse side: Klasse holds the foreign key, so adding a class to this list alone stores no
	// link.
	@OneToMany(mappedBy = "abteilung")
	private List<Klasse> klasses = new ArrayList<>();

	// Same for Dorreza: the link is written from its abteilung field, not from this list.
	@OneToMany(mappedBy = "abteilung")
	private List<Dorreza> lehrplaene = new ArrayList<>();

	// Hauptkategorien der Fragensammlung, die zur Abteilung gehören
	@ManyToMany
	private List<Category> categories = new ArrayList<>();

	// Owning side with the idSchule foreign key; Abteilung.findAll filters on it.
	@ManyToOne
	@JoinColumn(name = "idSchule")
	private Schule schule;

	public Abteilung() {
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

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKurzBezeichnung() {
		return kurzBezeichnung;
	}

	public void setKurzBezeichnung(String kurzBezeichnung) {
		this.kurzBezeichnung = kurzBezeichnung;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelefon() {
		return telefon;
	}

	public void setTelefon(String telefon) {
		this.telefon = telefon;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getAv() {
		return av;
	}

	public void setAv(String av) {
		this.av = av;
	}

	public String getOuLehrer() {
		return ouLehrer;
	}

	public void setOuLehrer(String ouLehrer) {
		this.ouLehrer = ouLehrer;
	}

	public String getOuSchueler() {
		return ouSchueler;
	}

	public void setOuSchueler(String ouSchueler) {
		this.ouSchueler = ouSchueler;
	}

	public List<Klasse> getKlasses() {
		return klasses;
	}

	public List<Dorreza> getLehrplaene() {
		return lehrplaene;
	}

	public List<Category> getCategories() {
		return categories;
	}
}
