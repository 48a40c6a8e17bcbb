/*
 * Represents a line in the plane as point P plus direction x, and computes its intersection with
 * another line and a point's distance vector to it.
 */
package daten.math.vektor;

public class Gerade2D
{
  Vekt2D P,x;
  
  public Gerade2D()
  {
    P = Vekt2D.N;
    x = Vekt2D.X;
  }
  
  public Gerade2D(Vekt2D P,Vekt2D x)
  {
    this.P = new Vekt2D(P);
    this.x = new Vekt2D(x);
  }
  
  public Gerade2D(Strecke2D s)
  {
    this.P = s.P1.clone();
    this.x = s.P2.sub(s.P1);
  }
  
  /**
   * Slope form y=k*x+d: with k=2 and d=1, P=(0,1) and x=(1,2).
   */
  public Gerade2D(double k,double d)
  {
    this.P = new Vekt2D(0,d);
    this.x = new Vekt2D(1,k);
  }
  
  
  public Vekt2D SP(Gerade2D g)
  {
    return SP(this,g);
  }
  
  /**
  * Liefert den Abstandsvektor des Punktes P1 zur Geraden.
  **/
  public Vekt2D distance(Vekt2D P1)
  {
    Vekt2D p = P1.sub(P);
    return p.sub(p.projektion(x));
  }
  
  public static boolean schnitt(Gerade2D s1,Gerade2D s2)
  {
    if(SP(s1,s2)==null) return false;
    return true;
  }
  
  public static Vekt2D SP(Gerade2D s1,Gerade2D s2)
  {
    // The matrix columns are s1.x and -s2.x, giving s1.P+t*s1.x = s2.P+u*s2.x; only t, the first
    // component, builds the point.
    Vekt2D p = Matrix2D.cramer(new Matrix2D(s1.x.X(),-s2.x.X(),s1.x.Y(),-s2.x.Y()),s2.P.sub(s1.P));
    if(p!=null) return s1.P.add(s1.x.mult(p.X()));
    return null;
  }
}
