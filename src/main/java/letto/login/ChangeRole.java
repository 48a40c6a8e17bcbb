/*
 * Holds a cascading choice of school year, department, class and user, keeping both the option
 * list and the current pick for each level in fields. The constructor loads all years, the current
 * year and the departments of the logged-in user's school, preselects a department in which that
 * user teaches this year, then fills the class or user list depending on the role. The change
 * methods read curYear and curAbt, so the matching setter has to run before them; changeSchuljahr
 * and changeAbteilung clear the class and user picks before reloading.
 */
package letto.login;

import daten.database.Abteilung;
import daten.database.Klasse;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import letto.moodle;

public class ChangeRole implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private EntityManager em;
	private Login.UserModes userRole;
	private Login l;
	
	List<Schuljahr> schuljahre;
	List<Abteilung> abteilungen;
	List<Klasse> klassen;
	List<User> users;
	
	/**
	 * Current pick per level; curClass and curUser are null when nothing valid is chosen.
	 */
	private Schuljahr curYear;
	private Abteilung curAbt;
	private Klasse curClass;
	private User curUser;
	
	public ChangeRole(EntityManager em, Login.UserModes userRole, Login l, moodle m) {
		this.em = em;
		this.userRole = userRole;
		this.l = l;
		schuljahre = em.createNamedQuery("Schuljahr.findAll", Schuljahr.class).getResultList();
		curYear = Schuljahr.current(em);
		abteilungen = em.createNamedQuery("Abteilung.findAll",Abteilung.class).setParameter("schule", l.getSchule()).getResultList();
		// With no department, or when the user teaches no class this year, curAbt stays null, and
		// changeKlasse then lists every teacher.
		if (abteilungen.size() > 0) {
			// Distinct departments with a current-year class taught by the logged-in user; only
			// the first result is used, and the query sets no order.
			List<Abteilung> abt = em.createQuery("SELECT distinct a FROM Abteilung a join a.klasses k join k.lehrerKlasses lk"
					+ " where k.schuljahr =:schuljahr and lk.user =:user", Abteilung.class)
			.setParameter("schuljahr", curYear)
			.setParameter("user", l.getLoggeduser())
			.getResultList();
			if (abt.size() > 0)
				curAbt = abt.get(0);
		} else curAbt = null;
		
		klassen = new ArrayList<Klasse>();
		users = new ArrayList<User>();
		// A student role passes m.getKlasse() to loadClasses, which keeps it only if it is in the
		// loaded list; a teacher role loads teachers directly; other roles leave both lists empty.
		if (userRole == Login.UserModes.Schueler)
			loadClasses(m.getKlasse());
		else if (userRole == Login.UserModes.Lehrer)
			changeKlasse();
	}

	public void changeSchuljahr() {
		curClass = null;
		curUser = null;
		loadClasses(null);
	}
	
	public void changeAbteilung() {
		curClass = null;
		curUser = null;
		if (userRole == Login.UserModes.Lehrer) {
			// Teachers of any class in the current department and year, one row per name through
			// group by; the logged-in user stays selected only if present in the result.
			TypedQuery<User> q = em.createQuery("SELECT u FROM Klasse k, LehrerKlasse lk,"
					+ " User u, Abteilung a, Schuljahr sj "
					+ "where k = lk.klasse and lk = u.lehrerKlasses and a = k.abteilung"
					+ " and sj = k.schuljahr and a = :abteilung and sj = :schuljahr group by u.name order by u.name", User.class);
			q.setParameter("abteilung", curAbt);
			q.setParameter("schuljahr", curYear);
			users = q.getResultList();
			curUser = users.contains(l.getLoggeduser()) ? l.getLoggeduser() : null;
		} else
			loadClasses(null);
	}
	
	public void changeKlasse() {
		if (userRole == Login.UserModes.Schueler) {
			// Students enrolled in curClass; the student pick is reset because the previous one
			// belongs to another class.
			TypedQuery<User> q = em.createQuery("SELECT u FROM Klasse k, SchuelerKlasse sk,"
					+ " User u where k = sk.klasse and sk = u.schuelerKlasses and sk.klasse = :klasse ", User.class);
			q.setParameter("klasse", curClass);
			users = q.getResultList();
			curUser = null;
		}
		if (userRole == Login.UserModes.Lehrer) {
			// Without a department every user flagged as teacher is listed, regardless of year.
			if (curAbt == null) {
				String sql ="SELECT distinct u FROM User u where u.isTeacher = 1 ";
				TypedQuery<User> q = em.createQuery(sql, User.class);
				users = q.getResultList();				
			}
			else {
				String sql ="SELECT distinct u FROM Klasse k, LehrerKlasse lk,"
					+ " User u, Abteilung a, Schuljahr sj "
					+ "where k = lk.klasse and lk = u.lehrerKlasses and a = k.abteilung"
					+ " and sj = k.schuljahr and a = :abteilung and sj = :schuljahr order by u.name";
				TypedQuery<User> q = em.createQuery(sql, User.class);
				q.setParameter("abteilung", curAbt);
				q.setParameter("schuljahr", curYear);
				users = q.getResultList();
			}
			// contains relies on User equality, so the logged-in user is preselected only when an
			// equal instance is in the list.
			curUser = users.contains(l.getLoggeduser()) ? l.getLoggeduser() : null;
		}
	}

	public void changeUser() {
		
	}
	
	/**
	 * Classes of the current year and department sorted by name; k stays selected only if
	 * contained, and only then are its users loaded. With null k, curClass becomes null and users
	 * keeps its previous list.
	 */
	private void loadClasses(Klasse k) {
		TypedQuery<Klasse> q = em.createQuery("SELECT k FROM Klasse k where k.schuljahr = :schuljahr and k.abteilung = :abt"
				+ " order by k.name", Klasse.class);
		q.setParameter("schuljahr", curYear);
		q.setParameter("abt", curAbt);
		klassen = q.getResultList();
		curClass = klassen.contains(k) ? k : null;		
		if (curClass != null)
			changeKlasse();
	}

	public User getCurUser() {
		return curUser;
	}

	public void setCurUser(User curUser) {
		this.curUser = curUser;
	}
	public Login.UserModes getUserRole() {
		return userRole;
	}

	public void setUserRole(Login.UserModes userRole) {
		this.userRole = userRole;
	}

	public List<Schuljahr> getSchuljahre() {
		return schuljahre;
	}

	public void setSchuljahre(List<Schuljahr> schuljahre) {
		this.schuljahre = schuljahre;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public List<Klasse> getKlassen() {
		return klassen;
	}

	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public Schuljahr getCurYear() {
		return curYear;
	}

	public void setCurYear(Schuljahr curYear) {
		this.curYear = curYear;
	}

	public Abteilung getCurAbt() {
		return curAbt;
	}

	public void setCurAbt(Abteilung curAbt) {
		this.curAbt = curAbt;
	}

	public Klasse getCurClass() {
		return curClass;
	}

	public void setCurClass(Klasse curClass) {
		this.curClass = curClass;
	}

}
