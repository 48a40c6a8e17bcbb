/*
 * Evaluates arithmetic, trigonometric and bitwise formulas given as strings. The constructor
 * registers brackets, a separator, functions, prefix, infix and suffix operators and object
 * variables with the inherited Parser, and ties each one to a prototype node class nested here.
 * The static calculate parses the text with one shared Analysis instance and asks the root of the
 * resulting tree for its value. Every node class implements Calcable, so getWert recurses through
 * the arguments down to AnalysisWert literals and to AnalysisVariable lookups in the vars table.
 * Bitwise nodes round their operands to long, combine or mask them, and hand the result back as a
 * double.
 */
package daten.math.analysis;

import daten.math.parser.Element;
import daten.math.parser.FormelParserException;
import daten.math.parser.Function;
import daten.math.parser.Klammer;
import daten.math.parser.ObjektVariable;
import daten.math.parser.OperatorInfix;
import daten.math.parser.OperatorPrefix;
import daten.math.parser.OperatorSuffix;
import daten.math.parser.Parser;
import daten.math.parser.Separator;
import daten.math.parser.parse.Parseable;
import daten.math.parser.parse.ParserFunction;
import daten.math.parser.parse.ParserObjektVariable;

import java.util.Hashtable;

public class Analysis extends Parser
{
  /**
   * The parser is built on the first calculate call and reused for every later one, so the
   * registration in the constructor runs only once.
   */
  private static Parser parser = null;
  
  /**
   * Parses ausdruck and evaluates it, with vars supplying the variable values. The cast assumes
   * the root node implements Calcable, which holds for each prototype the constructor registers.
   * Evaluation errors, such as a wrong argument count or an unknown variable, arrive as a
   * FormelParserException thrown by the nodes' getWert.
   */
  public static double calculate( String ausdruck, Hashtable<String, Double> vars ) 
  {
    if( parser == null )
      parser = new Analysis();
    

    Element e = parser.parse( ausdruck );
    
    Calcable c = (Calcable)e.getParseableObject();
    
    double ergebnis = c.getWert( vars );
    
    return ergebnis;
  
  }

  /**
   * Evaluates without a variable table. Because vars is null, any variable in the expression makes
   * AnalysisVariable.getWert throw a NullPointerException when it calls get.
   */
  public static double calculate( String ausdruck )
  {
    return calculate( ausdruck, null ); 
  }
  
  
  /**
   * Sums every argument in order, so 1, 2, 3 gives 6. With no arguments the result stays 0.
   */
  public static class Add extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      double ret = 0;
    
      for( Parseable p : arguments )
      {
        ret += ((Calcable)p).getWert( vars );
      }
    
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Subtracts each later argument from the first, left to right: 10, 3, 2 gives 10 - 3 - 2 = 5.
   * Fewer than two arguments throws.
   */
  public static class Sub extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      double ret = 0;
    
      if( (arguments.size()) < 2 )
      {
        throw new FormelParserException( this, "zu wenig Parameter für Subtraktion" );
      }
      
      ret = ((Calcable)arguments.get( 0 ) ).getWert( vars );
      
      
      for( int i = 1; i < arguments.size(); i++ )
      {
        ret -= ((Calcable)arguments.get( i ) ).getWert( vars );
      }
    
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }

  /**
   * Divides the first argument by each later one in turn: 100, 5, 2 gives 10. The division is done
   * in double, so a zero divisor yields Infinity, or NaN for 0 / 0, instead of an exception.
   */
  public static class Div extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      double ret = 0;
    
      if( (arguments.size()) < 2 )
      {
        throw new FormelParserException( this, "zu wenig Parameter für Division" );
      }
      
      ret = ((Calcable)arguments.get( 0 ) ).getWert( vars );
      
      
      for( int i = 1; i < arguments.size(); i++ )
      {
        ret /= ((Calcable)arguments.get( i ) ).getWert( vars );
      }
    
    
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Multiplies all the arguments. Unlike Sub and Div, a single argument is accepted and returned
   * unchanged, while no argument at all throws.
   */
  public static class Mult extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      double ret = 1;
    
      if( (arguments.size()) < 1 )
      {
        throw new FormelParserException( this, "zu wenig Parameter für Multiplikation" );
      }
      
      ret = ((Calcable)arguments.get( 0 ) ).getWert( vars );
      
      
      for( int i = 1; i < arguments.size(); i++ )
      {
        ret *= ((Calcable)arguments.get( i ) ).getWert( vars );
      }
    
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Adds 1 to its only operand and serves both prefix and suffix ++. Neither form writes back to
   * vars; both just yield the operand plus 1.
   */
  public static class Inc extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      if( (arguments.size()) == 1 )
      {
        return ((Calcable)arguments.get( 0 )).getWert( vars ) + 1;
      }
      else
        throw new FormelParserException( this, "Genau ein Parameter muss angegeben werden!!" );
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Counterpart of Inc for prefix and suffix --, yielding the operand minus 1 without changing
   * vars.
   */
  public static class Dec extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      if( (arguments.size()) == 1 )
      {
        return ((Calcable)arguments.get( 0 )).getWert( vars ) - 1;
      }
      else
        throw new FormelParserException( this, "Genau ein Parameter muss angegeben werden!!" );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }
  
  /**
   * Unary plus returns its only operand unchanged; any other argument count throws.
   */
  public static class Pos extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      if( (arguments.size()) == 1 )
      {
        return ((Calcable)arguments.get( 0 )).getWert( vars );
      }
      else
        throw new FormelParserException( this, "Genau ein Parameter muss angegeben werden!!" );
    }
    
    public String getParserString()
    {
      return null;
    }
  }

  /**
   * Unary minus negates its only operand, so 3 gives -3.
   */
  public static class Neg extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      if( (arguments.size()) == 1 )
      {
        return -((Calcable)arguments.get( 0 )).getWert( vars );
      }
      else
        throw new FormelParserException( this, "Genau ein Parameter muss angegeben werden!!" );
    }
    
    public String getParserString()
    {
      return null;
    }
  }

  /**
   * Raises the first argument to the second with Math.pow, so 2 and 10 give 1024. The pow function
   * and the ^ operator share this class, and it needs exactly two arguments.
   */
  public static class Pow extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      if( (arguments.size()) == 2 )
      {
        double a = ((Calcable)arguments.get( 0 )).getWert( vars );
        double b = ((Calcable)arguments.get( 1 )).getWert( vars );
        
        return Math.pow( a, b );
      }
      else
        throw new FormelParserException( this, "Genau zwei Parameter müssen angegeben werden!!" );
    }
    
    public String getParserString()
    {
      return null;
    }
  }

  public static class Min extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      if( (arguments.size()) < 1 )
      {
        throw new FormelParserException( this, "Zu wenig Parameter für Minimum!!" );
      }

      double min = ((Calcable)arguments.get( 0 )).getWert( vars );
      
      // The loop starts again at the first argument, which equals min and changes nothing. A NaN
      // argument fails the < test and is skipped unless it comes first. If it comes first, every
      // later comparison fails and NaN is returned.
      for( Parseable p : arguments )
      {
        double w = ((Calcable)p).getWert( vars );
        
        if( w < min )
          min = w;
      }

      return min;
    }
    
    public String getParserString()
    {
      return null;
    }
  }

  /**
   * Mirrors Min with the > test, including the same NaN behaviour.
   */
  public static class Max extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      if( (arguments.size()) < 1 )
      {
        throw new FormelParserException( this, "Zu wenig Parameter für Maximum!!" );
      }

      double max = ((Calcable)arguments.get( 0 )).getWert( vars );
      
      for( Parseable p : arguments )
      {
        double w = ((Calcable)p).getWert( vars );
        
        if( w > max )
          max = w;
      }

      return max;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Sine, in radians, of the first argument. Like the other one-argument math nodes below, it
   * makes no count check and ignores extra arguments.
   */
  public static class Sin extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.sin( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  public static class Cos extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.cos( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }
  public static class Tan extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.tan( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }
  
  /**
   * Math.asin returns NaN for inputs outside -1 to 1, and Acos below does the same.
   */
  public static class Asin extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.asin( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }

  public static class Acos extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.acos( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }

  public static class Atan extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.atan( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }

  /**
   * Angle of the point with the first argument as y and the second as x, so 1, 1 gives pi/4. It is
   * registered as both atan2 and arctan2.
   */
  public static class Atan2 extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      if( arguments.size() < 2 )
        throw new FormelParserException( this, "Zu wenig Parameter für atan2!" );
      
      return Math.atan2( ((Calcable)arguments.get( 0 )).getWert( vars ), ((Calcable)arguments.get( 1 )).getWert( vars ) );
    }

    public String getParserString()
    {
      return null;
    }
    
  }

  public static class Exp extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.exp( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }
  /**
   * Natural logarithm; the constructor maps both log and ln here, while log10 goes to Log10.
   * Math.log gives NaN for negative input and -Infinity for 0.
   */
  public static class Ln extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.log( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }
  public static class Log10 extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.log10( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }

  /**
   * Negative input gives NaN, not an exception.
   */
  public static class Sqrt extends ParserFunction implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return Math.sqrt( ((Calcable)arguments.get( 0 )).getWert( vars ) );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }
  
  /**
   * Object-variable node registered under R, C and L alike, so all three evaluate the same way: to
   * the value of their argument.
   */
  public static class R extends ParserObjektVariable implements Calcable
  {
    public double getWert( Hashtable<String, Double> vars )
    {
      return ((Calcable)argument).getWert( vars );
    }
    
    public String getParserString()
    {
      return null;
    }
    
  }
  
  // Bit operations round their operands to the nearest integer first
  public static class AND extends AnalysisFunction
  {
    /**
     * Starts from all 64 bits set, the identity for &. So 12 & 10 gives 8, and an empty argument
     * list gives -1.
     */
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0xffffffffffffffffl;
    
      for( Parseable p : arguments )
      {
        // Adding 0.5 and flooring before the cast to long rounds to nearest: 2.5 becomes 3, 2.4
        // becomes 2 and -1 stays -1.
        // Doubles beyond the long range saturate at Long.MIN_VALUE or Long.MAX_VALUE.
        ret &= ((long)Math.floor( ((Calcable)p).getWert( vars ) + 0.5 ) );
      }
    
      // The long widens to double on return, so values beyond 2^53 in magnitude can lose low bits.
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  public static class OR extends AnalysisFunction
  {
    /**
     * Starts from 0, the identity for |. So 12 | 10 gives 14, and no arguments give 0.
     */
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;
    
      for( Parseable p : arguments )
      {
        ret |= ((long)Math.floor( ((Calcable)p).getWert( vars ) + 0.5 ) );
      }
    
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  public static class XOR extends AnalysisFunction
  {
    /**
     * Starts from 0, the identity for xor, so 12 xor 10 gives 6.
     */
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;
    
      for( Parseable p : arguments )
      {
        ret ^= ((long)Math.floor( ((Calcable)p).getWert( vars ) + 0.5 ) );
      }
    
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Inverts the rounded first argument and keeps only the low 8 bits, giving 0 to 255: 5 gives
   * 250. The ~ prefix operator maps here too.
   */
  public static class INV8 extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;

      ret = ((long)Math.floor( ((Calcable)arguments.get( 0 )).getWert( vars ) + 0.5 ) );
      
      ret = (~ret) & 0xff;
      
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Inverts and keeps the low 16 bits, so 0 gives 65535.
   */
  public static class INV16 extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;

      ret = ((long)Math.floor( ((Calcable)arguments.get( 0 )).getWert( vars ) + 0.5 ) );
      
      ret = (~ret) & 0xffff;
      
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  public static class INV32 extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;

      ret = ((long)Math.floor( ((Calcable)arguments.get( 0 )).getWert( vars ) + 0.5 ) );
      
      // The l suffix makes the mask a long. As an int literal it would be -1 and widen to all 64
      // bits set, leaving ~ret unmasked.
      ret = (~ret) & 0xffffffffl;
      
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Without a mask the result stays signed: 0 gives -1 and 5 gives -6.
   */
  public static class INV64 extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;

      ret = ((long)Math.floor( ((Calcable)arguments.get( 0 )).getWert( vars ) + 0.5 ) );
      
      ret = ~ret;
      
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Keeps the low 8 bits of the rounded value, so 300 gives 44 and -1 gives 255.
   */
  public static class BYTE extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;

      ret = ((long)Math.floor( ((Calcable)arguments.get( 0 )).getWert( vars ) + 0.5 ) );
      
      ret = (ret) & 0xff;
      
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Keeps the low 16 bits, so 70000 gives 4464 and -1 gives 65535.
   */
  public static class WORD extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;

      ret = ((long)Math.floor( ((Calcable)arguments.get( 0 )).getWert( vars ) + 0.5 ) );
      
      ret = (ret) & 0xffff;
      
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Keeps the low 32 bits as an unsigned value, so -1 gives 4294967295.
   */
  public static class INT extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;

      ret = ((long)Math.floor( ((Calcable)arguments.get( 0 )).getWert( vars ) + 0.5 ) );
      
      ret = (ret) & 0xffffffffl;
      
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Only rounds: 2.4 gives 2, 2.5 gives 3, and -2.5 gives -2 because floor(-2.0) is -2.
   */
  public static class LONG extends AnalysisFunction
  {
    public double getWert(Hashtable<String, Double> vars) 
    {
      long ret = 0;

      ret = ((long)Math.floor( ((Calcable)arguments.get( 0 )).getWert( vars ) + 0.5 ) );
      
      return ret;
    }
    
    public String getParserString()
    {
      return null;
    }
  }
  
  /**
   * Registers every token with a prototype node. The numbers rank operators against each other: ^
   * at 90, * and / at 15, + and - at 10, xor at 9, & at 8 and | at 7. Some tokens appear twice in
   * different roles: + and - as prefix and infix, ++ and -- as prefix and suffix.
   */
  public Analysis()
  {
    // Prototypes for plain names and numeric literals, so variables evaluate through
    // AnalysisVariable and numbers through AnalysisWert.
    setVariableClass( new AnalysisVariable() );
    setWertClass( new AnalysisWert() );

    register( 
        new Klammer( "(", ")", new AnalysisKlammer(), "" ),
        new Separator( ",", "" ),
        new Function( "min", new Min(), "" ),
        new Function( "max", new Max(), "" ),
        new Function( "pow", new Pow(), "" ),
        new OperatorPrefix( "+", 80, new Pos(), "" ),
        new OperatorInfix( "+", 10, new Add(),"" ),
        new OperatorPrefix( "-", 80, new Neg(), "" ),
        new OperatorInfix( "-", 10, new Sub(),"" ),
        new OperatorInfix( "^", 90, new Pow(),"" ),
        new OperatorInfix( "&", 8, new AND(),"" ),
        new OperatorInfix( "and", 8, new AND(),"" ),
        new OperatorInfix( "xor", 9, new XOR(),"" ),
        new OperatorInfix( "|", 7, new OR(),"" ), 
        new OperatorInfix( "or", 7, new OR(),"" ), 
        new OperatorPrefix( "~", 95, new INV8(), "" ), 
        new Function( "inv8", new INV8(), "" ), 
        new Function( "inv16", new INV16(), "" ), 
        new Function( "inv32", new INV32(), "" ), 
        new Function( "inv64", new INV64(), "" ), 
        new Function( "byte", new BYTE(), "" ), 
        new Function( "word", new WORD(), "" ), 
        new Function( "int", new INT(), "" ), 
        new Function( "long", new LONG(), "" ), 
        new OperatorInfix( "*", 15, new Mult(),"" ),
        new OperatorInfix( "/", 15, new Div(), "" ),
        new OperatorPrefix( "sin", 100, new Sin(), "" ),
        new OperatorPrefix( "cos", 100, new Cos(), "" ),
        new OperatorPrefix( "tan", 100, new Tan(), "" ),
        new OperatorPrefix( "asin", 100, new Asin(), "" ),
        new OperatorPrefix( "acos", 100, new Acos(), "" ),
        new OperatorPrefix( "atan", 100, new Atan(), "" ),
        new OperatorPrefix( "arctan", 100, new Atan(), "" ),
        new OperatorPrefix( "sqrt", 100, new Sqrt(), "" ),
        new OperatorPrefix( "exp", 100, new Exp(), "" ),
        new OperatorPrefix( "log", 100, new Ln(), "" ),
        new OperatorPrefix( "log10", 100, new Log10(), "" ),
        new OperatorPrefix( "ln", 100, new Ln(), "" ),
        new Function( "atan2", new Atan2(), "" ),
        new Function( "arctan2", new Atan2(), "" ),
        new ObjektVariable( "R", new R(), "" ),
        new ObjektVariable( "C", new R(), "" ),
        new ObjektVariable( "L", new R(), "" ),
        new OperatorPrefix( "++", 20, new Inc(), "" ),
        new OperatorSuffix( "++", 20, new Inc(),"" ),
        new OperatorPrefix( "--", 20, new Dec(), "" ),
        new OperatorSuffix( "--", 20, new Dec(),"" )
    );
  }
  
  
  

}
