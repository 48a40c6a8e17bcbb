/*
 * Entity for a kind of activity, identified by its description text, with an optional image name.
 * find maps a type taken from elsewhere, such as one built during XML import with only the
 * description set, onto the row stored in the current database.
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
import javax.persistence.EntityManager;

/**
 * Kind of an activity, named by its description: Test, Folder, Dokument, Projekt or InetLink.
 */
@Entity
@Table(name = "activitytype")
@NamedQueries({
	// Exact match on description; find expects it to return exactly one row.
	@NamedQuery(name = "ActivityType.find", query = "SELECT a FROM ActivityType a where a.description = :name"),
	@NamedQuery(name = "ActivityType.findAll", query = "SELECT a FROM ActivityType a") })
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

	private String imageName;

	// Sucht die Art gleichen Namens in dieser Datenbank; mit sameDB zuerst über die id
	public static ActivityType find(ActivityType t, boolean sameDB, EntityManager em) {
		if (t == null)
			return null;
		// With sameDB the id is tried first; an id with no row falls through to the name lookup.
		if (sameDB) {
			ActivityType x = em.find(ActivityType.class, t.id);
			if (x != null)
				return x;
		}
		// getSingleResult throws when no type or several types carry this description, so each
		// looked-up description must exist exactly once.
		return em.createNamedQuery("ActivityType.find", ActivityType.class).setParameter("name", t.description)
				.getSingleResult();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
}
