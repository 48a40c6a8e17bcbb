/*
 * Keeps one student's semester grade in a LehrerKlasse, along with a warning flag and the
 * descriptors and contents not reached. Those two are held in many-to-many lists with their own
 * join tables. The constructor fixes class, user and semester, and the grade and warning are set
 * later. findByJahr selects by user and class only, so it can return one row for each semester.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Semester grade of one student in one LehrerKlasse, with the descriptors and contents that were
 * not reached.
 */
@Entity
@Table(name = "note")
@NamedQueries({
	@NamedQuery(name = "Note.findByJahr", query = "SELECT n FROM Note n where n.user = :u and n.lehrerKlasse = :lk") })
public class Note implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	// Stored as Semestrierung's ordinal, so the order of the constants must stay fixed.
	@Enumerated(EnumType.ORDINAL)
	private Semestrierung semester;

	// Starts empty rather than null, so callers can add to it directly; the link rows live in
	// noten_deskriptor.
	@ManyToMany
	@JoinTable(name = "noten_deskriptor")
	private List<Deskriptor> negativeDeskriptoren = new ArrayList<>();

	@ManyToMany
	@JoinTable(name = "noten_lehrinhalt")
	private List<Lehrinhalt> negativerLehrinhalt = new ArrayList<>();

	public Note() {
	}

	public Note(LehrerKlasse lehrerKlasse, User user, Semestrierung semester) {
		this.lehrerKlasse = lehrerKlasse;
		this.user = user;
		this.semester = semester;
	}

	public User getUser() {
		return user;
	}

	public Semestrierung getSemester() {
		return semester;
	}

	// Semesternote als Ziffer ("1" bis "5"), null solange keine vergeben ist
	private String note;

	// False until set, so a new grade carries no warning.
	private boolean mahnung;

	public int getId() {
		return id;
	}

	public LehrerKlasse getLehrerKlasse() {
		return lehrerKlasse;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isMahnung() {
		return mahnung;
	}

	public void setMahnung(boolean mahnung) {
		this.mahnung = mahnung;
	}

	public List<Deskriptor> getNegativeDeskriptoren() {
		return negativeDeskriptoren;
	}

	// Returns the live list; entries added through it become noten_lehrinhalt rows when stored.
	public List<Lehrinhalt> getNegativerLehrinhalt() {
		return negativerLehrinhalt;
	}
}
