/*
 * Builds and paints a function-plot image for a question plugin. The constructor splits its
 * definition at semicolons into function definitions and global settings. parseDrawParams merges
 * those with the per-image settings, clones the functions and resolves them against the question's
 * variables, sizes the image, and applies mode, ranges, styles and fill areas before it merges and
 * aligns axes. paint relies on that state: it samples every function over its axes, then draws
 * implicit curves, grids, axes, numbers, legends, fill areas and curves, and finally the collected
 * messages. The axis vector achsen is shared by reference between the plot and its functions.
 */
package plugins.plot;

import daten.database.Question;
import daten.math.VarHash;
import daten.math.calculate.CalcBewertung;
import daten.math.calculate.CalcBoolean;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcToleranz;
import daten.math.calculate.Calculate;
import daten.math.calculate.params.CalcParams;
import daten.math.calculate.symbolic.SymbolInfix;
import daten.math.complex.Complex;
import daten.math.einheiten.Einheit;
import daten.math.einheiten.RechenEinheitNumeric;
import daten.math.einheiten.ZielEinheit;
import daten.math.vektor.Vekt2D;
import daten.plugins.QuestionPlugin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import drabevan.graphic.coords.GO;

/**
 * Keeps the definitions parsed once per plugin in functions and the per-draw copies in
 * plotFunctions. parseDrawParams must run before paint, because paint reads plotFunctions, achsen,
 * vars and err, and only parseDrawParams sets them.
 */
public class Plot
    extends QuestionPlugin
{

  //
  // PLOTMODE : Standard ist FUNCTION, der Modus kann aber durch einen Parameter angegeben werden.
  // * FUNCTION  : Funktionsdarstellung y(x)
  // * FUNCTIONY : x und y werden getauscht
  // * BODE : Bodediagramm mit Amplituden- und Winkelgang
  // * BODEABS : nur Amplitudengang
  // * BODEARG : nur Winkelgang
  // * ORTSKURVE : Re- und Im-Achse
  public static enum PLOTMODE {FUNCTION, FUNCTIONY, BODE, BODEABS, BODEARG, ORTSKURVE};
  //
  // SHOWMODES
  public static enum SHOWMODE
  {
    /**
     * Selects which axis parts a display option affects. The predicates below group these
     * constants, and NONE appears in none of them, so NONE switches every part off.
     */
    NONE, X, Y, ALL, BETRAG, BETRAGX, WINKEL, WINKELX, BW;

    /**
     * True for X, ALL, BETRAGX and WINKELX. paint asks this before drawing anything that belongs
     * to horizontal axes: grid=x gives X, so only the vertical grid lines at the x grid values
     * appear.
     */
    public boolean showX()
    {
      switch (this)
      {
        case X:
        case ALL:
        case BETRAGX:
        case WINKELX:
          return true;
      }
      return false;
    }

    /**
     * True for Y, ALL, BETRAG, BETRAGX and BW. paint uses it for everything tied to vertical axes:
     * grid lines, arrows, numbers and legends.
     */
    public boolean showY()
    {
      switch (this)
      {
        case Y:
        case ALL:
        case BETRAG:
        case BETRAGX:
        case BW:
          return true;
      }
      return false;
    }

    public boolean showARG()
    {
      switch (this)
      {
        case ALL:
        case WINKEL:
        case WINKELX:
        case BW:
          return true;
      }
      return false;
    }
  };
  //
  public Vector<Achse> achsen;
  /**
   * Chosen anew by parseDrawParams on every draw. It starts as FUNCTION, and each settings entry
   * whose text equals a constant name, ignoring case, overwrites it, so the last such entry wins.
   */
  public PLOTMODE plotmode;
  /**
   * Definitions taken from the plugin's own parameter string and parsed once in the constructor.
   * parseDrawParams works on clones, so these objects stay unchanged between draws.
   */
  protected Vector<PlotFunction> functions;
  /**
   * Per-draw list holding clones of functions plus the functions defined in the image parameters,
   * each resolved against the question. In the complex modes the list is rebuilt with complex
   * wrappers.
   */
  protected Vector<PlotFunction> plotFunctions;
  /**
   * Plugin-level entries that were not function definitions. They are placed before each image's
   * own settings, so wherever a later entry overwrites an earlier one, an image setting beats a
   * global one.
   */
  protected Vector<String> globalParams;
  /**
   * Shaded regions between two 2D functions, built from fill: entries and reset at the start of
   * every parseDrawParams.
   */
  protected Vector<FillArea> fillAreas;
  /**
   * Variable values used during evaluation. These are the question's Maxima variables, or a
   * fallback when those are null.
   */
  VarHash vars;
  //
  public SHOWMODE showAchse = SHOWMODE.ALL, showGrid = SHOWMODE.ALL, showHelpGrid = SHOWMODE.ALL, showLegend = SHOWMODE.ALL, showNumbers = SHOWMODE.ALL;
  /**
   * Whether parametric curves get parameter value labels along the curve; showparams=on or
   * showparams=off sets it.
   */
  public boolean showParams = true;
  // Bildmaße
  public int frameSize = 0;
  /**
   * Base text and arrow size in pixels, scaled with the image width percentage. paint also derives
   * tick lengths, point radii, legend offsets and message row spacing from it.
   */
  public int arrowSize = 0;
  /**
   * Size of the drawing area inside the margins: the image size minus twice frameSize.
   */
  public int widthAchse, heightAchse;
  //
  protected String err, pluginDefError; // Fehlermeldungen
  /**
   * Colours handed out by function index. The index wraps with modulo, so with seven colours the
   * eighth function (index 7) gets red again.
   */
  protected Color[] PlotColors = new Color[]
  { Color.red, Color.blue, Color.MAGENTA, Color.ORANGE, Color.CYAN, Color.green, Color.PINK };
  protected Color bgColor = Color.white;
  /**
   * When true, numbers carry their unit. When false, the unit is appended to axis and legend names
   * as name/unit. The entries ae and achseinheit set it false, and so does an s or w range in the
   * complex modes.
   */
  public boolean einheitBeiWert = true;
  //
  private static Pattern P_FUNCTION = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_]*)\\s*\\(\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*\\)\\s*:(.*)$"),
      P_FUNCTION2 = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_]*)\\s*\\(\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*\\,\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*\\)\\s*:(.*)$"),
      P_Width = Pattern.compile("^[wW](\\d*)([hHlLsS]?)$"),
      P_Bereich = Pattern.compile("^(?<name>[a-zA-Z][a-zA-Z0-9_]*)\\s*:(?<param>.+)$");

  /**
   * Splits the plugin parameter string at semicolons. Each trimmed piece that parses as a function
   * definition goes to functions, and any other piece is kept as a global setting. A piece whose
   * parsing throws is dropped and named in pluginDefError. Example: 'y(x): a*x^2; w50' yields one
   * function and the global setting w50.
   */
  public Plot(String name, String params)
  {
    super(name, params);
    functions = new Vector<PlotFunction>();
    fillAreas = new Vector<FillArea>();
    globalParams = new Vector<String>();
    pluginDefError = "";
    //
    String[] pa = params.split(";");
    if ((pa != null) && (pa.length > 0))
    {
      for (String p : pa)
      {
        p = p.trim();
        // Funktionsparameter : einzelfunktionen oder globale params
        try
        {
          // parseFunction returns false for pieces that match neither the one-variable nor the
          // two-variable definition form, and those pieces fall through to globalParams.
          if (!parseFunction(p, functions))
          {
            globalParams.add(p);
          }
        }
        catch (Exception ex)
        {
          // Messages are joined with newlines; paint later draws them in red at the top of the
          // image, before the per-draw messages.
          pluginDefError += (pluginDefError.length() > 0 ? "\n" : "") + "Fehler bei:" + p;
        }
      }
    }
  }

  /**
   * Recognises 'name(var): expr' and 'name(var1, var2): expr' and appends the result to the given
   * list; it returns false when neither form matches. An expression with a leading '=' is stored
   * as text for a Maxima function. Any other expression is calculated right away with the
   * mathematical constants, so errors in it surface here as exceptions, which both callers catch.
   * The one-variable form is tried first, and it cannot swallow a two-variable definition because
   * its parentheses allow no comma.
   */
  private boolean parseFunction(String p, Vector<PlotFunction> functions)
  {
    Matcher m;
    //
    CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.MAXIMA);
    //
    VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
    // Funktionsparameter : einzelfunktionen
    if ((m = P_FUNCTION.matcher(p)).find())
    {
      String fname = m.group(1).trim(), fpar = m.group(2).trim(), func = m.group(3).trim();
      //
      if (func.startsWith("="))
      {
        func = func.substring(1);
        functions.add(new PlotFunctionMaxima(fname, fpar, func));
      }
      else
      {
        // Only the mathematical constants in v are available here. The question's variables are
        // inserted later, when paint samples the function.
        CalcErgebnis cf = Calculate.calculate(func, v, cp);
        functions.addElement(PlotFunction.newPlotFunction(fname, fpar, cf));
      }
    }
    // Funktionsparameter : einzelfunktionen in 2 parametern y(x,y)
    else if ((m = P_FUNCTION2.matcher(p)).find())
    {
      String fname = m.group(1).trim(), fpar1 = m.group(2).trim(), fpar2 = m.group(3).trim(), func = m.group(4).trim();
      //
      if (func.startsWith("="))
      {
        func = func.substring(1);
        // Two-variable definitions with '=' become implicit Maxima functions. If a resolved
        // function turns out to be a PlotFunctionImplizit, parseDrawParams shrinks the default
        // image to 400 by 400 pixels.
        functions.add(new PlotFunctionImplizitMaxima(fname, fpar1, fpar2, func));
      }
      else
      {
        CalcErgebnis cf = Calculate.calculate(func, v, cp);
        functions.addElement(PlotFunction.newPlotFunction(fname, fpar1, fpar2, cf));
      }
    }
    else
      return false;
    return true;
  }

  /**
   * Creates a dataset with the range text 'I:1-10' for every constant used by the plugin's own
   * definitions that the question's Maxima variables do not already contain, so those symbols
   * receive values from the question's datasets.
   */
  @Override
  public void generateDatasets(Question q)
  {
    // für alle Variablen in Maxima
    VarHash mv = q.getMVars();
    for (String v : getVars())
      if (!mv.containsKey(v))
        q.addDataset(v, "I:1-10", "");
  }

  /**
   * Collects the constants of the stored definitions in first-seen order, skipping duplicates with
   * a linear search. Only the plugin's own definitions are scanned, not functions added later
   * through image parameters.
   */
  @Override
  public Vector<String> getVars()
  {
    Vector<String> ret = new Vector<String>();
    for (PlotFunction p : functions)
      for (String v : p.getConstants())
      {
        boolean found = false;
        for (String r : ret)
          if (r.equals(v))
            found = true;
        if (!found)
          ret.add(v);
      }
    return ret;
  }

  /**
   * Lists each variable as an inline formula with a placeholder for its value, separated by
   * commas: the variables a and b give '$a={a}$, $b={b}$'.
   */
  @Override
  public String getAngabe(String params)
  {
    String ret = "";
    for (String v : getVars())
      ret += (ret.length() == 0 ? "" : ", ") + "$" + v + "={" + v + "}$";
    return ret;
  }

  /**
   * The plot contributes no HTML and no Maxima text; its output is the image produced by paint.
   */
  @Override
  public String getHTML(String params, Question q)
  {
    return "";
  }

  /**
   * Each entry is a triple of a label, the tag text that embeds the image, and a description. The
   * quoted part of the tag is the parameter string that parseDrawParams reads, so
   * 'w50;x:-10,10;y:-10,10' asks for 50 % width and fixed ranges on both axes.
   */
  @Override
  public Vector<String[]> getImageTemplates()
  {
    Vector<String[]> ret = new Vector<String[]>();
    ret.add(new String[]
    { "Graph ", "[PIG " + name + " \"\"]", "Graph in voller Breite mit x und y automatisch" });
    ret.add(new String[]
    { "Graph-X-10 ", "[PIG " + name + " \"x:-10,10\"]", "Graph in voller Breite mit x von -10 bis 10 und y automatisch" });
    ret.add(new String[]
    { "Graph-XY-10 50%", "[PIG " + name + " \"w50;x:-10,10;y:-10,10\"]", "Graph mit 50% Bildschirmbreite mit x und y von -10 bis 10" });
    //
    ret.add(new String[]
    { "Bodeplot ", "[PIG " + name + " \"w50;bode\"]", "Bodediagramm" });
    ret.add(new String[]
    { "Bodeplot Betrag ", "[PIG " + name + " \"w50;bodeabs\"]", "Bodediagramm nur Betragsfrequenzgang" });
    ret.add(new String[]
    { "Bodeplot Winkel ", "[PIG " + name + " \"w50;bodearg\"]", "Bodediagramm nur Winkelfrequenzgang" });
    return ret;
  }

  @Override
  public String getMaxima(String params, Question q)
  {
    return "";
  }

  /**
   * Appends one message line to err, adding a newline separator only after the first line.
   * parseDrawParams resets err to empty at its start; err must not be null when this runs.
   */
  private void error(String e)
  {
    err += (err.length() > 0 ? "\n" : "") + e;
  }

  /**
   * Prepares one drawing from the image parameter string. It resets size and axes, merges the
   * global and image settings into one list pars, and then removes entries as each step consumes
   * them: function definitions, the plot mode, the width code, range and style entries, and
   * display switches. Whatever remains at the end is reported as faulty. The order matters:
   * functions exist before ranges and styles refer to them, and units are known before axes are
   * merged and aligned.
   */
  @Override
  public void parseDrawParams(String params, Question q)
  {
    err = "";
    vars = q.getMVars();
    // Falls back from the Maxima variables to the question's plain variables, and from those to an
    // empty set. Each fallback replaces err instead of appending to it, and the draw still
    // proceeds.
    if (vars == null)
    {
      err = "MVars enthält einen Nullpointer, es werden nur die Datensätze geladen!";
      vars = q.getVars();
      if (vars == null)
      {
        err = "MVars und CVars enthalten einen Nullpointer, es werden keine Datensätze geladen!";
        vars = new VarHash();
      }
    }
    achsen = new Vector<Achse>();
    // Defaults are a 1000 by 1000 image at 100 % width with a 50-pixel frame; the width code below
    // can change them.
    height = 1000;
    width = 1000;
    ImageWidthProzent = 100;
    frameSize = 50;
    fillAreas = new Vector<FillArea>();
    //
    CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.MAXIMA, q);
    // globale und Zeichenparameter sammeln
    Vector<String> pars = new Vector<String>();
    // Global settings come first, so an image setting that follows can overwrite them, for example
    // the plot mode or the width code.
    for (String p : globalParams)
      pars.add(p);
    if ((params != null) && ((params.length() > 0)))
    {
      String[] pa = params.split("[;]");
      if ((pa != null) && (pa.length > 0))
        for (String p : pa)
          if (p.trim().length() > 0)
            pars.add(p.trim());
    }
    // Funktionen allokieren
    plotFunctions = new Vector<PlotFunction>();
    // Clones keep the plugin's definitions untouched, because setAchsen and the style entries
    // below change the per-draw objects. A function that cannot be cloned is left out of this
    // drawing and reported.
    for (PlotFunction f : functions)
    {
      try
      {
        plotFunctions.add(f.clone());
      }
      catch (CloneNotSupportedException e)
      {
        error(" Function nicht klonbar:" + f);
      }
    }
    // Funktionen aus den Zeichenparametern anhängen
    for (int i = 0; i < pars.size(); i++)
    {
      try
      {
        // Image parameters may define more functions. A consumed entry is removed and i steps
        // back, so the element that shifts into its slot is not skipped. A definition that throws
        // stays in pars and is therefore reported again at the end as a faulty parameter.
        if (parseFunction(pars.get(i), plotFunctions))
        {
          pars.remove(i);
          i--;
        }
      }
      catch (Exception ex)
      {
        error(" Parserfehler:" + pars.get(i));
      }
    }
    // Globaler Modus
    plotmode = PLOTMODE.FUNCTION;
    // An entry equal to a mode name, ignoring case, sets the mode and is consumed. With several
    // such entries the last wins, so 'bode;bodeabs' ends in BODEABS.
    for (int i = 0; i < pars.size(); i++)
    {
      String p = pars.get(i).trim().toLowerCase();
      for (PLOTMODE pm : PLOTMODE.values())
      {
        if (p.equalsIgnoreCase(pm.toString()))
        {
          plotmode = pm;
          pars.remove(i);
          i--;
        }
      }
    }
    // Funktionen aus Maxima parsen
    for (int i = 0; i < plotFunctions.size(); i++)
    {
      PlotFunction f = plotFunctions.get(i);
      try
      {
        // getPlotFunction resolves each definition against the question, and the object it returns
        // replaces the list entry. A function that throws is dropped with a message. An implicit
        // result sets a 400 by 400 default before the width code is read, so an explicit wN still
        // overrides it.
        plotFunctions.set(i, f = f.getPlotFunction(q));
        if (f instanceof PlotFunctionImplizit)
        {
          height = 400;
          width = 400;
        }
      }
      catch (Exception ex)
      {
        plotFunctions.remove(i);
        error("Fehler bei : " + f);
        i--;
      }
    }
    // Breite des Bildes bestimmen, dabei fixe Bildbreite übernehmen
    for (int i = 0; i < pars.size(); i++)
    {
      Matcher m;
      // The width code is w followed by an optional percentage and an optional letter. The
      // percentage is clamped to 1..100 and gives a square of ten pixels per percent. h scales by
      // 3/2, l by 2/3 and s by 1/2, so w50h gives 500 and then 750 by 750. The pattern also
      // accepts the uppercase letters, but only the lowercase ones are compared, so w50H stays at
      // 500. Without digits the previous percentage is kept, so a bare w means 1000 pixels.
      if ((m = P_Width.matcher(pars.get(i))).find())
      {
        if (m.group(1).length() > 0)
          ImageWidthProzent = Integer.parseInt(m.group(1));
        if (ImageWidthProzent < 1)
          ImageWidthProzent = 1;
        if (ImageWidthProzent > 100)
          ImageWidthProzent = 100;
        pars.remove(i);
        i--;
        //
        height = ImageWidthProzent * 10;
        width = ImageWidthProzent * 10;
        String size = m.group(2);
        // steht keines der buchstaben dahinter, wird nur die breite genutzt.
        if ((size != null) && (size.length() == 1))
        {
          if (size.equals("h"))
          {
            height = height * 15 / 10;
            width = width * 15 / 10;
          }
          if (size.equals("l"))
          {
            height = height * 10 / 15;
            width = width * 10 / 15;
          }
          if (size.equals("s"))
          {
            height = height / 2;
            width = width / 2;
          }
        }
      }
    }
    // Achsenproportionen bestimmen
    frameSize = 50 * ImageWidthProzent / 100;
    // The frame scales with the width percentage in integer arithmetic: at w50h frameSize is 25,
    // and the axis area is 750 - 50 = 700 pixels each way.
    widthAchse = width - 2 * frameSize;
    heightAchse = height - 2 * frameSize;
    //
    arrowSize = 25 * ImageWidthProzent / 100;
    // arrowSize is 25 pixels at full width and is raised to at least 8: w20 gives 5, which becomes
    // 8.
    if (arrowSize < 8)
      arrowSize = 8;

    // Parameter der Funktionen
    for (int i = 0; i < plotFunctions.size(); i++)
    {
      PlotFunction f = plotFunctions.get(i);
      // Every function receives the shared achsen vector and the axis-area size, plus a colour
      // chosen by its position in the list.
      f.setAchsen(achsen, widthAchse, heightAchse);
      f.color = PlotColors[i % PlotColors.length];
    }
    // Wenn keine Funktion vorhanden ist, wird eine Default erstellt
    if (plotFunctions.size() == 0)
    {
      // With no usable function a sample curve is drawn instead: y(x)=x^2+0.2*x^3-2 in the
      // function modes and G(s)=1/(1+s) in the others. A message in err names the substitute.
      VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
      String func;
      PlotFunction f;
      //
      if ((plotmode == PLOTMODE.FUNCTION) || (plotmode == PLOTMODE.FUNCTIONY))
      {
        func = "x^2+0.2*x^3-2";
        error("Keine Funktion definiert, statt dessen wird y(x):" + func + " gezeichnet!");
        CalcErgebnis cf = Calculate.calculate(func, v, cp);
        f = new PlotFunction2D("y", "x", cf);
        plotFunctions.add(f);
      }
      else
      {
        func = "1/(1+s)";
        error("Keine Funktion definiert, statt dessen wird G(s):" + func + " gezeichnet!");
        CalcErgebnis cf = Calculate.calculate(func, v, cp);
        f = new PlotFunction2D("G", "s", cf);
        plotFunctions.add(f);
      }
      f.setAchsen(achsen, widthAchse, heightAchse);
      f.color = PlotColors[0];
    }
    // bei komplexen Modi die Funktionen in komplexe Funktionen umwandeln und Achsen anpassen
    switch (plotmode)
    {
      case BODE:
      case BODEABS:
      case BODEARG:
      case ORTSKURVE:
        // The complex modes start a fresh axis vector, so the axes registered by the earlier
        // setAchsen calls are discarded. Each 2D function is rewrapped as a complex function of
        // its variable and expression. Other function kinds are dropped with a message.
        achsen = new Vector<Achse>();
        int i = 0;
        Vector<PlotFunction> fa = plotFunctions;
        plotFunctions = new Vector<PlotFunction>();
        for (PlotFunction f : fa)
          if (f instanceof PlotFunction2D)
          {
            PlotFunctionComplex pc = new PlotFunctionComplex(f.name, ((PlotFunction2D) f).var, ((PlotFunction2D) f).function);
            plotFunctions.add(pc);
            pc.setAchsen(achsen, widthAchse, heightAchse);
            if (plotmode == PLOTMODE.BODE)
            {
              // In BODE each function needs two colours and takes a consecutive pair: the second
              // function (i = 1) gets magenta for its ergAbs curve and orange for its ergArg
              // curve. The other complex modes use one colour for both curves.
              pc.color = PlotColors[(2 * i) % PlotColors.length];
              pc.argColor = PlotColors[(2 * i + 1) % PlotColors.length];
            }
            else
            {
              pc.color = PlotColors[i % PlotColors.length];
              pc.argColor = PlotColors[i % PlotColors.length];
            }
            i++;
          }
          else
            error(f + " ist nicht als " + plotmode + " darstellbar!");
        // If no function could be converted, G(s)=1/(1+s) is drawn instead, without a message.
        if (plotFunctions.size() == 0)
        {
          VarHash v = Calculate.getConstants(Calculate.CONST.MATH);
          String func = "1/(1+s)";
          PlotFunctionComplex pc = new PlotFunctionComplex("G", "s", Calculate.calculate(func, v, cp));
          plotFunctions.add(pc);
          pc.setAchsen(achsen, widthAchse, heightAchse);
          pc.color = PlotColors[0];
          pc.argColor = PlotColors[1];
        }
        break;
      default:
        break;
    }
    // Orientierungen der Komplexachsen setzen
    for (PlotFunction f : plotFunctions)
      if (f instanceof PlotFunctionComplex)
      {
        PlotFunctionComplex pc = (PlotFunctionComplex) f;
        // Marks which axes of each complex function this mode uses. The Bode modes plot against
        // the parameter axis pAchse, laid out horizontally, and drop xAchse and yAchse; BODEABS
        // also drops aAchse, and BODEARG drops bAchse. ORTSKURVE plots on xAchse and yAchse and
        // keeps pAchse as a parameter only. In BODE, aAchse and bAchse keep the orientation they
        // already have.
        switch (plotmode)
        {
          case BODE:
            pc.xAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            pc.yAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            pc.pAchse.orientierung = Achse.ORIENTIERUNG.HORIZONTAL;
            break;
          case BODEABS:
            pc.xAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            pc.yAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            pc.pAchse.orientierung = Achse.ORIENTIERUNG.HORIZONTAL;
            pc.aAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            break;
          case BODEARG:
            pc.xAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            pc.yAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            pc.pAchse.orientierung = Achse.ORIENTIERUNG.HORIZONTAL;
            pc.bAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            break;
          case ORTSKURVE:
            pc.xAchse.orientierung = Achse.ORIENTIERUNG.HORIZONTAL;
            pc.yAchse.orientierung = Achse.ORIENTIERUNG.VERTIKAL;
            pc.pAchse.orientierung = Achse.ORIENTIERUNG.PARAMETER;
            pc.aAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            pc.bAchse.orientierung = Achse.ORIENTIERUNG.UNUSED;
            break;
        }
      }
    // Achsen entfernen, welche nicht mehr verwendet werden
    for (int i = 0; i < achsen.size(); i++)
    {
      // UNUSED axes are removed from achsen so the drawing loops skip them; the functions still
      // hold references to them.
      if (achsen.get(i).orientierung == Achse.ORIENTIERUNG.UNUSED)
      {
        achsen.remove(i);
        i--;
      }
    }
    // Display defaults are reset on every draw: the main grid is off, every other part is on, and
    // units are shown with the values.
    showAchse = SHOWMODE.ALL;
    showGrid = SHOWMODE.NONE;
    showHelpGrid = SHOWMODE.ALL;
    showLegend = SHOWMODE.ALL;
    showNumbers = SHOWMODE.ALL;
    einheitBeiWert = true;
    // Handles the remaining settings one by one. found starts true, and any branch that does not
    // recognise its entry clears it, so only recognised entries are removed from pars.
    for (int i = 0; i < pars.size(); i++)
    {
      String p = pars.get(i).trim();
      boolean found = true;
      Matcher m;
      // For 'name: values' entries, the values are split at commas with surrounding spaces
      // ignored. fill defines a shaded area. Any other name first tries to read an axis or
      // parameter range from the first two values and then applies style options to the functions
      // with that name.
      if ((m = P_Bereich.matcher(p)).find())
      {
        found = false;
        String fname = m.group("name"); // "phi"
        Vector<String> cparams = new Vector<String>();
        for (String ps : m.group("param").split("\\s*,\\s*"))
          cparams.add(ps);
        switch (fname)
        {
          case "fill":
            // Example: 'fill: y<g, color=blue, fill=0.5' shades where y lies below g, in blue at
            // alpha 127. The operator < gives LESS, > gives GREATER and - gives BETWEEN.
            if (cparams.size() > 0)
            {
              FillArea area = new FillArea();
              Pattern pc = Pattern.compile("^(?<ch1>[^<>\\-]+)(?<op>[<>\\-])(?<ch2>[^<>\\\\-]+)$");
              for (int ip = 0; ip < cparams.size(); ip++)
              {
                String param = cparams.get(ip);
                param = param.trim();
                m = pc.matcher(param);
                boolean foundch = false;
                if (m.find())
                {
                  // mögliche Zeichenfelder
                  PlotFunction2D f1 = null, f2 = null;
                  String ch1 = m.group("ch1"), ch2 = m.group("ch2"), op = m.group("op");
                  // Mögliche Funktion als Option
                  for (int j = 0; j < plotFunctions.size(); j++)
                  {
                    // A curve is named either by its function name or as ch plus its 1-based
                    // position, the latter ignoring case, so ch2 means index 1. Only 2D functions
                    // qualify. If several functions match, the last one in the list wins.
                    if ((plotFunctions.get(j).name.equals(ch1) || ch1.equalsIgnoreCase("ch" + (j + 1))) &&
                        (plotFunctions.get(j) instanceof PlotFunction2D))
                    {
                      f1 = (PlotFunction2D) plotFunctions.get(j);
                    }
                    if ((plotFunctions.get(j).name.equals(ch2) || ch2.equalsIgnoreCase("ch" + (j + 1))) &&
                        (plotFunctions.get(j) instanceof PlotFunction2D))
                    {
                      f2 = (PlotFunction2D) plotFunctions.get(j);
                    }
                  }
                  if ((f1 != null) && (f2 != null))
                  {
                    area.f1 = f1;
                    area.f2 = f2;
                    foundch = true;
                    switch (op)
                    {
                      case "<":
                        area.fillmode = FillArea.FILLMODE.LESS;
                        break;
                      case ">":
                        area.fillmode = FillArea.FILLMODE.GREATER;
                        break;
                      case "-":
                        area.fillmode = FillArea.FILLMODE.BETWEEN;
                        break;
                    }
                    // The first curve's colour is used only while no colour has been set, so a
                    // color= option counts whether it comes before or after the curve pair.
                    if (area.color == null)
                      area.color = area.f1.color;
                  }
                }
                if (!foundch)
                {
                  {
                    // Entries other than the curve pair are key=value options. size sets the
                    // outline width, with negative values raised to 0; color sets the colour; fill
                    // takes an opacity fraction scaled to 0..255, so 0.5 gives 127, anything below
                    // 1/255 counts as 0 and anything above 254/255 as 255. A bare fill means alpha
                    // 30.
                    String[] werte = param.split("\\s*=\\s*");
                    if ((werte.length == 2) && (werte[0].length() > 0) && (werte[1].length() > 0))
                    {
                      switch (werte[0].toLowerCase())
                      {
                        case "size":
                          area.stroke = (float) Double.parseDouble(werte[1]);
                          if (area.stroke < 0)
                            area.stroke = 0;
                          break;
                        case "color":
                          area.color = GO.parseColor(werte[1], area.color);
                          break;
                        case "fill":
                          double filld = 255 * Double.parseDouble(werte[1]);
                          if (filld < 1)
                            area.fill = 0;
                          else if (filld > 254)
                            area.fill = 255;
                          else
                            area.fill = (int) filld;
                          break;
                      }
                    }
                    else
                      if (werte.length == 1)
                      {
                        switch (werte[0].toLowerCase())
                        {
                          case "fill":
                            area.fill = 30;
                            break;
                        }
                      }
                  }
                }
              }
              // An area is kept only when a curve pair was found. Otherwise found stays false and
              // the entry is reported as faulty.
              if ((area.f1 != null) && (area.f2 != null))
              {
                found = true;
                fillAreas.add(area);
              }
            }
            break;
          default:
            // Bereich einer Achse bzw. eines Parameters
            try
            {
              // Range values are evaluated numerically with the question's variables, so 'x: -a,
              // a' works with a question variable a. A missing second value, or any failure below,
              // lands in the catch and leaves found false.
              cp = cp.setSymbolicMode(false);
              String name = fname;
              CalcErgebnis von = Calculate.calculate(cparams.get(0), vars, cp);
              // A plain number as the start value takes the unit of a unit-bearing end value, so
              // 'x: 0, 5 m' reads as 0 m to 5 m.
              CalcErgebnis bis = Calculate.calculate(cparams.get(1), vars, cp);
              //
              if ((bis instanceof CalcDoubleEinheit) &&
                  ((von instanceof CalcLong) || (von instanceof CalcRational) || (von instanceof CalcDouble)))
                von = new CalcDoubleEinheit(von.toDouble(), bis.getOriginalEinheit());
              // weitere Params: Skala (log, db) oder Anzahl der Werte
              Achse.SKALA skala = Achse.SKALA.LINEAR;
              // Further values are options: log or db sets the scale, and an integer above 2 sets
              // the number of values for this name on every function. Each recognised option is
              // removed from cparams; an integer of 2 or less is removed too but has no effect.
              // Anything else stays for the style step.
              for (int j = 2; j < cparams.size(); j++)
              {
                String sk = cparams.get(j).toLowerCase().trim();
                boolean ff = true;
                if (sk.equals("log"))
                  skala = Achse.SKALA.LOG;
                else if (sk.equals("db"))
                  skala = Achse.SKALA.dB;
                else
                {
                  try
                  {
                    int anz = Integer.parseInt(sk);
                    if (anz > 2)
                      for (PlotFunction f : plotFunctions)
                        f.setWerteAnzahl(anz, name);
                  }
                  catch (Exception ex)
                  {
                    ff = false;
                  }
                }
                if (ff)
                {
                  cparams.remove(j);
                  j--;
                }
              }
              // Werte müssen verschieden, Einheiten gleich sein
              if (von.equals(bis, new CalcToleranz("0.01%")) == CalcBewertung.EQUAL_WITH_EH.Equal)
                throw new RuntimeException("Werte gleich!!");
              // Start and end must differ by more than the 0.01 % tolerance and must share a unit.
              // Either violation throws into the catch, so the entry is not taken as a range.
              if (!von.getRechenEinheit().equals(bis.getRechenEinheit()))
                throw new RuntimeException("Einheit nicht gleich!!");
              //
              Einheit e = von.getOriginalEinheit();
              //
              if (((plotmode == PLOTMODE.BODE) || (plotmode == PLOTMODE.BODEABS) || (plotmode == PLOTMODE.BODEARG) ||
                   (plotmode == PLOTMODE.ORTSKURVE)) &&
                  ((name.equals("s")) || (name.equals("f")) || (name.equals("w")) || (name.equals("arg")) || (name.equals("abs"))))
              {
                // complexe funktionen adaptieren
                for (PlotFunction f : plotFunctions)
                {
                  // In the complex modes the names s, f, w, abs and arg address the parameter,
                  // magnitude and angle axes of every complex function, not entries of achsen.
                  // Every element of plotFunctions is complex here, because the mode switch above
                  // rebuilt the list.
                  PlotFunctionComplex fc = (PlotFunctionComplex) f;
                  double vonD = von.toDouble();
                  double bisD = bis.toDouble();
                  found = true;
                  if ((name.equals("s")) || (name.equals("f")) || (name.equals("w")))
                  {
                    fc.pAchse.isMasterAchse = true;
                    // The frequency range uses absolute values in ascending order, so 's: -1000,
                    // 0.1' becomes 0.1..1000. f labels the axis f in Hz; s and w both label it w
                    // with unit s-1 and move units from the values to the axis name.
                    fc.pAchse.setMinMax(Math.min(Math.abs(vonD), Math.abs(bisD)), Math.max(Math.abs(vonD), Math.abs(bisD)));
                    if (name.equals("f"))
                    {
                      fc.pAchse.setName("f");
                      fc.pAchse.setEinheit(Einheit.parseEinheit("Hz"));
                    }
                    else
                    {
                      fc.pAchse.setName("w");
                      fc.pAchse.setEinheit(Einheit.parseEinheit("s-1"));
                      //
                      einheitBeiWert = false;
                    }
                  }
                  else if (name.equals("abs"))
                  {
                    // The magnitude range goes through SkalaToWert and is stored highest value
                    // first. The angle range below is also stored highest first, without
                    // conversion, matching the reversed order used for vertical axes.
                    fc.bAchse.isMasterAchse = true;
                    fc.bAchse.setMinMax(
                        fc.bAchse.SkalaToWert(Math.max(vonD, bisD)),
                        fc.bAchse.SkalaToWert(Math.min(vonD, bisD)));
                  }
                  else if (name.equals("arg"))
                  {
                    fc.aAchse.isMasterAchse = true;
                    fc.aAchse.setMinMax(Math.max(vonD, bisD), Math.min(vonD, bisD));
                    fc.aAchse.setEinheit(e);
                  }
                }
              }
              else
              {
                // Other names are matched against axis names. A matching axis becomes a master
                // axis with the given scale and unit, and a vertical axis takes the range
                // reversed, just as the complex magnitude and angle ranges are stored highest
                // first.
                for (Achse a : achsen)
                {
                  if (a.getName().equals(name))
                  {
                    found = true;
                    a.setSkala(skala);
                    a.isMasterAchse = true;
                    a.setEinheit(e);
                    double vonD = von.toDouble();
                    double bisD = bis.toDouble();
                    if (a.isVertikal()) // y-Skala
                      a.setMinMax(bisD, vonD);
                    else
                      a.setMinMax(vonD, bisD);
                  }
                }
                // The unit goes to all functions under this name even when no axis matched.
                for (PlotFunction f : plotFunctions)
                  f.setParameterEinheit(name, e);
              }
            }
            catch (Exception ex)
            {
              found = false;
            }
            // Only a successfully applied range consumes the first two values. Otherwise they stay
            // and are read as style options: in 'y: color=red' the range attempt fails for lack of
            // a second value, and color=red is then applied to function y.
            if (found)
            {
              cparams.remove(0);
              cparams.remove(0);
            }
            // found is set true unconditionally here, so every name:value entry that reaches this
            // point is consumed, even if neither a range nor a function matched.
            found = true;
            PlotFunction f = null;
            for (int j = 0; j < plotFunctions.size(); j++)
            {
              // A function matches by its name or by its chN position. In BODE and BODEABS the
              // name abs matches every function, because the third alternative does not test the
              // function itself.
              if ((plotFunctions.get(j).name.equals(fname)) || (fname.equalsIgnoreCase("ch" + (j + 1))) ||
                  ((plotmode == PLOTMODE.BODE) || (plotmode == PLOTMODE.BODEABS)) && (fname.equals("abs")))
              {
                f = plotFunctions.get(j);
                // size sets the stroke width, with negative values raised to 0; color sets the
                // colour; name sets the legend text, and a bare 'name=' clears it; fill sets an
                // opacity as for fill areas. For complex functions styled under any name other
                // than abs, size and color also set the angle curve.
                for (String param : cparams)
                try
                {
                  param = param.trim();
                  String[] werte = param.split("\\s*=\\s*");
                  if ((werte.length == 2) && (werte[0].length() > 0) && (werte[1].length() > 0))
                  {
                    switch (werte[0].toLowerCase())
                    {
                      case "size":
                        f.stroke = (float) Double.parseDouble(werte[1]);
                        if (f.stroke < 0)
                          f.stroke = 0;
                        if ((f instanceof PlotFunctionComplex) && (!fname.equals("abs")))
                          ((PlotFunctionComplex) f).argStroke = f.stroke;
                        break;
                      case "color":
                        f.color = GO.parseColor(werte[1], f.color);
                        // bei Winkelfrequenzgängen komplexe Funktionen auch Farbe
                        if ((f instanceof PlotFunctionComplex) && (!fname.equals("abs")))
                          ((PlotFunctionComplex) f).argColor = f.color;
                        break;
                      case "name":
                        f.legend = werte[1];
                        break;
                      case "fill":
                        double filld = 255 * Double.parseDouble(werte[1]);
                        if (filld < 1)
                          f.fill = 0;
                        else if (filld > 254)
                          f.fill = 255;
                        else
                          f.fill = (int) filld;
                        break;
                    }
                  }
                  else
                    if (werte.length == 1)
                    {
                      switch (werte[0].toLowerCase())
                      {
                        case "fill":
                          f.fill = 30;
                          break;
                        case "name":
                          if (param.equalsIgnoreCase("name="))
                            f.legend = "";
                          break;
                      }
                    }
                }
                catch (Exception e)
                {
                  // A malformed number aborts only that one option; the message quotes the whole
                  // entry.
                  error("Fehlerhafter Parameter: " + p);
                }
              }
              else
                if (((plotmode == PLOTMODE.BODE) || (plotmode == PLOTMODE.BODEARG)) && (fname.equals("arg")) &&
                    (plotFunctions.get(j) instanceof PlotFunctionComplex))
                {
                  // In BODE and BODEARG, arg styles the angle curve of every complex function:
                  // size and color set argStroke and argColor, and a bare fill sets fill. A
                  // function whose own name is arg matches the first branch instead.
                  PlotFunctionComplex fc = (PlotFunctionComplex) plotFunctions.get(j);
                  for (String param : cparams)
                  try
                  {
                    param = param.trim();
                    String[] werte = param.split("\\s*=\\s*");
                    if ((werte.length == 2) && (werte[0].length() > 0) && (werte[1].length() > 0))
                    {
                      switch (werte[0].toLowerCase())
                      {
                        case "size":
                          fc.argStroke = (float) Double.parseDouble(werte[1]);
                          if (fc.argStroke < 0)
                            fc.argStroke = 0;
                          break;
                        case "color":
                          fc.argColor = GO.parseColor(werte[1], fc.argColor);
                          break;
                      }
                    }
                    else
                      if (werte.length == 1)
                      {
                        switch (werte[0].toLowerCase())
                        {
                          case "fill":
                            fc.fill = 30;
                            break;
                        }
                      }
                  }
                  catch (Exception e)
                  {
                    error("Fehlerhafter Parameter: " + p);
                  }
                }
            }
        }
      }
      else
        if (p.toLowerCase().equals("ae") || p.toLowerCase().equals("achseinheit"))
        {
          // ae and achseinheit move units from the number labels to the axis and legend names.
          einheitBeiWert = false;
        }
        else
          if (p.toLowerCase().startsWith("showparams="))
          {
            // Switches of the form key=value. showparams takes on or off; grid, helpgrid, axis,
            // numbers and legend take all, x, y or off. Values are trimmed and compared in lower
            // case, and an unknown value leaves found false, so the entry is reported. grid=off
            // also turns the help grid off.
            String g = p.substring(11).trim().toLowerCase();
            switch (g)
            {
              case "on":
                showParams = true;
                break;
              case "off":
                showParams = false;
                break;
              default:
                found = false;
                break;
            }
          }
          else
            if (p.toLowerCase().startsWith("grid="))
            {
              String g = p.substring(5).trim().toLowerCase();
              switch (g)
              {
                case "all":
                  showGrid = SHOWMODE.ALL;
                  break;
                case "x":
                  showGrid = SHOWMODE.X;
                  break;
                case "y":
                  showGrid = SHOWMODE.Y;
                  break;
                case "off":
                  showGrid = SHOWMODE.NONE;
                  showHelpGrid = SHOWMODE.NONE;
                  break;
                default:
                  found = false;
                  break;
              }
            }
            else
              if (p.toLowerCase().startsWith("helpgrid="))
              {
                String g = p.substring(9).trim().toLowerCase();
                switch (g)
                {
                  case "all":
                    showHelpGrid = SHOWMODE.ALL;
                    break;
                  case "x":
                    showHelpGrid = SHOWMODE.X;
                    break;
                  case "y":
                    showHelpGrid = SHOWMODE.Y;
                    break;
                  case "off":
                    showHelpGrid = SHOWMODE.NONE;
                    break;
                  default:
                    found = false;
                    break;
                }
              }
              else
                if (p.toLowerCase().startsWith("axis="))
                {
                  String g = p.substring(5).trim().toLowerCase();
                  switch (g)
                  {
                    case "all":
                      showAchse = SHOWMODE.ALL;
                      break;
                    case "x":
                      showAchse = SHOWMODE.X;
                      break;
                    case "y":
                      showAchse = SHOWMODE.Y;
                      break;
                    case "off":
                      showAchse = SHOWMODE.NONE;
                      break;
                    default:
                      found = false;
                      break;
                  }
                }
                else
                  if (p.toLowerCase().startsWith("numbers="))
                  {
                    String g = p.substring(8).trim().toLowerCase();
                    switch (g)
                    {
                      case "all":
                        showNumbers = SHOWMODE.ALL;
                        break;
                      case "x":
                        showNumbers = SHOWMODE.X;
                        break;
                      case "y":
                        showNumbers = SHOWMODE.Y;
                        break;
                      case "off":
                        showNumbers = SHOWMODE.NONE;
                        break;
                      default:
                        found = false;
                        break;
                    }
                  }
                  else
                    if (p.toLowerCase().startsWith("legend="))
                    {
                      String g = p.substring(7).trim().toLowerCase();
                      switch (g)
                      {
                        case "all":
                          showLegend = SHOWMODE.ALL;
                          break;
                        case "x":
                          showLegend = SHOWMODE.X;
                          break;
                        case "y":
                          showLegend = SHOWMODE.Y;
                          break;
                        case "off":
                          showLegend = SHOWMODE.NONE;
                          break;
                        default:
                          found = false;
                          break;
                      }
                    }
                    else
                      if (p.toLowerCase().startsWith("point("))
                      {
                        // point(name), linepoint(name), ort(name) and vect(name) set how the point
                        // set with that name is drawn. The last character is cut off as the
                        // closing parenthesis. These entries are consumed even when no point set
                        // has that name.
                        String g = p.substring(6).trim();
                        g = g.substring(0, g.length() - 1);
                        for (PlotFunction f : plotFunctions)
                          if ((f instanceof PlotFunctionPunkte) && (f.name.equals(g)))
                            ((PlotFunctionPunkte) f).polyline = PlotFunctionPunkte.POINTMODE.POINT;
                      }
                      else
                        if (p.toLowerCase().startsWith("linepoint("))
                        {
                          String g = p.substring(10).trim();
                          g = g.substring(0, g.length() - 1);
                          for (PlotFunction f : plotFunctions)
                            if ((f instanceof PlotFunctionPunkte) && (f.name.equals(g)))
                              ((PlotFunctionPunkte) f).polyline = PlotFunctionPunkte.POINTMODE.LINEPOINT;
                        }
                        else
                          if (p.toLowerCase().startsWith("ort("))
                          {
                            String g = p.substring(4).trim();
                            g = g.substring(0, g.length() - 1);
                            for (PlotFunction f : plotFunctions)
                              if ((f instanceof PlotFunctionPunkte) && (f.name.equals(g)))
                                ((PlotFunctionPunkte) f).polyline = PlotFunctionPunkte.POINTMODE.ORT;
                          }
                          else
                            if (p.toLowerCase().startsWith("vect("))
                            {
                              // vect sukzesive
                              String g = p.substring(5).trim();
                              g = g.substring(0, g.length() - 1);
                              for (PlotFunction f : plotFunctions)
                                if ((f instanceof PlotFunctionPunkte) && (f.name.equals(g)))
                                  ((PlotFunctionPunkte) f).polyline = PlotFunctionPunkte.POINTMODE.VECT;
                            }
                            else
                              found = false;
      // Recognised entries leave pars, and the index steps back so the next entry is not skipped.
      if (found)
      {
        pars.remove(i);
        i--;
      }
    }
    //
    for (int i = 0; i < pars.size(); i++)
    {
      // Every entry that survived all the steps is reported, one message per entry.
      String p = pars.get(i).trim();
      if (p.length() > 0)
        error("Fehlerhafte Parameter: " + p);
    }
    //
    if ((plotmode != PLOTMODE.BODE) && (plotmode != PLOTMODE.BODEABS) && (plotmode != PLOTMODE.BODEARG))
    {
      // Daten für X und Y sind bekannt, Einheit, Skala, berechnen
      for (int i = 0; i < plotFunctions.size(); i++)
      {
        PlotFunction f = plotFunctions.get(i);
        try
        {
          // Outside the Bode modes each function derives its units from the variables. A failure
          // is reported, but the function stays in the plot.
          f.calcEinheit(vars);
        }
        catch (Exception e)
        {
          error(f + " - Einheitenfehler!!");
        }
      }
      // Achsen mit gleicher Orientierung und Einheit zusammenlegen
      for (int i = 0; i < achsen.size(); i++)
        for (int j = i + 1; j < achsen.size(); j++)
        {
          // Axes with the same orientation and unit are merged. A non-master axis is folded into a
          // master axis or into another non-master one, functions pointing at the removed axis are
          // redirected, and two master axes stay separate. When a itself is removed, i steps back
          // and j jumps to the end, so the outer loop restarts at the axis that moved into slot i.
          Achse a = achsen.get(i), b = achsen.get(j);
          if ((a.orientierung == b.orientierung) && (a.getEinheit().equals(b.getEinheit())))
            if ((a.isMasterAchse) && (!b.isMasterAchse) || (!a.isMasterAchse) && (!b.isMasterAchse))
            {
              for (PlotFunction f : plotFunctions)
              {
                if (f.xAchse == b)
                  f.xAchse = a;
                if (f.yAchse == b)
                  f.yAchse = a;
              }
              achsen.remove(j);
              j--;
            }
            else
              if ((!a.isMasterAchse) && (b.isMasterAchse))
              {
                for (PlotFunction f : plotFunctions)
                {
                  if (f.xAchse == a)
                    f.xAchse = b;
                  if (f.yAchse == a)
                    f.yAchse = b;
                }
                achsen.remove(a);
                i--;
                j = achsen.size();
              }
        }
      // Wenn mehrere horizontale Achsen vorhanden sind, so sollten diese auf einer Zeile sein .... wenn nicht, so wird zumindest die Null überzeugt.
      int aAh = 0, aAv = 0;
      // Counts the remaining axes per orientation; alignment is only needed when an orientation
      // has more than one axis.
      for (Achse a : achsen)
      {
        if (a.isHorizontal())
          aAh++;
        if (a.isVertikal())
          aAv++;
      }
      if (aAh > 1)
      {
        // Checks whether all horizontal axes share one integer origin. Only when the origins
        // differ are the axes re-ranged onto a common zero position.
        Boolean ok = null;
        int ori = 0;
        for (Achse a : achsen)
          if (a.isHorizontal())
          {
            if (ok == null)
            {
              ok = true;
              ori = (int) a.getOrigin();
            }
            else
              if (ori != (int) a.getOrigin())
                ok = false;
          }
        if (!ok)
        {
          boolean neg = false, pos = false;
          for (Achse a : achsen)
            if (a.isHorizontal())
            {
              // nu is one ten-thousandth of the axis span. An end below nu sets the negative flag
              // and an end above it the positive flag: -5..5 sets both, 1..10 only positive,
              // -10..-1 only negative, and an end exactly at 0 sets the negative flag.
              double min = a.getMinSkala(), max = a.getMaxSkala(), nu = Math.abs(max - min) / 10000;
              if ((a.getMinSkala() < nu) || (a.getMaxSkala() < nu))
                neg = true;
              if ((a.getMinSkala() > nu) || (a.getMaxSkala() > nu))
                pos = true;
            }
          for (Achse a : achsen)
            if (a.isHorizontal())
            {
              // All horizontal axes then get the same layout with the largest magnitude mm. With
              // both signs present the origin is centred and the range becomes -mm..mm, so -2..8
              // turns into -8..8. With negatives only, the origin sits at the right end; with
              // positives only, at the left. A reversed axis keeps its direction.
              double min = a.getMinSkala(), max = a.getMaxSkala(), mm = Math.max(Math.abs(min), Math.abs(max));
              if (neg && pos)
              {
                a.setOrigin(widthAchse / 2);
                if (min < max)
                  a.setMinMaxSkala(-mm, mm);
                else
                  a.setMinMaxSkala(mm, -mm);
              }
              else
                if (neg && (!pos))
                {
                  a.setOrigin(widthAchse);
                  if (min < max)
                    a.setMinMaxSkala(-mm, 0);
                  else
                    a.setMinMaxSkala(0, -mm);
                }
                else
                {
                  a.setOrigin(0);
                  if (min < max)
                    a.setMinMaxSkala(0, mm);
                  else
                    a.setMinMaxSkala(mm, 0);
                }
            }
        }
      }
      // Wenn mehrere vertikale Achsen vorhanden sind, so sollten diese bei der selben Null sein
      if (aAv > 1)
      {
        // The same procedure aligns several vertical axes.
        Boolean ok = null;
        int ori = 0;
        for (Achse a : achsen)
          if (a.isVertikal())
          {
            if (ok == null)
            {
              ok = true;
              ori = (int) a.getOrigin();
            }
            else
              if (ori != (int) a.getOrigin())
                ok = false;
          }
        if (!ok)
        {
          boolean neg = false, pos = false;
          for (Achse a : achsen)
            if (a.isVertikal())
            {
              double min = a.getMinSkala(), max = a.getMaxSkala(), nu = Math.abs(max - min) / 10000;
              if ((a.getMinSkala() < nu) || (a.getMaxSkala() < nu))
                neg = true;
              if ((a.getMinSkala() > nu) || (a.getMaxSkala() > nu))
                pos = true;
            }
          for (Achse a : achsen)
            if (a.isVertikal())
            {
              double min = a.getMinSkala(), max = a.getMaxSkala(), mm = Math.max(Math.abs(min), Math.abs(max));
              if (neg && pos)
              {
                a.setOrigin(widthAchse / 2);
                if (min < max)
                  a.setMinMaxSkala(-mm, mm);
                else
                  a.setMinMaxSkala(mm, -mm);
              }
              else
                if (neg && (!pos))
                {
                  a.setOrigin(widthAchse);
                  if (min < max)
                    a.setMinMaxSkala(-mm, 0);
                  else
                    a.setMinMaxSkala(0, -mm);
                }
                else
                {
                  a.setOrigin(0);
                  if (min < max)
                    a.setMinMaxSkala(0, mm);
                  else
                    a.setMinMaxSkala(mm, 0);
                }
            }
        }
      }
    }
  }

  /**
   * Draws a horizontal line from x1 to x2 at height y1, with a filled head at x2 that points away
   * from x1. The head is arrowSize long and reaches arrowSize/3 above and arrowSize/4 below the
   * line, so an arrowSize of 12 gives 4 and 3 pixels.
   */
  private void drawArrowH(Graphics2D g, int x1, int y1, int x2)
  {
    g.drawLine(x1, y1, x2, y1);
    if (x2 > x1)
      g.fillPolygon(new int[]
      { x2 - arrowSize, x2, x2 - arrowSize }, new int[]
      { y1 - arrowSize / 3, y1, y1 + arrowSize / 4 }, 3);
    else
      g.fillPolygon(new int[]
      { x2 + arrowSize, x2, x2 + arrowSize }, new int[]
      { y1 - arrowSize / 3, y1, y1 + arrowSize / 4 }, 3);
  }

  /**
   * Vertical counterpart: the line runs from y1 to y2 at x1, and the head at y2 reaches
   * arrowSize/3 to the left and arrowSize/4 to the right.
   */
  private void drawArrowV(Graphics2D g, int x1, int y1, int y2)
  {
    g.drawLine(x1, y1, x1, y2);
    if (y2 > y1)
      g.fillPolygon(new int[]
      { x1 - arrowSize / 3, x1, x1 + arrowSize / 4 }, new int[]
      { y2 - arrowSize, y2, y2 - arrowSize }, 3);
    else
      g.fillPolygon(new int[]
      { x1 - arrowSize / 3, x1, x1 + arrowSize / 4 }, new int[]
      { y2 + arrowSize, y2, y2 + arrowSize }, 3);
  }

  /**
   * Draws the plot prepared by parseDrawParams. First it samples each function kind over its axis
   * ranges into that function's arrays and evaluates implicit functions pixel by pixel. It then
   * draws the background, implicit curves, help grid, axes and grid, numbers, legends, fill areas
   * and curves, in that order, so later layers cover earlier ones. Collected messages are drawn
   * last. All drawing is offset by frameSize, and the original stroke is restored at the end.
   */
  @Override
  public void paint(Graphics2D g)
  {
    CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CalcParams.CALCMODE.MAXIMA);
    cp = cp.setSymbolicMode(false);
    // funktionswerte berechnen
    boolean bode = false;
    Achse wA = null, bA = null, fA = null;
    switch (plotmode)
    {
      case FUNCTIONY:
      case FUNCTION:
        for (PlotFunction fx : plotFunctions)
          if (fx instanceof PlotFunction2D)
          {
            PlotFunction2D f = (PlotFunction2D) fx;
            f.par = new double[f.n];
            f.erg = new double[f.n];
            VarHash calcVars = new VarHash();
            calcVars.addHashtableCalcErgebnis(vars);
            Einheit e = f.xAchse.getEinheit();
            RechenEinheitNumeric re = new RechenEinheitNumeric(e);
            for (int i = 0; i < f.n; i++)
            {
              // Samples are spread evenly over the axis in whole pixels and mapped back to
              // coordinates: with getMaxpixel() of 900 and f.n of 101, i = 50 lands at pixel 450.
              // The parameter carries the x axis unit.
              int x = i * f.xAchse.getMaxpixel() / (f.n - 1);
              //
              double par = f.xAchse.toCoord(x);
              f.par[i] = par;
              try
              {
                calcVars.put(f.var, new CalcDoubleEinheit(par, re, e));
                CalcErgebnis ex = f.function.insertVars(calcVars, cp);
                ex = ex.optimize(calcVars, cp);
                f.erg[i] = ex.toDouble();
              }
              catch (Exception ex)
              {
                // A sample that cannot be evaluated is stored as 1e100 instead of stopping the
                // loop.
                f.erg[i] = 1e100;
              }
            }
          }
        for (PlotFunction fy : plotFunctions)
          if (fy instanceof PlotFunctionParametric2D)
          {
            PlotFunctionParametric2D f = (PlotFunctionParametric2D) fy;
            f.ergX = new double[f.n];
            f.ergY = new double[f.n];
            f.par = new double[f.n];
            VarHash calcVars = new VarHash();
            calcVars.addHashtableCalcErgebnis(vars);
            // Funktionswerte von skala richtig bestimmen und Einheiten setzten.
            double SkMin = f.pAchse.getMinSkala(), SkMax = f.pAchse.getMaxSkala();
            // tauschen, damit von min nach max gegangen wird
            if (SkMin > SkMax)
            {
              double h = SkMin;
              SkMin = SkMax;
              SkMax = h;
            }
            // Parametric curves are sampled evenly in the parameter axis's scale values and
            // converted back with SkalaToWert, so the spacing follows the axis scale. A reversed
            // axis is swapped first so that sampling runs from low to high.
            double delta = (SkMax - SkMin) / (f.n - 1);
            Einheit e = f.pAchse.getEinheit();
            RechenEinheitNumeric re = new RechenEinheitNumeric(e);
            for (int i = 0; i < f.n; i++)
            {
              double sk = SkMin + i * delta;
              f.par[i] = f.pAchse.SkalaToWert(sk);
              calcVars.put(f.var, new CalcDoubleEinheit(f.par[i], re, e));
              f.ergX[i] = f.functionX.insertVars(calcVars, cp).optimize(calcVars, cp).toDouble();
              f.ergY[i] = f.functionY.insertVars(calcVars, cp).optimize(calcVars, cp).toDouble();
            }
          }
        for (PlotFunction fp : plotFunctions)
          if (fp instanceof PlotFunctionPunkte)
          {
            PlotFunctionPunkte f = (PlotFunctionPunkte) fp;
            // Point sets evaluate column 0 and column 1 of each row into the x and y arrays, using
            // the current variables.
            f.x = new double[f.punkte.getZeilen()];
            f.y = new double[f.punkte.getZeilen()];
            VarHash calcVars = new VarHash();
            calcVars.addHashtableCalcErgebnis(vars);
            for (int i = 0; i < f.punkte.getZeilen(); i++)
            {
              f.x[i] = f.punkte.get(i, 0).insertVars(calcVars, cp).optimize(calcVars, cp).toDouble();
              f.y[i] = f.punkte.get(i, 1).insertVars(calcVars, cp).optimize(calcVars, cp).toDouble();
            }
          }
        break;
      case BODE:
      case BODEABS:
      case BODEARG:
        // The Bode modes remember the first complex function's angle, magnitude and parameter axes
        // for the later drawing steps, then fall through to the complex sampling shared with
        // ORTSKURVE.
        bode = true;
        wA = ((PlotFunctionComplex) plotFunctions.get(0)).aAchse;
        bA = ((PlotFunctionComplex) plotFunctions.get(0)).bAchse;
        fA = ((PlotFunctionComplex) plotFunctions.get(0)).pAchse;
        //
      case ORTSKURVE:
        for (PlotFunction fp : plotFunctions)
          if (fp instanceof PlotFunctionComplex)
          {
            PlotFunctionComplex f = (PlotFunctionComplex) fp;
            VarHash calcVars = new VarHash();
            calcVars.addHashtableCalcErgebnis(vars);
            // Funktionswerte von skala richtig bestimmen und Einheiten setzten.
            double SkMin = f.pAchse.getMinSkala(), SkMax = f.pAchse.getMaxSkala();
            // tauschen, damit von min nach max gegangen wird
            if (SkMin > SkMax)
            {
              double h = SkMin;
              SkMin = SkMax;
              SkMax = h;
            }
            double delta = (SkMax - SkMin) / (f.n - 1);
            // Einheiten aus der Funktion entfernen
            CalcErgebnis func = f.function.entferneEinheit(calcVars, cp);
            Vector<Complex> Verg = new Vector<Complex>();
            Vector<Double> Vpar = new Vector<Double>();
            // Ortskurve: Startpunkt beim Parameter 0
            if (plotmode == PLOTMODE.ORTSKURVE)
            {
              // In ORTSKURVE, the values at parameter 0 and at 1e20 bracket the sampled range.
              // Each endpoint is kept only if it falls within one pixel of the axis area, and the
              // 1e20 point is recorded with parameter Double.MAX_VALUE.
              calcVars.put(f.var, new CalcDouble(0.0));
              Complex erg = func.insertVars(calcVars, cp).optimize(calcVars, cp).toComplex();
              if ((f.xAchse.toScreen(erg.getReal()) > -1) && (f.xAchse.toScreen(erg.getReal()) < (widthAchse + 1)) &&
                  (f.yAchse.toScreen(erg.getImag()) > -1) && (f.yAchse.toScreen(erg.getImag()) < (heightAchse + 1)))
              {
                Vpar.add(0.0);
                Verg.add(erg);
              }
            }
            //
            for (int i = 0; i < f.n; i++)
            {
              double sk = SkMin + i * delta;
              double par = f.pAchse.SkalaToWert(sk);
              // bei Frequenzachse f und Variable w bzw. s wird umgerechnet
              if (f.pAchse.isMasterAchse && (f.pAchse.getName().equals("f")) && (f.var.matches("^[ws]$")))
              {
                // With a master f axis and variable w or s, the axis value is converted to angular
                // frequency before insertion: 50 becomes 2*pi*50, about 314.16. The stored
                // parameter stays the axis value.
                calcVars.put(f.var, new CalcDouble(par * 2 * Math.PI));
              }
              else
                calcVars.put(f.var, new CalcDouble(par));
              CalcErgebnis be = func.insertVars(calcVars, cp);
              be = be.optimize(calcVars, cp);
              Complex erg = be.toComplex();
              Vpar.add(par);
              Verg.add(erg);
            }
            //
            // Ortskurve: Endpunkt für sehr große Parameter
            if (plotmode == PLOTMODE.ORTSKURVE)
            {
              calcVars.put(f.var, new CalcDouble(1e20));
              Complex erg = func.insertVars(calcVars, cp).optimize(calcVars, cp).toComplex();
              if ((f.xAchse.toScreen(erg.getReal()) > -1) && (f.xAchse.toScreen(erg.getReal()) < (widthAchse + 1)) &&
                  (f.yAchse.toScreen(erg.getImag()) > -1) && (f.yAchse.toScreen(erg.getImag()) < (heightAchse + 1)))
              {
                Vpar.add(Double.MAX_VALUE);
                Verg.add(erg);
              }
            }
            //
            f.par = new double[Verg.size()];
            // The array sizes follow the collected points, which may exceed f.n by the two
            // ORTSKURVE endpoints. setErg receives each complex value by index.
            f.ergRe = new double[Verg.size()];
            f.ergIm = new double[Verg.size()];
            f.ergAbs = new double[Verg.size()];
            f.ergArg = new double[Verg.size()];
            for (int i = 0; i < Verg.size(); i++)
            {
              f.par[i] = Vpar.get(i);
              f.setErg(i, Verg.get(i));
            }
          }
        break;
    }
    // implizite Funktionen punktweise auswerten
    cp = new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.MAXIMA).setRekursiv(true);
    // Implicit functions are evaluated only in the function modes, on a grid with one cell per
    // pixel of the axis area. In FUNCTIONY the two cell counts are swapped along with the axes.
    if ((plotmode == PLOTMODE.FUNCTION) || (plotmode == PLOTMODE.FUNCTIONY))
      for (PlotFunction fi : plotFunctions)
        if (fi instanceof PlotFunctionImplizit)
        {
          PlotFunctionImplizit f = (PlotFunctionImplizit) fi;
          if (plotmode == PLOTMODE.FUNCTIONY)
          {
            f.n[0] = heightAchse;
            f.n[1] = widthAchse;
          }
          else
          {
            f.n[0] = widthAchse;
            f.n[1] = heightAchse;
          }
          f.erg = new boolean[f.n[0]][f.n[1]];
          double[][] erg = new double[f.n[0]][f.n[1]];
          VarHash calcVars = new VarHash();
          calcVars.addHashtableCalcErgebnis(vars);
          try
          {
            CalcErgebnis func = f.function.clone();
            if (func instanceof SymbolInfix)
              func = ((SymbolInfix) func).gleichungToSubtraktion(cp);
            Einheit ex = f.xAchse.getEinheit();
            RechenEinheitNumeric rex = new RechenEinheitNumeric(ex);
            Einheit ey = f.yAchse.getEinheit();
            RechenEinheitNumeric rey = new RechenEinheitNumeric(ey);
            for (int ix = 0; ix < f.n[0]; ix++)
              for (int iy = 0; iy < f.n[1]; iy++)
              {
                int x = ix * f.xAchse.getMaxpixel() / (f.n[0] - 1);
                double par = f.xAchse.toCoord(x);
                calcVars.put(f.vars[0], new CalcDoubleEinheit(par, rex, ex));
                int y = iy * f.yAchse.getMaxpixel() / (f.n[1] - 1);
                par = f.yAchse.toCoord(y);
                calcVars.put(f.vars[1], new CalcDoubleEinheit(par, rey, ey));
                CalcErgebnis ergebnis = func.insertVars(calcVars, cp).optimize(calcVars,
                    new CalcParams(ZielEinheit.OPTMODE.NUMERIC,
                        CalcParams.CALCMODE.MAXIMA,
                        new CalcToleranz(0.0, CalcToleranz.TOLERANZMODE.ABSOLUT)));
                // A numeric cell is marked where it is exactly zero, or on the positive side of a
                // sign change against its left or upper neighbour: -0.3 followed by 0.2 marks the
                // second cell, and 0.2 followed by -0.3 marks the first.
                f.erg[ix][iy] = false;
                if (ergebnis instanceof CalcBoolean)
                {
                  f.erg[ix][iy] = ergebnis.toBoolean();
                }
                else if (ergebnis instanceof CalcNumerical)
                {
                  // Vorzeichenwechsel zum Nachbarpunkt markiert die Kurve
                  erg[ix][iy] = ergebnis.toDouble();
                  if (erg[ix][iy] == 0)
                    f.erg[ix][iy] = true;
                  if ((ix > 0) && (erg[ix][iy] > 0) && (erg[ix - 1][iy] < 0))
                    f.erg[ix][iy] = true;
                  if ((ix > 0) && (erg[ix][iy] < 0) && (erg[ix - 1][iy] > 0))
                    f.erg[ix - 1][iy] = true;
                  //
                  if ((iy > 0) && (erg[ix][iy] > 0) && (erg[ix][iy - 1] < 0))
                    f.erg[ix][iy] = true;
                  if ((iy > 0) && (erg[ix][iy] < 0) && (erg[ix][iy - 1] > 0))
                    f.erg[ix][iy - 1] = true;
                }
              }
          }
          catch (CloneNotSupportedException e1)
          {
            // A clone failure leaves erg null for this function.
            f.erg = null;
          }
        }
    // Hintergrund zeichnen
    g.setColor(bgColor);
    // The background covers the whole image. After the translate, all coordinates are relative to
    // the corner of the axis area.
    g.fillRect(0, 0, width, height);
    //
    g.translate(frameSize, frameSize);
    Stroke stroke = g.getStroke();
    g.setStroke(new BasicStroke(1.5f));
    // Achsen zählen
    int nAhor = 0, nAver = 0, posAhor, posAver;
    Achse horAchse = null, verAchse = null;
    for (Achse a : achsen)
    {
      if (a.isHorizontal())
      {
        nAhor++;
        horAchse = a;
      }
      if (a.isVertikal())
      {
        nAver++;
        verAchse = a;
      }
    }
    // The horizontal axis line sits at the vertical axis's origin and the vertical line at the
    // horizontal axis's origin. Without such an axis the line is centred. With several axes of one
    // orientation, the last one found decides.
    posAhor = (verAchse != null) ? ((int) verAchse.getOrigin()) : heightAchse / 2;
    posAver = (horAchse != null) ? ((int) horAchse.getOrigin()) : widthAchse / 2;
    //
    // implizite Funktionen zeichnen
    switch (plotmode)
    {
      case FUNCTIONY:
      case FUNCTION:
        for (PlotFunction fi : plotFunctions)
          if (fi instanceof PlotFunctionImplizit)
          {
            PlotFunctionImplizit f = (PlotFunctionImplizit) fi;
            g.setColor(f.color);
            g.setStroke(new BasicStroke(f.stroke));
            if (f.erg == null)
              GO.drawString(g, "Fehler: " + f.name + " kann nicht geklont werden!!", 10, arrowSize * 3, arrowSize, GO.ORIENTATIONX.LEFT,
                  GO.ORIENTATIONY.TOP, 0);
            // Marked cells are drawn as single pixels. In FUNCTIONY the cell indices are swapped
            // back into screen x and y.
            for (int ix = 0; ix < f.n[0]; ix++)
              for (int iy = 0; iy < f.n[1]; iy++)
                if (f.erg[ix][iy])
                {
                  if (plotmode == PLOTMODE.FUNCTION)
                    g.drawLine(ix, iy, ix, iy);
                  else
                    g.drawLine(iy, ix, iy, ix);
                }
          }
    }

    // Achsen je nach Darstellungsmodus vorbereiten
    switch (plotmode)
    {
      case FUNCTIONY:
      case FUNCTION:
      case ORTSKURVE:
        // FUNCTIONY swaps the axis roles: each horizontal axis becomes vertical and each vertical
        // one horizontal, each with its range reversed, and the counts and line positions are
        // recomputed. The change is made on the shared axis objects themselves.
        if (plotmode == PLOTMODE.FUNCTIONY)
        {
          nAhor = 0;
          nAver = 0;
          horAchse = null;
          verAchse = null;
          for (Achse a : achsen)
          {
            if (a.isHorizontal())
            {
              a.orientierung = Achse.ORIENTIERUNG.VERTIKAL;
              a.setMinMax(a.getMax(), a.getMin());
              nAver++;
              verAchse = a;
            }
            else
              if (a.isVertikal())
              {
                a.orientierung = Achse.ORIENTIERUNG.HORIZONTAL;
                a.setMinMax(a.getMax(), a.getMin());
                nAhor++;
                horAchse = a;
              }
          }
          posAhor = (int) verAchse.getOrigin();
          posAver = (int) horAchse.getOrigin();
        }
        break;
      case BODE:
      case BODEABS:
      case BODEARG:
        g.setStroke(new BasicStroke(1));
        // In the Bode modes the three remembered axes become master axes, the angle axis gets
        // degrees, and the axis that BODEABS or BODEARG does not show is set UNUSED. A frequency
        // axis without a given range is named w. In BODE the angle axis is drawn in blue and cyan.
        if (!fA.isMasterAchse)
          fA.setName("w");
        wA.isMasterAchse = true;
        bA.isMasterAchse = true;
        fA.isMasterAchse = true;
        wA.setEinheit(Einheit.parseEinheit("°"));
        if (plotmode == PLOTMODE.BODEABS)
        {
          wA.orientierung = Achse.ORIENTIERUNG.UNUSED;
        }
        if (plotmode == PLOTMODE.BODEARG)
        {
          bA.orientierung = Achse.ORIENTIERUNG.UNUSED;
        }
        wA.colorAchse = Color.BLACK;
        wA.colorGrid = Color.gray;
        wA.colorHelp = Color.lightGray;
        if (plotmode == PLOTMODE.BODE)
        {
          wA.colorAchse = Color.blue;
          wA.colorHelp = Color.cyan;
          wA.colorGrid = wA.colorAchse;
          wA.colorLegend = wA.colorAchse;
          wA.colorNumbers = wA.colorAchse;
        }
        // Nulllinie einzeichnen
        PLOTMODE plotmode = PLOTMODE.BODEABS;
        // The horizontal axis line is placed at the magnitude axis origin in BODE and BODEABS, and
        // at the angle axis origin in BODEARG.
        if ((this.plotmode == PLOTMODE.BODE) || (this.plotmode == PLOTMODE.BODEABS))
          posAhor = (int) bA.getOrigin();
        else
          posAhor = (int) wA.getOrigin();
        break;
    }
    // Gitternetz, Pfeile, Zahlen, Achsenbeschriftung
    g.setStroke(new BasicStroke(1));
    // Hilfsgitter zeichnen
    if ((nAhor > 0) && (nAver > 0))
    {
      // The help grid is drawn only when both orientations have an axis. In the Bode modes the
      // magnitude axis sits at the left edge, and the angle axis at the right edge, or at the left
      // in BODEARG.
      for (Achse a : achsen)
      {
        if (a.orientierung == Achse.ORIENTIERUNG.HORIZONTAL)
        {
          int y = posAhor;
          if (y < 0)
            y = 0;
          if (y > heightAchse)
            y = heightAchse;
          if (showHelpGrid.showX())
          {
            g.setColor(a.colorHelp);
            for (double x : a.getHelpGrid())
              g.drawLine(a.toScreen(x), 0, a.toScreen(x), heightAchse);
          }
        }
        if (a.isVertikal()) // y-Skala
        {
          int x = posAver;
          if (x < 0)
            x = 0;
          if (x > widthAchse)
            x = widthAchse;
          if (bode && (a == bA))
            x = 0;
          if (bode && (a == wA))
            x = (plotmode == PLOTMODE.BODEARG) ? 0 : widthAchse;
          //
          if (showHelpGrid.showY())
          {
            g.setColor(a.colorHelp);
            for (double y : a.getHelpGrid())
              g.drawLine(0, a.toScreen(y), widthAchse, a.toScreen(y));
          }
        }
      }
    }
    // Achsen mit Bedingungen des jeweiligen Darstellungsmodus zeichnen
    if ((nAhor > 0) && (nAver > 0))
    {
      for (Achse a : achsen)
      {
        if (a.orientierung == Achse.ORIENTIERUNG.HORIZONTAL)
        {
          int y = posAhor;
          if (y < 0)
            y = 0;
          if (y > heightAchse)
            y = heightAchse;
          // A horizontal axis gets an arrow that points toward larger coordinates and reaches
          // arrowSize + 4 pixels beyond the area; the direction comes from comparing the
          // coordinates at both pixel ends. Its grid lines appear when either the grid or the help
          // grid shows x.
          int as = arrowSize;
          if (showAchse.showX())
          {
            int x = widthAchse;
            g.setColor(a.colorAchse);
            if (a.toCoord(0) < a.toCoord(x))
              drawArrowH(g, 0, y, x + as + 4);
            else
              drawArrowH(g, x, y, 0 - as - 4);
          }
          //
          if ((showGrid.showX()) || (showHelpGrid.showX()))
          {
            g.setColor(a.colorGrid);
            for (double x : a.getGrid())
              g.drawLine(a.toScreen(x), 0, a.toScreen(x), heightAchse);
          }
        }
        if (a.isVertikal()) // y-Skala
        {
          int x = posAver;
          if (x < 0)
            x = 0;
          if (x > widthAchse)
            x = widthAchse;
          if (bode && (a == bA))
            x = 0;
          if (bode && (a == wA))
            x = (plotmode == PLOTMODE.BODEARG) ? 0 : widthAchse;
          int as = arrowSize;
          if (showAchse.showY())
          {
            g.setColor(a.colorAchse);
            // A vertical axis points its arrow toward larger coordinates in the same way, reaching
            // arrowSize + 4 pixels past the top or bottom edge.
            if (a.toCoord(0) > a.toCoord(heightAchse))
              drawArrowV(g, x, heightAchse, -as - 4);
            else
              drawArrowV(g, x, 0, heightAchse + as + 4);
          }
          //
          if ((showGrid.showY()) || (showHelpGrid.showY()))
          {
            g.setColor(a.colorGrid);
            for (double y : a.getGrid())
              g.drawLine(0, a.toScreen(y), widthAchse, a.toScreen(y));
          }
        }
      }
    }
    //
    // Achsenzahlen zeichnen
    int vLegendWidth = 0;
    // With exactly two horizontal axes, the first one's numbers go to the top edge and the second
    // one's to the bottom; otherwise they follow the clamped axis line. Without a visible grid,
    // short ticks of half an arrowSize mark the grid values. A label is drawn only if it fits
    // entirely between 0 and widthAchse, and its vertical alignment switches when the line lies at
    // y = 0.
    if ((nAhor > 0) && (nAver > 0))
    {
      int ctH = 0, ctV = 0; // zzt. Horizontale und Vertikale Achse
      for (Achse a : achsen)
      {
        if (a.orientierung == Achse.ORIENTIERUNG.HORIZONTAL) // x-Skala
        {
          ctH++;
          int y = posAhor;
          if (y < 0)
            y = 0;
          if (y > heightAchse)
            y = heightAchse;
          int as = arrowSize;
          if (showNumbers.showX())
          {
            int py = y;
            if ((nAhor == 2) && (ctH == 1))
              py = 0;
            if ((nAhor == 2) && (ctH == 2))
              py = heightAchse;
            if (!showGrid.showX())
              for (double x : a.getGrid())
                g.drawLine(a.toScreen(x), py - as / 4, a.toScreen(x), py + as / 4);
            g.setColor(a.colorAchse);
            for (double x : a.getGrid())
            {
              String s = a.getBeschriftung(x, einheitBeiWert);
              if ((a.toScreen(x) + GO.getStringWidth(g, s, as) / 2 <= widthAchse) && (a.toScreen(x) - GO.getStringWidth(g, s, as) / 2 >= 0))
                // statt schwarz: BGColor
                GO.drawString(g, s, a.toScreen(x), py, as, GO.ORIENTATIONX.CENTER, (y == 0) ? GO.ORIENTATIONY.BOTTOM : GO.ORIENTATIONY.TOP,
                    0, bgColor);
            }
          }
        }
        if (a.isVertikal()) // y-Skala
        {
          ctV++;
          int x = posAver;
          if (x < 0)
            x = 0;
          if (x > widthAchse)
            x = widthAchse;
          if (bode && (a == bA))
            x = 0;
          if (bode && (a == wA))
            x = (plotmode == PLOTMODE.BODEARG) ? 0 : widthAchse;
          int as = arrowSize;
          // Outside the Bode modes, with exactly two vertical axes, the first one's numbers go to
          // the left edge and the second one's to the right. Labels at the right edge are
          // right-aligned two pixels inside it. Only labels at a non-negative screen y are drawn,
          // and vLegendWidth records the widest one for the legend placement below.
          if (showNumbers.showY())
          {
            int px = x;
            if (!bode)
            {
              if ((nAver == 2) && (ctV == 1))
                px = 0;
              if ((nAver == 2) && (ctV == 2))
                px = widthAchse;
            }
            g.setColor(a.colorAchse);
            if (!showGrid.showY())
              for (double y : a.getGrid())
                g.drawLine(px - as / 4, a.toScreen(y), px + as / 4, a.toScreen(y));
            g.setColor(a.colorAchse);
            for (double y : a.getGrid())
            {
              String s = a.getBeschriftung(y, einheitBeiWert);
              if (a.toScreen(y) >= 0)
              {
                GO.drawString(g, s, (px == widthAchse) ? (px - 2) : px + 2, a.toScreen(y), as, (px == widthAchse) ? GO.ORIENTATIONX.RIGHT
                    : GO.ORIENTATIONX.LEFT, GO.ORIENTATIONY.CENTER, 0, bgColor);
                int lw = 2 + GO.getStringWidth(g, s, as);
                if (lw > vLegendWidth)
                  vLegendWidth = lw;
              }
            }
          }
        }
      }
    }
    // die jeweiligen einzelnen Achsen mit Legende zeichnen
    if ((nAhor > 0) && (nAver > 0))
    {
      int ctH = 0, ctV = 0; // zzt. Horizontale und Vertikale Achse
      for (Achse a : achsen)
      {
        // For each axis, collects the legends of the functions that use it as their y axis. 2D
        // functions contribute their legend text, parametric functions the text 'y', and point
        // sets their y axis name, each with '/unit' appended when units are not shown with the
        // values.
        Vector<Legend> leg = new Vector<Legend>();
        for (PlotFunction fx : plotFunctions)
        {
          if ((fx instanceof PlotFunction2D) || (fx instanceof PlotFunctionParametric2D))
          {
            Achse b = fx.yAchse;
            String n = fx.getLegend();
            if (fx instanceof PlotFunctionParametric2D)
              n = "y";
            if (!einheitBeiWert && (fx.yAchse.printEinheit().trim().length() > 0))
              n += "/" + fx.yAchse.printEinheit(); // immer über einheit
            if (a == b)
            {
              leg.add(new Legend(n, fx.color));
            }
          }
          else if (fx instanceof PlotFunctionPunkte)
          {
            Achse b = fx.yAchse;
            String n = fx.yAchse.getName();
            if (!einheitBeiWert && (fx.yAchse.printEinheit().trim().length() > 0))
              n += "/" + fx.yAchse.printEinheit(); // immer über einheit
            if (a == b)
            {
              leg.add(new Legend(n, fx.color));
            }
          }
        }
        //
        if (a.orientierung == Achse.ORIENTIERUNG.HORIZONTAL) // x-Skala
        {
          ctH++;
          int y = posAhor;
          if (y < 0)
            y = 0;
          if (y > heightAchse)
            y = heightAchse;
          int as = arrowSize;
          if (showLegend.showX())
          {
            g.setColor(a.colorLegend);
            int py = y;
            // zusammenschreiben der Legenden
            if (plotmode == PLOTMODE.FUNCTIONY)
            {
              // string zusammensetzen für range
              String sComplete = "";
              for (Legend l : leg)
                sComplete += (sComplete.length() == 0 ? "" : ",") + l.s;
              int px;
              // A legend that fits into the right frame starts 5 pixels after the axis area;
              // otherwise it is placed so that it ends 5 pixels before the image edge.
              if (GO.getStringWidth(g, sComplete, as) < frameSize - 4)
                px = widthAchse + 5;
              else
                px = widthAchse + frameSize - 5 - GO.getStringWidth(g, sComplete, as);
              int i = 0;
              for (Legend l : leg)
              {
                i++;
                // Each further horizontal axis moves its legend one arrowSize lower.
                int y1 = py + as / 4 + (ctH - 1) * as;
                // Legende in ", " nur bei mehr als 1
                g.setColor(l.c);
                String s = l.s;
                if (i > 1)
                  s = "," + s;
                GO.drawString(g, s, px, y1, as, GO.ORIENTATIONX.LEFT, GO.ORIENTATIONY.TOP, 0);
                px += GO.getStringWidth(g, s, as);
              }
            }
            else
            {
              // Other modes write the axis name, plus /unit where needed. With two horizontal axes
              // the names sit at the top and bottom edges; with three or more they stack one
              // arrowSize apart.
              String s = a.getName();
              if (!einheitBeiWert && (a.printEinheit().trim().length() > 0))
                s += "/" + a.printEinheit();
              // wenn HorizontalAchse ..., so wird die eventl. nicht bei 0 eingezeichnet, bei 1 genau 0 bei 3 nur an den extremen
              int y1;
              if (nAhor < 3)
              {
                if ((nAhor == 2) && (ctH == 1))
                  py = 0;
                if ((nAhor == 2) && (ctH == 2))
                  py = heightAchse;
                y1 = py + as / 4;
              }
              else
                y1 = py + as / 4 + (ctH - 1) * as;
              if (GO.getStringWidth(g, s, as) < frameSize - 4)
                GO.drawString(g, s, widthAchse + 5, y1, as, GO.ORIENTATIONX.LEFT, GO.ORIENTATIONY.TOP, 0, bgColor);
              else
                // statt schwarz : BGColor
                GO.drawString(g, s, widthAchse + frameSize, y1, as, GO.ORIENTATIONX.RIGHT, GO.ORIENTATIONY.TOP, 0, bgColor);
            }
          }
        }
        if (a.isVertikal()) // y-Skala
        {
          ctV++;
          int x = posAver;
          if (x < 0)
            x = 0;
          if (x > widthAchse)
            x = widthAchse;
          if (bode && (a == bA))
            x = 0;
          if (bode && (a == wA))
            x = (plotmode == PLOTMODE.BODEARG) ? 0 : widthAchse;
          int as = arrowSize;
          if (showLegend.showY())
          {
            // Vertical legends sit just above the top of the area, at -arrowSize/3. Outside the
            // Bode modes, three or more vertical axes stack their legends downward instead. lw
            // measures the width of the joined text.
            int px = x, py = -as / 3;
            if (!bode)
            {
              if (nAver < 3)
              {
                if ((nAver == 2) && (ctV == 1))
                  px = 0;
                if ((nAver == 2) && (ctV == 2))
                  px = widthAchse;
              }
              else
              {
                py = as / 4 + (ctV - 1) * as;
              }
            }
            int i = 0, lw = 0;
            for (Legend l : leg)
            {
              if (i > 0)
                lw += GO.getStringWidth(g, ",", as);
              lw += GO.getStringWidth(g, l.s, as);
            }
            // ob die Legende links oder rechts angeschrieben wird
            if (px < (width / 2))
            {
              px += vLegendWidth + as / 4;
            }
            else
              px -= lw + as / 2;
            i = 0;
            if (plotmode == PLOTMODE.FUNCTIONY)
            {
              String s = a.getName();
              if (!einheitBeiWert && (a.printEinheit().trim().length() > 0))
                s += "/" + a.printEinheit();
              g.setColor(a.colorLegend);
              // bgcolor!
              GO.drawString(g, s, px, py, as, GO.ORIENTATIONX.LEFT, GO.ORIENTATIONY.BOTTOM, 0, bgColor);
            }
            else
            {
              // Empty legend texts are skipped, and commas are inserted only between entries that
              // are actually drawn.
              for (Legend l : leg)
              {
                if (l.s.length() > 0)
                {
                  if (i > 0)
                  {
                    g.setColor(a.colorLegend);
                    // bgcolor!
                    GO.drawString(g, ",", px, py, as, GO.ORIENTATIONX.LEFT, GO.ORIENTATIONY.BOTTOM, 0, bgColor);
                    px += GO.getStringWidth(g, ",", as);
                  }
                  g.setColor(l.c);
                  // bgcolor!
                  GO.drawString(g, l.s, px, py, as, GO.ORIENTATIONX.LEFT, GO.ORIENTATIONY.BOTTOM, 0, bgColor);
                  px += GO.getStringWidth(g, l.s, as);
                  i++;
                }
              }
            }
          }
        }
      }
    }
    // Füllflächen zwischen zwei Funktionen zeichnen
    for (FillArea area : fillAreas)
      switch (plotmode)
      {
        case FUNCTION:
        case FUNCTIONY:
          {
            // Fill areas are drawn only in the function modes, from the par and erg arrays that
            // paint filled earlier in this call. FUNCTIONY swaps the screen roles of the two
            // arrays.
            g.setColor(area.color);
            int[] x1, y1, x2, y2;
            if (plotmode == PLOTMODE.FUNCTION)
            {
              x1 = area.f1.xAchse.toScreen(area.f1.par);
              y1 = area.f1.yAchse.toScreen(area.f1.erg);
              x2 = area.f2.xAchse.toScreen(area.f2.par);
              y2 = area.f2.yAchse.toScreen(area.f2.erg);
            }
            else
            {
              x1 = area.f1.yAchse.toScreen(area.f1.erg);
              y1 = area.f1.xAchse.toScreen(area.f1.par);
              x2 = area.f2.yAchse.toScreen(area.f2.erg);
              y2 = area.f2.xAchse.toScreen(area.f2.par);
            }
            // neue Listen erstellen, bei welchen x durchlaufend von 0 bis width -> y==0 für unbekannt
            int[] yy1 = new int[widthAchse + 1], yy2 = new int[widthAchse + 1];
            for (int i = 0; i < (widthAchse + 1); i++)
            {
              yy1[i] = 0;
              yy2[i] = 0;
            }
            // Each curve is resampled to one screen y per pixel column. Samples outside
            // 0..widthAchse are ignored, and the columns between two samples take the left
            // sample's value, so samples at columns 0 and 9 fill columns 0 to 8 from the first.
            // This needs ascending screen x. Columns that no sample reaches keep y = 0.
            for (int i = 0; i < x1.length; i++)
              if ((x1[i] >= 0) && (x1[i] <= widthAchse))
              {
                yy1[x1[i]] = y1[i];
                // Lücken bis zum nächsten Punkt auffüllen
                for (int xx = x1[i] + 1; (i < (x1.length - 1)) && (xx < x1[i + 1]); xx++)
                  yy1[xx] = y1[i];
              }
            for (int i = 0; i < x2.length; i++)
              if ((x2[i] >= 0) && (x2[i] <= widthAchse))
              {
                yy2[x2[i]] = y2[i];
                // Lücken bis zum nächsten Punkt auffüllen
                for (int xx = x2[i] + 1; (i < (x2.length - 1)) && (xx < x2[i + 1]); xx++)
                  yy2[xx] = y2[i];
              }
            //
            Vector<Vector<Point>> a = new Vector<Vector<Point>>();
            Vector<Point> b = new Vector<Point>();
            int ii = 0;
            // yy1 >yy2 : y1<y2 == gröser y liegt unten , oben=-1
            for (int i = 0; i < (widthAchse + 1); i++)
            {
              boolean doFill = false;
              // Screen y grows downward, so GREATER fills where the first curve lies above the
              // second and LESS where it lies below; BETWEEN fills every column.
              switch (area.fillmode)
              {
                case GREATER:
                  if (yy1[i] < yy2[i])
                    doFill = true;
                  break;
                case LESS:
                  if (yy1[i] > yy2[i])
                    doFill = true;
                  break;
                case BETWEEN:
                  doFill = true;
                  break;
              }
              if (doFill)
              {
                // Consecutive columns that pass the test form one polygon. Inserting both points
                // at index ii keeps the first curve's points in order at the front and the second
                // curve's points reversed at the back: columns A and B give A1, B1, B2, A2, a
                // closed outline. A failing column ends the current polygon.
                b.insertElementAt(new Point(i, yy2[i]), ii);
                b.insertElementAt(new Point(i, yy1[i]), ii);
                ii++;
              }
              else
              {
                if (ii > 0)
                  a.add(b);
                b = new Vector<Point>();
                ii = 0;
              }
            }
            if (ii > 0)
              a.add(b);
            // Felder ausfüllen mit Farbe
            for (Vector<Point> points : a)
            {
              // Each polygon is closed by repeating its first point. It is filled with the area
              // colour at alpha fill when fill is positive, and outlined with width stroke when
              // stroke is positive.
              int x[] = new int[points.size() + 1], y[] = new int[points.size() + 1];
              for (int i = 0; i < points.size(); i++)
              {
                x[i] = points.get(i).x;
                y[i] = points.get(i).y;
              }
              x[points.size()] = x[0];
              y[points.size()] = y[0];
              if (area.fill > 0)
              {
                Color fillcolor = new Color(area.color.getRed(), area.color.getGreen(), area.color.getBlue(), area.fill);
                g.setColor(fillcolor);
                g.fillPolygon(x, y, x.length);
              }
              if (area.stroke > 0)
              {
                g.setColor(area.color);
                g.setStroke(new BasicStroke(area.stroke));
                g.drawPolyline(x, y, x.length);
              }
            }
          }
          break;
        default:
      }
    switch (plotmode)
    {
      case BODE:
      case BODEABS:
      case BODEARG:
        // Magnitude curves are drawn on bAchse against the parameter axis in BODE and BODEABS, and
        // angle curves on aAchse in BODE and BODEARG, each with its own colour and stroke.
        for (PlotFunction fp : plotFunctions)
          if (fp instanceof PlotFunctionComplex)
          {
            PlotFunctionComplex f = (PlotFunctionComplex) fp;
            g.setColor(f.color);
            g.setStroke(new BasicStroke(f.stroke));
            if ((plotmode == PLOTMODE.BODE) || (plotmode == PLOTMODE.BODEABS))
              g.drawPolyline(f.pAchse.toScreen(f.par), f.bAchse.toScreen(f.ergAbs), f.par.length);
            g.setColor(f.argColor);
            g.setStroke(new BasicStroke(f.argStroke));
            if ((plotmode == PLOTMODE.BODE) || (plotmode == PLOTMODE.BODEARG))
              g.drawPolyline(f.pAchse.toScreen(f.par), f.aAchse.toScreen(f.ergArg), f.par.length);
          }
        break;
      case ORTSKURVE:
        for (PlotFunction fp : plotFunctions)
          if (fp instanceof PlotFunctionComplex)
          {
            PlotFunctionComplex f = (PlotFunctionComplex) fp;
            g.setColor(f.color);
            g.setStroke(new BasicStroke(f.stroke));
            // ORTSKURVE plots the imaginary parts against the real parts, endpoints included.
            g.drawPolyline(f.xAchse.toScreen(f.ergRe), f.yAchse.toScreen(f.ergIm), f.ergRe.length);
          }
        break;
      case FUNCTION:
      case FUNCTIONY:
        for (PlotFunction fx : plotFunctions)
          if (fx instanceof PlotFunction2D)
          {
            PlotFunction2D f = (PlotFunction2D) fx;
            g.setColor(f.color);
            //  geshadded, falls funktion
            int[] x, y;
            if (plotmode == PLOTMODE.FUNCTION)
            {
              x = f.xAchse.toScreen(f.par);
              y = f.yAchse.toScreen(f.erg);
            }
            else
            {
              x = f.yAchse.toScreen(f.erg);
              y = f.xAchse.toScreen(f.par);
            }
            // A stroke of 0 hides the line but still allows filling.
            if (f.stroke > 0)
            {
              g.setStroke(new BasicStroke(f.stroke));
              g.drawPolyline(x, y, f.n);
            }
            // und wenn jetzt fill - muss abgstuft werden
            if (f.fill > 0)
            {
              // The fill reaches down to the screen row of value 0 on the value axis. The polygon
              // starts at column 0 on that row, follows the curve and returns to that row under
              // the last sample: with 0 at row 300, samples (0,100) … (700,50) give (0,300),
              // (0,100) … (700,50), (700,300).
              int Ny;
              if (plotmode == PLOTMODE.FUNCTION)
                Ny = f.yAchse.toScreen(0.0);
              else
                Ny = f.xAchse.toScreen(0.0);
              Color fillcolor = new Color(f.color.getRed(), f.color.getGreen(), f.color.getBlue(), f.fill);
              g.setColor(fillcolor);
              int[] xf = new int[f.n + 2];
              int[] yf = new int[f.n + 2];
              xf[0] = 0;
              xf[f.n + 1] = x[f.n - 1];
              yf[0] = Ny;
              yf[f.n + 1] = Ny;
              for (int i = 0; i < f.n; i++)
              {
                xf[i + 1] = x[i];
                yf[i + 1] = y[i];
              }
              g.fillPolygon(xf, yf, f.n + 2);
            }
          }
        //
        // und parametrisch
        for (PlotFunction fp : plotFunctions)
          if (fp instanceof PlotFunctionParametric2D)
          {
            PlotFunctionParametric2D f = (PlotFunctionParametric2D) fp;
            g.setColor(f.color);
            g.setStroke(new BasicStroke(f.stroke));
            if (plotmode == PLOTMODE.FUNCTION)
              g.drawPolyline(f.xAchse.toScreen(f.ergX), f.yAchse.toScreen(f.ergY), f.n);
            else
              g.drawPolyline(f.yAchse.toScreen(f.ergY), f.xAchse.toScreen(f.ergX), f.n);
            g.setStroke(new BasicStroke(1));
            g.setColor(f.pAchse.colorGrid);
            //
            // Parameterwerte entlang der Kurve beschriften
            if (showParams)
            {
              // Labels are placed while walking along the curve. A point gets one when it lies
              // more than 100 pixels from the last labelled point pe and from the end point pa,
              // and the final point always gets one. The label sits on the normal of the local
              // direction k, half of the text width plus arrowSize away, joined to the point by a
              // line, and the point is marked with a small cross.
              Vekt2D pe = new Vekt2D(f.xAchse.toScreenD(f.ergX[f.n - 1]), f.yAchse.toScreenD(f.ergY[f.n - 1])), pa = pe, pv = null, k;
              for (int i = 0; i < f.n; i++)
              {
                Vekt2D p = new Vekt2D(f.xAchse.toScreenD(f.ergX[i]), f.yAchse.toScreenD(f.ergY[i]));
                if ((((p.sub(pe)).abs()) > 100) && (((p.sub(pa)).abs()) > 100) || (i == (f.n - 1)))
                {
                  if (pv == null)
                    k = new Vekt2D(f.xAchse.toScreenD(f.ergX[1]), f.yAchse.toScreenD(f.ergY[1])).sub(p);
                  else
                    k = p.sub(pv);
                  Vekt2D nv = k.normal();
                  String s = f.pAchse.getBeschriftung(f.par[i], true);
                  int len = (GO.getStringWidth(g, s, arrowSize) + arrowSize) / 2;
                  nv = nv.mult(len / nv.abs()); // length of vector
                  Vekt2D sp = p.add(nv);
                  g.setColor(f.pAchse.colorHelp);
                  if (plotmode == PLOTMODE.FUNCTION)
                    g.drawLine(p.Xi(), p.Yi(), (sp.Xi()), (sp.Yi()));
                  else
                    g.drawLine(p.Yi(), p.Xi(), (sp.Yi()), (sp.Xi()));
                  g.setColor(f.color);
                  if (plotmode == PLOTMODE.FUNCTION)
                    GO.drawString(g, s, sp.Xi(), sp.Yi(), arrowSize, GO.ORIENTATIONX.CENTER, GO.ORIENTATIONY.CENTER, 0, bgColor);
                  else
                    GO.drawString(g, s, sp.Yi(), sp.Xi(), arrowSize, GO.ORIENTATIONX.CENTER, GO.ORIENTATIONY.CENTER, 0, bgColor);
                  pe = p;
                  //
                  g.setColor(f.pAchse.colorGrid);
                  // Kreuz am Punkt
                  if (plotmode == PLOTMODE.FUNCTION)
                  {
                    g.drawLine(p.Xi() - arrowSize / 6, p.Yi() - arrowSize / 6, p.Xi() + arrowSize / 6, p.Yi() + arrowSize / 6);
                    g.drawLine(p.Xi() + arrowSize / 6, p.Yi() - arrowSize / 6, p.Xi() - arrowSize / 6, p.Yi() + arrowSize / 6);
                  }
                  else
                  {
                    g.drawLine(p.Yi() - arrowSize / 6, p.Xi() - arrowSize / 6, p.Yi() + arrowSize / 6, p.Xi() + arrowSize / 6);
                    g.drawLine(p.Yi() + arrowSize / 6, p.Xi() - arrowSize / 6, p.Yi() - arrowSize / 6, p.Xi() + arrowSize / 6);
                  }
                }
                pv = p;
              }
            }
          }
        //
        for (PlotFunction fp : plotFunctions)
          if (fp instanceof PlotFunctionPunkte)
          {
            PlotFunctionPunkte f = (PlotFunctionPunkte) fp;
            g.setColor(f.color);
            g.setStroke(new BasicStroke(f.stroke));
            //
            int r = arrowSize / 4;
            // zeichnen der punkte
            switch (f.polyline)
            {
              // LINE and VECT draw dots only when the set has a single point, by falling through
              // to the dot case. POINT and LINEPOINT draw every point as a dot of radius
              // arrowSize/4.
              case LINE:
              case VECT:
                if (f.x.length > 1)
                  break;
              case POINT:
              case LINEPOINT:
                for (int i = 0; i < f.x.length; i++)
                  if (plotmode == PLOTMODE.FUNCTIONY)
                    g.fillOval(f.yAchse.toScreen(f.y[i]) - r, f.xAchse.toScreen(f.x[i]) - r, 2 * r, 2 * r);
                  else
                    g.fillOval(f.xAchse.toScreen(f.x[i]) - r, f.yAchse.toScreen(f.y[i]) - r, 2 * r, 2 * r);
                break;
              default:
                break;
            }
            // line solte zwischendurch gezeichnet sein
            switch (f.polyline)
            {
              // LINE and LINEPOINT connect the points in order. ORT draws an arrow from the origin
              // to each point, and VECT draws an arrow from each point to the next.
              case LINE:
              case LINEPOINT:
                if (plotmode == PLOTMODE.FUNCTIONY)
                  g.drawPolyline(f.yAchse.toScreen(f.y), f.xAchse.toScreen(f.x), f.x.length);
                else
                  g.drawPolyline(f.xAchse.toScreen(f.x), f.yAchse.toScreen(f.y), f.x.length);
                break;
              case ORT:
                for (int i = 0; i < f.x.length; i++)
                  if (plotmode == PLOTMODE.FUNCTIONY)
                    GO.drawArrow(g, f.yAchse.toScreen(0.0), f.xAchse.toScreen(0.0), f.yAchse.toScreen(f.y[i]), f.xAchse.toScreen(f.x[i]));
                  else
                    GO.drawArrow(g, f.xAchse.toScreen(0.0), f.yAchse.toScreen(0.0), f.xAchse.toScreen(f.x[i]), f.yAchse.toScreen(f.y[i]));
                break;
              case VECT:
                for (int i = 1; i < f.x.length; i++)
                  if (plotmode == PLOTMODE.FUNCTIONY)
                    GO.drawArrow(g, f.yAchse.toScreen(f.y[i - 1]), f.xAchse.toScreen(f.x[i - 1]), f.yAchse.toScreen(f.y[i]), f.xAchse.toScreen(f.x[i]));
                  else
                    GO.drawArrow(g, f.xAchse.toScreen(f.x[i - 1]), f.yAchse.toScreen(f.y[i - 1]), f.xAchse.toScreen(f.x[i]), f.yAchse.toScreen(f.y[i]));
                break;
              default:
                break;
            }
          }
    }
    // Messages start 5 pixels inside the left image edge, which cancels the frameSize offset, in
    // rows of 1.2 arrowSize truncated to int: with arrowSize 12 the rows are 14 pixels apart.
    // Plugin definition errors come first in red, and the errors of this draw follow in blue.
    g.setColor(Color.red);
    int pe = 0;
    if (pluginDefError.length() > 0)
      for (String e : pluginDefError.split("\n"))
      {
        GO.drawString(g,
            e, -frameSize + 5,
            pe, arrowSize,
            GO.ORIENTATIONX.LEFT,
            GO.ORIENTATIONY.TOP, 0,
            Color.lightGray);
        pe += arrowSize * 1.2;
      }
    g.setColor(Color.blue);
    if (err.length() > 0)
      for (String e : err.split("\n"))
      {
        GO.drawString(g,
            e, -frameSize + 5,
            pe, arrowSize,
            GO.ORIENTATIONX.LEFT,
            GO.ORIENTATIONY.TOP, 0,
            Color.lightGray);
        pe += arrowSize * 1.2;
      }
    // stroke zurück setzen
    g.setStroke(stroke);
  }

  /**
   * One legend entry: the text s drawn in the colour c.
   */
  private static class Legend
  {
    String s;
    Color c;

    public Legend(String s, Color c)
    {
      this.s = s;
      this.c = c;
    }
  }
}
