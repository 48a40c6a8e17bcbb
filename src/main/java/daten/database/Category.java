package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * Folder of the question collection. The categories form a tree: the root has no parent, and its
 * children are the main categories.
 */
@Entity
@Table(name = "category")
@NamedQueries({
	@NamedQuery(name = "Category.findAll", query = "SELECT c FROM Category c"),
	@NamedQuery(name = "Category.findRoot", query = "SELECT c FROM Category c where c.parent is null"),
	@NamedQuery(name = "Category.findMain", query = "SELECT c FROM Category c where c.parent.parent is null order by c.name")})
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 200)
	private String name = "";

	@ManyToOne
	@JoinColumn(name = "idParent")
	@CascadeOnDelete
	private Category parent;

	@OneToMany(mappedBy = "parent")
	@OrderBy("name")
	private List<Category> categories = new ArrayList<>();

	@OneToMany(mappedBy = "category")
	@OrderBy("name")
	private List<Question> questions = new ArrayList<>();

	// Questions that were linked through the former many-to-many relation Question.categories.
	@ManyToMany(mappedBy = "categories")
	private List<Question> questionsOld = new ArrayList<>();

	@ManyToMany
	private List<Kompetenz> kompetenzen = new ArrayList<>();

	public Category() {
	}

	/**
	 * Names from the main category down to this one, separated by "/"; the root is left out.
	 */
	public String getCategoryPath() {
		if (parent == null || parent.parent == null)
			return name;
		return parent.getCategoryPath() + "/" + name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public List<Question> getQuestionsOld() {
		return questionsOld;
	}
}
