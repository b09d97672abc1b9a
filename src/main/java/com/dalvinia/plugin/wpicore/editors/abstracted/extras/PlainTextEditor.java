/*
 * Wraps an SWT Text as a String editor that shows a grey placeholder while its value is blank and
 * the field lacks focus. The _value_is_empty flag marks when the placeholder is showing, and while
 * it is set, edits are not reported to the listener. Gaining focus clears the placeholder, and
 * losing focus puts it back if the text is blank. setValue runs through the same placeholder
 * logic, so values set from code and typed values stay consistent.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class PlainTextEditor implements Editor<String>
{
  private Text _text;
  /**
   * True while the field shows the placeholder instead of a real value.
   */
  private boolean _value_is_empty = true;
  private final String _empty_value;

  public static PlainTextEditor singleLineEditor(
      final Composite parent,
      final String empty_description,
      final ChangeListener<Modification<String>> listener)
  {
    final Text text =
        new Text(parent, SWT.BORDER | SWT.SINGLE)
        {
          // SWT refuses subclasses of its widgets unless checkSubclass is overridden; the empty
          // override allows this anonymous subclass.
          @Override
          protected void checkSubclass()
          {
          }

          @Override
          public Point computeSize(final int whint, final int hhint, final boolean changed)
          {
            final int ROUNDOFF_PIXELS = 16;
            final int MAX_WIDTH = 500;
            final Point result = super.computeSize(whint, hhint, changed);
            result.x -= result.x % ROUNDOFF_PIXELS;
            result.x += ROUNDOFF_PIXELS * 2;
            result.x = Math.min(result.x, MAX_WIDTH);
            return result;
          }
        };

    return new PlainTextEditor(text, empty_description, listener);
  }

  public static PlainTextEditor multipleLineEditor(
      final Composite parent,
      final ChangeListener<Modification<String>> listener)
  {

    // The multi-line variant passes an empty placeholder, so a blank field simply stays blank.
    final Text text =
        new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);

    return new PlainTextEditor(text, "", listener);
  }

  public PlainTextEditor(
      final Text txt,
      final String empty_description,
      final ChangeListener<Modification<String>> listener)
  {
    _text = txt;
    _value_is_empty = true;
    _empty_value = empty_description;
    // The placeholder is written before the modify listener is attached, so this first text is
    // never reported.
    _text.setText(_empty_value);

    _text.addModifyListener(new ModifyListener() {
      public void modifyText(final ModifyEvent event)
      {
        // Placeholder text written by displayAsEmpty also fires modify events, so it is dropped
        // here rather than reported as a value.
        if (_value_is_empty)
        {
          return;
        }
        final String value = _text.getText();

        // The modification ignores its input and returns the text captured at the time of the
        // event.
        listener.changed(new Modification<String>() {
          public String modify(final String e)
          {
            return value;
          }
        });
      }
    });

    _text.addFocusListener(new FocusListener() {
      public void focusLost(final FocusEvent event)
      {
        displayAsEmpty(isEmpty(_text.getText()));
      }

      public void focusGained(final FocusEvent event)
      {
        displayAsEmpty(false);
      }

    });

  }

  /**
   * Switches between placeholder and real content; passing false when real content is already
   * showing does nothing.
   */
  private void displayAsEmpty(final boolean empty)
  {
    if (empty)
    {
      // The flag is set before setText so the placeholder write is filtered out by the modify
      // listener.
      _value_is_empty = true;
      _text.setForeground(ColorCache.MED_GREY_BG);
      _text.setText(_empty_value);
    }
    else if (_value_is_empty)
    {
      // The text is cleared while the flag is still true, so clearing the placeholder is not
      // reported as an empty value.
      _text.setText("");
      _text.setForeground(ColorCache.BLACK);
      _value_is_empty = false;
    }
  }

  private static boolean isEmpty(final String s)
  {
    // Whitespace-only input counts as empty; for example, "  " shows the placeholder once focus
    // leaves.
    return s == null || "".equals(s.trim());
  }

  public void setValue(final String t)
  {
    // When the field lacks focus and the value is blank, the placeholder is shown; when it has
    // focus, any placeholder is cleared instead.
    displayAsEmpty(!_text.isFocusControl() && isEmpty(t));

    // A blank value writes no text, leaving whatever the field now shows.
    if (isEmpty(t))
    {
      return;
    }

    // Skipping equal text avoids a modify event that would report the same value again; a listener
    // that calls setValue on each change would otherwise loop.
    if (!t.equals(_text.getText()))
    {
      _text.setText(t);
    }
  }

  public void hint(final Map<String, Object> hints)
  {
  }

  public Control getControl()
  {
    return _text;
  }

}
