/*
 * Numerical base type that is never a fraction; subclasses must implement map.
 */
package daten.math.calculate;

public abstract class CalcNumericAlgebra extends CalcNumerical
{
    @Override
    public boolean isBruchRat ()
    {
        return false;
    }

    public abstract CalcNumericAlgebra map (String var);
}
