/*
 * An empty class with no fields or methods.
 */
package daten.math.calculate.symbolic;

public class SymbolTerm {
}
