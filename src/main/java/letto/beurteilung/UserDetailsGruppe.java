/*
 * Gathers the rows of one assessment group for a student. In calc it derives the group's weighted
 * percent and mean digit grade, then sorts the rows by date.
 */
package letto.beurteilung;

import daten.database.BeurtGruppe;
import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.TestVersuch;

import java.util.Collections;
import java.util.Vector;

public class UserDetailsGruppe {
	
	private BeurtGruppe bg;
	private Vector<UserDetailsBeurteilung> userDetailsBeurteilung;
	private Double sumProzent,sumNote;
	
	private BeurteilungsConfig conf;
	
	
	public UserDetailsGruppe(BeurtGruppe bg, BeurteilungsConfig conf) {
		setBg(bg);
		this.conf = conf;
		userDetailsBeurteilung = new Vector<UserDetailsBeurteilung>();
	}

	public void addTestVersuch(TestVersuch v) {
		UserDetailsBeurteilung b = new UserDetailsBeurteilung(v, conf);
		userDetailsBeurteilung.add(b);
	}

	public void addBeurteilung(Beurteilung beurt) {
		UserDetailsBeurteilung b = new UserDetailsBeurteilung(beurt, conf);
		userDetailsBeurteilung.add(b);
	}
	
	public void calc(){
		
		boolean isZiffern = true;
		double sumIst = 0,sumSoll = 0;
		
		for(UserDetailsBeurteilung ub : userDetailsBeurteilung){
			
			if(!ub.isZiffernNote())
				isZiffern = false;
			
			// Each row's weight is the product of its two weights, and its prozent value is
			// summed. Example: 80 % at weight 1 and 60 % at weight 3 give 260 of 400, so
			// sumProzent is 65.
			double gewichtung = ub.getGew1()*ub.getGew2();
			
			 sumIst +=  (ub.getProzent())*gewichtung;
			 sumSoll += 100*gewichtung;
		}
		
		try{
			// An empty group or a zero total weight yields null instead of a percent.
			sumProzent = sumSoll!=0?sumIst/sumSoll *100:null;
		} catch(Exception e){
			sumProzent = null;
			
		}
		
		double sumNote = 0.0;
		this.sumNote =  null;
		try{
			// The mean grade is a plain average, not weighted. It exists only if every row is a
			// digit grade from 1 to 5; a single other symbol makes it null.
			if(isZiffern && !userDetailsBeurteilung.isEmpty()){
				for(UserDetailsBeurteilung ub : userDetailsBeurteilung){
					sumNote += ub.getZiffernNote();
				}
				sumNote = sumNote/((double)userDetailsBeurteilung.size());
				this.sumNote =  sumNote;
			} else this.sumNote = null;
			
		} catch(Exception e){}

		// Sorting happens last and in place, so after calc the list returned to callers is in date
		// order.
		Collections.sort(userDetailsBeurteilung);
		
	}

	public Double getSumProzent() {
		return sumProzent;
	}

	public void setSumProzent(Double sumProzent) {
		this.sumProzent = sumProzent;
	}

	public Double getSumNote() {
		return sumNote;
	}

	public void setSumNote(Double sumNote) {
		this.sumNote = sumNote;
	}

	public Vector<UserDetailsBeurteilung> getUserDetailsBeurteilung() {
		return userDetailsBeurteilung;
	}

	public void setUserDetailsBeurteilung(
			Vector<UserDetailsBeurteilung> userDetailsBeurteilung) {
		this.userDetailsBeurteilung = userDetailsBeurteilung;
	}

	public BeurtGruppe getBg() {
		return bg;
	}

	public void setBg(BeurtGruppe bg) {
		this.bg = bg;
	}
	

}
