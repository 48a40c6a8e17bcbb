/*
 * Keeps name and value pairs about the database in the Info table. Rows are built with the
 * two-argument constructor, and their value is updated through setWert.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Named value about the database itself, for example the schema version "db_change".
 */
@Entity
@Table(name = "Info")
@NamedQueries({
	// Compares with LIKE, so % and _ in the name act as wildcards and a pattern can match several
	// rows.
	@NamedQuery(name = "Info.find", query = "SELECT i FROM Info i where i.name like :name") })
public class Info implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String name;

	private String wert;

	public Info() {
	}

	public Info(String name, String wert) {
		this.name = name;
		this.wert = wert;
	}

	public String getWert() {
		return wert;
	}

	public void setWert(String wert) {
		this.wert = wert;
	}
}
