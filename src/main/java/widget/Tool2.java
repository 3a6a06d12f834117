/*
 * Package-private tool over Insert2 that acts on its first insert, not the active one; it needs at
 * least one insert, as getAllInserts returns null when empty.
 */
package widget;

class Tool2 extends AbstractTool<Insert2> {

  @Override
  public void modifyTool() {
    Insert2 insert = getAllInserts().get(0);
    insert.method2();
  }
}
