/*
 * Insert type whose method2 does nothing; Tool2 calls it on its first insert.
 */
package widget;

public class Insert2 implements Insert {

  public void method2() {

  }
}
