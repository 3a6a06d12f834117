/*
 * Checks ToolUser.userMethod2 on tools built here: it makes a tool's insert active, lets Tool3's
 * refusal to change propagate as UnsupportedOperationException, and leaves a tool with no inserts
 * alone.
 */
package widget;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ToolUserTest {

    @Test
    public void userMakesTheToolsInsertTheActiveOne() {
        Tool1 tool = new Tool1();
        Insert1 insert = new Insert1();
        tool.inserts.add(insert);
        // With one insert listed, userMethod2 must make exactly that instance active.
        new ToolUser(tool).userMethod2();
        assertSame(insert, tool.activeInsert);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void tool3RefusesToBeModified() {
        Tool3 tool = new Tool3();
        tool.inserts.add(new Insert1());
        new ToolUser(tool).userMethod2();
    }

    @Test
    public void userOfAToolWithNoInsertsLeavesItAlone() {
        Tool1 tool = new Tool1();
        // With no inserts, activeInsert stays null rather than failing.
        new ToolUser(tool).userMethod2();
        assertNull(tool.activeInsert);
    }

    @Test
    public void userMadeWithoutAToolUsesItsOwn() {
        // The no-argument constructor supplies its own tool. The test passes as long as nothing is
        // thrown.
        new ToolUser().userMethod2();
    }
}
