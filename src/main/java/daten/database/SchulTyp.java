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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Type of school; a school offers one or more types.
 */
@Entity
@Table(name = "schulTyp")
@NamedQueries({
	@NamedQuery(name = "SchulTyp.findAll", query = "SELECT s FROM SchulTyp s") })
public class SchulTyp implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	// Inverse side of Schule.schulTypen; the school's list is what gets stored.
	@ManyToMany(mappedBy = "schulTypen")
	private List<Schule> schulen = new ArrayList<>();

	public SchulTyp() {
	}

	public List<Schule> getSchulen() {
		return schulen;
	}
}
