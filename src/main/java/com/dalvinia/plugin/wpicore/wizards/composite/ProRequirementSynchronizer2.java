/*
 * Keeps a map of tri-state flags (true, false or unset) per Key and works out from them whether
 * the current wizard selection needs the pro edition. Changing a flag, adding a listener or
 * monitor, or a selection or edit event on a connected widget schedules one evaluation on the
 * workbench display thread. Each evaluation first runs every monitor so it can copy widget state
 * into flags, then computes the result and pushes it to every listener, such as the lite/pro
 * indicator label. Widgets are wired in through connectToButton, createProFlaggedButton and
 * connectToIdentityEditor.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.identity.IdentityEditor;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

@Deprecated
public class ProRequirementSynchronizer2 
{
	private final ITestcase _testcase;
	private final ArrayList<ProRequirementListener> _listeners;
	private final ArrayList<ProRequirementMonitor> _monitors;
	/**
	 * Called at the start of each evaluation so the implementation can refresh flags through
	 * setFlag before the result is computed.
	 */
	public interface ProRequirementMonitor
	{
		public void testProRequirement(ProRequirementSynchronizer2 synchronizer);
	}
	private interface ProRequirementListener 
	{
		public void notifyProRequirement(boolean is_required);
	}
	
	public ProRequirementSynchronizer2(ITestcase testcase)
	{
		_testcase = testcase;
		_listeners = new ArrayList<ProRequirementListener>();
		_monitors = new ArrayList<ProRequirementMonitor>();
	}
	
	/**
	 * Each constant names a flag; isProFeature and isGatewayToProFeature decide which icon
	 * createProFlaggedButton shows and whether the button gets connected.
	 */
	@Deprecated public enum Key
	{
		REQUIRES_PRO, //if set, always, or never requires pro.
		ENTIRE_VALIDATION_WIZARD,
		VALIDATION_WIZARD, //set by WPI if the current wizard is validation.
		ENTIRE_AUTHENTICATION_WIZARD, 
		ENTIRE_WEB_FORM_AUTHENTICATION_SUBWIZARD, //the entire web form wizard.
		ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD, //the entire connection authentication wizard
		RUN_ASM, //is true or false, depending upon conditions satisfied/not satisfied
		IGNORE,
		CAN_CREATE_DATASET, //Lite: False
		CAN_REUSE_DATASET, //Lite: True, but may be made false due to associations.
		CAN_REUSE_FROM_ANOTHER_TESTCASE, //Lite: False (disables the feature entirely, not pro page)
		CAN_REUSE_DATASET_IDENTITY_PAGE, //Lite: "false" means that the page the user gets is a lite page, not pro.
		
		CAN_REUSE_FROM_ANOTHER_TESTCASE_IDENTITY_PAGE, 
		ADVANCED_OPTIONS,
		DISABLE_EVERYTHING,
		;
		
		public boolean isProFeature()
		{
			switch(this)
			{
			case REQUIRES_PRO:
			case ENTIRE_WEB_FORM_AUTHENTICATION_SUBWIZARD:
			case CAN_CREATE_DATASET:
			case CAN_REUSE_DATASET_IDENTITY_PAGE:
			case CAN_REUSE_FROM_ANOTHER_TESTCASE_IDENTITY_PAGE:
				return true;
			case ENTIRE_AUTHENTICATION_WIZARD:
			case CAN_REUSE_DATASET:
			case ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD:
			case CAN_REUSE_FROM_ANOTHER_TESTCASE:
			case VALIDATION_WIZARD:
			case ENTIRE_VALIDATION_WIZARD:
			case IGNORE:
			case RUN_ASM:
			case ADVANCED_OPTIONS:
			case DISABLE_EVERYTHING:
				// these will be examined in the non-pro scenario
				return false;
			}
			return false;
		}
		
		/**
		 * True only for the four keys that are not pro themselves but whose setting decides
		 * whether pro-only options are reached, such as CAN_REUSE_DATASET together with its
		 * identity-page key.
		 */
		public boolean isGatewayToProFeature()
		{
			if ( this.isProFeature() ) return false;
			switch(this)
			{
			case ENTIRE_AUTHENTICATION_WIZARD:
			case ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD:
			case CAN_REUSE_DATASET:
			case CAN_REUSE_FROM_ANOTHER_TESTCASE:
				return true;
			case REQUIRES_PRO:
			case VALIDATION_WIZARD:
			case ENTIRE_VALIDATION_WIZARD:
			case RUN_ASM:
			case IGNORE:
			case CAN_CREATE_DATASET:
			case CAN_REUSE_DATASET_IDENTITY_PAGE:
			case CAN_REUSE_FROM_ANOTHER_TESTCASE_IDENTITY_PAGE:
			case ENTIRE_WEB_FORM_AUTHENTICATION_SUBWIZARD:
			case ADVANCED_OPTIONS:
			case DISABLE_EVERYTHING:
				// these will be examined in the non-pro scenario
				return false;
			}
			return false;
		}
	}

	/**
	 * A key that was never set reads as null, and evaluate treats null differently per check: "!=
	 * FALSE" counts it as on, while "== TRUE" counts it as off.
	 */
	private final HashMap<Key, Boolean> _settings = new HashMap<Key, Boolean>();
	
	public void setFlag(Key key, Boolean value)
	{
		// Reference comparison of Boolean values; autoboxed arguments are the canonical TRUE/FALSE
		// instances, so an unchanged value schedules no evaluation.
		if (_settings.get(key) != value)
		{
			_settings.put(key, value);
			asyncEvaluate();
		}
	}

	public void refresh()
	{
		asyncEvaluate();
	}
	
	private boolean _dirty = false; //indicates that there is an asyncronous package waiting for display thread exec.
	
	/**
	 * Calls made while an evaluation is pending are coalesced into it. Monitors call setFlag from
	 * inside evaluate while _dirty is still true, so their updates do not queue another round.
	 */
	private void asyncEvaluate()
	{
		if (_dirty) return;
		_dirty = true;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				try
				{
					evaluate();
				}
				finally
				{
					// Cleared in finally so a throwing monitor or listener does not block every
					// later evaluation.
					_dirty = false;
				}
			}
		});
	}
	
	private void evaluate()
	{
		boolean is_required = false;
		for(ProRequirementMonitor monitor:_monitors)
		{
			monitor.testProRequirement(this);
		}
		
		evaluation:
        {
            // An explicit REQUIRES_PRO value overrides every other flag, whether it is true or
            // false.
            if (_settings.get(Key.REQUIRES_PRO) != null)
            {
            	is_required = _settings.get(Key.REQUIRES_PRO);
            	break evaluation;
            }
            // Advanced options on with DISABLE_EVERYTHING true or unset ends evaluation with the
            // result left at false.
            if (_settings.get(Key.ADVANCED_OPTIONS) == Boolean.TRUE && _settings.get(Key.DISABLE_EVERYTHING) != Boolean.FALSE)
            {
            	break evaluation;
            }
            // Example: ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD=TRUE and CAN_REUSE_DATASET=TRUE
            // with the identity-page key unset gives null != FALSE, so the result is required.
            // Setting that page key to FALSE makes it lite.
            if ( _settings.get(Key.ENTIRE_AUTHENTICATION_WIZARD) != Boolean.FALSE)
            {
            	if (_settings.get(Key.ENTIRE_WEB_FORM_AUTHENTICATION_SUBWIZARD) == Boolean.TRUE) is_required |= true; 
            	
            	if (_settings.get(Key.ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD) == Boolean.TRUE)
            	{
            		if (_settings.get(Key.CAN_CREATE_DATASET) == Boolean.TRUE) is_required |= true;
            		if
            		( 
            			_settings.get(Key.CAN_REUSE_DATASET) == Boolean.TRUE 
            	    &&	_settings.get(Key.CAN_REUSE_DATASET_IDENTITY_PAGE) != Boolean.FALSE 
            		) is_required |= true;
            		if 
            		(
            			_settings.get(Key.CAN_REUSE_FROM_ANOTHER_TESTCASE) == Boolean.TRUE
            	    &&	_settings.get(Key.CAN_REUSE_FROM_ANOTHER_TESTCASE_IDENTITY_PAGE) != Boolean.FALSE
            		) is_required |= true;
            	}
            }
            if (_settings.get(Key.ADVANCED_OPTIONS) != Boolean.FALSE )
            {
            	if (_settings.get(Key.ENTIRE_VALIDATION_WIZARD) != Boolean.FALSE)
            	{
                	if (_settings.get(Key.VALIDATION_WIZARD) == Boolean.TRUE)
                	{
                	}
            	}
            }
        }
		
		// Listeners receive the result on the display thread, so they may update SWT widgets
		// directly.
		for(ProRequirementListener listener:_listeners)
		{
			listener.notifyProRequirement(is_required);
		}
	}

	public void addListener(ProRequirementListener listener)
	{
		_listeners.add(listener);
		asyncEvaluate();
	}
	
	public void addMonitor(ProRequirementMonitor monitor)
	{
		_monitors.add(monitor);
		asyncEvaluate();
	}

	
	
	/**
	 * The label starts with the pro icon and no text until the first evaluation reaches its
	 * listener.
	 */
	public Composite createIndicatorLabel(Composite parent)
	{
		Composite lite_pro_indicator = new Composite(parent, SWT.NONE);
		lite_pro_indicator.setLayout(new GridLayout(2, false));
		
		final Label lite_pro_indicator_image = new Label(lite_pro_indicator, SWT.NONE);
		final Label lite_pro_indicator_text = new Label(lite_pro_indicator, SWT.NONE);
		lite_pro_indicator_image.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false ));
		lite_pro_indicator_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false ));
		
		lite_pro_indicator_image.setImage(WPImageCache.getInstance().getImage("ProIcon-25x16.png"));

		this.addListener(new ProRequirementListener()
		{
			public void notifyProRequirement(boolean is_required)
			{
				if ( is_required )
				{
					lite_pro_indicator_text.setText(TextFactory.getText("ProRequirementSynchronizer.selection_requires_pro"));
					lite_pro_indicator_image.setImage(WPImageCache.getInstance().getImage("ProIcon-25x16.png"));
				}
				else
				{
					lite_pro_indicator_text.setText(TextFactory.getText("ProRequirementSynchronizer.supported_under_lite"));
					lite_pro_indicator_image.setImage(WPImageCache.getInstance().getImage("LiteIcon-25x16.png"));
				}
			}
		});
		
		return lite_pro_indicator;
	}
	
	/**
	 * The monitor copies the button's current selection into the authority flag on each
	 * evaluation, and selection events only trigger a new evaluation.
	 */
	public void connectToButton (final Key authority, final Button _button )
	{
		_monitors.add(new ProRequirementMonitor(){
			public void testProRequirement(ProRequirementSynchronizer2 synchronizer)
			{
				synchronizer.setFlag(authority, _button.getSelection());
			}
		});
		Listener listener = new Listener()
		{
			public void handleEvent(Event event)
			{
				asyncEvaluate();
			}	
		};
		_button.addListener(SWT.Selection, listener);
		asyncEvaluate();
		
	}

	public static class ProButton
	{
		public Button _button;
		public Composite _composite;
		public Label _label;
	}
	
	/**
	 * A null key, or a key that is neither pro nor a gateway, gives a plain button with no icon
	 * and no effect on the result.
	 */
	public ProButton createProFlaggedButton(Composite parent, int swt_flags, Key key)
	{
		ProButton result = new ProButton();
		
		result._composite = new Composite(parent, SWT.NONE);
		result._button = new Button(result._composite, swt_flags);
		result._label = new Label(result._composite, SWT.NONE);
		
		result._composite.setLayout(new GridLayout(2, false));
		result._button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false ));
		result._label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false ));
		
		if (key != null)
		{
			if (key.isProFeature())
			{
				result._label.setImage(WPImageCache.getInstance().getImage("ProIcon-25x16.png"));
			}
			else if (key.isGatewayToProFeature())
			{
				result._label.setImage(WPImageCache.getInstance().getImage("ProLiteIcon-25x16.png"));
			}
			
			if (key.isProFeature() || key.isGatewayToProFeature())
			{
				this.connectToButton(key, result._button);
			}
		}
		
		return result;
	}
	
	/**
	 * A null identity counts as needing no pro content, so the flag is set to false rather than
	 * left unset.
	 */
	public void connectToIdentityEditor(final IdentityEditor editor, final Key key)
	{
		_monitors.add(new ProRequirementMonitor(){
			public void testProRequirement(ProRequirementSynchronizer2 synchronizer)
			{
				boolean requires_pro = false;
				if (editor.getIdentity() != null) requires_pro = editor.getIdentity().hasProContent();
				synchronizer.setFlag(key, requires_pro);
			}
		});
		
		editor.addEditListener(new Listener()
		{
			public void handleEvent(Event event)
			{
				asyncEvaluate();
			}	
		});

		asyncEvaluate();
	}
}
