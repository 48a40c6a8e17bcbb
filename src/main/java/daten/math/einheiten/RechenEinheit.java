/*
 * Abstract unit attached to a calculation value, with arithmetic that combines units or throws
 * when they don't fit, and getCalcErgebnis turning the unit into a calculation value.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcNumerical;

public abstract class RechenEinheit {
public static final RechenEinheitNumeric EINS=new RechenEinheitNumeric();
public static final RechenEinheitString  STRING=new RechenEinheitString();
/**
 * WINKEL is the same object as EINS, so angles count as dimensionless; other classes test these
 * singletons with ==.
 */
public static final RechenEinheitNumeric WINKEL=RechenEinheit.EINS;
public static final RechenEinheitBoolsch BOOLSCH=new RechenEinheitBoolsch();
public abstract RechenEinheit add(RechenEinheit e);
public abstract RechenEinheit mul(RechenEinheit e);
public abstract RechenEinheit div(RechenEinheit e);
public abstract RechenEinheit pot(int pot);
public abstract RechenEinheit pot(Rational pot);
public abstract RechenEinheit inv();

public abstract boolean equals(RechenEinheit e);
public abstract boolean equals(Einheit        e);

public abstract boolean isEins();

public abstract CalcNumerical getCalcErgebnis();
}
