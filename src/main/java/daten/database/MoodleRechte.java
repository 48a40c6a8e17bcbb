package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Rights of a user in the question editor; owned by the user (User.moodleRechte).
 */
@Entity
@Table(name = "moodleRechte")
public class MoodleRechte implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@OneToOne
	@JoinColumn(name = "idUser")
	@CascadeOnDelete
	private User user;

	public MoodleRechte() {
	}
}
