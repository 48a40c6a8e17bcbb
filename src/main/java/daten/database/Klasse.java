package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A class of one school year. jahrgang counts the years of the course (1, 2, ...), schulstufe the
 * school level (for example 9); semester tells whether and how the class is split into semesters.
 */
@Entity
@Table(name = "klasse")
@NamedQueries({
	@NamedQuery(name = "Klasse.find", query = "SELECT k FROM Klasse k join k.abteilung a where a.schule = :schule and k.name = :name and k.schuljahr = :sj"),
	@NamedQuery(name = "Klasse.id", query = "SELECT k FROM Klasse k where k.id = :id") })
public class Klasse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// die Schüler der Klasse gehen mit ihr
	@OneToMany(mappedBy = "klasse", cascade = CascadeType.REMOVE)
	private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

	@OneToMany(mappedBy = "klasse")
	private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "idSchulTyp")
	private SchulTyp schultyp;

	@ManyToOne
	@JoinColumn(name = "idAbteilung")
	private Abteilung abteilung;

	// Id der Klasse im Klassenvorstand-Import (UNTIS)
	private int idKV;

	@Column(length = 40)
	private String alias;

	@Column(length = 40)
	private String name;

	private int jahrgang;

	private int schulstufe;

	@Enumerated(EnumType.ORDINAL)
	private Semestrierung semester;

	@ManyToOne
	@JoinColumn(name = "idSchuljahr")
	private Schuljahr schuljahr;

	@ManyToOne
	@JoinColumn(name = "idDorreza")
	private Dorreza dorreza;

	public Klasse() {
	}

	// Every class except one marked NichtSemestriert (or without a value) has two semesters.
	public boolean isSemestriert() {
		return semester != null && semester != Semestrierung.NichtSemestriert;
	}

	// The date must lie in the school year, and for a class held in one semester only in that
	// semester. Without a school year or date it does not fit.
	public boolean isDateOK(Date d) {
		if (schuljahr == null || d == null)
			return false;
		return schuljahr.fitsDate(d, semester == null ? Semestrierung.GanzesJahr : semester);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getJahrgang() {
		return jahrgang;
	}

	public Schuljahr getSchuljahr() {
		return schuljahr;
	}

	public void setSchuljahr(Schuljahr schuljahr) {
		this.schuljahr = schuljahr;
	}

	public static Klasse find(long id, EntityManager em) {
		return em.find(Klasse.class, (int) id);
	}

	public int getId() {
		return id;
	}

	public void setJahrgang(int jahrgang) {
		this.jahrgang = jahrgang;
	}

	public int getSchulstufe() {
		return schulstufe;
	}

	public void setSchulstufe(int schulstufe) {
		this.schulstufe = schulstufe;
	}

	public Semestrierung getSemester() {
		return semester;
	}

	public void setSemester(Semestrierung semester) {
		this.semester = semester;
	}

	public Dorreza getDorreza() {
		return dorreza;
	}

	public void setDorreza(Dorreza dorreza) {
		this.dorreza = dorreza;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getIdKV() {
		return idKV;
	}

	public void setIdKV(int idKV) {
		this.idKV = idKV;
	}

	public Abteilung getAbteilung() {
		return abteilung;
	}

	public void setAbteilung(Abteilung abteilung) {
		this.abteilung = abteilung;
	}

	public SchulTyp getSchultyp() {
		return schultyp;
	}

	public void setSchultyp(SchulTyp schultyp) {
		this.schultyp = schultyp;
	}

	public List<LehrerKlasse> getLehrerKlasses() {
		return lehrerKlasses;
	}

	public List<SchuelerKlasse> getSchuelerKlasses() {
		return schuelerKlasses;
	}

	public void setSchuelerKlasses(List<SchuelerKlasse> schuelerKlasses) {
		this.schuelerKlasses = schuelerKlasses;
	}

	/** Klassen mit derselben id sind gleich; ohne id nur dasselbe Objekt */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass())
			return false;
		Klasse k = (Klasse) obj;
		if (k.id == 0)
			return super.equals(obj);
		return k.id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
