package daten.tools;

import java.io.Serializable;

/**
 * Einheitenergänzung einer Kategorie: Variablen, deren Name mit bez beginnt, bekommen die
 * Einheit einheit und die Datensatzvorgabe datasetInit; replace ersetzt eine angegebene Einheit.
 * Eine Zeile von Variable: bez;einheit;replace(0/1);datasetInit
 */
public class EH_Erg implements Serializable {
	private static final long serialVersionUID = 1L;

	private String bez;
	private String datasetInit;
	private boolean replace;
	private String einheit;

	public EH_Erg(String bez, String datasetInit, boolean replace, String einheit) {
		this.bez = bez.trim();
		this.datasetInit = datasetInit.trim();
		this.replace = replace;
		this.einheit = einheit.trim();
	}

	public String getBez() {
		return bez;
	}

	public void setBez(String bez) {
		this.bez = bez;
	}

	public String getDatasetInit() {
		return datasetInit;
	}

	public void setDatasetInit(String datasetInit) {
		this.datasetInit = datasetInit;
	}

	public boolean isReplace() {
		return replace;
	}

	public void setReplace(boolean replace) {
		this.replace = replace;
	}

	public String getEinheit() {
		return einheit;
	}

	public void setEinheit(String einheit) {
		this.einheit = einheit;
	}
}
