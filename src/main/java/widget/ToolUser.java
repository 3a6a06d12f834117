package widget;

import java.util.List;

public class ToolUser {

  /**
   * Raw type, so calls through it are unchecked.
   */
  private final Tool tool1;
  private final Tool<?> tool2;

  public ToolUser() {
    this.tool1 = new Tool1();
    this.tool2 = null;
  }

  public ToolUser(Tool<?> tool) {
    this.tool2 = tool;
    this.tool1 = null;
  }

  public void userMethod2() {
    // tool2 is set only by the Tool<?> constructor; otherwise the no-argument constructor's tool1 is used.
    innerUserMethod(tool2 != null ? tool2 : tool1);
  }
  
  // We need a generic method for wildcards - it's a capture conversion.
  private <E> void innerUserMethod(Tool<E> tool) {
    List<E> inserts = tool.getAllInserts();
    // getAllInserts returns null for a tool with no inserts: there is nothing to make active.
    if (inserts == null) {
      return;
    }
    E insert = inserts.get(0);
    tool.setActiveInsert(insert);
    tool.modifyTool();
  }
}
