/*
 * Persists one user's setting as a row of configUser, linked to its User through the column
 * idUser, and exposes the same text and type view as the other ConfigData values. Rows are read
 * per user with the named query ConfigUser.find. The fields are filled through the setters before
 * the entity is persisted.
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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A user's own value for an editable GlobalConfig entry of the same name.
 */
@Entity
@Table(name = "configUser")
@NamedQueries({
	// Returns every entry of the given user in no defined order, so a caller that matches by name
	// has to search the list.
	@NamedQuery(name = "ConfigUser.find", query = "SELECT c FROM ConfigUser c where c.user = :user") })
public class ConfigUser implements Serializable, ConfigData {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	private String name;

	@Lob
	private String text;

	// Stored as the enum's ordinal, so reordering the ConfigTyp constants changes how existing
	// rows are read.
	@Enumerated(EnumType.ORDINAL)
	private GlobalConfig.ConfigTyp typ;

	public ConfigUser() {
	}

	public int getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public GlobalConfig.ConfigTyp getTyp() {
		return typ;
	}

	public void setTyp(GlobalConfig.ConfigTyp typ) {
		this.typ = typ;
	}
}
