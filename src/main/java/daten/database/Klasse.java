package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A class of one school year. jahrgang counts the years of the course (1, 2, ...), schulstufe the
 * school level (for example 9); semester tells whether and how the class is split into semesters.
 */
@Entity
@Table(name = "klasse")
public class Klasse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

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
}
