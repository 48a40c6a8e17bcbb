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
 * Kind of an activity, named by its description: Test, Folder, Document, Projekt or InetLink.
 */
@Entity
@Table(name = "activityType")
@NamedQueries({
	@NamedQuery(name = "ActivityType.find", query = "SELECT a FROM ActivityType a where a.description = :name") })
public class ActivityType implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String description;

	public ActivityType() {
	}

	public String getDescription() {
		return description;
	}
}
