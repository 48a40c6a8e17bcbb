/*
 * Draws an analog multimeter as an interactive question element. So far, only the UNIGOR device
 * has geometry, range tables and event handling. A solution is the triple mode, range index mbs
 * and needle position Z, stored as "mode;mbs;Z;". getMB turns mode and mbs into a range
 * descriptor, getAnzeige converts Z into a measured value, and setAnzeige converts a value back
 * into Z. autoset picks the mode and range for a given value before setAnzeige places the needle.
 * LEpaint and LEevent draw and change this shared state, score rebuilds it from an answer before
 * grading, and parserPlugin reuses the same range selection to report an internal resistance.
 */
package plugins.multimeter;

import daten.database.Answer;
import daten.database.Question;
import daten.database.Score;
import daten.database.SubQuestion;
import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.PrintPrecision;
import daten.math.einheiten.RechenEinheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;
import daten.moodle.ScoreInfo;
import daten.plugins.PluginEvent;
import daten.plugins.QuestionPluginLE;
import daten.tools.Conf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.pow;
import static daten.math.einheiten.ZielEinheit.OPTMODE.NUMERIC;
import static daten.math.calculate.params.CalcParams.CALCMODE.MAXIMA;
import static plugins.multimeter.MultiMeter.MBMODE.OFF;
import static plugins.multimeter.MultiMeter.MBMODE.LINEAR;
import static plugins.multimeter.MultiMeter.MBMODE.INVERS;
import static plugins.multimeter.MultiMeter.MBMODE.OHMSCH;
import static plugins.multimeter.MultiMeter.MODE.PLUS;
import static plugins.multimeter.MultiMeter.MODE.MINUS;
import static plugins.multimeter.MultiMeter.MODE.WECHSEL;

public class MultiMeter extends QuestionPluginLE
{
    // Klassenvariablen
    public static final Hashtable<String,Image> images=new Hashtable<String,Image>();
    /**
     * Range labels for DC plus mode, indexed by mbs. Each of these tables has 36 entries, matching
     * Manz for UNIGOR, because mbs indexes them directly. Index 2 to 14 hold voltages, 22 to 35
     * hold currents, and "1" marks positions without a range.
     */
    private static String[] UPmbx=      {"1","1","1kV","316V","100V","31.6V","10V","3.16V","1V","316mV","100mV","31.6mV","10mV","3.16mV","1mV",       "1","1","1","1","1","1","1",     "1uA","3.16uA","10uA","31.6uA","100uA","316uA","1mA","3.16mA","10mA","31.6mA","0.1A","0.316A","1A","3.16A"};
    /**
     * Scale law for each plus-mode position; OFF makes getAnzeige return null and setAnzeige put
     * the needle at 0.
     */
    private static MBMODE[] UPmbmx=      {OFF,OFF,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,      OFF,OFF,OFF,OFF,OFF,OFF,OFF,  LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR};
    /**
     * Needle value that counts as full scale for each position; 0.99 appears on positions 15 to 21
     * except 18.
     */
    private static double[] UPZmaxx=     {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,       0.99,0.99,0.99,1,0.99,0.99,0.99,  1,1,1,1,1,1,1,1,1,1,1,1,1,1};
    /**
     * Minus-mode labels carry a negative sign, so a negative measured value divided by the range
     * gives a positive deflection. Positions 15 to 17 and 19 to 21 are resistance ranges here.
     */
    private static String[] UMmbx=      {"1","1","-1kV","-316V","-100V","-31.6V","-10V","-3.16V","-1V","-316mV","-100mV","-31.6mV","-10mV","-3.16mV","-1mV","1000kOhm","100kOhm","10kOhm","1",  "1000Ohm","100Ohm","10Ohm",       "-1uA","-3.16uA","-10uA","-31.6uA","-100uA","-316uA","-1mA","-3.16mA","-10mA","-31.6mA","-0.1A","-0.316A","-1A","-3.16A"};
    /**
     * OHMSCH on the resistance positions means the value grows as Z/(Zmax-Z), so the range label
     * is the value at half of Zmax.
     */
    private static MBMODE[] UMmbmx=      {OFF,OFF,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,          OHMSCH,OHMSCH,OHMSCH,OFF,  OHMSCH,OHMSCH,OHMSCH,     LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR};
    private static double[] UMZmaxx=     {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,       0.99,0.99,0.99,1,0.99,0.99,0.99,  1,1,1,1,1,1,1,1,1,1,1,1,1,1};
    /**
     * Alternating-mode labels reuse the voltage and current positions and put capacitance ranges
     * on 15 to 17 and 19 to 21.
     */
    private static String[] UWmbx=      {"1","1","1kV","316V","100V","31.6V","10V","3.16V","1V","316mV","100mV","31.6mV","10mV","3.16mV","1mV",       "1nF","10nF","100nF","1",  "1uF","10uF","100uF",  "1uA","3.16uA","10uA","31.6uA","100uA","316uA","1mA","3.16mA","10mA","31.6mA","0.1A","0.316A","1A","3.16A"};
    /**
     * INVERS on the capacitance positions: a larger capacitance gives a smaller deflection (see
     * getAnzeige).
     */
    private static MBMODE[] UWmbmx=      {OFF,OFF,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,          INVERS,INVERS,INVERS,OFF,  INVERS,INVERS,INVERS,     LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR,LINEAR};
    private static double[] UWZmaxx=     {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,       0.99,0.99,0.99,1,0.99,0.99,0.99,  1,1,1,1,1,1,1,1,1,1,1,1,1,1};
    // Definitionen
    public static enum MG{UNIGOR,NORMAMETER,CA5001,CA5011,EPM8705,ESCORT97,GANZUNIV1,LM1010,MX0090,PX120,STA100,STcosf,STHz,STV,STV2,STV500,WATTMETER,WM01}
    /**
     * Selected input socket: DC plus, DC minus, or alternating (WECHSEL). It picks which of the
     * three table sets getMB reads.
     */
    public static enum MODE{PLUS,MINUS,WECHSEL}
    /**
     * INPUT and INPUTAC let the user move the needle. VIEW and VIEWAC show the expected answer
     * instead, and score then grades only the needle position.
     */
    public static enum INPUTMODE{INPUT,VIEW,INPUTAC,VIEWAC}
    /**
     * How a range converts between needle position and value; see getAnzeige and setAnzeige for
     * the formulas.
     */
    public static enum MBMODE{OFF,LINEAR,INVERS,OHMSCH}
    /**
     * Immutable result of getMB: scale law, full-scale value parsed from the label, and full-scale
     * needle position.
     */
    public static class MessBereich
    {
        public final MBMODE mbMode;
        public final CalcErgebnis MB;
        public final double Zmax;

        public MessBereich(final MBMODE mbMode,final CalcErgebnis MB,final double Zmax)
        {
            this.mbMode=mbMode;this.MB=MB;this.Zmax=Zmax;
        }
    }
    // Instanzvariablen
    int x,y;                                                                // Mouse x/y relativ zur Grafik
    /**
     * Stays empty until parseLEParams copies the sub-question's plugin parameters; the
     * constructor's parameter of the same name only goes to the superclass.
     */
    String params="";                                                       // Parameter zum Initialisieren
    private MG messgeraet;                                                  // Messgerätetyp (Unigor, StudentTec, ...)
    private MODE mode=PLUS;                                                 // Modus Strom/Spannung
    /**
     * Range switch position, 0 to Manz-1, used as the index into the range tables.
     */
    private int mbs=0;                                                      // Messbereich, 1.Index
    /**
     * Needle deflection in scale units: 0 points at the zero mark (Z0x,Z0y), 1 at the end mark
     * (ZMaxx,ZMaxy).
     */
    private double Z=0;                                                     // Zeigerwert
    private CalcErgebnis viewWert;                                          // Wert, der bei View angezeigt werden soll
    // Geometrie
    private int MSx,MSy,MSr,Manz=1;                                         // Messbereichschalter
    /**
     * Needle pivot, drawn needle from radius Zlmin to Zl, and the scale's zero and end marks that
     * define Zarg0 and ZargMax.
     */
    private int ZMx,ZMy,Zl,Zlmin,Z0x,Z0y,ZMaxx,ZMaxy;                       // Zeiger für Z und Parameter
    /**
     * Angles of the zero and end marks seen from the pivot, measured from straight up. Paint and
     * click handling map Z linearly between them.
     */
    private double Zarg0,ZargMax;                                           // Z-Winkel zur Skalierung [0,1]->Winkel
    // Daten
    private boolean debug=false;                                            // Debug-Ausgaben
    /**
     * Variable name taken from constructor parameters; its first letter picks the dataset in
     * generateDatasets.
     */
    private String var="";                                                  // Variablenname
    private boolean skala=true;                                             // Wird Skala angezeigt
    /**
     * Value of a question variable named by "var=" in the draw parameters. paint autosets the
     * meter to it.
     */
    private CalcErgebnis anzeigeWert=null;                                  // Anzeigewert wenn aus der Angabe ein Variablenwert eingetragen wird (für muster)
    // Params
    boolean ac=false;                                                       // Wechselgröße anzeigen
    INPUTMODE inputmode=INPUTMODE.INPUT;                                    // Input mode
    boolean backside=false;                                                 // Rückseite
    // ***********
    // Konstruktor
    // ***********
    public MultiMeter(final String name,final String params)
    {
        // Then the device defaults to UNIGOR and parameters are read, so a device name in params
        // replaces the default; if several match, the last one wins.
        super(name,params);
        messgeraet=MG.UNIGOR;
        // The 1000 x 1000 size matches the coordinate space used by LEevent and the hit boxes
        // below.
        LEwidth=1000;LEheight=1000;
        width=1000;height=1000;
        for (String p:params.split("[;,]"))
        {
            p=p.trim();
            if (p.length()>0)
            {
                if (p.equalsIgnoreCase("debug")) debug=true;
                // A token starting with R, I, U or C followed by letters or digits becomes the
                // variable name, so it can pick the dataset unit.
                if (p.matches("^[RIUC][a-zA-Z0-9]*")) this.var=p;
                for (MG m:MG.values()) if (p.equalsIgnoreCase(m.toString())) messgeraet=m;
            }
        }
        // Only UNIGOR receives knob and needle geometry; other devices keep zero coordinates.
        switch (messgeraet)
        {
        case UNIGOR:
            MSx=332;MSy=710;MSr=130;Manz=36;
            ZMx=340;ZMy=467;Zl=430;Zlmin=100;Z0x=78;Z0y=131;ZMaxx=590;ZMaxy=126;
        break;
        default:
        break;
        }
        // For UNIGOR: dx=262, dy=336, so atan(0.78) gives about 0.662 and Zarg0 about -0.662 rad.
        // The end mark gives about 0.633 rad, so the scale spans about 1.295 rad.
        Zarg0=-atan((double)(ZMx-Z0x)/(ZMy-Z0y));
        ZargMax=atan((double)(ZMaxx-ZMx)/(ZMy-ZMaxy));
    }
    // ***************
    // getImage
    // ***************
    static public Image getImage(final String name) {
        // Cache first; a miss loads the file from the plugin's image resource folder through
        // ImageIO and caches it only if decoding returned an image.
        if (images.containsKey(name)) return images.get(name); else
        {
            try (InputStream in=Conf.getResourceAsStream("plugins/multimeter/image/"+name)) {
                Image img=ImageIO.read(in);
                if (img==null) return null;
                images.put(name,img);
                return img;
            } catch (IOException e) {return null;}
        }
    }
    // ***************
    // drawImage
    // ***************
    public void drawImage(final Graphics2D g,final String name)
    {
        // Paints the image unscaled at the origin of the element's coordinate space.
        Image img=getImage(name);
        if (name!=null) g.drawImage(img,0,0,null);
    }
    // ***********
    // paint
    // ***********
    @Override
    public void LEpaint(final Graphics2D g)
    {
        // The back view consists only of the "<device>back.jpg" image; no needle or switch is
        // drawn over it.
        if (backside) {drawImage(g,messgeraet.toString()+"back.jpg");return;}
        // Debug overlay on the right shows pointer position, range index, mode, current range and
        // the value the needle reads.
        if (debug)
        {
            g.setColor(Color.black);
            g.drawString(x+","+y,800,100); // mitdebug
            g.drawString("mbs="+mbs,800,120); // mitdebug
            g.drawString("mode="+mode,800,140); // mitdebug
            MessBereich mb=getMB();
            g.drawString("MB: "+mb.mbMode+" "+mb.MB,800,160); // mitdebug
            if (getAnzeige()!=null) g.drawString("wert="+getAnzeige().toString(new PrintPrecision()),800,180); // mitdebug
        }
        drawImage(g,messgeraet.toString()+".jpg");

        switch(messgeraet)
        {
        case UNIGOR:
            // Black bar under the mode buttons. The white triangle's x of 300, 332 or 364 lies in
            // the click zones LEevent uses for PLUS, MINUS and WECHSEL.
            g.setColor(Color.black);g.fillRect(231,947,204,46);
            g.setColor(Color.white);
            {int h=300;
            switch(mode)
            {
            case PLUS         : h=300; break;
            case MINUS        : h=332; break;
            case WECHSEL      : h=364; break;
            }
            g.fillPolygon(new int[]{h-10,h,h+10},new int[]{993,947,993},3);}
            g.setColor(new Color(100,130,150));g.fillOval(MSx-MSr,MSy-MSr,2*MSr,2*MSr); // MessB-Schalter

            g.setColor(Color.black);
            {g.translate(MSx,MSy);
             // Each switch step turns the knob by 2π/Manz, 10° for 36 positions. Rotating by -f
             // turns counterclockwise on screen, so mbs=9 points the white mark to the left.
             double f=2*PI*mbs/Manz;
             g.rotate(-f);g.fillRect(-8,-MSr,16,2*MSr);g.setColor(Color.white);g.fillRect(-1,-MSr,2,40);
             // Rotation and translation are undone in reverse order so later drawing uses the
             // original coordinates.
             g.rotate(f);g.translate(-MSx,-MSy);}
            // This clamp writes back into Z, so an extreme value set by a click or a solution
            // string is stored clamped.
            if (Z>1.1) Z=1.1; if (Z<-0.1) Z=-0.1;
            if (skala)
            {g.translate(ZMx,ZMy);
             // The needle polygon points down from the pivot, so π turns it up. Zarg0 plus the
             // scaled span then swings it from the zero mark at Z=0 to the end mark at Z=1, for
             // example straight up at Z≈0.51.
             double f=PI+Zarg0+(ZargMax-Zarg0)*Z;
             g.rotate(f);g.setColor(Color.red);g.fillPolygon(new int[]{-3,-1,1,3},new int[]{Zlmin,Zl,Zl,Zlmin},4);
             g.rotate(-f);g.translate(-ZMx,-ZMy);}
         break;
         default: break;
        }
    }
    // *****
    // in
    // *****
    public boolean in(int x1,int y1,int x2,int y2)
    {
        // Corners may be given in any order; they are sorted first, and the test includes the
        // edges.
        if (x1>x2) {int h=x2; x2=x1; x1=h;}
        if (y1>y2) {int h=y2; y2=y1; y1=h;}
        if (x>=x1 && x<=x2 && y>=y1 && y<=y2) return true;
        return false;
    }
    // ********
    // inKreis
    // ********
    public boolean inKreis(int Mx, int My,int r)
    {
        // Compares squared distances, so no square root is needed; points on the circle count as
        // inside.
        if ((Mx-x)*(Mx-x)+(My-y)*(My-y)<=r*r) return true;
        return false;
    }
    // ********
    // EventBearbeitung
    // ********
    @Override
    public void LEevent(final PluginEvent e)
    {
        // Event coordinates arrive as fractions of the element and are scaled to the 1000-pixel
        // image space used by every hit test below.
        x=(int) (e.getX()*getLEwidth());y=(int) (e.getY()*getLEheight());
        switch(messgeraet)
        {
        case UNIGOR:
            if (e.getType()==PluginEvent.TYP.MOUSELEFT)
            {
                // Left clicks on the three button zones under the dial set the socket mode.
                if (in(290,905,310,1000)) mode=PLUS;
                if (in(322,905,342,1000)) mode=MINUS;
                if (in(354,905,374,1000)) mode=WECHSEL;
            }
            // The inner quarter of the knob steps the range: left click one position forward,
            // right click one back. Adding Manz before subtracting keeps the modulo non-negative,
            // so 0 wraps to 35.
            if (inKreis(MSx,MSy,MSr/4))
            {
                if (e.getType()==PluginEvent.TYP.MOUSELEFT) mbs=(mbs+1)%Manz;
                else
                if (e.getType()==PluginEvent.TYP.MOUSERIGHT) mbs=(mbs+Manz-1)%Manz;
            } else
            if (inKreis(MSx,MSy,MSr+50)) mbs=(int)(((-atan2(y-MSy, x-MSx)+3*PI/2)/(2*PI)*Manz)+0.5)%Manz;
            if (inputmode==INPUTMODE.INPUT || inputmode==INPUTMODE.INPUTAC)
            if (in(14,4,660,350))
            {
                // Inverse of the paint mapping: the pointer's angle from the pivot becomes Z. A
                // pointer straight above the pivot gives phi=0 and Z=0.662/1.295≈0.51.
                double phi=-atan((double)(ZMx-x)/(ZMy-y));
                Z=(phi-Zarg0)/(ZargMax-Zarg0);
	    }
            // View mode shows the expected answer. A complex value switches to VIEWAC, so the next
            // block handles it in this same event. Otherwise the needle is set from the value and
            // dropped to 0 in alternating mode unless the value is a capacitance.
            if (inputmode==INPUTMODE.VIEW) {skala=true;
                if (viewWert instanceof CalcComplexEinheit) inputmode=INPUTMODE.VIEWAC;
                else {setAnzeige(viewWert);if (mode==MODE.WECHSEL && viewWert!=null && !viewWert.equalsEinheitDimension("F")) Z=0;}
            }
            // In AC view the needle reads the value's magnitude only in alternating mode; DC plus
            // and minus show 0.
            if (inputmode==INPUTMODE.VIEWAC) {skala=true;setAnzeige(viewWert);if (mode==PLUS || mode==MINUS) Z=0;
            }
            break;
        default:
            break;
        }
        // Clicks right of x=700 recompute Z from the current reading. On an OFF position
        // getAnzeige gives null, so setAnzeige leaves the needle at 0.
        if (x>700) setAnzeige(getAnzeige());
    }
    // ********
    // setLoesung
    // ********
    @Override
    public void LEsetLoesung(final String loesung)
    {
        // Expects the "mode;mbs;Z;" format from LEgetLoesung. An unknown mode text falls back to
        // PLUS.
        String[] ls=loesung.split(";");
        if (ls[0].equals(MODE.MINUS.toString())) mode=MINUS;else
        if (ls[0].equals(MODE.WECHSEL.toString())) mode=WECHSEL;else
        mode=PLUS;
        // A missing or non-numeric field (including too few fields) resets that part to 0 instead
        // of failing.
        try {mbs=Integer.parseInt(ls[1]);}
        catch(Exception e) {mbs=0;}
        try {Z=Double.parseDouble(ls[2]);}
        catch(Exception e) {Z=0;}
    }
    // ********
    // getLoesung
    // ********
    @Override
    public String LEgetLoesung()
    {
        // Z is written with Double.toString, which Double.parseDouble reads back to the same
        // value.
        String ret=mode+";"+mbs+";"+Z+";";
        return ret;
    }
    // ********
    // paint
    // ********
    @Override
    public void paint(final Graphics2D g)
    {
        // Snapshots the solution and input mode before drawing, because autoset and LEpaint's
        // clamp change mode, mbs and Z. Restoring afterwards keeps a preview from altering the
        // user's state.
        String s=LEgetLoesung();
        INPUTMODE ims=inputmode;
        // With a "var=" value, the picture shows that value on its automatically chosen range.
        if (anzeigeWert!=null) setAnzeigeAutoset(anzeigeWert);
        if (!this.skala) Z=-1;
        // Drawing always happens in plain input mode; the saved input mode comes back right after.
        inputmode=INPUTMODE.INPUT;
        LEpaint(g);
        inputmode=ims;
        LEsetLoesung(s);
    }

    // ********
    // autoset
    // ********
    public int autoset(final CalcErgebnis wert)
    {
        // Picks mode and range for a value and returns 0. It returns 1 for an unsupported unit,
        // for another device or on any exception, with mbs then left at 0.
        mbs=0;
        try
        {
            double w=wert.toDouble();
            switch (messgeraet)
            {
            case UNIGOR:
                if (wert.equalsEinheitDimension("Ohm"))
                {
                   mode=MODE.MINUS;
                   // Thresholds are four times each range label. For example, 1500 Ohm is not
                   // below 400 but is below 4000, so mbs=19, the 1000Ohm position. Position 18 is
                   // skipped because it has no range.
                   if (w<40) {mbs=21;return 0;}
                   if (w<400) {mbs=20;return 0;}
                   if (w<4000) {mbs=19;return 0;}
                   if (w<40000) {mbs=17;return 0;}
                   if (w<400000) {mbs=16;return 0;}
                       mbs=15;return 0;
                }
                if (wert.equalsEinheitDimension("F"))
                {
                   mode=MODE.WECHSEL;
                   // Capacitance always uses alternating mode. For example, 2.5e-8 F gives mbs=16,
                   // the 10nF position.
                   if (w<4e-9) {mbs=15;return 0;}
                   if (w<4e-8) {mbs=16;return 0;}
                   if (w<4e-7) {mbs=17;return 0;}
                   if (w<4e-6) {mbs=19;return 0;}
                   if (w<4e-5) {mbs=20;return 0;}
                       mbs=21;return 0;
                }
                if (wert.equalsEinheitDimension("V"))
                {
                    // Alternating voltages use the magnitude. A negative DC value selects the
                    // minus socket and its absolute value picks the range.
                    if (ac || wert instanceof CalcComplexEinheit) {mode=MODE.WECHSEL;w=wert.toComplex().getAbs();}
                    else if (w<0) {mode=MODE.MINUS; w=-w;} else mode=MODE.PLUS;
                    // Thresholds sit just above each label (3.17 vs 3.16), choosing the smallest
                    // range that covers the value: 5 V is not below 3.17 but below 10, so mbs=6,
                    // the 10V position. Values of 317 V or more all land on the 1kV range.
                    if (w<0.001) {mbs=14;return 0;}
                    if (w<0.00317) {mbs=13;return 0;}
                    if (w<0.01) {mbs=12;return 0;}
                    if (w<0.0317) {mbs=11;return 0;}
                    if (w<0.1) {mbs=10;return 0;}
                    if (w<0.317) {mbs=9;return 0;}
                    if (w<1.0) {mbs=8;return 0;}
                    if (w<3.17) {mbs=7;return 0;}
                    if (w<10) {mbs=6;return 0;}
                    if (w<31.7) {mbs=5;return 0;}
                    if (w<100) {mbs=4;return 0;}
                    if (w<317) {mbs=3;return 0;}
                        mbs=2;return 0;
                }
                if (wert.equalsEinheitDimension("A"))
                {
                    if (ac || wert instanceof CalcComplexEinheit) {mode=MODE.WECHSEL;w=wert.toComplex().getAbs();}
                    else if (w<0) {mode=MODE.MINUS; w=-w;} else mode=MODE.PLUS;
                    // Same scheme for current: 2 mA passes 1e-3 and stops below 3.17e-3 at mbs=29,
                    // the 3.16mA position.
                    if (w<1e-6) {mbs=22;return 0;}
                    if (w<3.17e-6) {mbs=23;return 0;}
                    if (w<1e-5) {mbs=24;return 0;}
                    if (w<3.17e-5) {mbs=25;return 0;}
                    if (w<1e-4) {mbs=26;return 0;}
                    if (w<3.17e-4) {mbs=27;return 0;}
                    if (w<1e-3) {mbs=28;return 0;}
                    if (w<3.17e-3) {mbs=29;return 0;}
                    if (w<1e-2) {mbs=30;return 0;}
                    if (w<3.17e-2) {mbs=31;return 0;}
                    if (w<1e-1) {mbs=32;return 0;}
                    if (w<3.17e-1) {mbs=33;return 0;}
                    if (w<1e0) {mbs=34;return 0;}
                        mbs=35;return 0;
                }
            break;
            default:
            break;
            }
        }
        catch(Exception e){return 1;}
        return 1;
    }


    // ********
    // LE parseDrawParms
    // ********
    @Override
    public void parseDrawParams(final String params,final Question q)
    {
        // Draw flags are reset on every call, so settings from an earlier tag do not carry over to
        // the next picture.
        this.backside=false;
        this.skala=true;
        this.anzeigeWert=null;
        // This local name only serves the variable lookup below; the field var keeps its
        // constructor value.
        String var="";
        this.ac=false;
        for (String p:params.split("[;,]"))
        {
            p=p.trim();
            if (p.length()>0)
            {
                if (p.equalsIgnoreCase("off")) skala=false;
                // "var=" is matched in any letter case and the rest of the token names the
                // variable; an empty name is ignored.
                if (p.matches("[vV][aA][rR]=.*")) {String v=p.substring(4);if (v.length()>0) var=v;}
                if (p.equals("~") || p.equalsIgnoreCase("ac")) ac=true;
                Matcher m;
                // "w" plus digits sets the picture width in percent, clamped to 1 to 100.
                if ((m=Pattern.compile("^[wW](\\d+)\\s*$").matcher(p)).find())
                {
                    ImageWidthProzent=Integer.parseInt(m.group(1));
                    if (ImageWidthProzent<1) ImageWidthProzent=1;
                    if (ImageWidthProzent>100) ImageWidthProzent=100;
                }
                if (p.equalsIgnoreCase("back")) backside=true;
            }
        }
        if (var.length()>0) anzeigeWert=q.getMVars().getErgebnis(var);
        this.height=1000;this.width=1000;
        if (backside)
        switch (messgeraet)
        {
        // The back image is cropped to 670 x 803, or 942 x 803 with debug on; the front keeps 1000
        // x 1000.
        case UNIGOR:if (!debug) this.width=670; else width=942;this.height=803;break;
        default: break;
        }
    }
    // ********
    // LE parseLEParams
    // ********
    @Override
    public void parseLEParams(final SubQuestion sq,final VarHash vars)
    {
        params=sq.getPluginParams();
        // Starts from INPUT each call. The tokens combine in any order: "view" plus "ac" gives
        // VIEWAC, and a later "in" returns to INPUTAC while keeping the AC part.
        inputmode=INPUTMODE.INPUT;
        for (String p:params.split("[;,]"))
        {
            p=p.trim();
            if (p.length()>0)
            {
                if (p.equalsIgnoreCase("in")) {
                switch (inputmode)
                {
                case VIEW: inputmode=INPUTMODE.INPUT; break;
                case INPUT: inputmode=INPUTMODE.INPUT; break;
                case VIEWAC: inputmode=INPUTMODE.INPUTAC; break;
                case INPUTAC: inputmode=INPUTMODE.INPUTAC; break;
                default: break;
                }}
                if (p.equalsIgnoreCase("view")) {
                switch (inputmode)
                {
                case VIEW: inputmode=INPUTMODE.VIEW; break;
                case INPUT: inputmode=INPUTMODE.VIEW; break;
                case VIEWAC: inputmode=INPUTMODE.VIEWAC; break;
                case INPUTAC: inputmode=INPUTMODE.VIEWAC; break;
                default: break;
                }}
                if (p.equalsIgnoreCase("ac") || p.equalsIgnoreCase("~")) {
                switch (inputmode)
                {
                case VIEW: inputmode=INPUTMODE.VIEWAC; break;
                case INPUT: inputmode=INPUTMODE.INPUTAC; break;
                case VIEWAC: inputmode=INPUTMODE.VIEWAC; break;
                case INPUTAC: inputmode=INPUTMODE.INPUTAC; break;
                default: break;
                }}
            }
        }
        // View modes load the first answer's result. If that fails, viewWert stays null, and the
        // needle then rests at 0 because setAnzeige rejects null.
        if (inputmode==INPUTMODE.VIEW || inputmode==INPUTMODE.VIEWAC)
        {
            viewWert=null;
            try {viewWert=sq.getFirstAnswer().getErg();} catch (Exception e){};
        }
    }
    // ********
    // getHTML
    // ********
    @Override
    public String getHTML(final String params,final Question q)
    {
        return "";
    }
    // ********
    // getMaxima
    // ********
    @Override
    public String getMaxima(final String params,final Question q)
    {
        return "";
    }
    // ********
    // getAngabe
    // ********
    @Override
    public String getAngabe(final String params)
    {
        return "";
    }
    // ********
    // generateDatasets
    // ********
    @Override
    public void generateDatasets(final Question q)
    {
        // The first letter of the constructor variable chooses the value range and unit of the
        // generated dataset. An empty name adds no dataset.
        if (var.startsWith("U")) q.addDataset(var,"0.5m-1000","V");
        if (var.startsWith("I")) q.addDataset(var,"0.5u-3","A");
        if (var.startsWith("R")) q.addDataset(var,"4-4M","Ohm");
        if (var.startsWith("C")) q.addDataset(var,"0.4n-400u","F");
    }
    // ********
    // getVars
    // ********
    @Override
    public Vector<String> getVars()
    {
        Vector<String> ret=new Vector<String>();
        return ret;
    }
    // ********
    // getImageTemplates
    // ********
    @Override
    public Vector<String[]> getImageTemplates()
    {
        Vector<String[]> ret=new Vector<String[]>();
        // Every device gets a plain picture template at 30 % width.
        ret.add(new String[]{"Messgerät","[PIG "+getName()+" \"w30\"/]","Graphik"});
        switch(messgeraet)
        {
        case UNIGOR:
            // With a constructor variable, the display templates reference it; otherwise they use
            // U.
            if (var.length()>0) {
            ret.add(new String[]{"MG mit Anzeige","[PIG "+getName()+" \"var="+var+",w30\"/]","Messgeräte mit Anzeigewert"});
            ret.add(new String[]{"MG mit WS","[PIG "+getName()+" \"var="+var+",AC,w30\"/]","Messgerät Wechselspannung"});
            } else
            {
            ret.add(new String[]{"MG mit Anzeige","[PIG "+getName()+" \"var=U,w30\"/]","Messgeräte mit Anzeige von U"});
            ret.add(new String[]{"MG mit WS","[PIG "+getName()+" \"var=U,AC,w30\"/]","Messgerät Wechselspannung"});
            }
        default: break;
        }
        switch(messgeraet)
        {
        // A back-view template is offered for these three device types.
        case UNIGOR: case NORMAMETER: case GANZUNIV1:
            ret.add(new String[]{"Rückseite","[PIG "+getName()+" \"back,w30\"/]","Messgeräte Rückseite"});
            break;
        default: break;
        }
        return ret;
    }
    // ********
    // getAnzeigeWert
    // ********
    public CalcErgebnis getAnzeige()
    {
        // Converts Z to a value on the current range. LINEAR: a 10V range with Z=0.5 reads 5 V.
        // OHMSCH: a 1000Ohm range with Z=0.495 and Zmax=0.99 reads 1000 Ohm.
        CalcErgebnis ret=null;
        CalcParams cp=(new CalcParams(NUMERIC,MAXIMA)).setSymbolicMode(false);
        MessBereich mb=getMB();
        switch(mb.mbMode)
        {
        case LINEAR: ret=mb.MB.mul(cp,new CalcDouble(Z/mb.Zmax)); return ret;
        // INVERS uses ((Zmax-Z)/Z)^0.78 from Z=0.2 upward and 0.7*((Zmax-Z)/Z)^1.02 below it. For
        // example, a 1nF range with Z=0.5 and Zmax=0.99 gives about 0.984 nF.
        case INVERS: ret=mb.MB.mul(cp,new CalcDouble(pow((mb.Zmax-Z)/Z,Z<0.2?1.02:0.78)*(Z<0.2?0.7:1))); return ret;
        case OHMSCH: ret=mb.MB.mul(cp,new CalcDouble(Z/(mb.Zmax-Z))); return ret;
        case OFF:    return null;
        default: return null;
        }
    }
    // ********
    // setzeAnzeigeWert
    // ********
    public int setAnzeige(final CalcErgebnis wert)
    {
        // Z is reset first so every failure leaves the needle at 0. Returns 0 on success, 1 when
        // the value's dimension differs from the range and 3 for null or an exception.
        Z=0;
        if (wert==null) return 3;
        try
        {
            MessBereich mb=getMB();
            if (!wert.getRechenEinheit().getDimension().equals(mb.MB.getRechenEinheit().getDimension())) return 1;
            double MB=mb.MB.toDouble(),
                   w=wert.toDouble();
            // In alternating mode the magnitude of the complex value is used.
            if (mode==MODE.WECHSEL) w=wert.toComplex().getAbs();

            switch(mb.mbMode)
            {
            case OFF   : Z=0; break;
            case LINEAR: Z=w/MB*mb.Zmax; break;
            case INVERS:
                        {
                            // Inverse of the INVERS law. The 1/0.78 root is kept while it stays at
                            // most 4, which matches Z of about Zmax/5, the 0.2 switch point in
                            // getAnzeige. Beyond that the 0.7 and 1.02 branch is inverted instead.
                            w=w/MB; double w1=Math.pow(w,1/0.78);w=w1<=4?w1:Math.pow(w/0.7,1/1.02);
                            Z=1/(1+w)*mb.Zmax; break;
                        }
            // Inverse of OHMSCH: a value equal to the range label puts the needle at Zmax/2.
            case OHMSCH: Z=w/(MB+w)*mb.Zmax; break;
            default:
            break;
             }
        } catch (Exception e) {return 3;}
        return 0;
    }
    // ********
    // autoSetAnzeigeWert
    // ********
    public int setAnzeigeAutoset(final CalcErgebnis wert)
    {
        // Autoset first so setAnzeige works on the chosen range. An autoset failure is passed on
        // and the needle is not moved.
        int ret=0;
        ret=autoset(wert);
        if (ret!=0) return ret;
        ret=setAnzeige(wert);
        return ret;
    }
    // ********
    // getMessbereich
    // ********
    public MessBereich getMB()
    {
        // A new descriptor is built on each call by parsing the label for the current mode and
        // position; other devices get null.
        CalcParams cp=(new CalcParams(NUMERIC,MAXIMA)).setSymbolicMode(false);
        switch(messgeraet)
        {
        case UNIGOR:
            switch(mode)
            {
            case PLUS  : return new MessBereich(UPmbmx[mbs],CalcErgebnis.parse(UPmbx[mbs],cp),UPZmaxx[mbs]);
            case MINUS : return new MessBereich(UMmbmx[mbs],CalcErgebnis.parse(UMmbx[mbs],cp),UMZmaxx[mbs]);
            case WECHSEL:return new MessBereich(UWmbmx[mbs],CalcErgebnis.parse(UWmbx[mbs],cp),UWZmaxx[mbs]);
            default: return null;
            }
        default:
        break;
        }
        return null;
    }
    // ********
    // score
    // ********
    @Override
    public ScoreInfo score(final String antwort,final CalcToleranz toleranz,final Answer answer,final double grade)
    {
        // Rebuilds mode, range and needle from the answer string, so getAnzeige reads the user's
        // setting.
        LEsetLoesung(antwort);
        try
        {
            CalcErgebnis e=getAnzeige();
            CalcErgebnis ans=null;
            try {ans=answer.getErg();} catch(Exception ex) {ans=null;}
            // A missing expected result is reported as an error in the question with 0 points.
            if (ans==null) return new ScoreInfo(e,new ZielEinheit(),0,grade,Score.ANGABEFEHLER_EH);
            // In view modes only the needle position is graded. Voltage and current need Z between
            // 0.2 and 1.05, and resistance and capacitance need Z between 0.1 and 0.9.
            if (inputmode==INPUTMODE.VIEW || inputmode==INPUTMODE.VIEWAC)
            {
                if (ans.equalsEinheitDimension("V") || ans.equalsEinheitDimension("A"))
                {if (Z>0.2 && Z<1.05) return new ScoreInfo(e,new ZielEinheit(),grade,grade,Score.OK);} else
                if (ans.equalsEinheitDimension("Ohm") || ans.equalsEinheitDimension("F"))
                {if (Z>0.1 && Z<0.9) return new ScoreInfo(e,new ZielEinheit(),grade,grade,Score.OK);}
            } else
            {
                // In input modes the reading must equal the expected result within the tolerance,
                // including the unit.
                if (e.equals(ans,toleranz)==CalcBewertung.EQUAL_WITH_EH.Equal) return new ScoreInfo(e,new ZielEinheit(),grade,grade,Score.OK);
            }
        }catch(Exception e) {}
        // Any other outcome, including an exception, scores 0 and shows the raw answer string.
        return new ScoreInfo(new CalcString(antwort),new ZielEinheit(),0,grade,Score.FALSCH);
    }
    // ********
    // Innenwiderstand
    // ********
    @Override
    public CalcErgebnis parserPlugin(final VarHash vars,final CalcParams cp,final CalcErgebnis... p)
    {
        // Returns an internal resistance for the range autoset would choose for p[0]. This call
        // changes the instance's mode, mbs and Z.
        if (p.length>0)
        {
            CalcErgebnis erg=p[0];
            setAnzeigeAutoset(erg);
            MessBereich mb=getMB();
            switch (messgeraet)
            {
            case UNIGOR:
                // Voltage ranges below 4 V give 1 MOhm per volt of range: the 3.16V range yields
                // 3.16 MOhm. Larger ranges yield 10 MOhm.
                if (erg.equalsEinheitDimension("V"))
                {double m=abs(mb.MB.toDouble()); if (m<4) return new CalcDoubleEinheit(1e6*m,Einheit.parseEinheit("Ohm")); return new CalcDoubleEinheit(1e7,Einheit.parseEinheit("Ohm"));} else
                if (mb.MB.equalsEinheitDimension("A"))
                switch (mbs)
                {
                // Current ranges map to fixed resistances per switch position, decreasing toward
                // larger ranges.
                case 22:
                case 23: return new CalcDoubleEinheit(1,Einheit.parseEinheit("kOhm"));
                case 24: return new CalcDoubleEinheit(300,Einheit.parseEinheit("Ohm"));
                case 25: return new CalcDoubleEinheit(100,Einheit.parseEinheit("Ohm"));
                case 26: return new CalcDoubleEinheit(30,Einheit.parseEinheit("Ohm"));
                case 27: return new CalcDoubleEinheit(10,Einheit.parseEinheit("Ohm"));
                case 28: return new CalcDoubleEinheit(3,Einheit.parseEinheit("Ohm"));
                case 29: return new CalcDoubleEinheit(4d/3,Einheit.parseEinheit("Ohm"));
                case 30: return new CalcDoubleEinheit(0.7,Einheit.parseEinheit("Ohm"));
                case 31: return new CalcDoubleEinheit(0.4,Einheit.parseEinheit("Ohm"));
                case 32: return new CalcDoubleEinheit(0.2,Einheit.parseEinheit("Ohm"));
                case 33: return new CalcDoubleEinheit(1d/6,Einheit.parseEinheit("Ohm"));
                case 34: return new CalcDoubleEinheit(0.15,Einheit.parseEinheit("Ohm"));
                case 35: return new CalcDoubleEinheit(1d/6,Einheit.parseEinheit("Ohm"));
                default: break;
                }
            break;
            default: break;
            }
        }
        // No argument, another device, or a range without an entry gives 0 Ohm.
        return new CalcDoubleEinheit(0,Einheit.parseEinheit("Ohm"));
    }
    // ********
    // parserPluginEinheit
    // ********
    @Override
    public RechenEinheit parserPluginEinheit(final RechenEinheit... p)
    {
        // The unit is Ohm for every argument list, matching the values parserPlugin returns.
        return new RechenEinheitNumeric(Einheit.parseEinheit("Ohm"));
    }
}
