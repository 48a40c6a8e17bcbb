/*
 * Parallel connection of child two-terminals. reduceSerPar merges directly nested parallel nodes
 * into this one. reduceDraht removes open circuits and collapses the node when zero or one child
 * remains.
 */
package daten.plugins.zweipol;


public class ZPParallel extends ZweipolFunction {
  
  public ZPParallel() {
    super();
    type = ZPType.PARALLEL;
  }

  public ZPParallel(String name, Zweipol... zp) {
    super();
    type = ZPType.PARALLEL;
    this.name = name;
    for (Zweipol zx : zp) {
      Z.add(zx);
    }
    // Nodes built through this constructor have PrintU switched off.
    PrintU = false;
  }
  
  public Zweipol reduceSerPar() {
    for (int i = 0; i < Z.size(); i++) {
      Zweipol Zx = Z.get(i).reduceSerPar();
      // Example: Par(R1, Par(R2, R3)) becomes one node with R1, R2 and R3. The inner children are
      // inserted in order at i, and i-- cancels the loop's i++, so the scan continues after them
      // without revisiting them.
      if (Zx instanceof ZPParallel) {
        Z.remove(i);
        for (Zweipol Z1 : Zx.Z) {
          Z.insertElementAt(Z1, i);
          i++;
        }
        i--;
      }
    }
    return this;
  }

  @Override
  public Zweipol reduceDraht() {
    // Iterating backwards keeps the remaining indices valid after a removal.
    for (int i = Z.size() - 1; i >= 0; i--) {
      Zweipol zp = Z.get(i).reduceDraht();
      // Open circuits are dropped unless they are named "a".
      if (zp instanceof ZPLL && !"a".equals(zp.getName())) {
        Z.remove(Z.get(i));
      } else {
        Z.set(i, zp);
      }
    }
    // With every child removed, the node becomes a single open circuit. With one child left, that
    // child replaces the node.
    if (Z.size() == 0) {
      return new ZPLL();
    }
    if (Z.size() == 1) {
      return Z.get(0);
    }
    return this;
  }
}
