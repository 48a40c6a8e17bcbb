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
		PlotFunction2D f = (PlotFunction2D) ((Plot) q.getPlugin("P1")).plotFunctions.get(0);
		assertEquals(-2, f.par[0], 1e-9);
		assertEquals(2, f.par[f.par.length - 1], 1e-9);
		for (int i = 0; i < f.par.length; i++)
			assertEquals(f.par[i] * f.par[i], f.erg[i], 1e-9);
	}
}
