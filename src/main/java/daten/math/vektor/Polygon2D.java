package daten.math.vektor;

/**
 * Geschlossener Streckenzug in der Ebene.
 */
public class Polygon2D
{
}
