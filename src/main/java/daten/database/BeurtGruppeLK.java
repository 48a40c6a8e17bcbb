/*
 * Persists the weight, default 1, that one LehrerKlasse gives to a BeurtGruppenDef. Equality
 * follows the same pattern as BeurtGruppe: the id when both rows are saved, otherwise the
 * LehrerKlasse, the weight and the definition.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "beurtGruppeLK")
public class BeurtGruppeLK implements Serializable {

  private static final long serialVersionUID = 1L;
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "ID", unique = true, nullable = false)
  private int id;

  @ManyToOne
  private BeurtGruppenDef beurtGruppenDef;

  @ManyToOne
  private LehrerKlasse lehrerKlasse;

  private double gewichtung = 1;

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final BeurtGruppeLK b = (BeurtGruppeLK)obj;

    // Zero marks an unsaved row, so the id decides only when both sides have one.
    if (b.id != 0 && this.id != 0) {
      return (b.getId() == this.id);
    }

    // Unlike BeurtGruppe, this calls equals on obj's own LehrerKlasse and definition, so both must
    // be set on obj whenever either id is 0; weights are compared exactly with ==.
    boolean ret = b.lehrerKlasse.equals(lehrerKlasse);
    ret = ret && (b.gewichtung == gewichtung);
    ret = ret && b.beurtGruppenDef.equals(beurtGruppenDef);

    return ret;
  }

  @Override
  public int hashCode() {

    // equals may match by id alone or by the fields, so none can feed the hash.
    return getClass().hashCode();
  }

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

  public double getGewichtung() {
    return gewichtung;
  }

  public void setGewichtung(double gewichtung) {
    this.gewichtung = gewichtung;
  }

  public LehrerKlasse getLehrerKlasse() {
    return lehrerKlasse;
  }

  public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
    this.lehrerKlasse = lehrerKlasse;
  }

}
