package daten.plugins.zweipol;


/**
 * Open circuit. ZPParallel.reduceDraht removes it from parallel groups.
 */
public class ZPLL extends ZPObjektVariable {
  
  public ZPLL() {
    super();
    type = ZPType.LL;
  }
}
