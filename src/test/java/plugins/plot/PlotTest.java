/*
 * Draws plot questions with the DrawingPluginsTest helpers and then inspects the Plot plugin: the
 * sampled points of a function, and the Bode image templates.
 */
package plugins.plot;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import daten.database.Question;
import plugins.DrawingPluginsTest;

class PlotTest {

	@Test
	void plotOfAFunctionWithAxes() {
		Question q = DrawingPluginsTest.frage("Plot", "f(x):x^2");
		BufferedImage bi = DrawingPluginsTest.bild(q, "w50;x:-2,2;y:0,4");
		assertEquals(500, bi.getWidth());
		assertEquals(500, bi.getHeight());
		// par holds the sampled x values from -2 to 2 and erg the function values, so each erg
		// must be the square of its par; for example, -2 gives 4.
		PlotFunction2D f = (PlotFunction2D) ((Plot) q.getPlugin("P1")).plotFunctions.get(0);
		assertEquals(-2, f.par[0], 1e-9);
		assertEquals(2, f.par[f.par.length - 1], 1e-9);
		for (int i = 0; i < f.par.length; i++)
			assertEquals(f.par[i] * f.par[i], f.erg[i], 1e-9);
	}

	@Test
	void bodeTemplatesAndPhaseCurves() {
		Question q = DrawingPluginsTest.frage("Plot", "G(s):1/(1+s);H(s):2/(1+s)");
		Plot p = (Plot) q.getPlugin("P1");
		for (String[] t : p.getImageTemplates())
			if (t[1].contains("bode")) {
				// Cuts off everything up to the first double quote and from the last one, which
				// leaves the template's parameter string.
				String par = t[1].replaceAll("^[^\"]*\"|\"[^\"]*$", "");
				DrawingPluginsTest.bild(q, par);
				assertNotEquals(Plot.PLOTMODE.FUNCTION, p.plotmode, par);
				assertEquals("", p.err, par);
			}
		// each phase curve keeps its own colour, and arg:fill styles the phase curves
		DrawingPluginsTest.bild(q, "w50;bodearg;arg:fill");
		assertEquals("", p.err);
		for (PlotFunction f : p.plotFunctions)
			assertEquals(f.color, ((PlotFunctionComplex) f).argColor);
	}
}
