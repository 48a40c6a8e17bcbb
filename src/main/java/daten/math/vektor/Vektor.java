/*
 * Stores a fixed-length array of doubles and builds element-wise sums, differences and scalar
 * multiples, each as a new Vektor.
 */
package daten.math.vektor;

import java.util.Arrays;

/**
 * Vektor beliebiger Dimension mit double-Elementen. Jede Operation liefert einen neuen Vektor.
 */
public class Vektor
{
  double[] v;

  public Vektor(double... v)
  {
    // Copies the array, so later writes to the caller's array do not change this vector.
    this.v = v.clone();
  }

  @Override
  public Vektor clone()
  {
    return new Vektor(v);
  }

  public Vektor mult(double k)
  {
    double[] r = new double[v.length];
    for(int i=0;i<v.length;i++) r[i] = v[i]*k;
    return new Vektor(r);
  }

  public Vektor add(Vektor b)
  {
    if(b.v.length!=v.length) throw new RuntimeException("Vektoren haben nicht die gleiche Länge!!");
    double[] r = new double[v.length];
    for(int i=0;i<v.length;i++) r[i] = v[i]+b.v[i];
    return new Vektor(r);
  }

  /**
   * For example, (1,2) minus (3,1) adds (-3,-1) and gives (-2,1).
   */
  public Vektor sub(Vektor b)
  {
    return add(b.mult(-1));
  }

  public String toString()
  {
    return Arrays.toString(v);
  }
}
