package drabevan.graphic;

public interface OsziSignal {

	public double getSignal(double t);//Liefert den Signalwert zum Zeitpunkt t
	
	/**
	 * Returns {min, max} over [tmin, tmax].
	 */
	public double[] getMinMax(double tmin, double tmax);
	
	public String getName();
	
	public void setName(String name);
	
	
}
