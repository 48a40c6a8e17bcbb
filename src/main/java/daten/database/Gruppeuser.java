/*
 * Persists a membership row in gruppeuser, whose user is stored through the foreign key column
 * idUser.
 */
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
 * Membership of a user in a group.
 */
@Entity
@Table(name = "gruppeuser")
public class Gruppeuser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	/**
	 * Owning side of the link, so setUser decides the idUser value written on flush; a null user
	 * writes a null key.
	 */
	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	public Gruppeuser() {
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
