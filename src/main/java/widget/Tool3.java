/*
 * Tool over the raw AbstractTool type whose modifyTool always throws
 * UnsupportedOperationException.
 */
package widget;

public class Tool3 extends AbstractTool {

  @Override
  public void modifyTool() {
    throw new UnsupportedOperationException("Not supported");
  }
  
}
