package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.OneToMany;

/**
 * Joins several tests whose attempts are rated together, as set by gruppenModus.
 */
@Entity
@Table(name = "gruppierung")
public class Gruppierung implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum GroupModes {
		Bester_Versuch
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Enumerated(EnumType.ORDINAL)
	private GroupModes gruppenModus = GroupModes.Bester_Versuch;

	public Gruppierung() {
	}

	public GroupModes getGruppenModus() {
		return gruppenModus;
	}

	@OneToMany(mappedBy = "gruppierung")
	private List<Test> tests = new ArrayList<>();

	public int getId() {
		return id;
	}

	public List<Test> getTests() {
		return tests;
	}

	// Der erste Test der Gruppe ist der Haupttest; null bei einer leeren Gruppe
	public Test getFirstTest() {
		return tests.isEmpty() ? null : tests.get(0);
	}
}
