/*
 * Persists one weighted evaluation group. It ties a BeurtGruppenDef to a BeurteilungsConfig,
 * carries a weight that starts at 1, and lists the Beurteilungsart rows that point back to it. The
 * parent constructor registers the new group in the config's own list, and clone uses that
 * constructor to copy a group under another config. Equality uses the database id once both sides
 * have one, and the field values otherwise. The XML form keeps only the id and the weight; it is
 * written nested inside BeurtGruppenDef.toXML and read back by the Node constructor.
 */
package daten.database;

import daten.tools.xml.XMLconfig;
import daten.tools.xml.XMLnode;
import daten.tools.xml.XMLsaveable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name = "beurtGruppe")
public class BeurtGruppe implements Serializable, Selectable, XMLsaveable {

  public static final String XMLTAG = "BeurtGruppe";
  private static final long serialVersionUID = 1L;
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "ID", unique = true, nullable = false)
  private int id;

  @ManyToOne
  private BeurtGruppenDef beurtGruppenDef;

  @ManyToOne
  private BeurteilungsConfig beurteilungsConfig;

  @OneToMany(mappedBy = "beurtGruppe")
  private List<Beurteilungsart> beurteilungsarten = new ArrayList<>();

  private double gewichtung = 1;

  public BeurtGruppe() {
  }

  /**
   * Sets the back-reference and appends this object to the parent's list, so both directions match
   * in memory before anything is saved; a null parent leaves the group unattached.
   */
  public BeurtGruppe(BeurteilungsConfig parent) {
    beurteilungsConfig = parent;
    if (parent != null)
      parent.getBeurtGruppen().add(this);
  }

  /**
   * The copy keeps id 0, so it counts as unsaved, and it starts with an empty Beurteilungsart
   * list.
   */
  public BeurtGruppe clone(BeurteilungsConfig parent) {
    BeurtGruppe dest = new BeurtGruppe(parent);
    copy(this, dest);

    return dest;
  }

  /**
   * Copies only the weight and the definition reference, which both objects then share; the id,
   * config and Beurteilungsart list of dest stay as they were.
   */
  public static void copy(BeurtGruppe src, BeurtGruppe dest) {
    dest.gewichtung = src.gewichtung;
    dest.beurtGruppenDef = src.beurtGruppenDef;
  }

  @Override
  public String getText() {
    if (beurtGruppenDef == null)
      return "";
    return beurtGruppenDef.getGruppe();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final BeurtGruppe b = (BeurtGruppe)obj;

    // Id 0 marks an unsaved row, so the id decides only when both are set: ids 5 and 7 differ even
    // with equal fields, while 5 against 0 falls through to the field check.
    if (b.id != 0 && this.id != 0) {
      return (b.getId() == this.id);
    }

    // Objects.equals lets a missing config or definition match another missing one.
    boolean ret = Objects.equals(b.beurteilungsConfig, beurteilungsConfig);
    ret = ret && (b.gewichtung == gewichtung);
    ret = ret && Objects.equals(b.beurtGruppenDef, beurtGruppenDef);

    return ret;
  }

  @Override
  public int hashCode() {

    // equals may match by id alone or, while one is unsaved, by the fields, so none can feed the hash.
    return getClass().hashCode();
  }

  @Override
  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public BeurtGruppenDef getBeurtGruppenDef() {
    return beurtGruppenDef;
  }

  public void setBeurtGruppenDef(BeurtGruppenDef beurtGruppenDef) {
    this.beurtGruppenDef = beurtGruppenDef;
  }

  public BeurteilungsConfig getBeurteilungsConfig() {
    return beurteilungsConfig;
  }

  public void setBeurteilungsConfig(BeurteilungsConfig beurteilungsConfig) {
    this.beurteilungsConfig = beurteilungsConfig;
  }

  public List<Beurteilungsart> getBeurteilungsarten() {
    return beurteilungsarten;
  }

  public void setBeurteilungsarten(List<Beurteilungsart> beurteilungsarten) {
    this.beurteilungsarten = beurteilungsarten;
  }

  public double getGewichtung() {
    return gewichtung;
  }

  public void setGewichtung(double gewichtung) {
    this.gewichtung = gewichtung;
  }

  @Override
  public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
    xml.add(XMLnode.tab(tabs) + "<" + XMLTAG + ">\n");
    xml.add(XMLnode.XMLInt(tabs + 1, "id", id));
    xml.add(XMLnode.XMLDouble(tabs + 1, "gewichtung", gewichtung));
    xml.add(XMLnode.tab(tabs) + "</" + XMLTAG + ">\n");
  }

  /**
   * Elements other than id and gewichtung are skipped, and absent ones leave id 0 and weight 1;
   * config and definition are not set here.
   */
  public BeurtGruppe(Node n, XMLconfig conf) {
    NodeList c = n.getChildNodes();

    for (int i = 0; i < c.getLength(); i++) {
      Node node = c.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE)
        continue;

      if (node.getNodeName().equals("id")) {
        this.id = XMLnode.getIntNode(node);
      }
      if (node.getNodeName().equals("gewichtung")) {
        this.gewichtung = XMLnode.getDoubleNode(node);
      }
    }
  }

}
