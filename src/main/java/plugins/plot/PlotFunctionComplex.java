/*
 * Describes a complex-valued function of one real variable, plotted with its real part on a
 * horizontal axis and its imaginary part on a vertical one. It also uses a parameter axis and
 * separate axes for phase and magnitude. A function in s is turned into a frequency response in
 * the constructor by putting i*w in place of s. Results go per sample into parallel arrays through
 * setErg, which keeps the phase continuous. As in the other plot functions, setAchsen must run
 * before calcEinheit.
 */
package plugins.plot;

import daten.math.VarHash;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.Complex;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.FunctionParameter;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;

import java.awt.Color;
import java.util.Vector;

public class PlotFunctionComplex extends PlotFunction {
	public final String var;
	public Einheit varEinheit=Einheit.EINS;
	public final CalcErgebnis function;
	public Einheit funcEinheit=Einheit.EINS;
	public Achse pAchse;
	public Achse aAchse;
	public Achse bAchse;
	public int n;
	public double[]par;
	public double[]ergRe;
	public double[]ergIm;
	public double[]ergAbs;
	public double[]ergArg;
	Color argColor = Color.red;
	float argStroke=2f;
	/**
	 * setzt den Frequenzgang wert ein aber stellt dabei sicher, das das argument dabei immer stetig ist
	 * @param index
	 * @param erg
	 */
	public void setErg(int index,Complex erg) {
		// Each array is bounds-checked on its own, so an index outside one array only skips that
		// array and never throws.
		if(index<ergRe.length&&index>=0){
			ergRe[index]=erg.getReal();
		}
		if(index<ergIm.length&&index>=0){
			ergIm[index]=erg.getImag();
		}
		if(index<ergAbs.length&&index>=0){
			ergAbs[index]=erg.getAbs();
		}
		if(index<ergArg.length&&index>=0){
			if(index==0){
				ergArg[index]=erg.getArg();
			}else{
				// The new angle is shifted by whole turns until it lies within π of the previous
				// sample. Example: previous 3.0 and new -3.0 give a gap of 6.0 > π; since -3.0 is
				// smaller, 2π is added, giving about 3.28, a gap of 0.28. This relies on the
				// samples being set in increasing index order.
				double argalt = ergArg[index-1];
				double arg = erg.getArg();
				while(Math.abs(arg-argalt)>Math.PI){
					arg+=(arg<argalt)?2*Math.PI:-2*Math.PI;
				}
				ergArg[index]=arg;
			}
		}
	}

	public PlotFunctionComplex(String name,String var,CalcErgebnis function){		
		//wenn es eine Frequenzgangs funktion ist, dann wird s einfach bei i*omega eingesetzt
		this.name = name;
		// For a variable named s, Maxima evaluates the expression with s replaced by i*w, and the
		// object then plots over w. getConstants, setParameterEinheit and setWerteAnzahl therefore
		// expect w, not s.
		if(var.equals("s")){
			this.var = "w";
			CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL,CalcParams.CALCMODE.MAXIMA);
			VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
			CalcErgebnis newfunction = Calculate.calculate("ev("+function+",s=i*w)",v,cp);
			this.function = newfunction;
		}else{
			this.var = var;
			this.function = function;
		}
		this.n=1000;
	}

	@Override
	public Vector<String> getConstants() {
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
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			// The real and imaginary axes are found by the names Re and Im followed by the
			// function name; the last match in the list wins.
			if(a.getVar().equals("Re"+name)&&a.orientierung==Achse.ORIENTIERUNG.HORIZONTAL){
				xAchse = a;
				found = true;
			}
		}
		if(!found){
			xAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.HORIZONTAL,width,-10,10,Achse.SKALA.LINEAR,"Re"+name,Einheit.EINS);
			achsen.add(xAchse);
		}
		found = false;
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			if(a.getVar().equals("Im"+name)&&a.orientierung==Achse.ORIENTIERUNG.VERTIKAL){
				yAchse = a;
				found = true;
			}
		}
		if(!found){
			yAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.VERTIKAL,height,10,-10,Achse.SKALA.LINEAR,"Im"+name,Einheit.EINS);
			achsen.add(yAchse);
		}
		found = false;
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			// The parameter, phase and magnitude axes are matched by orientation alone, so every
			// such function in one plot shares them.
			if(a.orientierung==Achse.ORIENTIERUNG.PARAMETER){
				pAchse = a;
				found = true;
			}
		}
		if(!found){
			// The default parameter axis is logarithmic, named frequency, with scale limits -1 and
			// 4.
			pAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.PARAMETER,width,-10,10,Achse.SKALA.LOG,"frequency",Einheit.EINS);
			pAchse.setMinMaxSkala(-1,4);
			achsen.add(pAchse);
		}
		found = false;
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			if(a.orientierung==Achse.ORIENTIERUNG.WINKEL){
				aAchse = a;
				found = true;
			}
		}
		if(!found){
			aAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.WINKEL,height,10,-10,Achse.SKALA.LINEAR,"arg",Einheit.EINS);
			// The phase axis gets the unit ° and scale limits from π down to -π.
			aAchse.setEinheit(Einheit.parseEinheit("°"));
			aAchse.setMinMaxSkala(Math.PI,-Math.PI);
			achsen.add(aAchse);
		}
		found = false;
		for(int i=0;i<achsen.size();i++){
			a=achsen.get(i);
			if(a.orientierung==Achse.ORIENTIERUNG.BETRAG){
				bAchse = a;
				found = true;
			}
		}
		if(!found){
			// The magnitude axis uses a dB scale with limits from 20 down to -40.
			bAchse = Achse.newAchseBereich(Achse.ORIENTIERUNG.BETRAG,height,10,-10,Achse.SKALA.dB,"abs",Einheit.EINS);
			bAchse.setMinMaxSkala(20,-40);
			achsen.add(bAchse);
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

	/**
	 * Berechnet die Einheit und setzt die Einheiten der Achsen
	 */
	@Override
	public void calcEinheit(VarHash vars) {
		if(function instanceof CalcNumerical){
			funcEinheit = ((CalcNumerical)function).getOriginalEinheit();
		}
		if(function instanceof CalcSymbol){
			// Unlike the real-valued variant, other variables take their original unit straight
			// from vars, with no optimization and no fallback, so a null unit is passed on as it
			// is.
			Vector<FunctionParameter> fp = new Vector<FunctionParameter>();
			fp.add(new FunctionParameter(var,varEinheit));
			for(String v:function.getVars()){
				boolean found = false;
				for(FunctionParameter f:fp){
					if(f.getName().equals(v)){
						found = true;
					}
				}
				if(!found){
					fp.add(new FunctionParameter(v,vars.getErgebnis(v).getOriginalEinheit()));
				}
			}
			CalcSymbol.EinheitsCheck ch = ((CalcSymbol)function).checkEinheit(fp, new CalcParams(ZielEinheit.OPTMODE.FULL,CalcParams.CALCMODE.MAXIMA));
			if(ch.getResult()!=CalcSymbol.EinheitsCheck.RESULT.OK||!(ch.getEinheit() instanceof RechenEinheitNumeric)){
				throw new RuntimeException("Einheitenfehler in "+function);
			}
			RechenEinheitNumeric re = (RechenEinheitNumeric)ch.getEinheit();
			Einheit eh = re.getOptEinheit();
			funcEinheit = eh;
		}
		// The real and imaginary parts share one unit, so both axes receive funcEinheit and lose
		// any unit they had; varEinheit is not applied to any axis here.
		yAchse.setEinheit(funcEinheit);
		xAchse.setEinheit(funcEinheit);
	}

	/**
	 * setzt die Anzahl der zu berechnenden Werte für den Parameter var
	 */
	@Override
	public void setWerteAnzahl(int n,String var) {
		// The name is trimmed before comparison; after an s substitution it must be w.
		if(var.trim().equals(this.var)){
			this.n = n;
		}
	}
	
}
