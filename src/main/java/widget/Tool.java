/*
 * Contract for a tool over insert type T: list its inserts, set an active one, and run modifyTool.
 */
package widget;

import java.util.List;

public interface Tool<T> {

  public List<T> getAllInserts();
  public List<?> getAllInsertsWildcard();

  public void setActiveInsert(T insert);

  public void modifyTool();
}
