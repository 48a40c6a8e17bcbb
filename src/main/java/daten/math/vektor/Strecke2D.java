package daten.math.vektor;

/**
 * Strecke von P1 nach P2.
 */
public class Strecke2D
{
  public Vekt2D P1,P2;

  public Strecke2D(Vekt2D P1,Vekt2D P2)
  {
    this.P1 = new Vekt2D(P1);
    this.P2 = new Vekt2D(P2);
  }
}
