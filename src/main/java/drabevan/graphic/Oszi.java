/*
 * Renders a simulated oscilloscope or function graph onto a Graphics2D. paint samples each
 * channel's signal over a time window set by the trigger position and time per division, applies
 * coupling and optional autoscaling, then draws the grid, filled curves, zero-level arrows, the
 * trigger marker and a legend of scale values. parseDrawParam takes one text directive per call
 * and changes the public fields and the channel list. getChannelAndCreate creates channels on
 * demand and pads the list with switched-off ones. calcSize must run before getHeight for the
 * legend to reserve rows for more than five channels.
 */
package drabevan.graphic;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.Werte;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.params.CalcParams.CALCMODE;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.EinheitenParser;
import daten.math.einheiten.ZielEinheit.OPTMODE;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import drabevan.PaintParam;
import drabevan.Paintable;
import drabevan.graphic.OsziChannel.KOPPLUNG;
import drabevan.graphic.coords.GO;

public class Oszi implements Paintable {
	
	public enum VIEWMODE {OSZI, GRAPH, OSZI2CH, OSZI4CH};
		
	/**
	 * Steps per decade tried in order by optimalDiv.
	 */
	public static double[]teilungen = {1, 2, 5};
	
	/**
	 * Palette cycled by channel index for channels with no colour yet; the ninth channel wraps
	 * back to black.
	 */
	public Color[]colors = {Color.black, Color.blue, Color.magenta, GO.RGBColor(0,100,0), Color.RED, GO.RGBColor(150,100,0), GO.RGBColor(190,190,0), Color.GRAY};
	public Color bgColor = Color.white;
	public Color gridColor = Color.LIGHT_GRAY;
	public Color textColor = Color.black;
	public int divX = 10;
	public int divY = 8;
	/**
	 * Seconds per horizontal division; getTmin and getTmax scale with it.
	 */
	public double sizeDivX = 0.01;
	
	public Vector<OsziChannel>channels;

	/**
	 * Trigger position in divisions from the left edge, where time zero sits: 1 with divX 10 and
	 * 0.01 s/div gives a window of -0.01 to 0.09 s.
	 */
	public double triggerPunkt = 1;
	public int sizeScreenX = 1000;
	public int sizeScreenY = 800;
	public int sizeFrame = 10;
	/**
	 * The negative default cancels one sizeFrame in getWidth and in the legend width.
	 */
	public int sizeInstrumentsX = -sizeFrame;
	public int sizeLegendY = 40;
	/**
	 * Legend height, recomputed by calcSize.
	 */
	private int sizeLegend = sizeLegendY;
	/**
	 * Samples per channel; paint divides by datapoints-1, so it needs at least 2.
	 */
	public int datapoints = 10000;
	
	public VIEWMODE viewmode = VIEWMODE.OSZI;
	public boolean autoscale = false;
	public int width = 100;
	
	public Oszi() {
		channels = new Vector<OsziChannel>();
	}
	
	public Oszi(OsziChannel ch) {
		channels = new Vector<OsziChannel>();
		addChannel(ch);
	}

	public OsziChannel addChannel(OsziChannel ch) {
		channels.add(ch);
		return ch;
	}
	
	public void scaleTime(double maxTime) {
		// Chooses a time step so that divX-1 divisions cover maxTime.
		sizeDivX = optimalDiv(divX-1, maxTime);
	}
	
	/**
	 * Returns the smallest f*10^n, with f from teilungen, such that maxDiv times it reaches
	 * |maxWert|. Example: maxDiv 9 and maxWert 0.05 start at pot -3; 0.009, 0.018 and 0.045 fall
	 * short, so the next decade returns 0.01.
	 */
	public static double optimalDiv(final int maxDiv, double maxWert) {
		if(maxWert < 0) maxWert = -maxWert;
		double dt = Math.log10(maxWert/maxDiv);
		// The cast truncates toward zero; shifting by 1000 first turns it into a floor, e.g. -2.26
		// becomes 997.74, then 997, then -3.
		int pot = (int)(dt+1000)-1000;  // +-1000 rundet gegen negative Richtung ab
		while(true) {
			for(double f : teilungen) {
				double d = Math.pow(10, pot)*f;
				if(d*maxDiv>=maxWert) {
					return d;
				}
			}
			pot ++;
		}
		
	}

	@Override
	public void paint(Graphics2D g) {
		Stroke oldStroke = g.getStroke();
		Font oldFont = g.getFont();
		
		// Frame pX[] generieren

		double[]pX = new double[datapoints];
		// Evenly spaced times from getTmin to getTmax inclusive, one array shared by every
		// channel.
		for(int i=0; i<datapoints; i++) {
			pX[i] = getTmin() + (getTmax()-getTmin())/(datapoints-1) * i;
		}
		
		// pY[] erzeugen
		for(OsziChannel ch : channels) {
			ch.pX = pX;
			ch.pY = new double[datapoints];
			for(int i=0; i<datapoints; i++) {			
				ch.pY[i] = ch.signal.getSignal(pX[i]);
			}
		}
		
		// Kopplung
		for(OsziChannel ch : channels) {
			// min, max, mid
			Double min = null;
			// Boxed so null means no finite sample yet; NaN and infinities are left out of min,
			// max and the mean.
			Double max = null;
			double sum = 0;
			int anz = 0;
			for(int i=0; i<datapoints; i++) {
				if(Double.isFinite(ch.pY[i])) {
					if(min == null || ch.pY[i]<min) {
						min = ch.pY[i];
					}
					if(max == null || ch.pY[i]>max) {
						max = ch.pY[i];
					}
					sum+= ch.pY[i];
					anz++;
				}
			}
			if(min == null) { min = 0.0; max = 0.0; }
			double MW = sum/anz;
			
			
			
			// AC subtracts the mean so the trace centres on its zero line; OFF and GND flatten it
			// to zero, so absMax is 0 and autoscale is skipped.
			switch(ch.kopplung) {
			case AC:
				for(int i=0; i<datapoints; i++) {
					ch.pY[i] -= MW;
				}
				min = min-MW;
				max = max-MW;
				break;
			case DC:
				break;
			case OFF:
			case GND:
				for(int i=0; i<datapoints; i++) {
					ch.pY[i] = 0;
				}
				min = ch.pY[0];
				max = ch.pY[0];
				MW=0;
				break;
			}
			
			double absMax = Math.max(Math.abs(min), Math.abs(max)); 
			
			// Scales the trace so its peak fills dmax divisions, rounded through Werte.getAuf.
			// dmax is half the band each trace gets with the default divY of 8.
			if(ch.autoscale && absMax!=0) {
				double dmax=4;
				switch(viewmode) {
				case OSZI:
				case GRAPH:
					dmax=4;
					break;
				case OSZI2CH:
					dmax=2;
					break;
				case OSZI4CH:
					dmax=1;
					break;
				}

				ch.sizeDivY = Werte.getAuf(absMax/dmax, Werte.D3);

			}
		}
		
		
		// A colour is assigned only while none is set, so channels keep it across repaints.
		for(int i=0; i<channels.size(); i++) {
			if(channels.get(i).color == null) {
				channels.get(i).color = colors[i%colors.length];
			}
		}
		
		
		
		

		g.setStroke(new BasicStroke(2));
		// From here plot coordinates are relative to the inner corner inside the frame.
		g.translate(sizeFrame, sizeFrame);
		
		// Hintergrung
		g.setColor(bgColor);
		g.fillRect(0, 0, sizeScreenX, sizeScreenY);
		
		// Achsen
		g.setColor(gridColor);
		switch (viewmode) {
		case GRAPH:
			// GRAPH draws only axes: a vertical one at the trigger time and a horizontal one at
			// divY/2, in integer division.
			g.drawLine((int)((sizeScreenX-1)*triggerPunkt/divX), 0, (int)((sizeScreenX-1)*triggerPunkt/divX), sizeScreenY-1);
			g.drawLine( 0,  (sizeScreenY-1)*(divY/2)/divY, sizeScreenX-1,  (sizeScreenY-1)*(divY/2)/divY);
			break;
		default:
			// The loops below start at 0 and stop before divY and divX, so the bottom and right
			// edges are drawn here.
			g.drawLine( 0, sizeScreenY-1, sizeScreenX-1, sizeScreenY-1);  // unten
			g.drawLine(sizeScreenX-1, 0, sizeScreenX-1, sizeScreenY-1);  // rechts
			for(int i = 0; i<divY; i++) {
				g.drawLine(0, (sizeScreenY-1)*i/divY, sizeScreenX-1, (sizeScreenY-1)*i/divY);
			}
			for(int i = 0; i<divX; i++) {
				g.drawLine((sizeScreenX-1)*i/divX, 0, (sizeScreenX-1)*i/divX, sizeScreenY-1);
			}
			break;
		}
		
		// One fifth of a division width, e.g. (999/10)/5 = 19 px with the defaults.
		int tickSize = ((sizeScreenX-1)/divX)/5;
				
		
		
			
			
		
		
		for(OsziChannel ch : channels) {
			if(ch.kopplung != KOPPLUNG.OFF) {

				// Punkte
				// sicherstellen dass NaN Punkte nicht auftreten
				int[] x = new int[datapoints];
				int[] y = new int[datapoints];
				for(int i=0; i<datapoints; i++) {
					double w = ch.pY[i];  // Wert
					if(Double.isFinite(w)) {
						x[i] = i*(sizeScreenX-1) / (datapoints-1);
						// offset is the zero line in divisions above the bottom. Example: 800 px,
						// divY 8, offset 4, sizeDivY 1, w 2 gives (-2+8-4)*100 = 200 px from the
						// top, two divisions above the middle.
						y[i] = (int) ((- (w/ch.sizeDivY) + divY -ch.offset )*sizeScreenY/divY);
					} else {
						// A non-finite sample repeats the previous point, or the origin for the
						// first, so the polyline gets no gaps.
						if(i==0) {
							x[0] = 0;
							y[0] = 0;
						} else {
							x[i] = x[i-1];
							y[i] = y[i-1];
						}
					}
				}
				
				// Nullpunkt
				int Ny = (int)((divY-ch.offset)*(sizeScreenY-1)/divY);
				
				// Fill
				if(ch.fill>0) {

					// ch.fill is the alpha from 0 to 255.
					Color fillcolor = new Color(ch.color.getRed(), ch.color.getGreen(), ch.color.getBlue(), ch.fill);
					g.setColor(fillcolor);
					int[]xf = new int[datapoints+2];
					int[]yf = new int[datapoints+2];
					// Closes the polygon along the zero line, from (0, Ny) through the curve to
					// (last x, Ny).
					xf[0] = 0;
					xf[datapoints+1] = x[datapoints-1];
					yf[0] = Ny;
					yf[datapoints+1] = Ny;
					for(int i=0; i<datapoints; i++) {
						xf[i+1] = x[i];
						yf[i+1] = y[i];
					}
					
					
					g.fillPolygon(xf, yf, datapoints+2);
				}
				
				// Kurve
				g.setColor(ch.color);
				// Size 0 hides the line but keeps the fill and the zero arrow.
				if(ch.size != 0) {
					Stroke strokeold = g.getStroke();
					g.setStroke(new BasicStroke((float)ch.size));
					g.drawPolyline(x, y, datapoints);
					g.setStroke(strokeold);
				}
				
				// Pfeil Nullpunkt
				g.fillPolygon(new int[] {0, tickSize, 0}, new int[] {Ny-tickSize/2, Ny, Ny+tickSize/2}, 3);
						
				
			}
		}
		
		// Trigger Punkt
			g.setColor(textColor);
			// Downward triangle on the top edge at the trigger time.
			int tp = (int) (triggerPunkt*(sizeScreenX-1)/divX);
			g.fillPolygon(new int[] {tp, tp-tickSize/2, tp+tickSize/2}, new int[] {tickSize, 0, 0}, 3);
			
		
		// Invent
		g.translate(-sizeFrame, -sizeFrame);
		// Moves to the legend band below the plot: frame, screen, then another frame.
		g.translate(sizeFrame, 2*sizeFrame+sizeScreenY);
		g.setColor(bgColor);
		g.fillRect(0, 0, sizeFrame + sizeScreenX + sizeInstrumentsX, sizeLegend);
		g.setColor(textColor);
		// Font is 80% of a legend row, with the baseline at 90%.
		g.setFont(new Font(oldFont.getFamily(), oldFont.getStyle(), sizeLegendY * 8 / 10));
		g.drawString(Werte.w2s(sizeDivX,"s/div"), 10, sizeLegendY*9/10);
		for(int ch = 0; ch < channels.size(); ch++) {
			if(channels.get(ch).kopplung != KOPPLUNG.OFF) {
				OsziChannel oc = channels.get(ch);
				g.setColor(oc.color);
				String txt = oc.signal.getName()+":"+ Werte.w2s(oc.sizeDivY, oc.einheit+"/div");
				// Five slots per row, and slot 0 of row 0 holds the time scale, so channel index
				// ch goes to slot (ch+1)%5 of row (ch+1)/5; index 4 starts row 1.
				g.drawString(txt, (ch+1)%5*(sizeScreenX+sizeFrame + sizeInstrumentsX)/5, (ch+1)/5*sizeLegendY+sizeLegendY*9/10);
			}
		}
		// Undoes the translation so the caller's transform is restored, as the font and stroke are
		// below.
		g.translate(-sizeFrame, -2*sizeFrame-sizeScreenY);
		// Ende invent
		
		g.setFont(oldFont);
		g.setStroke(oldStroke);
	}
	
	public double getTmin() {
		return -triggerPunkt*sizeDivX;
	}
	
	public double getTmax() {
		return (divX-triggerPunkt)*sizeDivX;
	}
	

	@Override
	public void preparePaint(Graphics2D g, PaintParam p) {

	}

	@Override
	public void calcSize(PaintParam p) {
		// One row per five entries counting the time scale: 5 channels need 2 rows.
		sizeLegend = sizeLegendY * (channels.size() / 5+1);
	}

	@Override
	public int getWidth() {
		// Three frames: left, between plot and instruments, and right.
		return sizeScreenX + sizeInstrumentsX + 3*sizeFrame;
	}

	@Override
	public int getHeight() {
		return sizeScreenY + sizeLegend + 3*sizeFrame;
	}

	
	public OsziChannel getChannelAndCreate(int nr) {
		// Missing channels are added switched off. The requested one is always set to DC, so a
		// later coupling keyword is needed to keep AC or GND, and the "graph" directive resets
		// every existing channel to DC.
		while(nr>=channels.size()) {
			// Channels generieren
			OsziChannel cn = new OsziChannel(nr+1);
			cn.kopplung = KOPPLUNG.OFF;
			channels.add(cn);
		}
		channels.get(nr).kopplung = KOPPLUNG.DC;
		return channels.get(nr);		
	}
	
	public void autoScale() {
		// Runs only with the autoscale flag set; it takes the longest period T from each channel's
		// analysis and spreads 1.5 periods over 9 divisions.
		if(autoscale) {
			double T = 0;
			for(int i = 0; i<channels.size(); i++) {
				OsziChannel ch = channels.get(i);
				ch.analyse();
				if(ch.werte.T > T) {
					T = ch.werte.T;
				}
			}	
			if(T!=0) {
				sizeDivX = Werte.getAuf(T*1.5 / 9 , Werte.D3 );
			}
		} 
	}
	
	
	/**
	 * Keywords are case-insensitive through character classes; "ch1(t):" fails pCHANNEL because
	 * "(" follows the digits, so it reaches pFUNCTION.
	 */
	public static final Pattern pCHANNEL = Pattern.compile("^[cC][hH](?<nr>\\d+)\\s*:(?<ch>.*)$");
	public static final Pattern pTIME = Pattern.compile("^[tT][iI][mM][eE]\\s*:(?<time>.*)$");
	public static final Pattern pGRID = Pattern.compile("^[gG][rR][iI][dD]\\s*:(?<grid>.*)$");
	public static final Pattern pFUNCTION = Pattern.compile("^[cC][hH](?<nr>\\d+)\\s*\\(\\s*(?<var>[^\\)]+)\\s*\\)\\s*:(?<function>.*)$");
	public static final Pattern pWIDTH = Pattern.compile("^[wW](?<nr>\\d+)\\s*$");
	
	/**
	 * Any exception during parsing or calculation drops the rest of the directive silently;
	 * settings already applied stay.
	 */
	public void parseDrawParam(String param, Question q) {
		VarHash vars = q.getVars();
		
		try {
		
			String p = param.trim();

			if(p.equalsIgnoreCase("oszi")) {
				viewmode = VIEWMODE.OSZI;
			} else if(p.equalsIgnoreCase("graph")) {
				viewmode = VIEWMODE.GRAPH;
				// Puts the trigger, and so time zero, at the middle division; offset 4 is the
				// middle with the default divY.
				triggerPunkt = 5;
				// für alle vorhandenen Channel Offset setzen
				
				for(int ch = 0; ch<channels.size(); ch++) {
					OsziChannel oc = getChannelAndCreate(ch);
					oc.offset = 4; 
					oc.setOptimalDiv(divY/2, getTmin(), getTmax());
				}
			} else if(p.equalsIgnoreCase("oszi2ch")) {
				viewmode = VIEWMODE.OSZI2CH;
				for(int ch = 0; ch<2; ch++) {
					OsziChannel oc = getChannelAndCreate(ch);
					// Centres each channel in half the screen: offsets 6 and 2 with divY 8.
					oc.offset = divY - (divY/2.0 * (ch+0.5)); 
					oc.setOptimalDiv(divY/4, getTmin(), getTmax());
				}
			} else if(p.equalsIgnoreCase("oszi4ch")) {
				viewmode = VIEWMODE.OSZI4CH;
				for(int ch = 0; ch<4; ch++) {
					OsziChannel oc = getChannelAndCreate(ch);
					// Quarter bands centred at offsets 7, 5, 3 and 1 with divY 8.
					oc.offset = divY - (divY/4.0 * (ch+0.5)); 
					oc.setOptimalDiv(divY/8, getTmin(), getTmax());
				}
			} else {
				Matcher m;

				if((m=pCHANNEL.matcher(p)).find()) {
					int nr = Integer.parseInt(m.group("nr"));
					// Numbers 1 to 10 map to indices 0 to 9; others are ignored.
					if(nr>=1 && nr<=10) {
						OsziChannel ch = getChannelAndCreate(nr-1); 

						// Comma-separated key=value pairs, or bare keywords handled below.
						String[]conf =m.group("ch").split("\\s*,\\s*");
						for(String c: conf) {
							String[]cp = c.split("\\s*=\\s*");
							if(cp.length==2 && cp[0].length()>0 && cp[1].length()>0) {
								switch(cp[0].toLowerCase()) {
								case "name":
									ch.signal.setName(cp[1]);
									break;
								case "color":
									ch.color = GO.parseColor(cp[1], ch.color);
									break;
								case "null":
									ch.offset = Double.parseDouble(cp[1]);
									break;
								case "div":
									CalcErgebnis x = Calculate.calculate(cp[1], vars, new CalcParams(OPTMODE.NUMERIC, CALCMODE.VIEW, q));
									// Only numeric results are taken; they turn off the channel's
									// autoscale, and a result with a unit also sets the legend
									// unit.
									if(x instanceof CalcLong || x instanceof CalcDouble || x instanceof CalcDoubleEinheit) {
										ch.sizeDivY = x.toDouble();
										ch.autoscale = false;
									}	
									if(x instanceof CalcDoubleEinheit) {
										ch.einheit = x.getRechenEinheit().getOptEinheit().toString();
									}
									break;
								case "size":
									ch.size = Double.parseDouble(cp[1]);
									break;
								case "fill":
									// Fraction to alpha, e.g. 0.2 gives 51; below 1/255 is 0 and
									// above 254/255 is 255.
									double filld = 255 * Double.parseDouble(cp[1]);
									if(filld < 1) {
										ch.fill = 0;
									} else if(filld > 254) {
										ch.fill = 255;
									} else {
										ch.fill = (int) filld;
									}
									break;
								}
							} else if(cp.length==1) {
								switch (cp[0].toLowerCase()) {
								case "gnd":
									ch.kopplung = KOPPLUNG.GND;
									break;
								case "ac":
									ch.kopplung = KOPPLUNG.AC;
									break;
								case "dc":
									ch.kopplung = KOPPLUNG.DC;
									break;
								case "fill":
									ch.fill = 30;
									break;
								}
							}


						}
					}
				} else if((m=pTIME.matcher(p)).find()) {

					String[]conf =m.group("time").split("\\s*,\\s*");
					for(String c: conf) {
						String[]cp = c.split("\\s*=\\s*");
						if(cp.length==2 && cp[0].length()>0 && cp[1].length()>0) {
							switch(cp[0].toLowerCase()) {
							case "div":
								// Disabled even when the expression is not numeric.
								autoscale = false;
								CalcErgebnis x = Calculate.calculate(cp[1], vars, new CalcParams(OPTMODE.NUMERIC, CALCMODE.VIEW, q));
								if(x instanceof CalcLong || x instanceof CalcDouble || x instanceof CalcDoubleEinheit) {
									sizeDivX = x.toDouble();
								}	
								break;
							case "trigger":
								triggerPunkt = Double.parseDouble(cp[1]);
								break;
							}
						}
					}
				} else if((m=pGRID.matcher(p)).find()) {

					String[]conf =m.group("grid").split("\\s*,\\s*");
					for(String c: conf) {
						String[]cp = c.split("\\s*=\\s*");
						if(cp.length==2 && cp[0].length()>0 && cp[1].length()>0) {
							switch(cp[0].toLowerCase()) {
							case "color":
								gridColor = GO.parseColor(cp[1], gridColor);
								break;
							case "bgcolor":
								bgColor = GO.parseColor(cp[1], bgColor);
								break;
							case "textcolor":
								textColor = GO.parseColor(cp[1], textColor);
								break;
							}
						}
					}
				} else if((m=pWIDTH.matcher(p)).find()) {
					try {
						width = Integer.parseInt(m.group("nr"));
						// Clamped to the range 2 to 100.
						if(width<2) width = 2;
						if(width>100) width=100;
					} catch (Exception e) {
						//ingnorieren
					}
					
					
				} 
				else if((m=pFUNCTION.matcher(p)).find()) {
					int nr = Integer.parseInt(m.group("nr"));
					if(nr>=1 && nr<=10) {
						CalcParams cp = new CalcParams(OPTMODE.NUMERIC, CALCMODE.VIEW, q);
						OsziChannel ch = getChannelAndCreate(nr-1);
						String var = m.group("var").trim();
						String function = m.group("function");
						// Parses the function with math constants and q.getMVars, then substitutes
						// the question variables except the sweep variable.
						VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
						v.addHashtableCalcErgebnis(q.getMVars());
						CalcErgebnis f = Calculate.calculate(function, v, cp);
						
						VarHash lv = new VarHash();
						lv.addHashtableCalcErgebnis(vars);
						lv.remove(var);
						f = f.insertVars(lv, cp).optimize(lv, cp);
						
						// Einheit über Probewerte des verbleibenden Parameters bestimmen
						Vector<String> vv = f.getVars();
						// If exactly one free variable remains, probe values in its SI base unit
						// until one gives a non-null result, and use that result's unit for the
						// channel.
						if(vv.size()==1) {
							String par = vv.get(0);
							Einheit e = EinheitenParser.getSIDimension(par).getGrundEinheit();
							for(int i = 0; i<200; i++) {
								try {
								// Magnitudes step a decade at a time from 10^-100 upward, with a
								// random sign and a factor below 0.5.
								double w =Math.pow(10, i-100)*(Math.random()-0.5);
								CalcErgebnis pv = new CalcDoubleEinheit(w, e);
								VarHash pvars = new VarHash();
								pvars.put(par, pv);
								CalcErgebnis u = f.insertVars(pvars, cp).optimize(pvars, cp);
									if(!u.isNull()) {
										ch.einheit = u.getRechenEinheit().getOptEinheit().toString();
										break;
									}
								} catch (Exception e2) {
									//ignorieren
								}
								
							}	
						}
						
						f.getRechenEinheit();
						if(f instanceof CalcSymbol) {
							// Strips units from a symbolic result before it is wrapped as the
							// channel's signal.
							f = ((CalcSymbol) f).entferneEinheit(vars, cp);
						}
						ch.signal = new SignalFunction(nr, var, f);
						
						
					}
				}

			}
		} catch (Exception e) {
			//ignorieren
		}

	}
	
	
}
