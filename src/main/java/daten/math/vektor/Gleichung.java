/*
 * Holds one equation row as the vectors a and b with an index nr, and applies each row operation
 * to both vectors together.
 */
package daten.math.vektor;

public class Gleichung
{
  public Vektor a,b;
  public int nr;
  
  public Gleichung(Vektor a,Vektor b,int nr)
  {
    this.a = a.clone();
    this.b = b.clone();
    this.nr = nr;
  }
  
  public void mult(double k)
  {
    a = a.mult(k);
    b = b.mult(k);
  }
  
  public void add(Gleichung g)
  {
    a = a.add(g.a);
    b = b.add(g.b);
  }
  
  public void sub(Gleichung g)
  {
    a = a.sub(g.a);
    b = b.sub(g.b);
  }
  
  /**
   * Adds k times g; k=-2 subtracts g twice.
   */
  public void add(Gleichung g,double k)
  {
    a = a.add(g.a.mult(k));
    b = b.add(g.b.mult(k));
  }
  
  public String toString()
  {
    return ""+a+b+nr;
  }
}
