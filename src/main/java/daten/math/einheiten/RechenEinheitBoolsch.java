/*
 * Unit of boolean values: it combines only with another boolean unit and stays unchanged under
 * powers and inversion.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcNumerical;

public class RechenEinheitBoolsch extends RechenEinheit {
/**
 * Package-private, so code outside the package uses the BOOLSCH singleton.
 */
RechenEinheitBoolsch(){}
/**
 * The check is on the argument, so the result is true only for a boolean unit.
 */
public boolean equals(RechenEinheit e){if (!(e instanceof RechenEinheitBoolsch))return false;
								 return true;
								}
/**
 * Any other unit makes add throw, as do mul and div below; a boolean argument returns this unit
 * itself.
 */
public RechenEinheit add(RechenEinheit e){if (e instanceof RechenEinheitBoolsch)return this;
										  throw new RuntimeException("Boolsche Einheiten können nicht addiert werden");
									     }
public RechenEinheit mul(RechenEinheit e){if (e instanceof RechenEinheitBoolsch)return this;
										  throw new RuntimeException("Boolsche Einheiten können nicht multipliziert werden");
										 }
public RechenEinheit div(RechenEinheit e){if (e instanceof RechenEinheitBoolsch)return this;
				  						   throw new RuntimeException("Boolsche Einheiten können nicht multipliziert werden");
				  						  }
public RechenEinheit pot(int pot){return this;
								 }
public RechenEinheit pot(Rational pot){return this;
								 }
public RechenEinheit inv(){return this;
						  }

public boolean equals(Einheit e){
	return false;
	}
public boolean isEins(){return false;
						}
/**
 * Yields a CalcBoolean holding false; isEins and equals(Einheit) both report false, so it never
 * matches a plain unit.
 */
public CalcNumerical getCalcErgebnis(){return new CalcBoolean(false);
									  }
}
