/*
 * Turns the object currently held for printing by the injected LettoWeb bean into a PDF or TeX
 * download. The dialog binds the output type, the content mode, a dataset list and layout flags.
 * print maps these onto a TexPrintMode, asks Tex to generate the file and passes it to a download
 * helper; any exception becomes an error download instead. getDatasetNumbers is static and also
 * used by RdpPrintBean to turn a typed page list into zero-based dataset indices.
 */
package melnoRa.dialoge;

import daten.database.Category;
import daten.moodle.MoodleException;
import daten.tools.Tools;
import daten.tools.tex.Tex;
import daten.tools.tex.TexPrintMode;
import daten.tools.tex.TexPrintable;

import java.io.Serializable;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

import melnoRa.LettoWeb;

@Named("pdf")
@RequestScoped
@SuppressWarnings("serial")
public class PDFBean implements Serializable {
	private static final long serialVersionUID = -1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	
	@Inject private LettoWeb bp;
	@Inject private Login login;

	
	/**
	 * Values for ausgTyp; print tests each one separately, so any other value produces no download
	 * at all.
	 */
	private static final int ausgPdf = 0;
	private static final int ausgTex = 1;

	/**
	 * Upper bound for "all" and for the end of a range; range starts and single numbers are not
	 * capped.
	 */
	private static final int maxDatasets = 40;

	
	private int ausgTyp = ausgPdf;
	private int ausgArt = 0;
    private String datasets = "1";
    private boolean rekursiv = true;
    private boolean newPage = false;
    private boolean line = false;
	
	
	@PostConstruct
	public void init() {
	}

	public void print() {
		try {
			Vector<Integer> pages = getDatasetNumbers(datasets);
			
			Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
			// ausgArt 1 to 3 select result, formula or info output; 0 and any other value keep the
			// question mode.
			if (ausgArt== 1) printmode = Tex.PRINTMODE.PRINTERGEBNIS;
			if (ausgArt== 2) printmode = Tex.PRINTMODE.PRINTFORMEL;
			if (ausgArt== 3) printmode = Tex.PRINTMODE.PRINTINFO;
	
			
			
			if (ausgTyp == ausgTex) {
				String filename = "Bsp-" + login.getUser().getName();
				
				if (bp.getPrintObject() instanceof TexPrintable) {
					filename = Tex.generateTex((TexPrintable) bp.getPrintObject(),
						filename, new TexPrintMode(printmode,pages, rekursiv, newPage,line));
				}	
				// The name returned by generateTex decides the MIME type: a name ending in .zip is
				// sent as a zip archive, anything else as plain text.
				if (filename.endsWith(".zip")) {
					Tools.downloadFile(filename,"application/zip");
				} else {
					
					Tools.downloadFile(filename,"text/plain");
				}
			}
			

			
			if (ausgTyp == ausgPdf) {
				String filename = "";
				if (bp.getPrintObject() instanceof TexPrintable) {
					filename = Tex.generatePDF(
							(TexPrintable) bp.getPrintObject(), login.getUser().getName(),
							new TexPrintMode(printmode, pages, rekursiv,newPage,line));
					
				}				
				Tools.downloadPDF(filename);
			}

		} catch (Exception e) {
			// A MoodleException supplies its own info text, which replaces the generic toString in
			// the error download.
			if (e instanceof MoodleException) {
				Tools.downloadError("Fehler beim Drucken\n\n"
						+ ((MoodleException) e).getInfo());
			} else {
				Tools.downloadError("Fehler beim Drucken\n\n"
						+ e.toString());
			}
		}

	}

	/**
	 * Parses a 1-based list such as "1, 3;5-7" into zero-based indices. Semicolons become commas
	 * and whitespace is dropped, giving "1,3,5-7" and the result [0, 2, 4, 5, 6]. Order and
	 * duplicates are kept as typed, and a range whose start exceeds its end adds nothing.
	 */
	public static Vector<Integer> getDatasetNumbers(String dsDef) {
    	Vector<Integer> erg = new Vector<Integer>();
		
    	// Ersetzen:
    	String t = dsDef.replaceAll(";", ",");
    	t = t.replaceAll("\\s", "");
    	// Any occurrence of "all" wins over everything else and yields indices 0 to 39.
    	if (t.contains("all")  ) {
    		for (int i=0;i<maxDatasets;i++) {
    			erg.add(i);
    		}
    		return erg;
    	}
    	
    	try {

    		String[] p = t.split(",");
    		for (int i=0;i<p.length;i++) {
    			if (p[i].contains("-")) {
    				int b = Integer.parseInt(p[i].split("-")[0]);
    				int e = Math.min(Integer.parseInt(p[i].split("-")[1]), maxDatasets);
    				for (int j=b;j<=e;j++) erg.add(j-1);
    			} else {
    				erg.add(Integer.parseInt(p[i])-1);
    			}
    		}
    		
    	} catch (NumberFormatException e) {
    		Msg.err("Fehler bei der Eigabe der Seitenzahlen!<br>" + 
    				"Bitte Geben Sie die Seiten in der Form 1,3,5-7,... ein." ,"");
    	}
    	return erg;
		
		
	}
	
	public void setAusgTyp(int ausgTyp) {
		this.ausgTyp = ausgTyp;
	}

	public int getAusgTyp() {
		return ausgTyp;
	}

	public int getAusgArt() {
		return ausgArt;
	}

	public void setAusgArt(int ausgArt) {
		this.ausgArt = ausgArt;
	}

	public String getDatasets() {
		return datasets;
	}

	public void setDatasets(String datasets) {
		this.datasets = datasets;
	}

	public boolean isRekursiv() {
		return rekursiv;
	}

	public void setRekursiv(boolean rekursiv) {
		this.rekursiv = rekursiv;
	}

	/**
	 * The recursive option only applies when the print object is a Category.
	 */
	public boolean isRekursivVisible() {
		return (bp.getPrintObject() instanceof Category);
	}
	
	public boolean isNewPage() {
		return newPage;
	}

	public void setNewPage(boolean newPage) {
		this.newPage = newPage;
	}

	public boolean isLine() {
		return line;
	}

	public void setLine(boolean line) {
		this.line = line;
	}

}
