/*
 * Adds symbols for semiconductors, lamps, switches and nonlinear resistors to the base
 * two-terminal parser, and builds a GSSchaltung from a circuit string. The constructor first lets
 * the superclass register the base symbol set, then adds these prototypes on top. parseSchaltung
 * parses only the text before the first semicolon as the circuit expression and hands every part
 * to the new circuit as parameters. The nested classes only set the component type, plus the
 * reverse flag for the reverse variants.
 */
package daten.plugins.zweipol;

import daten.math.parser.Element;
import daten.math.parser.ObjektVariable;
import daten.plugins.elektrotechnik.GSSchaltung;
import daten.plugins.elektrotechnik.Schaltung;


public class GSParser extends ZPParser {

	public GSParser() throws Exception {
		super();

		// "Lamp" and "X" are separate names for the same lamp type, so either spelling yields a
		// ZPType.LAMP component.
		this.register(new ObjektVariable("D", new ZPDiode(), "Diode"),
				new ObjektVariable("DR", new ZPDiodeR(),
						"Diode in Rückwärtsrichtung"),
				new ObjektVariable("LED", new ZPLED(), "Leuchtdiode"),
				new ObjektVariable("LEDR", new ZPLEDR(),
						"Leuchtdiode in Rückwärtsrichtung"),
				new ObjektVariable("Lamp", new ZPLamp(),
						"Glühbirne, Lampe"),
				new ObjektVariable("X", new ZPLamp(), "Glühbirne, Lampe"),
				new ObjektVariable("S", new ZPSchliesser(),
						"Schließender Schaltkontakt"),
				new ObjektVariable("O", new ZPOeffner(),
						"Öffnender Schaltkontakt"),
				new ObjektVariable("ZD", new ZPZDiode(), "Zenerdiode"),
				new ObjektVariable("ZDR", new ZPZDiodeR(),
						"Zenerdiode in Rückwärtzsrichtung"),
				new ObjektVariable("NTC", new ZPNTC(),
						"Temperaturabhängiger Widerstand NTC"),
				new ObjektVariable("PTC", new ZPPTC(),
						"Temperaturabhängiger Widerstand PTC"),
				new ObjektVariable("VDR", new ZPVDR(),
						"Spannungsabhängiger Widerstand VDR"));

	}

	@Override
	public Schaltung parseSchaltung(String s) throws Exception {
		// Example: "R1+D1;T=20" gives ts = ["R1+D1", "T=20"], and only "R1+D1" is parsed. Input
		// without a semicolon gives a one-element array holding the whole string.
		String[] ts = s.split(";");
		Element e = this.parse(ts[0]);

		// A null parse result is turned into an exception whose message quotes the whole input,
		// parameters included.
		if (e == null) {
			throw new RuntimeException(s + " kann nicht geparst werden!");
		}
		Schaltung ret = new GSSchaltung(e);
		// The full array is passed on, including the expression at index 0.
		ret.setSchaltungsParameter(ts);
		return ret;
	}

	public static class ZPDiode extends ZPObjektVariable {

		public ZPDiode() {
			super();
			type = ZPType.Diode;
		}
	}

	/**
	 * Differs from ZPDiode only by setting reverse; the other reverse variants below follow the
	 * same pattern.
	 */
	public static class ZPDiodeR extends ZPObjektVariable {

		public ZPDiodeR() {
			super();
			type = ZPType.Diode;
			reverse = true;
		}
	}

	public static class ZPZDiode extends ZPObjektVariable {
		public ZPZDiode() {
			super();
			type = ZPType.ZDiode;
		}

	}

	public static class ZPZDiodeR extends ZPObjektVariable {

		public ZPZDiodeR() {
			super();
			type = ZPType.ZDiode;
			reverse = true;
		}
	}

	public static class ZPOeffner extends ZPObjektVariable {

		public ZPOeffner() {
			super();
			type = ZPType.Oeffner;
		}
	}

	public static class ZPSchliesser extends ZPObjektVariable {

		public ZPSchliesser() {
			super();
			type = ZPType.Schliesser;
		}
	}

	public static class ZPLED extends ZPObjektVariable {

		public ZPLED() {
			super();
			type = ZPType.LED;
		}
	}

	public static class ZPLEDR extends ZPObjektVariable {

		public ZPLEDR() {
			super();
			type = ZPType.LED;
			reverse = true;
		}
	}

	public static class ZPLamp extends ZPObjektVariable {

		public ZPLamp() {
			super();
			type = ZPType.LAMP;
		}
	}

	public static class ZPNTC extends ZPObjektVariable {

		public ZPNTC() {
			super();
			type = ZPType.NTC;
		}
	}

	public static class ZPPTC extends ZPObjektVariable {

		public ZPPTC() {
			super();
			type = ZPType.PTC;
		}
	}

	public static class ZPVDR extends ZPObjektVariable {

		public ZPVDR() {
			super();
			type = ZPType.VDR;
		}
	}
	
	
}
