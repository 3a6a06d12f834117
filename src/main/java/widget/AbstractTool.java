/*
 * Base for tools: keeps the insert list and the active insert in package-visible fields that
 * subclasses read in modifyTool.
 */
package widget;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTool<R extends Insert> implements Tool<R> {

  List<R> inserts = new ArrayList<>();
  R activeInsert = null;

  @Override
  public List<R> getAllInserts() {
    // An empty list is reported as null, so callers must null-check before indexing.
    if (inserts.size() == 0) {
      return null;
    } else {
      return inserts;
    }
  }

  public List<? extends R> alternateListOfInserts() {
    return inserts;
  }

  @Override
  public void setActiveInsert(R insert) {
    activeInsert = insert;
  }

  @Override
  public List<?> getAllInsertsWildcard() {
    if (inserts.size() == 0) {
      return null;
    } else {
      return inserts;
    }
  }
}
