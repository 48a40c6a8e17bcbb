package daten.math.vektor;

/**
 * 2x2-Matrix ((a,b),(c,d)).
 */
public class Matrix2D
{
  double a,b,c,d;

  public Matrix2D(double a,double b,double c,double d)
  {
    this.a = a;
    this.b = b;
    this.c = c;
    this.d = d;
  }

  /**
  * Löst m*x=v mit der Cramerschen Regel; null, wenn die Determinante 0 ist.
  **/
  public static Vekt2D cramer(Matrix2D m,Vekt2D v)
  {
    double D = m.a*m.d-m.b*m.c;
    if(D==0) return null;
    return new Vekt2D((v.X()*m.d-m.b*v.Y())/D,(m.a*v.Y()-m.c*v.X())/D);
  }
}
