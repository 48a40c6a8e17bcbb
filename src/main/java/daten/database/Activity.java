package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import javax.persistence.EntityManager;

/**
 * Entry in the activity tree of a LehrerKlasse: a folder with further activities, or a test and
 * the like. Top-level entries hang on the LehrerKlasse, the others on their parent folder.
 */
@Entity
@Table(name = "activity")
public class Activity implements Serializable, Activities, ActivityMember, XMLsaveable {

	public static final String XMLTAG = "Activity";

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	private String name;

	private boolean visible;

	@ManyToOne
	@JoinColumn(name = "idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	@ManyToOne
	@JoinColumn(name = "idParentFolder")
	private Activity parentFolder;

	@OneToMany(mappedBy = "parentFolder", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	@OrderColumn(name = "folder_ORDER")
	private List<Activity> activities = new ArrayList<>();

	@ManyToOne
	@JoinColumn(name = "idActivityType")
	private ActivityType activityType;

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "idTest")
	@CascadeOnDelete
	private Test test;

	public Activity() {
	}

	// The parent is a folder activity or a LehrerKlasse (or null); sub-activities and the test are
	// read with this activity as their parent.
	public Activity(Activities parent, Node n, XMLconfig conf) {
		if (parent instanceof Activity)
			this.parentFolder = (Activity) parent;
		else if (parent instanceof LehrerKlasse)
			this.lehrerKlasse = (LehrerKlasse) parent;
		NodeList c = n.getChildNodes();
		for (int i = 0; i < c.getLength(); i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id"))
					this.id = XMLnode.getIntNode(node);
				if (node.getNodeName().equals("name"))
					this.name = XMLnode.getCDataNode(node);
				if (node.getNodeName().equals("visible"))
					this.visible = XMLnode.getBooleanNode(node);
				if (node.getNodeName().equals("activityType")) {
					// beim Import über den Namen in der Datenbank gesucht (ActivityType.find)
					this.activityType = new ActivityType();
					this.activityType.setDescription(XMLnode.getCDataNode(node));
				}
				if (node.getNodeName().equals("link")) {
					this.links = new InetLink();
					this.links.setLink(XMLnode.getCDataNode(node));
					this.links.setActivity(this);
				}
				if (node.getNodeName().equals(XMLTAG))
					this.activities.add(new Activity(this, node, conf));
				if (node.getNodeName().equals(Test.XMLTAG))
					this.test = new Test(this, node, conf);
			}
		}
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
		xml.add(XMLnode.XMLInt(tabs + 1, "id", this.id));
		xml.add(XMLnode.XMLCData(tabs + 1, "name", this.name));
		xml.add(XMLnode.XMLBoolean(tabs + 1, "visible", this.visible));
		if (activityType != null)
			xml.add(XMLnode.XMLCData(tabs + 1, "activityType", activityType.getDescription()));
		if (links != null)
			xml.add(XMLnode.XMLCData(tabs + 1, "link", links.getLink()));
		if (test != null)
			test.toXML(xml, tabs + 1, conf);
		for (Activity a : activities)
			a.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
	}

	public boolean isFolder() {
		return activityType != null && "Folder".equals(activityType.getDescription());
	}

	// Activities inside folders take the LehrerKlasse of the top-level folder.
	public LehrerKlasse getLehrerKlasse() {
		if (lehrerKlasse == null && parentFolder != null)
			return parentFolder.getLehrerKlasse();
		return lehrerKlasse;
	}

	// Name followed by the test date, for example "SA1 (12.03.2019)".
	public String getNameDate() {
		if (test == null || test.getTestDatum() == null)
			return name;
		return name + " (" + new SimpleDateFormat("dd.MM.yyyy").format(test.getTestDatum()) + ")";
	}

	// Names of the enclosing folders and of this activity, separated by "/".
	public String getNamePath(boolean mitDatum) {
		String n = mitDatum ? getNameDate() : name;
		return parentFolder == null ? n : parentFolder.getNamePath(mitDatum) + "/" + n;
	}

	@Override
	public String getPath(User u) {
		LehrerKlasse lk = getLehrerKlasse();
		return lk == null ? getNamePath(false) : lk.getPath(u) + "/" + getNamePath(false);
	}

	@Override
	public int getId() {
		return id;
	}

	// Gleich sind zwei Aktivitäten mit derselben id, auch aus verschiedenen Ladevorgängen (wie Test, Klasse)
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass())
			return false;
		Activity a = (Activity) obj;
		if (a.id == 0)
			return super.equals(obj);
		return a.id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public Test getTest() {
		return test;
	}

	public void setTest(Test test) {
		this.test = test;
	}

	@Override
	public List<Activity> getActivities() {
		return activities;
	}

	@Override
	public void setActivities(List<Activity> activities) {
		this.activities = activities;
	}

	// Individuelle bzw. Klassenbeurteilung, zu der ein Test gehört (statt LehrerKlasse/Ordner)
	@OneToOne(mappedBy = "activity")
	private Beurteilung beurteilung;

	@OneToOne(mappedBy = "activity")
	private KlassenBeurteilung klassenBeurteilung;

	// Gleiche Dokumente (MD5) werden von mehreren Aktivitäten geteilt, daher ohne Löschweitergabe
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "idDokument")
	private Dokument dokument;

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "idInetLink")
	private InetLink links;

	@ManyToOne
	@JoinColumn(name = "idErsteller")
	private User ersteller;

	public static Activity find(int id, EntityManager em) {
		return em.find(Activity.class, id);
	}

	// Anzahl der Tests dieser Art in der LehrerKlasse, auch in Ordnern
	public static int getTestAnz(LehrerKlasse lk, BeurteilungsartGlobal mode) {
		return getTestAnz(lk.getActivities(), mode);
	}

	private static int getTestAnz(List<Activity> list, BeurteilungsartGlobal mode) {
		int anz = 0;
		for (Activity a : list) {
			if (a.isActivityTest() && mode != null && mode.equals(a.getTest().getMode()))
				anz++;
			anz += getTestAnz(a.getActivities(), mode);
		}
		return anz;
	}

	public boolean isActivityTest() {
		return test != null && activityType != null && "Test".equals(activityType.getDescription());
	}

	// Ordner oder LehrerKlasse, in dessen Liste diese Aktivität steht
	public Activities getParent() {
		return parentFolder != null ? parentFolder : lehrerKlasse;
	}

	public Activity getActivity() {
		return this;
	}

	@Override
	public Klasse getKlasse() {
		LehrerKlasse lk = getLehrerKlasse();
		return lk == null ? null : lk.getKlasse();
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	// Eine Aktivität steht entweder direkt in der LehrerKlasse oder in einem Ordner
	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
		this.lehrerKlasse = lehrerKlasse;
		if (lehrerKlasse != null) parentFolder = null;
	}

	public Activity getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(Activity parentFolder) {
		this.parentFolder = parentFolder;
		if (parentFolder != null) lehrerKlasse = null;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

	public Beurteilung getBeurteilung() {
		return beurteilung;
	}

	public void setBeurteilung(Beurteilung beurteilung) {
		this.beurteilung = beurteilung;
	}

	public KlassenBeurteilung getKlassenBeurteilung() {
		return klassenBeurteilung;
	}

	public void setKlassenBeurteilung(KlassenBeurteilung klassenBeurteilung) {
		this.klassenBeurteilung = klassenBeurteilung;
	}

	public Dokument getDokument() {
		return dokument;
	}

	public void setDokument(Dokument dokument) {
		this.dokument = dokument;
	}

	public InetLink getLinks() {
		return links;
	}

	public void setLinks(InetLink links) {
		this.links = links;
	}

	public User getErsteller() {
		return ersteller;
	}

	public void setErsteller(User ersteller) {
		this.ersteller = ersteller;
	}

	// Copy of a test for another folder or class (the caller sets it); the test is copied with its
	// groups and questions.
	@Override
	public Activity clone() {
		Activity c = new Activity();
		c.name = name;
		c.visible = visible;
		c.activityType = activityType;
		if (test != null)
			c.test = test.clone(c);
		return c;
	}
}
