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
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Table;

/**
 * The persistent class for the deskriptor database table.
 * 
 */
@Entity
@Table(name = "deskriptor")
@NamedQueries({
	// Matches the id through like, bound to an int parameter.
	@NamedQuery(name = "Deskriptor.find", query = "SELECT d FROM Deskriptor d where d.id like :id"),
	@NamedQuery(name = "Deskriptor.findAll", query = "SELECT d FROM Deskriptor d"),
	@NamedQuery(name = "Deskriptor.findDorreza", query = "SELECT d FROM Deskriptor d where d.dorreza =:lp")
})
public class Deskriptor implements Serializable, DorrezaComp{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 200)
	private String kurzbezeichnung;
	

	// Runs two queries and concatenates the results. Both restrict to the Dorreza of the
	// LehrerKlasse's Klasse and to jahrgang equal to its schulstufe. The first matches descriptors
	// whose Gegenstand is the class's subject. The second matches those whose Gegenstand lists
	// that subject in gegenstaendeForDorreza. Duplicates are not removed.
	public static List<Deskriptor> findBySemester(LehrerKlasse lk, int sem, EntityManager em) {
		String sql = "select d from Deskriptor d join d.gegenstand g,  LehrerKlasse lk join lk.klasse k join k.dorreza l "
				+ " where d.dorreza = l"
				+ " and lk = :lk"
				+ " and d.jahrgang = lk.klasse.schulstufe"
				+ " and d.semester = :sem "
				+ " and lk.gegenstand = g ";
		List<Deskriptor> deskr = em.createQuery(sql, Deskriptor.class)
		.setParameter("lk", lk)
		.setParameter("sem", sem)
		.getResultList();
		// Jetzt alle aus dem Gegenstandskatalog
		sql = "select d from Deskriptor d join d.gegenstand g,  LehrerKlasse lk join lk.klasse k join k.dorreza l "
				+ " where d.dorreza = l"
				+ " and lk = :lk"
				+ " and d.jahrgang = lk.klasse.schulstufe"
				+ " and d.semester = :sem "
				+ " and lk.gegenstand MEMBER OF g.gegenstaendeForDorreza ";
		deskr.addAll(em.createQuery(sql, Deskriptor.class)
				.setParameter("lk", lk)
				.setParameter("sem", sem)
				.getResultList());
		return deskr;
	}

	// Same two queries as findBySemester, but without the semester filter.
	public static List<Deskriptor> findByJahrgang(LehrerKlasse lk, EntityManager em) {
		String sql = "select d from Deskriptor d join d.gegenstand g,  LehrerKlasse lk join lk.klasse k join k.dorreza l "
				+ " where d.dorreza = l"
				+ " and lk = :lk"
				+ " and d.jahrgang = lk.klasse.schulstufe"
				+ " and lk.gegenstand = g ";
		List<Deskriptor> deskr = em.createQuery(sql, Deskriptor.class)
		.setParameter("lk", lk)
		.getResultList();
		// Jetzt alle aus dem Gegenstandskatalog
		sql = "select d from Deskriptor d join d.gegenstand g,  LehrerKlasse lk join lk.klasse k join k.dorreza l "
				+ " where d.dorreza = l"
				+ " and lk = :lk"
				+ " and d.jahrgang = lk.klasse.schulstufe"
				+ " and lk.gegenstand MEMBER OF g.gegenstaendeForDorreza ";
		deskr.addAll(em.createQuery(sql, Deskriptor.class)
				.setParameter("lk", lk)
				.getResultList());
		return deskr;
	}

	// The owning side is Note.negativeDeskriptoren; changing only this list does not persist the
	// link.
	@ManyToMany(mappedBy = "negativeDeskriptoren")
	private List<Note> negativeNote = new ArrayList<Note>();

	// The owning side is Lehrinhalt.deskriptoren; changing only this list does not persist the
	// link.
	@ManyToMany(mappedBy = "deskriptoren")
	private List<Lehrinhalt> lehrinhalte = new ArrayList<Lehrinhalt>();

	// Kompetenzen des Deskriptors, nach denen die Kompetenz-Statistik (CalcErgebnisse) gliedert
	@ManyToMany
	@JoinTable(name = "deskriptor_kompetenz", joinColumns = @JoinColumn(name = "deskriptoren_ID"), inverseJoinColumns = @JoinColumn(name = "kompetenzen_ID"))
	private List<Kompetenz> kompetenzen = new ArrayList<Kompetenz>();

	private int level;

	private int semester;

	private int jahrgang;

	@Lob
	private String deskriptor;

	@Column(length = 200)
	private String kompetenzbereich;

	@ManyToOne
	@JoinColumn(name = "idDorreza")	
	private Dorreza dorreza;

	@ManyToOne
	@JoinColumn(name = "idGegenstand")	
	private Gegenstand gegenstand;

	public Deskriptor() {
	}
	
	// Returns null when no row or more than one row matches.
	public static Deskriptor find(int id, EntityManager em) {
		Deskriptor d = null;
		try {
			d = (Deskriptor) em.createNamedQuery("Deskriptor.find").setParameter("id", id).getSingleResult();
		}catch(NoResultException|NonUniqueResultException e) {}
		return d;
	}
	

	@Override
	public String toString() {
		return "Deskriptor [id=" + id + ", deskriptor=" + deskriptor + "]";
	}

	
	
	
	// Leaves jahrgang at 0 and dorreza and gegenstand at null.
	public Deskriptor(String kurzbezeichnung, int level, String deskriptor, int semester) {
		super();
		setLevel(level);
		this.kurzbezeichnung = kurzbezeichnung;
		this.deskriptor = deskriptor;
		this.semester = semester;
	
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			 return false;
		}
		Deskriptor descr =  (Deskriptor) obj;
		// The same nonzero id means equal, without comparing fields.
		if (descr.id == id && descr.id != 0) {
			return true;			
		}
		try {
			// Otherwise equal only if deskriptor, jahrgang, dorreza and semester match and
			// exactly one of the two has id 0. Two distinct instances that both have id 0 are never equal.
			// A null deskriptor or dorreza throws, and that is caught as not equal.
			if ((!descr.deskriptor.equals(deskriptor)) 
					|| descr.jahrgang != jahrgang
					|| !descr.dorreza.equals(dorreza)
					|| descr.semester != semester
					|| ((descr.id != 0 && id !=0) || (descr.id == 0 && id == 0))
				) {
				return false;				
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}		
	
	
	



	@Override
	public int hashCode() {
		// equals matches by id alone or by the fields, so only a value shared by all instances is consistent.
		return getClass().hashCode();
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKurzbezeichnung() {
		return this.kurzbezeichnung;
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

	public String getDeskriptor() {
		return this.deskriptor;
	}

	public void setDeskriptor(String deskriptor) {
		this.deskriptor = deskriptor;
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public List<Note> getNegativeNote() {
		return this.negativeNote;
	}

	public void setNegativeNote(List<Note> negativeNote) {
		this.negativeNote = negativeNote;
	}

	public List<Lehrinhalt> getLehrinhalte() {
		return this.lehrinhalte;
	}

	public void setLehrinhalte(List<Lehrinhalt> lehrinhalte) {
		this.lehrinhalte = lehrinhalte;
	}

	@Override
	public int getJahrgang() {
		return jahrgang;
	}

	public void setJahrgang(int jahrgang) {
		this.jahrgang = jahrgang;
	}

	public String getKompetenzbereich() {
		return this.kompetenzbereich;
	}

	public void setKompetenzbereich(String kompetenzbereich) {
		this.kompetenzbereich = kompetenzbereich;
	}

	public Dorreza getDorreza() {
		return this.dorreza;
	}

	public void setDorreza(Dorreza dorreza) {
		this.dorreza = dorreza;
	}

	public Gegenstand getGegenstand() {
		return this.gegenstand;
	}

	public void setGegenstand(Gegenstand gegenstand) {
		this.gegenstand = gegenstand;
	}

}
