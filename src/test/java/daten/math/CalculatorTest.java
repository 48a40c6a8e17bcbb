/*
 * Tests the formula calculator on parsing and evaluating expressions with units and constants,
 * literal answers, grading with a tolerance, output in a target unit, symbolic solving, a Maxima
 * session, and the way faults and timeouts surface. Most checks go through calc, which uses the
 * shared ParserCache with the physics constants and full unit optimisation.
 */
package daten.math;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import daten.database.Question;
import daten.database.QuestionType;
import daten.math.calculate.CalcBewertung.EQUAL_WITH_EH;
import daten.math.calculate.CalcComplex;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate;
import daten.math.calculate.ParserCache;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.Complex;
import daten.math.einheiten.FunctionParameter;
import daten.math.einheiten.ZielEinheit;
import daten.tools.Conf;
import daten.tools.threads.CallAdapter;
import daten.tools.threads.LettoTimer;
import daten.tools.threads.TimerCall;

/** The formula calculator as the question editor and the grading use it. */
class CalculatorTest {

	/**
	 * Constant table of the physics set, which supplies names such as c0 used below.
	 */
	static VarHash physik() {
		return Calculate.getConstants(Calculate.CONST.PHYSIC);
	}

	/**
	 * Evaluates with OPTMODE.FULL through the cached parser, so a parse error or a unit conflict
	 * surfaces as an exception thrown from here.
	 */
	static CalcErgebnis calc(String s) throws Exception {
		return ParserCache.getCache().calculate(s, physik(), new CalcParams(ZielEinheit.OPTMODE.FULL));
	}

	@Test
	void evaluatesFormulaWithUnitsAndConstants() throws Exception {
		// 3 kOhm times 2 mA is 3000 Ohm times 0.002 A = 6, which must carry the dimension of
		// volts.
		CalcErgebnis u = calc("3 kOhm * 2 mA");
		assertEquals(6.0, u.toDouble(), 1e-12);
		assertTrue(u.equalsEinheitDimension("V"));
		// 2.5 m plus 0.3 m gives 2.8 in the base unit metre.
		assertEquals(2.8, calc("2.5 m + 30 cm").toDouble(), 1e-12);
		// Lichtgeschwindigkeit mal Zeit ist eine Länge
		CalcErgebnis s = calc("c0 * 2 s");
		// The expected 599584916 is twice the speed of light in m/s, checked to within a
		// millimetre.
		assertEquals(599584916.0, s.toDouble(), 1e-3);
		assertTrue(s.equalsEinheitDimension("m"));
		// eine Potenz unter dem long-Bereich wird zum double statt überzulaufen
		assertEquals(-Math.pow(3, 41), calc("(-3)^41").toDouble(), 1e6);
		// das dB-Maß eines komplexen Werts nimmt dessen Zehnerlogarithmus: lg(100) = 2
		assertEquals(2.0, CalcNumerical.log10(new CalcComplex(new Complex(100, 0))).toComplex().getReal(), 1e-12);
	}

	@Test
	void parsesUnitsWithAndWithoutPrefixList() throws Exception {
		// Maxwell hat keine Präfixliste, Pascal und Liter nehmen jeden SI-Präfix an
		assertEquals(3e-8, calc("3 Mx").toDouble(), 1e-20);
		// Prefixes are scaled to the base unit: 1 hPa = 100 Pa, 2 dl = 0.2 l = 2e-4 cubic metres,
		// and 3 Mx is read as maxwell, giving 3e-8.
		assertEquals(100.0, calc("1 hPa").toDouble(), 1e-9);
		assertEquals(2e-4, calc("2 dl").toDouble(), 1e-15);
	}

	@Test
	void targetUnitKeepsDatasetModeBeforeAnswerMode() {
		// toString schreibt constvars... vor answermode(...)
		ZielEinheit ze = new ZielEinheit("symbolic;constvarsnone;answermode(symbolfull)");
		// On failure the message is ze.toString(), which shows the order in which the modes were
		// written back.
		assertEquals(ZielEinheit.DATASETCONSTMODE.NONE, ze.getDatasetConstMode(), ze.toString());
	}

	@Test
	void checksTheUnitOfASymbolicSolution() throws Exception {
		// das Kreuzprodukt zweier Längen ist eine Fläche
		CalcSymbol f = (CalcSymbol) ParserCache.getCache().calculate("vex(a,b)", new VarHash(), new CalcParams(ZielEinheit.OPTMODE.FULL));
		Vector<FunctionParameter> fp = new Vector<>(List.of(new FunctionParameter("a", "m"), new FunctionParameter("b", "m")));
		// Both parameters a and b are given the unit m, so the unit of the result is m·m, printed
		// as m2.
		assertEquals("m2", f.checkEinheit(fp, new CalcParams(ZielEinheit.OPTMODE.FULL)).getEinheit().toString());
	}

	@Test
	void parsesLiteralAnswers() {
		// LOESUNG mode reads plain decimals and hex literals: 0x1F is 31.
		assertEquals(3.5, CalcErgebnis.parse("3.5", CalcErgebnis.ParseMode.LOESUNG).ergebnis.toDouble(), 0);
		assertEquals(31.0, CalcErgebnis.parse("0x1F", CalcErgebnis.ParseMode.LOESUNG).ergebnis.toDouble(), 0);
		// The polar form with magnitude 5 at 53.13 degrees lands near 3 + 4j, the 3-4-5 triangle,
		// within 1e-3.
		CalcErgebnis.ParseResult p = CalcErgebnis.parse("5*e^(j53.13°)", CalcErgebnis.ParseMode.LOESUNG);
		assertTrue(p.keinRest());
		CalcComplex c = (CalcComplex) p.ergebnis;
		assertEquals(3.0, c.toComplex().getReal(), 1e-3);
		assertEquals(4.0, c.toComplex().getImag(), 1e-3);
		CalcErgebnis.ParseResult r = CalcErgebnis.parse("3+4j", CalcErgebnis.ParseMode.LOESUNG);
		assertEquals(5.0, r.ergebnis.toComplex().getAbs(), 1e-12);
		// With CalcParams instead of a ParseMode the unit is kept, so 2.2 kOhm becomes 2200 with
		// the dimension of ohms.
		CalcErgebnis eh = CalcErgebnis.parse("2.2 kOhm", new CalcParams(ZielEinheit.OPTMODE.FULL));
		assertEquals(2200.0, eh.toDouble(), 1e-9);
		assertTrue(eh.equalsEinheitDimension("Ohm"));
	}

	@Test
	void gradesAnswerWithToleranceAndUnit() throws Exception {
		CalcErgebnis loesung = calc("4.7 kOhm");
		// 1% of 4.7 kOhm is 0.047 kOhm, so the window is 4.653 to 4.747 kOhm: 4.72 is Equal, 4.9
		// is NotEqual, and a kV value gives EinheitenErr.
		CalcToleranz tol = new CalcToleranz("1%");
		assertEquals(EQUAL_WITH_EH.Equal, calc("4.72 kOhm").equals(loesung, tol));
		assertEquals(EQUAL_WITH_EH.NotEqual, calc("4.9 kOhm").equals(loesung, tol));
		assertEquals(EQUAL_WITH_EH.EinheitenErr, calc("4.7 kV").equals(loesung, tol));
		// eine Textlösung gleicht derselben Texteingabe
		assertEquals(EQUAL_WITH_EH.Equal, calc("\"Ohm\"").equals(calc("\"Ohm\""), tol));
	}

	@Test
	void formatsResultInTargetUnitAndTex() throws Exception {
		CalcErgebnis i = calc("2.5 V / 1 kOhm");
		ZielEinheit ma = new ZielEinheit("mA");
		// 2.5 V / 1 kOhm is 0.0025 A, printed as 2.5 in mA; spaces are removed so that only the
		// number and the unit are compared.
		assertEquals("2.5mA", i.toString(ma).replace(" ", ""));
		assertTrue(i.toTex(ma).contains("\\mathrm{m A}"), i.toTex(ma));
	}

	@Test
	void solvesLinearEquationSymbolically() throws Exception {
		// solve returns a CalcVector of equations even for a single root, and x+x is simplified to
		// 2*x.
		CalcErgebnis e = calc("solve(2*x+3=7,x)");
		assertTrue(e instanceof CalcVector);
		assertEquals("[x=2]", e.toString());
		assertEquals("2*x", calc("x+x").toString());
	}

	@Test
	void solvesPolynomialEquation() throws Exception {
		String a = calc("solve(x^2-4=0,x)").toString();
		assertTrue(a.contains("x=2") && a.contains("x=-2"), a);
		String b = calc("solve(x^2=9,x)").toString();
		assertTrue(b.contains("x=3") && b.contains("x=-3"), b);
	}

	@Test
	void maximaSessionAndFallbackToInternalParser() throws Exception {
		Question q = new Question();
		// wie der Editor: Maxima-Pfad und moodle.mac aus der Konfiguration
		CalcMaxima m = new CalcMaxima("maxima", "", CalcMaxima.PARSER.MAXIMA, true, q, String.join("\n", Conf.readResourceFile("templates/moodle.mac")));
		try {
			// Variables persist between execute calls, so b uses a = 3: 3 times the magnitude of
			// 3+4i is 3·5 = 15, and (x^2-1)/(x-1) simplifies to 1+x.
			m.execute("a:3;");
			m.execute("b:a*cAbs(3+4*%i);");
			m.execute("c:ratsimp((x^2-1)/(x-1));");
			assertFalse(m.hasErrors(), m.getAllLinesHTML());
			assertEquals(15.0, m.getVar("b").toDouble(), 1e-12);
			assertEquals("1+x", m.getVar("c").toString());
		} finally {
			m.close();
		}
		// With an empty path the result is still expected; two statements in one execute call give
		// b = 3·2 = 6.
		CalcMaxima intern = new CalcMaxima("", "", CalcMaxima.PARSER.MAXIMA, true, q, "");
		intern.execute("a:3;b:a*2;");
		assertEquals(6.0, intern.getVar("b").toDouble(), 1e-12);
	}

	@Test
	void complexDatasetValueWithAPrefixReachesMaximaInBaseUnits() {
		// 1000 Ohm at 30 degrees, written as (0.866+0.5*%i)kOhm
		Question q = new Question(QuestionType.MoodleCalculated);
		// The dataset value is 1000 ohms at 30 degrees, so its real part is 1000·cos(30°), about
		// 866.
		q.addDataset("Z1", "C:1000arg30°", "Ohm");
		q.setMaxima("reZ1:realpart(Z1);");
		assertEquals("", q.calcMaxima("maxima", false, String.join("\n", Conf.readResourceFile("templates/moodle.mac"))));
		assertEquals(1000 * Math.cos(Math.PI / 6), q.getMVars().getErgebnis("reZ1").toDouble(), 1e-6);
	}

	@Test
	void faultsEndAsErrors() throws Exception {
		// Adding metres and seconds is a unit conflict, raised as a RuntimeException whose message
		// mentions Einheiten.
		RuntimeException ex = assertThrows(RuntimeException.class, () -> calc("3 m + 2 s"));
		assertTrue(ex.getMessage().contains("Einheiten"), ex.getMessage());
		assertThrows(Exception.class, () -> calc("3 +* "));
		// Division durch 0 ergibt unendlich und ist nie gleich einer Lösung
		assertTrue(Double.isInfinite(calc("1/0").toDouble()));
		assertEquals(EQUAL_WITH_EH.NotEqual, calc("1.0/0").equals(calc("5"), new CalcToleranz("1%")));
		// Eine Berechnung, die ihre Zeit überschreitet, wird abgebrochen
		TimerCall.CallResult r = TimerCall.callMethode(new CallAdapter() {
			@Override
			public Object callMethode(Object... o) {
				// An endless loop that ends only when TimerCall stops it at the limit of 300
				// passed below.
				while (true) {
					Calculate.calculate("sin(x)^2+cos(x)^2", physik(), new CalcParams(ZielEinheit.OPTMODE.FULL));
				}
			}
		}, 300);
		assertEquals(TimerCall.RESULT.TIMEOUT, r.status);
		LettoTimer.checkInterrupt();
	}
}
