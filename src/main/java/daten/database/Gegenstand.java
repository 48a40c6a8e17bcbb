/*
 * Maps a school subject to the gegenstand table, together with its links to categories, school
 * types, teacher assignments, learning contents and descriptors. Lookups go by abbreviation or
 * name through named queries, which give null for a missing or ambiguous match, or by primary key.
 * Equality in collections rests on the database id through equals and hashCode.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * School subject. gegenstaendeForDorreza lists further subjects whose curriculum entries also
 * apply to this one.
 */
@Entity
@Table(name = "gegenstand")
@NamedQuery(name = "Gegenstand.find", query = "SELECT g FROM Gegenstand g where g.kuerzel = :kuerzel")
@NamedQuery(name = "Gegenstand.findName", query = "SELECT g FROM Gegenstand g where g.name = :name")
@NamedQuery(name = "Gegenstand.findAll", query = "SELECT g FROM Gegenstand g order by g.kuerzel")
public class Gegenstand implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// Hauptkategorien der Fragensammlung, denen der Gegenstand zugeordnet ist
	@ManyToMany
	private List<Category> categories = new ArrayList<>();

	/**
	 * Inverse side of SchulTyp.gegenstaende: the join rows are written from the SchulTyp side, so
	 * adding to this list alone is not persisted.
	 */
	@ManyToMany(mappedBy = "gegenstaende")
	private List<SchulTyp> schultypen = new ArrayList<>();

	private String name;

	private String kuerzel;

	/**
	 * Owning side of a self-referencing many-to-many, so entries added here are written to its
	 * join table on flush.
	 */
	@ManyToMany
	private List<Gegenstand> gegenstaendeForDorreza = new ArrayList<>();

	/**
	 * Inverse side of LehrerKlasse.gegenstand; the foreign key is set on LehrerKlasse.
	 */
	@OneToMany(mappedBy = "gegenstand")
	private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

	@OneToMany(mappedBy = "gegenstand")
	private List<Lehrinhalt> lehrinhalte = new ArrayList<>();

	@OneToMany(mappedBy = "gegenstand")
	private List<Deskriptor> deskriptoren = new ArrayList<>();

	public Gegenstand() {
	}

	// Returns null when no subject or more than one has this abbreviation.
	public static Gegenstand find(String kuerzel, EntityManager em) {
		try {
			return em.createNamedQuery("Gegenstand.find", Gegenstand.class).setParameter("kuerzel", kuerzel).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
			return null;
		}
	}

	// Returns null when no subject or more than one has this name.
	public static Gegenstand findName(String name, EntityManager em) {
		try {
			return em.createNamedQuery("Gegenstand.findName", Gegenstand.class).setParameter("name", name).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
			return null;
		}
	}

	// Name of the first main category of the question collection the subject belongs to, or null.
	public String getCategoryName() {
		// The empty check keeps get(0) from throwing; when there are several categories, only the
		// first in list order counts.
		return categories.isEmpty() ? null : categories.get(0).getName();
	}

	public static Gegenstand find(int id, EntityManager em) {
		// em.find gives null when no row has this id.
		return em.find(Gegenstand.class, id);
	}

	public int getId() {
		return id;
	}

	/**
	 * Changing the id changes hashCode, so an instance must not be given a new id while it sits in
	 * a hash-based set or map.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getKuerzel() {
		return kuerzel;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKuerzel(String kuerzel) {
		this.kuerzel = kuerzel;
	}

	public List<Gegenstand> getGegenstaendeForDorreza() {
		return gegenstaendeForDorreza;
	}

	public List<LehrerKlasse> getLehrerKlasses() {
		return lehrerKlasses;
	}

	public List<Lehrinhalt> getLehrinhalte() {
		return lehrinhalte;
	}

	public List<Deskriptor> getDeskriptoren() {
		return deskriptoren;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public List<SchulTyp> getSchultypen() {
		return schultypen;
	}

	/** Gegenstände mit derselben id sind gleich; ohne id nur dasselbe Objekt */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass())
			return false;
		Gegenstand g = (Gegenstand) obj;
		// An unsaved object (id 0) equals only itself. For example, two new subjects that both
		// have id 0 are unequal, while a saved one with id 7 equals any other instance with id 7.
		if (g.id == 0)
			return super.equals(obj);
		return g.id == id;
	}

	@Override
	public int hashCode() {
		// Matches equals: instances that are equal by id share that id as their hash, and all
		// unsaved ones hash to 0.
		return id;
	}
}
