/*
 * Plain, non-persistent grouping of a user, class, subject, school year, LehrerKlasse and one
 * Activity. The constructor sets all six fields and the rest are getters and setters.
 */
package daten.database;

/**
 * Without a toString override, printing an instance shows Object's default text rather than the
 * subject and class names.
 */
public class FachActivity {
	
	private User user;
	private Gegenstand gegenstand;
	private Klasse klasse;
	private Schuljahr schuljahr;
	private LehrerKlasse lk;
	private Activity activty;
	

	/**
	 * The LehrerKlasse and the Activity go through setters that only assign, so the result matches
	 * direct field writes.
	 */
	public FachActivity(User u, Klasse k, Gegenstand g, Schuljahr sj, LehrerKlasse lk, Activity a) {
		this.user = u;
		this.klasse = k;
		this.gegenstand = g;
		this.schuljahr = sj;
		setLk(lk);
		setActivty(a);
	}


	public User getUser() {
		return user;
	}


	public void setUser(User user) {
		this.user = user;
	}


	public Gegenstand getGegenstand() {
		return gegenstand;
	}


	public void setGegenstand(Gegenstand gegenstand) {
		this.gegenstand = gegenstand;
	}


	public Klasse getKlasse() {
		return klasse;
	}


	public void setKlasse(Klasse klasse) {
		this.klasse = klasse;
	}


	public Schuljahr getSchuljahr() {
		return schuljahr;
	}


	public void setSchuljahr(Schuljahr schuljahr) {
		this.schuljahr = schuljahr;
	}


	public LehrerKlasse getLk() {
		return lk;
	}


	public void setLk(LehrerKlasse lk) {
		this.lk = lk;
	}


	public Activity getActivty() {
		return activty;
	}


	public void setActivty(Activity activty) {
		this.activty = activty;
	}

}
