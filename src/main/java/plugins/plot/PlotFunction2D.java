/*
 * Describes a real function of one variable for plotting. It lists the free constants, binds or
 * creates a horizontal axis for the variable and a vertical axis for the function name, and works
 * out the function's unit to label both axes. setAchsen has to run before calcEinheit, because
 * calcEinheit writes units into xAchse and yAchse. The sample count n starts at 1000 and changes
 * only when the given name matches the variable.
 */
package plugins.plot;

import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.FunctionParameter;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;

import java.util.Vector;

public class PlotFunction2D extends PlotFunction {
	public final String var;
	public Einheit varEinheit=Einheit.EINS;
	public final CalcErgebnis function;
	public Einheit funcEinheit=Einheit.EINS;
	/**
	 * Number of samples along var; it stays 1000 until setWerteAnzahl is called with a matching
	 * name.
	 */
	public int n;
	public double[] par;
	public double[] erg;

	public PlotFunction2D(String name,String var,CalcErgebnis function){
		this.name = name;
		this.var = var;
		this.function = function;
		this.n=1000;
	}

	@Override
	public Vector<String> getConstants() {
		// Returns every variable of the expression except the plot variable and the math
		// constants; Vector.remove drops only the first occurrence of each name.
		Vector<String> ret = function.getVars();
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
		// The loop has no break, so if several horizontal axes carry the variable's name, the last
		// one wins. A missing axis is created with range -10 to 10 and unit EINS and added to the
		// shared list, where other functions can find it.
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			if(a.getVar().equals(var)&&a.orientierung==Achse.ORIENTIERUNG.HORIZONTAL){
				xAchse = a;
				found = true;
			}
		}
		if(!found){
			xAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL,width,-10,10,Achse.SKALA.LINEAR,var,Einheit.EINS);
			achsen.add(xAchse);
		}
		found = false;
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			if(a.getVar().equals(name)&&a.orientierung==Achse.ORIENTIERUNG.VERTIKAL){
				yAchse = a;
				found = true;
			}
		}
		if(!found){
			// The vertical default range is given as 10 down to -10, the reverse order of the
			// horizontal one.
			yAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL,height,10,-10,Achse.SKALA.LINEAR,name,Einheit.EINS);
			achsen.add(yAchse);
		}
	}

	/**
	 * gibt den String der Funktion zurück
	 */
	@Override
	public String toString(){
		return name+"("+var+"):"+function;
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

	@Override
	public void calcEinheit(VarHash vars) {
		// A numeric result already carries its unit; a symbolic one needs a unit check against its
		// parameters.
		if(function instanceof CalcNumerical){
			funcEinheit = ((CalcNumerical)function).getOriginalEinheit();
		}
		if(function instanceof CalcSymbol){
			Vector<FunctionParameter> fp = new Vector<FunctionParameter>();
			fp.add(new FunctionParameter(var,varEinheit));
			// The plot variable goes first with its set unit, and every other variable's unit is
			// looked up in vars, so each must be present there. The found check keeps names
			// already listed, including the plot variable, from being added twice.
			for(String v:function.getVars()){
				boolean found = false;
				for(FunctionParameter f:fp){
					if(f.getName().equals(v)){
						found = true;
					}
				}
				if(!found){
					CalcErgebnis ce=vars.getErgebnis(v).optimize(new CalcParams(ZielEinheit.OPTMODE.FULL));
					Einheit eh = ce.getOriginalEinheit();
					// When the optimized value has no original unit, the optimal unit of its
					// calculation unit is used instead.
					if(eh==null){
						RechenEinheitNumeric re = ce.getRechenEinheit();
						eh = re.getOptEinheit();
					}
					fp.add(new FunctionParameter(v,eh));
				}
			}
			CalcSymbol.EinheitsCheck ch = ((CalcSymbol)function).checkEinheit(fp, new CalcParams(ZielEinheit.OPTMODE.FULL,CalcParams.CALCMODE.MAXIMA));
			// A failed check or a non-numeric unit aborts with a RuntimeException that names the
			// function.
			if(ch.getResult()!=CalcSymbol.EinheitsCheck.RESULT.OK||!(ch.getEinheit() instanceof RechenEinheitNumeric)){
				throw new RuntimeException("Einheitenfehler in "+function);
			}
			RechenEinheitNumeric re = (RechenEinheitNumeric)ch.getEinheit();
			Einheit eh = re.getOptEinheit();
			funcEinheit = eh;
		}
		// The y axis keeps a unit it already has if the dimension matches, so a chosen mm stays
		// for a result in m; only null or a different dimension is replaced. The x axis always
		// takes varEinheit.
		if(yAchse.getEinheit()==null||!yAchse.getEinheit().equalsDimension(funcEinheit)){
			yAchse.setEinheit(funcEinheit);
		}
		xAchse.setEinheit(varEinheit);
	}

	/**
	 * setzt die Anzahl der zu berechnenden Werte für den Parameter var
	 */
	@Override
	public void setWerteAnzahl(int n,String var) {
		// The name is trimmed before comparison, unlike in setParameterEinheit.
		if(var.trim().equals(this.var)){
			this.n = n;
		}
	}
	
}
