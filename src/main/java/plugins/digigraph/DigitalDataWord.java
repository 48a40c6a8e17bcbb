package plugins.digigraph;

import java.math.BigInteger;

/**
 * Digitaldaten
 * <p>
 *
 */
public class DigitalDataWord {
	private BigInteger data;

	/**
	 * Erzeuge ein Digitaldaten-Objekt mit einem long-Wert
	 * <p>
	 * @param data long-Wert
	 */
	public DigitalDataWord(long data) {
		this.data = BigInteger.valueOf(data);
	}

	/**
	 * Erzeuge ein Digitaldaten-Objekt mit einem BigInteger-Wert
	 * <p>
	 * @param data BigInteger-Wert
	 */
	public DigitalDataWord(BigInteger data) {
		this.data = data;
	}

	/**
	 * Liefere uebergebenen Datenbit
	 * <p>
	 * @param bitNr Bitnummer
	 * @return Datenbit
	 */
	public boolean getBit(int bitNr) {
		// For negative values the shift keeps the sign, so every bit above the magnitude reads as
		// 1; for -1 every bitNr is true.
		if (data.shiftRight(bitNr).and(BigInteger.valueOf(1)).longValue() == 1)
			return true;
		return false;
	}

	@Override
	public String toString() {
		return ("" + data);
	}
}
