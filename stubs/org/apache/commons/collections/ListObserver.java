package org.apache.commons.collections;

import java.util.Collection;
import java.util.List;

/**
 * Small stand-in for the commons-collections (old 1.x/2.x add-on) list observer, written from its
 * callers: told about each change an {@link ObservableList} undergoes.
 */
public interface ListObserver
{
  void elementsAdded(List list, int start_index, int num_added);

  void elementRemoved(List list, Object element, int index);

  void elementsRemoved(List list);

  void elementsRemoved(List list, Collection removed);

  void elementsRetained(List list, Collection retained);

  void elementReplaced(List list, int index);

  void error(List list, String operation, int code);
}
