package daten.math.vektor;

public class Kreis2D
{
  Vekt2D M; // Mittelpunkt
  double r;
  
  public Kreis2D()
  {
    M = new Vekt2D();
    r = 0;
  }
  
  public Kreis2D(Vekt2D M,double r)
  {
    this.M = new Vekt2D(M);
    this.r = r;
  }
  
  // Kreis-Methoden
  public boolean schnitt(Kreis2D k1,Kreis2D k2) // Abstand der Mittelpunkte höchstens r1+r2
  {
    // Squared values avoid a root. Example: M1=(0,0), r=5 and M2=(3,0), r=1 give 9 <= 36, so true.
    if(Math.pow(k2.M.X()-k1.M.X(),2)+Math.pow(k2.M.Y()-k1.M.Y(),2)<=Math.pow(k1.r+k2.r,2)) return true;
    return false;
  }
  
  // Gerade-Methoden
  /**
  * Prüft, ob ein Kreis eine Gerade schneidet
  **/
  public boolean schnitt(Kreis2D K,Gerade2D g)
  {
    // Tangency also counts, because SP then still returns two equal points.
    Vekt2D[] ret = SP(K,g); // bestimme Schnittpunkte
    if(ret!=null) return true;
    return false;
  }
  
  /**
  * ermittle Schnittpunkte
  **/
  public Vekt2D[] SP(Kreis2D K,Gerade2D g)
  {
    Vekt2D[] ret = null;
    if(g.x.X()==0) // Gerade ist Senkrecht x=c
    {
      double k = g.P.X(); // c
      // Vertical line x=c. Example: M=(0,0), r=5, c=3 gives w=0.64 and y=±4. With r=0, w is never
      // >= 0, so the result is null.
      double w = 1-Math.pow((k-K.M.X())/K.r,2);
      if(w>=0) // w^2*r^2>=0
      {
        ret = new Vekt2D[2];
        ret[0] = new Vekt2D(k,K.M.Y()+Math.sqrt(w)*K.r);
        ret[1] = new Vekt2D(k,K.M.Y()-Math.sqrt(w)*K.r);
      }
    }
    else
    {
      double k = g.x.Y()/g.x.X(); // Steigung der Gerade
      // Example: direction (2,4) through (1,3) gives k=2 and d=1.
      double d = g.P.Y()-g.P.X()/g.x.X()*g.x.Y(); // y-Achsenabschnitt
      // The coefficients come from putting y=kx+d into the circle equation, each scaled by r².
      // With r=0, w is NaN and the result is null.
      double a = K.r*K.r*(1+k*k);
      double b = 2*K.r*K.r*(k*d-K.M.X()-k*K.M.Y());
      double c = K.r*K.r*(K.M.X()*K.M.X()+d*d-2*K.M.Y()*d+K.M.Y()*K.M.Y()-K.r*K.r);
      // Discriminant divided by a². Example: M=(0,0), r=5, k=0, d=3 gives w=16, x=±4, y=3.
      double w = b*b/4/a/a-c/a;
      if(w>=0)
      {
        ret = new Vekt2D[2];
        double x;
        x = -b/2/a+Math.sqrt(w);
        ret[0] = new Vekt2D(x,k*x+d);
        x = -b/2/a-Math.sqrt(w);
        ret[1] = new Vekt2D(x,k*x+d);
      }
      
    }
    // Either null or two points, which are equal when the line only touches.
    return ret;
  }
  
  // Strecke-Methoden
  public boolean schnitt(Kreis2D k,Strecke2D g) // Der Kreis schneidet oder berührt die Strecke
  {
    return false;
  }
  
  // Polygon-Methoden
  public boolean schnitt(Kreis2D k,Polygon2D p) // Der Kreis berührt das Polygon
  {
    return false;
  }
  
  
}
