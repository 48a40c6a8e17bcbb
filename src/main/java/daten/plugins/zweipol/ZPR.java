/*
 * Ohmic resistor of type R with a default value of 1000.
 */
package daten.plugins.zweipol;


public class ZPR extends ZPObjektVariable {
  
  public ZPR() {
    super();
    BTwert = 1000.0;
    type = ZPType.R;
  }
}
