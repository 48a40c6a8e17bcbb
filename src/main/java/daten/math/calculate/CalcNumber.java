/*
 * Base for plain numbers: they report themselves numeric and, having no unit, return themselves
 * from unit removal.
 */
package daten.math.calculate;

import daten.math.VarHash;
import daten.math.calculate.params.CalcParams;

public abstract class CalcNumber extends CalcNumerical
{
    @Override
    public CalcNumerical entferneEinheit(VarHash vars, CalcParams cp)
    {
    	return this;
    }

	@Override
	public boolean isNumeric() {
		return true;
	}
}
