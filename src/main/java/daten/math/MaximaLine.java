/*
 * Holds one numbered exchange of a Maxima-style session: an input expression, its output, and
 * optional info text that setError turns into an error message. Package-private constructors and
 * add methods build a line piece by piece, while the public getters return empty strings instead
 * of null. toString lays the parts out in fixed 30-character columns and toHTML escapes and colors
 * them. getDouble and getLong reparse the output on every call, whereas getCalcErgebnis parses
 * once and caches the result, which setCalcErgebnis can also set directly.
 */
package daten.math;

import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;

public class MaximaLine {
    private int nr;
    private String in;
    private String out;
    private String info;
    private boolean isError;
    private CalcErgebnis ergebnis;
 
    MaximaLine() {
        nr = 0;
        in = null;
        out = null;
        info = null;
    }
    MaximaLine(int nr,String in) {
        this.nr = nr;
        this.in = in.trim();
        this.out = null;
        this.info = null;
        isError = false;
    }
    MaximaLine(int nr,String in,String out) {
        this.nr = nr;
        this.in = in.trim();
        this.out = out.trim();
        this.info = null;
        isError = false;
    }
    MaximaLine(int nr,String in,String out,String info) {
        this.nr = nr;
        this.in = in.trim();
        this.out = out.trim();
        this.info = info.trim();
        this.isError = false;
    }
    public int getLineNumber() {return(nr);}
    public String getIn() {if(this.in==null) return("");else return(in);}
    public String getOut() {if(this.out==null) return("");else return(out);}
    /**
     * The isError flag decides which getter exposes info, so for non-null info exactly one of
     * getError and getInfo is non-empty.
     */
    public String getError() {if(isError && info!=null) return(info);else return("");}
    public String getInfo() {if(!isError && info!=null) return(info);else return("");}
    public boolean isError() {return(isError);}
    void addIn(String in) {
        // The first fragment is stored as given; later fragments are trimmed and appended with no
        // separator, so "a+" then " b" gives "a+b".
        if(this.in==null)this.in=in;
        else this.in = this.in + in.trim();
    }
    void addOut(String out) {
        if(this.out==null) this.out=out;
        else this.out = this.out + out.trim();
    }
    void addInfo(String info) {
        if(this.info==null) this.info=info;
        else this.info = this.info + info.trim();
    }
    void setError() {this.isError = true;}
    @Override
    public String toString() {
        // Input starts the line, output is padded to column 30 and info to column 60; for nr 3 and
        // input "x+1" the prefix "(%i3) x+1" has 9 characters and gets 21 spaces. A prefix already
        // longer than a column gets no padding.
        int len=30;
        String ret = "";
        ret = "(%i" + nr + ") ";
        if(in!=null) ret = ret + in;
        while(ret.length()<len) ret = ret + " ";
        if(out!=null) ret = ret + "(%o" + nr + ") " + out;
        if(info!=null) {
            while(ret.length()<len*2) ret = ret + " ";
            if(isError) ret = ret + "error: ";
            ret = ret + info;
        }
        return(ret);
    }
    //returns an HTML formated String for printing.
    private static String mHTML(String s) {
        // The ampersand must be escaped first, otherwise the ampersands inserted by the later
        // entity replacements would be escaped again.
        s = s.replaceAll("&", "&amp;");
        s = s.replaceAll("<", "&lt;");
        s = s.replaceAll(">", "&gt;");
        s = s.replaceAll("\n", "<br>");
        s = s.replaceAll("ü", "&uuml;");
        s = s.replaceAll("ö", "&ouml;");
        s = s.replaceAll("ä", "&auml;");
        s = s.replaceAll("ß", "&szlig;");
        s = s.replaceAll("Ü", "&Uuml;");
        s = s.replaceAll("Ö", "&Ouml;");
        s = s.replaceAll("Ä", "&Auml;");
        // replaceAll takes a regular expression, so the dollar sign has to be escaped in the
        // pattern.
        s = s.replaceAll("\\$", "&dollar;");
        return(s);
    }
    public String toHTML() {
        String ret = "";
        ret = "<span style=\"font-family:Courier New;\">";
        ret = ret + "<span style=\"color:red;\">(%i" + nr + ")</span> ";
        ret = ret + "<span style=\"color:blue;\">" + mHTML(in) + "</span><br>";
        // Info is placed between input and output, magenta when it is an error and green
        // otherwise.
        if(info!=null) {
            if(isError) ret = ret + "<pre style=\"color:magenta;\">" + mHTML(info) + "</pre>";
            else ret = ret + "<pre style=\"color:green;\">" + mHTML(info) + "</pre>";
        }
        if(out!=null) {
            ret = ret + "<span style=\"color:orange;\">(%o" + nr + ")</span> ";
            ret = ret + mHTML(out) + "<br>";
        }
        ret = ret + "</span>\n";
        return(ret);
    }
    /**
     * Wenn das Ergebnis einen Wert hat welches sich sofort in ein Long oder Double umwandeln lässt
     * es als Double enthält.
     */
    public double getDouble() throws NumberFormatException {
        // Any exception from the calculation is swallowed, so every failure ends in the
        // NumberFormatException below; a long result such as "5" is accepted and returned as 5.0.
        try {
            CalcErgebnis e = Calculate.calculate(out, null,new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.MAXIMA));
            if(e instanceof CalcLong || e instanceof CalcDouble) return(e.toDouble());
        } catch(Exception e) {
        }
        throw new NumberFormatException(out + " cannot convert to double!");
    }
    /**
     * Wenn das Ergebnis einen Wert hat welches sich sofort in ein Long umwandeln lässt
     * es als Long enthält.
     */
    public long getLong() throws NumberFormatException {
        try {
            CalcErgebnis e = Calculate.calculate(out, null,new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.MAXIMA));
            // Only an integer result is accepted, so an output that evaluates to a double is
            // rejected.
            if(e instanceof CalcLong) return(e.toLong());
        } catch(Exception e) {
        }
        throw new NumberFormatException(out + " cannot convert to long!");
    }
    public CalcErgebnis getCalcErgebnis() throws NumberFormatException {
        // On the first call the output is parsed as a solution, then as a matrix, then as a
        // vector. If all three fail, the field stays null and the next call parses again.
        if(this.ergebnis==null){
            CalcErgebnis.ParseResult ret = CalcErgebnis.parse(out, CalcErgebnis.ParseMode.LOESUNG);
            // The parse result is used only if it consumed the whole output, so trailing text
            // sends the output to the matrix and vector fallbacks.
            if(ret!=null && ret.keinRest()) this.ergebnis=ret.ergebnis;
            else {
                try {
                    this.ergebnis=new CalcMatrix(out);
                } catch (Exception e){
                    try {
                        this.ergebnis=new CalcVector(out);
                    } catch (Exception ex){
                        throw new NumberFormatException("Das Ergebnis " + out + " kann nicht in eine CalcErgebnis umgewandelt werden welches kein String ist!");
                    }
                }
            }
        }
        return(ergebnis);
    }

    public void setCalcErgebnis(CalcErgebnis e) {
        // Replaces the cached result; passing null makes the next getCalcErgebnis parse the output
        // again.
        this.ergebnis = e;
    }
}
