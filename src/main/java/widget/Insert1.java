/*
 * Insert type whose method1 does nothing; Tool1 calls it on its active insert.
 */
package widget;

public class Insert1 implements Insert {

  public void method1() {

  }
}
