/*
 * Collects the header data for an examination question catalog over a session and prints it as a
 * PDF or ZIP. init fills in today's date, the departments of the logged-in school and the current
 * school year. Choosing a department then loads its classes for that year and sets the school
 * name. The catalog source is either a category or a single question: setRdpCat and setRdpQuestion
 * each clear the other and reset the person and subject fields, which the teacher, student and
 * class setters fill in again. print builds an RDPFragenkatalog from these fields and downloads
 * the generated file.
 */
package melnoRa.dialoge;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.database.Selectable;
import daten.moodle.RDPFragenkatalog;
import daten.tools.Tools;
import daten.tools.tex.Tex;
import daten.tools.tex.TexPrintMode;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.login.Login;

import org.primefaces.model.TreeNode;

@Named("rdp")
@SessionScoped
public class RdpPrintBean implements Serializable {
	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;
	
	
	@Inject
	private Login login;

	private List<Abteilung> abteilungen;
	private Abteilung selAbteilung;

	/**
	 * Exam dates offered in the dialog. print passes the ordinal, so Hauptermin is 0 and
	 * Wiederholung3 is 3, and reordering the constants changes the printed value.
	 */
	public static enum Termin implements Selectable {
		Hauptermin, Wiederholung1, Wiederholung2, Wiederholung3; 
		public String getText() {
			return this.toString();
		}


		public int getId() {
			return this.ordinal();
		}
	}
	
	
	
	private String pruefungsArt = "Reife- und Diplomprüfung";
	
	private List<Klasse> klassen;
	private Klasse selKlasse;
	private LehrerKlasse lehrerKlasse;
	private Category rdpCat;
	private Question rdpQuestion;
	/**
	 * Dataset list in the format parsed by PDFBean.getDatasetNumbers; the default selects only the
	 * first dataset.
	 */
	private String datensaetze = "1";
	private String pruefer;
	private String beisitzer;
	private SchuelerKlasse schueler;
	private String themengebiet;
	private String schule;
	private String kandidat;
	private String schuljahr;
	private String klasse;
	private String gegenstand;
	private Schuljahr sj;
	private String datum;
	private Termin termin = Termin.Hauptermin;
	private boolean schwerpunktfach = true;
	private boolean wahlfach;
	private boolean zip;

	@PostConstruct
	public void init() {
		// Pre-fills the exam date in dd.MM.yyyy form; the field is a plain string that the user
		// can overwrite.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		datum = df.format(new Date());
		abteilungen = em
				.createNamedQuery("Abteilung.findAll", Abteilung.class)
				.setParameter("schule", login.getSchule()).getResultList();
		
		// Only the current school year is used: changeAbteilung filters classes by it, and its
		// name fills the printed school year.
		sj = Schuljahr.current(em);
		schuljahr=sj.getName();
	}

	/**
	 * Expects selAbteilung to be set. It replaces the class list and overwrites schule with the
	 * department's school name.
	 */
	public void changeAbteilung() {
		setKlassen(em
				.createQuery(
						"select k from Klasse k where k.abteilung = :a and k.schuljahr = :sj",
						Klasse.class).setParameter("a", selAbteilung)
				.setParameter("sj",sj).getResultList());
		schule = selAbteilung.getSchule().getName();
	}
	
	
	public void setCategory(TreeNode node) {
		
		if (!(node.getData() instanceof Category))
			return;
		setRdpCat((Category)node.getData());
		
    }

	
	public void print() {
		String RDPArt = "";
		// Wahlfach is checked last, so it wins when both flags are set; with neither flag set the
		// type is an empty string.
		if (schwerpunktfach)
			RDPArt = "SF";
		if (wahlfach)
			RDPArt = "WF";

		
		RDPFragenkatalog rdp = null;
       // A selected category takes precedence; otherwise the single question is printed under the
       // entered topic name.
       if (rdpCat != null) {
		rdp = new RDPFragenkatalog(rdpCat, schule,
				kandidat, schuljahr, klasse, gegenstand, pruefer, termin
						.ordinal(), beisitzer, datum, RDPArt, zip,pruefungsArt);
       } else {
       	rdp = new RDPFragenkatalog(rdpQuestion, themengebiet,schule,
    				kandidat, schuljahr, klasse, gegenstand, pruefer, termin
    	    						.ordinal(), beisitzer, datum, RDPArt, zip,pruefungsArt);
       }
       // Parsing happens before the try block, so any exception it throws other than a number
       // format error leaves this method instead of becoming a message.
       Vector<Integer> pages = PDFBean.getDatasetNumbers(datensaetze);
		try {
			Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
			// The catalog is always printed in question mode, recursively, without page breaks or
			// separator lines.
			String filename = Tex.generatePDF(rdp, login.getUser().getName(),
					new TexPrintMode(printmode, pages, true,false,false));
			if (zip)
				Tools.downloadZIP(filename);
			else
				Tools.downloadPDF(filename);

		} catch (Exception e) {
			FacesMessage message = new FacesMessage(
					FacesMessage.SEVERITY_ERROR,
					"Fehler beim Drucken", e.toString());
			// A null client id makes this a global message rather than one tied to a component.
			FacesContext.getCurrentInstance().addMessage(null, message);
		}
		
	}

	/**
	 * These three getters read from the selected teacher assignment and return an empty string
	 * when none is set. getKlasse does not read the klasse field that setKlasse and setSelKlasse
	 * write and print uses.
	 */
	public String getFach() {
		return lehrerKlasse != null ? lehrerKlasse.getGegenstand().getName()
				: "";
	}

	public String getKlasse() {
		return lehrerKlasse != null ? lehrerKlasse.getKlasse().getName() : "";
	}

	public String getJahr() {
		return lehrerKlasse != null ? lehrerKlasse.getKlasse().getSchuljahr()
				.getName() : "";
	}

	public List<Termin> getTermine() {
		return Arrays.asList(Termin.values());
	}

	public Category getRdpCat() {
		return rdpCat;
	}

	/**
	 * A null category is ignored. Otherwise it becomes the source and its name becomes the topic,
	 * and the question, student, person and subject fields are cleared so they must be chosen
	 * again.
	 */
	public void setRdpCat(Category rdpCat) {
		if (rdpCat == null) return;
		this.rdpCat = rdpCat;
		themengebiet = rdpCat.getName();
		rdpQuestion = null;
		schueler = null;
		pruefer = "";
		beisitzer = "";
		kandidat = "";
		gegenstand = "";
	}

	
	public Question getRdpQuestion() {
		return rdpQuestion;
	}

	/**
	 * Unlike setRdpCat, a null question is stored as is and the selected student is kept; the
	 * topic comes from the caller.
	 */
	public void setRdpQuestion(Question rdpQuestion, String thema) {
		this.rdpQuestion = rdpQuestion;
		rdpCat = null;
		themengebiet = thema;
		pruefer = "";
		beisitzer = "";
		kandidat = "";
		gegenstand = "";
	}

	public String getDatensaetze() {
		return datensaetze;
	}

	public void setDatensaetze(String datensaetze) {
		this.datensaetze = datensaetze;
	}

	public LehrerKlasse getLehrerKlasse() {
		return lehrerKlasse;
	}

	/**
	 * The assignment is stored even when null, but examiner and subject are only filled from a
	 * non-null one. The subject gets the abbreviation here, while getFach shows the full name.
	 */
	public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
		this.lehrerKlasse = lehrerKlasse;
		if (lehrerKlasse == null) return;
		pruefer = lehrerKlasse.getUser().getFullName();
		gegenstand = lehrerKlasse.getGegenstand().getKuerzel();
	}

	public String getBeisitzer() {
		return beisitzer;
	}

	public void setBeisitzer(String beisitzer) {
		this.beisitzer = beisitzer;
	}

	public String getDatum() {
		return datum;
	}

	public void setDatum(String datum) {
		this.datum = datum;
	}

	public Termin getTermin() {
		return termin;
	}

	public void setTermin(Termin termin) {
		this.termin = termin;
	}

	public boolean isSchwerpunktfach() {
		return schwerpunktfach;
	}

	public void setSchwerpunktfach(boolean schwerpunktfach) {
		this.schwerpunktfach = schwerpunktfach;
	}

	public boolean isWahlfach() {
		return wahlfach;
	}

	public void setWahlfach(boolean wahlfach) {
		this.wahlfach = wahlfach;
	}

	public String getPruefer() {
		return pruefer;
	}

	public void setPruefer(String pruefer) {
		this.pruefer = pruefer;
	}

	public SchuelerKlasse getSchueler() {
		return schueler;
	}

	public void setSchueler(SchuelerKlasse schueler) {
		this.schueler = schueler;
		// Clearing the student keeps the last candidate name for printing; setSelKlasse below
		// treats the class name the same way.
		if (schueler == null) return;
		kandidat = schueler.getUser().getFullName();
	}

	public Abteilung getSelAbteilung() {
		return selAbteilung;
	}

	public void setSelAbteilung(Abteilung selAbteilung) {
		this.selAbteilung = selAbteilung;
	}

	public Klasse getSelKlasse() {
		return selKlasse;
	}

	public void setSelKlasse(Klasse selKlasse) {
		this.selKlasse = selKlasse;
		if (selKlasse == null) return;
		klasse = selKlasse.getName();
	}

	public List<Klasse> getKlassen() {
		return klassen;
	}

	public void setKlassen(List<Klasse> klassen) {
		this.klassen = klassen;
	}

	public List<Abteilung> getAbteilungen() {
		return abteilungen;
	}

	public void setAbteilungen(List<Abteilung> abteilungen) {
		this.abteilungen = abteilungen;
	}

	public String getThemengebiet() {
		return themengebiet;
	}

	public void setThemengebiet(String themengebiet) {
		this.themengebiet = themengebiet;
	}

	public String getSchule() {
		return schule;
	}

	public void setSchule(String schule) {
		this.schule = schule;
	}

	public String getKandidat() {
		return kandidat;
	}

	public void setKandidat(String kandidat) {
		this.kandidat = kandidat;
	}

	public String getSchuljahr() {
		return schuljahr;
	}

	public void setSchuljahr(String schuljahr) {
		this.schuljahr = schuljahr;
	}

	public String getGegenstand() {
		return gegenstand;
	}

	public void setGegenstand(String gegenstand) {
		this.gegenstand = gegenstand;
	}

	public void setKlasse(String klasse) {
		this.klasse = klasse;
	}

	public boolean isZip() {
		return zip;
	}

	public void setZip(boolean zip) {
		this.zip = zip;
	}

	public String getPruefungsArt() {
		return pruefungsArt;
	}

	public void setPruefungsArt(String pruefungsArt) {
		this.pruefungsArt = pruefungsArt;
	}

	
	
}
