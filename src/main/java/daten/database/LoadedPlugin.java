/*
 * Records one plugin as a row with its name, classpath, full path and a load status. findAll lists
 * every row, and findClasspath selects rows by classpath. All fields are plain values set through
 * setters after the no-argument constructor.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A question plugin jar that the application loads at start.
 */
@Entity
@Table(name = "loadedPlugin")
@NamedQueries({
	// findClasspath returns a list, since classpath carries no unique constraint here.
	@NamedQuery(name = "LoadedPlugin.findAll", query = "SELECT p FROM LoadedPlugin p"),
	@NamedQuery(name = "LoadedPlugin.findClasspath", query = "SELECT p FROM LoadedPlugin p where p.classpath = :classpath") })
public class LoadedPlugin implements Serializable {

	private static final long serialVersionUID = 1L;

	// Saved by ordinal, so geladen is 0 and Fehler is 1 in the table; inserting or reordering
	// constants changes the meaning of stored rows.
	public enum PluginStatus {
		geladen, Fehler
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String name;

	// The value matched by the findClasspath query.
	private String classpath;

	private String fullPath;

	@Enumerated(EnumType.ORDINAL)
	private PluginStatus status;

	public LoadedPlugin() {
	}

	public String getName() {
		return name;
	}

	public String getClasspath() {
		return classpath;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setStatus(PluginStatus status) {
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public PluginStatus getStatus() {
		return status;
	}
}
