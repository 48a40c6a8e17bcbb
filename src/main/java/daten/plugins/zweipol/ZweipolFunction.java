/*
 * Wraps a parser operator or function element as a two-terminal node whose operand nodes become
 * its child list Z. setParserElement checks the element's kind, stores it and rebuilds Z from the
 * operands' parseable objects. checkElement applies the same kind test without storing anything,
 * and clone gives the copy its own copied element.
 */
package daten.plugins.zweipol;

import daten.math.parser.Element;
import daten.math.parser.Function;
import daten.math.parser.Operator;

import java.util.Vector;

public abstract class ZweipolFunction extends Zweipol {

	private Element parserElement = null;

	/* das Element, mit dem dieser Zweipol beschrieben wird */
	@Override
	public Element getParserElement() {
		return parserElement;
	}

	@Override
	public Zweipol clone() {
		ZweipolFunction ret = (ZweipolFunction) super.clone();
		// parseElement ordentlich clonen
		try {
			// If copy() throws, ret keeps whatever parserElement value super.clone() gave it.
			ret.parserElement = parserElement.copy();
		} catch (Exception e) {
			// clonen klappt nicht, dann bleibt's halt so...
		}
		return ret;
	}

	@Override
	public void setParserElement(Element e) {
		if (!(e instanceof Operator) && !(e instanceof Function))
			throw new RuntimeException("Klasse der Funktion passt nicht");
		parserElement = e;
		// Z is replaced rather than cleared, so no earlier children remain. Operands are added in
		// source order: the right operand of a prefix operator, the left of a suffix, left then
		// right of an infix, and function arguments in order. Each operand's parseable object is
		// cast to Zweipol, so a non-Zweipol operand throws ClassCastException after parserElement
		// is already set.
		Z = new Vector<Zweipol>();

		// Argumente in Z aufnehmen
		if (parserElement instanceof Operator
				&& ((Operator) parserElement).getType() == Operator.OperatorMode.PREFIX) {
			// PrefixOp
			Z.add((Zweipol) (((Operator) parserElement).getRight()
					.getParseableObject()));
		}
		if (parserElement instanceof Operator
				&& ((Operator) parserElement).getType() == Operator.OperatorMode.SUFFIX) {
			// SuffixOp
			Z.add((Zweipol) (((Operator) parserElement).getLeft()
					.getParseableObject()));
		}
		if (parserElement instanceof Operator
				&& ((Operator) parserElement).getType() == Operator.OperatorMode.INFIX) {
			// InfixOps
			Z.add((Zweipol) (((Operator) parserElement).getLeft()
					.getParseableObject()));
			Z.add((Zweipol) (((Operator) parserElement).getRight()
					.getParseableObject()));
		}
		if (parserElement instanceof Function) {
			// Standardfunctions
			for (Element pe : ((Function) parserElement).getArguments()) {
				Z.add((Zweipol) (pe.getParseableObject()));
			}
		}
	}

	@Override
	public void checkElement(Element e) {
		// nur Funktionen und Operatoren sind erlaubt
		if (e instanceof Function)
			return;
		if (e instanceof Operator)
			return;
		throw new RuntimeException("Element-Typ passt nicht zu ParserFunction!");
	}

}
