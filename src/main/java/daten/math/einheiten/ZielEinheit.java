/*
 * Turns a target-specification string for an exercise answer into checking and printing settings,
 * then uses them to judge a computed result and to filter which constants and variables a
 * student's expression may use. The string constructor is the main entry. It strips a leading = or
 * ? (checking strictness) and a #-suffix (input search pattern), splits the rest at semicolons,
 * picks a MODE from the first piece and reads mode-specific options from the rest. toString writes
 * the settings back in the same syntax, so a parsed object can be stored and read again. The
 * nested enums name the option values and build localized HTML help tables from resource keys.
 */
package daten.math.einheiten;

import daten.database.MoodleDatasetDefinition;
import daten.math.VarHash;
import daten.math.calculate.CalcComplexEinheit;
import daten.math.calculate.CalcDouble;
import daten.math.calculate.CalcDoubleEinheit;
import daten.math.calculate.CalcErgebnis;
import daten.math.calculate.CalcLong;
import daten.math.calculate.CalcMatrix;
import daten.math.calculate.CalcNumerical;
import daten.math.calculate.CalcRational;
import daten.math.calculate.CalcString;
import daten.math.calculate.CalcSymbol;
import daten.math.calculate.CalcSymbol.EinheitsCheck;
import daten.math.calculate.CalcVector;
import daten.math.calculate.Calculate;
import daten.math.calculate.Calculate.CONST;
import daten.math.calculate.params.CalcParams;
import daten.math.complex.Complex;
import daten.math.einheiten.PrintPrecision.PRECISIONMODE;
import daten.tools.Conf;
import daten.tools.RegExp;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are mutable: the string constructor sets most fields once, and the setters can change
 * them later without re-checking that mode and the other fields still fit together.
 */
public class ZielEinheit implements Cloneable {

   /**
    * Default digit count for NORMAL precision. toString compares printPrec's text with this number
    * written as a string, so a precision equal to it is not written back.
    */
   public final static int STANDARD_PRECISION = 5;
   
   /**
    * The constructor sets this from the words line, einheit, input and set in a unit list. NORMAL
    * is only the initial value; none of those words selects it.
    */
   public static enum PRINTMODE {
      NORMAL, // ohne Einheit
      LINE, // mit Einheit in einer Linie
      INPUT, // so dargestellt wie in der eingabe 
      EINHEIT, // immer mit Einheit
      SET;
   }

   
   /**
    * A named constant or dataset variable with a selection flag. The string constructor fills
    * consts and datasetConsts with unselected Items, and option words flip set, which
    * getConstants, getVars and toString then read.
    */
   public static class Item implements Comparable<Item>, Cloneable {
      /** Gibt an, ob der Wert gesetzt ist */
      private boolean set;

      /** Gibt den Namen der Konstante an */
      private String name;
      
      /** Hilfetext zur Konstanten (optional) */
      private String help;

      public boolean isSet() {
         return set;
      }

      public void setSet(boolean set) {
         this.set = set;
      }

      public String getName() {
         return name;
      }

      /**
       * Help text defaults to the empty string, so getHelp returns "" rather than null for Items
       * built through this constructor.
       */
      public Item(boolean set, String name) {
         this(set, name, "");
      }

      public Item(boolean set, String name, String help) {
         this.set = set;
         this.name = name;
         this.help = help;
      }

      /**
       * Orders by name only, so two Items with the same name compare as equal whatever their flag
       * or help text.
       */
      @Override
      public int compareTo(Item item) {
         return name.compareTo(item.name);
      }
      
      @Override
      public String toString() {
         return name;
      }

      public String getHelp() {
         return help;
      }
      
      /**
       * Shallow copy: the set flag is copied by value, and the name and help Strings are shared,
       * which couples nothing because String is immutable.
       */
      @Override
      public Item clone() throws CloneNotSupportedException {
         return (Item) super.clone();
      }
      
   }

   /**
    * How strictly the student's unit is checked. The constructor picks FORCE for a leading =,
    * EINHEIT for a leading ?, DIMENSION otherwise, and then forces FORCE for HEX, BIN, LONG, COLOR
    * and IP.
    */
   public static enum FORCEMODE {
      DIMENSION,
      EINHEIT,
      FORCE;

      /**
       * Returns the plain constant name, e.g. FORCE, which getHelp and getText turn into resource
       * keys such as FORCEMODE.TEXT.FORCE.
       */
      @Override
      public String toString() {
         return super.toString();
      }

      public String getHelp() {
         String resname = "FORCEMODE." + toString();
         return Conf.Res(resname);
      }

      public String getText() {
         String resname = "FORCEMODE.TEXT." + toString();
         return Conf.Res(resname);
      }

      /**
       * Builds an HTML table with a header row from the Modus and Beschreibung resources and one
       * row per mode, leaving out modes whose localized text and help are both empty.
       */
      public static String getGeneralHelp() {
         String resname = "FORCEMODE.GENERAL";
         String ret = Conf.Res(resname) + "<br>";
         ret += "<table><tr><td>"+Conf.Res("Modus")+"</td><td>"+Conf.Res("Beschreibung")+"</td></tr><hr><br><hr>";
         for (FORCEMODE o : values()) {
            if (o.getText().length() > 0 || o.getHelp().length() > 0) {
               ret += "<tr><td>" + o.getText() + "</td><td>" + o.getHelp() + "</td></tr>";
            }
         }
         ret += "</table>";
         return ret;
      }
   }

   /**
    * Declaration order matters because ge compares ordinals, so reordering constants changes every
    * ge result. toString and parse use "symbol" plus the lowercase name, which is also the first
    * piece of a SYMBOL target string.
    */
   public static enum OPTMODE {

      NONE,  // keine Optimierung
      ORDER, // Sortieren von Produkten und Summen
      NUMERIC, // Berechnen von numerischen Operationen
      SYMBOLIC,
      POLYNOM, // Polynomielle Umformung:  klammere Zahlen und Variablen aus
      BRUCH, // Zusammenfassung von Brüchen
      NORMBRUCH, // Brüche mit der geringsten Anzahl an Bruchstrichen
      TRIG,
      EXP,
      LOG,
      FULL, // Vollständige Durchsuchung 
      BOOLSCH; // Boolsche Algebra
      
      /**
       * Alias for the same constant as BRUCH, so MAXIMA == BRUCH and it prints as symbolbruch.
       */
      public static final OPTMODE MAXIMA = BRUCH;
      
      
      /**
       * True when this mode is at or after m in declaration order, e.g. FULL.ge(BRUCH) is true and
       * ORDER.ge(NUMERIC) is false.
       */
      public boolean ge(OPTMODE m) {
         if (ordinal() >= m.ordinal()) return true;
         return false;
      }
      
      /**
       * Example: ORDER gives "symbolorder". SYMBOLIC would give "symbolsymbolic", which is
       * shortened to "symbolic", and that is the form parse then accepts.
       */
      @Override
      public String toString() {
         String ret = "symbol" + super.toString().toLowerCase();
         if (ret.equals("symbolsymbolic")) ret = "symbolic";
         return ret;
      }

      /**
       * Compares the lowercased input with each toString form. "symbolfull" gives FULL and
       * "symbolic" gives SYMBOLIC; anything else, including plain "symbol", gives null. A null
       * argument throws NullPointerException.
       */
      public static OPTMODE parse(String s) {
         for (OPTMODE o : values()) {
            if (o.toString().length() > 0 && o.toString().equals(s.toLowerCase())) return o;
         }

         return null;
      }

      /**
       * getText and getHelp build keys from the raw constant name via super.toString, not from the
       * symbol-prefixed form, e.g. OPTMODE.TEXT.FULL.
       */
      public String getText() {
         String resname = "OPTMODE.TEXT." + super.toString();
         return Conf.Res(resname);
      }

      public String getHelp() {
         String resname = "OPTMODE." + super.toString();
         return Conf.Res(resname);
      }

      /**
       * Unlike the FORCEMODE and COMPLEXMODE versions, this one writes a row for every mode, even
       * when its text and help are empty.
       */
      public static String getGeneralHelp() {
         String resname = "OPTMODE.GENERAL";
         String ret = Conf.Res(resname) + "<br>";
         ret += "<table><tr><td>"+Conf.Res("Modus")+"</td><td>"+Conf.Res("Beschreibung")+"</td></tr><hr><br><hr>";
         for (OPTMODE o : values()) {
            ret += "<tr><td>" + o.getText() + "</td><td>" + o.getHelp() + "</td></tr>";
         }
         ret += "</table>";
         return ret;
      }
   }

   /**
    * Decides which built-in constants count as constants instead of free variables in SYMBOL mode.
    * getConstants and getVars switch on it, and toString writes it only when it differs from
    * STANDARD.
    */
   public static enum CONSTMODE {
      NONE, // keine Konstanten 
      COMPLEX, // mit komplexen Konstanten, i und j
      MATH,  // mit mathematischen Konstanten, e und pi
      ALL,  // mit allen verfügbaren Konstanten, also Physik
      SELECT; // Mit ausgewählten Konstanten
      
      /**
       * This field is not final. Assigning it changes the initial constMode of objects built
       * afterwards, the value toString leaves out, and the value a consts(...) option starts from.
       */
      public static CONSTMODE STANDARD = MATH; // wenn kein Konstantenmodus gesetzt ist, wird dieser verwendet

      /**
       * Case-insensitive because the input is uppercased before comparing. Returns null for
       * unknown names and throws on null input.
       */
      public static CONSTMODE parse(String s) {
         for (CONSTMODE m : values()) {
            if (m.toString().length() > 0 && m.toString().equals(s.toUpperCase())) return m;
         }

         return null;
      }

      public String getHelp() {
         String resname = "CONSTMODE." + super.toString();
         return Conf.Res(resname);
      }

      public String getText() {
         String resname = "CONSTMODE.TEXT." + super.toString();
         return Conf.Res(resname);
      }

      public static String getGeneralHelp() {
         String resname = "CONSTMODE.GENERAL";
         String ret = Conf.Res(resname) + "<br>";
         ret += "<table><tr><td>"+Conf.Res("Modus")+"</td><td>"+Conf.Res("Beschreibung")+"</td></tr><hr><br><hr>";
         for (CONSTMODE o : values()) {
            ret += "<tr><td>" + o.getText() + "</td><td>" + o.getHelp() + "</td></tr>";
         }
         ret += "</table>";
         return ret;
      }
   }

   /**
    * Decides which dataset variables getVars passes on in SYMBOL mode. With the default ALL,
    * dataset variables are passed on unless constvarsnone or constvars(...) is given.
    */
   public static enum DATASETCONSTMODE {
      ALL,  // mit allen verfügbaren Konstanten
      NONE, // keine Konstanten
      SELECT; // Mit ausgewählten Konstanten
      
      /**
       * Also not final. toString leaves datasetConstMode out whenever it equals this value.
       */
      public static DATASETCONSTMODE STANDARD = ALL; // wenn kein Konstantenmodus gesetzt ist, wird dieser verwendet

      public static DATASETCONSTMODE parse(String s) {
         for (DATASETCONSTMODE m : values()) {
            if (m.toString().length() > 0 && m.toString().equals(s.toUpperCase())) return m;
         }

         return null;
      }

      public String getHelp() {
         String resname = "DATASETCONSTMODE." + super.toString();
         return Conf.Res(resname);
      }

      public String getText() {
         String resname = "DATASETCONSTMODE.TEXT." + super.toString();
         return Conf.Res(resname);
      }

      public static String getGeneralHelp() {
         String resname = "DATASETCONSTMODE.GENERAL";
         String ret = Conf.Res(resname) + "<br>";
         ret += "<table><tr><td>"+Conf.Res("Modus")+"</td><td>"+Conf.Res("Beschreibung")+"</td></tr><hr><br><hr>";
         for (DATASETCONSTMODE o : values()) {
            ret += "<tr><td>" + o.getText() + "</td><td>" + o.getHelp() + "</td></tr>";
         }
         ret += "</table>";
         return ret;
      }
   }

   /**
    * Darstellungsformen für komplexe Ergebnisse
    */
   public static enum COMPLEXMODE {
      /**
       * Standard-Ausgabe, kartesiche Darstellungsform, mit reellem Anteil und j,i-Summand
       */
      standard,
      /**
       * Polar-Ausgabe, reelle Grundzahl, mit e^(arg(z))
       */
      pol,
      /**
       * Polar-Ausgabe, reelle Grundzahl, mit i
       */
      poli,
      /**
       * Polar-Ausgabe, reelle Grundzahl, mit j
       */
      polj,
      /**
       * Kartesiche Ausgabe, mit reellem Anteil und j,i-Summand
       */
      kart,
      /**
       * Kartesiche Ausgabe, mit reellem Anteil und i-Summand
       */
      karti,
      /**
       * Kartesiche Ausgabe, mit reellem Anteil und j-Summand
       */
      kartj,
      /**
       * Polar-Ausgabe, reelle Grundzahl, mit Gradzahl
       */
      poldeg,
      /**
       * Polar-Ausgabe, reelle Grundzahl, mit rad
       */
      polrad,      
      /**
       * Polar-Ausgabe, reelle Grundzahl, mit i, in rad
       */
      polirad,
      /**
       * Polar-Ausgabe, reelle Grundzahl, mit i, in Grad
       */  
      polideg,
      /**
       * Polar-Ausgabe, reelle Grundzahl, mit j, in rad
       */
      poljrad,
      /**
       * Polar-Ausgabe, reelle Grundzahl, mit j, in Grad
       */
      poljdeg;
      
      /**
       * Resource keys use the constant names exactly as declared, in lowercase, e.g.
       * COMPLEXMODE.TEXT.poldeg.
       */
      public String getHelp() {
         String resname = "COMPLEXMODE." + super.toString();
         return Conf.Res(resname);
      }

      public String getText() {
         String resname = "COMPLEXMODE.TEXT." + super.toString();
         return Conf.Res(resname);
      }

      public static String getGeneralHelp() {
         String resname = "COMPLEXMODE.GENERAL";
         String ret = Conf.Res(resname) + "<br>";
         ret += "<table><tr><td>"+Conf.Res("Modus")+"</td><td>"+Conf.Res("Beschreibung")+"</td></tr><hr><br><hr>";
         for (COMPLEXMODE o : values()) {
            if (o.getText().length() > 0 || o.getHelp().length() > 0) {
               ret += "<tr><td>" + o.getText() + "</td><td>" + o.getHelp() + "</td></tr>";
            }
         }
         ret += "</table>";
         return ret;
      }

      /**
       * Only the three explicit cartesian modes count. standard returns false even though
       * checkComplexMode lets it accept cartesian input.
       */
      public boolean isKart() {
         if (this == kart || this == karti || this == kartj) return true;
         return false;
      }
      
   }

   /**
    * parse reads this from the first semicolon piece of the target string. For modes other than
    * NORMAL, EINHEIT and SYMBOL, the lowercase name is also the command word toString writes.
    */
   public static enum MODE {

      NORMAL,  // ohne Einheiten
      EINHEIT, // mit Einheiten
      COLOR,   // zum Erkennen von Farben
      IP,      // zum Erkennen von IP-Adressen
      HEX,     // zum Erkennen von Hexadezimalzahlen
      BIN,     // zum Erkennen von Binärzahlen
      RATIONAL, // zum erkennen von Brüchen
      LONG,    // zum Erkennen von Ganzzahlen
      FLOAT,   // zum Erkennen von Dezimalzahlen
      SYMBOL,
      FUNCTION,
      LAPLACE,
      OMEGA,
      FREQUENZ;

      @Override
      public String toString() {
         return super.toString().toLowerCase();
      }

      /**
       * After the exact-name loop come three fallbacks. A piece starting with "symbol" is SYMBOL
       * (e.g. "symbolfull"), an empty piece is NORMAL, and anything else is EINHEIT, meaning a
       * unit and format list for the constructor. So "float" alone gives FLOAT, while "float,3"
       * gives EINHEIT. Null input throws.
       */
      public static MODE parse(String s) {
         for (MODE m : values()) {
            if (m.toString().length() > 0 && m.toString().equals(s.toLowerCase())) return m;
         }

         if (s.toLowerCase().startsWith("symbol")) return SYMBOL;
         
         if (s.length() == 0) return MODE.NORMAL;
         
         return EINHEIT;
      }

      public String getHelp() {
         String resname = "EHMODE." + super.toString();
         return Conf.Res(resname);
      }

      public String getText() {
         String resname = "EHMODE.TEXT." + super.toString();
         return Conf.Res(resname);
      }

      /**
       * Unlike the other help builders, this table has a third column holding the command word,
       * the lowercase name that parse accepts.
       */
      public static String getGeneralHelp() {
         String resname = "EHMODE.GENERAL";
         String ret = Conf.Res(resname) + "<br>";
         ret += "<table><tr><td>"+Conf.Res("Modus")+"</td><td>"+Conf.Res("Kommando")+"</td><td>"+Conf.Res("Beschreibung")+"</td></tr><hr><br><hr>";
         for (MODE o : values()) {
            ret += "<tr><td>" + o.getText() + "</td><td>" + o.toString() + "</td><td>" + o.getHelp() + "</td></tr>";
         }
         ret += "</table>";
         return ret;
      }
   }

   /***
    * Die Ziel-Einheit einer Aufgabe
    */
   private Einheit einheit = null;
   
   /** Die ursprüngliche Einheit als String, um die Originaltexte ausgeben zu können, 
    * die Mehrdeutigkeit, z.B. bei kb = Kilobit oder Mol/kg
    */
   private String einheitString = "1";

   /**
    * Wie die Schülerlösung geprüft werden soll
    */
   private ZielEinheit.FORCEMODE force = FORCEMODE.DIMENSION;

   /**
    * Welche Art von Eingabe der Schüler darf
    */
   private ZielEinheit.MODE mode;

   /***
    * Welcher Optimierungs-Modus soll verwendet werden
    */
   private ZielEinheit.OPTMODE optmode = OPTMODE.FULL;

   /**
    * Set only by an answermode(...) option. While null, getOptmodeLoesung returns optmode instead.
    */
   private ZielEinheit.OPTMODE optmodeLoesung = null;  // zur Prüfung auf Ergebnisform

   
   /** 
    * Welche Konstanten bei SYMBOL nicht als Variablen gesehen werden
    */
   private CONSTMODE constMode = CONSTMODE.STANDARD;

   /**
    * Mit welchem komplexen Ausgabemodus gerechnet wird
    */
   private ZielEinheit.COMPLEXMODE complexMode = COMPLEXMODE.standard;

   
   /**
    * Konstanten, die beim Parsen ausgewählt werden können
    */
   private Vector<Item> consts = new Vector<>();
   
   /** Welche Dataset-Variablen übernommen werden */
   private DATASETCONSTMODE datasetConstMode = DATASETCONSTMODE.STANDARD;
   
   /**
    * One Item per dataset name passed to the constructor, all unselected at first. constvarsall,
    * constvarsnone and constvars(...) change their flags.
    */
   private Vector<Item> datasetConsts = new Vector<>();
   
   /** 
    * Gibt an, ob die Liste der Operatoren eine Black- oder White-Liste ist
    */
   private boolean isBlacklist = true;
   
   /**
    * Liste der Operatoren
    */
   private String operatorList = "";
   
   
   /**
    * eine Parameterliste für Funktionen
    */
   private Vector<FunctionParameter> functionParams = new Vector<>();
   
   /**
    * Gibt an, wie die Ausgabe bei numerischen Ergebnissen behandelt werden soll
    */
   private PrintPrecision printPrec = new PrintPrecision();
   
   /**
    * Gibt an, wie die Ausgabe bei numerischen Ergebnissen behandelt werden soll
    */
   private PRINTMODE printmode = PRINTMODE.NORMAL;
   
   /**
    * Nur fürs Rechnen: Gibt an, unter welchem Namen das Ergebnis in der Schülereingabe auftaucht.
    */
   private String formelzeichen = "";
   
   /** Ein Suchmuster, mit dem geschaut wird, ob die Eingabe eines Schülers der Musterbedingung entspricht.
    * Ein leerer String lässt jede Eingabe zu, null bedeutet, dass kein Suchmuster verwendet wird. 
    */
   private String suchmuster = null;
   
   /**
    * Leaves every field at its initializer: NORMAL mode, DIMENSION checking, no unit and FULL
    * optimization. Unlike the string constructor, it does not fill consts with the physical
    * constant names.
    */
   public ZielEinheit() {
   // Default Einheitmodus
      mode = ZielEinheit.MODE.NORMAL;
   }

   /**
    * Copies the Item lists, the unit and the function parameters, so the clone can be edited
    * without touching this object. Null entries in those lists are dropped. printPrec stays shared
    * by reference, as super.clone leaves it.
    */
   @Override
   public ZielEinheit clone() throws CloneNotSupportedException {
      ZielEinheit ret = (ZielEinheit)super.clone();
      ret.consts = new Vector<>();
      for (Item i : consts) {
         if (i!=null) ret.consts.add(i.clone());
      }
      ret.datasetConsts = new Vector<>();
      for (Item i : datasetConsts) {
         if (i!=null) ret.datasetConsts.add(i.clone());
      }
      ret.einheit = (einheit!=null? einheit.clone() : null);
      ret.functionParams = new Vector<>();
      for (FunctionParameter f : functionParams) {
         if (f!=null) ret.functionParams.add(f.clone());
      }
   
      return ret;
   }
   
   /**
    * Same as passing no datasets, so no dataset variables are known.
    */
   public ZielEinheit(String einheit) {
      this(einheit, null);
   }

   /**
    * Initialisiert ein ZielEinheit-Objekt
    *
    * @param einheit String mit zu parsendem Befehl
    * @param datasets mögliche datasets
    */
   public ZielEinheit(String einheit, List<MoodleDatasetDefinition> datasets) {
      
      // Null inputs become an empty list and an empty string, so an absent target string parses as
      // NORMAL mode with default settings.
      if (datasets==null) {
         datasets = new ArrayList<>();
      }
      
      if (einheit == null) {
         einheit = "";
      }

      // Errors are only recorded here and thrown at the very end, so the whole string is still
      // read after a bad optimization mode or unit.
      boolean fehler = false;

      // Standard ist DIMENSION
      force = ZielEinheit.FORCEMODE.DIMENSION;

      // Einheit extrahieren
      einheit = einheit.trim();

      // Wenn das erste zeichen ein = ist, dann muss die Einheit exakt 
      // übereinstimmen, bei einem ? wird der Einheitmodus auf EINHEIT gesetzt.
      if (einheit.startsWith("=")) {
         // Only one prefix is removed. In "=?m" the ? stays in the text and becomes part of the
         // first piece.
         einheit = einheit.substring(1);
         force = ZielEinheit.FORCEMODE.FORCE;
      } else {
         if (einheit.startsWith("?")) {
            einheit = einheit.substring(1);
            force = ZielEinheit.FORCEMODE.EINHEIT;
         }
      }

      // Defaults setzen
      printPrec = new PrintPrecision(PrintPrecision.PRECISIONMODE.NORMAL, STANDARD_PRECISION);
      // Reset so that no pattern is in effect unless a # follows.
      suchmuster = null;
      
      // alles hinter dem ersten # ist das Suchmuster
      MatchResult r = RegExp.findMatchFirst("^([^#]*)#(.*)$", einheit);
      // The regex splits at the first # only, e.g. "m/s,3#V*R" gives unit part "m/s,3" and pattern
      // "V*R". Later # signs stay in the pattern, where getSuchmusterRegExp treats them as
      // alternatives. An empty text after # is kept as "", which accepts any input.
      if (r!=null) {
         suchmuster = r.group(2).trim();
         einheit = r.group(1);
      }
      // Befehl nach dem ; spalten, alle Leerzeichen um Semikolons weg
      String[] ep = einheit.split("\\s*;\\s*");
      // Einheitmodus extrahieren
      // der Einheitmodus muss immer zu Beginn der Zeichenkette auftreten
      mode = ZielEinheit.MODE.parse(ep[0]);
      
      // Konstanten einfügen
      // - bei allen Modi werden die Datasets übernommen
      for (MoodleDatasetDefinition ds : datasets) {
         // Every mode records the dataset names, unselected. Only SYMBOL-mode options select them,
         // and getVars reads them only in SYMBOL mode.
         this.datasetConsts.add(new Item(false, ds.getName()));
      }
      
      // consts holds every physical constant name, so consts(...) can select by name and toString
      // can list the selected ones.
      for (String c : Calculate.getConstants(CONST.PHYSIC).keySet()) {
         consts.add(new Item(false, c));
      }
      
      // The four function-like modes use full optimization regardless of the field initializer.
      if (mode == MODE.FUNCTION || mode == MODE.LAPLACE || mode == MODE.FREQUENZ || mode == MODE.OMEGA) {
         optmode = OPTMODE.FULL;
      }

      // Funktionsmodus-Parameter extrahieren
      if (mode == ZielEinheit.MODE.FUNCTION) {
         // alle anderen Parameter sind Variablen, die eine Einheit haben
         for (int i = 1; i < ep.length; i++) {
            // Each later piece is a name, optionally with a unit after a comma, e.g. "t,s" is
            // parameter t in seconds. Pieces with two or more commas are ignored. A parameter
            // whose unit fails to build is skipped without setting fehler.
            String eh[] = ep[i].split(",");
            if (eh.length == 1) {
               // Parameter ohne vorgeschriebene Einheit
               functionParams.add(new FunctionParameter(eh[0].trim()));
            } else if (eh.length == 2) {
               // Parameter mit Einheit
               try {
                  functionParams.add(new FunctionParameter(eh[0].trim(), eh[1].trim()));
               } catch (Exception e) {
               }
            }
         }
      }

      // Optimierungsmodus extrahieren
      // bei symbolischen eingaben wird der Optimierungsmodus gesetzt.
      // der Optimierungsmodus muss immer zu Beginn der Zeichenkette auftreten
      if (mode == ZielEinheit.MODE.SYMBOL) {

         // ep[0] is the whole first piece, e.g. "symbolorder" gives ORDER. Plain "symbol" matched
         // MODE.SYMBOL by name but gives null here, so the string is marked faulty.
         optmode = OPTMODE.parse(ep[0]);

         // Fehler Prüfen
         if (optmode == null) {
            fehler = true;
         }

         // alle anderen Parameter sind Optionen für Konstanten, Operatoren und Antwortmodus
         for (int i = 1; i < ep.length; i++) {
            String p = ep[i];

            // Options are compared in lowercase, so "ConstsAll" works too. Each recognised option
            // ends with continue, and unrecognised pieces are ignored.
            if (p.toLowerCase().equals("constsall")) {
               constMode = CONSTMODE.ALL;
               for (Item c : consts) {
                  c.set=true;
               }
               continue;
            }
            
            if (p.toLowerCase().equals("constscomplex")) {
               constMode = CONSTMODE.COMPLEX;
               for (Item c : consts) {
                 // getVars and getConstants use fixed name lists for COMPLEX and MATH, so these
                 // flags only take effect if a later consts(...) option switches to SELECT. Flags
                 // are never cleared by the consts options.
                 if (c.name.equals("i") || c.name.equals("j")) {
                    c.set=true;
                 }
              }
               continue;
            }
            
            if (p.toLowerCase().equals("constsnone")) {
               // Earlier flags stay set; getVars and getConstants ignore them while the mode is
               // NONE.
               constMode = CONSTMODE.NONE;
               continue;
            }
            
            if (p.toLowerCase().equals("constsmath")) {
               constMode = CONSTMODE.MATH;
               for (Item c : consts) {
                  if (c.name.equals("pi") || c.name.equals("e") || c.name.equals("i") || c.name.equals("j")) {
                     c.set=true;
                  }
               }
               continue;
            }
            
            // Flags each listed name that matches a known constant, e.g. "consts(g, c)" flags g
            // and c. The mode is set to SELECT on every comparison, matched or not, so it ends as
            // SELECT whenever consts is non-empty; otherwise it stays STANDARD.
            if (p.toLowerCase().startsWith("consts(")) {
               constMode = CONSTMODE.STANDARD;
               // The regex captures the text inside the first pair of parentheses and needs the
               // piece to end right after the closing one. A missing ")" leaves r null, and only
               // the mode assignment above takes effect.
               r = RegExp.findMatchFirst("^[\\s\\w]+\\(([^\\)]*)\\)\\s*$", p);
               if (r!=null) {
                  String[] ca = r.group(1).trim().split("\\s*,\\s*");
                  for (String c : ca) {
                     for (Item ci : consts) {
                        if (ci.name.equals(c)) {
                           ci.set = true;
                        }
                        constMode = CONSTMODE.SELECT;
                     }
                  }
               }
               continue;
            }
            
            // s.o.
            if (p.toLowerCase().equals("constvarsall")) {
               // The constvars options work like the consts ones but act on dataset variables.
               datasetConstMode = DATASETCONSTMODE.ALL;
               for (Item c : datasetConsts) {
                  c.set=true;
               }
               continue;
            }
            
            // Unlike constsnone, this also clears every dataset flag, so a later constvars(...)
            // starts from nothing selected.
            if (p.toLowerCase().equals("constvarsnone")) {
               datasetConstMode = DATASETCONSTMODE.NONE;
               for (Item c : datasetConsts) {
                  c.set=false;
               }
               continue;
            }
            
            if (p.toLowerCase().startsWith("constvars(")) {
               datasetConstMode = DATASETCONSTMODE.STANDARD;
               r = RegExp.findMatchFirst("^[\\s\\w]+\\(([^\\)]*)\\)\\s*$", p);
               if (r!=null) {
                  String[] ca = r.group(1).trim().split("\\s*,\\s*");
                  for (String c : ca) {
                     for (Item ci : datasetConsts) {
                        if (ci.name.equals(c)) {
                           ci.set = true;
                        }
                        datasetConstMode = DATASETCONSTMODE.SELECT;
                     }
                  }
               }
               continue;
            }
            
            // opblack and opwhite share one operatorList, so the last of them wins. The list is
            // stored exactly as written between the parentheses.
            if (p.toLowerCase().startsWith("opblack(")) {
               isBlacklist=true;
               r = RegExp.findMatchFirst("^[\\s\\w]+\\(([^\\)]*)\\)\\s*$", p);
               if (r!=null) {
                  operatorList = r.group(1).trim();
               }
               continue;
            }
            
            if (p.toLowerCase().startsWith("opwhite(")) {
               isBlacklist=false;
               r = RegExp.findMatchFirst("^[\\s\\w]+\\(([^\\)]*)\\)\\s*$", p);
               if (r!=null) {
                  operatorList = r.group(1).trim();
               }
               continue;
            }
            
            // An unknown mode name inside answermode(...) is ignored, leaving optmodeLoesung null,
            // and fehler is not set.
            if (p.toLowerCase().startsWith("answermode(")) {
               r = RegExp.findMatchFirst("^[\\s\\w]+\\(([^\\)]*)\\)\\s*$", p);
               if (r!=null) {
                  OPTMODE am = OPTMODE.parse(r.group(1).trim());
                  if (am!=null) {
                     this.optmodeLoesung = am;
                  }
               }
               continue;
            }
         }
      }

      // In this mode only ep[0] is read, as a comma list; pieces after a semicolon are ignored.
      if (mode == ZielEinheit.MODE.EINHEIT) {

         // vorerst NORMAL, erst eine erkannte Einheit setzt wieder EINHEIT
         mode = MODE.NORMAL;

         // mit übergebenen Formatvorgaben werden alle gleich behandelt
         try {

            // Einheit extrahieren
            String eh[] = ep[0].split(",");

            // Each comma piece is first tested against the complex output names, then the format
            // codes, and only then parsed as a unit. For example, "m/s,3" sets unit m/s with
            // NORMAL precision 3. "kart,r4" keeps mode NORMAL with cartesian output and relative
            // precision 4.
            for (String e : eh) {
               // Leerzeichen abschneiden, sonst schlägt das Parsen der Formatvorgaben fehl
               e = e.trim();

               // auf Formatvorgaben abfragen
               boolean findmode = false;
               // Compared case-insensitively with every constant, so "POLDEG" selects poldeg; at
               // most one name can match.
               for (COMPLEXMODE c : COMPLEXMODE.values()) {
                  if (c.toString().equalsIgnoreCase(e)) {
                     complexMode = c;
                     findmode = true;
                  }
               }

               // Precision codes overwrite each other, so in "3,r4" the later r4 wins. Case
               // matters: lowercase r, a, e, f and d and their uppercase fixed-digit variants map
               // to different PRECISIONMODEs. Digits too large for an int make parseInt throw,
               // which the catch below turns into fehler.
               if (!findmode) {

                  // float sets a dimensionless unit and EINHEIT mode. This is reached only when
                  // other pieces are present, since "float" alone was already parsed as
                  // MODE.FLOAT.
                  if (e.equalsIgnoreCase("float")) {
                     mode = ZielEinheit.MODE.EINHEIT;
                     this.einheit = Einheit.EINS;
                  } else if (e.matches("^\\d+$")) {
                     // Genauigkeit: Anzahl Nachkommastellen
                     printPrec = new PrintPrecision(PRECISIONMODE.NORMAL, Integer.parseInt(e));
                  } else if (e.matches("^r\\d+$")) {
                     // relative Genauigkeit
                     printPrec = new PrintPrecision(PRECISIONMODE.REL, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^R\\d+$")) {
                     // relative Genauigkeit mit fester Nachkommastellenzahl
                     printPrec = new PrintPrecision(PRECISIONMODE.RELFIX, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^a\\d+$")) {
                     // absolute Genauigkeit
                     printPrec = new PrintPrecision(PRECISIONMODE.ABS, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^A\\d+$")) {
                     // absolute Genauigkeit mit fester Nachkommastellenzahl 
                     printPrec = new PrintPrecision(PRECISIONMODE.ABSFIX, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^e\\d+$")) {
                     // Exp. Genauigkeit
                     printPrec = new PrintPrecision(PRECISIONMODE.EXP, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^E\\d+$")) {
                     // exp. Genauikeit mit fester Zahl der Nachkommastellen
                     printPrec = new PrintPrecision(PRECISIONMODE.EXPFIX, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^f\\d+$")) {
                     // Nachkommastellengenauigkeit mit optionaler Potenzausgabe
                     printPrec = new PrintPrecision(PRECISIONMODE.POT, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^F\\d+$")) {
                     // Nachkommastellengenauigkeit mit falls notwendig Potenzausgabe
                     printPrec = new PrintPrecision(PRECISIONMODE.POTFIX, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^d\\d+$")) {
                     // Dezimalgenauigkeit
                     printPrec = new PrintPrecision(PRECISIONMODE.DEZ, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^D\\d+$")) {
                     // Dezimalgenauigkeit auf Nachkommastellen fest
                     printPrec = new PrintPrecision(PRECISIONMODE.DEZFIX, Integer.parseInt(e.substring(1)));
                  } else if (e.equalsIgnoreCase("line")) {
                     // Ausgabe in einer Linie
                     printmode = PRINTMODE.LINE;
                  } else if (e.equalsIgnoreCase("einheit")) {
                     // Ausgabe immer mit Einheit
                     printmode = PRINTMODE.EINHEIT;
                  } else if (e.equalsIgnoreCase("input")) {
                     // Ausgabe wie beim Input der Schüler
                     printmode = PRINTMODE.INPUT;
                  } else if (e.equalsIgnoreCase("set")) {
                     // Mengendarstellung
                     printmode = PRINTMODE.SET;
                  } else if (e.matches("^Z\\d+$")) {
                     // Brüche, setze die Gesamtstellen
                     this.einheit = Einheit.EINS;
                     // Z with digits asks for fraction output with that many digits in total and a
                     // dimensionless unit. Unlike float, it leaves mode at NORMAL.
                     printPrec = new PrintPrecision(PRECISIONMODE.BRUCH, Integer.parseInt(e.substring(1)));
                  } else if (e.matches("^Z$")) {
                     // ganze Zahlen
                     this.einheit = Einheit.EINS;
                     // Bare Z asks for whole-number output, again with a dimensionless unit and
                     // mode left unchanged.
                     printPrec = new PrintPrecision(PRECISIONMODE.GANZ, 0);
                  } else {
                     // sonst ist es eine Einheit
                     this.einheit = Einheit.parseEinheit(e);
                     einheitString = e;
                     mode = ZielEinheit.MODE.EINHEIT;
                  }
               }

            }

         } catch (Exception e) {
            // Fehler beim parsen der Einheit, also Fehler, als Einheit
            // ungültig!
            fehler = true;
         }

      }

      // bei diesen Modi wird immer exakt geprüft
      if (mode == ZielEinheit.MODE.HEX || mode == ZielEinheit.MODE.BIN
              || mode == ZielEinheit.MODE.LONG || mode == ZielEinheit.MODE.COLOR
              || mode == ZielEinheit.MODE.IP) {
         // Overrides a leading ? or the default, so these exact-value modes always compare
         // strictly. hex(), bin(), islong(), color() and ip() depend on this pairing.
         force = ZielEinheit.FORCEMODE.FORCE;
      }

      if (fehler) {
         // At this point einheit is the processed remainder, without the leading = or ? and
         // without the # pattern, so the message can differ from the caller's input.
         throw new RuntimeException("Die Zieleinheit " + einheit + " ist fehlerhaft!");
      }

   }

   /**
    * Gibt die Rohform wieder
    */
   @Override
   public String toString() {
      // Rebuilds the syntax the constructor reads. For example, FORCE with unit m/s and complex
      // mode kart gives "=m/s,kart"; DIMENSION adds no prefix.
      String ret = "";

      switch (force) {
         case EINHEIT:
            ret = "?";
            break;
         case FORCE:
            ret = "=";
            break;
      }

      // In NORMAL mode the complex name is the first list element, so no comma precedes it. A
      // NORMAL object with standard output and default precision prints as "", which the
      // constructor reads back as NORMAL.
      if (mode == MODE.NORMAL) {
         if (complexMode != COMPLEXMODE.standard) ret += complexMode.toString();
      } else if (mode == MODE.EINHEIT) {
         // float leaves einheitString at its initial "1", so "1" is written back as the word
         // float, which the constructor maps to the same dimensionless unit.
         if (einheitString.equals("1")) {
            ret += "float";
         } else {
            ret += einheitString;
         }
         if (complexMode != COMPLEXMODE.standard) ret += ("," + complexMode.toString());
      } else if (mode == MODE.SYMBOL) {
         ret += (optmode.toString());
      } else {
         ret += mode.toString();
      }
      
      // Precision is written only for NORMAL and EINHEIT, and only when it is not the standard
      // one. The comma is left out when nothing or only "=" comes before it, so the precision text
      // follows "=" directly.
      if ((mode == MODE.NORMAL || mode == MODE.EINHEIT) && printPrec.toString().length() > 0 && !printPrec.toString().equals(ZielEinheit.STANDARD_PRECISION+"")) {
         if (ret.length() > 0 && !ret.equals("=")) ret += ",";
         ret += printPrec.toString();            
      }
      
      switch (mode) {
         case SYMBOL: {
            // Konstanten einfügen
            if (constMode!=CONSTMODE.STANDARD) {
               ret += ";";
               if (constMode==CONSTMODE.SELECT) {
                  ret += "consts(";
                  String del = "";
                  for (Item c : consts) {
                     if (c.set) {
                        ret+=del+c.name;
                        del = ",";
                     }
                  }
                  ret+= ")";
               } else {
                  ret += "consts"+constMode.toString().toLowerCase();
               }
            }
            if (datasetConstMode!=DATASETCONSTMODE.STANDARD) {
               ret += ";";
               if (datasetConstMode==DATASETCONSTMODE.SELECT) {
                  ret += "constvars(";
                  String del = "";
                  for (Item c : datasetConsts) {
                     if (c.set) {
                        ret+=del+c.name;
                        del = ",";
                     }
                  }
                  ret+= ")";
               } else {
                  ret += "constvars"+datasetConstMode.toString().toLowerCase();
               }
            }
            // Parentheses and semicolons are removed from operatorList, and the result is stored
            // back in the field. The output can then be split again at ; and matched by the
            // parenthesis regex. Calling toString therefore changes operatorList.
            operatorList = operatorList.trim().replaceAll("\\(", "").replaceAll("\\)","").replaceAll(";", "");
            if (isBlacklist && operatorList.length()>0) {
               ret += ";"+"opblack("+operatorList+")";
            } else if (!isBlacklist && operatorList.length()>0) {
               ret += ";"+"opwhite("+operatorList+")";
            }
            // Written with the symbol-prefixed form, e.g. answermode(symbolbruch), which
            // OPTMODE.parse accepts when the string is read again.
            if (optmodeLoesung!=null) {
               ret += ";answermode("+optmodeLoesung.toString()+")";
            }
            break;
         }

         case FUNCTION: {
            // Each parameter becomes ;name or ;name,unit. A unit text of "" or "1" is left out,
            // matching the one-field form the constructor accepts.
            for (FunctionParameter p : functionParams) {
               ret += ";" + p.getName();
               String eh = p.getEinheit().toString();
               if (eh.length() > 0 && !eh.equals("1"))
                  ret += "," + eh;
            }
            break;
         }
         
         default:
            break;
      }
      
      // Only a non-empty pattern is appended after #.
      if (suchmuster!=null && suchmuster.length()>0) ret += "#" + suchmuster;
      
      return ret;
   }

   /**
    * Stores the parsed unit and the text as given, but unlike setEinheit(Einheit) it leaves mode
    * unchanged. If parseEinheit throws, no field has been changed yet.
    */
   public void setEinheit(String s) {
      einheit = Einheit.parseEinheit(s);
      einheitString = s;
   }

   /**
    * Setzt die Einheit, wenn das Argument nicht null ist. Sonst wird das Objekt
    * auf Normal gesetzt.
    */
   public void setEinheit(Einheit e) {
      // einheitString comes from the unit's own toString, not from any original input text.
      if (e != null) {
         einheit = e;
         einheitString = e.toString();
         mode = MODE.EINHEIT;
      } else {
         einheit = null;
         einheitString = "";
         mode = MODE.NORMAL;
      }
   }

   public Einheit getEinheit() {
      return einheit;
   }

   public String getEinheitString() {
      return einheitString;
   }

   /**
    * True only in EINHEIT mode. NORMAL, FLOAT and the integer-like modes all return false here.
    */
   public boolean numeric() {
      if (mode == MODE.EINHEIT) {
         return true;
      }

      return false;
   }

   /**
    * Needs FORCE as well as the mode. The constructor always pairs them, but after setForce or
    * setMode splits the pair, this and the four methods below return false.
    */
   public boolean hex() {
      if (mode == MODE.HEX && force == FORCEMODE.FORCE) {
         return true;
      }

      return false;
   }

   public boolean bin() {
      if (mode == MODE.BIN && force == FORCEMODE.FORCE) {
         return true;
      }

      return false;
   }

   public boolean islong() {
      if (mode == MODE.LONG && force == FORCEMODE.FORCE) {
         return true;
      }

      return false;
   }

   public boolean color() {
      if (mode == MODE.COLOR && force == FORCEMODE.FORCE) {
         return true;
      }

      return false;
   }

   public boolean ip() {
      if (mode == MODE.IP && force == FORCEMODE.FORCE) {
         return true;
      }

      return false;
   }

   /**
    * Gibt je nach Einstellung die Hashmap (evtl mit enthaltenen Constanten)
    * wieder
    *
    * @return gibt die CONST-Variablen wieder, die gesetzte wurden
    */
   public VarHash getConstants() {
      // Each mode maps to one Calculate constant set. SELECT starts from the NONE set and copies
      // in each flagged name that exists in the physical set; flagged names not in that set are
      // skipped. A null constMode throws in the switch.
      VarHash ret = Calculate.getConstants(CONST.NONE);
      switch (constMode) {
         case NONE: {
            ret = Calculate.getConstants(CONST.NONE);
            break;
         }
         case COMPLEX: {
            ret = Calculate.getConstants(CONST.COMPLEX);
            break;
         }
         case MATH: {
            ret = Calculate.getConstants(CONST.MATH);
            break;
         }
         case ALL: {
            ret = Calculate.getConstants(CONST.PHYSIC);
            break;
         }
         case SELECT: {
            VarHash all = Calculate.getConstants(CONST.PHYSIC);
            
            for (Item c : consts) {
               if (c.isSet()) {
                  if (all.containsKey(c.getName())) ret.putGet(all, c.getName());
               }
            }
            
            break;
         }
      }

      return ret;
   }

   /**
    * Parameter sind die Variablen unterteilt. Dabei werden die Konstanten
    * ignoriert, wenn sie nicht explizit angegeben werden.
    *
    * @param vars
    * @return gibt die Variablen wieder, die gesetzte wurden
    */
   public VarHash getVars(VarHash vars) {

      VarHash ret = new VarHash();

      // In SYMBOL mode the result holds only the permitted constants and the declared dataset
      // variables; every other name in vars is left out. The NONE modes add nothing.
      if (mode == MODE.SYMBOL) {
         // zuerst Konstanten 
         switch (constMode) {
            // COMPLEX and MATH use fixed name lists here, not the Item flags, and only names
            // actually present in vars are copied.
            case COMPLEX: {
               String complexNames[] = {"i", "j"};
               for (String c : complexNames) {
                  if (vars.containsKey(c)) {
                     ret.putGet(vars, c);
                  }
               }
               break;
            }
            case MATH: {
               String mathNames[] = {"i", "j", "e", "pi"};
               for (String c : mathNames) {
                  if (vars.containsKey(c)) {
                     ret.putGet(vars, c);
                  }
               }
               break;
            }
            // ALL walks consts, which the string constructor fills with the physical constant
            // names. An object built with the no-argument constructor has an empty list and gets
            // no constants here.
            case ALL: {
               for (Item c : consts) {
                  if (vars.containsKey(c.getName())) {
                     ret.putGet(vars, c.getName());
                  }
               }
               break;
            }
            case SELECT: {
               for (Item c : consts) {
                if (c.isSet()) {
                   if (vars.containsKey(c.getName())) ret.putGet(vars, c.getName());
                }
             }
             break;
           }
         }

         // Dann nur die Variablen übertragen, die wirklich in der Aufgabe
         // deklariert wurden.
         switch (datasetConstMode) {
            // Uses insertVar rather than putGet, so the indexed components of vector and matrix
            // variables come along too.
            case ALL: {
               for (Item c : datasetConsts) {
                  if (vars.containsKey(c.getName())) {
                     insertVar(ret, vars, c.getName());
                  }
               }
               break;
            }
            case SELECT: {
               for (Item c : datasetConsts) {
                  if (c.isSet()) {
                     if (vars.containsKey(c.getName())) insertVar(ret, vars, c.getName());
                  }
               }
               break;
            }
         }

      } else {
         // Outside SYMBOL mode the caller's map itself is returned, not a copy, so changing the
         // result changes vars.
         ret = vars;
      }

      return ret;
   }

   /**
    * Copies name and, recursively, its indexed components. A 3-element vector v brings v_1, v_2
    * and v_3; a 2×2 matrix m brings m_1_1, m_1_2, m_2_1 and m_2_2. Each is copied only if present
    * in src, and components that are themselves vectors recurse further, e.g. v_1_1.
    */
   private void insertVar(VarHash dest, VarHash src, String name) {
      if (src.containsKey(name)) {
         CalcErgebnis e = src.getErgebnis(name);
         dest.putGet(src, name);
         // bei Vektoren und Matrizen werden auch die mit _ indizierten
         // Einträge übernommen
         if (e instanceof CalcVector) {
            CalcVector v = (CalcVector) e;
            for (int i = 0; i < v.getDimension(); i++) {
               String varname = name + "_" + (i + 1);
               insertVar(dest, src, varname);
            }
         } else if (e instanceof CalcMatrix) {
            CalcMatrix m = (CalcMatrix) e;
            for (int z = 0; z < m.getZeilen(); z++) {
               for (int s = 0; s < m.getSpalten(); s++) {
                  String varname = name + "_" + (z + 1) + "_" + (s + 1);
                  insertVar(dest, src, varname);
               }
            }
         }
      }
   }

   public boolean isForcemodeForce() {
      if (force == ZielEinheit.FORCEMODE.FORCE) {
         return true;
      }

      return false;
   }

   public ZielEinheit.FORCEMODE getForce() {
      return force;
   }

   public void setForce(ZielEinheit.FORCEMODE force) {
      this.force = force;
   }

   public ZielEinheit.MODE getMode() {
      return mode;
   }

   public void setMode(ZielEinheit.MODE mode) {
      this.mode = mode;
   }

   public ZielEinheit.OPTMODE getOptmode() {
      return optmode;
   }
   
   /**
    * Falls back to optmode when no answermode(...) was given; the result is null only if optmode
    * itself is null.
    */
   public ZielEinheit.OPTMODE getOptmodeLoesung() {
      if (optmodeLoesung==null) return optmode;
      return optmodeLoesung;
   }

   public void setOptmode(ZielEinheit.OPTMODE optmode) {
      this.optmode = optmode;
   }

   public ZielEinheit.CONSTMODE getConstMode() {
      return constMode;
   }

   public void setConstMode(ZielEinheit.CONSTMODE constMode) {
      this.constMode = constMode;
   }

   public ZielEinheit.DATASETCONSTMODE getDatasetConstMode() {
      return datasetConstMode;
   }

   public void setDatasetConstMode(ZielEinheit.DATASETCONSTMODE datasetConstMode) {
      this.datasetConstMode = datasetConstMode;
   }

   /**
    * These getters and setters hand out and take the live vectors, not copies, so edits through
    * them act on this object directly.
    */
   public Vector<Item> getConsts() {
      return consts;
   }

   public void setConsts(Vector<Item> consts) {
      this.consts = consts;
   }

   public Vector<Item> getDatasetConsts() {
      return datasetConsts;
   }

   public void setDatasetConsts(Vector<Item> datasetConsts) {
      this.datasetConsts = datasetConsts;
   }

   public boolean isBlacklist() {
     return isBlacklist;
  }

   public void setBlacklist(boolean isBlacklist) {
      this.isBlacklist = isBlacklist;
   }

   public String getOperatorList() {
      return operatorList;
   }

   public void setOperatorList(String operatorList) {
      this.operatorList = operatorList;
   }

   public void setEinheitString(String einheitString) {
      this.einheitString = einheitString;
   }

   /**
    * Gibt die verschiedenen variablen, die ein Gleichung bzw. ein mathematischer Operator verwenden darf.
    * eine Funktion kann mehrere Parameter besitzen, aber eben auch aus reinen Zahlen bestehen.
    */
   public Vector<FunctionParameter> getFunctionParams() {
      // In FUNCTION mode the returned vector is the functionParams field itself, so adding to it
      // changes this object. FREQUENZ, OMEGA and LAPLACE get a new one-element vector on each
      // call: f in Hz, w in s-1, or s in s-1. Every other mode gets an empty vector.
      Vector<FunctionParameter> ret = new Vector<>();
      
      if (mode == ZielEinheit.MODE.FUNCTION) {
         ret = functionParams;
      }
      
      if (mode == MODE.FREQUENZ) {
         ret.add(new FunctionParameter("f","Hz"));
      }
      
      if (mode == MODE.OMEGA) {
         ret.add(new FunctionParameter("w","s-1"));
      }
      
      if (mode == MODE.LAPLACE) {
         ret.add(new FunctionParameter("s","s-1"));
      }
      
      return ret;
   }

   /**
    * Gibt an, ob es sich bei der Aufgabe um eine Funktionsaufgabe handelt
    */
   public boolean isFunction() {
      // These are the same four modes for which getFunctionParams returns a parameter list.
      if (mode == ZielEinheit.MODE.FUNCTION) {
         return true;
      } else if (mode == MODE.FREQUENZ) {
         return true;
      } else if (mode == MODE.OMEGA) {
         return true;
      } else if (mode == MODE.LAPLACE) {
         return true;
      }
      
      return false;
   }
   
   public void setFunctionParams(Vector<FunctionParameter> functionParams) {
      this.functionParams = functionParams;
   }

   /**
    * Prüft, ob die Einheit des Ergebnisses mit der Einheit des Aufgabenergebnisses überein stimmt
    * @param erg Ergebnis
    * @param cp CalcParams
    * @return OK, wenn die beiden übereinstimmen
    */
   public CalcSymbol.EinheitsCheck checkEinheit(CalcErgebnis erg, CalcParams cp) {
      // The result is first optimized fully in numeric mode with no variables, so expressions
      // reduce to a typed value before the type tests below. Any failure there counts as a wrong
      // unit, with an explanatory message.
      try {
         erg = erg.optimize(new VarHash(), cp.setOptmode(OPTMODE.FULL).setSymbolicMode(false));         
      } catch (Exception ex) {
         return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Einheitencheck konnte nicht durchgeführt werden, da die Berechnung nicht möglich ist!", null);
      }
      
      // Each case returns at once. The third EinheitsCheck argument carries the result's unit
      // where one is known, and null for the integer-like modes, SYMBOL and FLOAT.
      switch (this.getMode()) {
         case BIN:
            if (erg instanceof CalcLong) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, null);
            } else {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Binäre Ergebnisse müssen als Ergebnis den Datentyp Long haben!", null);
            }
         case COLOR:
            if (erg instanceof CalcNumerical) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, erg.getRechenEinheit());
            } else {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Farbcode ist nur bei numerischen Ergebnissen möglich!", null);
            }
         // Unit-bearing real and complex values must have exactly the target unit. A plain number
         // passes only when the target has the dimension of 1. A numeric zero passes for any
         // target, e.g. 0 against m/s.
         case EINHEIT:
            if (erg instanceof CalcDoubleEinheit) {
               CalcDoubleEinheit x = (CalcDoubleEinheit) erg;
               if (x.getRechenEinheit().equals(einheit)) {
                  return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, x.getRechenEinheit());
               } else {
                  return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Einheit der Lösung passt nicht zur geforderten Einheit:<br>"
                          + "Lösungs-Einheit: " + x.getRechenEinheit().toString() + "<br>"
                          + "Ziel-Einheit: " + einheit.toString(), x.getRechenEinheit());
               }
            } else if (erg instanceof CalcComplexEinheit) {
               CalcComplexEinheit x = (CalcComplexEinheit) erg;
               if (x.getRechenEinheit().equals(einheit)) {
                  return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, x.getRechenEinheit());
               } else {
                  return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Einheit der Lösung passt nicht zur geforderten Einheit:<br>"
                          + "Lösungs-Einheit: " + x.getRechenEinheit().toString() + "<br>"
                          + "Ziel-Einheit: " + einheit.toString(), x.getRechenEinheit());
               }
            } else if (erg instanceof CalcNumerical && einheit.equalsDimension(Einheit.EINS)) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, RechenEinheit.EINS);
            } else if (erg instanceof CalcNumerical && erg.isNull()){
                // Ist null, immer ok, wenn es numerisch ist
                return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, new RechenEinheitNumeric(einheit));
            } else {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Einheit der Lösung passt nicht zur geforderten Einheit", erg.getRechenEinheit());
            }
         case HEX:
            if (erg instanceof CalcLong) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, null);
            } else {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "hexadezimale Ergebnisse müssen als Ergebnis den Datentyp Long haben!", null);
            }
         case IP:
            if (erg instanceof CalcLong) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, null);
            } else {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "ip-Adressen müssen als Ergebnis den Datentyp Long haben!", null);
            }
         // Any number passes. A symbolic result is checked against getFunctionParams, which is
         // empty in this mode.
         case NORMAL:
            if (erg instanceof CalcNumerical) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, erg.getRechenEinheit());
            } else if (erg instanceof CalcSymbol) {
                 // Kann ne Funktion sein
               CalcSymbol sym = (CalcSymbol) erg;
               EinheitsCheck checkresult = sym.checkEinheit(this.getFunctionParams(),cp);
               return checkresult;
            } else {
                 return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Ergebnis muss eine Funktion sein, ist aber keine!", erg.getRechenEinheit());
            }
         // SYMBOL results are not unit-checked at all.
         case SYMBOL:
            return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, null);
         case LONG:
            if (erg instanceof CalcLong) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, null);
            } else {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Long muß als Ergebnis den Datentyp Long haben!", null);
            }
         case RATIONAL:
            if (erg instanceof CalcLong || erg instanceof CalcRational) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, erg.getRechenEinheit());
            } else {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Rational muß als Ergebnis den Datentyp Long oder Rational haben!", erg.getRechenEinheit());
            }   
         // Only CalcLong, CalcDouble and CalcRational pass; every other result type fails.
         case FLOAT:
            if (erg instanceof CalcLong || erg instanceof CalcDouble || erg instanceof CalcRational) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, null);
            } else {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Float muß als Ergebnis eine Zahl haben!", null);
            }
         // The four function modes act like NORMAL, except that getFunctionParams now supplies the
         // declared or fixed parameter, so the symbol's units are checked against it.
         case FUNCTION: 
         case FREQUENZ: 
         case LAPLACE: 
         case OMEGA: {
             if (erg instanceof CalcNumerical) {
               return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.OK, null, erg.getRechenEinheit());
            } else if (erg instanceof CalcSymbol) {
                 // Kann ne Funktion sein
                 CalcSymbol sym = (CalcSymbol) erg;
                 EinheitsCheck checkresult = sym.checkEinheit(this.getFunctionParams(),cp);
                 return checkresult;
            } else {
                 return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Ergebnis muss eine Funktion sein, ist aber keine!", erg.getRechenEinheit());
            }
         }
      }
      
      return new CalcSymbol.EinheitsCheck(CalcSymbol.EinheitsCheck.RESULT.FALSCH, "Einheitencheck konnte nicht durchgeführt werden, da die Zieleinheit ungültig ist!", null);
   }

   public ZielEinheit.COMPLEXMODE getComplexMode() {
      return complexMode;
   }

   public void setComplexMode(ZielEinheit.COMPLEXMODE complexMode) {
      this.complexMode = complexMode;
   }

   /**
    * Decides whether the entered complex form fits complexMode, using the printmode the Complex
    * value carries. Anything that cannot be turned into a Complex is rejected. standard and pol
    * are permissive; the other modes accept only their own family or exact form.
    */
   public boolean checkComplexMode(CalcErgebnis e) {
      
      Complex CEin = null;
      try {
         CEin = e.toComplex();
      } catch (Exception ex) {
         // Dann kann es keine komplexe Zahl sein
         return false;
      }
      
      switch (complexMode) {
         // pol accepts every polar form, with i or j and in degrees or rad, and rejects standard
         // and the cartesian forms.
         case pol:
            // Polarform: Standard- und kartesische Darstellungsformen nicht ok
            switch (CEin.printmode) {
               case standard: 
               case kart: 
               case karti: 
               case kartj: 
                  return false;
               default: 
                  break;
            }
            break;
         // poli and polj each accept their three polar forms with i or j, whether in rad, degrees
         // or unmarked.
         case poli:
            // nur Polarformen mit i
            switch (CEin.printmode) {
               case poli: 
               case polirad: 
               case polideg: 
                  break;
               default: 
                  return false;
            }
            break;
         case polj:
            // nur Polarformen mit j
            switch (CEin.printmode) {
               case polj: 
               case poljrad: 
               case poljdeg: 
                  break;
               default: 
                  return false;
            }
            break;
         case kart:
            // nur kartesische Darstellungsformen
            switch (CEin.printmode) {
               case kart: 
               case karti: 
               case kartj: 
                  break;
               default: 
                  return false;
            }
            break;
         // poldeg also accepts the unmarked pol, poli and polj forms, but no rad form.
         case poldeg:
            // Polarformen mit Gradzahl
            switch (CEin.printmode) {
               case pol: 
               case poli: 
               case polj: 
               case poldeg: 
               case polideg: 
               case poljdeg: 
                  break;
               default: 
                  return false;
            }
            break;
         // polrad accepts only the three forms explicitly marked rad.
         case polrad:
            // Polarformen mit rad
            switch (CEin.printmode) {
               case polrad: 
               case polirad: 
               case poljrad: 
                  break;
               default: 
                  return false;
            }
            break;
         // These six need exactly the same printmode, e.g. target polideg rejects input given as
         // poli.
         case karti:
         case kartj:
         case polirad:
         case polideg:
         case poljrad:
         case poljdeg:
            // nur genau diese Darstellungsform
            if (!CEin.printmode.equals(complexMode)) return false;
            break;
         // standard accepts every complex form.
         default:
            break;
      }
      
      return true;
   }

   public PrintPrecision getPrintPrec() {
      return printPrec;
   }

   public void setPrintPrec(PrintPrecision printPrec) {
      this.printPrec = printPrec;
   }
   
   public void setPrintMode(PRINTMODE printmode) {
      this.printmode = printmode;
   }
   
   public PRINTMODE getPrintMode() {      
      return printmode;
   }

   /**
    * Returns "" for a missing pattern, so use isSuchMuster to tell a missing pattern from an empty
    * one.
    */
   public String getSuchmuster() {
      if (suchmuster==null) return "";
      return suchmuster;
   }

   public void setSuchmuster(String suchmuster) {
      this.suchmuster = suchmuster;
   }
   
   public boolean isSuchMuster() {
      if (suchmuster==null) return false;
      return true;
   }
   
   /** Gibt true zurück, wenn die übergebene Eingabe mit dem Suchmuster übereinstimmt.
    * Ein leeres Suchmuster passt immer.
    */
   public boolean testSchuelereingabeSuchmuster(String eingabe) {
      // A null pattern rejects every input and a blank one accepts every input. Otherwise the
      // compiled pattern must match; a pattern with no valid part compiles to null and also
      // rejects.
      if (isSuchMuster()) {
         if (this.suchmuster.trim().length()==0) {
            return true;
         }
         Pattern p = this.getSuchmusterRegExp();
         if (p!=null) {
            // find is used, but the compiled pattern is anchored with ^ and $, so the whole input
            // must match, with leading spaces allowed.
            Matcher m = p.matcher(eingabe);
            if (m.find()) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Builds one alternation of all physical constant names plus %name references, e.g. names g and
    * c give ((g)|(c)|(\%[a-zA-Z0-9]+)). The names are inserted as they are, without escaping.
    */
   private final static String PConst() {
      VarHash v = Calculate.getConstants(CONST.PHYSIC);
      String re = "";
      for (String n : v.keySet()) {
         if (re.length()==0) {
            re += "((" + n;
         } else {
            re += ")|(" + n;
         }
      }

      re += ")|(\\%[a-zA-Z0-9]+))";
      return re;
   }

   /***
    * Gibt das Suchmuster als Pattern zurück, null bei Fehler oder wenn kein gültiges Teilmuster vorhanden ist
    */
   public Pattern getSuchmusterRegExp() {
      // das Suchmuster wird an # in Teilmuster aufgespalten, die als Alternativen zusammengesetzt werden
      Vector<String> ret = new Vector<>();
      
      // An escaped \# is swapped for a placeholder before the split and turned back into #
      // afterwards, so "a\#b#c" gives the parts "a#b" and "c". suchmuster must not be null here,
      // or trim throws.
      String[] parts = this.suchmuster.trim().replaceAll("\\\\#", "\\\\RAUTERAUTERAUTE").split("#");
      for (String s : parts) {
         s = s.replaceAll("\\\\RAUTERAUTERAUTE", "#").trim();
         
         String regexp = "";

         char[] sa = s.toCharArray();
         // K = Konstanten, R = reelle Zahl, G = Zahl mit Exponent, Z = ganze Zahl, N = natürliche Zahl,
         // C = komplexe Zahl, V = Variable, E = Einheit

         if (s.startsWith("[")) {
            // Zeichenliste: jedes Element ist eine Alternative, die beliebig oft vorkommen darf
            Vector<String> sucheV = new Vector<>();

            // Starting after [, each code or character becomes one alternative, and the part
            // becomes ((a)|(b)|...)+, any sequence of them. For example, "[VZ+" allows strings
            // like "x+12+y". No \s* is inserted, so spaces inside the input do not match.
            for (int k = 1; k < sa.length; k++) {
               char c = sa[k];
               switch (sa[k]) {
                  case 'V': sucheV.add("[a-zA-Z][a-zA-Z_0-9]*"); break;
                  // In this branch C adds the complex-number pattern without a sign; the
                  // sequential branch puts an optional sign in front of it.
                  case 'C': sucheV.add("((((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*\\*?[ij])|([ij]\\s*\\*?((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+)))|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*[+-]\\s*[ij]\\s*\\*?((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+)))|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*[+-]\\s*((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*\\*?[ij])|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*\\*\\s*e\\^\\s*[+\\-]?\\([+\\-]?\\s*[ij]?\\*?\\s*([\\+\\-]\\s*)?((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*°?\\s*\\*?[ij]?\\s*\\))|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*\\*\\s*e\\^\\s*[+\\-]?\\s*[ij]?\\s*((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*°?\\s*[ij]?\\s*)|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*arg((\\(\\s*([\\+\\-]\\s*)?((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*°?\\s*\\))|(\\s*((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*°?\\s*)))|((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+)))"); break;
                  case 'N':
                  // Here N and Z share one pattern for whole numbers from 1 up, whereas the
                  // sequential branch gives Z an optional sign and allows 0.
                  case 'Z': sucheV.add("[1-9]\\d*"); break;
                  // R allows an optional decimal part with point or comma and an optional
                  // exponent. G below is the same with the exponent required, e.g. 1,5e3 matches G
                  // but 1,5 does not.
                  case 'R': sucheV.add("\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?"); break;
                  case 'K': sucheV.add(PConst()); break;
                  case 'E': sucheV.add("(('[^']*')|([a-zA-Z\\$€°\\%]+[a-zA-Z0-9\\$€°\\%]*))"); break;
                  case 'G': sucheV.add("\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)"); break;
                  case '&':
                     // A doubled && or || is one two-character alternative. A single | is escaped
                     // so it matches literally.
                     if (k +1 < sa.length && sa[k+1] == '&') {
                        k++;
                        sucheV.add("&&");
                     } else {
                        sucheV.add("&");
                     }
                     break;
                  case '|':
                     if (k +1 < sa.length && sa[k+1] == '|') {
                        k++;
                        sucheV.add("\\|\\|");
                     } else {
                        sucheV.add("\\|");
                     }
                     break;
                  case '-':
                  case '+':
                  case '.':
                  case '^':
                  case '$':
                  case '*':
                  case ',':
                  // Regex metacharacters are escaped so they match literally.
                  sucheV.add("\\"+c);
                  break;
                  case ' ': break; // Leerzeichen werden ignoriert
                  // Whatever follows the backslash is prefixed with a backslash, so a code letter
                  // after \ is not expanded. A trailing backslash with nothing after it is
                  // dropped.
                  case '\\':
                     // das folgende Zeichen wird maskiert übernommen
                     if (k+1<sa.length) {
                        k++;
                        sucheV.add("\\"+sa[k]);
                     }
                     break;
                  // Either parenthesis adds both an escaped ( and an escaped ) alternative.
                  case '(': 
                  case ')': sucheV.add("\\("); sucheV.add("\\)"); break;
                  // ] ends the list, and the rest is a comma list of function names. "[V]sin,cos"
                  // adds alternatives for ), a comma, sin( and cos(. Setting k to the array length
                  // stops the loop.
                  case ']': 
                     // danach folgen nur noch Funktionsnamen
                     String functs = s.substring(k+1).trim();
                     if (functs.length()>0) {
                        sucheV.add("\\)"); sucheV.add(",");
                        for (String f : functs.split(",")) {
                           f = f.trim();
                           if (f.length()>0) sucheV.add(f + "\\(");
                        }
                     }
                     k=sa.length; // als ok beenden. 
                     break;
                  default:
                     sucheV.add(c+"");
               }
            }

            // Empty alternatives are skipped. If none remain, the part is empty and is ignored
            // when the parts are joined below.
            for (String e : sucheV) {
               if (e.length()>0) {
                        if (regexp.length()<1) {
                           regexp = "((" + e;
                        } else {
                           regexp += ")|(" + e;
                        }
                     }
            }
            
            if (regexp.length()>0) regexp += "))+";
            
         } else {
            
            // Codes expand in place. { opens a group, and }, }?, }+? and }*? close it as plain,
            // optional, repeated or any-count. After each character \s* is appended unless the
            // text already ends with \s*, (, ) or |. Example: "Z{+Z}*?" becomes
            // [+-]?\d+\s*([+-]?\d+\s*)*.
            for (int k = 0; k < sa.length; k++) {
               char c = sa[k];
               switch (sa[k]) {
                  // A } followed by + or * without a trailing ? falls to the plain ")" case, and
                  // the + or * is then read as an ordinary character.
                  case '}': 
                     if (k+1<sa.length && sa[k+1] == '?') {
                        regexp += ")?";
                        k++;
                     }
                     else if (k+2<sa.length && sa[k+1] == '+' && sa[k+2] == '?') {
                        regexp += ")+";
                        k+=2;
                     }
                     else if (k+2<sa.length && sa[k+1] == '*' && sa[k+2] == '?') {
                        regexp += ")*";
                        k+=2;
                     }
                     else regexp += ")"; 
                  break;
                  default:
                     switch (sa[k]) {
                        case 'V': regexp += "[a-zA-Z][a-zA-Z_0-9]*"; break;
                        // Here the complex-number pattern starts with an optional sign, like R and
                        // Z below.
                        case 'C': regexp += "[+-]?((((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*\\*?[ij])|([ij]\\s*\\*?((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+)))|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*[+-]\\s*[ij]\\s*\\*?((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+)))|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*[+-]\\s*((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*\\*?[ij])|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*\\*\\s*e\\^\\s*[+\\-]?\\([+\\-]?\\s*[ij]?\\*?\\s*([\\+\\-]\\s*)?((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*°?\\s*\\*?[ij]?\\s*\\))|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*\\*\\s*e\\^\\s*[+\\-]?\\s*[ij]?\\s*((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*°?\\s*[ij]?\\s*)|(((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*arg((\\(\\s*([\\+\\-]\\s*)?((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*°?\\s*\\))|(\\s*((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+))\\s*°?\\s*)))|((\\d*\\.?\\d+\\s*[eE]\\s*[+-]?\\s*\\d+)|(\\d*\\.?\\d+)))"; break;
                        case 'K': regexp += PConst(); break;                                
                        case '{': regexp += "("; break;
                        // R, Z and C each include an optional sign; N does not.
                        case 'R': regexp += "[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?"; break;
                        case 'E': regexp += "(('[^']*')|([a-zA-Z\\$€°\\%]+[a-zA-Z0-9\\$€°\\%]*))"; break;
                        case '&':
                           if (k +1 < sa.length && sa[k+1] == '&') {
                              k++;
                              regexp += "&&";
                           } else {
                              regexp += "&";
                           }
                           break;
                        case '|':
                           if (k +1 < sa.length && sa[k+1] == '|') {
                              k++;
                              regexp += "\\|\\|";
                           } else {
                              regexp += "\\|";
                           }
                           break;
                        case 'Z': regexp += "[+-]?\\d+"; break;
                        case 'N': regexp += "[1-9]\\d*"; break;
                        case '\\':
                           // das folgende Zeichen wird maskiert übernommen
                           if (k+1<sa.length) {
                              k++;
                              regexp += "\\"+sa[k];
                           }
                           break;
                        case ' ': break; // Leerzeichen werden ignoriert
                        // A + or - right before Z, R or C is dropped because those codes already
                        // contain a sign. Otherwise it falls through and is escaped like the
                        // characters below.
                        case '+':
                        case '-':
                           // Vorzeichen vor Z, R und C sind dort bereits enthalten
                           if (k+1<sa.length && (sa[k+1] == 'Z'  || sa[k+1] == 'R' || sa[k+1] == 'C'  )) {
                                 break;
                           }
                        case '[':
                        case ']':
                        case '*':
                        case ',':
                        case '.':
                        case '$':
                        case '(':
                        case ')':
                        case '^':                        
                           regexp += "\\"+c;
                           break;
                        // Characters not handled above, such as ? or lowercase letters, are copied
                        // unchanged and keep any regex meaning they have.
                        default: regexp += c;
                     }
               }
               // Checks the end of the text built so far, so a group opened by { or closed by }
               // gets no extra \s* right after it.
               if (!regexp.endsWith("\\s*") && !regexp.endsWith(")") && !regexp.endsWith("(") && !regexp.endsWith("|")) regexp += "\\s*"; // nach jedem Zeichen sind Leerzeichen möglich
            }
         }
         
         // Each part is test-compiled with anchors. A part that fails to compile is dropped
         // silently, so one bad alternative does not cancel the others.
         try {
            Pattern.compile("^"+regexp+"$");
            // erfolgreich geparsed,ok
            ret.add(regexp);
         } catch (Exception e) {
         }
      }
      
      // Es gibt einzelne regexp-teile in dem vector ret, die dann als oders zusammengesteckt werden müssen
      try {
         // The surviving parts are joined as ((p1)|(p2)...) and anchored, with leading whitespace
         // allowed. The result is null when no part survives or compiling fails.
         String s = "";
         for (String r : ret) {
           if (r.length()>0) {
               if (s.length()<1) {
                  s = "((" + r;
               } else {
                  s += ")|(" + r;
               }
           }
        }
         if (s.length()>0) {
            s += "))";
            return Pattern.compile("^\\s*"+s+"$");
         } else
            return null;
      } catch (Exception e) {
         return null;
      }

   }
   
   /***
    * Gibt das Formelzeichen zurück, unter dem das hier definierte Objekt in der Parser-Ausgabe auftaucht.
    */
   public String getFormelZeichen() {
      return this.formelzeichen;
   }
   
   public void setFormelZeichen(String formelzeichen) {
      this.formelzeichen = formelzeichen;
   }       

   /**
    * Gibt das ZielEinheitenobjekt zurück, das für die Ausgabe einer bestimmten Einheit gilt.
    * Bei einem Standard-ZE-Objekt wird dieses zurückgegeben.
    * Bei einem Funktionsobjekt das des passenden Parameters
    * @param e die Einheit, für die die TextString-Ausgabe gilt
    */
   public ZielEinheit getZielEinheit(RechenEinheit e) {
      // In FUNCTION mode, finds the first parameter whose unit has the same dimension as e. It
      // builds a fresh object from that parameter's unit text and names it after the parameter. A
      // unit text that throws is skipped and the search goes on. With no match, a default NORMAL
      // object is used. Other modes return this object itself.
      if (mode == MODE.FUNCTION) {
         ZielEinheit ret = new ZielEinheit();
         for (FunctionParameter f : functionParams) {
            if (f.getEinheit().equalsDimension(e)) {
               try {
                  ret = new ZielEinheit(f.getEinheitString().toString());
                  ret.formelzeichen = f.getName();
               } catch (Exception ex) {
                  // ungültige Einheit, weitersuchen
                  continue;
               }
               
               break;
            }
         }
         // die Formatvorgaben entsprechend auch noch übernehmen
         ret.complexMode = complexMode;
         // Format settings are copied onto the result even when no parameter matched. printPrec is
         // shared by reference, not copied.
         ret.force = force;
         ret.printmode = printmode;
         ret.printPrec = printPrec;
         return ret;
      }
      
      return this;
   }

   
   /**
    * fügt Datasets als Funktionsparameter hinzu, wenn es eine Funktion ist
    */
   public void addDatasets(List<MoodleDatasetDefinition> ds) {
      // Only FUNCTION mode uses datasets here. Each dataset unit is parsed as a target string, and
      // a dataset that throws while parsing is skipped silently.
      if (ds==null) return;
      
      if (mode == ZielEinheit.MODE.FUNCTION) {
         for (MoodleDatasetDefinition dsd : ds) {
            try {
               String name = dsd.getName();
               String eh = dsd.getEinheit();
               ZielEinheit zeds = new ZielEinheit(eh);
               Einheit dseinheit = zeds.getEinheit();
               // Datasets without a unit or with a dimensionless one are skipped. A dataset is
               // added only if no parameter has its dimension yet, e.g. a length dataset is not
               // added when x in m is already a parameter.
               if (dseinheit!=null && !dseinheit.equalsDimension(Einheit.EINS)) {
                  boolean found = false;
                  for (FunctionParameter f : functionParams) {
                     if (f.getEinheit().equalsDimension(dseinheit)) {
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     functionParams.add(new FunctionParameter(name,dseinheit));
                  }
               }               
            } catch (Exception e) {
            }
         }
      }
   }

   public boolean isComplexModeEdit() {
      // These are the two modes in which the constructor reads complex output names and toString
      // writes them.
      if (this.mode == MODE.NORMAL || this.mode == MODE.EINHEIT) return true;
      return false;
   }

   /**
    * Strings come back as their plain text regardless of inTex and ze. Other values are printed
    * through the target's format, as TeX or as plain text.
    */
   public static String getWertMitEinheit(CalcErgebnis val, ZielEinheit ze, boolean inTex, boolean calcToSI) {
      if (val instanceof CalcString) {
         // Strings auf alle Fälle das Ergebnis ausgeben
         return val.toString();
      }
      
      return (inTex ? val.toTex(ze) : val.toString(ze));
   }
   
}
