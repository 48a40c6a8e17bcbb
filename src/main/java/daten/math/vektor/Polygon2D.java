package daten.math.vektor;

import java.util.Vector;

/**
 * Geschlossener Streckenzug durch die Eckpunkte P.
 */
public class Polygon2D
{
  public Vector<Vekt2D> P = new Vector<Vekt2D>();
}
