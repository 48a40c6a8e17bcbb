/*
 * Encodes a user's course subscriptions as a licence key and checks a user against such a key. A
 * licence holds a number, a payment note and a list of Subscription objects. toString joins these
 * with semicolons, getKey passes that text through ENCRYPT.enc, and load reverses the process with
 * ENCRYPT.dec and Subscription.load. payLicence builds a key from the user's current subscriptions
 * plus the chosen course. checkLicence then makes the user's subscription list match a key.
 */
package letto.login;

import daten.database.LehrerKlasse;
import daten.database.Subscription;
import daten.database.User;
import daten.tools.ENCRYPT;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

@SuppressWarnings("unused")
public class LicenceStudent {
	
	
	private String lizenzNummer = "";
	private String zahlungsInfo = "";
	private List<Subscription> subscription= new ArrayList<Subscription>();
	public static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
	
	public LicenceStudent() {
		
	}
	
	public LicenceStudent(String key, EntityManager em) {
		load(key, em);
	}
	
	@Override
	public String toString() {
		subscription.size();
		return lizenzNummer + ";" + zahlungsInfo + ";"+ subscription.toString();
	}
	
	public String getKey() {
		return ENCRYPT.enc(this.toString());
	}
	
	public void load(String key, EntityManager em) {
		
		// The decoded text must have at least three semicolon-separated parts (number, payment
		// info, list text); with fewer, the index access throws ArrayIndexOutOfBoundsException.
		String s[] = ENCRYPT.dec(key).split(";");
		lizenzNummer = s[0];
		zahlungsInfo = s[1];
		subscription.clear();
		// Removes bracket and brace characters so the printed list splits on commas into one piece
		// per subscription; pieces that Subscription.load returns null for are dropped.
		String subsc = s[2].replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\{", "").replaceAll("\\}", "");
		for (String ss : subsc.split(",")) {
			Subscription subscr = Subscription.load(ss, em);
			if (subscr != null) {
				subscription.add(subscr);
			}
		}
		
	}
	
	public static String payLicence(User u, LehrerKlasse kurs, double betrag, int tage) {
		
		LicenceStudent lic = new LicenceStudent();
		lic.setLizenzNummer("1");
		if (betrag <=0 ) {
			lic.setZahlungsInfo("kostenloses Abo für " + tage + " Tage");
		} else {
			lic.setZahlungsInfo("PAYPAL: Abo um " + betrag + "€ für " + tage + " Tage");
		}
		lic.setSubscription(new ArrayList<Subscription>());
		boolean found = false;
		// Every existing subscription is copied into the licence; found records whether one
		// already has the chosen course's Thema id, in which case that subscription is kept with
		// its current dates.
		for (Subscription s: u.getSubscription()) {
			if (s.getThema().getId() == kurs.getId()) {
				found = true;
			}
			s.setUser(u);
			lic.getSubscription().add(s);
		}
		if (!found) {
			// Eine Lizenz für den gewählten Kurs hinzufügen
			Subscription s = new Subscription();
			// The new subscription runs from now for tage calendar days; for example, tage = 30
			// gives a bis exactly 30 days after von, at the same time of day.
			Date von = new Date();
			s.setVon(von);
			Calendar cal = Calendar.getInstance();
			cal.setTime(von);
			cal.add(Calendar.DATE, tage);
			Date bis = cal.getTime();
			s.setBis(bis);
			s.setUser(u);
			s.setThema(kurs);
			lic.getSubscription().add(s);
		}
		
		return lic.getKey();
	}
	
	
	public static boolean checkLicence(String licenceKey, User u, EntityManager em) {
	  
		// A missing or empty key revokes everything: the user's subscriptions are cleared and the
		// check fails.
		if (licenceKey == null || licenceKey.isEmpty()) {
			u.getSubscription().clear();
			return false;
		}
			
		LicenceStudent lic = new LicenceStudent(licenceKey, em);
	
		boolean ret = true;
		// sicherstellen, dass alles das in der Lizenz definiert ist, auch beim Nutzer freigeschaltet ist
		for (Subscription sub: lic.getSubscription()) {
			// Membership uses List.contains, so matching depends on Subscription.equals.
			if (!u.getSubscription().contains(sub)) {
				u.getSubscription().add(sub);
			}
		}
		// sicherstellen, dass alles was im Nutzer zugeschaltet ist auch in der Lizenz definiert ist
		Iterator<Subscription> iter = u.getSubscription().iterator();
		while (iter.hasNext()) {
			Subscription us = iter.next();
			// The result is false only when the user held a subscription outside the licence;
			// adding missing ones alone keeps it true.
			if (!lic.getSubscription().contains(us)) {
				ret = false;
				iter.remove();
			}
		}
		return ret;
	}
	
	public String getLizenzNummer() {
		return lizenzNummer;
	}


	public void setLizenzNummer(String lizenzNummer) {
		this.lizenzNummer = lizenzNummer;
	}


	public String getZahlungsInfo() {
		return zahlungsInfo;
	}


	public void setZahlungsInfo(String zahlungsInfo) {
		this.zahlungsInfo = zahlungsInfo;
	}


	public List<Subscription> getSubscription() {
		return subscription;
	}


	public void setSubscription(List<Subscription> subscription) {
		this.subscription = subscription;
	}

}
