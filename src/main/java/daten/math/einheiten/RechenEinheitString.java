/*
 * Unit of text values: adding absorbs any non-matrix unit into this one, multiplying is allowed
 * only by EINS, and division and powers throw.
 */
package daten.math.einheiten;

import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcString;

public class RechenEinheitString extends RechenEinheit{
/**
 * Package-private, so code outside the package uses the STRING singleton, which
 * RechenEinheitNumeric compares by identity.
 */
RechenEinheitString(){}
public boolean equals(RechenEinheit e){if (this instanceof RechenEinheitString)return true;
									   return false;
									   }
/**
 * A matrix argument delegates so that each of its cells becomes STRING.
 */
public RechenEinheit add(RechenEinheit e){if (e instanceof RechenEinheitMatrix)return ((RechenEinheitMatrix)e).add(this);
										  return this;
	 									 }
public RechenEinheit mul(RechenEinheit e){if (e==RechenEinheit.EINS)return RechenEinheit.STRING;
										  throw new RuntimeException("String-Einheit kann nicht multipliziert werden");
									     }
public RechenEinheit div(RechenEinheit e){throw new RuntimeException("String-Einheit kann nicht dividiert werden");
									     }
public RechenEinheit pot(int pot){throw new RuntimeException("String-Einheit kann nicht potenziert werden");
							     }
public RechenEinheit pot(Rational pot){throw new RuntimeException("String-Einheit kann nicht potenziert werden");
									  }
public RechenEinheit inv(){return this;
						  }

public boolean equals(Einheit e){return false;
	}
public boolean isEins(){return false;
						}
/**
 * Text units produce an empty CalcString and never equal a plain unit or count as dimensionless.
 */
public CalcNumerical getCalcErgebnis(){return new CalcString("");
									  }
}
