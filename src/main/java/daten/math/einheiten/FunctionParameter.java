package daten.math.einheiten;

public class FunctionParameter implements Cloneable {
	/**
	 * Shallow copy: the clone shares the same Einheit object.
	 */
	public FunctionParameter clone() throws CloneNotSupportedException {
		return (FunctionParameter) super.clone();
	}

	/**
	 * Parametername für Parameter Liste der Funktionen
	 */
	private String name;

	/**
	 * Einheit des Parameters
	 */
	private Einheit einheit;

	public FunctionParameter(String name) {
		// A parameter without a unit is dimensionless.
		this(name, Einheit.EINS);
	}

	public FunctionParameter(String name, String einheit) {
		this(name, Einheit.parseEinheit(einheit));
	}

	public FunctionParameter(String name, Einheit einheit) {
		this.setName(name);
		this.setEinheit(einheit);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the einheit
	 */
	public Einheit getEinheit() {
		return einheit;
	}

	public RechenEinheit getRechenEinheit() {
		// Builds a new instance on every call. Unlike PhysicalDimension, nothing is cached here.
		return new RechenEinheitNumeric(einheit);
	}

	/**
	 * @param einheit
	 *            the einheit to set
	 */
	public void setEinheit(Einheit einheit) {
		this.einheit = einheit;
	}

	public String getEinheitString() {
		// Throws if setEinheit was given null.
		return einheit.toString();
	}

	public void setEinheitString(String einheit) {
		this.einheit = Einheit.parseEinheit(einheit);
	}

	public String toString() {
		return name + "[" + einheit + "]";
	}

}
