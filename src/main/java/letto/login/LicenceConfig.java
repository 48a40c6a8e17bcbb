/*
 * Request-scoped JSF bean, named licence, that shows and sets the licence code of the logged-in
 * user's school. After injection, init reads server name and context path from the current
 * request, loads the stored code from the configuration bean, checks it with
 * LicenceKey.checkLicence and counts students in classes of the current school year. setLicence
 * checks the entered code the same way and, when it is valid, saves it as a global setting and
 * redirects the browser.
 */
package letto.login;

import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;
import daten.tools.Conf;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.dialoge.ConfigBean;

/**
 * Bean für die Lizenz-Konfiguration
 */
@Named("licence")
@RequestScoped
public class LicenceConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@PersistenceContext
	private EntityManager em;
	
	@Resource private UserTransaction utx;
	
	@Inject private Login login;
	
	@Inject private ConfigBean conf;
	
	private LicenceKey.LicenceState status;
	private LicenceKey licence;
	private String licenceKey = "";
	private long schuelerAnzahl;
	private Schule schule = null; 
	
	private String server = "";
	private String application;
	
	public Schule getSchule() {
		return schule;
	}
	public void setSchule(Schule schule) {
		this.schule = schule;
	}

	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	
	private int schuelerAnz;
	public int getSchuelerAnz() {
		return schuelerAnz;
	}
	public void setSchuelerAnz(int schuelerAnz) {
		this.schuelerAnz = schuelerAnz;
	}

	@PostConstruct
	public void init() {
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		server = context.getRequestServerName();
		// The leading slash is stripped, so context path /letto gives application letto and the
		// root context gives an empty string.
		application = context.getRequestContextPath().replaceAll("^/","");
		
		User u = login.getUser();
		// Without a logged-in user only server and application are filled; status and licence stay
		// null and schuelerAnzahl stays 0.
		if (u == null) return;
		schule = u.getSchule();
		// This local variable hides the field, so the form-bound licenceKey keeps its empty start
		// value.
		String licenceKey = conf.get("lizenz", login.getUser().getSchule()); 
		licence = new LicenceKey(licenceKey);
		status = LicenceKey.checkLicence(licenceKey, server, application, schule, login.getSchulAnzahl(), em);
		
		Schuljahr sj = Schuljahr.current(em);
		// A count query yields exactly one row, so get(0) holds the number, which is 0 when nobody
		// is enrolled.
		schuelerAnzahl = em.createQuery("select count(u.id) from User u join u.schuelerKlasses sk join sk.klasse k"
				+ " where k.schuljahr = :sj and u.schule = :schule ", Long.class)
				.setParameter("sj", sj)
				.setParameter("schule", u.getSchule())
				.getResultList().get(0);
	}
	
	public void setLicence() {
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		String server = context.getRequestServerName();
		String application = context.getRequestContextPath().replaceAll("^/","");
		// Uses the licenceKey field filled from the form and the school that init loaded in this
		// same request.
		LicenceKey.LicenceState licenceState = LicenceKey.checkLicence(licenceKey, server, application, schule, login.getSchulAnzahl(), em);
		
		if (licenceState != LicenceKey.LicenceState.OK)
			Msg.err("Lizenz ist nicht gültig:", licenceState.toString());
		else {
			Conf.setGlobal("lizenz", licenceKey, login.getUser().getSchule(), "Lizenz-Code");
			// The count is narrowed by intValue and widened back to long; zero users leads to
			// config.jsf, any other count to letto/login.jsf.
			long anzUser = ((Number) em.createNamedQuery("User.findAnz").getSingleResult()).intValue() ;
			String path = anzUser == 0 ? "config.jsf" : "letto/login.jsf";
			Login.redirect(path);
		}
	}
	
	
	public LicenceKey.LicenceState getStatus() {
		return status;
	}

	public void setStatus(LicenceKey.LicenceState status) {
		this.status = status;
	}

	public LicenceKey getLicence() {
		return licence;
	}

	public void setLicence(LicenceKey licence) {
		this.licence = licence;
	}

	public String getLicenceKey() {
		return licenceKey;
	}

	public void setLicenceKey(String licenceKey) {
		this.licenceKey = licenceKey;
	}

	public long getSchuelerAnzahl() {
		return schuelerAnzahl;
	}

	public void setSchuelerAnzahl(long schuelerAnzahl) {
		this.schuelerAnzahl = schuelerAnzahl;
	}

}
