/*
 * Places a Question in a TestGruppe with its own point value and an optional FragenGruppe
 * grouping, and can be written to or read from XML. TestDetail rows refer to it, and deleting it
 * removes them. getGruppierung and GruppierungComparator both use the group's TestFragen list,
 * getGruppierung to collect grouped questions and the comparator to order them by group number and
 * list position. getBereich returns the group only when it is an area, and TestDetail uses that to
 * scale points.
 */
package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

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
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The persistent class for the testFrage database table.
 * 
 */
@Entity
@Table(name="testFrage")
@NamedQueries({
	@NamedQuery(name = "TestFrage.findId", query = "SELECT tf FROM TestFrage tf where tf.id = :id"),
	@NamedQuery(name = "TestFrage.findQuestion", query = "SELECT tf FROM TestFrage tf where tf.question.id = :idQuestion")
})
public class TestFrage implements Serializable, XMLsaveable {
	public static final String XMLTAG = "TestFrage";
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(unique=true, nullable=false, name="ID")
	private int id;
	
	@ManyToOne(cascade=CascadeType.PERSIST)
	@JoinColumn(name="idTestGruppe")
	private TestGruppe testGruppe;

	@ManyToOne(cascade=CascadeType.PERSIST)
	@JoinColumn(name="idQuestion")
	private Question question;
	
	// Orphan removal and the cascades mean that deleting or dropping a TestFrage also deletes its
	// details.
	@OneToMany(mappedBy="frage", orphanRemoval=true, cascade=CascadeType.ALL)
	@CascadeOnDelete
	private List<TestDetail> testDetails;

	// Points for this question in this test, taken from the question's own points when constructed
	// from a Question.
	private double points;

	// Older integer grouping, reached only through the *Old accessors. gruppeVonFragen below is
	// the entity grouping.
	private Integer fragenGruppe= null;

	@ManyToOne(cascade = {CascadeType.MERGE, CascadeType.PERSIST})
	private FragenGruppe gruppeVonFragen= null;

	public TestFrage() {
	}

	public TestFrage( Question q, TestGruppe g) {
		this.question = q;
		this.points = q.getPunkte();
		this.testGruppe = g;
	}
	
	// Equality follows the same rule as TestDetail: an unsaved argument (id 0) is equal only to
	// itself, otherwise the ids are compared.
	@Override
	public boolean equals(final Object obj) {
	    if (obj == null) {
	        return false;
	    }
	    if (getClass() != obj.getClass()) {
	        return false;
	    }
	    final TestFrage f = (TestFrage) obj;
	    if ( f.id == 0) return super.equals(obj);
	    return f.getId() == this.id;

	}

	@Override
	public String toString() {
		return("TF: " + id + ", " + getQuestion().getName());
	}

	// Makes an unsaved copy (id 0) that shares the same Question and points and is placed in g.
	// The grouping and details are not copied.
	public TestFrage clone(TestGruppe g) {
		TestFrage dest = new TestFrage();
		dest.id = 0;
		dest.points = this.points;
		dest.question = this.question;
		dest.testGruppe = g;
		return dest;
	}
	
	// True when any TestFrage refers to the question's id.
	static public boolean questionInTest(Question q, EntityManager em) {
		
		List<TestFrage> tf = em.createNamedQuery(
			"TestFrage.findQuestion").setParameter("idQuestion", q.getId()
			).getResultList();
		if ( tf.size() > 0)
			return( true);
		else return ( false);
	}
	// Returns the first detail whose TestFrage equals this one, or null.
	public TestDetail find( List<TestDetail> details) {
		for ( TestDetail d:details) {
			if ( d.getFrage().equals( this)) return( d);
		}
		return( null);
	}
	// Returns just this question when ungrouped. Otherwise it returns every question of the same
	// TestGruppe in the same FragenGruppe, this one included, in list order.
	public List<TestFrage> getGruppierung() {
		List<TestFrage> erg =
			new ArrayList<TestFrage>();
		if ( this.getGruppeVonFragen() == null) {
			erg.add(this);
			return erg;
		}
		FragenGruppe gruppe = this.getGruppeVonFragen();
		for ( TestFrage tf:this.getTestGruppe().getTestFragen()) {
			if ( gruppe.equals( tf.getGruppeVonFragen()))
				erg.add(tf);
		}
		return( erg);
	}
	// Returns the TestGruppe only when it is marked as an area, otherwise null.
	public TestGruppe getBereich() {
		if ( this.getTestGruppe() == null)
			return( null);
		if ( this.getTestGruppe().isBereich())
			return( this.getTestGruppe());
		else return( null);
	}
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TestGruppe getTestGruppe() {
		return this.testGruppe;
	}

	public void setTestGruppe(TestGruppe testGruppe) {
		this.testGruppe = testGruppe;
	}

	public Question getQuestion() {
		return this.question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public double getPoints() {
		return this.points;
	}

	public void setPoints(double points) {
		this.points = points;
	}

	public Integer getFragenGruppeOld() {
		return fragenGruppe;
	}

	public void setFragenGruppeOld(Integer fragenGruppe) {
		this.fragenGruppe = fragenGruppe;
	}

	// isEven and isOdd are both false for ungrouped questions, so only grouped ones alternate by
	// group number.
	public boolean isEven(){
		if ( this.gruppeVonFragen == null) return false;
		else return( this.gruppeVonFragen.getNr() % 2 == 0);
	}
	public boolean isOdd(){
		if ( this.gruppeVonFragen == null) return false;
		else return( this.gruppeVonFragen.getNr() % 2 != 0);
	}

	// Reads the id and points from the child elements and builds the question from element
	// children with Question(null, node).
	public TestFrage(TestGruppe parent, Node n, XMLconfig conf) {
		NodeList c =
			n.getChildNodes();
		testGruppe = parent;
			for ( int i=0;i<c.getLength();i++) {
				Node node = c.item(i);
				if ( node.getNodeType() == Node.ELEMENT_NODE) {
					if ( node.getNodeName().equals( "id"))
							id=
								XMLnode.getIntNode(
									node);
					if ( node.getNodeName().equals( "points"))
						points =
							XMLnode.getDoubleNode(
								node);

					question =
						new Question( null,node);
				} // if
			} // for
	}

	// The id is always written as 0, followed by the points and the nested question XML.
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab( tabs) + "<" + XMLTAG + ">\n");
		xml.add( XMLnode.XMLInt( tabs+1, "id",  0L));
		xml.add( XMLnode.XMLDouble( tabs+1, "points", this.points));
		question.toXML( xml, tabs+1, conf);
		xml.add(XMLnode.tab( tabs) + "</" + XMLTAG + ">\n");

	}

	public FragenGruppe getGruppeVonFragen() {
		return this.gruppeVonFragen;
	}

	public void setGruppeVonFragen(FragenGruppe gruppeVonFragen) {
		this.gruppeVonFragen = gruppeVonFragen;
	}
		// Equal ids compare as 0. Otherwise grouped questions come before ungrouped ones, lower
		// group numbers come first (1 before 2), and ties use the position in a's TestGruppe list.
		// Different ids never compare as 0.
		public static class GruppierungComparator implements Comparator<TestFrage> {
			@Override
			public int compare(TestFrage a, TestFrage b) {
				if (a.getId()==b.getId()) return 0;
				if (a.getGruppeVonFragen() == null &&
					b.getGruppeVonFragen() == null) {
					List<TestFrage> fragen = a.getTestGruppe().getTestFragen();
					return fragen.indexOf(a) > fragen.indexOf(b) ? 1 : -1;
				}
				if ( a.getGruppeVonFragen()== null) return 1; // null am Ende sortiert
				if ( b.getGruppeVonFragen()== null) return -1; // null am Ende sortiert
				if ( a.getGruppeVonFragen().getNr() > b.getGruppeVonFragen().getNr()) return 1;
				if ( a.getGruppeVonFragen().getNr() < b.getGruppeVonFragen().getNr()) return -1;
				List<TestFrage> fragen = a.getTestGruppe().getTestFragen();
				return fragen.indexOf(a) > fragen.indexOf(b) ? 1 : -1;

			}
		}

	// verwaltungstechnische Stati, sollen nicht gestored werden
		public final static int not_used=1; // Ungenutzt
		// Status values (with not_used = 1 above). They are static constants, so JPA does not
		// persist them.
		public final static int used_noAnswer=2; // benutzt, aber nicht beantwortet
		public final static int answered = 3; // bereits beantwortet
		public final static int answered_scorder=4; // aktuell und bereits beantwortet
}
