/*
 * Extends the base unit with an additive offset, so conversion to SI is affine: the value times
 * faktor times the prefix factor, plus the offset. Because of the offset these units report
 * themselves as not combinable, refuse square roots and return their SI unit when a form without
 * prefix is requested.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.params.CalcParams;

/**
 *	Grundeinheit mit Offset
 */
public class GrundEinheitOffset extends GrundEinheit {

	protected final double offset;

	public GrundEinheitOffset(PhysicalDimension dimension, String zeichen, String Bezeichnung,
			EinheitenVielfache prefix, double faktor, double offset, Einheit SIeinheit, String tex,
			EinheitenVielfache[] vielfache) {
		super(dimension, zeichen, Bezeichnung, prefix, faktor, SIeinheit, tex, vielfache);
		this.offset = offset;

	}

	public boolean isKombinierbar() {
		return false;
	}

	public double getOffset() {
		return offset;
	}

	/**
	 * Unlike the parent, any integral factor becomes a CalcLong, whatever the prefix or dimension.
	 */
	protected CalcNumerical getFaktorE() {

		CalcDouble f = new CalcDouble(faktor * prefix.getFaktor());
		if (f.isLong()) {
			return new CalcLong(f.toLong());
		} else {
			return f;
		}
	}

	private CalcNumerical getOffsetE() {

		// Integral offsets likewise become CalcLong so symbolic results stay exact.
		CalcDouble f = new CalcDouble(offset);
		if (f.isLong()) {
			return new CalcLong(f.toLong());
		} else {
			return f;
		}

	}

	/**
	 * Example with faktor 1, prefix EINS and offset 273.15: 20 becomes 293.15, and
	 * SIwertToWertMitEinheit subtracts the offset first, turning 293.15 back into 20.
	 */
	public double wertToSIwert(double wert) {
		return wert * faktor * prefix.getFaktor() + offset;
	}

	public double SIwertToWertMitEinheit(double SIWert) {
		return (SIWert - offset) / (faktor * prefix.getFaktor());
	}

	/**
	 * The symbolic path keeps the same order: multiply, then add the offset here; subtract, then
	 * divide on the way back.
	 */
	public CalcNumerical wertToSIwert(CalcNumerical wert) {
		return wert.mul(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA), getFaktorE())
				.plus(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA), getOffsetE());

	}

	public CalcNumerical SIwertToWertMitEinheit(CalcNumerical SIWert) {
		return SIWert.sub(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA), getOffsetE())
				.div(new CalcParams(ZielEinheit.OPTMODE.SYMBOLIC, CalcParams.CALCMODE.MAXIMA), getFaktorE());

	}

	public Einheit getEinheitWithoutPrefix() {
		return SIeinheit;
	}

	public Einheit sqrt(int p) {
		throw new RuntimeException("Die Wurzel aus einer Offseteinheit ist nicht ziehbar!");
	}

}
