/*
 * Lists choices from an IChoiceProvider in a TableViewer whose input is the provider, asking it
 * again on each refresh with the current value and hints. Selecting a row makes a new value with
 * that Choosable's create and reports it as a constant modification. setValue and hint store their
 * argument, refresh the rows and then select every row whose Recognizer accepts the current value.
 * A flag mutes the selection listener while selection is changed from code, so that selection is
 * not reported back as a user change.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Constructs an editor from a Table viewer provided an {@link IChoiceProvider} */
public class ChoiceTable<T> implements Editor<T>
{
  /**
   * A sentinel row object, found by identity, that stands for "no choices" and is labelled with
   * _empty_string.
   */
  private static final Object EMPTY = new Object();
  private final String _empty_string;
  private final TableViewer _viewer;

  public ChoiceTable(
      final String empty_string,
      final Composite parent,
      final ChangeListener<Modification<T>> listener,
      final IChoiceProvider<T> provider)
  {
    _empty_string = empty_string;
    _viewer = new TableViewer(parent);

    _viewer.setContentProvider(new IStructuredContentProvider() {

      public void inputChanged(final Viewer viewer, final Object old_input, final Object new_input)
      {
        // do nothing.
      }

      public void dispose()
      {
        // do nothing
      }

      public Object[] getElements(final Object input_element)
      {
        @SuppressWarnings("unchecked")
        final IChoiceProvider<T> provider = (IChoiceProvider<T>)input_element;
        // Field initializers run before the constructor body, so _hints is already a map on the
        // first call (made by setInput below), while _value is still null.
        List<?> c = provider.getChoosables(_value, _hints);

        if (c == null)
        {
          // A null list shows no rows, but an empty list shows the single EMPTY row.
          c = Collections.EMPTY_LIST;
        }
        else if (c.size() == 0)
        {
          // Display the no options available item, if there are none.
          c = Collections.singletonList(EMPTY);
        }

        return c.toArray();
      }
    });

    _viewer.setLabelProvider(new ITableLabelProvider() {
      public void addListener(final ILabelProviderListener listener)
      {
      }

      public void dispose()
      {
      }

      public boolean isLabelProperty(final Object element, final String property)
      {
        return true;
      }

      public void removeListener(final ILabelProviderListener listener)
      {
      }

      public Image getColumnImage(final Object element, final int column_index)
      {
        return null;
      }

      public String getColumnText(final Object element, final int column_index)
      {
        if (element == EMPTY)
        {
          return _empty_string;
        }

        // Every row except EMPTY is treated as a Choosable.
        return ((Choosable<?>)element).getName();
      }
    });

    // Setting the input triggers the first getElements call, with a null value.
    _viewer.setInput(provider);

    _viewer.addSelectionChangedListener(new ISelectionChangedListener() {

      public void selectionChanged(final SelectionChangedEvent evt)
      {
        // Selections made by updateSelection are ignored, so setValue and hint never notify the
        // listener.
        if (_ignore_selection_updates.get())
        {
          return;
        }

        final ISelection raw_selection = evt.getSelection();
        final IStructuredSelection selection = (IStructuredSelection)raw_selection;

        // The empty placeholder row and a cleared selection are not choices
        if (!(selection.getFirstElement() instanceof Choosable))
        {
          return;
        }

        @SuppressWarnings("unchecked")
        final Choosable<T> selected_choice = (Choosable<T>)selection.getFirstElement();

        // create gets the previous value, and _value is updated before the listener hears of the
        // change.
        _value = selected_choice.create(_value);
        listener.changed(Modifications.constant(_value));
      }
    });

  }

  @SuppressWarnings("unchecked")
  private void updateSelection()
  {
    _ignore_selection_updates.set(true);
    try
    {
      final List<Recognizer> result = new ArrayList<Recognizer>();
      // Rows are fetched again through the content provider, so the provider is queried a second
      // time in the same update.
      final List<?> children = Arrays.asList(((IStructuredContentProvider)_viewer.getContentProvider()).getElements(_viewer.getInput()));
      for (final Object o : children)
      {
        if (o instanceof Recognizer)
        {
          if (((Recognizer)o).recognize(_value))
          {
            // Every recognizing row is selected, so several matches give a multiple selection;
            // rows that are not Recognizers, such as EMPTY, are never selected.
            result.add((Recognizer)o);
          }
        }
      }

      _viewer.setSelection(new StructuredSelection(result));
    }
    finally
    {
      _ignore_selection_updates.set(false);
    }
  }

  public void hint(final Map<String, Object> hints)
  {
    _hints = hints;
    // The refresh comes before reselection because the provider may return different rows for the
    // new hints.
    _viewer.refresh();
    updateSelection();
  }

  public void setValue(final T t)
  {
    _value = t;
    _viewer.refresh();
    updateSelection();
  }

  public Control getControl()
  {
    return _viewer.getControl();
  }

  /**
   * Starts as an empty map so that a provider never receives null hints.
   */
  private Map<String, Object> _hints = new HashMap<String, Object>();
  private T _value;
  /**
   * Set only for the duration of updateSelection.
   */
  private AtomicBoolean _ignore_selection_updates = new AtomicBoolean(false);

  public static <T> EditorFactory<T> createFactory(final String empty_string, final IChoiceProvider<T> provider)
  {
    return new EditorFactory<T>() {
      public Editor<T> createControl(final Composite parent, final ChangeListener<Modification<T>> listener)
      {
        return new ChoiceTable<T>(empty_string, parent, listener, provider);
      }
    };
  }

  /**
   * The fixed list is returned on every query, whatever the value and hints are.
   */
  public static <T> EditorFactory<T> createFactory(final String empty_string, final List<? extends Choosable<T>> list)
  {
    return new EditorFactory<T>() {
      public Editor<T> createControl(final Composite parent, final ChangeListener<Modification<T>> listener)
      {
        return new ChoiceTable<T>(empty_string, parent, listener, new IChoiceProvider<T>() {
          public List<? extends Choosable<T>> getChoosables(final T value, final Map<String, Object> hints)
          {
            return list;
          }
        });
      }
    };
  }
}
