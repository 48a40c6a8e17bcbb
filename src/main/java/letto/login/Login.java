package letto.login;

import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;
import daten.tools.ENCRYPT;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.ConfigApplication;
import letto.login.pam.PAMAD;
import letto.login.pam.PAMActiveDirectory;
import letto.login.pam.PamConnector;
import letto.moodle;

/**
 * Anmeldung der Sitzung: der angemeldete Benutzer (loggeduser), der Benutzer, mit dem gearbeitet
 * wird (user), seine Rolle und seine Schule. Vor der Anmeldung ist der Benutzer ein leerer User
 * (Name "") und die Schule null, außer es gibt nur eine Schule.
 */
@Named("login")
@SessionScoped
public class Login implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum UserModes { Schueler, Lehrer, Admin, Global }

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	@Inject
	private ConfigApplication confAppl;

	@Inject
	private moodle m;

	private User user = new User();
	private User loggeduser;
	private UserModes currentRole = UserModes.Schueler;
	private Schule schule;
	private List<Schule> schulen = new ArrayList<>();
	private String userName = "";
	private String pwd = "";
	/** Benutzer, der sich mit dem temporären Passwort angemeldet hat und auf loginCreatePwd sein eigenes setzt */
	private User pwdUser;
	private String newPwd = "";
	private String newPwdRepeat = "";
	/** Adresse, die vor der Anmeldung aufgerufen wurde; nach der Anmeldung geht es dorthin zurück */
	private String url;
	private LicenceKey.LicenceState licenceState;
	/** Auswahl des Benutzers, als der ein Administrator arbeitet */
	private ChangeRole changeRole;

	/** Lädt die Schulen und, wenn jemand angemeldet ist, Benutzer und Schule neu */
	@PostConstruct
	public void init() {
		schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		if (schule == null && schulen.size() == 1)
			schule = schulen.get(0);
		if (isLoggedIn()) {
			loggeduser = User.findUser(loggeduser.getId(), em);
			user = User.findUser(user.getId(), em);
			if (schule != null)
				schule = Schule.find(schule.getId(), em);
		}
	}

	/**
	 * Prüft Benutzername und Passwort: mit dem temporären Passwort geht es zuerst zu loginCreatePwd,
	 * wo der Benutzer ein eigenes setzt; sonst das lokale Passwort (MD5), sonst am Verzeichnisdienst
	 * (LDAPServer bzw. ADServer) mit dem Verzeichnisnamen des Benutzers. Danach geht es zur
	 * gemerkten Adresse oder zu main.jsf.
	 */
	public void doLogin() {
		if (userName == null || userName.trim().isEmpty()) {
			Msg.err("Das Login-Feld darf nicht leer sein!", "");
			return;
		}
		if (pwd == null || pwd.isEmpty()) {
			Msg.err("Das Passwort-Feld darf nicht leer sein!", "");
			return;
		}
		String name = userName.trim();
		List<User> users = new ArrayList<>();
		for (User u : em.createNamedQuery("User.findName", User.class).setParameter("name", name).getResultList())
			if (schule == null || u.getSchule() == null || u.getSchule().equals(schule))
				users.add(u);
		if (users.size() > 1 && schule == null) {
			Msg.err("Der Benutzer ist an mehreren Schulen angelegt!", "Bitte wählen Sie die Schule aus!");
			return;
		}
		User u = users.size() == 1 ? users.get(0) : null;
		if (u != null && ENCRYPT.md5(pwd).equals(u.getTempPasswort())) {
			pwdUser = u;
			pwd = "";
			redirect("letto/loginCreatePwd.jsf");
			return;
		}
		if (u == null || !u.checkPasswort(pwd)) {
			User ad = u != null && u.getActiveDirectoryName() != null && !u.getActiveDirectoryName().isEmpty() ? u
					: schule != null ? User.findADUser(name.toLowerCase(), schule, em) : null;
			if (ad == null || !checkDirectory(ad.getActiveDirectoryName(), pwd)) {
				Msg.err("Benutzername oder Passwort ist falsch!", "");
				return;
			}
			u = ad;
		}
		anmelden(u);
	}

	/**
	 * Setzt nach der Anmeldung mit dem temporären Passwort das eigene Passwort (MD5), löscht das
	 * temporäre und meldet den Benutzer an
	 */
	public void createPwd() {
		if (pwdUser == null) {
			redirect("letto/login.jsf");
			return;
		}
		if (newPwd == null || newPwd.isEmpty() || !newPwd.equals(newPwdRepeat)) {
			Msg.err("Die Passwörter stimmen nicht überein!", "Bitte geben Sie das neue Passwort zweimal gleich ein!");
			return;
		}
		User u = pwdUser;
		u.setPasswort(ENCRYPT.md5(newPwd));
		u.setTempPasswort("");
		try {
			utx.begin();
			u = em.merge(u);
			utx.commit();
		} catch (Exception e) {
			try { utx.rollback(); } catch (Exception e1) { }
			Msg.err("Das Passwort konnte nicht gespeichert werden!", e.getMessage());
			return;
		}
		newPwd = newPwdRepeat = "";
		anmelden(u);
	}

	/** Meldet den geprüften Benutzer an; die Abos eines registrierten Benutzers kommen aus seiner Lizenz */
	private void anmelden(User u) {
		if (u.getLicence() != null)
			LicenceStudent.checkLicence(u.getLicence(), u, em);
		pwdUser = null;
		loggeduser = u;
		user = u;
		currentRole = role(u);
		if (u.getSchule() != null)
			schule = u.getSchule();
		pwd = "";
		String ziel = url != null ? url : "main.jsf";
		url = null;
		redirect(ziel);
	}

	private static UserModes role(User u) {
		return u.getIsGlobal() ? UserModes.Global : u.getIsAdmin() ? UserModes.Admin
				: u.getIsTeacher() ? UserModes.Lehrer : UserModes.Schueler;
	}

	/** Bereitet die Auswahl des Benutzers vor, als der gearbeitet werden soll */
	public void changeRole(UserModes mode) {
		changeRole = new ChangeRole(em, mode, this, m);
	}

	/** Arbeitet als der in changeRole gewählte Benutzer weiter */
	public void actAs() {
		if (changeRole == null || changeRole.getCurUser() == null)
			return;
		user = changeRole.getCurUser();
		currentRole = changeRole.getUserRole();
		m.init();
		redirect("main.jsf");
	}

	/** Zurück zum angemeldeten Benutzer */
	public void ownRole() {
		user = loggeduser;
		currentRole = role(loggeduser);
		changeRole = null;
		m.init();
		redirect("main.jsf");
	}

	public ChangeRole getChangeRole() {
		return changeRole;
	}

	/** Passwortprüfung am Verzeichnisdienst laut den globalen Einstellungen LDAPServer, LDAPparams, domain bzw. ADServer */
	private boolean checkDirectory(String name, String password) {
		String ldap = config("LDAPServer", schule), ad = config("ADServer", schule);
		PamConnector pam = !ldap.isEmpty() ? new PAMAD(config("domain", schule), ldap, config("LDAPparams", schule))
				: !ad.isEmpty() ? new PAMActiveDirectory(ad) : null;
		return pam != null && pam.checkPassword(name, password).ok();
	}

	private String config(String key, Schule s) {
		GlobalConfig c = confAppl.get(key, s);
		return c == null || c.getText() == null ? "" : c.getText().trim();
	}

	/** Beendet die Sitzung und geht zur Anmeldeseite; liefert das Navigationsziel "logout" */
	public String logout() {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		ec.invalidateSession();
		// die neue Sitzung vor der Umleitung anlegen: eine Seite, deren Bean abmeldet, wird danach noch fertig aufgebaut
		ec.getSession(true);
		redirect("letto/login.jsf");
		return "logout";
	}

	/** Leitet auf die Seite um; relative Ziele gelten ab dem Kontextpfad der Anwendung */
	public static void redirect(String path) {
		FacesContext fc = FacesContext.getCurrentInstance();
		if (fc == null || fc.getResponseComplete())
			return;
		ExternalContext ec = fc.getExternalContext();
		try {
			ec.redirect(path.startsWith("/") ? path : ec.getRequestContextPath() + "/" + path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Merkt sich den Lizenzstatus der Schule */
	public void setLicenceSchule(Schule s) {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		licenceState = LicenceKey.checkLicence(config("lizenz", s), ec.getRequestServerName(),
				ec.getRequestContextPath().replaceAll("^/", ""), s, getSchulAnzahl(), em);
	}

	public LicenceKey.LicenceState getLicenceState() {
		return licenceState;
	}

	public boolean isLoggedIn() {
		return loggeduser != null;
	}

	public boolean isSchueler() {
		return currentRole == UserModes.Schueler;
	}

	public UserModes getCurrentRole() {
		return currentRole;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getLoggeduser() {
		return loggeduser;
	}

	public Schule getSchule() {
		return schule;
	}

	public void setSchule(Schule schule) {
		this.schule = schule;
	}

	public List<Schule> getSchulen() {
		return schulen;
	}

	public int getSchulAnzahl() {
		return schulen.size();
	}

	/** Schulauswahl der Anmeldeseite über die id (null: keine Schule) */
	public Integer getSchuleId() {
		return schule == null ? null : schule.getId();
	}

	public void setSchuleId(Integer id) {
		schule = null;
		for (Schule s : schulen)
			if (id != null && s.getId() == id)
				schule = s;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public User getPwdUser() {
		return pwdUser;
	}

	public String getNewPwd() {
		return newPwd;
	}

	public void setNewPwd(String newPwd) {
		this.newPwd = newPwd;
	}

	public String getNewPwdRepeat() {
		return newPwdRepeat;
	}

	public void setNewPwdRepeat(String newPwdRepeat) {
		this.newPwdRepeat = newPwdRepeat;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
