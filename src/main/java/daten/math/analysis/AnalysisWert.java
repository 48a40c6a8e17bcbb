/*
 * Literal-number node that returns its parsed value as a double, whatever vars holds.
 */
package daten.math.analysis;

import daten.math.parser.parse.ParserWert;

import java.util.Hashtable;

public class AnalysisWert extends ParserWert implements Calcable
{
  public double getWert(Hashtable<String, Double> vars ) 
  {
    return parserElement.getWert().toDouble();
  }
  public String getParserString()
  {
    return null;
  }
}
