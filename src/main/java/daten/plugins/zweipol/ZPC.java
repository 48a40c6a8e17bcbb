/*
 * Capacitor component of type C with a default value of 0.000001.
 */
package daten.plugins.zweipol;


public class ZPC extends ZPObjektVariable {

  public ZPC() {
    super();
    BTwert = 0.000001;
    type = ZPType.C;
  }
}
