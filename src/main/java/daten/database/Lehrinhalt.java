package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Entity for one curriculum content entry. It hangs off one Dorreza and one Gegenstand and is
 * matched to a class through jahrgang and semester.
 */
@Entity
@Table(name = "lehrinhalt")
@NamedQueries({
		@NamedQuery(name = "Lehrinhalt.find", query = "SELECT d FROM Lehrinhalt d where d.id like :id"),
		@NamedQuery(name = "Lehrinhalt.findAll", query = "SELECT d FROM Lehrinhalt d"),
		@NamedQuery(name = "Lehrinhalt.findDorreza", query = "SELECT d FROM Lehrinhalt d where d.dorreza =:lp"), })
public class Lehrinhalt implements Serializable, DorrezaComp {
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 200)
	private String kurzbezeichnung;

	// Returns the contents of the class's Dorreza for its schulstufe and the given semester. It
	// covers the teacher's own subject and the subjects that list it in gegenstaendeForDorreza.
	public static List<Lehrinhalt> findBySemester(LehrerKlasse lk, int sem, EntityManager em) {
		String sql = "select d from Lehrinhalt d join d.gegenstand g,  LehrerKlasse lk join lk.klasse k join k.dorreza l "
				+ " where d.dorreza = l and lk = :lk \t\tand d.jahrgang = lk.klasse.schulstufe"
				+ "      and lk.gegenstand = g \t\tand d.semester = :sem";

		// Direct matches come first. The list is never null; with no match it is empty.
		List<Lehrinhalt> li = em.createQuery(sql, Lehrinhalt.class).setParameter("lk", lk).setParameter("sem", sem)
				.getResultList();

		// zusätzlich Lehrinhalte von Gegenständen, denen der Gegenstand der LehrerKlasse zugeordnet ist
		sql = "select d from Lehrinhalt d join d.gegenstand g,  LehrerKlasse lk join lk.klasse k join k.dorreza l "
				+ " where d.dorreza = l and lk = :lk \t\tand d.jahrgang = lk.klasse.schulstufe"
				+ "      and lk.gegenstand MEMBER OF g.gegenstaendeForDorreza"
				+ " \t\tand d.semester = :sem";
		// Appended as is, with no duplicate check: a row found by both queries appears twice.
		li.addAll(
				em.createQuery(sql, Lehrinhalt.class).setParameter("lk", lk).setParameter("sem", sem).getResultList());

		return li;
	}	
	
	// Same two-step lookup as findBySemester, but without the semester filter, so all semesters of
	// the jahrgang are returned.
	public static List<Lehrinhalt> findByJahrgang(LehrerKlasse lk, EntityManager em) {
		String sql = "select d from Lehrinhalt d join d.gegenstand g,  LehrerKlasse lk join lk.klasse k join k.dorreza l "
				+ " where d.dorreza = l and lk = :lk \t\tand d.jahrgang = lk.klasse.schulstufe"
				+ "      and lk.gegenstand = g ";

		List<Lehrinhalt> li = em.createQuery(sql, Lehrinhalt.class).setParameter("lk", lk).getResultList();

		sql = "select d from Lehrinhalt d join d.gegenstand g,  LehrerKlasse lk join lk.klasse k join k.dorreza l "
				+ " where d.dorreza = l and lk = :lk \t\tand d.jahrgang = lk.klasse.schulstufe"
				+ "      and lk.gegenstand MEMBER OF g.gegenstaendeForDorreza ";
		li.addAll(em.createQuery(sql, Lehrinhalt.class).setParameter("lk", lk).getResultList());

		return li;
	}	

	// Owned by Note.negativerLehrinhalt, so only changes made on the Note side are written to the
	// database.
	@ManyToMany(mappedBy = "negativerLehrinhalt")
	private List<Note> negativeNote = new ArrayList<Note>();

	@ManyToMany
	private List<Deskriptor> deskriptoren = new ArrayList<Deskriptor>();

	private int level;

	private int semester;

	private int jahrgang;

	@Lob
	private String lehrinhalt;

	@Column(length = 200)
	private String kompetenzbereich;

	// The order of the list is stored, so reordering kompetenzen is persisted. New themes are
	// stored with the content.
	@ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "ID")
	@OrderColumn
	private List<Kompetenz> kompetenzen = new ArrayList<Kompetenz>();

	@ManyToOne
	@JoinColumn(name = "idDorreza")
	private Dorreza dorreza;

	@ManyToOne
	@JoinColumn(name = "idGegenstand")
	private Gegenstand gegenstand;

	// Not persisted; holds a UI selection only for the lifetime of this instance.
	@Transient
	private Kompetenz selectedThema;

	public Lehrinhalt() {
	}

	// Returns null, not an exception, when no row or more than one row matches.
	public static Lehrinhalt find(int id, EntityManager em) {
		Lehrinhalt d = null;
		try {
			d = (Lehrinhalt) em.createNamedQuery("Lehrinhalt.find").setParameter("id", id).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
		}
		return d;
	}

	// Leaves jahrgang at 0 and dorreza and gegenstand null, so they must be set before the
	// finders or equals can match this entry.
	public Lehrinhalt(String kurzbezeichnung, int level, String inhalt, int semester) {
		setLevel(level);
		this.kurzbezeichnung = kurzbezeichnung;
		this.lehrinhalt = inhalt;
		this.semester = semester;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Lehrinhalt li = (Lehrinhalt) obj;

		// Two persisted instances are equal by id alone; the content check below applies only
		// otherwise.
		if (li.id == this.id && this.id != 0)
			return true;

		// A null lehrinhalt or dorreza on the other object throws here, and the catch turns that
		// into "not equal".
		try {
			if (!li.lehrinhalt.equals(this.lehrinhalt)) {
				return false;
			}
			if (!(li.jahrgang == this.jahrgang))
				return false;
			if (!li.dorreza.equals(this.dorreza))
				return false;
			if (!(li.semester == this.semester))
				return false;
			// bei gleichem Inhalt nur gleich, wenn genau eine der beiden IDs 0 ist
			if ((li.id == 0 || this.id != 0) && (li.id != 0 || this.id == 0))
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Lehrinhalt [id=" + id + ", lehrinhalt=" + lehrinhalt + "]";
	}

	@Override
	public int hashCode() {
		// equals matches by id or by content, so only a value shared by all instances is consistent
		return getClass().hashCode();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKurzbezeichnung() {
		return kurzbezeichnung;
	}

	public void setKurzbezeichnung(String kurzbezeichnung) {
		this.kurzbezeichnung = kurzbezeichnung;
	}

	public int getSemester() {
		return semester;
	}

	public void setSemester(int semester) {
		this.semester = semester;
	}

	public String getLehrinhalt() {
		return lehrinhalt;
	}

	public void setLehrinhalt(String inhalt) {
		this.lehrinhalt = inhalt;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public List<Note> getNegativeNote() {
		return negativeNote;
	}

	public void setNegativeNote(List<Note> negativeNote) {
		this.negativeNote = negativeNote;
	}

	public List<Deskriptor> getDeskriptoren() {
		return this.deskriptoren;
	}

	public void setDeskriptoren(List<Deskriptor> deskriptoren) {
		this.deskriptoren = deskriptoren;
	}

	public Kompetenz getSelectedThema() {
		return selectedThema;
	}

	public void setSelectedThema(Kompetenz selectedThema) {
		this.selectedThema = selectedThema;
	}

	@Override
	public int getJahrgang() {
		return jahrgang;
	}

	public void setJahrgang(int jahrgang) {
		this.jahrgang = jahrgang;
	}

	public String getKompetenzbereich() {
		return kompetenzbereich;
	}

	public void setKompetenzbereich(String kompetenzbereich) {
		this.kompetenzbereich = kompetenzbereich;
	}

	public List<Kompetenz> getKompetenzen() {
		return this.kompetenzen;
	}

	public void setKompetenzen(List<Kompetenz> kompetenzen) {
		this.kompetenzen = kompetenzen;
	}

	public Dorreza getDorreza() {
		return dorreza;
	}

	public void setDorreza(Dorreza dorreza) {
		this.dorreza = dorreza;
	}

	public Gegenstand getGegenstand() {
		return gegenstand;
	}

	public void setGegenstand(Gegenstand gegenstand) {
		this.gegenstand = gegenstand;
	}

	// Only the first descriptor is shown; an empty list yields "".
	public String getDeskriptorString() {
		return deskriptoren.size() > 0 ? deskriptoren.get(0).getDeskriptor() : "";
	}

}
