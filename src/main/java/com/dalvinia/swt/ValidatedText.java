/*
 * Wraps one SWT.SINGLE Text in a FillLayout composite and forwards text access, selection,
 * editability, focus, tooltips and most listener registration to it, so callers can treat the
 * composite as the text field. Only dispose, resize, move and paint listeners stay on the
 * composite. The preferred width can be given in average characters instead of coming from the
 * text's content.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A single-line text field in a composite. Input events (keys, focus, modify, verify) are those
 * of the inner Text, so verifiers such as CharacterVerifier restrict what can be typed, and the
 * preferred width can be given in characters.
 */
public class ValidatedText extends Composite
{
    public ValidatedText(Composite parent, int style)
    {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        // SWT.SINGLE is always added, whatever style is passed.
        _text = new Text(this, style | SWT.SINGLE);
    }

    /** The inner text control, the source of the events. */
    public Text getTextWidget()
    {
        return _text;
    }

    /** Preferred width in average characters; 0 or less uses the text's own size. */
    public void setPreferredWidth(int chars)
    {
        // The new width takes effect at the next layout; this call does not trigger one.
        _preferred_chars = chars;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        Point size = _text.computeSize(wHint, hHint, changed);
        if (wHint == SWT.DEFAULT && _preferred_chars > 0)
        {
            // A GC is needed to measure the text's current font. It is disposed at once because it
            // holds an OS resource.
            GC gc = new GC(_text);
            int char_width = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
            gc.dispose();
            // computeTrim adds the text's borders to the pure character width. For example, 10
            // chars at 7 pixels gives a 70-pixel client width plus trim.
            size.x = _text.computeTrim(0, 0, char_width * _preferred_chars, 0).width;
        }
        return size;
    }

    public String getText()
    {
        return _text.getText();
    }

    public void setText(String text)
    {
        // null is stored as an empty string, because Text.setText rejects null.
        _text.setText(text == null ? "" : text);
    }

    public void setSelection(int start, int end)
    {
        _text.setSelection(start, end);
    }

    public void selectAll()
    {
        _text.selectAll();
    }

    public void setEditable(boolean editable)
    {
        _text.setEditable(editable);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Both widgets are updated so the inner text also shows the disabled state.
        _text.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(String tip)
    {
        super.setToolTipText(tip);
        _text.setToolTipText(tip);
    }

    @Override
    public boolean setFocus()
    {
        return _text.setFocus();
    }

    @Override
    public boolean forceFocus()
    {
        return _text.forceFocus();
    }

    @Override
    public void addListener(int event_type, Listener listener)
    {
        // _text is null until the constructor creates it, so listeners added before then go to the
        // composite. After that, only lifecycle and paint events stay on the composite.
        if (_text == null || event_type == SWT.Dispose || event_type == SWT.Resize || event_type == SWT.Move || event_type == SWT.Paint)
            super.addListener(event_type, listener);
        else
            _text.addListener(event_type, listener);
    }

    @Override
    public void removeListener(int event_type, Listener listener)
    {
        // This test must match addListener's, so that removal reaches the widget that actually
        // holds the listener.
        if (_text == null || event_type == SWT.Dispose || event_type == SWT.Resize || event_type == SWT.Move || event_type == SWT.Paint)
            super.removeListener(event_type, listener);
        else
            _text.removeListener(event_type, listener);
    }

    @Override
    public void addKeyListener(KeyListener listener)
    {
        _text.addKeyListener(listener);
    }

    @Override
    public void removeKeyListener(KeyListener listener)
    {
        _text.removeKeyListener(listener);
    }

    @Override
    public void addFocusListener(FocusListener listener)
    {
        _text.addFocusListener(listener);
    }

    public void addModifyListener(ModifyListener listener)
    {
        _text.addModifyListener(listener);
    }

    public void addVerifyListener(VerifyListener listener)
    {
        _text.addVerifyListener(listener);
    }

    private final Text _text;
    private int _preferred_chars;
}
