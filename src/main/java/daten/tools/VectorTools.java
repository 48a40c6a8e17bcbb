package daten.tools;

public class VectorTools {

	/** Zufallszahl von min bis einschließlich max */
	public static int random(int min, int max) {
		return min + (int) (Math.random() * (max - min + 1));
	}
}
