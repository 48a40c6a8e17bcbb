/*
 * Models a four-conductor star connection: three phase elements plus a fourth element in the
 * neutral conductor, all joined at a star point. As in the three-conductor form, setParserElement
 * fills missing elements with defaults and calcS sizes the grid. paintS places the four elements
 * and stores their coordinates in inherited fields for subclasses. The equation and unknown lists
 * gain the neutral branch and the star-point voltage US.
 */
package daten.plugins.drehstrom;

import daten.math.parser.Element;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.Schaltung;
import daten.plugins.zweipol.ZPKS;
import daten.plugins.zweipol.ZPLL;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

public class DSsternN extends DSElement {

    public DSsternN() {

    }

    @Override
    public String toString() {
        // Written as DSN(...), which keeps it apart from the three-conductor DS(...) form.
        final String T_STERN = "DSN";
        final String ret = T_STERN+"("+super.toString()+")";
        return ret;
    }

    @Override
    public String getParserString() {
        return toString();
    }

    @Override
    public void setParserElement(Element e) {
        // Missing slots are filled in order, with ZPLL for the three phases and ZPKS for the
        // fourth, neutral slot; with three parsed elements, only the ZPKS is added.
        super.setParserElement(e);

        // 4-Leiter
        if (Z.size() < 1) Z.add(new ZPLL());
        if (Z.size() < 2) Z.add(new ZPLL());
        if (Z.size() < 3) Z.add(new ZPLL());
        if (Z.size() < 4) Z.add(new ZPKS());
    }

    @Override
    public boolean isVierleiter() {
        return true;
    }

    @Override
    public void calcS(SchaltungsPrintMode printmode) {
        // Height is the tallest of the four elements plus 5, and width is their summed widths plus
        // one; heights 2, 3, 4, 1 with widths 1 each give Sh = 9 and Sb = 5.
        super.calcS(printmode);

        // höhe bestimmen
        Sh = Integer.max(getZ(0).getSh(),getZ(1).getSh());
        Sh = Integer.max(Sh,getZ(2).getSh());
        Sh = Integer.max(Sh,getZ(3).getSh()) + 5;
        // Zuleitungen + Systemblock
        Sb = getZ(0).getSb()+getZ(1).getSb()+getZ(2).getSb()+getZ(3).getSb()+1;
    }

    @Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {

        // speichern
        final Font font = g.getFont();

        g.setFont(new Font(font.getFamily(),font.getStyle(),M*5/10));

        // Here x4 is the centre of the fourth element's column; with M = 20, x = 0 and widths 1
        // each, x1 to x4 are 20, 40, 60 and 80.
        x1 = x + M/2 + getZ(0).getSb()*M/2;
        x2 = x + M/2 + getZ(0).getSb()*M + getZ(1).getSb()*M/2;
        x3 = x + M/2 + getZ(0).getSb()*M + getZ(1).getSb()*M + getZ(2).getSb() *M/2;
        x4 = x + M/2 + getZ(0).getSb()*M + getZ(1).getSb()*M + getZ(2).getSb() *M + getZ(3).getSb()*M / 2;
        // All four elements, the neutral one included, are shifted down by half their height
        // shortfall against Sh-1.
        y1 = y + M/2 + (Sh-1 - getZ(0).getSh())*M/2;
        y2 = y + M/2 + (Sh-1 - getZ(1).getSh())*M/2;
        y3 = y + M/2 + (Sh-1 - getZ(2).getSh())*M/2;
        y4 = y + M/2 + (Sh-1 - getZ(3).getSh())*M/2;
        yS = y - M/2 + (Sh-1)*M;
        Schaltung.paintZp(getZ(0),g,x1,y1,-90,M,mode);
        Schaltung.paintZp(getZ(1),g,x2,y2,-90,M,mode);
        Schaltung.paintZp(getZ(2),g,x3,y3,-90,M,mode);
        Schaltung.paintZp(getZ(3),g,x4,y4,-90,M,mode);

        g.setColor(Color.black);
        // The base drawing is done after the elements, in black. A line then links the neutral
        // element from y + 3M/2 down to its top at y4, and point is not drawn there in the RECHTS
        // position.
        super.paintS(g, x, y, M, mode, w);
        g.drawLine(x4, y+3*M/2, x4, y4);
        if (mode.position != SchaltungsPrintMode.POSITION.RECHTS) {
            point(g,x4,y+3*M/2,M);
        }
        // All four lower ends run down to yS; point is called at x2 and x3, and one line from x1
        // to x4 forms the star point.
        g.drawLine(x1, y1+ getZ(0).getSh()*M, x1, yS);
        g.drawLine(x2, y2+ getZ(1).getSh()*M, x2, yS);
        g.drawLine(x3, y3+ getZ(2).getSh()*M, x3, yS);
        g.drawLine(x4, y4+ getZ(3).getSh()*M, x4, yS);
        point(g,x2,yS,M);
        point(g,x3,yS,M);
        g.drawLine(x1,yS,x4,yS);

        // Laden
        g.setFont(font);

    }

    @Override
    public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
        // The equations follow the same structure as the three-conductor form, with the neutral
        // branch added. UN on the left equals the neutral element voltage plus US, and IN on the
        // left is the neutral element current plus IN on the right, e.g. IN1=<element current>+IN2
        // for indices 1 and 2.
        Vector<String> ret = super.getMaximaGSVect(indexL, indexR, position);

        final CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;

        // Bauteile
        ret.addAll(getZ(0).getMaximaGSVect(gsmode));
        ret.addAll(getZ(1).getMaximaGSVect(gsmode));
        ret.addAll(getZ(2).getMaximaGSVect(gsmode));
        ret.addAll(getZ(3).getMaximaGSVect(gsmode));

        // Abhängigkeiten u
        ret.add(("U1"+indexL+"=" +
                ""+getZ(0).getUName(gsmode)+"+US"+indexL));
        ret.add(("U2"+indexL+"=" +
                ""+getZ(1).getUName(gsmode)+"+US"+indexL));
        ret.add(("U3"+indexL+"=" +
                ""+getZ(2).getUName(gsmode)+"+US"+indexL));
        ret.add(("UN"+indexL+"=" +
                ""+getZ(3).getUName(gsmode)+"+US"+indexL));

        // SPAnnungen vereinehitlichen
        ret.add("U1"+indexL+"="+"U1"+indexR);
        ret.add("U2"+indexL+"="+"U2"+indexR);
        ret.add("U3"+indexL+"="+"U3"+indexR);
        ret.add("UN"+indexL+"="+"UN"+indexR);

        // Abhängigkeiten i
        ret.add("I1"+indexL+"="+getZ(0).getIName(gsmode)+"+"+"I1"+indexR);
        ret.add("I2"+indexL+"="+getZ(1).getIName(gsmode)+"+"+"I2"+indexR);
        ret.add("I3"+indexL+"="+getZ(2).getIName(gsmode)+"+"+"I3"+indexR);
        ret.add("IN"+indexL+"="+getZ(3).getIName(gsmode)+"+IN"+indexR);

        // Knotenerfüllung
        if (position != SchaltungsPrintMode.POSITION.LINKS) {
            // The node equation combines all four element current names and is skipped in the
            // LINKS position.
            ret.add(""+getZ(0).getIName(gsmode)+getZ(1).getIName(gsmode)+getZ(2).getIName(gsmode)+getZ(3).getIName(gsmode)+"=0");
        }

        return ret;
    }

    @Override
    public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
        // The unknowns now include the fourth element's entries alongside the three phase elements
        // and US.
        Vector<String> ret = super.getLoesungsVektor(indexL, indexR, position);

        ret.addAll(getZ(0).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(1).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(2).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(3).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));

        ret.add("US"+indexL);

        return ret;
    }
}
