package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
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
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Online test of an activity: its question groups, the kind of assessment (mode) and the
 * Beurteilungsart that turns percentages into grades.
 */
@Entity
@Table(name = "tests")
@NamedQueries({
	@NamedQuery(name = "Test.findAll", query = "SELECT t FROM Test t") })
public class Test implements Serializable, XMLsaveable, TestTreeObject {

	public static final String XMLTAG = "Test";

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@OneToMany(mappedBy = "test")
	private List<TestVersuch> testVersuche = new ArrayList<>();

	@OneToOne(mappedBy = "test")
	private Activity activity;

	@OneToMany(mappedBy = "test", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn
	private List<TestGruppe> testGruppe = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "idGruppierung")
	private Gruppierung gruppierung;

	@ManyToOne
	@JoinColumn(name = "mode")
	private BeurteilungsartGlobal mode;

	// Old numeric test kind, replaced by mode.
	private int modus;

	@ManyToOne
	@JoinColumn(name = "idBeurteilungsart")
	private Beurteilungsart beurteilungsart;

	@Temporal(TemporalType.TIMESTAMP)
	private Date testDatum;

	private double gewichtung = 1;

	private int erlaubteVersuche;

	private boolean fixReihenfolge;

	private boolean abzugBeiMehrfachantwort;

	// Time window of the test: with start set, pupils can begin at testStart; with stop set, they
	// can no longer answer after testStop.
	@Temporal(TemporalType.TIMESTAMP)
	private Date testStart;

	@Temporal(TemporalType.TIMESTAMP)
	private Date testStop;

	private boolean start;

	private boolean stop;

	public static Test find(int id, EntityManager em) {
		return em.find(Test.class, id);
	}

	public Test() {
	}

	// Grade symbol for a percentage; throws when no Beurteilungsart is set.
	public String getNote(double prozent) {
		return beurteilungsart.getSymbol(prozent);
	}

	// Plain grade of the Beurteilungsart, without intermediate grades.
	public String getNoteZiffer(double prozent) {
		return beurteilungsart.getBewertung(prozent).getSymbol();
	}

	@Override
	public String getPath(User u) {
		return activity == null ? "" : activity.getPath(u);
	}

	@Override
	public String getName() {
		return activity == null ? "" : activity.getName();
	}

	// Reads the settings and question groups; the activity is the given parent.
	public Test(Activity parent, Node n, XMLconfig conf) {
		this.activity = parent;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id"))
					this.id = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("testDatum"))
					this.testDatum = XMLnode.getDateNode(node);
				if (node.getNodeName().equals("gewichtung"))
					this.gewichtung = XMLnode.getDoubleNode(node);
				if (node.getNodeName().equals("erlaubteVersuche"))
					this.erlaubteVersuche = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("fixReihenfolge"))
					this.fixReihenfolge = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("abzugBeiMehrfachantwort"))
					this.abzugBeiMehrfachantwort = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("testStart"))
					this.testStart = new Date(XMLnode.getLongNode(node));
				if (node.getNodeName().equals("testStop"))
					this.testStop = new Date(XMLnode.getLongNode(node));
				if (node.getNodeName().equals("start"))
					this.start = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("stop"))
					this.stop = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("modus"))
					this.modus = XMLnode.getIntNode(node);
				if (node.getNodeName().equals(BeurteilungsartGlobal.XMLTAG))
					this.mode = new BeurteilungsartGlobal(node, conf);
				if (node.getNodeName().equals(TestGruppe.XMLTAG))
					this.testGruppe.add(new TestGruppe(this, node, conf));
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		if (testDatum != null)
			xml.add(XMLnode.XMLDate(tabs + 1, "testDatum", this.testDatum));
		xml.add(XMLnode.XMLDouble(tabs + 1, "gewichtung", this.gewichtung));
		xml.add(XMLnode.XMLInt(tabs + 1, "erlaubteVersuche", this.erlaubteVersuche));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "fixReihenfolge", this.fixReihenfolge));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "abzugBeiMehrfachantwort", this.abzugBeiMehrfachantwort));
		if (testStart != null)
			xml.add(XMLnode.XMLInt(tabs + 1, "testStart", this.testStart.getTime()));
		if (testStop != null)
			xml.add(XMLnode.XMLInt(tabs + 1, "testStop", this.testStop.getTime()));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "start", this.start));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "stop", this.stop));
		xml.add(XMLnode.XMLInt(tabs + 1, "modus", this.modus));
		if (mode != null)
			mode.toXML(xml, tabs + 1, conf);
		for (TestGruppe g : testGruppe)
			g.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	@Override
	public int getId() {
		return id;
	}

	public Activity getActivity() {
		return activity;
	}

	public List<TestGruppe> getTestGruppe() {
		return testGruppe;
	}

	/**
	 * Marks the attempts of every user over all tests of this test's Gruppierung (see
	 * TestVersuch.markVersuch). A test without a Gruppierung marks nothing.
	 */
	public void markTestVersuche(EntityManager em, boolean calcSum) {
		if (gruppierung == null)
			return;
		List<TestVersuch> versuche = em.createQuery("select v from TestVersuch v join v.test t where t.gruppierung = :gruppierung", TestVersuch.class)
				.setParameter("gruppierung", gruppierung).getResultList();
		LinkedHashMap<User, List<TestVersuch>> proUser = new LinkedHashMap<>();
		for (TestVersuch v : versuche)
			proUser.computeIfAbsent(v.getUser(), u -> new ArrayList<>()).add(v);
		for (List<TestVersuch> l : proUser.values())
			TestVersuch.markVersuch(l, gruppierung, calcSum);
	}

	public Gruppierung getGruppierung() {
		return gruppierung;
	}

	public BeurteilungsartGlobal getMode() {
		return mode;
	}

	public void setMode(BeurteilungsartGlobal mode) {
		this.mode = mode;
	}

	public int getModus() {
		return modus;
	}

	public Date getTestDatum() {
		return testDatum;
	}

	public double getGewichtung() {
		return gewichtung;
	}

	public int getErlaubteVersuche() {
		return erlaubteVersuche;
	}

	public boolean isFixReihenfolge() {
		return fixReihenfolge;
	}

	public boolean isAbzugBeiMehrfachantwort() {
		return abzugBeiMehrfachantwort;
	}

	public List<TestVersuch> getTestVersuche() {
		return testVersuche;
	}

	// An unsaved test (id 0) only equals itself; saved tests compare by id.
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass())
			return false;
		Test t = (Test) obj;
		if (t.id == 0)
			return super.equals(obj);
		return t.id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	// Copy for another folder or class: groups with their questions and the time window, without
	// attempts and without the grouping.
	public Test clone(Activity a) {
		Test t = new Test();
		t.activity = a;
		t.mode = mode;
		t.modus = modus;
		t.beurteilungsart = beurteilungsart;
		t.testDatum = testDatum;
		t.gewichtung = gewichtung;
		t.erlaubteVersuche = erlaubteVersuche;
		t.fixReihenfolge = fixReihenfolge;
		t.abzugBeiMehrfachantwort = abzugBeiMehrfachantwort;
		t.testStart = testStart;
		t.testStop = testStop;
		t.start = start;
		t.stop = stop;
		for (TestGruppe g : testGruppe)
			t.testGruppe.add(g.clone(t));
		return t;
	}

	// The main test of its grouping is the first one; a test without a grouping stands for itself.
	public boolean isMainTestInGroup() {
		return gruppierung == null || equals(gruppierung.getFirstTest());
	}

	// A new test is visible when its kind is.
	public boolean isVisible() {
		return mode != null && mode.isVisible();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setBeurteilungsart(Beurteilungsart beurteilungsart) {
		this.beurteilungsart = beurteilungsart;
	}

	public void setTestDatum(Date testDatum) {
		this.testDatum = testDatum;
	}

	public void setGruppierung(Gruppierung gruppierung) {
		this.gruppierung = gruppierung;
	}

	// Open for pupils: not before testStart when start is set, not after testStop when stop is
	// set.
	public boolean isOffen(Date jetzt) {
		if (start && testStart != null && jetzt.before(testStart))
			return false;
		return !(stop && testStop != null && jetzt.after(testStop));
	}

	public Beurteilungsart getBeurteilungsart() {
		return beurteilungsart;
	}

	public Date getTestStart() {
		return testStart;
	}

	public void setTestStart(Date testStart) {
		this.testStart = testStart;
	}

	public Date getTestStop() {
		return testStop;
	}

	public void setTestStop(Date testStop) {
		this.testStop = testStop;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	// Name der Beurteilungsart des Tests, Schlüssel der Ergebnisse im Katalog
	public String getModeName() {
		return mode == null ? "" : mode.getName();
	}

	/**
	 * Die Versuche, die im Katalog zählen: bei einer Gruppierung die markierten aller Tests der
	 * Gruppe, sonst der beste Versuch jedes Benutzers bei diesem Test.
	 */
	public List<TestVersuch> getKatalogTestVersuche(EntityManager em) {
		if (gruppierung != null)
			return em.createQuery("select v from TestVersuch v join v.test t where t.gruppierung = :g and v.usedForKatalog = true",
					TestVersuch.class).setParameter("g", gruppierung).getResultList();
		LinkedHashMap<User, TestVersuch> best = new LinkedHashMap<>();
		for (TestVersuch v : em.createQuery("select v from TestVersuch v where v.test = :t", TestVersuch.class).setParameter("t", this)
				.getResultList())
			if (!best.containsKey(v.getUser()) || v.getProzTestVersuch() > best.get(v.getUser()).getProzTestVersuch())
				best.put(v.getUser(), v);
		return new ArrayList<>(best.values());
	}
}
