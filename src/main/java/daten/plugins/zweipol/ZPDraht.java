/*
 * Plain wire element that ZPSerie.reduceDraht drops from series chains.
 */
package daten.plugins.zweipol;


public class ZPDraht extends ZPObjektVariable {

  public ZPDraht() {
    super();
    type = ZPType.Draht;
  }
}
