/*
 * Content viewer that shows a message's full serialized bytes in a read-only text widget.
 * showContent, clearViewer and setHexMode only change the message or the mode and then redraw
 * through display, which tolerates a widget not yet created or already disposed. Text mode maps
 * every byte to one character; hex mode draws a dump built by toHexDump.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.nio.charset.StandardCharsets;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the whole message as sent on the wire (start line, headers and body), as text or, in hex
 * mode, as a hex dump with 16 bytes a line.
 */
public class RawContentViewer extends TypedContentViewer
{
	@Override
	protected Control createContent(Composite parent, IContentView view)
	{
		_text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		_text.setFont(JFaceResources.getTextFont());
		// Clearing the field on disposal makes later display calls do nothing.
		_text.addDisposeListener(e -> _text = null);
		// Draws whatever message and mode were set before the widget existed.
		display();
		return _text;
	}

	@Override
	public String getDisabledMessage()
	{
		return TextFactory.getText("RawContentView.disabled");
	}

	@Override
	public boolean isPreferred(iTransactionSelection selection)
	{
		// This viewer never reports itself as the preferred one for a selection.
		return false;
	}

	@Override
	public boolean isViewable(iTransactionSelection selection)
	{
		// A selection is viewable exactly when getMessage finds a message for it.
		return getMessage(selection) != null;
	}

	@Override
	public void showContent(iTransactionSelection selection)
	{
		_message = getMessage(selection);
		display();
	}

	@Override
	public void clearViewer()
	{
		_message = null;
		display();
	}

	public void setHexMode(boolean hex)
	{
		_hex = hex;
		display();
	}

	private void display()
	{
		// There is nothing to draw into before createContent or after disposal. The message and
		// mode are kept for the next call.
		if (_text == null || _text.isDisposed())
		{
			return;
		}
		if (_message == null)
		{
			_text.setText("");
			return;
		}
		byte[] bytes = _message.toBytes();
		// ISO-8859-1 maps each byte 0–255 to the character with that code, so no byte is lost or
		// replaced, whatever the body's real encoding.
		_text.setText(_hex ? toHexDump(bytes) : new String(bytes, StandardCharsets.ISO_8859_1));
	}

	/** Offset, 16 bytes in hex and the same bytes as printable characters, a line each. */
	static String toHexDump(byte[] bytes)
	{
		// This is only the initial capacity; a full line takes 76 characters for 16 bytes, and the
		// builder grows as needed.
		StringBuilder sb = new StringBuilder(bytes.length * 4 + 16);
		// An empty array gives an empty string, with no offset line at all.
		for (int line = 0; line < bytes.length; line += 16)
		{
			// The offset is eight hex digits, so the third line starts with 00000020.
			sb.append(String.format("%08x  ", line));
			for (int i = line; i < line + 16; i++)
			{
				// Missing bytes on the last line are padded with three spaces each, so the
				// character column stays aligned. Five bytes leave 11 slots, which is 33 spaces.
				sb.append(i < bytes.length ? String.format("%02x ", bytes[i] & 0xff) : "   ");
			}
			sb.append(' ');
			for (int i = line; i < Math.min(line + 16, bytes.length); i++)
			{
				char c = (char)(bytes[i] & 0xff);
				// Masking gives a value from 0 to 255. Only printable ASCII 0x20–0x7e is shown as
				// itself: 0x41 prints A, while 0x0a prints a dot.
				sb.append(c >= 0x20 && c < 0x7f ? c : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private Text _text;
	private BaseMessage _message;
	private boolean _hex;
}
