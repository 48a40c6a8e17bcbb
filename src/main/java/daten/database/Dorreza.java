/*
 * JPA entity for a Dorreza record that ties together its classes, descriptors and learning
 * contents, plus a department and a school type. Descriptors and contents are owned by this
 * entity, while classes are only mapped from the Klasse side. The subject assignment is kept as
 * one delimited string, which getGegenstandsZuordnungsHash parses and the map setter rebuilds.
 * isValid checks whether the record applies to a cohort, and equals falls back to comparing
 * content when the other object has no id yet.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "dorreza")
@NamedQueries({ @NamedQuery(name = "Dorreza.findAll", query = "SELECT l FROM Dorreza l"),
		@NamedQuery(name = "Dorreza.find", query = "SELECT l FROM Dorreza l join l.lehrinhalte li group by l"),
		@NamedQuery(name = "Dorreza.findId", query = "SELECT l FROM Dorreza l where l.id = :id"), })
public class Dorreza implements Serializable, Selectable {
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// No cascade here, so persisting this entity does not save its classes; the Klasse side holds
	// the join column.
	@OneToMany(mappedBy = "dorreza")
	public List<Klasse> klassen = new ArrayList<Klasse>();

	// With cascade ALL and orphanRemoval, removing a descriptor from this list deletes its row on
	// flush.
	@OneToMany(mappedBy = "dorreza", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	public List<Deskriptor> deskriptoren = new ArrayList<>();

	@OneToMany(mappedBy = "dorreza", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	public List<Lehrinhalt> lehrinhalte = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "idAbteilung")
	private Abteilung abteilung;

	@ManyToOne
	@JoinColumn(name = "idSchultyp")
	private SchulTyp schultyp;

	@Temporal(TemporalType.DATE)
	private Date inkraftSeit;

	private boolean semestriert;

	private int semestrAbSchulstufe = 2;

	@Lob
	private String bezeichnung = "";

	@Lob
	private String beschreibung = "";
	
	private int startJahrgang = 9;
	
	@Lob
	private String gegenstandsZuordnung = "";
	
	// Derives the year in which the cohort entered schulstufe 1 and requires inkraftSeit to fall
	// in that year or earlier. For a school year starting in year Y at schulstufe 3, that is Y -
	// 2. A null inkraftSeit is invalid, and sj.getVon() must not be null.
	public boolean isValid(Schuljahr sj, int schulstufe) {
		if (this.inkraftSeit == null)
			return false;
		Calendar cal = Calendar.getInstance();
		cal.setTime(inkraftSeit);
		int inkraft = cal.get(Calendar.YEAR);
		
		cal.setTime(sj.getVon());
		int schuljahr = cal.get(Calendar.YEAR);
		
		if (schuljahr - schulstufe + 1 >= inkraft)
			return true;
		
		return false;
	}

	// Returns null both when no row and when several rows match.
	public static Dorreza findDorreza(int id, EntityManager em) {
		Dorreza lp = null;
		try {
			lp = (Dorreza) em.createNamedQuery("Dorreza.findId").setParameter("id", id).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {

		}
		return lp; 
	}
	
	// Parses "a:b;c:d" into {a=b, c=d}. An entry without a colon throws inside the try and is
	// skipped. For "a:b:c" only a=b is kept, and a repeated key keeps its last value. Null or
	// empty input gives an empty map.
	public HashMap<String, String> getGegenstandsZuordnungsHash() {
		HashMap<String, String> userDefZuord = new HashMap<>();
		if (this.gegenstandsZuordnung == null || this.gegenstandsZuordnung.isEmpty())
			return userDefZuord;
		
		String[] zuord = gegenstandsZuordnung.split(";");
		
		for (String z : zuord) {
			try {
				String[] x = z.split(":");
				userDefZuord.put(x[0], x[1]);
			} catch (Exception e) {
				
			}
		}
		return userDefZuord;
	}
	
	// Inverse of the parser: {a=b} becomes "a:b", with entries joined by ";" in HashMap iteration
	// order. A null value is written as the text "null".
	public void setGegenstandsZuordnung(HashMap<String, String> zuordnung) {
		String zuord = "";
		for (String abk : zuordnung.keySet()) {
			if (zuord.length() > 0) zuord += ";";
			zuord += abk + ":";
			zuord += zuordnung.get(abk);
		}
		gegenstandsZuordnung = zuord;
	}
	
	@Override
	public String getText() {
		return this.getBezeichnung();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Dorreza lp = (Dorreza) obj;

		// The other object's id decides the mode. If it is set, only ids are compared. Otherwise
		// abteilung and schultyp are compared by reference, and bezeichnung and the assignment
		// string by value.
		if (lp.id != 0) {
			return lp.getId() == this.id;
		} else {
			if (!(lp.abteilung == this.abteilung))
				return false;
			else if (!Objects.equals(lp.bezeichnung, this.bezeichnung))
				return false;

			else if (!Objects.equals(lp.gegenstandsZuordnung, this.gegenstandsZuordnung))
				return false;

			else if (!(lp.schultyp == this.schultyp))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.id, this.abteilung, this.bezeichnung, this.gegenstandsZuordnung, this.schultyp);
	}

	@Override
	public String toString() {
		// Shows beschreibung when it is present and falls back to bezeichnung when it is null or
		// empty.
		return ((beschreibung== null || beschreibung.isEmpty()) ? bezeichnung : beschreibung); 
	}

	@Override
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<Klasse> getKlassen() {
		return this.klassen;
	}

	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}

	public List<Deskriptor> getDeskriptoren() {
		return this.deskriptoren;
	}

	public void setDeskriptoren(List<Deskriptor> deskriptoren) {
		this.deskriptoren = deskriptoren;
	}

	public SchulTyp getSchultyp() {
		return this.schultyp;
	}

	public void setSchultyp(SchulTyp schultyp) {
		this.schultyp = schultyp;
	}

	public Date getInkraftSeit() {
		return this.inkraftSeit;
	}

	public void setInkraftSeit(Date inkraftSeit) {
		this.inkraftSeit = inkraftSeit;
	}

	public boolean isSemestriert() {
		return semestriert;
	}

	public void setSemestriert(boolean semestriert) {
		this.semestriert = semestriert;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public int getSemestrAbSchulstufe() {
		return semestrAbSchulstufe;
	}

	public void setSemestrAbSchulstufe(int semestrAbSchulstufe) {
		this.semestrAbSchulstufe = semestrAbSchulstufe;
	}

	public Abteilung getAbteilung() {
		return abteilung;
	}

	public void setAbteilung(Abteilung abteilung) {
		this.abteilung = abteilung;
	}

	public List<Lehrinhalt> getLehrinhalte() {
		return lehrinhalte;
	}

	public void setLehrinhalte(List<Lehrinhalt> lehrinhalte) {
		this.lehrinhalte = lehrinhalte;
	}

	public String getGegenstandsZuordnung() {
		return gegenstandsZuordnung;
	}

	public void setGegenstandsZuordnung(String gegenstandsZuordnung) {
		this.gegenstandsZuordnung = gegenstandsZuordnung;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

	public void setBeschreibung(String beschreibung) {
		this.beschreibung = beschreibung;
	}

	public int getStartJahrgang() {
		return startJahrgang;
	}

	public void setStartJahrgang(int startJahrgang) {
		this.startJahrgang = startJahrgang;
	}

}
