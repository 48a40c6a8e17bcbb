/*
 * Maps one row of the inventar table to a JPA entity with plain fields, a no-argument constructor
 * and getters and setters. Related records are referenced only by int ids, not by JPA relations,
 * so nothing loads or checks them automatically. Dates are stored as calendar dates only.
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
 * The persistent class for the inventar database table.
 * 
 */
@Entity
@Table(name = "inventar")
@NamedQuery(name = "Inventar.findAll", query = "SELECT i FROM Inventar i")
public class Inventar implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the key with strategy AUTO, so it stays 0 until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    /**
     * TemporalType.DATE keeps only the calendar date; any time of day is dropped when stored.
     */
    @Temporal(TemporalType.DATE)
    private Date ausgeschieden;

    /**
     * At most 200 characters are allowed by the column definition; longer values are rejected or
     * cut off depending on the database.
     */
    @Column(length = 200)
    private String bemerkung;

    /**
     * Each id field here is a plain int with no foreign-key mapping; 0 is the default when unset
     * and cannot be told apart from a stored 0.
     */
    private int idAbteilung;

    private int idArtikelArt;

    private int idBenutzer;

    private int idBudget;

    private int idHardware;

    private int idInventarArt;

    private int idInventarZustand;

    private int idKustodiat;

    private int idLieferant;

    private int idLieferschein;

    private int idRaum;

    private int idRechnung;

    /**
     * Like ausgeschieden, only the date part is persisted.
     */
    @Temporal(TemporalType.DATE)
    private Date inventarisierung;

    @Column(length = 40)
    private String name;

    /**
     * nr is the only text column declared not null, so it must be set before persisting; it allows
     * up to 40 characters.
     */
    @Column(nullable = false, length = 40)
    private String nr;

    /**
     * Optional, up to 40 characters; null is allowed.
     */
    @Column(length = 40)
    private String serNr;

    /**
     * Stored as a whole number, so fractional amounts cannot be held.
     */
    private int wert;

    /**
     * JPA needs this no-argument constructor to create instances when loading rows.
     */
    public Inventar() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getAusgeschieden() {
        return this.ausgeschieden;
    }

    public void setAusgeschieden(Date ausgeschieden) {
        this.ausgeschieden = ausgeschieden;
    }

    public String getBemerkung() {
        return this.bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public int getIdAbteilung() {
        return this.idAbteilung;
    }

    public void setIdAbteilung(int idAbteilung) {
        this.idAbteilung = idAbteilung;
    }

    public int getIdArtikelArt() {
        return this.idArtikelArt;
    }

    public void setIdArtikelArt(int idArtikelArt) {
        this.idArtikelArt = idArtikelArt;
    }

    public int getIdBenutzer() {
        return this.idBenutzer;
    }

    public void setIdBenutzer(int idBenutzer) {
        this.idBenutzer = idBenutzer;
    }

    public int getIdBudget() {
        return this.idBudget;
    }

    public void setIdBudget(int idBudget) {
        this.idBudget = idBudget;
    }

    public int getIdHardware() {
        return this.idHardware;
    }

    public void setIdHardware(int idHardware) {
        this.idHardware = idHardware;
    }

    public int getIdInventarArt() {
        return this.idInventarArt;
    }

    public void setIdInventarArt(int idInventarArt) {
        this.idInventarArt = idInventarArt;
    }

    public int getIdInventarZustand() {
        return this.idInventarZustand;
    }

    public void setIdInventarZustand(int idInventarZustand) {
        this.idInventarZustand = idInventarZustand;
    }

    public int getIdKustodiat() {
        return this.idKustodiat;
    }

    public void setIdKustodiat(int idKustodiat) {
        this.idKustodiat = idKustodiat;
    }

    public int getIdLieferant() {
        return this.idLieferant;
    }

    public void setIdLieferant(int idLieferant) {
        this.idLieferant = idLieferant;
    }

    public int getIdLieferschein() {
        return this.idLieferschein;
    }

    public void setIdLieferschein(int idLieferschein) {
        this.idLieferschein = idLieferschein;
    }

    public int getIdRaum() {
        return this.idRaum;
    }

    public void setIdRaum(int idRaum) {
        this.idRaum = idRaum;
    }

    public int getIdRechnung() {
        return this.idRechnung;
    }

    public void setIdRechnung(int idRechnung) {
        this.idRechnung = idRechnung;
    }

    public Date getInventarisierung() {
        return this.inventarisierung;
    }

    public void setInventarisierung(Date inventarisierung) {
        this.inventarisierung = inventarisierung;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNr() {
        return this.nr;
    }

    public void setNr(String nr) {
        this.nr = nr;
    }

    public String getSerNr() {
        return this.serNr;
    }

    public void setSerNr(String serNr) {
        this.serNr = serNr;
    }

    public int getWert() {
        return this.wert;
    }

    public void setWert(int wert) {
        this.wert = wert;
    }

}
