package daten.math.vektor;

/**
 * Ebener Vektor bzw. Punkt mit double-Koordinaten. Jede Operation liefert einen neuen Vektor.
 */
public class Vekt2D
{
  double x,y;

  /** Nullvektor */
  public static final Vekt2D N = new Vekt2D();
  /** Einheitsvektor in x-Richtung */
  public static final Vekt2D X = new Vekt2D(1,0);

  public Vekt2D()
  {
    this(0,0);
  }

  public Vekt2D(double x,double y)
  {
    this.x = x;
    this.y = y;
  }

  public Vekt2D(Vekt2D v)
  {
    this(v.x,v.y);
  }

  @Override
  public Vekt2D clone()
  {
    return new Vekt2D(this);
  }

  public double X()
  {
    return x;
  }

  public double Y()
  {
    return y;
  }

  /** gerundete Bildschirmkoordinate */
  public int Xi()
  {
    return (int)Math.round(x);
  }

  public int Yi()
  {
    return (int)Math.round(y);
  }

  public Vekt2D add(Vekt2D v)
  {
    return new Vekt2D(x+v.x,y+v.y);
  }

  public Vekt2D sub(Vekt2D v)
  {
    return new Vekt2D(x-v.x,y-v.y);
  }

  public Vekt2D mult(double k)
  {
    return new Vekt2D(x*k,y*k);
  }

  public double abs()
  {
    return Math.sqrt(x*x+y*y);
  }

  /**
  * Normalvektor, um eine Vierteldrehung gedreht: (1,0) liefert (0,1).
  **/
  public Vekt2D normal()
  {
    return new Vekt2D(-y,x);
  }

  /**
  * Projektion dieses Vektors auf die Richtung v.
  **/
  public Vekt2D projektion(Vekt2D v)
  {
    return v.mult((x*v.x+y*v.y)/(v.x*v.x+v.y*v.y));
  }
}
