/*
 * Models a three-phase circuit assembled from a parsed expression, holding its parts as an ordered
 * row of DSElement sections. The constructor collects the sections and simplifies them. The calc
 * methods pass each request on to every section. getMaxima joins the sections' equations and
 * unknowns into one Maxima script that solves the system and derives complex powers. calcS and
 * paintS lay the sections out left to right, with optional current and voltage sections after any
 * of them, which setSchaltungsParameter switches on. Both calcS and paintS read one flag per
 * section, so setSchaltungsParameter must have sized those flags first.
 */
package daten.plugins.drehstrom;

import daten.database.Question;
import daten.math.Werte;
import daten.math.complex.Transfer;
import daten.math.parser.Element;
import daten.math.parser.Separator;
import daten.plugins.SchaltungsPrintMode;
import daten.plugins.elektrotechnik.Bounds;
import daten.plugins.elektrotechnik.CalcableEL;
import daten.plugins.elektrotechnik.CalcableWS;
import daten.plugins.elektrotechnik.Schaltung;
import daten.plugins.zweipol.ZPObjektVariable;
import daten.plugins.zweipol.Zweipol;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import drabevan.graphic.coords.GO;

public class DSSchaltung extends Schaltung implements CalcableWS
{
	/**
	 * Frequency last passed to calcZ, returned by getF.
	 */
	private double f;
	/**
	 * Order matters: a section's position here decides its drawing position (left, middle, right)
	 * and the index letters used in its Maxima names.
	 */
	public Vector<DSElement> dsElements;
	/**
	 * Per-section flags, indexed like dsElements: whether a voltage section (paintU) or current
	 * section (paintI) is drawn right after section i.
	 */
	Vector<Boolean> paintU = new Vector<Boolean>();
	Vector<Boolean> paintI = new Vector<Boolean>();
	
	public DSSchaltung(daten.math.parser.Element e) throws Exception
	{
		dsElements = new Vector<DSElement>();
		if (e instanceof Separator)
		{
			for (daten.math.parser.Element a : ((Separator)e).getArguments()) 
			{
				// Null arguments are skipped; every other argument must yield a DSElement, or the
				// cast throws.
				if (a!=null) 	dsElements.add((DSElement)a.getParseableObject());
			}
		}else{
			dsElements.add((DSElement)e.getParseableObject());
		}
		optimize();
	}
	
	private void optimize()
	{
		//Klammern aufelösen / vereinfachen
		for (int i=0; i<this.dsElements.size(); i++)
		{
			// Brackets are resolved in every section before any series/parallel reduction starts.
			this.dsElements.get(i).delKlammern();
		}
		
		//Ersatzschaltbilder reduzieren
		for (int i=0; i<this.dsElements.size(); i++)
		{
			this.dsElements.get(i).reduceSerPar();
		}
		
		//Zweipolnamen verteilen
		HashSet<String> names = new HashSet<String>();
		// Vnames is filled from every section in a first pass, so each setNames call in the second
		// pass sees the names of all sections, not only earlier ones.
		HashSet<String> Vnames = new HashSet<String>();
		for (int i=0; i<this.dsElements.size(); i++)
		{
			for (int j=0; j<this.dsElements.get(i).Z.size(); j++)
			{
				this.dsElements.get(i).Z.get(j).getNames(Vnames);
			}
		}
		for (int i=0; i<this.dsElements.size(); i++)
		{
			for (int j=0; j<this.dsElements.get(i).Z.size(); j++)
			{
				this.dsElements.get(i).Z.get(j).setNames(names,Vnames);
			}
		}
	}
	
	public double getF()
	{
		return f;
	}
	
	@Override public void calcBauteilListe(Vector<Zweipol> ZP)
	{
		for (DSElement ds : dsElements) ds.calcBauteilListe(ZP);
	}

	@Override public void calcZBR()
	{
		for (DSElement ds : dsElements) ds.calcZBR();
	}

	@Override public void calcZ(double f)
	{
		// Stored before delegating so getF matches the frequency the impedances were last computed
		// for.
		this.f=f;
		for (DSElement ds : dsElements) ds.calcZ(f);
	}

	@Override public void calcOff()
	{
	}

	@Override public Bounds getBoundsU()
	{
		return new Bounds(0,0);
	}

	@Override public Bounds getBoundsI()
	{
		return new Bounds(0,0);
	}

	@Override public Transfer getTransferFunction(String param)
	{
		return null;
	}

	@Override public void generateDatasets(Question q)
	{
		// Unfixed voltage sources take these values in bauteil-list order, ui advancing once per
		// source; a fifth such source would run past the array.
		String[] sU = new String[]{"230","C:230arg-120°","C:230arg-240°","10"};
		int ui = 0;
		for (Zweipol zx : getBauteilListe())
		{
			if (zx instanceof ZPObjektVariable)
			{
				ZPObjektVariable zo = (ZPObjektVariable)zx;
				// Only components without a fixed value get a dataset; fixed ones are written as
				// plain assignments in getMaxima instead.
				if (zo.getFixwert()==null)
				{
					switch (zx.getType())
					{
					case R: q.addDataset(zx.getOriginName(),"E12:1k-5k","Ohm"); break; //Widerstand
					case L: q.addDataset(zx.getOriginName(),"E12:1m-10m","H"); break;  //inuktivität
					case C: q.addDataset(zx.getOriginName(),"E12:0.6u-3u","F"); break; //kapazität
					case UQ:q.addDataset("U"+zx.getName(),sU[ui++],"V"); break; //Spannungsquelle
					case IQ:q.addDataset("I"+zx.getName(),"0.005-0.1","A"); break; //Stromquelle
					}
				}
			}
		} 
	}

	@Override
	public String getMaxima()
	{
		String ret = "";
				
		//generate Gleichungssystem
		ret += "declare(s,complex)$";
			
		// Equations are built in the Laplace variable s, which is replaced by the frequency term
		// further down.
		CalcableEL.GSMODE gsmode = CalcableEL.GSMODE.LAPLACE; 
		Vector<String> GS = new Vector<String>(); 
		Vector<String> LV = new Vector<String>();
			
		for (int i=0; i<dsElements.size(); i++)
		{
			SchaltungsPrintMode.POSITION position;
			// First section is LINKS, last is RECHTS, all others MITTE; with one section the first
			// test wins.
			if (i==0) 					position = SchaltungsPrintMode.POSITION.LINKS;
			else if (i==dsElements.size()-1) 	position = SchaltungsPrintMode.POSITION.RECHTS;
			else 							position = SchaltungsPrintMode.POSITION.MITTE;
			DSElement ds = dsElements.get(i);
			String indexL,indexR;
			// Boundary indices chain across sections: section 0 gets z and empty, 1 gets empty and
			// a, 2 gets a and b, 3 gets b and c, so a section's right index equals the next one's
			// left index.
			if (i==0) 					{indexL = "z";indexR = "";}
			else if (i==1)		{indexL = "";indexR = "a";}
			else				{indexL = "" + (char)('a'+(i-2));indexR = "" + (char)('a'+(i-1));}
			GS.addAll(ds.getMaximaGSVect(indexL,indexR, position));
			LV.addAll(ds.getLoesungsVektor(indexL,indexR, position));
		}
		this.getMaximaVect(GS,LV,gsmode);
				
		for (Zweipol zx : getBauteilListe()) 
		{
			if (zx instanceof ZPObjektVariable)
			{
				ZPObjektVariable zo = (ZPObjektVariable)zx;
				if (zo.getFixwert()!=null) 
				{
					// Fixed components are bound to numeric values before solving.
					ret += zx.getName() + ":" + Werte.parseWert(zo.getFixwert());
					ret += "$";
				}
			}
		}
		// Unknowns are cleared first so bindings left from earlier scripts do not enter the solve.
		ret += "kill("+killLV(LV)+")";
		ret+= "$GS:"+maximaGS(GS);
		ret+= "$LV:"+maximaLV(LV);
		ret+= "$L:solve(GS,LV)";
				
		ret+= maximaLoesung(LV,"L");   
				
				
		// Substituting s = i·2πf evaluates each Laplace result at the stored frequency f.
		String s = "s="+"%i*2*%pi*f";
		
		if (isZweipol())
		{
			ret += "$Zges:Ue/Ie";
			if (isLC()) ret+= "$cZges:cRectform(ratsimp(ev(Zges,"+s+")))";
			else ret+= "$cZges:ratsimp(ev(Zges,"+s+"))";
			ret+= "$absZges:cAbs(cZges)$argZges:cArg(cZges)$reZges:cRe(cZges)$imZges:cIm(cZges)";
		}
				
		// Each unknown l yields cl (complex value) plus absl, argl, rel and iml.
		for (String l : LV)
		{
			ret+= "$c"+l+":ratsimp(ev("+l+","+s+"))";
			ret+= "$abs"+l+":cAbs(c"+l+")$arg"+l+":cArg(c"+l+")";
			ret+= "$re"+l+":cRe(c"+l+")$im"+l+":cIm(c"+l+")";
		}
				
		//Leistungen U,I
		Hashtable<String,boolean[]> parts = new Hashtable<String,boolean[]>();
		// Maps the unknown's name without its U/I letter to [has voltage, has current]; for
		// example unknowns U1a and I1a both land on key 1a, giving {true,true}. One-character
		// unknowns are skipped.
		for (String l: LV)
		{
			if (l.length()>1)
			{
				String name = l.substring(1);
				if (l.startsWith("U")) 
				{
					boolean[] b = new boolean[]{true,false};
					if (parts.containsKey(name)) b = parts.get(name);
					b[0] = true;
					parts.put(name,b); 
				}
				if (l.startsWith("I")) 
				{
					boolean[] b = new boolean[]{false,true};
					if (parts.containsKey(name)) b = parts.get(name);
					b[1] = true;
					parts.put(name,b);
				}
			}
		}
		for (String name : parts.keySet())
		{
			if (name.startsWith("LL") || name.startsWith("KS") || name.startsWith("Br")) continue;
			// With both unknowns present the apparent power is U·conj(I); e.g. name 1a gives
			// cS1a:cU1a*cConjugate(cI1a), then its magnitude, angle, P and Q.
			if (parts.get(name)[0] && parts.get(name)[1]) //(U und I)
			{
				ret+= "$cS"+name+":cU"+name+"*cConjugate(cI"+name+")";
				ret+= "$S"+name+":cAbs(cS"+name+")";
				ret+= "$argS"+name+":cArg(cS"+name+")";
				ret+= "$P"+name+":cRe(cS"+name+")";
				// Names made only of digits get no Q line.
				if (!name.matches("^\\d+$")) ret+= "$Q"+name+":cIm(cS"+name+")";
			}
			else if (name.startsWith("Q"))
			{
				// Only the voltage was solved, so the current comes from the symbol I<name> itself
				// rather than a solved cI<name>.
				if (parts.get(name)[0]) //U
				{
					ret+= "$cS"+name+":cU"+name+"*cConjugate(I"+name+")";
					ret+= "$S"+name+":cAbs(cS"+name+")";
					ret+= "$argS"+name+":cArg(cS"+name+")";
					ret+= "$P"+name+":cRe(cS"+name+")";
					ret+= "$Q"+name+":cIm(cS"+name+")";
				}
				else if (parts.get(name)[1]) //I
				{
					// Mirror case: only the current was solved, so the voltage symbol U<name> is
					// used as is.
					ret+= "$cS"+name+":U"+name+"*cConjugate(cI"+name+")";
					ret+= "$S"+name+":cAbs(cS"+name+")";
					ret+= "$argS"+name+":cArg(cS"+name+")";
					ret+= "$P"+name+":cRe(cS"+name+")";
					ret+= "$Q"+name+":cIm(cS"+name+")";
				}
			}
		}
				
		// Totals per section use its right boundary index: section 0 empty, 1 a, 2 b, so section 2
		// gives cSb:cS1b+cS2b+cS3b+cSNb.
		for (int i=0; i<dsElements.size(); i++)
		{
			String index = "";
			if (i>0) index += (char)('a'+(i-1));
					
			ret+= "$cS"+index+":cS1"+index+"+cS2"+index+"+cS3"+index+"+cSN"+index;
			ret+= "$S"+index+":cAbs(cS"+index+")";
			ret+= "$argS"+index+":cArg(cS"+index+")";
			ret+= "$P"+index+":cRe(cS"+index+")";
			// index is empty or one letter, so the digit check never matches and Q is always
			// added.
			if (!index.matches("^\\d+$")) ret+= "$Q"+index+":cIm(cS"+index+")";
		}
				
		// Reports the system size on standard output.
		System.out.println("Gleichungssystem mit "+GS.size()+" Gleichungen und "+LV.size()+" unbekannten");
		return ret;
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		for (DSElement ds : dsElements)
		{
			String s = ds.toString();
			// First section opens the bracket and later ones follow after commas; with no sections
			// the result is only ")".
			if (ret.length()==0) ret = "DSSchaltung("+s;
			else ret += "," + s;
		}
		ret += ")"; 
		return ret;
	}
	
	
	
	@Override public void calcS(SchaltungsPrintMode printmode) //Höhe und Breite setzen
	{
		// Height is the tallest section; width sums section widths plus 1 unit per current section
		// and 3 per voltage section, the same widths paintS uses for xb.
		Sh = 0;
		Sb = 0;
		
		for (int i=0; i<dsElements.size(); i++)
		{
			DSElement ds = dsElements.get(i);
			ds.calcS(printmode);
			//Größe der DS-Elemente (rekursiv kalkuliert)
			Sh = Integer.max(Sh,ds.getSh());
			Sb += ds.getSb();
			//paint U und I
			if (paintI.get(i)) Sb++;
			if (paintU.get(i)) Sb+=3;
		}
	}

	@Override public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode printmode, int w)
	{
		Font font = g.getFont();
		
		// The passed x and y are replaced by a margin of half a grid unit.
		x = M/2;
		y = M/2;
		
		//Ermittle ob ein DS-Element vierleiter ist.
		boolean vierleiter = false;
		for (DSElement ds : dsElements)
		{
			// If any section is four-wire, every section and arrow group is drawn with four rows.
			if (ds.isVierleiter()) vierleiter = true;
		}
		
		printmode = printmode.setVierleiter(vierleiter).setSh(Sh);
		
		for (int i=0; i<dsElements.size(); i++)
		{
			printmode = printmode.setIndex(i);
				
			// Section text is half a grid unit high; arrow labels below use 4/10.
			g.setFont(new Font(font.getFamily(),font.getStyle(),M*5/10));
			DSElement ds = dsElements.get(i);
			
			
			SchaltungsPrintMode.POSITION position = SchaltungsPrintMode.POSITION.MITTE;
			if (i==0)  position = SchaltungsPrintMode.POSITION.LINKS;
			if (i==dsElements.size()-1)  position = SchaltungsPrintMode.POSITION.RECHTS;
			ds.setSh(Sh);
			// A last section followed by arrow sections is drawn as MITTE so its conductors
			// continue into those sections.
			if (position == SchaltungsPrintMode.POSITION.RECHTS && (paintI.get(i)||paintU.get(i)))
			{
				position = SchaltungsPrintMode.POSITION.MITTE;
			}
			
			ds.paintS(g,x,y,M, printmode.setPosition(position),w);
			// Sb is in grid units, so the pixel advance is Sb·M.
			x+=ds.Sb*M;
			
			if (paintI.get(i))
			{
				//Paint I
				int xb = 1;
				g.setFont(new Font(font.getFamily(),font.getStyle(),M*4/10));
				// Rows 1, 2, 3 and N are M/2 apart; from section 1 on a letter is appended,
				// matching the Maxima names (I1a, I2a, ...).
				for (int j=0; j<(printmode.vierleiter?4:3); j++)
				{
					String index = (j<3) ? ""+(j+1) : "N";
					if (i>0) index += (char)('a'+(i-1));
	
					g.setColor(Color.black);
					int yj = y+j*M/2;
					g.drawLine(x,yj,x+xb*M, yj);
					
					//Strompfeil mit Bezeichnung
					g.setColor(Color.red);
					GO.drawArrow(g,x,yj,x + M*3/4,yj,"","",0,false);
					GO.paintTextRotInd(g,"I",index,x + M*3/4,yj-M/4,0,UIunderline);
				}
				x+=xb*M;
			}
			if (paintU.get(i))
			{
				//Paint U
				int xb = 3;
				g.setFont(new Font(font.getFamily(),font.getStyle(),M*4/10));
				for (int j=0; j<(printmode.vierleiter?4:3); j++)
				{
					String index = (j<3) ? ""+(j+1) : "N";
					if (i>0) index += (char)('a'+(i-1));
					
					g.setColor(Color.black);
					int yj = y+j*M/2;
					// Voltage arrows are staggered by M/2 per row and run from the row down to the
					// ground line.
					int xj = x+(j+1)*M/2;
					if (j==1)
					{
						g.drawLine(x, yj, x + xb*M, yj);
						g.setColor(Color.lightGray);
						g.drawLine(x + (xb-1)*M + M/10,yj, x + xb * M - M/4, yj);	
					}else
					{
						g.drawLine(x, yj, x + xb*M, yj);
					}
					
					//Spannungspfeil mit Bezeichnung
					g.setColor(Color.blue);
					GO.drawArrow(g,xj,yj+M/6,xj,y+(Sh-1)*M,"","",-90,false);
					GO.paintTextRotInd(g,"U",index,xj-M/4,y+(Sh-1)*M/2,-90,UIunderline);
				}
				
				//Erdung
				g.setColor(Color.black);
				// The ground line sits half a unit below the lowest grid row, with hatch strokes
				// every M/4.
				int yk = y+(Sh-1)*M+M/2;
				g.drawLine(x, yk, x+xb*M, yk);
				
				for (int j=x; j<=x+xb*M-M/5; j+=M/4)
				{
					g.drawLine(j, yk + M/4,j + M/4, yk);
				}
				
				//U12, U23, U31
				g.setColor(Color.blue);
				// Line-to-line arrows at x+2M: U12 spans rows 1 to 2, U23 rows 2 to 3, and U31 one
				// unit further right runs from row 3 back up to row 1.
				int xj = x+2*M;
				GO.drawArrow(g,xj,y+M/10,xj,y+4*M/10,"","",M/5,M/10,-90,false);
				GO.drawArrow(g,xj,y+6*M/10,xj,y+9*M/10,"","",M/5,M/10,-90,false);
				GO.drawArrow(g,xj+M,y+9*M/10,xj+M,y+M/10,"","",M/5,M/10,-90,false);
				
				GO.paintTextRotInd(g,"U","12"+((i>0)?(char)('a'+(i-1)):""),xj-M/2,y+2*M/10,0,UIunderline);
				GO.paintTextRotInd(g,"U","23"+((i>0)?(char)('a'+(i-1)):""),xj-M/2,y+7*M/10,0,UIunderline);
				GO.paintTextRotInd(g,"U","31"+((i>0)?(char)('a'+(i-1)):""),xj-M/2+M,y+6*M/10,0,UIunderline);
				
				x+=xb*M;
			}
		}
		
		// Restores the caller's font after the size changes above.
		g.setFont(font);
	}

	@Override
	public Zweipol getZweipol(String name)
	{
		// Returns the first match in section order, or null.
		for (int i=0; i<dsElements.size(); i++)
		{
			DSElement ds = dsElements.get(i);
			Zweipol zy =  ds.getZweipol(name);
			if (zy!=null) return zy;
		}
		return null;
	}

	@Override
	public void setSchaltungsParameter(String[] params)
	{
		paintU = new Vector<Boolean>();
		paintI = new Vector<Boolean>();
		// One flag per section, and at least one even when there are no sections.
		for (int i=0; i<dsElements.size() || i==0; i++)
		{
			paintU.add(false);
			paintI.add(false);
		}
		
		// params[0] is skipped; later entries are comma-separated tokens.
		for (int i=1; i<params.length; i++)
		{
			String param = params[i];
			String[] werte = param.split(",");
			for (String wert : werte)
			{
				if (wert.matches("^.+:.+$"))
				{
					String[] pair = wert.split(":");
					if (pair.length==2 && pair[0].length()>0 && pair[1].length()>0)
					{
						// A key not ending in a digit renames a prefix, e.g. R:X turns R1 and R2
						// into X1 and X2; a key ending in a digit renames only the single
						// component found by getZweipol.
						if (!pair[0].matches("^.*\\d+$"))
						{
							for (Zweipol zp : this.getBauteilListe())
							{
								if (zp.getName().startsWith(pair[0]))
								{
									zp.setName(pair[1]+zp.getName().substring(pair[0].length()));
								}
							}
						}else{
							Zweipol zx = this.getZweipol(pair[0]);
							if (zx!=null) zx.setName(pair[1]);
						}	
					}
				}else
				if (wert.startsWith("U") || wert.startsWith("I"))
				{
					Pattern p = Zweipol.ZPrenamePattern;
					Matcher m;
					if ((m=p.matcher(wert)).find())
					{
						String namealt = m.group("alt");
						String nameneu = m.group("neu");
						String pars = m.group("par");
						if (pars==null) pars="";
						// Flag characters: ? hides the name, _ underlines, ! prints the value, /
						// sets ZDflip, - hides the arrow.
						Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
						if (pars.contains("?")) show.printname = false;
						if (pars.contains("_")) show.underline = true;
						if (pars.contains("!")) show.printwert = true;
						if (pars.contains("/")) show.ZDflip = true;
						if (pars.contains("-")) show.printPfeil = false;
						
						// e targets the input quantity, set on this circuit and on Zp and ZpRed so
						// both drawings agree.
						if (namealt.equals("e")) //Eingang
						{
							if (wert.startsWith("U")) 
							{
								PaintUePfeil = show;
								alternativNameUe = nameneu;
								
								Zp.alternativNameU = nameneu;
								Zp.PaintUPfeil = show;
								ZpRed.alternativNameU = nameneu;
								ZpRed.PaintUPfeil = show;
							}
							if (wert.startsWith("I")) 
							{
								PaintIePfeil = show;
								alternativNameIe = nameneu;
								
								Zp.alternativNameI = nameneu;
								Zp.PaintIPfeil = show;
								Zp.PrintI = true;
								ZpRed.alternativNameI = nameneu;
								ZpRed.PaintIPfeil = show;
								ZpRed.PrintI = true;
							}
						}else if (namealt.equals("a")) //Ausgang
						{
							if (wert.startsWith("U")) 
							{
								PaintUaPfeil = show;
								alternativNameUa = nameneu;
							}
						}else{ //Spezielles Bauteil (z.B. S1)
							// Any other name is looked up in this circuit and, when present, in
							// the reduced circuit ZpRed as well.
							Zweipol zx = this.getZweipol(namealt);
									Zweipol zxRed = null;
									if (ZpRed!=null) zxRed = ZpRed.getZweipol(namealt);
									
									if (zx!=null)
									{
										if (wert.startsWith("U")) 
										{
											zx.PaintUPfeil = show;
											zx.alternativNameU = nameneu;
										}
										if (wert.startsWith("I")) 
										{
											zx.PaintIPfeil = show;
											zx.alternativNameI = nameneu;
										}
									}
									if (zxRed!=null)
									{
										if (wert.startsWith("U")) 
										{
											zxRed.PaintUPfeil = show;
											zxRed.alternativNameU = nameneu;
										}
										if (wert.startsWith("I")) 
										{
											zxRed.PaintIPfeil = show;
											zxRed.alternativNameI = nameneu;
										}
									}
						}
					}else{
						p= Zweipol.ZPnamePatternDS;
						if ((m=p.matcher(wert)).find())
						{
							String nam = m.group("name");
							String pars = m.group("par");
							Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
							if (pars.contains("?")) show.printname = false;
							if (pars.contains("_")) show.underline = true;
							if (pars.contains("!")) show.printwert = true;
							if (pars.contains("/")) show.ZDflip = true;
							if (pars.contains("-")) show.printPfeil = false;
							Zweipol zx = this.getZweipol(nam);
							if (zx!=null)
							{
								if (wert.startsWith("U")) 
								{
									zx.PaintUPfeil = show;
								}
								if (wert.startsWith("I")) 
								{
									zx.PaintIPfeil = show;
								}
							}else{
								// With no matching component, an empty name flags section 0, and
								// one letter flags section letter−'a'+1 (a→1, b→2), ignored if
								// beyond the flag list.
								if (nam.length()==0) //beide
								{
									if (wert.startsWith("U")) paintU.set(0,true);
									if (wert.startsWith("I")) paintI.set(0,true);
								}else if (nam.length()==1) //Phase
								{
									char c = nam.charAt(0);
									int ci = c-'a'+1;
									if (ci>0 && ci<paintU.size())
									{
										if (wert.startsWith("U")) paintU.set(ci, true);
										if (wert.startsWith("I")) paintI.set(ci, true);
									}
								}
							}
						}
					}
				}else
				if (wert.equals("u"))
				{
					// A bare u underlines every U/I label drawn by paintS.
					UIunderline = true;
				}
			}
			
		}
		
	}

	@Override public String getAngabe(String params)
	{
		//$U_L={230V}$
		String ret = "";
		String komma = "";
			
		for (Zweipol zx : getBauteilListe())
		{
			if (zx instanceof ZPObjektVariable)
			{
				ZPObjektVariable zo = (ZPObjektVariable)zx;
				if (zo.getFixwert()==null)
				{
					switch (zx.getType())
					{
					// Only unfixed, non-gesucht components are listed, separated by KOMMA; the
					// braced placeholders are the dataset names from generateDatasets.
					case IQ: if (!zo.isGesucht()) { ret += komma + "$I_{"+zo.getName()+"}={I" + zx.getName() + "}$"; komma = KOMMA; } break;
					case UQ: if (!zo.isGesucht()) { ret += komma + "$U_{"+zo.getName()+"}={U" + zx.getName() + "}$"; komma = KOMMA; } break;
					case R:  if (!zo.isGesucht()) { ret += komma + "$"+zo.getTexBezeichner()+"={" + zx.getOriginName() + "}$"; komma = KOMMA; } break;
					case C:  if (!zo.isGesucht()) { ret += komma + "$"+zo.getTexBezeichner()+"={" + zx.getOriginName() + "}$"; komma = KOMMA; } break;
					case L:  if (!zo.isGesucht()) { ret += komma + "$"+zo.getTexBezeichner()+"={" + zx.getOriginName() + "}$"; komma = KOMMA; } break;
					}
				}
			}
		}
		
		return ret;
	}

	@Override
	public void paintZeigerdiagramm(Graphics2D g, int x, int y, double MU, double MI, boolean text, ZEIGERDIAGRAMMMODE mode)
	{
		if (this.isZweipol())
		{
			// Only the two-pole case draws, through the reduced circuit ZpRed; the Vierpol cases
			// draw nothing.
			this.ZpRed.paintZeigerdiagramm(g, x, y, MU, MI, text, mode);
		}
		else if (this.isVierpol())
		{
		}else if (this.isVierpolAbgeschlossen())//geschlossen
		{
			
		}
	}

	@Override
	public void ZeigerdiagrammSichtbarkeit(Hashtable<String, String> sicht)
	{
	}
	
	public void ZeigerdiagrammSetSichtbarkeit(Hashtable<String, String> sicht)
	{
	}

}
