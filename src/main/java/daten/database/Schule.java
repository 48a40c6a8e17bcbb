/*
 * JPA entity for a school: contact fields, semester settings, cascaded departments, configs and
 * users, and school types. find clears the shared cache before reading by id and yields null on
 * any failure. equals matches by id or, when the argument has none, by name and code. The constant
 * hashCode keeps both equals branches usable in hash collections. Through Selectable, getId and
 * getText give the id and the name.
 */
package daten.database;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity // Defines an entity. The entity class name must be unique.
@Table(name = "schule") // These annotations can be used to specify the corresponding table, catalog and schema for the entity.

@NamedQueries({
	// LIKE lets the parameter carry the wildcards % and _, and the parameter called name is
	// matched against schulkennzahl.
	@NamedQuery( 
			name = "Schule.find", 
			query = "SELECT s FROM Schule s where s.schulkennzahl like :name"),
	@NamedQuery( 
			name = "Schule.findID", 
			query = "SELECT s FROM Schule s where s.id = :id"),
	@NamedQuery( 
			name = "Schule.findAll", 
			query = "SELECT s FROM Schule s")
	})  //specifies a query written in EJB QL

public class Schule implements Serializable, Selectable {
	private static final long serialVersionUID = 1L;

	@Id
	// Specifies the primary key of an entity.
	// Auto specifies that the persistence provider should pick an
	// appropriate strategy for the particular datenbank
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// These text fields start as empty strings rather than null, so two new, unsaved schools with
	// no name or code set already compare equal.
	@Column(length = 100)
	private String adresse = "";

	@Column(length = 100)
	private String direktor = "";

	@Column(length = 100)
	private String email = "";
	@Column(length = 100)
	private String info = "";
	@Column(length = 100)
	private String name = "";
	@Column(length = 100)
	private String schulkennzahl = "";
	@Column(length = 100)
	private String telefon = "";
	@Column(length = 100)
	private String web = "";
	
	private boolean ungeradeWinterSemester = true;
	// Stored by position, so reordering the Semestrierung constants changes the meaning of rows
	// already saved.
	@Enumerated(EnumType.ORDINAL)
	private Semestrierung semestrierung;


	// With orphanRemoval, a department taken out of this list is deleted when the context flushes,
	// and removing the school removes all its departments.
	@OneToMany(mappedBy = "schule", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<Abteilung> abteilungs;

	@OneToMany(mappedBy="schule", orphanRemoval=true,cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<GlobalConfig> globalConfigs;
	
	// Users also cascade fully, so deleting a school deletes its users.
	@OneToMany(mappedBy="schule", orphanRemoval=true,cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<User> users;
	
	// Only persist cascades: saving a school saves new types with it, but removing it leaves the
	// types in place.
	@ManyToMany(cascade=CascadeType.PERSIST)
	private List<SchulTyp> schulTypen;

	// evictAll empties the whole second-level cache of the factory, for every entity type, so the
	// query reads current rows. getSingleResult throws when no row or several rows match, and that
	// throw becomes null here, like any other failure.
	public static Schule find(int id, EntityManager em) {
		em.getEntityManagerFactory().getCache().evictAll();
		try{
			return em.createNamedQuery("Schule.findID",Schule.class).setParameter("id",id).getSingleResult();
		}catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Schule s = (Schule) obj;
		// The branch depends only on the argument's id. For example, an argument with id 7 matches
		// only when this id is 7, while an argument with id 0 is matched by name and code even
		// when this id is set.
		if (s.id != 0) {
			return s.getId() == this.id;
		} else {
			if (Objects.equals(s.name, name) && Objects.equals(s.schulkennzahl, schulkennzahl)) {
				return true;
			} else {
				return false;
			}
		}
	}

	// Every Schule hashes alike, so hash collections compare each element by equals.
	@Override
	public int hashCode() {
		// equals may match by id alone or by name and code, so none can feed the hash.
		return getClass().hashCode();
	}

	// abteilungs has no initializer, so the list must be set or loaded before this call. Both
	// sides are updated because mappedBy makes Abteilung.schule the side that is written.
	public Abteilung addAbteilung(Abteilung abteilung) {
		getAbteilungs().add(abteilung);
		abteilung.setSchule(this);
		return abteilung;
	}

	// Clearing the back reference turns the department into an orphan, so it is deleted at flush.
	public Abteilung removeAbteilung(Abteilung abteilung) {
		getAbteilungs().remove(abteilung);
		abteilung.setSchule(null);
		return abteilung;
	}

	@Override
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAdresse() {
		return adresse;
	}

	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}

	public String getDirektor() {
		return direktor;
	}

	public void setDirektor(String direktor) {
		this.direktor = direktor;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchulkennzahl() {
		return schulkennzahl;
	}

	public void setSchulkennzahl(String schulkennzahl) {
		this.schulkennzahl = schulkennzahl;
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

	public List<Abteilung> getAbteilungs() {
		return abteilungs;
	}

	public void setAbteilungs(List<Abteilung> abteilungs) {
		this.abteilungs = abteilungs;
	}

	public List<SchulTyp> getSchulTypen() {
		return schulTypen;
	}

	public void setSchulTypen(List<SchulTyp> schulTypen) {
		this.schulTypen = schulTypen;
	}

	public boolean isUngeradeWinterSemester() {
		return ungeradeWinterSemester;
	}

	public void setUngeradeWinterSemester(boolean ungeradeWinterSemester) {
		this.ungeradeWinterSemester = ungeradeWinterSemester;
	}

	public Semestrierung getSemestrierung() {
		return semestrierung;
	}

	public void setSemestrierung(Semestrierung semestrierung) {
		this.semestrierung = semestrierung;
	}

	// The display text for a Selectable is the school name.
	@Override
	public String getText() {
		return name;
	}

}
