package drabevan.graphic;

import java.awt.Color;
import java.util.Vector;

/**
 * Klasse mit allen relevanten Daten eines einzelnen Kanals darunter samplewerte und deren Analyse (min max usw)
 *
 */

public class OsziChannel {

	public enum KOPPLUNG{AC,DC,GND,OFF}
	
	/**
	 * Ergebnisse der Signal-Analyse wie min,max,Startwert
	 *
	 */
	public static class SignalAnalyse{
		
		/**abgetastetes Minimum */
		Double min=null;
		
		/**abgetastetes Maximum */
		Double max=null;
		
		/**Evtl. Periode bzw. Einschwingzeit */
		double T=0;
		
		/**Startwert */
		double yT=0;
		
		/*frühester Zeitpunkt nahe dem Minimum*/
		double tmin=0;
		
		/*frühester Zeitpunkt nahe dem Maximum*/
		double tmax=0;
		
		/*Amplitude*/
		double A=0;
		
		/*Endwert, falls das Signal konstant ausläuft*/
		Double EW=null;
		
		
	}
	
	public int number=1;
	/*DC,AC,...*/
	
	public OsziChannel.KOPPLUNG kopplung=KOPPLUNG.DC;
	
	/*Wert pro Division des Bildschirms*/
	public double sizeDivY=1.0;

	/*Offset in Anzahl Teil-Divisionen des Bildschirms*/
	public double offset=4.0;

	/*Color des Signals */
	public Color color=null;

	/*Einheit für Divison*/
	public String einheit="V";

	/*Signaldaten*/
	public OsziSignal signal;
	
	/*Daten der initialen Signal-Analyse*/
	public OsziChannel.SignalAnalyse werte=null;
	
	/*Autoscale Ja/Nein*/
	public boolean autoscale=true;
	
	/*Punkte des Kanals, XArray*/
	public double[] pX;
	/*Punkte des Kanals, YArray*/
	public double[] pY;
	
	public double size=3;
	public int fill=0;
	
	
	/**
	 * @param nr Kanalnummer -> CHnr
	 */
	public OsziChannel(int nr){
		// The default signal is the constant 0, named CH<nr>.
		signal=new SignalFunction(nr);
	}
	
	
		
	/**
	 * Setzt die optimalen DIV-einstellungen für dieses Signal (nur im Zeitbereich <TMIN,TMAX>)
	 * @param divY
	 * @param tmin
	 * @param tmax
	 */
	public void setOptimalOffsetAndDiv(int divY,double tmin,double tmax){
		double[] minmax=signal.getMinMax(tmin, tmax);
		double min=minmax[0];
		double max=minmax[1];
		
		double middle=(max+min)/2;
		// For a flat signal sizeDivY keeps its old value, which avoids a zero span.
		if (max-min!=0){
			sizeDivY=Oszi.optimalDiv(divY,max-min);
		}
		// This puts the middle value near the screen centre in whole divisions. For example,
		// divY=8, middle=2.5 and sizeDivY=1 give offset 4-2=2; an odd divY is halved with integer
		// division.
		offset=divY/2-(int)(middle/sizeDivY);	
	}
	
	
	public void setOptimalDiv(int divY,double tmin,double tmax){
		double[] minmax=signal.getMinMax(tmin, tmax);
		double min=minmax[0];
		double max=minmax[1];
		
		if (max-min!=0){
			sizeDivY=Oszi.optimalDiv(divY,max-min);
		}
	}
	
	public void analyse(){
		werte=new SignalAnalyse();
		double TMIN,TMAX,TEND,dT,t=0;
		int NMAX;
		
		// The step grows tenfold from 1e-12. With 200 samples at dT=10 the sampling reaches
		// t=1990, just before TEND.
		TMIN=1e-12;TMAX=10;//Bereich der Abtastschrittweiten
		NMAX=200;//Abtastpunkte je Schrittweite
		TEND=2000;//Zeitpunkt, ab dem der Endwert geprüft wird
		double Delta=0.01;//relative Toleranz bezogen auf die Amplitude
		
		werte.yT=signal.getSignal(0);
		// The sample just before t=0 seeds min and max, so a jump at t=0 is caught. The negative
		// tmin and tmax it sets are replaced later.
		double y=signal.getSignal(-TMIN);
		if (Double.isFinite(y)){
			werte.min=y;
			werte.max=y;
		
			werte.tmin=-TMIN;
			werte.tmax=-TMIN;
		}
		// Non-finite values never enter min or max.
		if ((werte.min==null&&Double.isFinite(werte.yT))||(werte.min!=null&&Double.isFinite(werte.yT)&&werte.yT<werte.min))werte.min=werte.yT;
		if ((werte.max==null&&Double.isFinite(werte.yT))||(werte.max!=null&&Double.isFinite(werte.yT)&&werte.yT>werte.max))werte.max=werte.yT;
		/*Abtastwerte {t,y}*/
		Vector<double[]> werteV=new Vector<>();
		/*Hauptschleife für Abtastschrittweiten, jeweils Faktor 10 größer*/
		for(dT=TMIN;dT<=TMAX;dT*=10){
			/*Unterschleife für einzelne Schritte mit der aktuellen Schrittweite*/
			for(int i=0;i<NMAX;i++){
				t=dT*i;
				y=signal.getSignal(t);
				if ((werte.min==null&&Double.isFinite(y))||(werte.min!=null&&Double.isFinite(y)&&y<werte.min))werte.min=y;
				if ((werte.max==null&&Double.isFinite(y))||(werte.max!=null&&Double.isFinite(y)&&y>werte.max))werte.max=y;
				if (Double.isFinite(y))werteV.add(new double[]{t,y});
			}
		}
		
		/*Amplitude bestimmen und evtl. nicht erzeugbare Signale dadurch aussortieren*/
		werte.A=werte.max-werte.min;
		// An amplitude below 1e-10 counts as no signal, so T stays 0 and EW stays null.
		if (werte.A<1e-10){
			werte.A=0;
			werte.tmax=0;
			werte.tmin=0;
		return;}//Keine Amplitude ( = keine Veränderung) vorhanden -> kein richtiges Signal

		 for(double[] w:werteV){
			// This finds the earliest positive time within 1% of the amplitude from the minimum;
			// t=0 is skipped.
			if ((Math.abs((w[1]-werte.min)/werte.A)<Delta)&&(werte.tmin<=0||w[0]<werte.tmin)&&w[0]!=0)werte.tmin=w[0];
		}
		for(double[] w:werteV){
			 if ((Math.abs((werte.max-w[1])/werte.A)<Delta)&&(werte.tmax<=0||w[0]<werte.tmax)&&w[0]!=0)werte.tmax=w[0];
		}
		
		 
		 // The candidate end value is the last finite sample taken, which comes from the largest
		 // step.
		 werte.EW=werteV.get(werteV.size()-1)[1];
		 /*Endwert nur gültig, wenn das Signal nach TEND dabei bleibt*/
		for(dT=TMIN;dT<=TMAX;dT*=10){
			// Probes just after TEND; any deviation above 1% of A discards the end value.
			y=signal.getSignal(TEND+dT);
			if (werte.EW!=null&&Math.abs((werte.EW-y)/werte.A)>Delta){
				werte.EW=null;
			}
		}
		
		if (werte.EW!=null){
			//T ist der letzte Zeitpunkt, an dem das Signal noch vom Endwert abweicht
			double tEW=0;
			for(double[] w:werteV){
				 // Sample times restart at each step size, so the largest time is tracked
				 // explicitly.
				 if (((Math.abs((werte.EW-w[1])/werte.A))>Delta)&&(w[0]>tEW))tEW=w[0];
			}
			werte.T=tEW;
			return;
		}
		// For a sine of period 1, the maximum is at 0.25 and the minimum at 0.75, giving
		// T=0.5*2.1=1.05.
		werte.T=Math.abs(werte.tmax-werte.tmin)*2.1;
		
	}
		
	
}
