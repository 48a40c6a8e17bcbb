/*
 * Builds a set of digital signals from a semicolon-separated parameter string and draws them as
 * channels of an oscilloscope view. The constructor turns each entry into one or more Signal
 * objects. generateDatasets, getVars and getAngabe pass the call on to every signal in list order.
 * parseDrawParams must run before paint: it loads variable values into each signal, creates the
 * Oszi with one channel per signal, scales the time axis to the longest signal and sets width and
 * height.
 */
package plugins.digigraph;

import daten.database.Question;
import daten.math.VarHash;
import daten.plugins.QuestionPlugin;

import java.awt.Graphics2D;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import drabevan.Paintable;
import drabevan.graphic.Oszi;
import drabevan.graphic.OsziChannel;

/**
 * Plugin für digitale Signale
 * <p>
 *
 */
public class DigiGraph extends QuestionPlugin {
	/**
	 * Signals in channel order. SPI and I2C add several entries each, so a channel number is a
	 * position in this list, not an entry of the parameter string.
	 */
	private Vector<Signal> signals;

	/**
	 * Stays null until parseDrawParams runs, and paint draws whatever that call left here.
	 */
	private Oszi oszi = null;

	/**
	 * Erzeugt ein DigiGraph Objekt
	 * <p>
	 * @param name Name des Plugins
	 * @param p_params Parameter
	 */
	public DigiGraph(String name,String p_params) {
		super(name, p_params);
		String[] pa = p_params.split(";");
		signals = new Vector<>();
		for (String p : pa) {
			String s = p.trim();
			// An entry whose parsing or signal construction throws is dropped; the remaining
			// entries are still processed.
			try {
				// The first colon part is "type,name" and each later part becomes one comma list
				// in pars; for example "bit,A:1u:0x55,7" gives type "bit", name "A" and pars
				// [[1u],[0x55,7]].
				String[] sp = s.split(":");
				String[] def = sp[0].split(",");
				String signalart = def[0].trim().toLowerCase();
				String sname = "";
				if (def.length > 1)
					sname = def[1].trim();
				Vector<Vector<String>> pars = new Vector<>();
				for (int i = 1; i < sp.length; i++) {
					Vector<String> subpars = new Vector<>();
					for (String value : sp[i].split(","))
						subpars.add(value.trim());
					pars.add(subpars);
				}
				// An unnamed single signal gets "CH" plus the next channel number; as the third
				// signal it becomes "CH3". SPI and I2C use sname directly with suffixes, so
				// unnamed SPI channels are "SS", "CK", "MO" and "MI".
				String sn = sname.length() == 0 ? ("CH" + (signals.size() + 1)) : sname;
				// An unknown type matches no case and adds no signal.
				switch (signalart) {
				case "bit":
					signals.add(new SignalBit(sn,pars));
					break;
				case "spi":
					signals.add(new SignalSPI(SignalSPI.SIGNAL.SS,sname + "SS",pars));
					signals.add(new SignalSPI(SignalSPI.SIGNAL.SCK,sname + "CK",pars));
					signals.add(new SignalSPI(SignalSPI.SIGNAL.MOSI,sname + "MO",pars));
					signals.add(new SignalSPI(SignalSPI.SIGNAL.MISO,sname + "MI",pars));
					break;
				case "i2c":
					signals.add(new SignalI2C(SignalI2C.SIGNAL.SDA,sname + "SDA",pars));
					signals.add(new SignalI2C(SignalI2C.SIGNAL.SCL,sname + "SCL",pars));
					break;
				case "uart":
					signals.add(new SignalUART(SignalUART.UARTMODE.UART,sn,pars));
					break;
				case "rs232":
					signals.add(new SignalUART(SignalUART.UARTMODE.RS232,sn,pars));
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void generateDatasets(Question q) {
		for (Signal sig : signals)
			sig.generateDatasets(q);
	}

	@Override
	public Vector<String> getVars() {
		Vector<String> ret = new Vector<>();
		for (Signal sig : signals)
			for (String v : sig.getVars())
				ret.add(v);
		return ret;
	}

	@Override
	public String getAngabe(String params) {
		String ret = "";
		for (Signal sig : signals)
			ret += sig.getAngabe(params);
		return ret;
	}

	@Override
	public String getHTML(String params, Question q) {
		return "";
	}

	@Override
	public Vector<String[]> getImageTemplates() {
		Vector<String[]> ret = new Vector<>();
		// The "w50" argument matches the w-pattern in parseDrawParams and yields 50 percent width.
		ret.add(new String[] { "Zeitdiagramm ", "[PIG " + name + " \"\"]",
				"Zeitdiagramm in voller Breite" });
		ret.add(new String[] { "Zeitdiagramm 50%", "[PIG " + name + " \"w50\"]",
				"Zeitdiagramm mit 50% Bildschirmbreite" });
		return ret;
	}

	@Override
	public String getMaxima(String params, Question q) {
		return "";
	}

	@Override
	public void paint(Graphics2D g) {
		// Requires a prior parseDrawParams call, since oszi is null until then.
		Paintable g2 = oszi;
		g2.preparePaint(g, null);
		g2.paint(g);
	}

	@Override
	public void parseDrawParams(String p_params, Question p_q) {
		VarHash vars = p_q.getVars();
		if ((p_params != null) && (p_params.length() > 0)) {
			// A comma item such as "w150" sets the width percent, clamped to 1..100, so it becomes
			// 100. Other items are ignored here.
			String[] pp = p_params.split(",");
			if ((pp != null) && (pp.length > 0))
				for (String p : pp) {
					p = p.trim();
					Matcher m;
					if ((m = Pattern.compile("^[wW](\\d+)$").matcher(p)).find()) {
						ImageWidthProzent = Integer.parseInt(m.group(1));
						if (ImageWidthProzent < 1) {
							ImageWidthProzent = 1;
						}
						if (ImageWidthProzent > 100) {
							ImageWidthProzent = 100;
						}
					}
				}
		}

		// Holds the longest duration over all signals; if every signal is empty it becomes 1 so
		// the time scale is not zero.
		double tmax = 0;
		oszi = new Oszi();
		for (int ch = 0; ch < signals.size(); ch++) {
			Signal sig = signals.get(ch);
			// Must precede getTmax, because SignalBit builds the bit list that getTmax counts in
			// setWerte.
			sig.setWerte(vars);
			double t = sig.getTmax();
			if (t > tmax)
				tmax = t;
			OsziChannel oc = oszi.addChannel(new OsziChannel(ch + 1));
			oc.number = ch + 1;
			oc.kopplung = drabevan.graphic.OsziChannel.KOPPLUNG.DC;
			oc.offset = oszi.divY / 2;
			// Colors repeat once there are more channels than colors.
			oc.color = oszi.colors[ch % oszi.colors.length];
			oc.einheit = "V";
			oc.signal = sig;
		}
		if (tmax == 0)
			tmax = 1;
		oszi.scaleTime(tmax);
		oszi.calcSize(null);
		width = oszi.getWidth();
		height = oszi.getHeight();

		// The same string is split again by semicolons, and every part goes to oszi.parseDrawParam
		// after "oszi2ch" or "oszi4ch" when there are exactly two or four channels. A plain "w50"
		// therefore also reaches the oszi.
		String[] semiParts = (p_params == null) ? new String[0] : p_params.split(";");
		Vector<String> pars = new Vector<>();
		if (oszi.channels.size() == 2)
			pars.add("oszi2ch");
		if (oszi.channels.size() == 4)
			pars.add("oszi4ch");
		for (String p : semiParts)
			pars.add(p);

		for (String p : pars)
			oszi.parseDrawParam(p, p_q);
	}
}
