package widget;

/**
 * The library's example: a Tool1 and a Tool2 get an insert each, ToolUser makes it the active one
 * and has the tool use it, and Tool3 refuses to be modified. It prints what happened.
 */
public class Example {

    public static void main(String[] args) {
        Tool1 tool1 = new Tool1();
        Insert1 insert1 = new Insert1();
        tool1.inserts.add(insert1);
        new ToolUser(tool1).userMethod2();
        System.out.println("Tool1: ToolUser made its insert active: " + (tool1.activeInsert == insert1));

        Tool2 tool2 = new Tool2();
        tool2.inserts.add(new Insert2());
        new ToolUser(tool2).userMethod2();
        tool2.modifyTool();
        System.out.println("Tool2: modified through its first insert, active one: " + tool2.activeInsert);

        try {
            new Tool3().modifyTool();
        } catch (UnsupportedOperationException ex) {
            System.out.println("Tool3 refuses to be modified: " + ex.getMessage());
        }
    }
}
