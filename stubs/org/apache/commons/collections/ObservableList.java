package org.apache.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Small stand-in for the commons-collections (old add-on) observable list, written from its callers:
 * an ArrayList that tells its {@link ListObserver}s of every add, remove, retain and replace.
 */
public class ObservableList<E> extends ArrayList<E>
{
  private final List<ListObserver> _observers = new CopyOnWriteArrayList<ListObserver>();

  public void addObserver(ListObserver observer)
  {
    if (!_observers.contains(observer))
      _observers.add(observer);
  }

  public void removeObserver(ListObserver observer)
  {
    _observers.remove(observer);
  }

  @Override
  public boolean add(E element)
  {
    super.add(element);
    for (ListObserver o : _observers)
      o.elementsAdded(this, size() - 1, 1);
    return true;
  }

  @Override
  public void add(int index, E element)
  {
    super.add(index, element);
    for (ListObserver o : _observers)
      o.elementsAdded(this, index, 1);
  }

  @Override
  public boolean addAll(Collection<? extends E> c)
  {
    int start = size();
    boolean changed = super.addAll(c);
    if (changed)
      for (ListObserver o : _observers)
        o.elementsAdded(this, start, c.size());
    return changed;
  }

  @Override
  public E remove(int index)
  {
    E element = super.remove(index);
    for (ListObserver o : _observers)
      o.elementRemoved(this, element, index);
    return element;
  }

  @Override
  public boolean remove(Object element)
  {
    int index = indexOf(element);
    if (index < 0)
      return false;
    remove(index);
    return true;
  }

  @Override
  public boolean removeAll(Collection<?> c)
  {
    List<E> removed = new ArrayList<E>(this);
    removed.retainAll(c);
    boolean changed = super.removeAll(c);
    if (changed)
      for (ListObserver o : _observers)
        o.elementsRemoved(this, removed);
    return changed;
  }

  @Override
  public boolean retainAll(Collection<?> c)
  {
    boolean changed = super.retainAll(c);
    if (changed)
      for (ListObserver o : _observers)
        o.elementsRetained(this, c);
    return changed;
  }

  @Override
  public void clear()
  {
    super.clear();
    for (ListObserver o : _observers)
      o.elementsRemoved(this);
  }

  @Override
  public E set(int index, E element)
  {
    E old = super.set(index, element);
    for (ListObserver o : _observers)
      o.elementReplaced(this, index);
    return old;
  }
}
