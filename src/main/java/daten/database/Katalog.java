/*
 * Maps one row of the katalog table as a JPA entity with plain getters and setters. It links a
 * student id to a teacher-class id, holds two date-only reminder fields, two int grades and a
 * remark. No relations are mapped, so the ids are not resolved by JPA.
 */
package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the katalog database table.
 * 
 */
@Entity
@Table(name = "katalog")
@NamedQuery(name = "Katalog.findAll", query = "SELECT k FROM Katalog k")
public class Katalog implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key is generated by the database and stays 0 before persisting.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    @Column(length = 200)
    private String bemerkung;

    /**
     * Both reminder dates keep only the day; null means no date recorded.
     */
    @Temporal(TemporalType.DATE)
    private Date datumMahnung1;

    @Temporal(TemporalType.DATE)
    private Date datumMahnung2;

    /**
     * Plain ints, not mapped relations; an unset id reads as 0.
     */
    private int idLehrerKlasse;

    private int idSchueler;

    /**
     * Unset grades are 0, the int default, so 0 cannot be told apart from a stored value.
     */
    private int noteJahr;

    private int noteSemester;

    /**
     * JPA needs this no-argument constructor to create instances.
     */
    public Katalog() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBemerkung() {
        return this.bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public Date getDatumMahnung1() {
        return this.datumMahnung1;
    }

    public void setDatumMahnung1(Date datumMahnung1) {
        this.datumMahnung1 = datumMahnung1;
    }

    public Date getDatumMahnung2() {
        return this.datumMahnung2;
    }

    public void setDatumMahnung2(Date datumMahnung2) {
        this.datumMahnung2 = datumMahnung2;
    }

    public int getIdLehrerKlasse() {
        return this.idLehrerKlasse;
    }

    public void setIdLehrerKlasse(int idLehrerKlasse) {
        this.idLehrerKlasse = idLehrerKlasse;
    }

    public int getIdSchueler() {
        return this.idSchueler;
    }

    public void setIdSchueler(int idSchueler) {
        this.idSchueler = idSchueler;
    }

    public int getNoteJahr() {
        return this.noteJahr;
    }

    public void setNoteJahr(int noteJahr) {
        this.noteJahr = noteJahr;
    }

    public int getNoteSemester() {
        return this.noteSemester;
    }

    public void setNoteSemester(int noteSemester) {
        this.noteSemester = noteSemester;
    }

}
