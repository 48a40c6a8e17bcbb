/*
 * Bracket node whose value is that of the expression it encloses, passed straight through.
 */
package daten.math.analysis;

import daten.math.parser.parse.ParserKlammer;

import java.util.Hashtable;

public class AnalysisKlammer extends ParserKlammer implements Calcable
{

  public double getWert(Hashtable<String, Double> vars) 
  {
    return ((Calcable)argument).getWert( vars );
  }

  public String getParserString()
  {
    return null;
  }

}
