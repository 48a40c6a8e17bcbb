/*
 * Plain value holder pairing a target (soll) and an achieved (ist) value with a user, Lehrinhalt,
 * Deskriptor, assessment mode, Kompetenz and Level. Its fields are package-private and are set by
 * the constructor.
 */
package letto.beurteilung;

import daten.database.BeurteilungsartGlobal;
import daten.database.Deskriptor;
import daten.database.Kompetenz;
import daten.database.Lehrinhalt;
import daten.database.Level;
import daten.database.User;

public class Auswertung  {
	Double soll;
	Double ist;
	User u;
	Lehrinhalt li;
	Deskriptor d;
	BeurteilungsartGlobal modus;
	Kompetenz k;
	
	public Auswertung(Double soll, Double ist, User u, Lehrinhalt li, Deskriptor d, BeurteilungsartGlobal modus,
			Kompetenz k, Level lev) {
		super();
		this.soll = soll;
		this.ist = ist;
		this.u = u;
		this.li = li;
		this.d = d;
		this.modus = modus;
		this.k = k;
		this.lev = lev;
	}
	Level lev;
}
