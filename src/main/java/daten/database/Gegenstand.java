package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * School subject. gegenstaendeForDorreza lists further subjects whose curriculum entries also
 * apply to this one.
 */
@Entity
@Table(name = "gegenstand")
public class Gegenstand implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String name;

	private String kuerzel;

	@ManyToMany
	private List<Gegenstand> gegenstaendeForDorreza = new ArrayList<>();

	public Gegenstand() {
	}

	public String getName() {
		return name;
	}

	public String getKuerzel() {
		return kuerzel;
	}
}
