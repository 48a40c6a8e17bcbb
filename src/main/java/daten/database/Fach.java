/*
 * Plain, non-persistent grouping of a user, class, subject, school year and the matching
 * LehrerKlasse, with a one-line display string.
 */
package daten.database;

public class Fach {
		
		private User user;
		private Gegenstand gegenstand;
		private Klasse klasse;
		private Schuljahr schuljahr;
		private LehrerKlasse lk;
		
		@Override
		public String toString() {
			// For example, it gives "M -- 1A -- SJ". A null subject, class or school year throws
			// NullPointerException.
			return gegenstand.getName() + " -- " + klasse.getName() + " -- " +schuljahr.getName();
		}

		/**
		 * The LehrerKlasse is set through its setter, which only assigns, so the result is the
		 * same as a direct field write.
		 */
		public Fach(User u, Klasse k, Gegenstand g, Schuljahr sj, LehrerKlasse lk) {
			this.user = u;
			this.klasse = k;
			this.gegenstand = g;
			this.schuljahr = sj;
			setLk(lk);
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

		
		
}
