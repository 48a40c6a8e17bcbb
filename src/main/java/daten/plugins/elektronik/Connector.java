/*
 * Describes one named circuit rail or signal terminal at a vertical grid position and draws it
 * with Java2D, scaling every coordinate by the grid unit M. The drawing methods turn position into
 * pixels as position*M, so position 4 with M=20 puts the line at y=80. Only view and name change
 * how it is drawn; Udc, used and the alternative names are just stored here.
 */
package daten.plugins.elektronik;

import java.awt.Color;
import java.awt.Graphics2D;

import drabevan.graphic.coords.GO;

public class Connector implements Cloneable{
    public String name="";
    public double position=0.0;
    public double Udc=0.0;

    public boolean view=true;
    public boolean used=false;

    public boolean paintU=false, paintI=false;
    public String alternativNameU="", alternativNameI="";




    public Connector(String name, double position, double Udc, boolean view, boolean used) {
        this.name=name;
        this.position=position;
        this.Udc=Udc;
        this.view=view;
        this.used=used;
    }

    @Override
    public String toString() {
        return ("CONN("+name+","+position+")");
    }

    @Override
    public Connector clone() throws CloneNotSupportedException{
        try {
            Connector ret=(Connector)super.clone();
            return ret;
        } catch (CloneNotSupportedException e) {
            throw e;
        }
    }


    /**
     * Draws nothing when view is false; otherwise it labels the rail and runs it from x=M to
     * (2+width)*M. A rail named GND gets a junction dot at 3M/2 and a ground bar M/2 below it
     * instead of a U label.
     */
    public void paintLine(Graphics2D g, int width, int M) {
        if (view) {
            g.setColor(Color.blue);

            if(name.equals("GND")) {
                GO.paintTextRotInd(g, "GND", "", M/2+M/8, (int)(position*M)-M/2+M/5, 0, false);
                g.setColor(Color.black);
                ELElement.point(g, 3*M/2, (int)(position*M), M);
                g.drawLine(3*M/2, (int)(position*M), 3*M/2, (int)(position*M+M/2));
                g.drawLine(3*M/2-M/3, (int)(position*M+M/2), 3*M/2+M/3, (int)(position*M+M/2));
            } else {
                GO.paintTextRotInd(g, "U", name, M/2, (int)(position*M), 0, false);
            }
            g.setColor(Color.black);
            g.drawLine(M, (int)(position*M), (2+width)*M, (int)(position*M));
        }
    }


    /**
     * The input terminal is drawn at the left margin: the label at M/2, an open circle of diameter
     * M/4 starting at M and centred on the rail, then a lead to 2M.
     */
    public void paintSignalInput(Graphics2D g, int x, int M) {
        int y=(int)(position*M);
        g.setColor(Color.blue);
        GO.paintTextRotInd(g, "U", name, M/2, y, 0, false);
        g.setColor(Color.black);
        g.drawOval(M, y-M/8, M/4, M/4);
        g.drawLine(M+M/4, y, 2*M, y);
    }

 /**
  * Mirror image of the input: a lead from x to x+M/2, then the circle, then the label just right
  * of it at x+M+M/4.
  */
 public void paintSignalOutput(Graphics2D g, int x, int M) {
        int y=(int)(position*M);
        g.setColor(Color.blue);
        GO.paintTextRotInd(g, "U", name, x+M+M/4, y, 0, false);
        g.setColor(Color.black);
        g.drawLine(x, y, x+M/2, y);
        g.drawOval(x+M/2, y-M/8, M/4, M/4);
    }
}
