/*
 * Models a three-conductor star connection: three two-pole elements, one per phase, whose lower
 * ends join at a common star point. setParserElement fills any missing phase with a default
 * element, and calcS derives the grid size from the three elements. paintS uses that size to place
 * and draw them, storing the coordinates in inherited fields that subclasses read afterwards.
 * getMaximaGSVect and getLoesungsVektor add the phase equations, and the star-point voltage US as
 * an extra unknown, to what the base class provides.
 */
package daten.plugins.drehstrom;

import daten.math.parser.Element;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.Schaltung;
import daten.plugins.zweipol.ZPLL;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Vector;

public class DSstern extends DSElement {

    public DSstern() {

    }

    /**
     * Wraps the base text in DS(...); getParserString returns this same text.
     */
    @Override
    public String toString() {
        final String T_STERN = "DS";
        final String ret = T_STERN+"("+super.toString()+")";
        return ret;
    }

    @Override
    public String getParserString() {
        return toString();
    }

    @Override
    public void setParserElement(Element e) {
        // After the base class has read the element, each of the three phase slots that is still
        // empty gets a ZPLL, filled in order; for example, two parsed elements leave one ZPLL
        // appended as the third.
        super.setParserElement(e);

        // 3-Leiter
        if (Z.size() < 1) Z.add(new ZPLL());
        if (Z.size() < 2) Z.add(new ZPLL());
        if (Z.size() < 3) Z.add(new ZPLL());
    }

    @Override
    public boolean isVierleiter() {
        return false;
    }

    @Override
    public void calcS(SchaltungsPrintMode printmode) {
        // Sh is the tallest phase element plus 5 rows, and Sb is the summed widths plus one
        // column; heights 2, 3, 4 and widths 1, 1, 1 give Sh = 9 and Sb = 4. paintS reads Sh, so
        // calcS has to run before it.
        super.calcS(printmode);

        // höhe bestimmen
        Sh = Integer.max(Integer.max(getZ(0).getSh(),getZ(1).getSh()),getZ(2).getSh())+5;
        // Zuleitungen + Systemblock
        Sb = getZ(0).getSb()+getZ(1).getSb()+getZ(2).getSb()+1;

    }


    @Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {

        // speichern
        final Font font = g.getFont();

        // The label font is half the grid unit; the saved font is set back at the end so the
        // caller's Graphics2D keeps its font.
        g.setFont(new Font(font.getFamily(),font.getStyle(),M*5/10));

        // Each xi is the centre of phase i's column, starting half a unit in from x; with M = 20,
        // x = 0 and widths 1, 1, 1 this gives x1 = 20, x2 = 40, x3 = 60, and x4 = 80, half a unit
        // past the last column.
        x1 = x + M/2 + getZ(0).getSb()*M/2;
        x2 = x + M/2 + getZ(0).getSb()*M + getZ(1).getSb()*M/2;
        x3 = x + M/2 + getZ(0).getSb()*M + getZ(1).getSb()*M + getZ(2).getSb() *M/2;
        x4 = x + M/2 + getZ(0).getSb()*M + getZ(1).getSb()*M + getZ(2).getSb() *M + M/2;
        // Each element is pushed down by half of the rows it lacks against Sh-1; with Sh = 9,
        // height 4 and M = 20, y1 = y + 10 + 4*10 = y + 50.
        y1 = y + M/2 + (Sh-1 - getZ(0).getSh())*M/2;
        y2 = y + M/2 + (Sh-1 - getZ(1).getSh())*M/2;
        y3 = y + M/2 + (Sh-1 - getZ(2).getSh())*M/2;
        // y4 and the star line yS both lie half a unit above the block bottom, y + 150 for Sh = 9
        // and M = 20.
        y4 = y - M/2 + (Sh-1)*M;
        yS = y - M/2 + (Sh-1)*M;
        Schaltung.paintZp(getZ(0),g,x1,y1,-90,M,mode);
        Schaltung.paintZp(getZ(1),g,x2,y2,-90,M,mode);
        Schaltung.paintZp(getZ(2),g,x3,y3,-90,M,mode);
        g.setColor(Color.black);
        paintNetz(g, x, y, M, mode, w);
        // Vertical lines run from each element's lower end (its top plus its height times M) down
        // to yS, and the horizontal line from x1 to x3 joins them into the star point.
        g.drawLine(x1, y1+ getZ(0).getSh()*M, x1, yS);
        g.drawLine(x2, y2+ getZ(1).getSh()*M, x2, yS);
        g.drawLine(x3, y3+ getZ(2).getSh()*M, x3, yS);
        point(g,x2,yS,M);
        g.drawLine(x1,yS,x3,yS);

        // Laden
        g.setFont(font);

    }

    @Override
    public Vector<String> getMaximaGSVect(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
        // Each phase element's own equations are appended in Laplace form, followed by the
        // relations that tie the phases together. With indexL "1" and indexR "2", the first
        // voltage line reads U11=<element voltage>+US1, so each phase voltage is its element
        // voltage plus the star-point voltage.
        Vector<String> ret = super.getMaximaGSVect(indexL, indexR, position);

        final CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE;

        // Bauteile
        ret.addAll(getZ(0).getMaximaGSVect(gsmode));
        ret.addAll(getZ(1).getMaximaGSVect(gsmode));
        ret.addAll(getZ(2).getMaximaGSVect(gsmode));

        // Abhängigkeiten u
        ret.add(("U1"+indexL+"=" +
                ""+getZ(0).getUName(gsmode)+"+US"+indexL));
        ret.add(("U2"+indexL+"=" +
                ""+getZ(1).getUName(gsmode)+"+US"+indexL));
        ret.add(("U3"+indexL+"=" +
                ""+getZ(2).getUName(gsmode)+"+US"+indexL));

        // SPAnnungen vereinehitlichen
        ret.add("U1"+indexL+"="+"U1"+indexR);
        ret.add("U2"+indexL+"="+"U2"+indexR);
        ret.add("U3"+indexL+"="+"U3"+indexR);
        ret.add("UN"+indexL+"="+"UN"+indexR);

        // Abhängigkeiten i
        ret.add("I1"+indexL+"="+getZ(0).getIName(gsmode)+"+"+"I1"+indexR);
        ret.add("I2"+indexL+"="+getZ(1).getIName(gsmode)+"+"+"I2"+indexR);
        ret.add("I3"+indexL+"="+getZ(2).getIName(gsmode)+"+"+"I3"+indexR);
        ret.add("IN"+indexL+"="+"IN"+indexR);

        // Knotenerfüllung
        if (position != SchaltungsPrintMode.POSITION.LINKS) {
            // The node equation, built from the three element current names followed by =0, is
            // added only when the position is not LINKS.
            ret.add(""+getZ(0).getIName(gsmode)+getZ(1).getIName(gsmode)+getZ(2).getIName(gsmode)+"=0");
        }

        return ret;
    }

    @Override
    public Vector<String> getLoesungsVektor(String indexL, String indexR, SchaltungsPrintMode.POSITION position) {
        // The unknowns are the base ones, those of the three phase elements, and the star-point
        // voltage US with the left index, which the voltage equations introduce.
        Vector<String> ret = super.getLoesungsVektor(indexL, indexR, position);

        ret.addAll(getZ(0).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(1).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));
        ret.addAll(getZ(2).getLoesungsVektor(CalcableEL.GSMODE.LAPLACE,"xxx"));

        ret.add("US"+indexL);

        return ret;
    }
}
