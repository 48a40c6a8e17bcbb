/*
 * Stores one web address of up to 2048 characters in the inetLink table, reachable from its
 * Activity.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Adresse einer Aktivität vom Typ "InetLink"
 */
@Entity
@Table(name = "inetLink")
public class InetLink implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 2048)
	private String link;

	/**
	 * Inverse side of Activity.links: the foreign key lives on Activity, so setActivity alone
	 * changes nothing in the database.
	 */
	@OneToOne(mappedBy = "links")
	private Activity activity;

	public InetLink() {
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
