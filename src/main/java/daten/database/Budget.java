/*
 * Persistent budget record holding order and invoice numbers, amounts, dates, status flags and
 * plain numeric references to the orderer and the supplier. The entity is a field-for-field bean,
 * with no logic beyond its getters and setters. It does not override equals or hashCode, so
 * instances compare by identity.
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
 * The persistent class for the budget database table.
 * 
 */

@Entity
@Table(name = "budget")
@NamedQuery(name = "Budget.findAll", query = "SELECT b FROM Budget b")
public class Budget implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;

	@Column(length = 40)
	private String bestellnummer;

	/**
	 * The amounts are int fields, so they hold no fractional part.
	 */
	private int betragInclMWSt;

	private int betragPlanung;

	@Column(nullable = false, length = 40)
	private String bezeichnung;

	/**
	 * Only the date part is stored; any time of day is dropped.
	 */
	@Temporal(TemporalType.DATE)
	private Date datumRechnung;

	@Temporal(TemporalType.DATE)
	private Date freigabe;

	/**
	 * genehmigt, geprueft and planungsbeirat are single bytes, not booleans, and are not routed
	 * through BooleanConverter.
	 */
	private byte genehmigt;

	private byte geprueft;

	/**
	 * idBesteller and idLieferant are bare ids, not mapped associations, so the persistence layer
	 * does not resolve or check them.
	 */
	private int idBesteller;

	private int idLieferant;

	private int jahr;

	private byte planungsbeirat;

	@Column(length = 40)
	private String rechnungsnummer;

	/**
	 * An untyped int status, stored as set.
	 */
	private int status;


	public Budget() {
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBestellnummer() {
		return this.bestellnummer;
	}

	public void setBestellnummer(String bestellnummer) {
		this.bestellnummer = bestellnummer;
	}

	public int getBetragInclMWSt() {
		return this.betragInclMWSt;
	}

	public void setBetragInclMWSt(int betragInclMWSt) {
		this.betragInclMWSt = betragInclMWSt;
	}

	public int getBetragPlanung() {
		return this.betragPlanung;
	}

	public void setBetragPlanung(int betragPlanung) {
		this.betragPlanung = betragPlanung;
	}

	public String getBezeichnung() {
		return this.bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public Date getDatumRechnung() {
		return this.datumRechnung;
	}

	public void setDatumRechnung(Date datumRechnung) {
		this.datumRechnung = datumRechnung;
	}

	public Date getFreigabe() {
		return this.freigabe;
	}

	public void setFreigabe(Date freigabe) {
		this.freigabe = freigabe;
	}

	public byte getGenehmigt() {
		return this.genehmigt;
	}

	public void setGenehmigt(byte genehmigt) {
		this.genehmigt = genehmigt;
	}

	public byte getGeprueft() {
		return this.geprueft;
	}

	public void setGeprueft(byte geprueft) {
		this.geprueft = geprueft;
	}

	public int getIdBesteller() {
		return this.idBesteller;
	}

	public void setIdBesteller(int idBesteller) {
		this.idBesteller = idBesteller;
	}
	
	public int getIdLieferant() {
		return this.idLieferant;
	}

	public void setIdLieferant(int idLieferant) {
		this.idLieferant = idLieferant;
	}

	public int getJahr() {
		return this.jahr;
	}

	public void setJahr(int jahr) {
		this.jahr = jahr;
	}

	public byte getPlanungsbeirat() {
		return this.planungsbeirat;
	}

	public void setPlanungsbeirat(byte planungsbeirat) {
		this.planungsbeirat = planungsbeirat;
	}

	public String getRechnungsnummer() {
		return this.rechnungsnummer;
	}

	public void setRechnungsnummer(String rechnungsnummer) {
		this.rechnungsnummer = rechnungsnummer;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
