package plugins.digigraph;

import daten.database.Question;
import daten.math.VarHash;
import drabevan.graphic.OsziSignal;

import java.util.Vector;

/**
 * Basis der digitalen Signale (Bit, SPI, I2C, UART), die ein Kanal des Oszilloskops zeigt.
 */
public abstract class Signal implements OsziSignal {

	protected String name;

	public Signal() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/** Dauer des Signals */
	public abstract double getTmax();

	/** Übernimmt die Werte der Variablen des Datensatzes */
	public abstract void setWerte(VarHash vars);

	/** Namen der Variablen, die das Signal verwendet */
	public abstract Vector<String> getVars();

	/** Legt die Datensätze der Variablen an */
	public abstract void generateDatasets(Question q);

	/** Angabetext zum Signal */
	public abstract String getAngabe(String params);
}
