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

/**
 * Entry in the activity tree of a LehrerKlasse: a folder with further activities, or a test and
 * the like. Top-level entries hang on the LehrerKlasse, the others on their parent folder.
 */
@Entity
@Table(name = "activity")
public class Activity implements Serializable, Activities, XMLsaveable {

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
	@OrderColumn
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

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<Activity> getActivities() {
		return activities;
	}

	@Override
	public void setActivities(List<Activity> activities) {
		this.activities = activities;
	}
}
