/*
 * A wizard page base that shows a block of wrapping explanatory text. With a toolkit creator it
 * uses a FormText inside a Form; when the creator is null it uses a plain wrapping Label. Text,
 * heading and height can be set before or after the controls exist: each setter stores the value
 * and pushes it to the control only if one is there. configureText fills the title, message,
 * description, wrap text and height from TextFactory keys built from one prefix. createControl
 * wraps the primary control in an outer one-column composite and gives that to the wizard.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class PlainTextWizardPage extends WpiWizardPage {
	protected Control _text;
	protected final FormToolkitCreator _toolkit_creator;

	public PlainTextWizardPage(final String name, final FormToolkitCreator ftc) {
		super(name);
		_toolkit_creator = ftc;
	}

	public void setWizardText(final String text) {
		_wizard_text = text;
		// Before creation _text is null and neither branch runs; the stored text is applied when a
		// control is built.
		if (_text instanceof FormText) {
			((FormText)_text).setText(text, _parse_wizard_tags, _expand_urls);
		} else if (_text instanceof Label) {
			((Label)_text).setText(text);
		}
	}

	public void suggestTextHeight(final int height) {
		_suggested_height = height;
		if (_text != null) {
			final Object data = _text.getLayoutData();
			// The hint applies only when the text has TableWrapData, as set by createTextWrapData;
			// otherwise only the stored value changes.
			if (data instanceof TableWrapData) {
				((TableWrapData)data).heightHint = height;
				_text.getParent().layout();
			}
		}
	}

	public boolean getExpandWizardTextURLs() {
		return _expand_urls;
	}

	public void setExpandWizardTextURLs(final boolean expand) {
		// Only a FormText can expand URLs or parse tags, and one is created only with a toolkit,
		// so a plain page rejects enabling these.
		if (expand && _toolkit_creator == null) {
			throw new IllegalStateException("URL Expansion only enabled for toolkit controls");
		}
		_expand_urls = expand;
	}

	public boolean getParseWizardTextTags() {
		return _parse_wizard_tags;
	}

	public void setParseWizardTextTags(final boolean parse) {
		if (parse && _toolkit_creator == null) {
			throw new IllegalStateException("Tag Parsing only enabled for toolkit controls");
		}
		_parse_wizard_tags = parse;
	}

	public final void configureText(final String prefix) {
		configureText(prefix, null, null, null, null);
	}

	public void configureText(final String prefix, final Object[] title_params, final Object[] description_params,
			final Object[] message_params, final Object[] wiz_text_params) {
		setTitle(TextFactory.getText(prefix + ".title", title_params));
		restoreMessage(prefix, message_params);
		setDescription(TextFactory.getText(prefix + ".description", description_params));
		setWizardText(TextFactory.getText(prefix + ".wiz_text", wiz_text_params));

		// The height key must hold an integer such as "120"; a missing or non-numeric value is
		// logged and the current height is kept.
		final String height = TextFactory.getText(prefix + ".wiz_text_height");
		try {
			suggestTextHeight(Integer.parseInt(height));
		} catch (final NumberFormatException nfe) {
			Debug.log.out("Height suggestion for page " + getName() + " invalid: " + height);
		}
	}

	public void configureText(final String prefix,
			final Object[] title_params,
			final Object[] description_params,
			final Object[] message_params,
			final Object[] form_heading_params,
			final Object[] wiz_text_params) {
		configureText(prefix, title_params, description_params, message_params, wiz_text_params);
		setFormHeading(TextFactory.getText(prefix + ".form_heading", form_heading_params));
	}

	public void restoreMessage(final String prefix, final Object[] message_params) {
		final String message_key = prefix + ".message";
		final String msg;
		// A missing message key clears the message instead of showing a raw key.
		if (TextFactory.isTextExists(message_key)) {
			msg = TextFactory.getText(message_key, message_params);
		} else {
			msg = null;
		}
		setMessage(msg);
	}

	protected TableWrapData createTextWrapData(final Control c, final int height) {
		final TableWrapData hint = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL);
		hint.heightHint = height;
		hint.maxWidth = DEFAULT_DIALOG_TEXT_BLOCK_WIDTH_CONSTRAINT;  // Max width for text, otherwise it goes MILES wide
		c.setLayoutData(hint);
		return hint;
	}

	protected Form createToolkitControl(final Composite parent) {
		final FormToolkit toolkit = _toolkit_creator.getToolkit();

		toolkit.setBackground(parent.getBackground());  // Match the real background
		final Form form = toolkit.createForm(parent);

		if (_form_heading != null) {
			form.setText(_form_heading);
		}

		// Gotta do the table layout thingy
		final Composite body = form.getBody();
		final TableWrapLayout layout = new TableWrapLayout();
		body.setLayout(layout);

		final FormText ft = toolkit.createFormText(body, false);
		// The tag and URL flags are read here and in setWizardText, so changing them later affects
		// only the next text that is set.
		ft.setText(_wizard_text, _parse_wizard_tags, _expand_urls);  // So we can define links
		_text = ft;  // Here we can set and get the same thing from toolkit or not
		createTextWrapData(_text, _suggested_height);

		return form;
	}

	public void setFormHeading(final String heading) {
		_form_heading = heading;
		// The FormText sits in the form body, whose parent is the Form, so two getParent steps
		// reach it; for a plain Label the result is not a Form and nothing changes.
		final Control ctrl = _text == null ? null : _text.getParent().getParent();
		if (ctrl instanceof Form) {
			((Form)ctrl).setText(heading);
		}
	}

	protected Control createPlainControl(final Composite parent) {
		final Label l = new Label(parent, SWT.WRAP | SWT.LEFT);
		l.setText(_wizard_text == null ? "" : _wizard_text);
		_text = l;
		return _text;
	}

	public Control createPrimaryControl(final Composite parent) {
		// A toolkit creator selects the forms path; without one the page falls back to a plain
		// label.
		if (_toolkit_creator != null) {
			return createToolkitControl(parent);
		}
		return createPlainControl(parent);
	}

	@Override
	public void createControl(Composite parent) {
		// Outer divider makes margins on outside work (bg fills out to that area)
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout(1, false));

		final Control ctrl = createPrimaryControl(parent);
		ctrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		setControl(parent);
	}

	@Override
	public void dispose() {
		// Clearing _text makes later setters only store values instead of touching disposed
		// widgets.
		_text = null;
		super.dispose();
	}

	protected int _suggested_height = 200;
	private String _wizard_text;
	private String _form_heading = null;
	private boolean _expand_urls = false;
	private boolean _parse_wizard_tags = false;
	public static final int DEFAULT_DIALOG_TEXT_BLOCK_WIDTH_CONSTRAINT = 450;
}
