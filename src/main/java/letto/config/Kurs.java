package letto.config;

import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;

/**
 * Ein Kurs der Kursverwaltung: eine Klasse mit einem Gegenstand und den Vortragenden (LehrerKlassen)
 * dazu. Wird als Ergebnis einer JPQL-Abfrage (new letto.config.Kurs(k,g)) erzeugt.
 */
public class Kurs implements Serializable {

	private static final long serialVersionUID = 1L;

	private Klasse klasse;
	private Gegenstand gegenstand;
	private List<LehrerKlasse> lehrer = new ArrayList<>();

	public Kurs(Klasse klasse, Gegenstand gegenstand) {
		this.klasse = klasse;
		this.gegenstand = gegenstand;
	}

	/** Lädt die LehrerKlassen dieser Klasse mit diesem Gegenstand */
	public void loadLehrer(EntityManager em) {
		lehrer = em.createQuery("select lk from LehrerKlasse lk where lk.klasse = :klasse and lk.gegenstand = :geg", LehrerKlasse.class)
				.setParameter("klasse", klasse).setParameter("geg", gegenstand).getResultList();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Kurs)) return false;
		Kurs k = (Kurs) obj;
		return Objects.equals(klasse, k.klasse) && Objects.equals(gegenstand, k.gegenstand);
	}

	@Override
	public int hashCode() {
		return Objects.hash(klasse, gegenstand);
	}

	public Klasse getKlasse() {
		return klasse;
	}

	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}

	public Gegenstand getGegenstand() {
		return gegenstand;
	}

	public List<LehrerKlasse> getLehrer() {
		return lehrer;
	}
}
