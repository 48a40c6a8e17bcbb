/*
 * Parses a circuit description from the plugin's config text and draws it as one of four pictures:
 * the schematic, a Bode diagram, an Ortskurve or a phasor diagram. It can also compute single
 * component voltages and currents, and transfer functions through Maxima. parseDrawParams must run
 * before paint. It fills component values from the question, picks the mode and the image size,
 * and computes the transfer object G, the scales MU and MI and the origin Ox/Oy; paint only reads
 * these. parserPlugin does its own value setup for formula evaluation. One WSParser is shared by
 * all instances and is built by the first constructor.
 */
package plugins.schaltung;

import daten.database.Question;
import daten.math.CalcMaxima;
import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcString;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.BruchRat;
import daten.math.complex.Complex;
import daten.math.complex.Transfer;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.ZielEinheit;
import daten.plugins.QuestionPlugin;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.Bounds;
import daten.plugins.elektrotechnik.CalcableWS;
import daten.plugins.elektrotechnik.WSSchaltung;
import daten.plugins.zweipol.WSParser;
import daten.plugins.zweipol.ZPParser;
import daten.plugins.zweipol.Zweipol;
import daten.tools.RegExp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

public class Wsr extends QuestionPlugin {

    /**
     * Shared by every instance and created lazily by the constructor. If creation fails it stays
     * null, so parseSchaltung throws a NullPointerException, which the constructor catches and
     * turns into a null circuit.
     */
    protected static WSParser wsparser = null;

    /**
     * Null when the config could not be parsed; most methods then return empty results or paint an
     * error text.
     */
    protected WSSchaltung circuit;

    public static final int ON = 5;
    public static final int OFF = 6;

    /**
     * Written by parseDrawParams and read by paint; UNKNOWN makes paint show the parameter error
     * message.
     */
    protected PRINTMODE mode = PRINTMODE.UNKNOWN;
    /**
     * Grid step used to size the schematic image: width = (getSh()*SM + SM)*2, so getSh() = 10
     * gives (200 + 20)*2 = 440 pixels.
     */
    protected int SM = 20;
    protected boolean printwerte = false;
    /* Bode-Werte */
    private Transfer G;
    /**
     * Not reset at the start of parseDrawParams, so a Bode option chosen in one call stays in
     * effect until another option replaces it.
     */
    private int bodeMode = Transfer.KF_F;

    /* Zeigerdiagramm-Werte */

    private CalcableWS.ZEIGERDIAGRAMMMODE ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI;
    /**
     * Set in the ZEIGERDIAGRAMM branch to the smaller of size divided by the x and y extent of the
     * voltage bounds, so the larger extent fits into size pixels.
     */
    private double MU;
    /**
     * Same derivation as MU but from the current bounds.
     */
    private double MI;
    /**
     * Pixel origin of the phasor diagram handed to paintZeigerdiagramm; it is shifted so the
     * leftmost point lies at least the margin from the edge.
     */
    private int Ox;
    private int Oy;
    private boolean legend = true;
    private boolean scale = true;
    /**
     * Original name of the reduced two-pole, saved before it is renamed for the phasor diagram and
     * written back in paint.
     */
    private String SUe = "";
    /**
     * Original name of the second-to-last element when it has type LL; it is renamed to "a" and
     * written back in paint.
     */
    private String SUa = "";
    /**
     * Frequency in Hz used for calcZ; it comes from the variable f, defaults to 50 and can be
     * overridden by an f option in the ZEIGERDIAGRAMM branch.
     */
    private double f;
    private Complex I;
    private Complex U;

    SchaltungsPrintMode printmode = new SchaltungsPrintMode(false, false, false, false);

    /**
     * Splits a requested quantity such as "UR1" into the kind U and the component name "R1" in the
     * group name.
     */
    private static Pattern patternU = Pattern.compile("^U(?<name>.*)$");
    private static Pattern patternI = Pattern.compile("^I(?<name>.*)$");

    public Wsr(String name, String params) {
        super(name, params);
        // The regex \" matches a literal double quote, so every double quote is removed from the
        // config before parsing.
        config = config.replaceAll("\\\"", "");
        if (wsparser == null)
            try {
                wsparser = new WSParser();
            } catch (Exception e1) {
                System.out.println("Parser kann nicht initialisiert werden!!");
                e1.printStackTrace();
            }
        try {
            circuit = wsparser.parseSchaltung(config);
        } catch (Exception e) {
            circuit = null;
        }

    }

    @Override
    public String getAngabe(String params) {
        if (circuit == null)
            return "";
        String ret = "";

        ret = circuit.getAngabe(params);
        ret += ", $f={f}$";
        return ret;
    }

    @Override
    public void generateDatasets(Question q) {
        if (circuit != null) {
            circuit.generateDatasets(q);
            q.addDataset("f", "30-300", "Hz");
        }
    }

    @Override
    public Vector<String> getVars() {
        try {
            Vector<String> ret = circuit.getVars();
            return ret;
        } catch (Exception ex) {
            return new Vector<String>();
        }
    }

    @Override
    public String getHTML(String params, Question q) {
        return "HTML wird von WSR <b>nicht</b> unterstützt!<br>";
    }

    @Override
    public String getHelp() {
        String ret = getHelpMessageFromResource(QuestionPlugin.getPluginClassName(getTempTyp()).replaceAll("\\.", "/") + "1.html") + "\n";
        ret += getHelpMessageFromResource(QuestionPlugin.getPluginClassName(getTempTyp()).replaceAll("\\.", "/").replace("Wsr", "Schaltung.html")) + "\n";
        ret += wsparser.getHelp();
        ret += getHelpMessageFromResource(QuestionPlugin.getPluginClassName(getTempTyp()).replaceAll("\\.", "/") + "2.html") + "\n";
        return ret;
    }

    @Override
    public void paint(Graphics2D g) {
        if (circuit == null) {
            paintFehler(g, "Schaltung konnte nicht interpretiert werden!");
            return;
        }
        Stroke sa = g.getStroke();

        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);

        switch (mode) {
            case SCHALTUNG:
                g.setStroke(new BasicStroke(2));
                // The grid passed is SM*2, the same factor 2 that parseDrawParams used when it
                // computed width and height for this mode.
                circuit.paintS(g, 0, 0, SM * 2, printmode, 0);
                break;

            case BODE:
                // The Bode diagram needs a passive network and a transfer object G built by the
                // BODE branch of parseDrawParams.
                if (circuit.isPassivRechts()) {
                    if (G != null)
                        G.paintBode(g, width, height - 1, bodeMode);
                    else {
                        paintFehler(g, "Bodediagramm ist nicht berechenbar, da es kein korrekter Vierpol ist!");
                    }
                } else {
                    paintFehler(g, "Bodediagramm ist nur bei passiven Netzen möglich!!");
                }
                break;
            case ZEIGERDIAGRAMM:
                g.setStroke(new BasicStroke(2));
                g.setFont(new Font(g.getFont().getFamily(), g.getFont().getStyle(), 15));
                if (circuit.isPassivRechts()) {
                    Zweipol Zp = circuit.getZpRed();
                    Zp.paintZeigerdiagramm(g, Ox, Oy, MU, MI, legend, ZDMode);
                    // Picks a round scale-bar value: 10 raised to the truncated log10 of 50/MU,
                    // doubled if the bar would be shorter than 100 pixels. For MU = 3, 50/3 =
                    // 16.7, log10 = 1.22 truncates to 1, UE = 10, and 10*3 = 30 < 100 gives UE =
                    // 20, a 60-pixel bar. For MU = 200, log10(0.25) = -0.6 truncates to 0 and UE =
                    // 1, a 200-pixel bar.
                    double UE = Math.pow(10, (int) (Math.log10(50 / MU)));
                    if (UE * MU < 100) UE *= 2;
                    double IE = Math.pow(10, (int) (Math.log10(50 / MI)));
                    if (IE * MI < 100) IE *= 2;
                    if (scale) {
                        g.setColor(Color.blue);
                        g.setStroke(new BasicStroke(5));
                        g.drawLine(10, 10, 10 + (int) (UE * MU), 10);
                        g.drawString(Werte.w2s(UE) + "V", 10 + (int) (UE * MU) + 5, 15);

                        g.setColor(Color.red);
                        g.drawLine(10, 30, 10 + (int) (IE * MI), 30);
                        g.drawString(Werte.w2s(IE) + "A", 10 + (int) (IE * MI) + 5, 35);
                    }
                    // Restores the caller's stroke and then the names changed in parseDrawParams.
                    // The names "e" and "a" therefore last for one paint after each
                    // parseDrawParams call.
                    g.setStroke(sa);

                    /* Namen für Quelle und Last wiederherstellen */

                    if (circuit.isZweipol())
                        circuit.getZpRed().setName(SUe);
                    // The second-to-last element is the one renamed to "a" in parseDrawParams, and
                    // only when its type is LL.
                    if (circuit.getZ().size() > 1) {
                        Zweipol zz1 = circuit.getZ(circuit.getZ().size() - 2);
                        if (zz1.getType() == Zweipol.ZPType.LL)
                            zz1.setName(SUa);
                    }
                } else {
                    paintFehler(g, "Zeigerdiagramm ist nur bei passiven Zweipolen möglich!!");
                }
                break;
            case ORTSKURVE:
                if (circuit.isPassivRechts()) {
                    if (G != null) {
                        G.paintOrtskurve(g, width - 1, height - 1);
                    } else {
                        paintFehler(g, "Ortskurve ist nicht berechenbar, da es kein korrekter Vierpol ist!");
                    }
                } else {
                    paintFehler(g, "Ortskurve ist nur bei passiven Netzen möglich!!");
                }
                break;
            // Reached for UNKNOWN, which stays set when the circuit is null or the params start
            // with no known keyword.
            default:
                paintFehler(g, "PIG-Parameter konnten nicht verarbeitet werden!");
                break;
        }


    }

    @Override
    public void parseDrawParams(String params, Question q) {
        VarHash vars = q.getMVars();

        // Reset first, so an early return for a null circuit leaves paint showing an error.
        mode = PRINTMODE.UNKNOWN;

        if (circuit == null) return;
        String[] pa = null;

        // Component values from the question are loaded before any branch computes impedances with
        // them.
        setWerte(q);


        // The startsWith("s") test already covers "schaltung", so any params starting with s or S
        // select the schematic.
        if (params == null || params.length() < 1 || params.toLowerCase().startsWith("s") || params.toLowerCase().startsWith("schaltung")) {
            Zweipol ZpC = circuit.getZpRed();
            mode = PRINTMODE.SCHALTUNG;
            printwerte = false;
            if (params != null && params.length() > 0) {
                // The short form needs whitespace right after the single s, so "schaltung w" is
                // caught only by the second regex. For "S w50,werte", pa becomes ["w50", "werte"].
                for (MatchResult m : RegExp.findMatches("^[sS]\\s+([^\\s]+.*)", params))
                    pa = m.group(1).split(",");
                for (MatchResult m : RegExp.findMatches("^[sS][cC][hH][aA][lL][tT][uU][nN][gG]\\s+([^\\s]+.*)", params))
                    pa = m.group(1).split(",");
            }

            if (pa != null && pa.length > 0) {
                for (String p : pa) {
                    // Options are lower-cased here, so "W" and "Werte" also switch on values;
                    // "w50" matches no case and is used later as the width.
                    switch(p.toLowerCase()) {
                        case "w":
                        case "werte": printwerte = true; break;
                    }

                }
            }
            printmode = new SchaltungsPrintMode(printwerte, false, false, circuit.UIunderline);
            circuit.calcS(printmode);
            // Example: getSh() = 10 and getSb() = 6 give width (200 + 20)*2 = 440 and height (120
            // + 20)*2 = 280.
            width = (circuit.getSh() * SM + SM) * 2;
            height = (circuit.getSb() * SM + SM) * 2;
            // Failures while computing the two-pole are swallowed so the schematic can still be
            // drawn.
            try {
                if (circuit.isZweipol()) {
                    setWerteCircuit(ZpC, vars);
                    calculateCircuit(ZpC, vars);

                }
            } catch (Exception e) {
            }

        } else  if (params.toLowerCase().startsWith("bode") || params.toLowerCase().startsWith("bodediagramm")) {
            mode = PRINTMODE.BODE;
            // Width, height and G change only for a four-pole. Otherwise the mode is BODE but the
            // earlier values remain.
            if (circuit.isVierpol()) {
                width = 2000;
                height = 1000;
                circuit.getZp().calcZBR();
                for (MatchResult m : RegExp.findMatches("^[bB][oO][dD][eE]\\s+([^\\s]+.*)", params))
                    pa = m.group(1).split(",");
                for (MatchResult m : RegExp.findMatches("^[bB][oO][dD][eE][dD][iI][aA][gG][rR][aA][mM][mM]\\s+([^\\s]+.*)", params))
                    pa = m.group(1).split(",");
                // The input is set to 1 before the rational function of the second-to-last element
                // is read, so G comes from a unit input.
                circuit.getZp().setUBR(1);
                Zweipol GZp = circuit.getZ(circuit.getZ().size() - 2);
                BruchRat GU = GZp.getBRU();
                G = new Transfer(GU);

                if (pa != null && pa.length > 0) {
                    for (String p : pa) {
                        // Unlike the schematic options, these are case-sensitive. For "Bode
                        // F,w70", "F" selects KF_F and "w70" falls through to the width handling
                        // at the end.
                        switch (p) {
                            case "B":
                            case "BF":
                                bodeMode = Transfer.BF_F;
                                break;
                            case "W":
                            case "WF":
                                bodeMode = Transfer.WF_F;
                                break;
                            case "F":
                                bodeMode = Transfer.KF_F;
                                break;
                            case "BO":
                                bodeMode = Transfer.BF_W;
                                break;
                            case "WO":
                                bodeMode = Transfer.WF_W;
                                break;
                            case "O":
                                bodeMode = Transfer.KF_W;
                                break;
                        }
                    }
                }

                if (G != null) {
                    G.calcFrequ();
                }
            }
        } else if (params.toLowerCase().startsWith("ok") || params.toLowerCase().startsWith("ortskurve")) {
            // Same setup as BODE, but calcBode is run here in addition to calcFrequ before
            // paintOrtskurve uses G.
            mode = PRINTMODE.ORTSKURVE;
            if (circuit.isVierpol()) {
                width = 2000;
                height = 1000;
                circuit.getZp().calcZBR();
                for (MatchResult m : RegExp.findMatches("^[oO][kK]\\s+([^\\s]+.*)", params))
                    pa = m.group(1).split(",");
                for (MatchResult m : RegExp.findMatches("^[oO][rR][tT][sS][kK][uU][rR][vV][eE]\\s+([^\\s]+.*)", params))
                    pa = m.group(1).split(",");
                circuit.getZp().setUBR(1);
                G = new Transfer(circuit.getZ(circuit.getZ().size() - 2).getBRU());
                if (pa != null && pa.length > 0) {
                    for (String p : pa) {

                    }
                }

                if (G != null) {
                    G.calcFrequ();
                    G.calcBode();
                }
            }
        } else if (params.toLowerCase().startsWith("zd") || params.toLowerCase().startsWith("zeigerdiagramm")) {
            // The legend, the scale, ZDMode, the margin rand and the target size are reset on
            // every call. Only options in this call change them.
            mode = PRINTMODE.ZEIGERDIAGRAMM;
            if (circuit.isZweipol()) {
                Zweipol ZpC = circuit.getZpRed();
                legend = true;
                scale = true;
                ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.UI;
                int rand = 40;
                int size = 500;
                /* Namen für Quelle und Last setzen */

                if (circuit.isZweipol()) {
                    // The reduced two-pole is renamed to "e", or to the source's name when there
                    // is a source. The old name is kept in SUe for paint to restore.
                    SUe = ZpC.getName();
                    ZpC.setName("e");
                    if (circuit.getQuelle() != null)
                        ZpC.setName(circuit.getQuelle().getName());
                }
                if (circuit.getZ().size() > 1) {
                    Zweipol zz1 = circuit.getZ(circuit.getZ().size() - 2);
                    if (zz1.getType() == Zweipol.ZPType.LL) {
                        SUa = zz1.getName();
                        zz1.setName("a");
                    }
                }

                for (MatchResult m : RegExp.findMatches("^[zZ][dD]\\s+([^\\s]+.*)", params))
                    pa = m.group(1).split(",");
                for (MatchResult m : RegExp.findMatches("^[zZ][eE][iI][gG][eE][rR][dD][iI][aA][gG][rR][aA][mM][mM]\\s+([^\\s]+.*)", params))
                    pa = m.group(1).split(",");
                // sichtbarkeit collects names from P(...) groups, and einzelSichtbarkeit collects
                // tokens that match the component name pattern.
                Hashtable<String, String> sichtbarkeit = new Hashtable<String, String>();
                Hashtable<String, String> einzelSichtbarkeit = new Hashtable<String, String>();
                boolean sichtmode = false;
                Double w;

                setWerteCircuit(ZpC, vars);
                boolean printnames = true;
                boolean underline = false;
                if (pa != null && pa.length > 0) {
                    // A P(...) group spans several comma tokens. "P(Ue,UR1)" splits into "P(Ue",
                    // which sets sichtmode and stores "Ue", and "UR1)", which ends with ")" and so
                    // clears sichtmode and stores "UR1".
                    for (String p : pa) {
                        if (sichtmode) {
                            if (p.matches("^.*\\)$")) {
                                sichtmode = false;
                                CalcableWS.putSichtbarkeit(p.substring(0, p.length() - 1), sichtbarkeit);
                            } else
                                CalcableWS.putSichtbarkeit(p, sichtbarkeit);
                        } else if (p.equalsIgnoreCase("nolegend"))
                            legend = false;
                        else if (p.equalsIgnoreCase("noscale"))
                            scale = false;
                        else if (Zweipol.ZPnamePattern.matcher(p).find()) {
                            CalcableWS.putSichtbarkeit(p, einzelSichtbarkeit);
                        } else {
                            switch (p) {
                                case "U":
                                    ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.U;
                                    break;
                                case "I":
                                    ZDMode = CalcableWS.ZEIGERDIAGRAMMMODE.I;
                                    break;
                                case "n":
                                    printnames = false;
                                    break;
                                case "u":
                                case "c":
                                    underline = true;
                                    break;

                            }
                            // parameterWert is tried for U, I, f and S on every token that reaches
                            // this point, as in the template options "U5" and "f40".
                            w = parameterWert(p, "U");
                            if (w != null) U = new Complex(w);
                            w = parameterWert(p, "I");
                            if (w != null) I = new Complex(w);
                            w = parameterWert(p, "f");
                            if (w != null) f = w;
                            w = parameterWert(p, "S");
                            if (w != null) {
                                // The size is clamped to 100..10000 pixels, so 50 becomes 100 and
                                // 20000 becomes 10000.
                                int sz = w.intValue();
                                if (sz < 100) sz = 100;
                                if (sz > 10000) sz = 10000;
                                size = sz;
                            }
                            if (p.matches("^P\\([^\\)]+$")) {
                                sichtmode = true;
                                CalcableWS.putSichtbarkeit(p.substring(2, p.length()), sichtbarkeit);
                            } else if (p.matches("^P\\([^\\)]+\\)$")) {
                                CalcableWS.putSichtbarkeit(p.substring(2, p.length() - 1), sichtbarkeit);
                            }

                        }
                    }
                }
                // ZDMode is an enum constant, so these flags are stored on that shared constant
                // and seen by every user of it.
                ZDMode.underline = underline;
                ZDMode.printnames = printnames;
                calculateCircuit(ZpC, vars);
                ZpC.calcOff();
                // When no P(...) group was given, the visibility table is passed as null rather
                // than empty.
                if (sichtbarkeit.keySet().size() == 0) sichtbarkeit = null;
                circuit.ZeigerdiagrammSichtbarkeit(sichtbarkeit);
                circuit.ZeigerdiagrammSetSichtbarkeit(einzelSichtbarkeit);
                Bounds bU = ZpC.getBoundsU();
                Bounds bI = ZpC.getBoundsI();
                // Example: a voltage x range of 10 and y range of 4 with size 500 give MUx = 50
                // and MUy = 125, so MU = 50. A zero extent divides to infinity, so the other axis
                // decides.
                double MUx = size / (bU.maxx - bU.minx);
                double MUy = size / (bU.maxy - bU.miny);
                if (MUx < MUy) MU = MUx;
                else MU = MUy;
                double MIx = size / (bI.maxx - bI.minx);
                double MIy = size / (bI.maxy - bI.miny);
                if (MIx < MIy) MI = MIx;
                else MI = MIy;
                // Places the smallest x and the largest y at the margin, because pixel y grows
                // downward. With minx = -2, maxy = 3 and MU = 50, Ox = 40 + 100 = 140 and Oy = 40
                // + 150 = 190.
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.I) {
                    Ox = (int) (rand - bI.minx * MI);
                    Oy = (int) (rand + bI.maxy * MI);
                } else {
                    Ox = (int) (rand - bU.minx * MU);
                    Oy = (int) (rand + bU.maxy * MU);
                }
                if (Oy < 50) Oy = 50;
                // The size starts at 100 by 100 and only grows, in the checks below, to hold the
                // diagram plus the margin.
                width = 100;
                height = 100;
                int mi;
                // Shifts the origin so the leftmost point is at least rand and the top point at
                // least rand+35 from the edge; paint draws the scale bars at y 10 and 30. From the
                // example above, mi = 190 - 150 = 40 < 75, so Oy becomes 190 - 40 + 75 = 225.
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    mi = Ox + (int) (bU.minx * MU);
                    if (mi < rand) Ox = Ox - mi + rand;
                    mi = Oy - (int) (bU.maxy * MU);
                    if (mi < rand + 35) Oy = Oy - mi + rand + 35;
                }
                // In UI mode both the voltage and the current bounds are checked, so the origin
                // fits whichever reaches further.
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    mi = Ox + (int) (bI.minx * MI);
                    if (mi < rand) Ox = Ox - mi + rand;
                    mi = Oy - (int) (bI.maxy * MI);
                    if (mi < rand + 35) Oy = Oy - mi + rand + 35;
                }
                // Grows width and height to the right and bottom extents plus rand. With Ox = 140,
                // maxx = 8 and MU = 50, mi = 540 > 60, so width = 580.
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.U || ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    mi = Ox + (int) (bU.maxx * MU);
                    if (mi > width - rand) width = mi + rand;
                    mi = Oy - (int) (bU.miny * MU);
                    if (mi > height - rand) height = mi + rand;
                }
                if (ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.I || ZDMode == CalcableWS.ZEIGERDIAGRAMMMODE.UI) {
                    mi = Ox + (int) (bI.maxx * MI);
                    if (mi > width - rand) width = mi + rand;
                    mi = Oy - (int) (bI.miny * MI);
                    if (mi > height - rand) height = mi + rand;
                }

            }
        }

        // Runs for every mode on the options parsed above; pa stays null when params carry no
        // option text.
        if (pa != null && pa.length > 0)
            for (String p : pa) {
                // \d+ only admits digits; the width percentage is kept between 1 and 100. A
                // number beyond int range makes parseInt throw out of this method.
                for (MatchResult m : RegExp.findMatches("^[wW](\\d+)\\s*$", p)) {
                    ImageWidthProzent = Integer.parseInt(m.group(1));
                    if (ImageWidthProzent < 1) ImageWidthProzent = 1;
                    if (ImageWidthProzent > 100) ImageWidthProzent = 100;
                }

            }

    }


    private void setWerteCircuit(Zweipol Zp, VarHash vars) {
        I = null;
        if (vars.getErgebnis("U" + Zp.getName()) != null) {
            CalcErgebnis Ucalc = vars.getErgebnis("U" + Zp.getName());
            Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
            U = Ucalc.toComplex();
        } else U = new Complex(1);
        if (circuit.getQuelle() != null) {
            Zweipol Q = circuit.getQuelle();
            if (Q instanceof ZPParser.ZPU || Q instanceof ZPParser.ZPUw) {
                CalcErgebnis Ucalc = vars.getErgebnis("U" + Q.getName());
                if (Ucalc != null)
                    Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
                if (Ucalc != null && Ucalc instanceof CalcNumerical) {
                    U = Ucalc.toComplex();
                } else U = new Complex(Q.getBTwert());
            }
            if (Q instanceof ZPParser.ZPUR || Q instanceof ZPParser.ZPUwR) {
                CalcErgebnis Ucalc = vars.getErgebnis("U" + Q.getName());
                if (Ucalc != null)
                    Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
                if (Ucalc != null && Ucalc instanceof CalcNumerical) {
                    U = Ucalc.toComplex().neg();
                } else U = new Complex(-Q.getBTwert());
            }
            if (Q instanceof ZPParser.ZPI) {
                CalcErgebnis Icalc = vars.getErgebnis("I" + Q.getName());
                if (Icalc != null)
                    Icalc = Icalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
                if (Icalc != null && Icalc instanceof CalcNumerical) {
                    I = Icalc.toComplex();
                } else I = new Complex(Q.getBTwert());
            }
            if (Q instanceof ZPParser.ZPIR) {
                CalcErgebnis Icalc = vars.getErgebnis("I" + Q.getName());
                if (Icalc != null)
                    Icalc = Icalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
                if (Icalc != null && Icalc instanceof CalcNumerical) {
                    I = Icalc.toComplex().neg();
                } else I = new Complex(-Q.getBTwert());
            }
        }
        if (vars.getErgebnis("f") != null) {
            f = vars.getErgebnis("f").toDouble();
        } else f = 50;
        Zp.calcZ(f);
        Zp.setU(U);
        if (I != null) Zp.setI(I);

    }

    private void calculateCircuit(Zweipol Zp, VarHash vars) {
        Zp.calcZ(f);
        Zp.setU(U);
        if (I != null) Zp.setI(I);

    }

    /**
     * Copies question values into every component whose name starts with R, Z, L, Q or C. This is
     * done for the circuit's list and, for a two-pole, also for the lists of getZp and getZpRed.
     * Lookup failures are ignored and leave the old value.
     */
    protected void setWerte(Question q) {
        for (Zweipol zx : circuit.getBauteilListe())
            /* R, C, L, Q, Z */
            if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("Q") || zx.getName().startsWith("C")) {
                // Only in the first list, a zero value is replaced by 1e-12 before the lookup, so
                // a component with no value found stays nonzero.
                if (zx.getBTwert() == 0) zx.setBTWert(new CalcDouble(0.000000000001));
                try {
                    String name = zx.getOriginName();
                    CalcErgebnis x = getWert(name, q);
                    if (x != null)
                        zx.setBTWert(x);
                } catch (Exception e) {
                }
            }
        if (circuit.isZweipol()) {
            Zweipol Zp = circuit.getZp();
            if (Zp != null)
                for (Zweipol zx : Zp.getBauteilListe())
                    /* R, C, L, Q, Z */
                    if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("Q") || zx.getName().startsWith("C")) {
                        try {
                            String name = zx.getOriginName();
                            CalcErgebnis x = getWert(name, q);
                            if (x != null)
                                zx.setBTWert(x);
                        } catch (Exception e) {
                        }
                    }
            Zp = circuit.getZpRed();
            if (Zp != null)
                for (Zweipol zx : Zp.getBauteilListe())
                    /* R, C, L, Q, Z */
                    if (zx.getName().startsWith("R") || zx.getName().startsWith("Z") || zx.getName().startsWith("L") || zx.getName().startsWith("Q") || zx.getName().startsWith("C")) {
                        try {
                            String name = zx.getOriginName();
                            CalcErgebnis x = getWert(name, q);
                            if (x != null)
                                zx.setBTWert(x);
                        } catch (Exception e) {
                        }
                    }
        }
    }


    /**
     * Builds a Maxima assignment of the R, L and C values found in vars, such as
     * "A:[R1=100.0,C1=1.0E-6]"; components without a value are skipped. With none it gives "A:[]".
     */
    protected String getMaximaAngabe(VarHash vars) {
        String m = "A:";
        String sp = "[";
        for (Zweipol zx : circuit.getBauteilListe())
            /* R, L, C */
            if (zx.getName().startsWith("R") || zx.getName().startsWith("L") || zx.getName().startsWith("C")) {
                CalcErgebnis e = vars.getErgebnis(zx.getName());
                Double x = e == null ? null : e.toDouble();
                if (x != null) {
                    m += sp + zx.getName() + "=" + x;
                    sp = ",";
                }
            }
        if (sp.equals("[")) m += "[]";
        else m += "]";
        return m;
    }

    /**
     * Joins the circuit's Maxima text, the value list and "Ges", divided by Ue or Ie when ges
     * starts with U or I, and then simplifies Ges with those values. For ges "UR1" the middle part
     * is "Ges:UR1/Ue$". A Maxima timeout yields an empty string.
     */
    private String getTransferString(String params, Question q, String ges, VarHash vars) {
        String m = getMaxima(params, q);
        m += "$" + getMaximaAngabe(vars) + "$";

        if (ges.startsWith("U")) m += "Ges:" + ges + "/Ue$";
        else if (ges.startsWith("I")) m += "Ges:" + ges + "/Ie$";
        else m += "Ges:" + ges + "$";

        m += "standard_form(ratsimp(ev(Ges,A)),3)";
        System.out.println("Maxima:" + m);
        CalcMaxima maxima = new CalcMaxima(CalcMaxima.PARSER.MAXIMA, false, q);
        try {
            m = maxima.execute(m).getOut();
        } catch (MaximaTimeoutException e) {
            m = "";
        }
        maxima.close();
        System.out.println("liefert:" + m);
        return m;
    }

    public Transfer getTransfer(String params, Question q, String ges, VarHash vars) {
        // The Maxima result is parsed as a rational function in the variable s.
        return Transfer.parseString("s", getTransferString(params, q, ges, vars));
    }

    public WSSchaltung getCircuit() {
        return circuit;
    }

    public void setCircuit(WSSchaltung circuit) {
        this.circuit = circuit;
    }

    @Override
    public Vector<String[]> getImageTemplates() {
        Vector<String[]> ret = new Vector<String[]>();
        String gs = "[PIG " + getName() + " \"";
        String ge = "\"/]";


        ret.add(new String[]{"Schaltung", gs + "S w50" + ge, "Params: W..mit Werten"});
        try {
            if (circuit.isVierpol())
                ret.add(new String[]{"Bodediagramm", gs + "Bode F,w70" + ge, "Params:F..Frequenzskala,O..Kreisfrequenzskala,W..Winkel,B..Betrag"});
            if (circuit.isVierpol())
                ret.add(new String[]{"Ortskurve", gs + "OK w70" + ge, "Frequenzgangs-Ortskurve von Strom oder Spannung bezogen auf Eingangs-Strom oder Spannung"});
            if (circuit.isZweipol()) {
                ret.add(new String[]{"Zeigerdiagramm", gs + "ZD w70" + ge, "Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
                ret.add(new String[]{"Zeigerdiagramm Ue,Ie", gs + "ZD w70,P(Ue,Ie)" + ge, "Params: U..nur Spannungen,I..nur Ströme,U5,f40,P(Ue,UR1)"});
            }
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public String getMaxima(String params, Question q) {
        if (circuit == null) return "";
        return circuit.getMaxima();
    }

    @Override
    public CalcErgebnis parserPlugin(VarHash vars, CalcParams cp, CalcErgebnis... p) {

        if (cp.calcmode == CalcParams.CALCMODE.MAXIMA) return null;
        if (p.length == 1 && p[0] instanceof CalcString) {
            String pName = ((CalcString) p[0]).toStringUnquoted().trim();

            String mode = "";
            String btName = "";
            Matcher m;

            if ((m = patternU.matcher(pName)).find()) {
                btName = m.group("name");
                mode = "U";
            }
            if ((m = patternI.matcher(pName)).find()) {
                btName = m.group("name");
                mode = "I";
            }

            if (circuit == null || btName.length() < 1 || mode.length() < 1) {
                throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
            } else {
                // Only passive circuits are computed; active ones raise an exception.
                if (!circuit.isPassiv()) {
                    throw new RuntimeException("Plugin WSR : Schaltung mit aktiven Komponenten kann nicht berechnet werden!");
                }
                setWerte(cp.q);

                /* Namen für Quelle und Last setzen */
                if (circuit.isZweipol()) {
                    SUe = circuit.getZp().getName();
                    circuit.getZp().setName("e");
                    if (circuit.getQuelle() != null)
                        circuit.getZp().setName(circuit.getQuelle().getName());
                }
                if (circuit.getZ().size() > 1) {
                    Zweipol zz1 = circuit.getZ(circuit.getZ().size() - 2);
                    if (zz1.getType() == Zweipol.ZPType.LL) {
                        SUa = zz1.getName();
                        zz1.setName("a");
                    }
                }
                // The reduced form replaces the circuit's two-pole, so later calls of this method
                // and of getZp work on the reduced form.
                circuit.setZp(circuit.getZp().reduceDraht().reduceSerPar());
                Complex U;
                double I = 0;
                if (vars.getErgebnis("U" + circuit.getZp().getName()) != null) {
                    CalcErgebnis Ucalc = vars.getErgebnis("U" + circuit.getZp().getName());
                    Ucalc = Ucalc.optimize(vars, new CalcParams(ZielEinheit.OPTMODE.FULL));
                    U = Ucalc.toComplex();
                } else U = new Complex(1);
                // Unlike setWerteCircuit, the source value here comes only from the component
                // value, not from its variable.
                if (circuit.getQuelle() != null) {
                    Zweipol Q = circuit.getQuelle();
                    if (Q instanceof ZPParser.ZPU || Q instanceof ZPParser.ZPUw) {
                        U = new Complex(Q.getBTwert());
                    }
                    if (Q instanceof ZPParser.ZPUR || Q instanceof ZPParser.ZPUwR) {
                        U = new Complex(-Q.getBTwert());
                    }
                    if (Q instanceof ZPParser.ZPI) {
                        I = Q.getBTwert();
                    }
                    if (Q instanceof ZPParser.ZPIR) {
                        I = -Q.getBTwert();
                    }
                }
                double f;
                if (vars.getErgebnis("f") != null) {
                    f = vars.getErgebnis("f").toDouble();
                } else f = 50;
                circuit.getZp().calcZ(f);
                circuit.getZp().setU(U);
                if (I != 0) circuit.getZp().setI(I);
                // The requested name is looked up in the computed circuit; an unknown name raises
                // the same exception as a bad argument.
                Zweipol Zx = circuit.getZweipol(btName);
                if (Zx == null) {
                    throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
                } else {
                    CalcErgebnis ret = null;
                    switch (mode) {
                        case "U":
                            ret = new CalcComplexEinheit(Zx.getU(), Einheit.parseEinheit("V"));
                            break;
                        case "I":
                            ret = new CalcComplexEinheit(Zx.getI(), Einheit.parseEinheit("A"));
                            break;
                    }
                    if (ret != null) return ret;
                }
            }
        }


        // Reached when there is not exactly one string argument.
        throw new RuntimeException("Plugin WSR : Schaltung kann nicht berechnet werden!");
    }

    /**
     * States for the mode field; UNKNOWN is the reset value that paint shows as an error.
     */
    private enum PRINTMODE {UNKNOWN, SCHALTUNG, BODE, ZEIGERDIAGRAMM, ORTSKURVE}

}
