/*
 * Persistent rating entry that belongs to one Beurteilungsart, with a symbol, text and percentage
 * values. The parent-taking constructors add the new instance to the parent's own list, so both
 * sides of the association stay in step. The instance can be written as XML through toXML and
 * rebuilt by the Node constructor, which read and write the same five element names. clone and
 * copy move the value fields onto a fresh instance under a chosen parent.
 */
package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The persistent class for the bewertungen database table.
 * 
 */
@Entity
@Table(name="bewertungen")
@NamedQueries(@NamedQuery(name="Bewertungen.findAll", query="SELECT b FROM Bewertungen b"))
public class Bewertungen  implements Serializable,Selectable, XMLsaveable{
	/**
	 * Element name used for both the opening and the closing tag in toXML.
	 */
	public static final String XMLTAG = "Bewertungen";
	private static final long serialVersionUID = 1L;

	/**
	 * equals and hashCode depend only on this generated id, so two unsaved instances, both with id
	 * 0, compare equal.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	
	//bi-directional many-to-one association to Beurteilungsart
		@ManyToOne
		// Wenn Beurteilungsart gelöscht wird, muss auch die Bewertung gelöscht werden
		@JoinColumn(name="idBeurteilungsart")
		@CascadeOnDelete
		private Beurteilungsart beurteilungsart;

	
	@Column(nullable=false, length=100)
	private String symbol;

	private String text;
	
    private double prozent = 0;
	
	private double minProzent;
	

	

	
/**
 * For example, symbol "1" and prozent 87.5 give "1 - 87.5".
 */
@Override
public String toString() {
	return symbol + " - " + prozent;
}


	



	/**
	 * Compares by id alone and matches hashCode, which returns the same id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			 return false;
		}
		Bewertungen b =  (Bewertungen) obj;
		return b.getId()  == getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}





	public Bewertungen()
	{
	}

	/**
	 * A null parent throws NullPointerException when its list is fetched.
	 */
	public Bewertungen(Beurteilungsart parent)
	{

		this.beurteilungsart = parent;
		parent.getBewertungen().add(this);
		
	}


	
	
	
	public Bewertungen(String symbol, String text, double prozent, double minProzent, Beurteilungsart parent) {
		super();
		this.symbol = symbol;
		this.text = text;
		this.prozent = prozent;
		this.minProzent = minProzent;
		this.beurteilungsart = parent;
		parent.getBewertungen().add(this);
	}
	



	





	/**
	 * The copy keeps id 0 and is linked to the given parent, not to this instance's parent.
	 */
	public 	Bewertungen clone(Beurteilungsart parent) {
		Bewertungen dest = new Bewertungen(parent);
		copy(dest, this);
		return dest;
	}

	/**
	 * Copies only the four value fields; id and beurteilungsart of dest stay unchanged.
	 */
	public static void copy(Bewertungen dest, Bewertungen src) {
		dest.minProzent = src.minProzent;
		dest.prozent = src.prozent;
		dest.symbol = src.symbol;
		dest.text = src.text;
		
	}


	
	@Override
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	
	public double getProzent() {
		return prozent;
	}

	public void setProzent(double prozent) {
		this.prozent = prozent;
	}



	public Beurteilungsart getBeurteilungsart() {
		return beurteilungsart;
	}

	public void setBeurteilungsart(Beurteilungsart beurteilungsart) {
		this.beurteilungsart = beurteilungsart;
	}



	public String getSymbol() {
		return symbol;
	}



	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}



	public Double getMinProzent() {
		return minProzent;
	}



	/**
	 * The value is unboxed into a primitive field, so passing null throws NullPointerException.
	 */
	public void setMinProzent(Double minProzent) {
		this.minProzent = minProzent;
	}

	
	



	@Override
	public String getText() {
		return text;
	}









	public void setText(String text) {
		this.text = text;
	}






/**
 *  Für das Einspielen eines Backups 
 * 
 * @param n
 * @param conf
 * @param parent
 */

public Bewertungen(Node n,XMLconfig conf, Beurteilungsart parent) {
	// Unlike the other parent constructors, this one does not add itself to the parent's list.
	// Child elements with unknown names are skipped, a missing element leaves its field at its
	// default, and a repeated one overwrites the earlier value.
	NodeList c = n.getChildNodes();
	this.beurteilungsart = parent;
	for (int i = 0; i < c.getLength(); i++) {
		Node node = c.item(i);

		if (node.getNodeType() ==  Node.ELEMENT_NODE) {

			if (node.getNodeName().equals("id")) { 
				this.id = XMLnode.getIntNode(node);
			}			

			if (node.getNodeName().equals("minProzent")) { 
				this.minProzent = XMLnode.getDoubleNode(node);
			}			

			if (node.getNodeName().equals("prozent")) { 
				this.prozent = XMLnode.getDoubleNode(node);
			}			

			if (node.getNodeName().equals("symbol")) { 
				this.symbol = XMLnode.getCDataNode(node);
			}			

			if (node.getNodeName().equals("text")) { 
				this.text = XMLnode.getCDataNode(node);
			}			
		}
	}

}



/**
 * The parent is not written, so on restore it must come from the caller. Child elements are
 * indented one tab deeper than the wrapper.
 */
@Override
public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
	xml.add( XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");	
	xml.add( XMLnode.XMLInt(tabs + 1, "id", this.id));
	xml.add( XMLnode.XMLDouble(tabs + 1, "minProzent", this.minProzent));
	xml.add( XMLnode.XMLDouble(tabs + 1, "prozent", this.prozent));
	xml.add( XMLnode.XMLCData(tabs + 1, "symbol", this.symbol));
	xml.add( XMLnode.XMLCData(tabs + 1, "text", this.text));

	xml.add( XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
}

}
