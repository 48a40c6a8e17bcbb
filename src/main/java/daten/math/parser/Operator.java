/*
 * Holds an operator node of an expression tree that can act as a prefix, infix or suffix operator,
 * with a priority and a Parseable class for each of those modes plus a left and a right operand.
 * The constructor stores every setting and then hands the finished object to each non-null
 * Parseable through checkElement. The type field, set after construction through setType or
 * setOperatorType, decides which operands getString, getTree and getOperatorClass use. When an
 * alternative function name is present and the type is UNDEF or INFIX, getString prints a function
 * call instead of the operator text.
 */
package daten.math.parser;

import daten.math.parser.parse.Parseable;

import java.util.Hashtable;

public class Operator extends Element{
	/**
	 * Each priority defaults to zero, and each subclass fills in only the one for its own mode.
	 */
	protected int PrefixPriority =0;
	protected int InfixPriority =0;
	protected int SuffixPriority =0;
	protected Element left;
	protected Element right;
	protected ASSOZIATIV assoziativ;
	/**
	 * Every new operator starts as UNDEF. getString treats UNDEF like INFIX, while getTree prints
	 * only the text for it.
	 */
	protected OperatorMode type = OperatorMode.UNDEF;
	protected boolean isAusdruck = false;
	protected Parseable operatorClassPrefix=null;
	protected Parseable operatorClassInfix=null;
	protected Parseable operatorClassSuffix=null;
	protected String alternativFunction = null;




	public int getPrefixPriority() {
		return PrefixPriority;
	}

	public int getInfixPriority() {
		return InfixPriority;
	}

	public int getSuffixPriority() {
		return SuffixPriority;
	}
	public void setType(OperatorMode type){
		this.type=type;
	}

	public String getAlternativFunction(){
		return alternativFunction;
	}

	public Operator(String text, String alternativfunc,ASSOZIATIV assoziativ, int PrefixPriority,int InfixPriority, int SuffixPriority,Parseable operatorClassPrefix,
			Parseable operatorClassInfix,Parseable operatorClassSuffix,String help) {
		super(text,help);
		alternativFunction = alternativfunc;
		this.PrefixPriority=PrefixPriority;
		this.InfixPriority=InfixPriority;
		this.SuffixPriority=SuffixPriority;

		this.assoziativ = assoziativ;
		this.operatorClassInfix=operatorClassInfix;
		this.operatorClassPrefix=operatorClassPrefix;
		this.operatorClassSuffix = operatorClassSuffix;
		// checkElement runs only after all fields are assigned, so each Parseable sees a fully set
		// up operator.
		if (operatorClassInfix != null) operatorClassInfix.checkElement(this);
		if (operatorClassPrefix != null) operatorClassPrefix.checkElement(this);
		if (operatorClassSuffix != null) operatorClassSuffix.checkElement(this);
	}


	public String getString(){
		String ret = "";
		switch(type){
			case	UNDEF :
			case 	INFIX :
				// Function form: with text "^", alternative "pow", left a and right b the result
				// is "pow(a,b)". A Klammer operand contributes only its inner argument, so "(a+b)"
				// appears as "a+b", and a Klammer with a null argument contributes nothing.
				if (alternativFunction != null && alternativFunction.length() > 0){
					ret += alternativFunction + "(";
					String tz = "";
					if (left!=null){
						if ((left instanceof Klammer) ){
							ret += ((Klammer) left).getArgument() == null ? "" : ((Klammer) left).getArgument().getString();
						} else {
							ret += left.getString();
						}
						// The comma is armed only after a left operand is written, so an operator
						// with only a right operand b gives "f(b)" with no leading comma.
						tz = ",";
					}
					if (right!=null){
						if ((right instanceof Klammer) ){
							ret += tz + (((Klammer) right).getArgument() == null ? "" : ((Klammer) right).getArgument().getString());
						} else {
							ret += tz + right.getString();
						}
						tz = ",";
					}
					ret += ")";
					break;
				}

				// Written form keeps the whitespace captured around the operator text, and a
				// missing operand is simply left out.
				if (left!=null){
					ret += left.getString();
				}
				ret+=whitespacesPrefix+getText()+whitespacesSuffix;
				if (right!=null){
					ret+= right.getString();
				}
				break;
			case 	PREFIX :
				ret+=whitespacesPrefix+getText()+whitespacesSuffix;
				if (right!=null){
					ret+= right.getString();
				}
				break;
			case 	SUFFIX :
				if (left!=null){
					ret += left.getString();
				}
				ret+=whitespacesPrefix+getText()+whitespacesSuffix;
				break;
		}
		return ret;
	}


	/**
	 * type and both whitespace strings are set by hand because the constructor sets none of them.
	 * The constructor also runs checkElement again on the copy. Operands are copied through their
	 * own copy methods.
	 */
	public Element copy() {
		Operator ret=new Operator(getText(),alternativFunction,assoziativ,PrefixPriority,InfixPriority, SuffixPriority,operatorClassPrefix,operatorClassInfix,operatorClassSuffix,help);
		if (left!=null) {ret.left=left.copy();}
		if (right!=null) {ret.right=right.copy();}
		ret.type=type;
		ret.whitespacesPrefix=whitespacesPrefix;
		ret.whitespacesSuffix=whitespacesSuffix;
		return ret;
	}

	/**
	 * PREFIX reads right, SUFFIX reads left and INFIX reads both without a null check, so those
	 * operands have to be set before this is called.
	 */
	public String getTree(){
		String ret="[O-";
		if (type == OperatorMode.UNDEF){
			ret+="U,"+getText()+"]";
		}
		if (type == OperatorMode.PREFIX){
			ret+="P,"+getText()+right.getTree()+"]";
		}
		if (type == OperatorMode.SUFFIX){
			ret+="S,"+left.getTree()+getText()+"]";
		}
		if (type == OperatorMode.INFIX){
			ret+="I,"+left.getTree()+getText()+right.getTree()+"]";
		}
		return ret;
	}
	public void setOperatorType(OperatorMode type){
		this.type=type;
	}
	/**
	 * Returns the Parseable for the current mode. Under UNDEF it falls back on the subclass: an
	 * OperatorInfix yields its infix class, and a plain Operator yields null.
	 */
	public Parseable getOperatorClass(){
		switch(type){
			case PREFIX :  return operatorClassPrefix;
			case  INFIX :  return operatorClassInfix;
			case  SUFFIX :  return operatorClassSuffix;
			default :
				if (this instanceof OperatorInfix) return operatorClassInfix;
				if (this instanceof OperatorPrefix) return operatorClassPrefix;
				if (this instanceof OperatorSuffix) return operatorClassSuffix;
				return null;
		}
	}

	public Element getLeft() {
		return left;
	}

	public Element getRight() {
		return right;
	}

	public void setLeft(Element left) {
		this.left=left;
	}

	public void setRight(Element right) {
		this.right=right;
	}

	public ASSOZIATIV getAssoziativ() {
		return assoziativ;
	}
	public OperatorMode getType() {
		return type;
	}

	/**
	 * The operator adds no variables itself. It only recurses into whichever operands exist.
	 */
	protected void getVars(Hashtable<String,Boolean> set) {
		if (left!=null) {left.getVars(set);}
		if (right!=null) {right.getVars(set);}
	}

	/**
	 * LINKS and LINKSASSOZIATIV count as left and RECHTS and RECHTSASSOZIATIV as right. Only the
	 * two ...ASSOZIATIV forms count as associative, and NICHT answers false to all three checks.
	 */
	public enum ASSOZIATIV {
		LINKS,LINKSASSOZIATIV,RECHTS,RECHTSASSOZIATIV,NICHT;
		public boolean isLinks(){
			if (this == LINKS || this == LINKSASSOZIATIV){return true;}
			return false;
		}
		public boolean isRechts(){
			if (this == RECHTS || this == RECHTSASSOZIATIV){return true;}
			return false;
		}
		public boolean isAssoziativ(){
			if (this == RECHTSASSOZIATIV || this == LINKSASSOZIATIV){return true;}
			return false;
		}
	}

	public enum OperatorMode{
		UNDEF, PREFIX, INFIX, SUFFIX;
	}
}
