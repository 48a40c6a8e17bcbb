/*
 * Maps one row of the user table to a JPA entity that holds login data, personal details, role
 * flags and the school the user belongs to. It also owns many dependent collections, which are
 * saved and deleted along with it. The static finders run the named queries declared on the class
 * and return null when there is no match or more than one, so callers must check for null.
 * Passwords are stored in the form produced by ENCRYPT.md5 and checked with checkPasswort, while
 * createPassword makes random plain text. The add/remove helpers keep both sides of a child
 * association in step, and equality, hashing and the Selectable id all rest on the generated id.
 */
package daten.database;

import daten.tools.ENCRYPT;

import java.io.Serializable;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.RandomStringUtils;

@Entity
@Table(name = "user")
@NamedQueries({
		// The queries that use like treat the name argument as a pattern, so a % or _ in it widens
		// the match. findSokr binds its parameter named id to sokratesID, not to the primary key.
		@NamedQuery(name = "User.findAll", query = "SELECT u FROM User u"),
		@NamedQuery(name = "User.findSchule", query = "SELECT u FROM User u where u.schule =:schule"),
		@NamedQuery(name = "User.findAnz", query = "SELECT count(u) FROM User u"),
		@NamedQuery(name = "User.findId", query = "SELECT u FROM User u where u.id = :id"),
		@NamedQuery(name = "User.findSokr", query = "SELECT u FROM User u where u.sokratesID = :id"),
		@NamedQuery(name = "User.find", query = "SELECT u FROM User u where u.name like :name and u.schule =:schule"),
		@NamedQuery(name = "User.findAD", query = "select u from User u where u.activeDirectoryName like :name and u.schule = :schule"),
		@NamedQuery(name = "User.findName", query = "SELECT u FROM User u where u.name like :name ") })
public class User implements Serializable, Selectable {
	private static final long serialVersionUID = 1L;
	// Assigned on persist and 0 on a new instance until then, which matters for equals and
	// hashCode.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", nullable = false)
	private int id;

	// Lowercase and never null when set through its setter, and findADUser matches against it.
	private String activeDirectoryName = "";

	@Temporal(TemporalType.DATE)
	private Date birthdate;

	@Column(length = 100)
	private String email;

	private int htlID;

	private int IDAbteilung;

	private boolean isGlobal;

	private boolean isAdmin;

	private boolean disabled;

	private boolean isMann;

	private boolean isStudent;

	private boolean isTeacher;

	private boolean isExtern;
	private boolean useAbosCategory;
	private boolean useAbosUsers;

	private boolean changeAbosPossible;
	private boolean useCurrentYear;
	@Column(length = 70)
	private String nachname;

	// Login name. The setter lowercases it and turns null into the empty string, which keeps this
	// non-null column filled.
	@Column(nullable = false, length = 150)
	private String name = "";

	// Holds the ENCRYPT.md5 form that checkPasswort compares against. setPasswort stores its
	// argument unchanged, so callers must pass the encoded value, not plain text.
	@Column(unique = false, nullable = false, length = 40)
	private String passwort = "";

	private String tempPasswort = "";
	private String svnPasswort = "";

	private long sassID;

	private String sokratesID;
	private String persNo;

	@Column(length = 20)
	private String SVNr;

	@Column(length = 40)
	private String tel;

	@Column(length = 60)
	private String vorname;

	@ManyToMany
	private List<Category> aboCategories = new ArrayList<Category>();

	// Users this user subscribes to, and this side owns the join table.
	@ManyToMany
	private List<User> aboUsers = new ArrayList<User>();

	// Inverse of aboUsers: the users whose aboUsers list contains this one. Changes made only here
	// are not written to the join table, and persisting this user also persists new users added
	// here.
	@ManyToMany(mappedBy = "aboUsers", cascade = CascadeType.PERSIST)
	private List<User> bookedAboUsers = new ArrayList<User>();

	// Dependent children, like the other mappedBy user collections below. Saving or removing the
	// user cascades to them, and dropping an element from the list deletes that row on flush.
	@OneToMany(mappedBy = "user", cascade = {
			javax.persistence.CascadeType.ALL }, orphanRemoval = true)
	@CascadeOnDelete
	private List<TestVersuch> testVersuche = new ArrayList<TestVersuch>();

	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<Beurteilung> beurteilungen = new ArrayList<Beurteilung>();

	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
	@CascadeOnDelete
	private List<Note> noten = new ArrayList<Note>();

	@OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<Gruppeuser> gruppeusers = new ArrayList<Gruppeuser>();

	@OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<KatalogFremdlehrer> fremdKataloge = new ArrayList<KatalogFremdlehrer>();

	@OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<LehrerKlasse> lehrerKlasses = new ArrayList<LehrerKlasse>();

	@OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<SchuelerKlasse> schuelerKlasses = new ArrayList<SchuelerKlasse>();

	// A single dependent record with the same cascade and orphan-removal rules as the lists.
	@OneToOne(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private MoodleRechte moodleRechte;

	@OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<ConfigUser> userConfigs = new ArrayList<ConfigUser>();

	// Owning side of the link to the school, stored in column idSchule. The school-scoped finders
	// compare against it.
	@ManyToOne
	@JoinColumn(name = "idSchule")
	private Schule schule;

	@OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<Subscription> subscription = new ArrayList<Subscription>();

	@OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	private List<LogMsg> logMsgs = new ArrayList<LogMsg>();

	private boolean payingStudent;

	private String licence;

	// True only when the stored value equals ENCRYPT.md5 of the given plain text. The empty
	// default means a new user whose password was never set matches only if that call yields the
	// empty string.
	public boolean checkPasswort(String passwort) {
		return this.passwort.equals(ENCRYPT.md5(passwort));
	}

	// Identity rests only on id, so two instances with the same id are equal even if other fields
	// differ, and two unsaved users that both still have 0 are equal. Classes are compared
	// exactly, so an instance of a subclass never equals a plain User.
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		User u = (User) obj;
		return u.getId() == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public User() {
		super();

	}

	// Returns the one user in the given school whose name matches the pattern, or null when none
	// or several match.
	public static User findUser(String name, Schule schule, EntityManager em) {
		User u = null;
		try {
			u = (User) em.createNamedQuery("User.find").setParameter("name", name).setParameter("schule", schule)
					.getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
		}
		return u;
	}

	// Same rule as the name lookup above, applied to activeDirectoryName: null for zero or several
	// matches.
	public static User findADUser(String name, Schule schule, EntityManager em) {
		User u = null;
		try {
			u = (User) em.createNamedQuery("User.findAD").setParameter("name", name).setParameter("schule", schule)
					.getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {
		}
		return u;
	}

	public static User findUser(int id, EntityManager em) {
		User u = null;
		try {
			// Clears the factory's whole shared cache, for every entity type, before the query, so
			// the row does not come from that cache. This also affects everyone else using the
			// same factory.
			em.getEntityManagerFactory().getCache().evictAll();
			u = (User) em.createNamedQuery("User.findId").setParameter("id", id).getSingleResult();
		} catch (NoResultException | NonUniqueResultException e) {

		}
		return u;
	}

	public String toString() {
		return "[User:ID=" + this.id + ",name=" + this.name + ",vorname=" + this.vorname + ",nachname=" + nachname
				+ "]";
	}

	// Orders users by "nachname vorname" under German rules at strength 1 (secondary), which
	// ignores case but not accents. "muller anna" and "Muller Anna" compare as 0, while "Müller
	// Anna" differs from both. Any exception, such as a null user, yields -1.
	public static int compareName(User u1, User u2) {
		try {
			Collator collator = Collator.getInstance(Locale.GERMAN);
			collator.setStrength(1);
			return collator.compare(u1.getFullName2(), u2.getFullName2());
		} catch (Exception e) {
		}
		return -1;
	}

	// Builds 15 characters, each picked at random by SecureRandom from the 62 letters and digits
	// below. Start 0 and end 62 span the whole array, and the two false flags mean the characters
	// are used as given. The result is plain text, not the stored form.
	public static String createPassword() {
		String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		return RandomStringUtils.random(15, 0, characters.length(), false, false, characters.toCharArray(), new SecureRandom());
	}

	// Returns the same value as getId.
	public int svn() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getBirthdate() {
		return this.birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getHtlID() {
		return this.htlID;
	}

	public void setHtlID(int htlID) {
		this.htlID = htlID;
	}

	public int getIDAbteilung() {
		return this.IDAbteilung;
	}

	public void setIDAbteilung(int IDAbteilung) {
		this.IDAbteilung = IDAbteilung;
	}

	public boolean getIsAdmin() {
		return this.isAdmin;
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public boolean getIsMann() {
		return this.isMann;
	}

	public void setIsMann(boolean isMann) {
		this.isMann = isMann;
	}

	public boolean getIsStudent() {
		return this.isStudent;
	}

	public void setIsStudent(boolean isStudent) {
		this.isStudent = isStudent;
	}

	public boolean getIsTeacher() {
		return this.isTeacher;
	}

	public void setIsTeacher(boolean isTeacher) {
		this.isTeacher = isTeacher;
	}

	public String getNachname() {
		return this.nachname;
	}

	public void setNachname(String nachname) {
		this.nachname = nachname;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		// Values set through this setter are lowercased and null becomes "". Because the mapping
		// annotations sit on fields, JPA fills the field directly when loading and bypasses this
		// step.
		this.name = name != null ? name.toLowerCase() : "";
	}

	public String getPasswort() {
		return this.passwort;
	}

	public void setPasswort(String passwort) {
		this.passwort = passwort;
	}

	public long getSassID() {
		return this.sassID;
	}

	public void setSassID(long sassID) {
		this.sassID = sassID;
	}

	public String getSVNr() {
		return this.SVNr;
	}

	public void setSVNr(String SVNr) {
		this.SVNr = SVNr;
	}

	public String getTel() {
		return this.tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getVorname() {
		return this.vorname;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public List<Gruppeuser> getGruppeusers() {
		return this.gruppeusers;
	}

	public void setGruppeusers(List<Gruppeuser> gruppeusers) {
		this.gruppeusers = gruppeusers;
	}

	// Adds the child to this list and points it back at this user. The child's user field is what
	// gets stored, so both steps are needed for the link to persist. Returns the same child.
	public Gruppeuser addGruppeuser(Gruppeuser gruppeuser) {
		getGruppeusers().add(gruppeuser);
		gruppeuser.setUser(this);

		return gruppeuser;
	}

	// Removes the child from the list and clears its user. With orphan removal the child row is
	// deleted on flush, and the back-reference is cleared even if the child was not in the list.
	public void removeGruppeuser(Gruppeuser gruppeuser) {
		getGruppeusers().remove(gruppeuser);
		gruppeuser.setUser(null);
	}

	public List<LehrerKlasse> getLehrerKlasses() {
		return this.lehrerKlasses;
	}

	public void setLehrerKlasses(List<LehrerKlasse> lehrerKlasses) {
		this.lehrerKlasses = lehrerKlasses;
	}

	// Same two-sided update as addGruppeuser, for this collection.
	public LehrerKlasse addLehrerKlass(LehrerKlasse lehrerKlass) {
		getLehrerKlasses().add(lehrerKlass);
		lehrerKlass.setUser(this);

		return lehrerKlass;
	}

	// Same two-sided removal as removeGruppeuser.
	public void removeLehrerKlass(LehrerKlasse lehrerKlass) {
		getLehrerKlasses().remove(lehrerKlass);
		lehrerKlass.setUser(null);
	}

	public List<SchuelerKlasse> getSchuelerKlasses() {
		return this.schuelerKlasses;
	}

	public void setSchuelerKlasses(List<SchuelerKlasse> schuelerKlasses) {
		this.schuelerKlasses = schuelerKlasses;
	}

	// Same two-sided update as addGruppeuser, for this collection.
	public SchuelerKlasse addSchuelerKlass(SchuelerKlasse schuelerKlass) {
		getSchuelerKlasses().add(schuelerKlass);
		schuelerKlass.setUser(this);

		return schuelerKlass;
	}

	// Same two-sided removal as removeGruppeuser.
	public void removeSchuelerKlass(SchuelerKlasse schuelerKlass) {
		getSchuelerKlasses().remove(schuelerKlass);
		schuelerKlass.setUser(null);
	}

	public MoodleRechte getMoodleRechte() {
		return this.moodleRechte;
	}

	public void setMoodleRechte(MoodleRechte moodleRechte) {
		this.moodleRechte = moodleRechte;
	}

	// Selectable text: the login name, then vorname and nachname. A null part prints as "null".
	@Override
	public String getText() {
		return getName() + " -- " + getVorname() + " " + getNachname();
	}

	public String getFullName() {
		return vorname + " " + nachname;
	}

	// Surname-first form that compareName sorts on.
	public String getFullName2() {
		return nachname + " " + vorname;
	}

	// Surname-first name cut to at most 23 characters. A nachname of 15 and a vorname of 10 give
	// 26 characters, so the last 3 of the vorname are dropped.
	public String getFullNameAbk() {
		String name = nachname + " " + vorname;
		return name.length() > 23 ? name.substring(0, 23) : name;
	}

	public List<Category> getAboCategories() {
		return aboCategories;
	}

	public void setAboCategories(List<Category> aboCategories) {
		this.aboCategories = aboCategories;
	}

	public List<User> getAboUsers() {
		return aboUsers;
	}

	public void setAboUsers(List<User> aboUsers) {
		this.aboUsers = aboUsers;
	}

	public boolean isUseCurrentYear() {
		return useCurrentYear;
	}

	public void setUseCurrentYear(boolean useCurrentYear) {
		this.useCurrentYear = useCurrentYear;
	}

	public List<TestVersuch> getTestVersuche() {
		return testVersuche;
	}

	public void setTestVersuche(List<TestVersuch> testVersuche) {
		this.testVersuche = testVersuche;
	}

	public List<User> getBookedAboUsers() {
		return bookedAboUsers;
	}

	public void setBookedAboUsers(List<User> bookedAboUsers) {
		this.bookedAboUsers = bookedAboUsers;
	}

	public String getSokratesID() {
		return sokratesID;
	}

	public void setSokratesID(String sokratesID) {
		this.sokratesID = sokratesID;
	}

	public String getPersNo() {
		return persNo;
	}

	public void setPersNo(String persNo) {
		this.persNo = persNo;
	}

	public String getTempPasswort() {
		return tempPasswort;
	}

	public void setTempPasswort(String tempPasswort) {
		this.tempPasswort = tempPasswort;
	}

	public List<Beurteilung> getBeurteilungen() {
		return beurteilungen;
	}

	public void setBeurteilungen(List<Beurteilung> beurteilungen) {
		this.beurteilungen = beurteilungen;
	}

	public List<Note> getNoten() {
		return noten;
	}

	public void setNoten(List<Note> noten) {
		this.noten = noten;
	}

	public boolean isChangeAbosPossible() {
		return changeAbosPossible;
	}

	public void setChangeAbosPossible(boolean changeAbosPossible) {
		this.changeAbosPossible = changeAbosPossible;
	}

	public List<KatalogFremdlehrer> getFremdKataloge() {
		return fremdKataloge;
	}

	public void setFremdLehrer(List<KatalogFremdlehrer> fremdKataloge) {
		this.fremdKataloge = fremdKataloge;
	}

	public Schule getSchule() {
		return schule;
	}

	public void setSchule(Schule schule) {
		this.schule = schule;
	}

	public boolean getIsGlobal() {
		return isGlobal;
	}

	public void setIsGlobal(boolean isGlobal) {
		this.isGlobal = isGlobal;
	}

	public boolean isExtern() {
		return isExtern;
	}

	public void setExtern(boolean isExtern) {
		this.isExtern = isExtern;
	}

	public List<Subscription> getSubscription() {
		return subscription;
	}

	public void setSubscription(List<Subscription> subscription) {
		this.subscription = subscription;
	}

	public List<ConfigUser> getUserConfigs() {
		return userConfigs;
	}

	public void setUserConfigs(List<ConfigUser> userConfigs) {
		this.userConfigs = userConfigs;
	}

	public String getActiveDirectoryName() {
		return activeDirectoryName;
	}

	public void setActiveDirectoryName(String activeDirectoryName) {
		// Lowercased, with null turned into "", as in setName.
		this.activeDirectoryName = activeDirectoryName != null ? activeDirectoryName.toLowerCase() : "";
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public String getSvnPasswort() {
		return svnPasswort;
	}

	public void setSvnPasswort(String svnPasswort) {
		this.svnPasswort = svnPasswort;
	}

	// Selectable id, and also the sole basis of equals and hashCode.
	@Override
	public int getId() {
		return id;
	}

	public boolean isUseAbosCategory() {
		return useAbosCategory;
	}

	public void setUseAbosCategory(boolean useAbosCategory) {
		this.useAbosCategory = useAbosCategory;
	}

	public boolean isUseAbosUsers() {
		return useAbosUsers;
	}

	public void setUseAbosUsers(boolean useAbosUsers) {
		this.useAbosUsers = useAbosUsers;
	}

	public boolean isPayingStudent() {
		return payingStudent;
	}

	public void setPayingStudent(boolean payingStudent) {
		this.payingStudent = payingStudent;
	}

	public String getLicence() {
		return licence;
	}

	public void setLicence(String licence) {
		this.licence = licence;
	}

}
