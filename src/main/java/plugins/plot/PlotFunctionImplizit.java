/*
 * Describes an implicit curve in two variables, held as an expression together with a boolean grid
 * erg and one sample count per variable. The first variable is bound to a horizontal axis and the
 * second to a vertical one. calcEinheit only copies the variables' units onto those axes, so
 * setAchsen must run first.
 */
package plugins.plot;

import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.Calculate;
import daten.math.einheiten.Einheit;

import java.util.Vector;

public class PlotFunctionImplizit extends PlotFunction {
	public final String[] vars;
	public Einheit[] varEinheit={Einheit.EINS,Einheit.EINS};
	public final CalcErgebnis function;
	public Einheit funcEinheit=Einheit.EINS;
	public boolean[][]erg;
	/**
	 * Sample counts for vars[0] and vars[1], both 1000 at the start.
	 */
	public int[] n;

	public PlotFunctionImplizit(String name,String var1,String var2,CalcErgebnis function){
		this.name = name;
		this.vars = new String[]{var1,var2};
		this.n=new int[]{1000,1000};
		this.function = function;
	}

	@Override
	public Vector<String> getConstants() {
		Vector<String> ret = function.getVars();
		// Both plot variables are removed, each only once, along with the math constants.
		for(String v:vars){
			ret.remove(v);
		}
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
			if(a.getVar().equals(vars[0])&&a.orientierung==Achse.ORIENTIERUNG.HORIZONTAL){
				xAchse = a;
				found = true;
			}
		}
		if(!found){
			xAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL,width,-10,10,Achse.SKALA.LINEAR,vars[0],Einheit.EINS);
			achsen.add(xAchse);
		}
		found = false;
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			if(a.getVar().equals(vars[1])&&a.orientierung==Achse.ORIENTIERUNG.VERTIKAL){
				yAchse = a;
				found = true;
			}
		}
		if(!found){
			yAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL,height,10,-10,Achse.SKALA.LINEAR,vars[1],Einheit.EINS);
			achsen.add(yAchse);
		}
	}

	/**
	 * setzt die Einheit der Parameter, deren Name passt
	 */
	@Override
	public void setParameterEinheit(String var, Einheit e) {
		// Both checks run, so if the two variable names are equal, both units are set.
		if(var.equals(vars[0])){
			varEinheit[0] = e;
		}
		if(var.equals(vars[1])){
			varEinheit[1] = e;
		}
	}

	/**
	 * setzt die Einheiten der Achsen
	 */
	@Override
	public void calcEinheit(VarHash vars) {
		// funcEinheit plays no part here; the axes take only the units set for the two variables.
		xAchse.setEinheit(varEinheit[0]);yAchse.setEinheit(varEinheit[1]);
	}

	/**
	 * setzt die Anzahl der zu berechnenden Werte für den Parameter var
	 */
	@Override
	public void setWerteAnzahl(int n,String var) {
		// The two entries of varEinheit serve as indices into vars and n, which have the same
		// length.
		for(int i=0;i<varEinheit.length;i++){
			if(var.trim().equals(vars[i])){
				this.n[i] = n;
			}
		}
	}
	

	/**
	 * gibt den String der Funktion zurück
	 */
	@Override
	public String toString(){
		return name+"("+vars[0]+","+vars[1]+"):"+function;
	}
	
}
