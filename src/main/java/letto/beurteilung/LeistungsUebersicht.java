/*
 * Builds the editable per-student view of a class grade. Descriptors and teaching contents are
 * grouped into an ordered map of detail rows, and each row carries a negative flag and a
 * visibility flag for a table. The constructor picks the student's winter or summer grade as the
 * working Note. setLehrinhalte must run next: it fills the map and copies the grade's negative
 * lists into the row flags. After the user toggles flags, changeNegativDeskriptor or
 * changeNegativLehrinhalt writes them back into the grade and into the entities' back-references,
 * then saves through the handler.
 */
package letto.beurteilung;

import daten.database.Beurteilung;
import daten.database.Deskriptor;
import daten.database.Kompetenz;
import daten.database.LehrerKlasse;
import daten.database.Lehrinhalt;
import daten.database.Note;
import daten.database.Semestrierung;
import daten.database.User;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import letto.components.Msg;

public class LeistungsUebersicht {

	private User user;
	/**
	 * Rows are keyed by descriptor id, and the null key holds the pseudo-row for teaching contents
	 * without a descriptor. As built by setLehrinhalte, the order is descriptors without teaching
	 * contents, then the null row, then descriptors with teaching contents.
	 */
	private LinkedHashMap<Integer, DeskriptorUserDetails> deskriptorUser;
	private List <Beurteilung> beurteilungenUser;
	private LehrerKlasse lk;
	private List <Deskriptor> negDeskr;
	private List <Lehrinhalt> negLehrinhalt;
	private Note noteWS;
	private Note noteSS;
	private Note note;
	private BeurtDetail uebersicht = new BeurtDetail (new Kompetenz()); //Gesamt-Übersicht Punkte
	private BeurtDetail gesamtErgebnisse = new BeurtDetail (new Kompetenz()); //Übersicht erreichte Punkte Seite Gesamtübersicht 
	private BeurtDetail gesamtErgebnisseProzent = new BeurtDetail (new Kompetenz()); //Übersicht erreichte Prozent Seite Gesamtübersicht 



	private Semestrierung selSemester;

	private BeurteilungsHandler handler;

	/**
	 * Both semester grades are loaded, but only the one matching the semester's isWinter result
	 * becomes note. Every later method reads and changes that grade.
	 */
	public LeistungsUebersicht (LehrerKlasse lk, Semestrierung semester, User u, BeurteilungsHandler handler){
		this.lk=lk;
		selSemester = semester;
		this.user = u;
		this.handler = handler;

		this.noteWS = lk.getNote(Semestrierung.Wintersemester, u);
		this.noteSS = lk.getNote(Semestrierung.Sommersemester, u);
		if(semester.isWinter()){
			this.note = noteWS;
		} else {
			this.note = noteSS;			
		}

	}

	public void setLehrinhalte(List<Deskriptor> deskriptoren,List<Lehrinhalt> lehrinhalte) {

		//nach thema bzw. deskriptor und lehrinhalt sortieren
		deskriptorUser= new LinkedHashMap<Integer, DeskriptorUserDetails>();
		// Descriptors that own teaching contents are collected separately so they can be appended
		// after the null row, which gives the map its fixed order.
		LinkedHashMap<Integer, DeskriptorUserDetails> deskriptorUserMitLehrinhalt= new LinkedHashMap<Integer, DeskriptorUserDetails>();
		for(Deskriptor d : deskriptoren){
			DeskriptorUserDetails detail = new DeskriptorUserDetails(d, note.getNegativeDeskriptoren());
			if(d.getLehrinhalte().size()==0){
				deskriptorUser.put(d.getId(), detail);
			} else {
				deskriptorUserMitLehrinhalt.put(d.getId(), detail);
			}
		}
		deskriptorUser.put(null, new DeskriptorUserDetails(null, null));
		deskriptorUser.putAll(deskriptorUserMitLehrinhalt);

		for(Lehrinhalt l : lehrinhalte){

			LehrinhaltUserDetails detail = new LehrinhaltUserDetails(user, l, selSemester,note.getNegativerLehrinhalt());
			for(Kompetenz k : l.getKompetenzen()){
				detail.getDetails().put(k.getKompetenz(), new BeurtDetail(k));
			}
			// A teaching content may belong to at most one descriptor. With one it joins that
			// descriptor's row and with none it joins the null row. With two or more the call
			// aborts with a RuntimeException and leaves the map partly filled.
			if(l.getDeskriptoren().size()==1){
				int descrID = l.getDeskriptoren().get(0).getId();
				DeskriptorUserDetails x = deskriptorUser.get(descrID);
				// A teaching content whose descriptor is not among the passed descriptors finds no
				// row and is silently left out.
				if(x!=null)x.getLehrinhalte().put(l.getId(), detail);
			} else if(l.getDeskriptoren().size()==0){
				DeskriptorUserDetails x = deskriptorUser.get(null);
				if(x!=null)x.getLehrinhalte().put(l.getId(), detail);
			} else {
				throw new RuntimeException("Für einen Lehrinhalt ist nur eine Deskriptorzuordnung möglich!");
				}



		}

		setCheckboxNegativLehrinhaltDeskriptor(this.note);


	}

	/**
	 * Copies the grade's negative lists into the row flags. A row is negative when its descriptor
	 * or teaching content is in the matching list; the null row's descriptor flag is always false.
	 */
	private void setCheckboxNegativLehrinhaltDeskriptor(Note note) {


		boolean showAll = false; // Wenn in der Tabelle ein Lehrinhalt negativ ist, werden alle Deskriptoren eingeblendet

		if(note == null) return;
		// A grade of "5", or any negative teaching content found below, makes every row visible.
		// Rows are never hidden by this method.
		if(note.getNote()!=null && note.getNote().equals("5")) showAll = true;

		for(Map.Entry<Integer, DeskriptorUserDetails> deskr : deskriptorUser.entrySet()){
			Deskriptor d = deskr.getValue().getDeskriptor();
			boolean xd = d==null?false:note.getNegativeDeskriptoren().contains(d);
			deskr.getValue().setNegativ(xd);
			for(Map.Entry<Integer, LehrinhaltUserDetails> lehrinhDetails : deskr.getValue().getLehrinhalte().entrySet()){
				LehrinhaltUserDetails lehrinhDetail = lehrinhDetails.getValue();
				Lehrinhalt l = lehrinhDetail.getLehrinhalt();
				boolean xl = note.getNegativerLehrinhalt().contains(l);
				if(xl) showAll = true;
				lehrinhDetail.setNegativ(xl);
			}
		}

		if(showAll){
			for(Map.Entry<Integer, DeskriptorUserDetails> deskr : deskriptorUser.entrySet()){
				deskr.getValue().setVisible(true);
			}
		}


	}

	/**
	 * Writes the row flags back into the grade. A flagged descriptor or teaching content is added
	 * once to the grade's list, and the grade is added to that entity's negative-grade list, so
	 * both sides of the link stay in step. Unflagged ones are removed from both.
	 */
	public void changeNegativDeskriptor() {

		for(Map.Entry<Integer, DeskriptorUserDetails> deskr : deskriptorUser.entrySet()){
			Deskriptor d = deskr.getValue().getDeskriptor();
			if(d!=null){
				if(deskr.getValue().isNegativ()){
					if(!note.getNegativeDeskriptoren().contains(d)) note.getNegativeDeskriptoren().add(d);
					//Den Gegencheck für die Entityzuordnung durchführen
					if(!d.getNegativeNote().contains(note)) d.getNegativeNote().add(note);
				} else {
					note.getNegativeDeskriptoren().remove(d);
					//Den Gegencheck für die Entityzuordnung durchführen
					d.getNegativeNote().remove(note);
				}
			}
			for(Map.Entry<Integer, LehrinhaltUserDetails> lehrinhDetails : deskr.getValue().getLehrinhalte().entrySet()){
				LehrinhaltUserDetails lehrinhDetail = lehrinhDetails.getValue();
				Lehrinhalt l = lehrinhDetail.getLehrinhalt();
				if(lehrinhDetail.isNegativ()){
					if(!note.getNegativerLehrinhalt().contains(l)) note.getNegativerLehrinhalt().add(l);
					//Den Gegencheck für die Entityzuordnung durchführen
					if(!l.getNegativeNote().contains(note)) l.getNegativeNote().add(note);

				} else {
					note.getNegativerLehrinhalt().remove(l);
					//Den Gegencheck für die Entityzuordnung durchführen
					l.getNegativeNote().remove(note);
				}
			}
		}

		// setNoteNegativ then rebuilds both lists from the same flags. For any grade other than
		// "5" it leaves them empty, so the additions above only last for a grade of "5".
		setNoteNegativ();
		//user negativ für den Entry im Rahmen der Neuberechnung der Noten

		try{
			// A failed save is shown with Msg.err and not rethrown, so the in-memory grade keeps
			// its changes.
			handler.saveNote(note);
		} catch (Exception e){
			Msg.err("Fehler beim Notenspeichern", e.getMessage());
		}

	}

	/**
	 * Derives descriptor flags and the grade from the teaching-content flags. A descriptor row
	 * becomes negative and visible when one of its teaching contents is negative; otherwise it is
	 * cleared and hidden. Any negative teaching content sets the grade to "5", none sets "4". For
	 * example, one checked teaching content under descriptor 7 makes row 7 negative and visible
	 * and the grade "5".
	 */
	public void changeNegativLehrinhalt(){
		//negativ, wenn mind ein Lehrinhalt negativ
		boolean negativ=false;
		//gehe alle deskriptoren durch
		for(Integer key : deskriptorUser.keySet()){
			DeskriptorUserDetails d = deskriptorUser.get(key);
			//Der Deskriptor ist nur negativ, wenn mind ein lehrinhalt negativ ist
			boolean negLehrinhalt = false;
			//gehe alle lehrinhalte des deskriptors durch
			for(Integer idLehrinhalt : d.getLehrinhalte().keySet()){
				LehrinhaltUserDetails l = d.getLehrinhalte().get(idLehrinhalt);
				//Für die Berechnung muss der Deskriptor negativ sein
				if(l.isNegativ()){
					negLehrinhalt=true;
					if(d.getDeskriptor()!=null){
						d.setNegativ(true);
					}
				}
			}

			negativ  = negLehrinhalt || negativ;

			//Wenn der Deskriptor ausgewählt ist, dann muss er auch angezeigt werden
			if(d.getDeskriptor()==null){
				//Lehrinhalt ohne Deskriptor

				for(DeskriptorUserDetails dx :  deskriptorUser.values()){
					Deskriptor d1 = dx.getDeskriptor();
					// Descriptors without teaching contents have empty rows, so their own pass
					// hides them. Because the map places them before the null row, this later pass
					// decides their visibility from the descriptor-less teaching contents: they
					// are shown if one is negative, and hidden and cleared if none is.
					if(d1!=null && d1.getLehrinhalte().size()==0 && !negLehrinhalt ){
						dx.setNegativ(false);
						dx.setVisible(false);
					}
					if(d1!=null && d1.getLehrinhalte().size()==0 && negLehrinhalt ){
						dx.setVisible(true);
					}
				}

			} else {
				d.getDeskriptor();
				if(negLehrinhalt){
					d.setVisible(true);
					d.setNegativ(true);
				} else {
					d.setNegativ(false);
					d.setVisible(false);				
				}
			}

		}//alle deskriptoren

		//die Änderungen an der Note übernehmen
		if(!negativ) note.setNote("4");
		else note.setNote("5");
		// With the grade value now set, the negative lists are rebuilt from the flags before
		// saving, and save errors are only reported.
		setNoteNegativ();
		try {
			handler.saveNote(note);
		} catch (Exception e) {
			Msg.err("Fehler beim Notenspeichern", e.getMessage());
		}
	}

	//hier werden die Bedingungen für die Noten berechnet
	private void setNoteNegativ() {

		// Rebuilds the grade's negative descriptor and teaching-content lists from the row flags.
		// Without a grade or a grade value nothing is touched.
		if(note == null) return;
		if(note.getNote()==null) return;

		// Back-references are removed before the lists are cleared. Afterwards the grade's
		// lists and the entities' back-references are refilled.
		for(Deskriptor x :note.getNegativeDeskriptoren()) x.getNegativeNote().remove(note);
		for(Lehrinhalt x :note.getNegativerLehrinhalt()) x.getNegativeNote().remove(note);
		note.getNegativeDeskriptoren().clear();
		note.getNegativerLehrinhalt().clear();
		// Only a grade of "5" keeps negative entries. For "4" or any other value both lists stay
		// empty and no back-reference remains.
		if(!note.getNote().equals("5")) return;

		for(Map.Entry<Integer, DeskriptorUserDetails> deskr : deskriptorUser.entrySet()){

			Deskriptor d = deskr.getValue().getDeskriptor();
			if(deskr.getValue().isNegativ()){
				note.getNegativeDeskriptoren().add(d);
				if(d!=null && !d.getNegativeNote().contains(note)) d.getNegativeNote().add(note);
			}

			for(Map.Entry<Integer, LehrinhaltUserDetails> lehrinhDetails : deskr.getValue().getLehrinhalte().entrySet()){
				
				LehrinhaltUserDetails lehrinhDetail = lehrinhDetails.getValue();
				Lehrinhalt l = lehrinhDetail.getLehrinhalt();
				if(lehrinhDetail.isNegativ()){
					note.getNegativerLehrinhalt().add(l);
					if(!l.getNegativeNote().contains(note)) l.getNegativeNote().add(note);
				}
			}


		}

	}

	public LinkedHashMap<Integer, DeskriptorUserDetails> getDeskriptorUser() {
		return deskriptorUser;
	}

	public void setDeskriptorUser(
			LinkedHashMap<Integer, DeskriptorUserDetails> deskriptorUser) {
		this.deskriptorUser = deskriptorUser;
	}

	public List<Beurteilung> getBeurteilungenUser() {
		return beurteilungenUser;
	}

	public void setBeurteilungenUser(List<Beurteilung> beurteilungenUser) {
		this.beurteilungenUser = beurteilungenUser;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public BeurtDetail getUebersicht() {
		return uebersicht;
	}

	public void setUebersicht(BeurtDetail uebersicht) {
		this.uebersicht = uebersicht;
	}


	public List<Deskriptor> getNegDeskr() {
		return negDeskr;
	}

	public void setNegDeskr(List<Deskriptor> negDeskr) {
		this.negDeskr = negDeskr;
	}

	public List<Lehrinhalt> getNegLehrinhalt() {
		return negLehrinhalt;
	}

	public void setNegLehrinhalt(List<Lehrinhalt> negLehrinhalt) {
		this.negLehrinhalt = negLehrinhalt;
	}

	public LehrerKlasse getLk() {
		return lk;
	}

	public void setLk(LehrerKlasse lk) {
		this.lk = lk;
	}

	public BeurtDetail getGesamtErgebnisse() {
		return gesamtErgebnisse;
	}

	public void setGesamtErgebnisse(BeurtDetail gesamtErgebnisse) {
		this.gesamtErgebnisse = gesamtErgebnisse;
	}

	public Note getNoteWS() {
		return noteWS;
	}

	public void setNoteWS(Note noteWS) {
		this.noteWS = noteWS;
	}

	public Note getNoteSS() {
		return noteSS;
	}

	public void setNoteSS(Note noteSS) {
		this.noteSS = noteSS;
	}

	public BeurtDetail getGesamtErgebnisseProzent() {
		return gesamtErgebnisseProzent;
	}

	public void setGesamtErgebnisseProzent(BeurtDetail gesamtErgebnisseProzent) {
		this.gesamtErgebnisseProzent = gesamtErgebnisseProzent;
	}



}
