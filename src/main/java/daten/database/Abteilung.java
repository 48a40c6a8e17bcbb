package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Department of a school.
 */
@Entity
@Table(name = "abteilung")
public class Abteilung implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idSchule")
	private Schule schule;

	public Abteilung() {
	}

	public Schule getSchule() {
		return schule;
	}

	public void setSchule(Schule schule) {
		this.schule = schule;
	}
}
