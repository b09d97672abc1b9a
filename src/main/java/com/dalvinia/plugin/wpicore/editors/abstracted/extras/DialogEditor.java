/*
 * Opens a modal JFace dialog around an editor built by the given factory and returns the value
 * edited in it. Each Modification the editor reports is applied to the current value, and the
 * result is pushed back into the editor, so the dialog holds the latest value. Closing with OK
 * returns that value; cancelling or closing any other way returns the original. AtomicReference
 * holders let the anonymous dialog and listener write to locals that are declared final.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DialogEditor
{
  public static <E extends Serializable> E edit(final Shell shell, final EditorFactory<E> factory, final E original_value)
  {
    return edit(new SameShellProvider(shell), factory, original_value);
  }

  /**
   * Blocks until the dialog closes, because open() on a JFace Dialog is modal by default.
   */
  public static <E extends Serializable> E edit(final IShellProvider parent_shell, final EditorFactory<E> factory, final E original_value)
  {
    final AtomicReference<E> value = new AtomicReference<E>(original_value);
    final AtomicReference<Editor<E>> editor = new AtomicReference<Editor<E>>();

    final AtomicReference<Dialog> dialog = new AtomicReference<Dialog>();

    dialog.set(new Dialog(parent_shell) {
      @Override
      public Control createDialogArea(final Composite parent)
      {
        // The editor is stored before any change can arrive, because the listener reads it back
        // from the same holder.
        editor.set(factory.createControl(parent, new ChangeListener<Modification<E>>() {
          public void changed(final Modification<E> modification)
          {
            // Folds the modification into the value so far; for example, a modification that
            // returns its input unchanged leaves the value as it was.
            value.set(Modifications.modify(modification, value.get()));
            editor.get().setValue(value.get());
          }
        }));
        // Seeds the editor with the value passed in, and calls setValue only after the factory has
        // returned, so the editor exists by then.
        editor.get().setValue(original_value);
        // FILL in both directions with grab on makes the editor take up the whole dialog area as
        // it is resized.
        editor.get().getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        return editor.get().getControl();
      }
    });

    if (dialog.get().open() == Dialog.OK)
    {
      return value.get();
    }
    else
    {
      return original_value;
    }
  }
}
