package daten.math.vektor;

/**
 * Strecke von P1 nach P2.
 */
public class Strecke2D
{
  public Vekt2D P1,P2;
}
