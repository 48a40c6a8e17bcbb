/*
 * Grants one user three flags in one category, stored as a row; isAllowed picks the flag for a
 * UserRightsModes value. The user and the flags come from the constructor or from setters, and the
 * category is set after construction.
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
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Rights of a user in a category of the question editor (Category.rechte): insert, change and
 * delete, for the category and everything below it.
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

	@ManyToOne
	@JoinColumn(name = "idCategory")
	private Category category;

	/**
	 * The flags default to false with the no-argument constructor, so a fresh row grants nothing.
	 */
	private boolean einfuegen;

	private boolean aendern;

	private boolean loeschen;

	public MoodleRechte() {
	}

	/**
	 * The category stays null here until setCategory is called.
	 */
	public MoodleRechte(User user, boolean einfuegen, boolean aendern, boolean loeschen) {
		this.user = user;
		this.einfuegen = einfuegen;
		this.aendern = aendern;
		this.loeschen = loeschen;
	}

	public boolean isAllowed(UserRightsModes mode) {
		// Example: isAllowed(Change) returns aendern; any value other than Insert, Change or
		// Delete reaches the final false.
		switch (mode) {
		case Insert: return einfuegen;
		case Change: return aendern;
		case Delete: return loeschen;
		}
		return false;
	}

	public User getUser() {
		return user;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public boolean isEinfuegen() {
		return einfuegen;
	}

	public void setEinfuegen(boolean einfuegen) {
		this.einfuegen = einfuegen;
	}

	public boolean isAendern() {
		return aendern;
	}

	public void setAendern(boolean aendern) {
		this.aendern = aendern;
	}

	public boolean isLoeschen() {
		return loeschen;
	}

	public void setLoeschen(boolean loeschen) {
		this.loeschen = loeschen;
	}
}
