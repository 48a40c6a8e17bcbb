/*
 * Declares no members, so implementing it adds no obligations.
 */
package daten.math.algebra;

public interface AnalysisElement 
{
}
