/*
 * Creates the three kinds of test plugin by name through QuestionPlugin.newPlugin and checks how
 * the host meets each one. The tests cover failures set by the config, the host's timer on a paint
 * that never ends, and the input element each kind reports.
 */
package plugins.testplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import daten.plugins.QuestionPlugin;
import daten.plugins.QuestionPluginJSF;
import daten.tools.threads.TimerCall;

/** The test plugin's three kinds fail on demand, as the host meets them through the registry. */
class TestPluginTest {

	@Test
	void plainPluginFailsWhereItsConfigSays() {
		// Under this config, getHTML returns an empty string, getMaxima throws a RuntimeException
		// and getAngabe throws an Error, while getImage still returns an image.
		QuestionPlugin p = QuestionPlugin.newPlugin("TestPlugin", "T1", "html=u;maxima=r;angabe:e");
		assertEquals("", p.getHTML("", null));
		assertThrows(RuntimeException.class, () -> p.getMaxima("", null));
		assertThrows(Error.class, () -> p.getAngabe(""));
		assertNotNull(p.getImage("", null));
	}

	@Test
	void endlessPaintEndsWithTheHostsTimer() {
		QuestionPlugin p = QuestionPlugin.newPlugin("TestPlugin", "T1", "paint=t");
		long t = System.currentTimeMillis();
		// TimerCall.exec gives getImage 500 ms; the result must not be OK, and control must come
		// back within 5 seconds.
		TimerCall.CallResult r = TimerCall.exec(p, 500, "getImage", "", null);
		assertNotEquals(TimerCall.RESULT.OK, r.status);
		assertTrue(System.currentTimeMillis() - t < 5000);
	}

	@Test
	void jsfKindHasNoViewOfItsOwn() {
		QuestionPluginJSF p = (QuestionPluginJSF) QuestionPlugin.newPlugin("TestPluginJSF", "T1", "");
		assertEquals("/empty.xhtml", p.getPluginPath());
		assertEquals(QuestionPlugin.InputElement.XHTML, p.getInputElement());
	}

	@Test
	void leKindDrawsItsImageForTheSubquestion() {
		TestPluginLE p = (TestPluginLE) QuestionPlugin.newPlugin("TestPluginLE", "T1", "");
		assertEquals(QuestionPlugin.InputElement.Button, p.getInputElement());
		assertNotNull(p.getLEImage(null, null));
	}
}
