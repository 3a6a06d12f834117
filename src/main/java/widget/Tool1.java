/*
 * Tool over Insert1; setActiveInsert must come before modifyTool, since activeInsert starts null.
 */
package widget;

public class Tool1 extends AbstractTool<Insert1> {

  @Override
  public void modifyTool() {
    activeInsert.method1();
  }
}
