/*
 * Assembles one Maxima script that solves the circuit's equation systems: Laplace and DC always,
 * and the null-plus, infinity and switched-Laplace systems only when numberSwitches is above zero.
 * Each part's equations and unknowns are gathered per mode and the circuit's own are appended.
 * Each system is then cleared, defined and solved in turn. Fixed part values are assigned first.
 * For LC circuits, each unknown is also evaluated at s = j·2πf and split into magnitude, angle,
 * real and imaginary parts.
 */
package daten.plugins.elektrotechnik;

import daten.math.Werte;
import daten.math.parser.Element;
import daten.plugins.zweipol.ZPObjektVariable;
import daten.plugins.zweipol.Zweipol;

import java.util.Vector;

public class GSSchaltung extends Schaltung implements CalcableGS {

	public GSSchaltung(Element e) throws Exception {
		super(e);
	}

	@Override
	public void calcBauteilListe(Vector<Zweipol> ZP) {

		// Each sub-part adds its own components to ZP.
		for (Zweipol zx : Z)
			zx.calcBauteilListe(ZP);

	}

	public String getMaxima() {

		// Statements are joined by "$", Maxima's output-suppressing terminator; s is declared
		// complex for the Laplace results.
		String ret = "declare(s,complex)$";
		boolean isLC = isLC();
		int numberSwitches = numberSwitches();

		Vector<String> GS = new Vector<String>();
		Vector<String> LV = new Vector<String>();
		Vector<String> GSAP = new Vector<String>();
		Vector<String> LVAP = new Vector<String>();
		Vector<String> GSNP = new Vector<String>();
		Vector<String> LVNP = new Vector<String>();
		Vector<String> GSINF = new Vector<String>();
		Vector<String> LVINF = new Vector<String>();
		Vector<String> GSS = new Vector<String>();
		Vector<String> LVS = new Vector<String>();

		for (Zweipol zp : Z) {
			GS.addAll(zp.getMaximaGSVect(GSMODE.LAPLACE));
			LV.addAll(zp.getLoesungsVektor(GSMODE.LAPLACE, ""));

			GSAP.addAll(zp.getMaximaGSVect(GSMODE.DC));
			LVAP.addAll(zp.getLoesungsVektor(GSMODE.DC, ""));
			if (numberSwitches > 0) {
				GSNP.addAll(zp.getMaximaGSVect(GSMODE.SWITCH_NULL_PLUS));
				LVNP.addAll(zp.getLoesungsVektor(GSMODE.SWITCH_NULL_PLUS, ""));
				GSINF.addAll(zp.getMaximaGSVect(GSMODE.SWITCH_INF));
				LVINF.addAll(zp.getLoesungsVektor(GSMODE.SWITCH_INF, ""));
				GSS.addAll(zp.getMaximaGSVect(GSMODE.SWITCH_LAPLACE));
				LVS.addAll(zp.getLoesungsVektor(GSMODE.SWITCH_LAPLACE, ""));
			}
		}

		// Circuit-level equations follow those of the parts.
		getMaximaVect(GS, LV, GSMODE.LAPLACE);
		getMaximaVect(GSAP, LVAP, GSMODE.DC);
		if (numberSwitches > 0) {
			getMaximaVect(GSNP, LVNP, GSMODE.SWITCH_NULL_PLUS);
			getMaximaVect(GSINF, LVINF, GSMODE.SWITCH_INF);
			getMaximaVect(GSS, LVS, GSMODE.SWITCH_LAPLACE);
		}

		// Fixed values are written as Maxima assignments ahead of every equation system.
		for (Zweipol zx : getBauteilListe()) {
			if (zx instanceof ZPObjektVariable) {
				ZPObjektVariable zo = (ZPObjektVariable) zx;
				if (zo.getFixwert() != null) {
					ret += zx.getName() + ":" + Werte.parseWert(zo.getFixwert());
					ret += "$";
				}
			}
		}

		// Gleichungssysteme
		ret += "kill(" + killLV(LV) + ")";
		ret += "$GS:" + maximaGS(GS);
		ret += "$LV:" + maximaLV(LV);

		ret += "$L:solve(GS,LV)";
		ret += maximaLoesung(LV, "L");

		// For non-LC circuits the DC input voltage is tied to the Laplace input Ue; the switched
		// modes below reuse dcUe.
		if (!isLC)
			ret += "$dcUe:Ue";

		ret += "$kill(" + killLV(LVAP) + ")";
		ret += "$GSAP:" + maximaGS(GSAP);
		ret += "$LVAP:" + maximaLV(LVAP);
		ret += "$LAP:solve(GSAP,LVAP)";
		ret += maximaLoesung(LVAP, "LAP");

		if (numberSwitches > 0) {
			ret += "$npUe:dcUe";
			ret += "$infUe:dcUe";
			ret += "$sUe:dcUe";

			ret += "$kill(" + killLV(LVNP) + ")";
			ret += "$GSNP:" + maximaGS(GSNP);
			ret += "$LVNP:" + maximaLV(LVNP);
			ret += "$LNP:solve(GSNP,LVNP)";
			ret += maximaLoesung(LVNP, "LNP");

			ret += "$kill(" + killLV(LVINF) + ")";
			ret += "$GSINF:" + maximaGS(GSINF);
			ret += "$LVINF:" + maximaLV(LVINF);
			ret += "$LINF:solve(GSINF,LVINF)";
			ret += maximaLoesung(LVINF, "LINF");

			ret += "$kill(" + killLV(LVS) + ")";
			ret += "$GSS:" + maximaGS(GSS);
			ret += "$LVS:" + maximaLV(LVS);
			ret += "$LS:solve(GSS,LVS)";
			ret += maximaLoesung(LVS, "LS");
		}

		// %i and %pi are Maxima's imaginary unit and pi, so s becomes j·2πf.
		String s = "s=%i*2*%pi*f";

		if (isZweipol()) {
			// Overall impedance is input voltage over input current; Rges is the same ratio from
			// the DC solution.
			ret += "$Zges:Ue/Ie";

			if (isLC) {
				ret += "$cZges:cRectform(ratsimp(ev(Zges," + s + ")))";
				ret += "$absZges:cAbs(cZges)$argZges:cArg(cZges)$reZges:cRe(cZges)$imZges:cIm(cZges)";
			}

			ret += "$Rges:dcUe/dcIe";

		}

		if (isLC) {
			// Maxima Funktionen vorbereiten
			for (String l : LV) {

				// E.g. an unknown Ua yields cUa, absUa, argUa, reUa and imUa.
				ret += "$c" + l + ":ratsimp(ev(" + l + "," + s + "))";

				ret += "$abs" + l + ":cAbs(c" + l + ")$arg" + l + ":cArg(c" + l + ")";
				ret += "$re" + l + ":cRe(c" + l + ")$im" + l + ":cIm(c" + l + ")";

			}
		}

		return ret;

	}

}
