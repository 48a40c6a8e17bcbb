/*
 * Hands optimization unchanged to CalculateFunction, while every unit check through toEinheit
 * throws a RuntimeException.
 */
package daten.math.calculate.symbolic;

import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalculateFunction;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.RechenEinheit;

import java.util.Hashtable;

public class SymbolicUserFunction extends CalculateFunction {

    @Override
    public CalcErgebnis optimize(VarHash vars, CalcParams cp) {
        // No extra step here: the parent's result is returned as is.
        return super.optimize(vars, cp);
    }

    @Override
    public RechenEinheit toEinheit(Hashtable<String, RechenEinheit> vars, CalcParams cp) throws RuntimeException {
        throw new RuntimeException("SymbolUserFunction unterstützt noch keine Einheitenkontrolle!");
    }
}
