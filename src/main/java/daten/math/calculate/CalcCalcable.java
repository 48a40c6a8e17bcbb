/*
 * Declares what an expression offers: simplifying against given variables, deriving its unit from
 * variable units, substituting variable values, and adding the variable names it uses to a
 * caller-supplied set.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.RechenEinheit;

import java.util.HashSet;
import java.util.Hashtable;

public interface CalcCalcable
{
    public abstract CalcErgebnis optimize(VarHash eingabeVars, CalcParams cp);
    public abstract RechenEinheit toEinheit(Hashtable<String, RechenEinheit> eingabeEinheiten, CalcParams cp) throws RuntimeException;
    public abstract CalcErgebnis insertVars(VarHash eingabeVars, CalcParams cp);
    public abstract void getUsedVars(HashSet<String> vars);
}
