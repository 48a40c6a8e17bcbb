package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import daten.moodle.MoodleCategoryException;
import daten.tools.Conf;
import daten.tools.tex.Tex;
import daten.tools.tex.TexPrintContext;
import daten.tools.tex.TexPrintable;
import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Folder of the question collection. The categories form a tree: the root (name "") has no
 * parent, its children are the main categories (subjects), their children the categories of the
 * teachers (named as the user) or global categories, and below them the teachers' own categories.
 */
@Entity
@Table(name = "category")
@NamedQueries({
	@NamedQuery(name = "Category.findAll", query = "SELECT c FROM Category c"),
	@NamedQuery(name = "Category.findRoot", query = "SELECT c FROM Category c where c.parent is null"),
	@NamedQuery(name = "Category.findMain", query = "SELECT c FROM Category c where c.parent.parent is null order by c.name")})
public class Category implements Serializable, XMLsaveable, TexPrintable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToMany(mappedBy = "categories")
	private List<Abteilung> abteilungen = new ArrayList<>();

	@Column(length = 200)
	private String name = "";

	@ManyToOne
	@JoinColumn(name = "idParent")
	@CascadeOnDelete
	private Category parent;

	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL)
	@OrderColumn
	private List<Category> categories = new ArrayList<>();

	@OneToMany(mappedBy = "category", cascade = CascadeType.ALL)
	@OrderColumn
	private List<Question> questions = new ArrayList<>();

	// Questions that were linked through the former many-to-many relation Question.categories.
	@ManyToMany(mappedBy = "categories")
	private List<Question> questionsOld = new ArrayList<>();

	@ManyToMany
	private List<Kompetenz> kompetenzen = new ArrayList<>();

	@ManyToMany(mappedBy = "categories")
	private List<Gegenstand> gegenstaende = new ArrayList<>();

	@OneToMany(mappedBy = "category", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<MoodleRechte> rechte = new ArrayList<>();

	// Kompetenz and level that the questions of this category get (Tree.onSingleKompetenzOK).
	@ManyToOne
	private Kompetenz komp;

	private Level level;

	// Unit supplements of the datasets, one line per variable (see daten.tools.Variable).
	@Lob
	private String einheitenKorrText;

	private String einheitenKorr;

	private boolean useInternalCalc;

	private int idUser;

	private boolean privateCategory;

	private boolean globalCategory;

	private int countQuestions;

	private int countAllQuestions;

	public Category() {
	}

	/**
	 * Reads the format written by toLettoXML: &lt;category name="..."&gt; with the settings, the
	 * questions and the subcategories.
	 */
	public Category(Category parent, Node n, XMLconfig conf) {
		this.parent = parent;
		Node attr = n.getAttributes().getNamedItem("name");
		if (attr != null)
			name = attr.getNodeValue();
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node x = c.item(i);
			if (x.getNodeType() != Node.ELEMENT_NODE)
				continue;
			einheitenKorrText = XMLnode.LettoImportCData(einheitenKorrText, x, "einheitenKorrText");
			privateCategory = XMLnode.NodeImportBoolean(privateCategory, x, "privateCategory");
			globalCategory = XMLnode.NodeImportBoolean(globalCategory, x, "globalCategory");
			if (x.getNodeName().equals("question"))
				questions.add(new Question(this, x));
			else if (x.getNodeName().equals("category") || x.getNodeName().equals("test"))
				categories.add(new Category(this, x, conf));
		}
		countQuestions = questions.size();
	}

	/**
	 * Writes this category with its questions and subcategories (format of the .lto files).
	 */
	public void toLettoXML(Vector<String> xml, int tabs) {
		xml.add(XMLnode.tab(tabs) + "<category name=\"" + XMLnode.escapeAttribute(name) + "\">\n");
		if (einheitenKorrText != null)
			xml.add(XMLnode.XMLCData(tabs + 1, "einheitenKorrText", einheitenKorrText));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "privateCategory", privateCategory));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "globalCategory", globalCategory));
		for (Question q : questions)
			q.toXML(xml, tabs + 1, null);
		for (Category c : categories)
			c.toLettoXML(xml, tabs + 1);
		xml.add(XMLnode.tab(tabs) + "</category>\n");
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		toLettoXML(xml, tabs);
	}

	/**
	 * Moodle XML: a category entry with the path below the exported category, then its questions,
	 * then the subcategories.
	 */
	public void toXML(Vector<String> xml, XMLnode.XMLMODE mode, int tabs) {
		toXML(xml, mode, tabs, name);
	}

	private void toXML(Vector<String> xml, XMLnode.XMLMODE mode, int tabs, String path) {
		xml.add(XMLnode.tab(tabs) + "<question type=\"category\">\n");
		xml.add(XMLnode.tab(tabs + 1) + "<category>\n");
		xml.add(XMLnode.XMLCData(tabs + 2, "text", "$course$/" + path));
		xml.add(XMLnode.tab(tabs + 1) + "</category>\n");
		xml.add(XMLnode.tab(tabs) + "</question>\n");
		for (Question q : questions)
			q.toXML(xml, tabs, null);
		for (Category c : categories)
			c.toXML(xml, mode, tabs, path + "/" + c.name);
	}

	/**
	 * The subcategory of this name; it is created when it does not exist. With add set, an existing
	 * one is an error.
	 */
	public Category addCategory(String name, Category parent, boolean add) throws MoodleCategoryException {
		if (name == null || name.trim().isEmpty())
			throw new MoodleCategoryException("Leerer Kategoriename");
		Category c = parent.findSubCategory(name);
		if (c != null) {
			if (add)
				throw new MoodleCategoryException("Die Kategorie " + name + " besteht bereits");
			return c;
		}
		c = new Category();
		c.name = name;
		c.parent = parent;
		parent.categories.add(c);
		return c;
	}

	public void addQuestion(Question q) {
		questions.add(q);
		q.setCategory(this);
		countQuestions = questions.size();
	}

	/**
	 * Names from the main category down to this one, separated by "/"; the root is left out.
	 */
	public String getCategoryPath() {
		if (parent == null || parent.parent == null)
			return name;
		return parent.getCategoryPath() + "/" + name;
	}

	public String getPath() {
		return getCategoryPath();
	}

	/**
	 * Path of the parent; "" for the root and the main categories.
	 */
	public String getParentPath() {
		return parent == null ? "" : parent.getCategoryPath();
	}

	/**
	 * Number of ancestors: 0 for the root, 1 for a main category.
	 */
	public int getParentCount() {
		int n = 0;
		for (Category c = parent; c != null; c = c.parent)
			n++;
		return n;
	}

	/**
	 * Direct subcategory of this name, or null.
	 */
	public Category findSubCategory(String name) {
		for (Category c : categories)
			if (c.getName().equals(name))
				return c;
		return null;
	}

	/**
	 * Direct subcategory with this category path, or null.
	 */
	public Category getSubCategory(String path) {
		for (Category c : categories)
			if (c.getCategoryPath().equals(path))
				return c;
		return null;
	}

	public boolean contains(String name) {
		return findSubCategory(name) != null;
	}

	public boolean existSubcat(String name) {
		return contains(name);
	}

	/**
	 * The unit supplements of this category or of the nearest ancestor that has some; else the
	 * global default (datasetDefault).
	 */
	public String findEinheitenKorrText() {
		for (Category c = this; c != null; c = c.parent)
			if (c.einheitenKorrText != null && !c.einheitenKorrText.trim().isEmpty())
				return c.einheitenKorrText;
		String def = Conf.Get("datasetDefault");
		return def == null ? "" : def;
	}

	/**
	 * The competences of this category or of the nearest ancestor that has some.
	 */
	public List<Kompetenz> searchKompetenzen() {
		for (Category c = this; c != null; c = c.parent)
			if (c.kompetenzen.size() > 0)
				return c.kompetenzen;
		return kompetenzen;
	}

	/**
	 * Rights of user u in this category. The root and the main categories can't be changed; the
	 * category named as a user and everything below belongs to that user (to the admins when it is
	 * a global category); others need an entry in the rights of this category or of an ancestor
	 * that allows mode.
	 */
	public UserRights checkRights(User u, Question q, UserRightsModes mode, EntityManager em) {
		if (u == null)
			return UserRights.NoRights;
		if (parent == null || parent.parent == null)
			return u.getIsAdmin() ? UserRights.Admin_user : UserRights.MainCategory;
		Category userCat = this;
		while (userCat.parent.parent.parent != null)
			userCat = userCat.parent;
		if (userCat.name.equalsIgnoreCase(u.getName()) || (userCat.globalCategory && u.getIsAdmin())) {
			if (q != null && q.getIdUser() != 0 && q.getIdUser() != u.getId())
				return UserRights.Owner_foreign_Question;
			return UserRights.Owner;
		}
		for (Category c = this; c != null; c = c.parent)
			for (MoodleRechte r : c.rechte)
				if (r.getUser() != null && r.getUser().getId() == u.getId() && r.isAllowed(mode))
					return UserRights.RightGranted;
		return u.getIsAdmin() ? UserRights.Admin_user : UserRights.NoRights;
	}

	/**
	 * LaTeX der Fragen der Kategorie (im Modus rekursiv auch der Unterkategorien), jede Kategorie
	 * mit ihrem Namen als Überschrift; zwischen den Fragen je nach Modus eine neue Seite oder eine
	 * Linie.
	 */
	public String toTex(TexPrintContext context) {
		String ret = getQuestions().isEmpty() ? "" : "\\section*{" + Tex.stringToTex(name, false) + "}\n";
		for (int i = 0; i < getQuestions().size(); i++) {
			if (i > 0 && context.getMode().isNewPage())
				ret += "\\newpage\n";
			else if (i > 0 && context.getMode().isLine())
				ret += "\\hrule\\medskip\n";
			ret += getQuestions().get(i).toTex(context);
		}
		if (context.getMode().isRekursiv())
			for (Category c : getCategories())
				ret += c.toTex(context);
		return ret;
	}

	@Override
	public void generateTEX(TexPrintContext context) {
		Tex.writeTex(context, toTex(context));
	}

	/**
	 * Categories with the same id are equal (a category reloaded from the database replaces the
	 * one in the tree); without an id only the same instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass())
			return false;
		Category c = (Category) obj;
		if (c.id == 0)
			return super.equals(obj);
		return c.id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public static Category findId(int id, EntityManager em) {
		return em.find(Category.class, id);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** Bezeichnung für Auswahllisten: der Name */
	public String getText() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Category getParent() {
		return parent;
	}

	public void setParent(Category parent) {
		this.parent = parent;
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

	public List<Kompetenz> getKompetenzen() {
		return kompetenzen;
	}

	public void setKompetenzen(List<Kompetenz> kompetenzen) {
		this.kompetenzen = kompetenzen;
	}

	public List<Gegenstand> getGegenstaende() {
		return gegenstaende;
	}

	public List<MoodleRechte> getRechte() {
		return rechte;
	}

	public Kompetenz getKomp() {
		return komp;
	}

	public void setKomp(Kompetenz komp) {
		this.komp = komp;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public String getEinheitenKorrText() {
		return einheitenKorrText;
	}

	public void setEinheitenKorrText(String einheitenKorrText) {
		this.einheitenKorrText = einheitenKorrText;
	}

	public boolean isPrivateCategory() {
		return privateCategory;
	}

	public void setPrivateCategory(boolean privateCategory) {
		this.privateCategory = privateCategory;
	}

	public boolean isGlobalCategory() {
		return globalCategory;
	}

	public void setGlobalCategory(boolean globalCategory) {
		this.globalCategory = globalCategory;
	}

	public int getCountQuestions() {
		return countQuestions;
	}

	public void setCountQuestions(int countQuestions) {
		this.countQuestions = countQuestions;
	}

	public int getCountAllQuestions() {
		return countAllQuestions;
	}

	public void setCountAllQuestions(int countAllQuestions) {
		this.countAllQuestions = countAllQuestions;
	}

	/**
	 * Orders categories by name, ignoring case.
	 */
	public static class CategoryNameComparator implements Comparator<Category>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Category c1, Category c2) {
			return c1.getName().compareToIgnoreCase(c2.getName());
		}
	}
}
