/*
 * Draws the four-conductor star connection with an earthed star point, adding the same earth bar,
 * hatching and US voltage arrow as the earthed three-conductor form on top of the inherited
 * drawing.
 */
package daten.plugins.drehstrom;

import daten.plugins.SchaltungsPrintMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

import drabevan.graphic.coords.GO;

public class DSsternNE extends DSsternN  {

    public DSsternNE() {
    }

    @Override
    public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode mode, int w) {
        // x2 and yS come from super.paintS, so it runs first; the earth bar spans 2M centred on
        // x2, one unit below yS.
        super.paintS(g, x, y, M, mode, w);

        // speichern
        final Font font = g.getFont();

        g.setFont(new Font(font.getFamily(),font.getStyle(),M*5/10));

        g.setColor(Color.black);
        final int yk = yS+M;
        g.drawLine(x2-M,yk,x2+M,yk);
        for (int j = x2-M;j<=x2+M-M/5;j+=M/4) {
            g.drawLine(j,yk+M/4,j+M/4,yk);
        }

        g.setColor(Color.blue);
        g.setFont(new Font(font.getFamily(),font.getStyle(),M*4/10));
        // The blue arrow runs from just below yS to just above the earth bar and is labelled U
        // with index S plus the print mode's index string.
        GO.drawArrow(g,x2-M/4,yS+M/8,x2-M/4,yk-M/8,"","",M/5,M/10,-90,false);
        GO.paintTextRotInd(g,"U","S"+mode.getIndexString(),x2-M*3/4,yS+M/2,0,false);

        // Laden
        g.setFont(font);

    }

}
