package daten.plugins.elektrotechnik;

import daten.database.Question;
import daten.math.parser.Element;
import daten.math.parser.Separator;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.zweipol.ZPDraht;
import daten.plugins.zweipol.ZPObjektVariable;
import daten.plugins.zweipol.ZPParallel;
import daten.plugins.zweipol.ZPSerie;
import daten.plugins.zweipol.Zweipol;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;

import drabevan.graphic.coords.GO;

/**
 * Circuit made of the comma-separated two-poles of the config, e.g. "U1,R1,C1,LL".
 * <p>
 * A leading source (U..., I...) drives the rest from the input terminals (Ue, Ie). The rest is a
 * ladder read from the input to the output: the last two parts are in parallel at the output, and
 * going back to the input the parts take turns in series and in parallel, so "R1,C1,LL" is
 * R1+(C1|LL). Zp is that ladder as one two-pole seen from the input; with one part it is this
 * part (a two-pole circuit). With more parts the circuit is a two-port with the output voltage Ua
 * across the last two parts: open (a four-pole) when the last part is LL, else terminated by it.
 * </p>
 * The three-phase and op-amp circuits build their own parts and leave Z empty.
 */
public abstract class Schaltung implements PaintableSchaltung, CalcableEL {

	/** Separator of the entries in getAngabe */
	public static String KOMMA = ", ";

	/** The top-level parts, in the order of the config */
	protected Vector<Zweipol> Z = new Vector<Zweipol>();
	/** The ladder as one two-pole seen from the input */
	protected Zweipol Zp = null;
	/** Copy of Zp for the phasor diagram, reduced to series and parallel groups */
	protected Zweipol ZpRed = null;

	protected int Sb = 1;
	protected int Sh = 1;

	public boolean UIunderline = false;

	public Zweipol.PaintPfeil PaintUePfeil = new Zweipol.PaintPfeil();
	public Zweipol.PaintPfeil PaintIePfeil = new Zweipol.PaintPfeil();
	public Zweipol.PaintPfeil PaintUaPfeil = new Zweipol.PaintPfeil();
	public String alternativNameUe = "";
	public String alternativNameIe = "";
	public String alternativNameUa = "";

	/** Circuits that build their own parts: Zp and ZpRed only hold the settings of the input */
	public Schaltung() {
		Zp = ZpRed = new ZPDraht();
	}

	/**
	 * A Separator gives one part per non-null argument, anything else a single part. Brackets are
	 * removed and series/parallel chains merged before the ladder is built; the names are then
	 * given over the whole circuit, the source first.
	 */
	public Schaltung(Element e) throws Exception {
		if (e instanceof Separator) {
			for (Element a : ((Separator) e).getArguments())
				if (a != null)
					Z.add((Zweipol) a.getParseableObject());
		} else
			Z.add((Zweipol) e.getParseableObject());
		for (int i = 0; i < Z.size(); i++)
			Z.set(i, Z.get(i).delKlammern().reduceSerPar());
		Vector<Zweipol> N = getNetz();
		if (N.size() > 0) {
			Zp = N.lastElement();
			for (int i = N.size() - 2; i >= 0; i--)
				Zp = (N.size() - i) % 2 == 0 ? new ZPParallel("", N.get(i), Zp) : new ZPSerie("", N.get(i), Zp);
		}
		HashSet<String> names = new HashSet<String>();
		HashSet<String> Vnames = new HashSet<String>();
		for (Zweipol zx : Z)
			zx.getNames(Vnames);
		if (getQuelle() != null)
			getQuelle().setNames(names, Vnames);
		if (Zp != null) {
			Zp.setNames(names, Vnames);
			ZpRed = Zp.clone().reduceDraht().reduceSerPar();
		}
	}

	/** The source that drives the circuit: a leading voltage or current source, else null */
	public Zweipol getQuelle() {
		if (Z.size() > 1 && (Z.get(0).getType() == Zweipol.ZPType.UQ || Z.get(0).getType() == Zweipol.ZPType.IQ))
			return Z.get(0);
		return null;
	}

	/** The parts without the source */
	private Vector<Zweipol> getNetz() {
		Vector<Zweipol> N = new Vector<Zweipol>(Z);
		if (getQuelle() != null)
			N.remove(0);
		return N;
	}

	public Vector<Zweipol> getZ() {
		return Z;
	}

	public Zweipol getZ(int i) {
		return Z.get(i);
	}

	public Zweipol getZp() {
		return Zp;
	}

	public void setZp(Zweipol Zp) {
		this.Zp = Zp;
	}

	public Zweipol getZpRed() {
		return ZpRed;
	}

	public boolean isZweipol() {
		return getNetz().size() == 1;
	}

	/** Open two-port: the output is left open by LL */
	public boolean isVierpol() {
		Vector<Zweipol> N = getNetz();
		return N.size() > 1 && N.lastElement().getType() == Zweipol.ZPType.LL;
	}

	/** Two-port whose output is terminated by its last part */
	public boolean isVierpolAbgeschlossen() {
		return getNetz().size() > 1 && !isVierpol();
	}

	public boolean isPassiv() {
		for (Zweipol zx : getBauteilListe())
			if (zx.isActive())
				return false;
		return true;
	}

	/** Passive to the right of the source */
	public boolean isPassivRechts() {
		for (Zweipol zx : getNetz())
			if (zx.isActive())
				return false;
		return true;
	}

	@Override
	public boolean isLC() {
		for (Zweipol zx : getBauteilListe())
			if (zx.isLC())
				return true;
		return false;
	}

	@Override
	public boolean isLinear() {
		for (Zweipol zx : getBauteilListe())
			if (!zx.isLinear())
				return false;
		return true;
	}

	@Override
	public int numberSwitches() {
		int ret = 0;
		for (Zweipol zx : Z)
			ret += zx.numberSwitches();
		return ret;
	}

	/**
	 * Post-order, each group after its parts.
	 */
	public Vector<Zweipol> getBauteilListe() {
		Vector<Zweipol> ret = new Vector<Zweipol>();
		calcBauteilListe(ret);
		return ret;
	}

	/** First part of that name, null if none */
	public Zweipol getZweipol(String name) {
		for (Zweipol zx : Z) {
			Zweipol zy = zx.getZweipol(name);
			if (zy != null)
				return zy;
		}
		return Zp == null ? null : Zp.getZweipol(name);
	}

	/** Maxima script of the circuit, statements separated by "$" */
	public abstract String getMaxima();

	/**
	 * Adds the equations that join the parts: those of the ladder's own series and parallel
	 * groups, the input terminals (Ue, Ie) with the source, and the output voltage Ua of a
	 * two-port. Without a source Ue is given; the source's value is given in every mode.
	 */
	@Override
	public void getMaximaVect(Vector<String> GS, Vector<String> LV, GSMODE gsmode) {
		if (Z.isEmpty())
			return;
		String p = gsmode.prefix();
		if (!Z.contains(Zp)) {
			Vector<String> gs = Zp.getMaximaGSVect(gsmode), lv = Zp.getLoesungsVektor(gsmode);
			for (Zweipol zx : getNetz()) {
				for (String g : zx.getMaximaGSVect(gsmode))
					gs.remove(g);
				for (String l : zx.getLoesungsVektor(gsmode))
					lv.remove(l);
			}
			GS.addAll(gs);
			LV.addAll(lv);
		}
		GS.add(p + "U" + Zp.getName() + "=" + p + "Ue");
		GS.add(p + "I" + Zp.getName() + "=" + p + "Ie");
		LV.add(p + "Ie");
		Zweipol Q = getQuelle();
		if (Q != null) {
			LV.add(p + "Ue");
			GS.add("0=" + p + "Ue" + Q.getUName(gsmode));
			GS.add("0=" + p + "Ie" + neg(Q.getIName(gsmode)));
			if (p.length() > 0) {
				String w = Q.getType() == Zweipol.ZPType.UQ ? "U" : "I";
				GS.add(p + w + Q.getName() + "=" + w + Q.getName());
				LV.add(p + w + Q.getName());
			}
		}
		Vector<Zweipol> N = getNetz();
		if (N.size() > 1) {
			GS.add(p + "Ua=" + p + "U" + N.get(N.size() - 2).getName());
			LV.add(p + "Ua");
		}
	}

	private static String neg(String s) {
		return (s.startsWith("-") ? "+" : "-") + s.substring(1);
	}

	/** The unknowns for kill(...), e.g. "UR1,IR1" */
	protected String killLV(Vector<String> LV) {
		return String.join(",", LV);
	}

	/** Maxima list of the equations */
	protected String maximaGS(Vector<String> GS) {
		return "[" + String.join(",", GS) + "]";
	}

	/** Maxima list of the unknowns */
	protected String maximaLV(Vector<String> LV) {
		return "[" + String.join(",", LV) + "]";
	}

	/** Binds every unknown to its value in the solution of solve, which is stored in L */
	protected String maximaLoesung(Vector<String> LV, String L) {
		String ret = "";
		for (String l : LV)
			ret += "$" + l + ":ev(" + l + "," + L + ")";
		return ret;
	}

	/**
	 * Names of the values the Maxima script computes: U and I of every part, the terminals and the
	 * total impedance of a two-pole.
	 */
	public Vector<String> getVars() {
		Vector<String> ret = new Vector<String>();
		for (Zweipol zx : getBauteilListe())
			if (zx.getName().length() > 0) {
				ret.add("U" + zx.getName());
				ret.add("I" + zx.getName());
			}
		if (!Z.isEmpty()) {
			ret.add("Ue");
			ret.add("Ie");
		}
		if (getNetz().size() > 1)
			ret.add("Ua");
		if (isZweipol())
			ret.add("Zges");
		return ret;
	}

	/**
	 * Random ranges for every part without a fixed value, named as the placeholders of getAngabe;
	 * without a source the input voltage Ue (and for a DC circuit with L or C its dcUe).
	 */
	public void generateDatasets(Question q) {
		for (Zweipol zx : getBauteilListe())
			if (zx instanceof ZPObjektVariable && ((ZPObjektVariable) zx).getFixwert() == null)
				switch (zx.getType()) {
				case R: q.addDataset(zx.getOriginName(), "E12:1k-5k", "Ohm"); break;
				case L: q.addDataset(zx.getOriginName(), "E12:1m-10m", "H"); break;
				case C: q.addDataset(zx.getOriginName(), "E12:0.6u-3u", "F"); break;
				case UQ: q.addDataset("U" + zx.getName(), "3-15", "V"); break;
				case IQ: q.addDataset("I" + zx.getName(), "0.005-0.1", "A"); break;
				default:
				}
		if (Zp != null && getQuelle() == null) {
			q.addDataset("Ue", "3-15", "V");
			if (isLC() && this instanceof CalcableGS)
				q.addDataset("dcUe", "3-15", "V");
		}
	}

	/**
	 * The given values in TeX, e.g. "$R_{1}={R1}$, $U_e={Ue}$"; parts sought with "?" are left out.
	 */
	public String getAngabe(String params) {
		String ret = "", komma = "";
		for (Zweipol zx : getBauteilListe())
			if (zx instanceof ZPObjektVariable && ((ZPObjektVariable) zx).getFixwert() == null
					&& !((ZPObjektVariable) zx).isGesucht()) {
				ZPObjektVariable zo = (ZPObjektVariable) zx;
				switch (zx.getType()) {
				case UQ: ret += komma + "$U_{" + zo.getName() + "}={U" + zx.getName() + "}$"; komma = KOMMA; break;
				case IQ: ret += komma + "$I_{" + zo.getName() + "}={I" + zx.getName() + "}$"; komma = KOMMA; break;
				case R:
				case L:
				case C: ret += komma + "$" + zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$"; komma = KOMMA; break;
				default:
				}
			}
		if (Zp != null && getQuelle() == null)
			ret += komma + "$U_e={Ue}$";
		return ret;
	}

	/**
	 * Parameters after the first ';': "alt:neu" renames parts, "U..."/"I..." shows an arrow with
	 * the flags ? (no name), _ (underlined), ! (value), / (flipped), - (no arrow) and "alt>neu" a
	 * new label; "e" is the input, "a" the output. "u" underlines all labels.
	 */
	public void setSchaltungsParameter(String[] params) {
		for (int i = 1; i < params.length; i++)
			for (String wert : params[i].split(",")) {
				wert = wert.trim();
				if (wert.matches("^.+:.+$")) {
					String[] pair = wert.split(":");
					if (pair.length == 2 && !pair[0].matches("^.*\\d+$")) {
						for (Zweipol zp : getBauteilListe())
							if (zp.getName().startsWith(pair[0])) {
								Zweipol zr = ZpRed == null ? null : ZpRed.getZweipol(zp.getName());
								String neuName = pair[1] + zp.getName().substring(pair[0].length());
								zp.setName(neuName);
								if (zr != null)
									zr.setName(neuName);
							}
					} else if (pair.length == 2 && getZweipol(pair[0]) != null) {
						Zweipol zr = ZpRed == null ? null : ZpRed.getZweipol(pair[0]);
						getZweipol(pair[0]).setName(pair[1]);
						if (zr != null)
							zr.setName(pair[1]);
					}
				} else if (wert.startsWith("U") || wert.startsWith("I")) {
					Matcher m;
					String alt, neu = "", pars;
					if ((m = Zweipol.ZPrenamePattern.matcher(wert)).find()) {
						alt = m.group("alt");
						neu = m.group("neu");
						pars = m.group("par");
					} else if ((m = Zweipol.ZPnamePattern.matcher(wert)).find()) {
						alt = m.group("name");
						pars = m.group("par");
					} else
						continue;
					if (pars == null)
						pars = "";
					Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
					show.printname = !pars.contains("?");
					show.underline = pars.contains("_");
					show.printwert = pars.contains("!");
					show.ZDflip = pars.contains("/");
					show.printPfeil = !pars.contains("-");
					boolean u = wert.startsWith("U");
					if (alt.equals("e")) {
						if (u) {
							PaintUePfeil = show;
							alternativNameUe = neu;
						} else {
							PaintIePfeil = show;
							alternativNameIe = neu;
						}
					} else if (alt.equals("a")) {
						if (u) {
							PaintUaPfeil = show;
							alternativNameUa = neu;
						}
					} else
						for (Zweipol zx : new Zweipol[] { getZweipol(alt), ZpRed == null ? null : ZpRed.getZweipol(alt) })
							if (zx != null) {
								if (u) {
									zx.PaintUPfeil = show;
									zx.alternativNameU = neu;
								} else {
									zx.PaintIPfeil = show;
									zx.alternativNameI = neu;
								}
							}
				} else if (wert.equals("u"))
					UIunderline = true;
			}
	}

	@Override
	public int getSb() {
		return Sb;
	}

	@Override
	public int getSh() {
		return Sh;
	}

	/** Is part i of the drawing (source first) hung across the two rails? */
	private boolean isQuer(int i, Vector<Zweipol> teile) {
		int n = teile.size() - 1;
		if (getQuelle() != null && i == 0)
			return true;
		return i == n || (n - i) % 2 == 1;
	}

	/**
	 * Drawn as a ladder between a top and a bottom rail: the source and the parallel parts hang
	 * across the rails, series parts lie in the top rail. Sh counts the grid units along the rails,
	 * Sb across them.
	 */
	@Override
	public void calcS(SchaltungsPrintMode printmode) {
		int hoehe = 3, oben = 0;
		Sh = 1;
		for (int i = 0; i < Z.size(); i++) {
			Zweipol zx = Z.get(i);
			zx.calcS(printmode);
			if (isQuer(i, Z)) {
				Sh += zx.getSb();
				hoehe = Math.max(hoehe, zx.getSh());
			} else {
				Sh += zx.getSh();
				oben = Math.max(oben, (zx.getSb() + 1) / 2);
			}
		}
		if (PaintUePfeil.paint)
			Sh++;
		if (PaintUaPfeil.paint)
			Sh++;
		Sb = oben + hoehe;
	}

	@Override
	public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode printmode, int w) {
		int oben = 0;
		for (int i = 0; i < Z.size(); i++)
			if (!isQuer(i, Z))
				oben = Math.max(oben, (Z.get(i).getSb() + 1) / 2);
		int yo = y + M / 2 + oben * M, yu = y + M / 2 + Sb * M;
		int xa = x + M / 2, xi = xa;
		g.setColor(Color.black);
		if (getQuelle() == null) {
			g.drawOval(xa - M / 8, yo - M / 8, M / 4, M / 4);
			g.drawOval(xa - M / 8, yu - M / 8, M / 4, M / 4);
			if (PaintUePfeil.paint) {
				g.setColor(Color.blue);
				GO.drawArrow(g, xa, yo + M / 4, xa, yu - M / 4, "", "", 0, false);
				if (PaintUePfeil.printname)
					GO.paintTextRotInd(g, "U", alternativNameUe.length() > 0 ? alternativNameUe : "e", xa + M / 2, (yo + yu) / 2, 0,
							PaintUePfeil.underline || UIunderline);
				g.setColor(Color.black);
				xi += M;
			}
		}
		g.drawLine(xa, yo, xi, yo);
		g.drawLine(xa, yu, xi, yu);
		for (int i = 0; i < Z.size(); i++) {
			Zweipol zx = Z.get(i);
			if (isQuer(i, Z)) {
				int xm = xi + zx.getSb() * M / 2, xe = i == Z.size() - 1 ? xm : xi + zx.getSb() * M;
				g.setColor(Color.black);
				g.drawLine(xi, yo, xe, yo);
				g.drawLine(xi, yu, xe, yu);
				paintZp(zx, g, xm, yo, -90, M, printmode);
				g.setColor(Color.black);
				g.drawLine(xm, yo + zx.getSh() * M, xm, yu);
				xi = xe;
			} else {
				paintZp(zx, g, xi, yo, 0, M, printmode);
				g.setColor(Color.black);
				g.drawLine(xi, yu, xi + zx.getSh() * M, yu);
				xi += zx.getSh() * M;
			}
		}
		if (PaintUaPfeil.paint && getNetz().size() > 1) {
			g.setColor(Color.blue);
			GO.drawArrow(g, xi + M / 2, yo + M / 4, xi + M / 2, yu - M / 4, "", "", 0, false);
			if (PaintUaPfeil.printname)
				GO.paintTextRotInd(g, "U", alternativNameUa.length() > 0 ? alternativNameUa : "a", xi + M, (yo + yu) / 2, 0,
						PaintUaPfeil.underline || UIunderline);
		}
	}

	/**
	 * Draws the two-pole from x, y in the direction angle (0 to the right, -90 downwards); the
	 * labels are turned back so that they stay upright.
	 */
	public static void paintZp(Zweipol zp, Graphics2D g, int x, int y, int angle, int M, SchaltungsPrintMode mode) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		g2.rotate(-Math.toRadians(angle));
		zp.paintS(g2, 0, 0, M, mode, angle);
		g2.dispose();
	}
}
