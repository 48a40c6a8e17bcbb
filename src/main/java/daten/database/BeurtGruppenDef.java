/*
 * Persists a named evaluation group, the gruppe text, and holds the inverse lists of BeurtGruppe
 * and BeurtGruppeLK rows that reference it through their beurtGruppenDef field. Equality uses the
 * id when both are saved and the name otherwise. toXML writes the id, each BeurtGruppe as a nested
 * element, and the name, and the Node constructor reads the same structure back; the BeurtGruppeLK
 * list is neither written nor read.
 */
package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name = "beurtGruppenDef")
public class BeurtGruppenDef implements Serializable, XMLsaveable {

  public static final String XMLTAG = "BeurtGruppenDef";
  private static final long serialVersionUID = 1L;
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "ID", unique = true, nullable = false)
  private int id;

  @OneToMany(mappedBy = "beurtGruppenDef")
  private List<BeurtGruppe> beurtGruppen = new ArrayList<BeurtGruppe>();

  @OneToMany(mappedBy = "beurtGruppenDef")
  private List<BeurtGruppeLK> beurtGruppenLK = new ArrayList<BeurtGruppeLK>();

  private String gruppe;

  public BeurtGruppenDef() {
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final BeurtGruppenDef b = (BeurtGruppenDef)obj;

    // With both ids set the name is ignored, so two saved definitions with the same name are still
    // unequal when their ids differ.
    if (b.id != 0 && this.id != 0) {
      return (b.getId() == this.id);
    }

    // Reached when either side is unsaved; obj's name must be non-null here, while a null name on
    // this object simply matches nothing.
    boolean ret = b.gruppe.equals(gruppe);

    return ret;
  }

  @Override
  public int hashCode() {

    // equals may match on the id alone or on the name alone, so neither field can feed the hash.
    return getClass().hashCode();
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getGruppe() {
    return gruppe;
  }

  public void setGruppe(String gruppe) {
    this.gruppe = gruppe;
  }

  public List<BeurtGruppe> getBeurtGruppen() {
    return beurtGruppen;
  }

  public void setBeurtGruppen(List<BeurtGruppe> beurtGruppen) {
    this.beurtGruppen = beurtGruppen;
  }

  public List<BeurtGruppeLK> getBeurtGruppenLK() {
    return beurtGruppenLK;
  }

  public void setBeurtGruppenLK(List<BeurtGruppeLK> beurtGruppenLK) {
    this.beurtGruppenLK = beurtGruppenLK;
  }

  @Override
  public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
    xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
    xml.add(XMLnode.XMLInt(tabs + 1, "id", id));
    // Each group writes only its id and weight, so nesting it here is what records which
    // definition it belongs to.
    for (BeurtGruppe bg : beurtGruppen)
      bg.toXML(xml, tabs + 1, conf);
    xml.add(XMLnode.XMLCData(tabs + 1, "gruppe", gruppe));
    xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
  }

  public BeurtGruppenDef(Node n, XMLconfig conf) {
    NodeList c = n.getChildNodes();

    for (int i = 0; i < c.getLength(); i++) {
      Node node = c.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE)
        continue;

      if (node.getNodeName().equals("id")) {
        this.id = XMLnode.getIntNode(node);
      }
      // Nested groups are rebuilt through BeurtGruppe's Node constructor, which leaves their
      // definition reference unset; child order does not matter, since each element is matched by
      // name.
      if (node.getNodeName().equals(BeurtGruppe.XMLTAG)) {
        beurtGruppen.add(new BeurtGruppe(node, conf));
      }
      if (node.getNodeName().equals("gruppe")) {
        this.gruppe = XMLnode.getCDataNode(node);
      }
    }
  }

}
