/*
 * Holds one user's grading data: class-wide and individual Beurteilung entries, test attempts
 * grouped under string keys, and the class, group and grade fields. calcSumme feeds the entries
 * and attempts into a fresh UserDetails and lets it calculate. loadUserPhoto finds the user's .jpg
 * in a directory and keeps its bytes as a Base64 string in photo.
 */
package letto.beurteilung;

import daten.database.Beurteilung;
import daten.database.BeurteilungsConfig;
import daten.database.Note;
import daten.database.SchuelerGruppe;
import daten.database.SchuelerKlasse;
import daten.database.TestVersuch;
import daten.database.User;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AlleBeurteilungenUser {
	
	/**
	 * setSize fills the class vector with null slots, one per class assessment, so entries can be
	 * placed by position; calcSumme skips the nulls.
	 */
	public AlleBeurteilungenUser(int anzKlassenbeurteilungen,AlleBeurteilungen parent) {
		klassenBeurteilungen.setSize(anzKlassenbeurteilungen);
		setParent(parent);
	}

	private User user;
	private Vector<Beurteilung> klassenBeurteilungen = new Vector<Beurteilung>();
	private Vector<Beurteilung> indivBeurteilungen = new Vector<Beurteilung>();
	/**
	 * Each value lists the attempts stored under one key; calcSumme adds the attempts of every
	 * key.
	 */
	private HashMap<String, Vector<TestVersuch>>  ergebnisse = new HashMap<String, Vector<TestVersuch>>();
	private SchuelerKlasse schuelerKlasse;
	private SchuelerGruppe schuelerGruppe;
	private Note noteSS;
	private Note noteWS;
	private Double summeProzent;
	private String berechnungDetails;
	private AlleBeurteilungen parent;
	private UserDetails userDetails;
	
	/**
	 * Berechnet Prozentzahlen und Noten.
	 */
	public void calcSumme(BeurteilungsConfig conf){
		// Each call replaces userDetails, so results from an earlier call are discarded; user
		// should be set first. Class entries go in before individual ones, and both before the
		// attempts. Null entries and entries whose isDateOK is false are skipped, and calc runs
		// last.
		userDetails=new UserDetails(user, conf, this);
		
		for (Beurteilung b : klassenBeurteilungen) {
			if(b!=null && b.isDateOK()) userDetails.addBeurteilung(b);
		}
		for(Beurteilung b : indivBeurteilungen){
			if (b!=null && b.isDateOK()) userDetails.addBeurteilung(b);
		}
		// HashMap iteration order is not defined, so attempts reach UserDetails grouped by key in
		// no fixed key order.
		for (Map.Entry<String, Vector<TestVersuch>> erg : ergebnisse.entrySet()) {
			for(TestVersuch v : erg.getValue()) {
				userDetails.addTestVersuch(v);
			}
		}
		
		userDetails.calc();
	}
	
	public void loadUserPhoto(String photoPath) {
		try {
			// photo is reset first, so a missing file or an IOException leaves it null rather than
			// holding the previous user's image.
			photo=null;
			java.nio.file.Path p=getImage(getUser(),photoPath);
			if(p!=null) {
				// The buffer is sized from Files.size; the cast to int limits it to files under 2
				// GB.
				byte[] data=new byte[(int) Files.size(p)];
				try (InputStream is=Files.newInputStream(p)) {
					is.read(data);
				}
				photo=Base64.getEncoder().encodeToString(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public java.nio.file.Path getImage(User u,String photoPath) {
		// The filter matches any name containing "<SokratesID>.jpg", so ID 123 matches both
		// "123.jpg" and "x123.jpg". The first match in directory order is returned. A missing or
		// unreadable directory yields null, while a null user throws outside the catch.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(photoPath), path->path.toString().contains(u.getSokratesID()+".jpg"))) {
			for (java.nio.file.Path pa : files) {
				return pa;
			}
		} catch (IOException e) {
		}

		return null;
	}
	
	/**
	 * Holds Base64 text of the photo, or null when none was found.
	 */
	String photo=null;
	
	public HashMap<String, Vector<TestVersuch>> getErgebnisse() {
		return ergebnisse;
	}
	public void setErgebnisse(HashMap<String, Vector<TestVersuch>> ergebnisse) {
		this.ergebnisse = ergebnisse;
	}
	public Vector<Beurteilung> getIndivBeurteilungen() {
		return indivBeurteilungen;
	}
	public void setIndivBeurteilungen(Vector<Beurteilung> indivBeurteilungen) {
		this.indivBeurteilungen = indivBeurteilungen;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Vector<Beurteilung> getKlassenBeurteilungen() {
		return klassenBeurteilungen;
	}
	public void setKlassenBeurteilungen(Vector<Beurteilung> klassenBeurteilungen) {
		this.klassenBeurteilungen = klassenBeurteilungen;
	}
	public SchuelerKlasse getSchuelerKlasse() {
		return schuelerKlasse;
	}
	public void setSchuelerKlasse(SchuelerKlasse schuelerKlasse) {
		this.schuelerKlasse = schuelerKlasse;
	}
	public Note getNoteSS() {
		return noteSS;
	}
	public void setNoteSS(Note noteSS) {
		this.noteSS = noteSS;
	}
	public Note getNoteWS() {
		return noteWS;
	}
	public void setNoteWS(Note noteWS) {
		this.noteWS = noteWS;
	}
	public Double getSummeProzent() {
		return summeProzent;
	}
	public void setSummeProzent(Double summeProzent) {
		this.summeProzent = summeProzent;
	}
	public String getBerechnungDetails() {
		return berechnungDetails;
	}
	public void setBerechnungDetails(String berechnungDetails) {
		this.berechnungDetails = berechnungDetails;
	}
	public AlleBeurteilungen getParent() {
		return parent;
	}
	public void setParent(AlleBeurteilungen parent) {
		this.parent = parent;
	}

	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}

	public SchuelerGruppe getSchuelerGruppe() {
		return schuelerGruppe;
	}

	public void setSchuelerGruppe(SchuelerGruppe schuelerGruppe) {
		this.schuelerGruppe = schuelerGruppe;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
}
