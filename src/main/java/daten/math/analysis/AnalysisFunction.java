/*
 * Common base that makes argument-list function nodes also Calcable.
 */
package daten.math.analysis;

import daten.math.parser.parse.ParserFunction;

public abstract class AnalysisFunction extends ParserFunction implements Calcable
{
  
}
