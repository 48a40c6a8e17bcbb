/*
 * Describes a parametric curve in which functionX and functionY both depend on one parameter var.
 * It binds axes named x and y plus a parameter axis named after var. calcEinheit writes the stored
 * units onto these three axes, so setAchsen must run first. getConstants collects the free names
 * of both expressions.
 */
package plugins.plot;

import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.Calculate;
import daten.math.einheiten.Einheit;

import java.util.Vector;

public class PlotFunctionParametric2D extends PlotFunction {
	public final String var;
	public Einheit varEinheit=Einheit.EINS;
	public final CalcErgebnis functionX;
	public final CalcErgebnis functionY;
	/**
	 * Units for the x and y results; nothing in this class changes them from EINS.
	 */
	public Einheit funcXEinheit=Einheit.EINS;
	public Einheit funcYEinheit=Einheit.EINS;
	public Achse pAchse;
	public int n;
	public double[]par;
	public double[]ergX;
	public double[]ergY;
	
	public PlotFunctionParametric2D(String name,String var,CalcErgebnis functionX,CalcErgebnis functionY){
		this.name = name;
		this.var = var;
		this.functionX = functionX;
		this.functionY = functionY;
		this.n=1000;
	}

	@Override
	public Vector<String> getConstants() {
		Vector<String> ret = functionX.getVars();
		// Each name from functionY that is not already listed is added, so shared constants appear
		// once; the parameter and the math constants are removed afterwards.
		for(String v:functionY.getVars()){
			boolean found = false;
			for(String r:ret){
				if(r.equals(v)){
					found = true;
				}
			}
			if(!found){
				ret.add(v);
			}
		}
		ret.remove(var);
		for(String c:Calculate.getConstants(Calculate.CONST.MATH).keySet()){
			ret.remove(c);
		}
		return ret;
	}

	@Override
	public void setAchsen(Vector<Achse> achsen,int width,int height) {
		Achse a;
		boolean found = false;
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			// Axes are looked up by the fixed names x and y, not by the parameter, so several
			// parametric curves share one pair.
			if(a.getVar().equals("x")&&a.orientierung==Achse.ORIENTIERUNG.HORIZONTAL){
				xAchse = a;
				found = true;
			}
		}
		if(!found){
			xAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL,width,-10,10,Achse.SKALA.LINEAR,"x",Einheit.EINS);
			achsen.add(xAchse);
		}
		found = false;
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			if(a.getVar().equals("y")&&a.orientierung==Achse.ORIENTIERUNG.VERTIKAL){
				yAchse = a;
				found = true;
			}
		}
		if(!found){
			yAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL,height,10,-10,Achse.SKALA.LINEAR,"y",Einheit.EINS);
			achsen.add(yAchse);
		}
		found = false;
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			if(a.getVar().equals(var)&&a.orientierung==Achse.ORIENTIERUNG.PARAMETER){
				pAchse = a;
				found = true;
			}
		}
		if(!found){
			// A new parameter axis gets a fixed length of 1000 instead of width or height.
			pAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.PARAMETER,1000,-10,10,Achse.SKALA.LINEAR,var,Einheit.EINS);
			achsen.add(pAchse);
		}
	}

	/**
	 * setzt die Einheit des Parameters, falls der Name passt
	 */
	@Override
	public void setParameterEinheit(String var, Einheit e) {
		if(var.equals(this.var)){
			varEinheit = e;
		}
	}

	/**
	 * setzt die Einheiten der Achsen
	 */
	@Override
	public void calcEinheit(VarHash vars) {
		// The units come straight from the fields; no unit check on the expressions happens here.
		pAchse.setEinheit(varEinheit);
		xAchse.setEinheit(funcXEinheit);
		yAchse.setEinheit(funcYEinheit);
	}

	/**
	 * setzt die Anzahl der zu berechnenden Werte für den Parameter var
	 */
	@Override
	public void setWerteAnzahl(int n,String var) {
		// The name is trimmed before comparison, as in the other plot functions.
		if(var.trim().equals(this.var)){
			this.n = n;
		}
	}

	@Override
	public String toString() {
		return name+"("+var+"):["+functionX+","+functionY+"]";
	}
	
	
}
