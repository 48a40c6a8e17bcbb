/*
 * View-scoped JSF bean for self-registration and course purchase. init groups each class that has
 * courses and belongs to an always-valid school year into a Bereich. The page fills each Bereich's
 * selected themes. doRegister checks the input, creates an external user with a three-day
 * subscription for each selected theme, persists it, logs in and redirects to main.jsf. Buying
 * needs prepareBuy first, to remember course and cost, then buy, which issues a licence key,
 * stores it on the user and aligns the user's subscriptions with it.
 */
package letto.login;

import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Schule;
import daten.database.Subscription;
import daten.database.User;
import daten.tools.ENCRYPT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.moodle;
import paymentstandin.PaymentStandIn;

@Named(value = "register")
@ViewScoped
public class Register implements Serializable {

	private static final long serialVersionUID = 1L;

	@Inject private Login login;
	@Inject private moodle m;
	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	
	/**
	 * Wraps one Klasse with a copy of its course list, taken at construction, and the courses
	 * picked for it.
	 */
	public class Bereich {
		private Klasse bereich; 
		private List<LehrerKlasse> themen = new ArrayList<>();
		private List<LehrerKlasse> selThemen = new ArrayList<>();
		
		public Bereich(Klasse klasse) {
			bereich = klasse;
			themen.addAll(klasse.getLehrerKlasses());
		}
		
		
		
		public Klasse getBereich() {
			return bereich;
		}
		public void setBereich(Klasse bereich) {
			this.bereich = bereich;
		}
		public List<LehrerKlasse> getThemen() {
			return themen;
		}
		public void setThemen(List<LehrerKlasse> themen) {
			this.themen = themen;
		}
		public List<LehrerKlasse> getSelThemen() {
			return selThemen;
		}
		public void setSelThemen(List<LehrerKlasse> selThemen) {
			this.selThemen = selThemen;
		}
	}
	
	private Schule schule;
	private String mailAdress;
	private String pwd;
	private String pwdRepeat;
	private String msg;
	private List<LehrerKlasse> selectedThemen;
	private List<Bereich> bereiche = new ArrayList<>();
	private LehrerKlasse kurs;
	private LehrerKlasse.Kosten kosten;
	
	@PostConstruct
	public void init() {
		bereiche = new ArrayList<>();
		// Only classes whose school year has immerGueltig set and that have at least one
		// LehrerKlasse become areas, so every Bereich starts with a non-empty theme list.
		List<Klasse> klassen = em.createQuery("select k from Klasse k join k.schuljahr s where s.immerGueltig = true and k.lehrerKlasses IS NOT EMPTY",Klasse.class).getResultList();
		for (Klasse k : klassen) bereiche.add(new Bereich(k));
	}
	
	public void selectThema(Bereich b) {
		// Stores the reference to the current selection, not a copy; a later setSelectedThemen
		// replaces the bean field but leaves this Bereich's list as it was.
		b.selThemen = this.selectedThemen;
	}
	
	public void doRegister() {
		
        // The mail address serves as user name, so any existing user with it stops registration.
        List<User> users = em.createQuery("select u from User u where u.name = :email",User.class).setParameter("email", mailAdress).getResultList();
        
        // Prüfen ob schon ein Nutzer mit dieser eMail angelegt wurde
        if (users.size() > 0) {
            Msg.err("Ein Benutzer mit dieser eMail ist bereits am Server registriert!", "Melden Sie sich bitte mit ihrem Passwort an!");
            return;
        }
        // Prüfen ob beide Passwortfelder gleich sind
        if (!pwd.equals(pwdRepeat)) {
            Msg.err("Die Passwörter stimmen nicht überein!", "Korrigieren Sie bitte die Eingaben in den Passwortfeldern!");
            return;
        }
        // Prüfen ob eine Schule angegeben wurde
        if (login.getSchule() == null) {
            Msg.err("Es wurde keine Schule ausgewählt!", "Bite wählen Sie in der Login-Eingabemaske die Schule aus!");
            return;
        }
        // Nutzer anlegen
        User u = new User();
        u.setName(mailAdress);
        u.setExtern(true);
        u.setSchule(login.getSchule());
        u.setPasswort(ENCRYPT.md5(pwd));
        for (Bereich b : getBereiche()) {
            for (LehrerKlasse t : b.getSelThemen()) {
               Subscription s = new Subscription();
               s.setVon(new Date());
               // Each selected theme gets a trial from now to three days later; for example,
               // registering at 10:00 on day 1 ends at 10:00 on day 4.
               Calendar c = Calendar.getInstance();
               c.setTime(new Date());
               c.add(Calendar.DATE, 3);
               s.setBis(c.getTime());
               s.setThema(t);
               s.setUser(u);
               u.getSubscription().add(s);
            }
        }
        // persist runs in its own transaction; on failure it is rolled back, rollback errors are
        // ignored, and the method returns before any login.
        try {
            utx.begin();
            em.persist(u);
            utx.commit();
        } catch (Exception e) {
  		   try { utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {/*doNothing*/}
           Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
           e.printStackTrace();
           return;
        }
        
        // Nutzer anmelden und auf die hauptseite gehen
        login.setPwd(pwd);
        login.setUserName(u.getName());
        login.doLogin();
        Login.redirect("main.jsf");
	}

	/**
	 * Must run before buy, which reads kurs and kosten and throws a NullPointerException if they
	 * were never set.
	 */
	public void prepareBuy(LehrerKlasse kurs, LehrerKlasse.Kosten kosten) {
		this.kosten = kosten;
		this.kurs = kurs;
	}
	
	
	/**
	 * für den aktuellen Nutzer dann dessen Lizenz ergänzen
	 * dann im login den User mit initialisieren
	 */
	public void buy() {
		User u = login.getUser();
		// ein Abo mit Kosten erst, wenn die Zahlung eingegangen ist
		if (kosten.getBetrag() > 0 && !PaymentStandIn.isPaid(u.getName(), kosten.getBetrag())) {
			Msg.err("Das Abo wurde nicht bezahlt!", "Die Zahlung von " + kosten.getBetrag() + " € ist nicht eingegangen; das Thema wurde nicht freigeschaltet.");
			return;
		}
		// The key covers all current subscriptions plus this course. It is stored on the user and
		// merged first; then checkLicence aligns the merged user's subscriptions with the key, and
		// Login gets that merged instance before m.init runs again.
		String key = LicenceStudent.payLicence(u, kurs, kosten.getBetrag(), kosten.getTage());
		u.setLicence(key);
	    try {
	        utx.begin();
	        u = em.merge(u);
	        utx.commit();
	        LicenceStudent.checkLicence(key, u, em);
	        login.setUser(u);
	        m.init();
	        
	     } catch (Exception e) {
	 	   // On any failure the transaction is rolled back if possible, and Login keeps its
	 	   // previous user.
	 	   try { utx.rollback();} catch (IllegalStateException | SecurityException | SystemException e1) {/*doNothing*/}
	        Msg.err(e.getMessage(),Arrays.toString(e.getStackTrace()));
	        e.printStackTrace();
	     }

	}
	/*
	 * GETTER UND SETTER
	 * 
	 */
	
	public Schule getSchule() {
		return schule;
	}
	public void setSchule(Schule schule) {
		this.schule = schule;
	}
	public String getMailAdress() {
		return mailAdress;
	}
	public void setMailAdress(String mailAdress) {
		this.mailAdress = mailAdress;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getPwdRepeat() {
		return pwdRepeat;
	}
	public void setPwdRepeat(String pwdRepeat) {
		this.pwdRepeat = pwdRepeat;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public List<LehrerKlasse> getSelectedThemen() {
		return selectedThemen;
	}
	public void setSelectedThemen(List<LehrerKlasse> selectedThemen) {
		this.selectedThemen = selectedThemen;
	}
	public List<Bereich> getBereiche() {
		return bereiche;
	}
	public void setBereiche(List<Bereich> bereiche) {
		this.bereiche = bereiche;
	}

	public LehrerKlasse getKurs() {
		return kurs;
	}

	public void setKurs(LehrerKlasse kurs) {
		this.kurs = kurs;
	}

	public LehrerKlasse.Kosten getKosten() {
		return kosten;
	}

	public void setKosten(LehrerKlasse.Kosten kosten) {
		this.kosten = kosten;
	}
}
