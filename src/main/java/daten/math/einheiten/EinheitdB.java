/*
 * Logarithmic dimensionless unit: a value converts to SI as 10^(wert/dekade) and back as
 * dekade·log10. With dekade 10, a value of 20 gives 100; with dekade 20 it gives 10. Symbol, name
 * and factor are fixed to dB, Dezibel and 1.0.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.params.CalcParams;

public class EinheitdB extends EinheitDimensionslos {
    private final double dekade;

    public EinheitdB(final String zeichen, final String Bezeichnung, final double dekade, final String tex) {
        super("dB", "Dezibel", 1.0, tex);
        this.dekade = dekade;
    }

    @Override
    public double wertToSIwert(final double wert) {
        return Math.pow(10, wert / dekade);

    }

    @Override
    public double SIwertToWertMitEinheit(final double SIWert) {
        // An SIWert of 0 yields negative infinity, and a negative SIWert yields NaN, from
        // Math.log10.
        return dekade * Math.log10(SIWert);
    }

    @Override
    public CalcNumerical wertToSIwert(final CalcNumerical wert) {
        final CalcErgebnis ret = new CalcDouble(10.0).pow(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA),
                wert.div(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA),
                        new CalcDouble(dekade)));
        // The symbolic power can return a non-numerical CalcErgebnis, which is rejected with an
        // exception.
        if (ret instanceof CalcNumerical) {
            return (CalcNumerical) ret;
        } else {
            throw new RuntimeException("Wert im dB-Maß nicht numerisch verarbeitbar!");
        }
    }

    @Override
    public CalcNumerical SIwertToWertMitEinheit(final CalcNumerical SIWert) {
        return new CalcDouble(dekade).mul(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA),
                CalcNumerical.log10(SIWert));
    }

}
