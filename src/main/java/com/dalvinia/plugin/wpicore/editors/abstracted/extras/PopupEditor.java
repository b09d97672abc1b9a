/*
 * Lets a control open a popup editor below itself and forwards the popup's first change to the
 * registered listener. popupNow creates a PopupShell whose contents come from the editor factory,
 * seeded with this editor's current value and hints. A PopupCloser sits between the popup editor
 * and the listener: it passes the change on and then closes the popup.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.GettableEditor;
import com.dalvinia.swt.PopupShell;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PopupEditor<T> extends GettableEditor<T>
{
  private Control _control;
  private EditorFactory<T> _editor_factory;

  public PopupEditor(final Control control, final EditorFactory<T> editor_factory, final ChangeListener<Modification<T>> listener)
  {
    super(null, control);
    _control = control;
    _editor_factory = editor_factory;
    // The listener is registered with the base class, which is where popupNow later reads it
    // through getListener.
    super.addListener(listener);
  }

  public void popupNow()
  {
    // The closer must exist before the popup, because createContents hands it to the factory; the
    // popup reference is filled in afterwards.
    final PopupCloser<T> closer = new PopupCloser<T>(getListener());
    final PopupShell popup = new PopupShell(_control.getShell())
    {
      @Override
      protected Control createContents(final Shell shell)
      {
        shell.setLayout(GridLayoutFactory.fillDefaults().numColumns(1).create());

        final Editor<T> editor = _editor_factory.createControl(shell, closer);
        editor.getControl().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        // Value and hints are read when the shell builds its contents, so the popup shows the
        // state at the moment it opens.
        editor.setValue(getValue());
        editor.hint(getHints());

        return editor.getControl();
      }
    };
    // The popup reference must be set before the popup opens, because changed() closes it through
    // this field.
    closer.setPopup(popup);
    popup.openBelow(_control);
  }

  static class PopupCloser<T> implements ChangeListener<Modification<T>>
  {
    private ChangeListener<Modification<T>> _listener;
    private PopupShell _popup;

    PopupCloser(final ChangeListener<Modification<T>> listener)
    {
      _listener = listener;
    }

    /**
     * Every change closes the popup, so one popup delivers at most one modification.
     */
    public void changed(final Modification<T> target)
    {
      // The listener runs first, so it has the change before the popup is closed.
      _listener.changed(target);
      _popup.close();
    }

    public void setPopup(final PopupShell popup)
    {
      _popup = popup;
    }
  }
}
