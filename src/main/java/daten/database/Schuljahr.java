/*
 * Persistent entity for a named period with a start (von), an end (bis), a split date (semester)
 * and a flag that makes it match any date. It owns a name-ordered list of Klasse rows. Named
 * queries and static helpers use a caller-supplied EntityManager to fetch the period around now,
 * one year ago, or the next one to start. fitsDate and adaptSemestrierung use the split date to
 * test a date against the whole period or one half of it. addKlasse and findKlasse create and look
 * up classes by name and keep both sides of the relation linked.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "schuljahr")
@NamedQueries({ 
	// findAll lists the newest start first; current uses strict comparisons, so a date equal to
	// von or bis matches nothing.
	@NamedQuery(name = "Schuljahr.findAll", query = "SELECT s FROM Schuljahr s order by s.von desc"),
	@NamedQuery(name = "Schuljahr.id", query = "SELECT s FROM Schuljahr s where s.id = :id"),
	@NamedQuery(name = "Schuljahr.current", query = "SELECT sj FROM Schuljahr sj where sj.von < :date and sj.bis > :date"),
	@NamedQuery(name = "Schuljahr.find", query = "SELECT s FROM Schuljahr s where s.name like :name") })
public class Schuljahr implements Serializable, Selectable {

	private static final long serialVersionUID = 1L;

	// An id of 0 marks an instance not yet persisted; equals and findKlasse both branch on it.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Temporal(TemporalType.DATE)
	private Date bis;

	@Column(nullable = false, length = 40)
	private String name;

	@Temporal(TemporalType.DATE)
	private Date von;

	// Split date between the halves: the winter half runs from von to semester and the summer half
	// from semester to bis, both inclusive.
	@Temporal(TemporalType.DATE)
	private Date semester;

	// When true, the single-argument fitsDate accepts any date without reading von or bis.
	private boolean immerGueltig = false;

	// A non-zero id on the other object means only ids are compared. Otherwise the flag, bis, von
	// and name must all match, and a null field on the other object ends as false through the
	// caught exception.
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		Schuljahr sj = (Schuljahr) obj;
		if (sj.id != 0)
			return sj.getId() == id;
		try {
			if (sj.immerGueltig != immerGueltig)
				return false;

			if (sj.bis.equals(bis) && sj.von.equals(von) && sj.name.equals(name))
				return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	// A constant per class keeps equal objects at equal hashes, whether equality compared ids or
	// fields; every instance lands in the same bucket.
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	
	@Override
	public String toString() {
		return name;
	}
	
	// Both bounds are exclusive, so a d exactly equal to von or bis returns false; a missing von
	// or bis also gives false through the caught exception.
	public boolean fitsDate( Date d ) {
		if( immerGueltig )
			return true;
		try {
			if( von.before( d ) && bis.after( d) )
				return true;
			
			return false;
			
		} catch( Exception e ) {
			return false;
		}
	}
	
	// The whole-year cases use the exclusive test and honour immerGueltig; the half cases use the
	// inclusive test, ignore the flag and need semester, von and bis to be set.
	public boolean fitsDate( Date d, Semestrierung sem ) {
		switch (sem) {
		case NichtSemestriert:
		case GanzesJahr:
		case wechselnd:
			return this.fitsDate(d);
		case Wintersemester:
			return checkDateInRange(von, d, semester);
		case Sommersemester:
			return checkDateInRange(semester, d, bis);
		case AktuellesSemester:
			// The half is chosen from the current time; a time exactly on semester counts as winter here.
			return (new Date()).after( semester ) ? checkDateInRange(semester, d, bis) : checkDateInRange(von, d, semester);

		default:
			return false;
		}
	}
	
	// Maps a requested Semestrierung to the half actually tested, using the same current-time rule
	// as fitsDate, so callers can tell which range a date was checked against.
	public Semestrierung adaptSemestrierung( Semestrierung sem ) {
		switch( sem ) {
		case NichtSemestriert:
		case GanzesJahr:
		case wechselnd:
			return Semestrierung.GanzesJahr;
		case Wintersemester:
			return Semestrierung.Wintersemester;
		case Sommersemester:
			return Semestrierung.Sommersemester;
		case AktuellesSemester:
			return (new Date()).after(semester) ? Semestrierung.Sommersemester : Semestrierung.Wintersemester;
		default:
			return null;
		}
	}
	
	// Inclusive on both ends: with start equal to semester, a date equal to semester fits the
	// summer half as well as the winter half.
	public boolean checkDateInRange( Date start, Date date, Date stop ) {
		if( (start.before(date) || start.equals(date)) && (stop.equals(date) || stop.after(date)) ) 
			return true;
		return false;
	}

	// getSingleResult throws when no row matches, so callers must handle a missing id.
	public static Schuljahr find(long id, EntityManager em) {
		return (Schuljahr) em.createNamedQuery("Schuljahr.id").setParameter("id", id).getSingleResult();
	}

	// If no period or more than one contains now, the exception is swallowed and a new unsaved
	// instance with id 0 and null dates comes back instead of null.
	public static Schuljahr current(EntityManager em) {
		Schuljahr sj = new Schuljahr();
		try {
			sj = em.createNamedQuery("Schuljahr.current", Schuljahr.class).setParameter("date", new Date())
					.getSingleResult();
		} catch (Exception ex) {
		}
		return sj;
	}

	// Same strict containment test for the moment one year before now; returns null when none or
	// several match.
	public static Schuljahr last(EntityManager em) {
		Schuljahr sj = null;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -1);
		Date lastYear = cal.getTime();
		try {
			sj = em
					.createQuery("SELECT sj FROM Schuljahr sj where sj.von < :date and sj.bis > :date",
							Schuljahr.class)
					.setParameter("date", lastYear).getSingleResult();
		} catch (Exception ex) {
		}
		return sj;
	}

	// Ordering by von makes the first element the earliest period starting after now; null when
	// none is scheduled.
	public static Schuljahr next(EntityManager em) {
		Date date = new Date();

		List<Schuljahr> sjList = em
				.createQuery("SELECT sj FROM Schuljahr sj where sj.von > :date order by sj.von", Schuljahr.class)
				.setParameter("date", date).getResultList();
		return sjList.size() > 0 ? sjList.get(0) : null;
	}

	// An unsaved instance (id <= 0) never reports a class, and any exception thrown during the
	// scan also yields null.
	public Klasse findKlasse(String name) {
		if (id <= 0)
			return null;
		try {
			for (Klasse k : klasses)
				if (k.getName().equals(name))
					return k;
		} catch (Exception e) {
		}

		return null;
	}

	// Since findKlasse finds nothing before the year has an id, each call on an unsaved year
	// appends another class, even for a repeated name.
	public Klasse addKlasse(String name) {
		Klasse k = findKlasse(name);
		if (k == null) {
			k = new Klasse();
			k.setName(name);
			k.setSchuljahr(this);
			addKlass(k);
		}
		return k;
	}

	// Cascade ALL carries persist, merge and remove to the classes; the list is loaded sorted by
	// name, but added items go to the end.
	@OneToMany(mappedBy = "schuljahr", cascade = CascadeType.ALL)
	@OrderBy("name")
	private List<Klasse> klasses = new ArrayList<>();

	public Schuljahr() {
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getBis() {
		return this.bis;
	}

	public void setBis(Date bis) {
		this.bis = bis;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getVon() {
		return this.von;
	}

	public void setVon(Date von) {
		this.von = von;
	}

	public List<Klasse> getKlasses() {
		return this.klasses;
	}

	public void setKlasses(List<Klasse> klasses) {
		this.klasses = klasses;
	}

	// Keeps both sides of the relation in step.
	public Klasse addKlass(Klasse klass) {
		getKlasses().add(klass);
		klass.setSchuljahr(this);

		return klass;
	}

	// Clearing the back reference keeps the class from still pointing at this year.
	public Klasse removeKlass(Klasse klass) {
		getKlasses().remove(klass);
		klass.setSchuljahr(null);

		return klass;
	}

	public String getText() {
		return getName();
	}

	public Date getSemester() {
		return this.semester;
	}

	public void setSemester(Date semester) {
		this.semester = semester;
	}

	public boolean isImmerGueltig() {
		return this.immerGueltig;
	}

	public void setImmerGueltig(boolean immerGueltig) {
		this.immerGueltig = immerGueltig;
	}

}
