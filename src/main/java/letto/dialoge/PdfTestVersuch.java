/*
 * Request-scoped bean behind a print dialog for the current test attempt. The page sets the output
 * type, the output kind and two layout flags through the getters and setters, then calls print.
 * print renders the injected test handler's attempt for the logged-in user and hands the result to
 * the browser as a download. Exceptions raised while printing are turned into an error download
 * instead of propagating.
 */
package letto.dialoge;

import daten.moodle.MoodleException;
import daten.tools.Conf;
import daten.tools.Tools;
import daten.tools.tex.Tex;
import daten.tools.tex.TexPrintMode;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.login.Login;

@Named("pdfTest")
@RequestScoped
public class PdfTestVersuch implements Serializable {
    private static final long serialVersionUID = -1L;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    @Inject
    private TestHandler testHandler;

    @Inject
    private Login login;

    /**
     * Ausgabetyp: 0=pdf, 1=tex
     */
    private static final int ausgPdf = 0;
    private static final int ausgTex = 1;
    /**
     * Starts as PDF; print acts only when the value equals ausgPdf or ausgTex, so any other number
     * makes print do nothing at all.
     */
    private int ausgTyp = ausgPdf;

    /**
     * Ausgabeart: 0=Fragen, 1=Ergebnis
     */
    private int ausgArt = 0;

    /**
     * This flag and line are passed unchanged into the TexPrintMode that print builds, for both
     * output types.
     */
    private boolean newPage = false;

    private boolean line = false;


    @PostConstruct
    public void init()
    {

    }
    
    public void print()
    {
        try
        {
            // Only ausgArt 1 selects the result print; 0 and every other value fall back to
            // printing the questions.
            Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
            if(ausgArt==1)printmode = Tex.PRINTMODE.PRINTERGEBNIS;

            if(ausgTyp==ausgTex)
            {
                // The .tex output lands in the directory configured under TexDocs as Test-<user
                // name>; generateTex gets the name without an extension and the download appends
                // .tex, so a user named x yields Test-x.tex.
                String filename = Conf.Get("TexDocs") + "/Test-" + login.getUser().getName();
                Tex.generateTex(testHandler.getTestVersuch(), filename,new TexPrintMode(printmode,new int[0],false,newPage,line));
                Tools.downloadFile(filename + ".tex","text/plain");
            }
            if(ausgTyp==ausgPdf)
            {
                // For PDF the generator builds the file name itself from the user name and returns
                // it, and that returned name is what gets downloaded.
                String filename = Tex.generatePDF(testHandler.getTestVersuch(),login.getUser().getName(),new TexPrintMode(printmode,new int[0],false,newPage,line));
                Tools.downloadPDF(filename);
            }
        }
        catch(Exception e)
        {
            // A MoodleException supplies its own info text; any other exception is reported as its
            // stack frames joined by Arrays.toString, without the exception message.
            if( e instanceof MoodleException)
            {
                Tools.downloadError("Fehler beim Drucken\n\n" + ((MoodleException)e).getInfo());
            }
            else
                Tools.downloadError("Fehler beim Drucken\n\n" + Arrays.toString(e.getStackTrace()));
        }
    }


    public int getAusgTyp() {
        return ausgTyp;
    }
    public void setAusgTyp(int ausgTyp) {
        this.ausgTyp = ausgTyp;
    }
    public int getAusgArt() {
        return ausgArt;
    }
    public void setAusgArt(int ausgArt) {
        this.ausgArt = ausgArt;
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
