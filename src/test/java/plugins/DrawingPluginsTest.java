package plugins;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import daten.database.Question;
import daten.database.QuestionType;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.einheiten.ZielEinheit;
import daten.plugins.PluginInfo;
import daten.plugins.QuestionPlugin;
import daten.tools.Conf;

/**
 * The drawing and circuit plugins as a question uses them: the question's plugin definition
 * [PI name Typ "config"], its images from [PIG ...] tags, its given values from [PIA ...] and its
 * Maxima code from [PIM name/], run in a Maxima session.
 */
public class DrawingPluginsTest {

	public static Question frage(String typ, String config) {
		Question q = new Question(QuestionType.MoodleClozeCalc);
		q.setPlugins("[PI P1 " + typ + " \"" + config + "\"]");
		return q;
	}

	/** The image of a [PIG P1 "params"/] tag, as the question text renders it */
	public static BufferedImage bild(Question q, String params) {
		List<PluginInfo> tags = PluginInfo.searchForPlugins("[PIG P1 \"" + params + "\"/]", q);
		assertTrue(tags.get(0).toHtml(q, false).startsWith("<img"), tags.get(0).toHtml(q, false));
		return q.getPlugin("P1").getImage(params, q).getBufferedImage();
	}

	/**
	 * The editor's Maxima button on the question's Maxima code [PIM P1/], with the plugin's
	 * datasets and the given dataset, e.g. "R1:1000;"
	 */
	static void maxima(Question q, String dataset) {
		q.setMaxima("[PIM P1/]");
		q.getPlugin("P1").generateDatasets(q);
		q.loadDataset(0, dataset);
		assertEquals("", q.calcMaxima("maxima", false, String.join("\n", Conf.readResourceFile("templates/moodle.mac"))));
	}

	/** A variable that the Maxima code computed, as a number */
	static double wert(Question q, String name) {
		return Calculate.calculate(name, q.getMVars(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.LOESUNG, new CalcToleranz(), q, true, false)).toDouble();
	}

	/** Is a dark pixel (the trace) within 3 pixels of x, y? */
	static boolean dunkel(BufferedImage bi, int x, int y) {
		for (int i = -3; i <= 3; i++)
			for (int j = -3; j <= 3; j++) {
				int rgb = bi.getRGB(x + i, y + j);
				if ((rgb >>> 24) > 0 && ((rgb >> 16) & 255) < 100 && ((rgb >> 8) & 255) < 100 && (rgb & 255) < 100)
					return true;
			}
		return false;
	}

	static boolean hatRot(BufferedImage bi) {
		for (int x = 0; x < bi.getWidth(); x++)
			for (int y = 0; y < bi.getHeight(); y++) {
				int rgb = bi.getRGB(x, y);
				if (((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) < 60 && (rgb & 255) < 60)
					return true;
			}
		return false;
	}

	@Test
	void oscilloscopeGraphOfASine() {
		// 10 V rms at 50 Hz: 14.1 V peaks 5 ms after the trigger at 5 ms/div and 5 V/div
		BufferedImage bi = bild(frage("Graph", ""), "ch1(t):csin(10V,50Hz)");
		assertEquals(1020, bi.getWidth());
		assertTrue(dunkel(bi, 210, 127));
		assertTrue(dunkel(bi, 410, 693));
		assertTrue(dunkel(bi, 310, 410));
		assertFalse(dunkel(bi, 210, 410));
	}

	@Test
	void timingDiagramOfAUartByte() {
		Question q = frage("DigiGraph", "uart,TX:9600,8,n,1:0x41");
		assertEquals("9600Bd, 8N1", q.getPlugin("P1").getAngabe(""));
		BufferedImage bi = bild(q, "");
		// start bit, 0x41 with the lowest bit first, stop bit; 200 us/div, 2 V/div, 5 V high
		int[] bits = { 0, 1, 0, 0, 0, 0, 0, 1, 0, 1 };
		double tBit = 100 * (1e6 / 9600) / 200;
		for (int k = 0; k < bits.length; k++) {
			int x = (int) (110 + tBit * (k + 0.5));
			assertTrue(dunkel(bi, x, bits[k] == 1 ? 160 : 410), "Bit " + k);
			assertFalse(dunkel(bi, x, bits[k] == 1 ? 410 : 160), "Bit " + k);
		}
	}

	@Test
	void timingDiagramTaskTextNamesItsClock() {
		assertEquals(", $T_{bit}={Tb}$", frage("DigiGraph", "bit,A:Tb:0x41").getPlugin("P1").getAngabe(""));
		assertEquals(", $f={fc}$", frage("DigiGraph", "i2c,X:fc:0x41").getPlugin("P1").getAngabe(""));
		assertEquals("CPOL=0, CPHA=1, $f={100000.0,Hz}$", frage("DigiGraph", "spi,S:100000,1:0x41").getPlugin("P1").getAngabe(""));
	}

	@Test
	void graphTakesItsWidthEntry() {
		Question q = frage("Graph", "");
		assertTrue(PluginInfo.searchForPlugins("[PIG P1 \"ch1(t):csin(10V,50Hz);w50\"/]", q).get(0).toHtml(q, false).contains("width=\"50%\""));
	}

	@Test
	void dcResistorNetwork() {
		Question q = frage("Gsr", "U1,R1+R2|R3");
		QuestionPlugin p = q.getPlugin("P1");
		p.generateDatasets(q);
		for (String d : new String[] { "UQ1", "R1", "R2", "R3" })
			assertNotNull(q.getDataset(d), d);
		String angabe = "$U_{Q1}={UQ1}$, $R_{1}={R1}$, $R_{2}={R2}$, $R_{3}={R3}$";
		assertEquals(angabe, p.getAngabe(""));
		assertTrue(p.getHelp().contains("Gleichstromschaltung") && p.getHelp().contains("Kettenschaltung"), p.getHelp());
		// the editor renews [PIA] tags in the text, parameters included
		assertEquals("a [PIA P1 \"S\"]\n" + angabe + "[/PIA] b", PluginInfo.reloadAngaben(q, "a [PIA P1 \"S\"]alt[/PIA] b"));
		assertEquals(p.getMaxima("x", q), PluginInfo.reloadMaximaFull(q, "[PIM P1 \"x\"/]"));
		assertTrue(bild(q, "S W").getWidth() > 100);
		maxima(q, "R1:1000;R2:2000;R3:3000;UQ1:12;");
		assertEquals(2200, wert(q, "Rges"), 1e-9);
		assertEquals(12 / 2200., wert(q, "Ie"), 1e-12);
		assertEquals(12 / 2200. * 1200, wert(q, "UR2"), 1e-9);
	}

	@Test
	void acCircuitImpedanceAndTwoPort() {
		Question zd = frage("Wsr", "R1+L1");
		// phasor diagram: S sets its size in pixels
		assertTrue(bild(zd, "ZD S300").getWidth() + 200 < bild(zd, "ZD S600").getWidth());
		maxima(zd, "R1:300;L1:1;f:50;Ue:10;");
		double xl = 2 * Math.PI * 50;
		assertEquals(Math.hypot(300, xl), wert(zd, "absZges"), 1e-6);
		assertEquals(10 / Math.hypot(300, xl), wert(zd, "absIe"), 1e-9);
		// RC low pass, open at the output: Ua = Ue/(1+j 2 pi f R C)
		Question q = frage("Wsr", "R1,C1,LL");
		assertTrue(bild(q, "S w50").getWidth() > 100);
		maxima(q, "R1:1000;C1:1e-6;f:100;Ue:10;");
		assertEquals(10 / Math.hypot(1, 2 * Math.PI * 100 * 1e-3), wert(q, "absUa"), 1e-9);
	}

	@Test
	void threePhaseCircuit() {
		Question q = frage("Dsr", "DSU(),DS(R1,R2,R3)");
		assertTrue(bild(q, "S W").getWidth() > 100);
		// the sources as the plugin defines them, 230 V at 0, -120 and -240 degrees
		maxima(q, "R1:1000;R2:1000;R3:1000;");
		// symmetric load: 230 V / 1 kOhm in every conductor, total power 3 * 230^2 / 1000
		assertEquals(0.23, wert(q, "absIR1"), 1e-9);
		assertEquals(0.23, wert(q, "absIR3"), 1e-9);
		assertEquals(3 * 230 * 230 / 1000., wert(q, "P"), 1e-6);
	}

	@Test
	void threePhaseCircuitWithANewNameOfTheInputVoltage() {
		Question q = frage("Dsr", "DSU(),DS(R1,R2,R3);Ue>U0");
		assertEquals(frage("Dsr", "DSU(),DS(R1,R2,R3)").getPlugin("P1").getAngabe(""), q.getPlugin("P1").getAngabe(""));
		assertTrue(q.getPlugin("P1").getAngabe("").startsWith("$U_{Q1}={UQ1}$"));
	}

	@Test
	void phasorDiagramOfATwoTerminalNetwork() {
		Question q = frage("Zp", "R1+C1");
		q.getPlugin("P1").generateDatasets(q);
		// a frequency in the tag is used instead of the question's f
		q.loadDataset(0, "R1:1000;C1:1e-6;f:5000;US1:10;");
		BufferedImage bei5k = bild(q, "ZD S300");
		q.loadDataset(0, "R1:1000;C1:1e-6;f:50;US1:10;");
		BufferedImage f5k = bild(q, "ZD f5000,S300");
		assertEquals(bei5k.getWidth() + "x" + bei5k.getHeight(), f5k.getWidth() + "x" + f5k.getHeight());
		// the voltages alone start right under the scale, without room for the currents above them
		BufferedImage u = bild(q, "ZD U,S300");
		boolean oben = false;
		for (int y = 36; y < 100 && !oben; y++)
			for (int x = 0; x < u.getWidth() && !oben; x++)
				oben = (u.getRGB(x, y) & 0xffffff) != 0xffffff;
		assertTrue(oben);
	}

	@Test
	void twoTerminalNetwork() {
		Question q = frage("Zp", "R1+C1");
		maxima(q, "R1:1000;C1:1e-6;f:50;US1:10;");
		assertEquals(Math.hypot(1000, 1 / (2 * Math.PI * 50 * 1e-6)), wert(q, "absZges"), 1e-6);
	}

	@Test
	void opAmpCircuit() {
		Question q = frage("Elektronik", "OPVI(R1,R2)");
		assertTrue(bild(q, "S").getWidth() > 100);
		maxima(q, "R1:1000;R2:2000;Ue:3;Upos:15;Uneg:-15;");
		assertEquals(-2, wert(q, "G"), 1e-12);
		assertEquals(-6, wert(q, "Ua"), 1e-12);
	}

	@Test
	void multimeterDrawsItsReading() {
		Question q = frage("MultiMeter", "UNIGOR,U1");
		q.getPlugin("P1").generateDatasets(q);
		q.loadDataset(0, "U1:2;");
		BufferedImage zwei = bild(q, "var=U1,w30");
		assertEquals(1000, zwei.getWidth());
		assertTrue(hatRot(zwei));
		q.loadDataset(0, "U1:8;");
		BufferedImage acht = bild(q, "var=U1,w30");
		boolean anders = false;
		for (int x = 0; x < 1000 && !anders; x++)
			for (int y = 0; y < 500 && !anders; y++)
				anders = zwei.getRGB(x, y) != acht.getRGB(x, y);
		assertTrue(anders, "Der Zeiger steht bei 2 V und 8 V gleich");
		assertFalse(hatRot(bild(q, "var=U1,off")));
	}

	@Test
	void multimeterBackSide() {
		Question q = frage("MultiMeter", "UNIGOR,U1");
		assertEquals(670, bild(q, "back").getWidth());
	}

	@Test
	void configThatDoesNotParseEndsAsAnErrorInTheImage() {
		Question q = frage("Gsr", "R1+(R2");
		QuestionPlugin p = q.getPlugin("P1");
		assertEquals("", p.getMaxima("", q));
		assertEquals("", p.getAngabe(""));
		assertTrue(hatRot(bild(q, "S")));
		assertTrue(hatRot(bild(frage("Plot", "f(x):x^^2"), "")));
	}

	@Test
	void unknownPluginType() {
		Question q = frage("Gibtsnicht", "x");
		assertNull(q.getPlugin("P1"));
		List<PluginInfo> tags = PluginInfo.searchForPlugins("[PIG P1 \"\"/]", q);
		assertEquals("<br/>Plugin not defined<br/>", tags.get(0).toHtml(q, false));
		assertThrows(RuntimeException.class, () -> QuestionPlugin.newPlugin("Gibtsnicht", "P1", ""));
	}
}
