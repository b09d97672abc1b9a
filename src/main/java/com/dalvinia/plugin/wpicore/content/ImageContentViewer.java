/*
 * Shows an image response in a scrolling area. showContent disposes the previous image and label,
 * decodes the response bytes into an SWT image on a new label sized to fit, and shows a fixed-size
 * text label when the bytes are not a known image format. A selection is viewable, and preferred,
 * only when the inherited _show_response flag is set and the transaction is classed as an image.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Displays the image returned from the server.
 *
 */
public class ImageContentViewer extends TypedContentViewer
{
	@Override
	protected Control createContent(Composite parent, IContentView view) {
		// The label's size is set by hand below, so the composite scrolls in both directions over
		// larger images.
		_body = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		return _body;
	}

	@Override
	public String getDisabledMessage() {
		return TextFactory.getText("ImageContentView.disabled");
	}

	@Override
	public boolean isPreferred(final iTransactionSelection selection) {
		return isViewable(selection);
	}

	@Override
	public boolean isViewable(iTransactionSelection selection) {
		return _show_response && WebPageGrouper.isImage(selection.getRequest(),
				selection.getResponse());
	}

	@Override
	public void showContent(iTransactionSelection selection) {
		if(!isViewable(selection)) {
			return;
		}
		// The old image and label are disposed before any content check, so a response with no
		// content leaves the view empty.
		if (_image != null) {
			_image.dispose();
			_image = null;
		}
		if (_label != null) {
			_label.dispose();
			_label = null;
		}

		ByteArrayBuffer content = selection.getResponse().getContent();
		if (content == null) {
			return;
		}

		_label = new Label(_body, SWT.NONE);
		try {
			// Only the first getDataLength bytes are decoded, since the backing array may be
			// longer than its data.
			_image = new Image(_body.getDisplay(),
					new ByteArrayInputStream(content.peekByteArray(), 0, content.getDataLength()));
			_label.setImage(_image);
			// A 800x600 image gives a 800x600 label, which the composite then scrolls.
			_label.setSize(_image.getBounds().width, _image.getBounds().height);
		} catch (SWTException e) {
			_label.setText(TextFactory.getText("ImageContentView.unrecognized"));
			_label.setSize(500, 200);
		}
		_body.setContent(_label);
	}

	@Override
	public void clearViewer() {
		AsyncUpdater.getInstance().updateLabel(_label, (Image )null);
	}

	private Image _image;
	private Label _label;
	private ScrolledComposite _body;
}
