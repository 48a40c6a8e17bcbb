/*
 * Persists a link between a User and a LehrerKlasse in table katalog_fremdlehrer, with a consent
 * flag. Both references are many-to-one joins through the columns userID and lkID. The
 * two-argument constructor sets consent to true, and the three-argument one takes it explicitly.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Verknüpfung User- LehrerKlasse, wenn ein Fremdlehrer eine Note vergibt.
 * 
 */
@Entity
@Table(name = "katalog_fremdlehrer")
public class KatalogFremdlehrer implements Serializable {
    private static final long serialVersionUID = -3755884297216270584L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    /**
     * Many links can refer to the same User; the foreign key is stored in column userID.
     */
    @ManyToOne
    @JoinColumn(name = "userID")
    private User user;

    /**
     * The foreign key to LehrerKlasse is stored in column lkID.
     */
    @ManyToOne
    @JoinColumn(name = "lkID")
    private LehrerKlasse lehrerKlasse;

    /**
     * Public and also persisted, so a direct assignment changes the stored value just as
     * setZustimmung does.
     */
    public boolean zustimmung;

    public KatalogFremdlehrer() {
    }

    /**
     * Consent defaults to true in this constructor; the no-argument one leaves it false.
     */
    public KatalogFremdlehrer(User u, LehrerKlasse lk) {
        this.user = u;
        this.lehrerKlasse = lk;
        zustimmung = true;
    }

    public KatalogFremdlehrer(User u, LehrerKlasse lk, boolean zustimmung) {
        this.user = u;
        this.lehrerKlasse = lk;
        this.zustimmung = zustimmung;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public LehrerKlasse getLehrerKlasse() {
        return lehrerKlasse;
    }

    public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
        this.lehrerKlasse = lehrerKlasse;
    }

    public boolean isZustimmung() {
        return zustimmung;
    }

    public void setZustimmung(boolean zustimmung) {
        this.zustimmung = zustimmung;
    }

}
