/*
 * JPA entity for one group of a test: it owns an ordered list of TestFrage entries, optional
 * sub-areas ("bereiche") that point back through parent, and the test attempts made on it. All
 * three collections cascade with orphan removal, so they are saved and deleted together with the
 * group. A sub-area has no test of its own and reaches it through its parent. Besides persistence,
 * the group computes point sums and question groupings, reads and writes its questions as XML, and
 * builds display strings such as path, letter and colour.
 */
package daten.database;

import daten.tools.RegExp;
import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name = "testGruppe")
@NamedQueries({
    @NamedQuery(name = "TestGruppe.findAll", query = "SELECT t FROM TestGruppe t"),
    @NamedQuery(name = "TestGruppe.find", query = "SELECT t FROM TestGruppe t where t.id = :id") })

public class TestGruppe implements Serializable, Selectable, XMLsaveable, TestTreeObject {

	public static final String XMLTAG = "TestGruppe";

	// When the test has several groups, the group name is appended to the test path; with a single
	// group, only a sub-area adds its name. Any exception while resolving the test gives "".
	public String getPath(User u) {
		try {
			if (getTest().getTestGruppe().size() > 1)
				return getTest().getPath(u) + "/" + gruppenName;
			else
				return isBereich() ? (getTest().getPath(u) + "/" + gruppenName) : getTest().getPath(u);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String toString() {
		return id + "-" + gruppenName;
	}

	// Questions that share a question group end up in one list, in order of first appearance. Each
	// ungrouped question gets its own list, keyed -1, -2, and so on. If sub-areas exist, their
	// questions are collected in area order and the group's own list is ignored. Example: A
	// (none), B (group 5), C (group 5), D (none) gives [[A], [B, C], [D]].
	public List<List<TestFrage>> getFragenGruppierungen() {
		LinkedHashMap<Integer, Vector<TestFrage>> groups = new LinkedHashMap<>();
		int i = 1;
		List<TestFrage> fragen = bereiche.size() > 0 ? bereiche.stream().flatMap(pb -> pb.testFragen.stream()).collect(Collectors.toList()) : this.testFragen; 
		for (TestFrage f : fragen) {
			Vector<TestFrage> group;
			if (f.getGruppeVonFragen() == null) {
				group = new Vector<>();
				groups.put(-i++, group);
			}
			else
				if (groups.containsKey(f.getGruppeVonFragen().getId()))
					group = groups.get(f.getGruppeVonFragen().getId());
				else {
					group = new Vector<>();
					groups.put(f.getGruppeVonFragen().getId(), group);
				}
			group.add(f);
		}
		return new Vector<List<TestFrage>>(groups.values());
	}

	public static TestGruppe find(long id, EntityManager em) {
		// Clearing the whole shared cache makes the query read current database state.
		// getSingleResult throws when no row matches.
		em.getEntityManagerFactory().getCache().evictAll();
		return (TestGruppe) em.createNamedQuery("TestGruppe.find").setParameter("id", id).getSingleResult();
	}

	/**
	 * calculates the sum of all points possible in this group; questions of the
	 * same question group are counted only once
	 */
	public double calcTestSum() {
		// Only this group's own questions are counted, not those of sub-areas. Example: 2 points
		// ungrouped, plus 3 and 4 in one group, gives 5, because only the first question of a
		// group counts.
		double sum = 0;
		Vector<FragenGruppe> groups = new Vector<>();
		for (TestFrage tf : testFragen) {
			if (tf.getGruppeVonFragen() == null) {
				sum += tf.getPoints();
				continue;
			}
			if (!groups.contains(tf.getGruppeVonFragen())) {
				groups.add(tf.getGruppeVonFragen());
				sum += tf.getPoints();
			}
		}
		return sum;
	}

	// Only the name and the cloned questions are carried over. Sub-areas, percentages and attempts
	// start empty or zero.
	public TestGruppe clone(Test t) {
		TestGruppe dest = new TestGruppe();
		dest.test = t;
		return copy(this, dest);
	}

	public static TestGruppe copy(TestGruppe source, TestGruppe dest) {
		// An id of 0 marks the copy as not yet persisted, so a new id is generated on save.
		dest.id = 0;
		dest.gruppenName = source.gruppenName;
		
		for (TestFrage f : source.testFragen)
			dest.testFragen.add(f.clone(dest));

		return dest;
	}

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@ManyToOne
	@JoinColumn(name = "idTest")
	private Test test;

	@OneToMany(mappedBy = "gruppe", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<TestVersuch> testVersuche = new ArrayList<>();

	// Sub-areas of this group; each has this group as its parent.
	@OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<TestGruppe> bereiche = new ArrayList<>();
	
	// A non-null parent makes this group a sub-area (see isBereich).
	@ManyToOne
	private TestGruppe parent;
	
	// Share and pass threshold of a sub-area, written out by getBereichsDef.
	double prozentBereich;
	double prozentForPositiv;

	@OneToMany(mappedBy = "testGruppe", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<TestFrage> testFragen = new ArrayList<>();

	@Column(length = 100)
	private String gruppenName;

	public TestGruppe() {
	}

	@Override
	public String getName() {
		return gruppenName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Test getTest() {
		// Uses the parent's test field directly, so the test is found only one level up.
		return isBereich() ? parent.test : test;
	}

	public void setTest(Test test) {
		this.test = test;
	}

	public List<TestVersuch> getTestVersuche() {
		return testVersuche;
	}

	public void setTestVersuche(List<TestVersuch> testVersuche) {
		this.testVersuche = testVersuche;
	}

	public List<TestFrage> getTestFragen() {
		return testFragen;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TestGruppe q = (TestGruppe) obj;
		// An unsaved object (id 0) is equal only to itself, by identity.
		if (q.id == 0)
			return super.equals(obj);
		return q.getId() == id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, test);
	}

	/**
	 * removes (double) questions when they are called more than once in this test
	 * 
	 * @return The questions which have been removed
	 */

	public ArrayList<TestFrage> removeDoubleQuestions() {
		// The first occurrence of each question id is kept; later entries with the same id are
		// collected, removed from the list and returned.
		ArrayList<TestFrage> rem = new ArrayList<>();
		HashMap<Long, Long> m = new HashMap<>();
		for (TestFrage d : getTestFragen()) {
			long id = d.getQuestion().getId();
			if (!m.containsKey(id))
				m.put(id, id);
			else
				rem.add(d);
		}
		getTestFragen().removeAll(rem);
		return rem;
	}

	public String containsQuestions(Question[] questions) {
		// Returns an icon class: a check when every given question is in the group, a zoom icon
		// when some are, an empty radio when none are. Null or empty input gives "".
		if (questions == null || questions.length == 0)
			return "";
		boolean oneFound = false;
		boolean allFound = true;

		List<Question> testQuestions = getQuestions();

		for (Question q : questions)
			if (testQuestions.contains(q))
				oneFound = true;
			else
				allFound = false;
		if (allFound)
			return "ui-icon-check";
		else
			return oneFound ? "ui-icon-zoomin" : "ui-icon-radio-off";
	}

	/**
	 * returns all questions used in the test
	 */
	public List<Question> getQuestions() {
		ArrayList<Question> qList = new ArrayList<>();
		for (TestFrage frage : testFragen)
			qList.add(frage.getQuestion());
		return qList;
	}

	public void setTestFragen(List<TestFrage> testFragen) {
		this.testFragen = testFragen;
	}

	public String getGruppenName() {
		return gruppenName;
	}

	public String getAbkName() {
		// Example: "Gruppe 12" gives "G.12". A name shorter than two characters throws.
		return gruppenName.substring(0, 1) + "." + gruppenName.substring(gruppenName.length() - 2);
	}

	public String getGruppenBuchstabe() {
		String ret = "";
		// Each digit run is converted like spreadsheet column letters: 28 gives "AB" (27 % 26 = 1
		// → 'B', then 27 / 26 = 1 → 'A'). Letters of a later number are placed in front of earlier
		// ones.
		for (MatchResult r : RegExp.findMatches("(\\d+)",gruppenName)) {
			String nr = r.group(1);
			if (nr.length() > 0) {
				int n = Integer.parseInt(nr); // turn "1" into "A", "27" into "AA" etc
				do {
					char[] c = Character.toChars((n - 1) % 26 + (int) 'A');
					ret = Character.toString(c[0]) + ret;
					n = (n - 1) / 26;
				} while (n > 0);
			}
		}
		return ret;
	}

	public void setGruppenName(String gruppenName) {
		this.gruppenName = gruppenName;
	}
	
	public String getGruppenFarbe() {
		// The colour follows the position in the test's group list; index -1 or any position past
		// the fourth gives black.
		switch (test.getTestGruppe().indexOf(this)) {
		  case 0: return "green";
		  case 1: return "red";
		  case 2: return "blue";
		  case 3: return "magenta";
		  default: return "black";
		}
	}

	// Only "id" and "TestFrage" child elements are read. Sub-areas and percentages are not read
	// from XML.
	public TestGruppe(Test parent, Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		
		test = parent;
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id"))
					id = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("TestFrage"))
					testFragen.add(new TestFrage(this, node, conf));
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
	
		// The id is always written as 0, so a group read back from this XML is an unsaved object.
		xml.add(XMLnode.XMLInt(tabs + 1, "id", 0L));
		for (TestFrage tf : testFragen)
			tf.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	public String getFullName() {
		// Without a teacher-class link, only the activity's name and date are returned. Otherwise
		// the result is "class(year) : subject-teacher : activity".
		Activity act = getTest().getActivity();
		LehrerKlasse lk = act.getLehrerKlasse();
		if (lk == null)
			return act.getNameDate();
		Klasse k = lk.getKlasse();
		return k.getName() +"(" + k.getSchuljahr().getName() +") : " + lk.getGegenstand().getKuerzel() + "-" + lk.getUser().getName() + " : " + act.getNameDate();
	}

	@Override
	public String getText() {
		return toString();
	}

	public boolean isBereich() {
		return getParent() != null;
	}

	public String getBereichsDef() {
		// Format uses the default locale, so decimal commas are turned into dots, e.g.
		// "A-30.00-50.00". A comma in the name becomes a dot too.
		return String.format("%s-%.2f-%.2f", gruppenName, prozentBereich, prozentForPositiv).replaceAll(",", ".");
	}

	public String getBereichsDefinitions() {
		// Definitions of all sub-areas, joined with "*".
		return bereiche.stream().map(g -> g.getBereichsDef()).collect(Collectors.joining("*"));
	}

	public List<TestGruppe> getBereiche() {
		return bereiche;
	}

	public void setBereiche(List<TestGruppe> bereiche) {
		this.bereiche = bereiche;
	}

	public TestGruppe getParent() {
		return parent;
	}

	public void setParent(TestGruppe parent) {
		this.parent = parent;
	}

	public double getProzentBereich() {
		return prozentBereich;
	}

	public void setProzentBereich(double prozentBereich) {
		this.prozentBereich = prozentBereich;
	}

	public double getProzentForPositiv() {
		return prozentForPositiv;
	}

	public void setProzentForPositiv(double prozentForPositiv) {
		this.prozentForPositiv = prozentForPositiv;
	}	
}
