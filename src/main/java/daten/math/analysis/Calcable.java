/*
 * Evaluation contract for tree nodes; vars maps variable names to their values.
 */
package daten.math.analysis;

import java.util.Hashtable;

public interface Calcable
{
  public double getWert(Hashtable<String, Double> vars );
}
