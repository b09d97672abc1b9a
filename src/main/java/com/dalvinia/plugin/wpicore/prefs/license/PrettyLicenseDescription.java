/*
 * Builds a two-tab SWT view of license state: a "Features" tab that lays out headers,
 * icon-and-text line items and spacers in a one-column grid, and a "Details" tab that shows raw
 * serials and summaries as read-only text. setLicenses clears both tabs and rebuilds them from a
 * Licenses bundle. Each line item asks a PrettyLineItemDescriptor for a title, a supplementary
 * text and a Kind, and the Kind picks the icon. The static descriptors work out status from the
 * functional and load privileges, the best support status or the demo state. The constructor
 * registers the three fonts under fixed keys, and the line items look those keys up, so items are
 * only built after a constructor has run.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.abstracted.HasControl;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.privilege.DemoStatus;
import com.dalvinia.privilege.IFunctionalTestPrivileges;
import com.dalvinia.privilege.ILoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.privilege.SupportStatus;
import com.dalvinia.swt.WPImageCache;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class PrettyLicenseDescription implements HasControl {
	
	/**
	 * The bundle being displayed is not kept here; it is passed straight through setLicenses to
	 * the display methods.
	 */
	private Licenses _licenses;
	private TabFolder _folder;
	/**
	 * Parent of every line item on the Features tab; clear disposes its children before each
	 * rebuild.
	 */
	private Composite _pretty;
	private Text _ugly;
	
	private static final String FONT_MEDIUM = "pretty-license-description-medium";
	private static final String FONT_LARGE = "pretty-license-description-large";
	private static final String FONT_LARGE_BOLD = "pretty-license-description-large-bold";
	
	/**
	 * Creates the font registry entries first, then the tab folder with its two tabs; the folder
	 * is what getControl hands to the caller for layout.
	 */
	public PrettyLicenseDescription(Composite parent) {
		//dynamically construct fonts which are relative to the user's default font
		int baseline_font_height = JFaceResources.getDefaultFontDescriptor().getFontData()[0].getHeight();
		// Putting an entry under an existing key replaces it, so each new instance re-registers
		// the same three fonts.
		JFaceResources.getFontRegistry().put(FONT_MEDIUM, new FontData[] {
			new FontData(JFaceResources.getDefaultFont().getFontData()[0].getName(), baseline_font_height, SWT.NORMAL)
		});
		JFaceResources.getFontRegistry().put(FONT_LARGE, new FontData[] {
			new FontData(JFaceResources.getDefaultFont().getFontData()[0].getName(), baseline_font_height*5/4, SWT.NORMAL)
		});
		JFaceResources.getFontRegistry().put(FONT_LARGE_BOLD, new FontData[] {
			new FontData(JFaceResources.getDefaultFont().getFontData()[0].getName(), baseline_font_height*5/4, SWT.BOLD)
		});
		
		_folder = new TabFolder(parent, SWT.NONE);
		_pretty = new Composite(_folder, SWT.NONE);
		_ugly = new Text(_folder, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		TabItem pretty_item = new TabItem(_folder, SWT.NONE);
		pretty_item.setText(TextFactory.getText("Features"));
		pretty_item.setControl(_pretty);
		TabItem ugly_item = new TabItem(_folder, SWT.NONE);
		ugly_item.setText(TextFactory.getText("Details"));
		ugly_item.setControl(_ugly);
	}
	
	@Override
	public Control getControl() {
		return _folder;
	}
	
	@Override
	public void hint(Map<String, Object> hints) {}
	
	/**
	 * Disposes only the Features tab's children; _pretty itself and its tab item stay in place for
	 * the next rebuild.
	 */
	public void clear() {
		for (Control c : _pretty.getChildren()) {
			c.dispose();
		}
		_ugly.setText("");
	}
	
	/**
	 * Clearing must come first, because the display methods only append new controls and would
	 * otherwise stack a second copy under the old one.
	 */
	public void setLicenses(Licenses licenses) {
		clear();
		displayPrettyLicenseDescription(licenses);
		displayUglyLicenseDescription(licenses.getPrivileges());
	}

	private void displayPrettyLicenseDescription(Licenses licenses) {
		// The layout is set again on each rebuild; with the default of one column, every item and
		// spacer sits on its own row.
		_pretty.setLayout(GridLayoutFactory.fillDefaults().margins(5,5).spacing(0,0).create());
		new HeaderItem(TextFactory.getText("Licenses"), _pretty);
		new Spacer(_pretty);
		// Licenses backing the functional or load privileges are listed first, sorted by serial;
		// extra sets follow in HashSet iteration order, which is unspecified.
		for (PrivilegeSet license: licenses.getPrivileges()) {
			new MinorLineItem(byLicense(license), licenses, _pretty);
		}
		for (PrivilegeSet license: licenses.extra_privilege_sets) {
			new MinorLineItem(byLicense(license), licenses, _pretty);
		}
		// The demo row appears only when neither the functional nor the load privileges have a
		// backing set, because getPrivileges is then empty; extra sets do not count.
		if (licenses.getPrivileges().size() == 0) {
			new MinorLineItem(DEMO_MODE, licenses, _pretty);
		}
		new Spacer(_pretty);
		new HeaderItem(TextFactory.getText("PrettyLicenseDescription.licensed_products"), _pretty);
		new MajorLineItem(FUNCTIONAL_TESTING, licenses, _pretty);
		new MinorLineItem(FUNCTIONAL_TESTING_WITH_REAL_BROWSERS, licenses, _pretty);
		new Spacer(_pretty);
		new MajorLineItem(LOAD_TESTING, licenses, _pretty);
		new MinorLineItem(REAL_BROWSERS, licenses, _pretty);
		new MinorLineItem(VIRTUAL_BROWSERS, licenses, _pretty);
		new MinorLineItem(SERVER_MONITORING, licenses, _pretty);
		new MinorLineItem(DYNATRACE, licenses, _pretty);
		new Spacer(_pretty);
		new HeaderItem(TextFactory.getText("PrettyLicenseDescription.support_plans"), _pretty);
		new Spacer(_pretty);
		new MajorLineItem(SUPPORT, licenses, _pretty);
		new MinorLineItem(ONLINE_SUPPORT, licenses, _pretty);
		new MinorLineItem(PHONE_SUPPORT, licenses, _pretty);
		new Spacer(_pretty);

		createManageAccountLink(_pretty);

		// Packs the Features tab to the preferred size of the new rows.
		_pretty.pack();
	}
	
	/**
	 * Static so the anonymous listener can call it without holding the view; it first makes sure
	 * portal credentials exist, then opens the portal site.
	 */
	private static void goToPortal() {
		boolean have_portal_account = false;
		SystemProperties sysprops = SystemProperties.getInstance();
		if (sysprops.getPortalCredentials() == null) {

			//if we don't have one, we need one!
			int result = AccountActionDialog
					.openAccountRequiredForDemoExtensionDialog(
							PlatformUI.getWorkbench()
									.getModalDialogShellProvider().getShell());
			// Result code 0 from the account dialog is taken as meaning an account is now
			// available.
			if (result == 0) {
				have_portal_account = true;
			}
		} else {
			/*
			 * we already have credentials
			 */
			have_portal_account = true;
		}
		
		try {
			PlatformUI.getWorkbench().getBrowserSupport()
					.getExternalBrowser().openURL(new URL("https://"+SystemProperties.getInstance().getPortalWebsiteHost()));
		} catch (Exception e) {
			Debug.log.out("Couldn't launch browser - ", e);
		}
	}
	
	private void createManageAccountLink(Composite parent) {
		//add in the little manage_account link
		Link demo_extension = new Link(parent, SWT.NONE);
		// The anchor tags make the whole localized text clickable in an SWT Link.
		demo_extension.setText("<a>"+TextFactory.getText("DemoAdvisorDialog.manage_account")+"</a>");
		demo_extension.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				goToPortal();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Default selection, such as pressing Enter, takes the same path as a click.
				widgetSelected(event);
			}
		});
		demo_extension.setLayoutData(GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).create());
	}
	
	private static enum Size {
		MAJOR, MINOR;
	}
	
	private static enum Kind {
		ON, OFF, DEMO;
	}
	
	/**
	 * Any size other than MAJOR gets a minor image, and any kind other than DEMO or ON gets the
	 * off image; for example MINOR with OFF loads "minor-off.png".
	 */
	private static Image getIcon(Size type, Kind kind) {
		if (type == Size.MAJOR) {
			if (kind == Kind.DEMO) {
				return WPImageCache.getInstance().getImage("major-demo.png");
			} else if (kind == Kind.ON) {
				return WPImageCache.getInstance().getImage("major-on.png");
			} else {
				return WPImageCache.getInstance().getImage("major-off.png");
			}
		} else {
			if (kind == Kind.DEMO) {
				return WPImageCache.getInstance().getImage("minor-demo.png");
			} else if (kind == Kind.ON) {
				return WPImageCache.getInstance().getImage("minor-on.png");
			} else {
				return WPImageCache.getInstance().getImage("minor-off.png");
			}
		}
	}
	
	/**
	 * Writes every serial first, then a dashed separator, then every long summary, both in the
	 * sorted order from getPrivileges; extra privilege sets are not included.
	 */
	private void displayUglyLicenseDescription(List<PrivilegeSet> licenses) {
		StringBuilder builder = new StringBuilder();
		for (PrivilegeSet license: licenses) {
			builder.append(license.getSerial()+"\n");
		}
		builder.append("------------------------------\n");
		for (PrivilegeSet license: licenses) {
			builder.append(license.getLongSummary()+"\n");
		}
		_ugly.setText(builder.toString());
	}
	
	/**
	 * convenience class to represent "all the things about licenses"
	 */
	public static class Licenses {
		public final IFunctionalTestPrivileges functional;
		public final ILoadTestPrivileges load;
		public final Set<PrivilegeSet> extra_privilege_sets;
		public Licenses(IFunctionalTestPrivileges functional, ILoadTestPrivileges load, Collection<PrivilegeSet> extra_privilege_sets) {
			this.functional = functional;
			this.load = load;
			// Copies the caller's collection into a new HashSet, so the removals below do not
			// touch the caller's collection.
			this.extra_privilege_sets = new HashSet<PrivilegeSet>(extra_privilege_sets);
			// A null backing set matches no element and is simply not removed.
			this.extra_privilege_sets.remove(this.functional.getBackingPrivilegeSet());
			this.extra_privilege_sets.remove(this.load.getBackingPrivilegeSet());
		}
		/**
		 * The HashSet drops the duplicate when functional and load share one backing set, so one
		 * license gives one entry, not two.
		 */
		public List<PrivilegeSet> getPrivileges() {
			HashSet<PrivilegeSet> result = new HashSet<PrivilegeSet>();
			if (functional.getBackingPrivilegeSet() != null) {
				result.add(functional.getBackingPrivilegeSet());
			}
			if (load.getBackingPrivilegeSet() != null) {
				result.add(load.getBackingPrivilegeSet());
			}
			List<PrivilegeSet> sorted_result = new ArrayList<PrivilegeSet>(result);
			Collections.sort(sorted_result, new Comparator<PrivilegeSet>() {
				@Override
				public int compare(PrivilegeSet o1, PrivilegeSet o2) {
					// Case-insensitive order: serials "b2" and "A1" sort as "A1", "b2".
					return o1.getSerial().compareToIgnoreCase(o2.getSerial());
				}
			});
			return sorted_result;
		}
	}
	
	/**
	 * An empty composite whose margins add a fixed vertical gap between rows in the parent grid.
	 */
	private static class Spacer implements HasControl {
		private Composite _control;
		public Spacer(Composite parent) {
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(
				GridLayoutFactory.swtDefaults().numColumns(2).margins(4, 4).spacing(4, 4).create()
			);
			_control.setLayoutData(
				GridDataFactory.swtDefaults().create()
			);
		}
		@Override
		public Control getControl() {
			return _control;
		}
		@Override
		public void hint(Map<String, Object> hints) {}
	}
	
	/**
	 * for the major bullet points
	 */
	private static class MajorLineItem implements HasControl {
		private Composite _control;
		/**
		 * Three columns, in order: status icon, bold large title, and grey large supplementary
		 * text.
		 */
		public MajorLineItem(PrettyLineItemDescriptor desc, Licenses licenses, Composite parent) {
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(
				GridLayoutFactory.swtDefaults().numColumns(3).margins(4, 4).spacing(4, 4).create()
			);
			_control.setLayoutData(
				GridDataFactory.swtDefaults().create()
			);
			// A single factory makes a new GridData for each label; SWT does not allow two
			// controls to share one layout data object.
			GridDataFactory grid_data = GridDataFactory.swtDefaults().align(SWT.BEGINNING, GridData.CENTER);
			
			Label icon = new Label(_control, SWT.NONE);
			icon.setImage(getIcon(Size.MAJOR, desc.getFeatureStatus(licenses)));
			icon.setLayoutData(grid_data.create());
			
			Label text = new Label(_control, SWT.NONE);
			text.setText(desc.getTitleText(licenses));
			text.setLayoutData(grid_data.create());
			text.setFont(JFaceResources.getFont(FONT_LARGE_BOLD));
			
			Label extra_text = new Label(_control, SWT.NONE);
			extra_text.setText(desc.getSupplementaryText(licenses));
			extra_text.setLayoutData(grid_data.create());
			extra_text.setFont(JFaceResources.getFont(FONT_LARGE));
			extra_text.setForeground(ColorCache.GOUCH_GREY);
		}
		@Override
		public Control getControl() {
			return _control;
		}
		@Override
		public void hint(Map<String, Object> hints) {}
	}
	
	/**
	 * for the minor bullet points
	 */
	private static class MinorLineItem implements HasControl {
		private Composite _control;
		/**
		 * Same three columns as a major item, but with a 12-pixel horizontal margin that indents
		 * it and tighter spacing with no vertical margin.
		 */
		public MinorLineItem(PrettyLineItemDescriptor desc, Licenses licenses, Composite parent) {
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(
				GridLayoutFactory.swtDefaults().numColumns(3).margins(12, 0).spacing(2, 2).create()
			);
			_control.setLayoutData(
				GridDataFactory.swtDefaults().create()
			);
			GridDataFactory grid_data = GridDataFactory.swtDefaults().align(SWT.BEGINNING, GridData.CENTER);
			
			Label icon = new Label(_control, SWT.NONE);
			icon.setImage(getIcon(Size.MINOR, desc.getFeatureStatus(licenses)));
			icon.setLayoutData(grid_data.create());
			
			Label text = new Label(_control, SWT.NONE);
			// The trailing space keeps the title apart from the supplementary text when that text
			// is not empty.
			text.setText(desc.getTitleText(licenses)+" ");
			text.setLayoutData(grid_data.create());
			text.setFont(JFaceResources.getFont(FONT_MEDIUM));
			
			Label extra_text = new Label(_control, SWT.NONE);
			extra_text.setText(desc.getSupplementaryText(licenses));
			extra_text.setLayoutData(grid_data.create());
			extra_text.setFont(JFaceResources.getFont(FONT_MEDIUM));
			extra_text.setForeground(ColorCache.GOUCH_GREY);
		}
		@Override
		public Control getControl() {
			return _control;
		}
		@Override
		public void hint(Map<String, Object> hints) {}
	}
	
	private static class HeaderItem implements HasControl {
		private Label _control;
		public HeaderItem(String text, Composite parent) {
			_control = new Label(parent, SWT.NONE);
			_control.setText(text);
			_control.setForeground(ColorCache.GOUCH_GREY);
			_control.setFont(JFaceResources.getFont(FONT_LARGE));
			_control.setLayoutData(
				GridDataFactory.swtDefaults().create()
			);
		}
		@Override
		public Control getControl() {
			return _control;
		}
		@Override
		public void hint(Map<String, Object> hints) {}
	}
	
	/**
	 * turns integer-limits into "unlimited"
	 */
	private static String unlimited(long value) {
		// Integer.MAX_VALUE is 2147483647, so a limit of 2147483647 shows as the localized
		// "unlimited", while 50 shows as "50".
		if (value == Integer.MAX_VALUE || value == Long.MAX_VALUE) {
			return TextFactory.getText("unlimited");
		} else {
			return Long.toString(value);
		}
	}
	
	/**
	 * The views compute these three values from the bundle when each row is built; a descriptor
	 * holds no per-display state.
	 */
	private interface PrettyLineItemDescriptor {
		/**
		 * the big text next to the icon
		 */
		public String getTitleText(Licenses licenses);
		
		/**
		 * the small text next to the title
		 */
		public String getSupplementaryText(Licenses licenses);
		
		/**
		 * whether the feature is on, off, or available in demo mode
		 */
		public Kind getFeatureStatus(Licenses licenses);
	}
	
	/**
	 * describes a single license by its serial and any problem with it.
	 * 
	 * this is just a way to report license data to the users
	 */
	private static PrettyLineItemDescriptor byLicense(final PrivilegeSet license) {
		// Captures one license and reports on it; the bundle argument is used only to check
		// whether the license is an extra set.
		return new PrettyLineItemDescriptor() {
			@Override
			public String getTitleText(Licenses licenses) {
				return license.getSerial();
			}
			
			@Override
			public String getSupplementaryText(Licenses licenses) {
				// A reported problem takes priority over the date; the expiration text is used
				// only when the expiration date lies before the current time, and otherwise the
				// text is empty.
				if (license.hasProblem()) {
					return license.explainProblem();
				} else if (license.getExpiration() != null && license.getExpiration().before(new Date())) {
					return TextFactory.getText("PrettyLicenseDescription.expires", new Object[] {DateFormat.getDateTimeInstance().format(license.getExpiration())});
				} else {
					return "";
				}
			}
			
			@Override
			public Kind getFeatureStatus(Licenses licenses) {
				// Extra sets always show the off icon, even when they have no problem; only
				// backing licenses can show as on.
				if (licenses.extra_privilege_sets.contains(license)) {
					//don't actually show it as on
					return Kind.OFF;
				} else {
					return license.hasProblem() ? Kind.OFF : Kind.ON;
				}
			}
		};
	}
	
	/**
	 * Major row for functional testing: off without the test-suite privilege, demo when the
	 * privilege exists with no backing license, and on otherwise.
	 */
	private static PrettyLineItemDescriptor FUNCTIONAL_TESTING = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			return TextFactory.getText("PrettyLicenseDescription.functional_testing");
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			// A null expiration date gives an empty text, so the grey column stays blank.
			if (licenses.functional.getExpirationDate() != null) {
				return TextFactory.getText("PrettyLicenseDescription.expires", new Object[] {DateFormat.getDateTimeInstance().format(licenses.functional.getExpirationDate())});
			} else {
				return "";
			}
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			if (! licenses.functional.hasTestSuitePrivilege()) {
				return Kind.OFF;
			} else if (licenses.functional.getBackingPrivilegeSet() == null) {
				return Kind.DEMO;
			} else {
				return Kind.ON;
			}
		}
	};
	
	/**
	 * Minor row that repeats the functional-testing status; its expiration is already shown on the
	 * major row.
	 */
	private static PrettyLineItemDescriptor FUNCTIONAL_TESTING_WITH_REAL_BROWSERS = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			return TextFactory.getText("PrettyLicenseDescription.functional_testing.real_browsers");
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			return ""; //taken care of in base
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			return FUNCTIONAL_TESTING.getFeatureStatus(licenses);
		}
	};
	
	/**
	 * Major row for load testing: off when the user limit is zero or negative, demo when users are
	 * allowed with no backing license, and on otherwise.
	 */
	private static PrettyLineItemDescriptor LOAD_TESTING = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			return TextFactory.getText("PrettyLicenseDescription.load_testing");
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			if (licenses.load.getExpirationDate() != null) {
				return TextFactory.getText("PrettyLicenseDescription.expires", new Object[] {DateFormat.getDateTimeInstance().format(licenses.load.getExpirationDate())});
			} else {
				return "";
			}
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			if (licenses.load.getMaxUsers() <= 0) {
				return Kind.OFF;
			} else if (licenses.load.getBackingPrivilegeSet() == null) {
				return Kind.DEMO;
			} else {
				return Kind.ON;
			}
		}
	};
	
	private static PrettyLineItemDescriptor REAL_BROWSERS = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			// When the status is OFF the count passed is Integer 0, and otherwise it is the user
			// limit run through unlimited; e.g. a limit of 25 with real-browser support gives
			// "25".
			return TextFactory.getText("PrettyLicenseDescription.real_browsers", new Object[] {getFeatureStatus(licenses) != Kind.OFF ? unlimited(licenses.load.getMaxUsers()) : Integer.valueOf(0)});
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			return "";
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			// The real-browser flag is checked before the load-testing status, so missing support
			// shows off even while load testing is on or in demo.
			if (! licenses.load.hasRealBrowserSupport()) {
				return Kind.OFF;
			} else {
				return LOAD_TESTING.getFeatureStatus(licenses);
			}
		}
	};
	
	private static PrettyLineItemDescriptor VIRTUAL_BROWSERS = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			// Same count rule as the real-browser row, but the status follows load testing alone
			// with no extra flag.
			return TextFactory.getText("PrettyLicenseDescription.virtual_browsers", new Object[] {getFeatureStatus(licenses) != Kind.OFF ? unlimited(licenses.load.getMaxUsers()) : Integer.valueOf(0)});
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			return "";
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			return LOAD_TESTING.getFeatureStatus(licenses);
		}
	};
	
	private static PrettyLineItemDescriptor SERVER_MONITORING = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			return TextFactory.getText("PrettyLicenseDescription.server_monitoring");
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			return "";
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			// With no backing license the row shows demo whatever the flag says; only a backing
			// license lets the server-monitoring flag choose between on and off.
			if (licenses.load.getBackingPrivilegeSet() == null) {
				return Kind.DEMO;
			} else {
				return licenses.load.hasServerMonitoringSupport() ? Kind.ON : Kind.OFF;
			}
		}
	};
	
	/**
	 * Same rule as server monitoring: demo without a backing license, and otherwise on or off from
	 * this row's own support flag in the load privileges.
	 */
	private static PrettyLineItemDescriptor DYNATRACE = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			return TextFactory.getText("PrettyLicenseDescription.dynatrace");
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			return "";
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			if (licenses.load.getBackingPrivilegeSet() == null) {
				return Kind.DEMO;
			} else {
				return licenses.load.hasDynatraceSupport() ? Kind.ON : Kind.OFF;
			}
		}
	};
	
	private static PrettyLineItemDescriptor SUPPORT = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			// Each support method asks PrivilegeManager again for the best support status across
			// the backing licenses, so title, date and status stay consistent for a single bundle.
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			return TextFactory.getText("SupportStatus.noexpiration", new Object[] {SupportForm.getDisplayName(s.getSupportType())});
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			if (s.getExpiration() != null) {
				return TextFactory.getText("PrettyLicenseDescription.expires", new Object[] {DateFormat.getDateTimeInstance().format(s.getExpiration())});
			} else {
				return "";
			}
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			// This row never shows off: a DEMO support type gives demo, and every other type,
			// including COMMUNITY and BASIC, gives on.
			if (s.getSupportType() == SupportForm.DEMO) {
				return Kind.DEMO;
			} else {
				return Kind.ON;
			}
		}
	};
	
	private static PrettyLineItemDescriptor ONLINE_SUPPORT = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			return TextFactory.getText("SupportStatus.online");
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			return "";
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			// COMMUNITY support turns online support off; any other type follows the main support
			// row, giving demo for DEMO and on otherwise.
			return s.getSupportType() == SupportForm.COMMUNITY ? Kind.OFF : SUPPORT.getFeatureStatus(licenses);
		}
	};
	
	private static PrettyLineItemDescriptor PHONE_SUPPORT = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			return TextFactory.getText("SupportStatus.phone");
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			return "";
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			// Phone support is off for COMMUNITY and for BASIC, one tier more than online support;
			// other types follow the main support row.
			return (s.getSupportType() == SupportForm.COMMUNITY || s.getSupportType() == SupportForm.BASIC) ? Kind.OFF : SUPPORT.getFeatureStatus(licenses);
		}
	};
	
	/**
	 * Used only when no backing license exists; both methods get DemoStatus through
	 * waitForInstance, the termination date for the text and the remaining time for the status.
	 */
	private static PrettyLineItemDescriptor DEMO_MODE = new PrettyLineItemDescriptor() {
		@Override
		public String getTitleText(Licenses licenses) {
			return TextFactory.getText("Demo_License");
		}

		@Override
		public String getSupplementaryText(Licenses licenses) {
			return TextFactory.getText("PrettyLicenseDescription.expires", new Object[] {DateFormat.getDateTimeInstance().format(DemoStatus.waitForInstance().getTerminationDate())});
		}

		@Override
		public Kind getFeatureStatus(Licenses licenses) {
			// Any remaining demo time gives the demo icon; once none remains the row shows off.
			return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining() ? Kind.DEMO : Kind.OFF;
		}
	};
	
}
