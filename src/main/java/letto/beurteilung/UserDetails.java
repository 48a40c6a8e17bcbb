/*
 * Collects one student's test attempts and assessments into per-group buckets and combines the
 * groups into one overall ratio. The constructor creates a bucket for every configured group,
 * keyed by group definition, with the class's weight overriding the configured one. Add calls
 * route entries into the buckets, and calc must run after all adds to fill proz.
 */
package letto.beurteilung;

import daten.database.BeurtGruppe;
import daten.database.BeurtGruppeLK;
import daten.database.BeurtGruppenDef;
import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.LehrerKlasse;
import daten.database.TestVersuch;
import daten.database.User;

import java.util.HashMap;

public class UserDetails {

	private User user;
	private BeurteilungsConfig conf;
	private AlleBeurteilungenUser parent;
	private HashMap<BeurtGruppenDef, UserDetailsGruppe> userDetailsGruppe;
	private Double proz;
	
	public UserDetails(User user, BeurteilungsConfig conf, AlleBeurteilungenUser parent) {
		this.conf = conf;
		this.parent = parent;
		this.user = user;
		
		userDetailsGruppe = new HashMap<BeurtGruppenDef, UserDetailsGruppe>();
		for(BeurtGruppe bg : conf.getBeurtGruppen()){
			UserDetailsGruppe userGruppe = new UserDetailsGruppe(getGruppe(bg),conf);
			userDetailsGruppe.put(bg.getBeurtGruppenDef(),userGruppe);
		}
		
	}


	//Kopiert die bg und übernimmt die Gewichtung der Lehrerklasse, wenn dort eine Gruppe mit gleicher Definition existiert
	private BeurtGruppe getGruppe(BeurtGruppe bg) {
		// Working on a new group object leaves the configured group's weight unchanged. If the
		// class has no group with the same definition, the configured weight stays.
		BeurtGruppe bgNew = new BeurtGruppe(null);
		bgNew.setBeurtGruppenDef(bg.getBeurtGruppenDef());
		bgNew.setGewichtung(bg.getGewichtung());
		
		LehrerKlasse lk = parent.getParent().getGlk();
		
		//Suche mit gleicher definition
		for(BeurtGruppeLK lkBg : lk.getBeurtGruppen()){
			if(bg.getBeurtGruppenDef().equals(lkBg.getBeurtGruppenDef())){
				bgNew.setGewichtung(lkBg.getGewichtung());
				break;
			}
		}
		
		
			
		
		return bgNew;
	}


	public void addTestVersuch(TestVersuch v) {
		if(v==null) return;
		UserDetailsGruppe userGruppe = userDetailsGruppe.get(conf.getGruppierungsDef(v.getTest()));
		if(userGruppe == null) return;
		userGruppe.addTestVersuch(v);
	}
	
	public void addBeurteilung(Beurteilung beurt) {
		// Entries with no percent or a negative percent are ignored.
		if(beurt.getProzent() ==null || beurt.getProzent()<0) return;
		try{
			UserDetailsGruppe userGruppe = null;
			try{
				userGruppe = userDetailsGruppe.get(conf.getGruppierung(beurt).getBeurtGruppenDef());
			} catch(Exception e){ userGruppe = null;}
			
			// When no group fits, only a "Summe" entry is kept. It goes to the group named
			// "Prüfungen", otherwise to whichever bucket the HashMap yields first, and that order
			// is not defined.
			if(userGruppe == null){
				if(!beurt.getBeurteilungsartGlobal().getAbk().equals("Summe")) return;
				for(UserDetailsGruppe ug: userDetailsGruppe.values()){
					if(ug.getBg().getBeurtGruppenDef().getGruppe().equals("Prüfungen")) {
						userGruppe = ug;
						break;
					}
				}
				if(userGruppe == null){
					userGruppe = userDetailsGruppe.values().iterator().next();
				}
			}	
			userGruppe.addBeurteilung(beurt);
			
		} catch(Exception e){
			return;
		}
	}

	public void calc(){
		for(UserDetailsGruppe g : userDetailsGruppe.values()){
			g.calc();
		}
		
		Double ist = null, soll = null;
		for(UserDetailsGruppe g : userDetailsGruppe.values()){
			if(g.getSumProzent()!=null){
				// Weights are looked up again through getGruppe. Example: groups at 80 % with
				// weight 2 and 50 % with weight 1 give ist 210 and soll 300, so proz is 0.7, a
				// fraction rather than a percent.
				double gew = getGruppe(g.getBg()).getGewichtung();
				if(ist == null)ist = 0.;
				if(soll == null)soll = 0.;
				ist += g.getSumProzent()*gew;
				soll += 100.*gew;
			}
		}
		//bei null abbrechen 
		if(ist != null && soll != null) {
			// If no group has a percent, proz keeps its earlier value; a zero total weight gives
			// 0.
			this.proz = soll != 0? ist/soll : 0.;
		}
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public HashMap<BeurtGruppenDef, UserDetailsGruppe> getUserDetailsGruppe() {
		return userDetailsGruppe;
	}

	public void setUserDetailsGruppe(
			HashMap<BeurtGruppenDef, UserDetailsGruppe> userDetailsGruppe) {
		this.userDetailsGruppe = userDetailsGruppe;
	}

	public Double getProz() {
		return proz;
	}

	public void setProz(Double proz) {
		this.proz = proz;
	}
	
	
}
