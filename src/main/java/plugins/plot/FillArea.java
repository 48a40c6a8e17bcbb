package plugins.plot;

import java.awt.Color;

/**
 * Fläche zwischen zwei Funktionen, gesetzt mit "fill:f1<f2,color=...,size=...,fill=0.3".
 */
public class FillArea {
	public enum FILLMODE {
		LESS, GREATER, BETWEEN
	}

	public PlotFunction2D f1, f2;
	public FILLMODE fillmode = FILLMODE.BETWEEN;
	/** null: Farbe von f1 */
	public Color color = null;
	/** Linienstärke des Randes, 0 ohne Rand */
	public float stroke = 0;
	/** Deckkraft der Füllung 0..255 */
	public int fill = 0;
}
