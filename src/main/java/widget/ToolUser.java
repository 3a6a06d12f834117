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
    // tool2 is set only by the Tool<?> constructor; otherwise it is null.
    innerUserMethod(tool2);
  }
  
  // We need a generic method for wildcards - it's a capture conversion.
  private <E> void innerUserMethod(Tool<E> tool) {
    List<E> inserts = tool.getAllInserts();
    E insert = inserts.get(0);
    tool.setActiveInsert(insert);
    tool.modifyTool();
  }
}
