/*
 * Collects the comparison factories for the transaction compare menus and builds the small
 * embedded comparison shown for an error. getSelectableFactories returns the shared built-in
 * factories followed by fresh instances of every compareFactory element contributed to the
 * transactionCompareViewer extension point. createEmbeddedComparison tries only the contributed
 * factories, filtered by content type, and returns the first one that yields an input, wrapped
 * together with its factory. The embedded configuration carries zoom and hide-structure
 * properties, which removeEmbeddedRestrictions later clears.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.compare.diff.ContentCompare;
import com.dalvinia.plugin.wpicore.compare.diff.HeadersCompare;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Utility class that creates and returns information about available transaction
 * comparison types.  Any plugin may extend the transactionCompareViewer 
 * extension point to provide additional comparison viewers.  The user will be
 * presented with that option as well as the default ones provided in the 
 * wpicore plugin.
 * 
 * Each analysis type comparison type factory must provide:
 *   1.  CompareInputFactory - this is the factory object that creates the 
 *       necessary CompareViewerInput implementation needed to compare the given
 *       transactions.
 *   2.  Image - this is the small image that identifies the type of comparison
 *       and is used for the context sensitive menu that allows the user to
 *       choose the comparison type
 *   3.  Display name - this is the name that is displayed in the menu that
 *       allows the user to choose the transaction comparison type.
 */
public class TransactionCompareRegistry {
	/////////////////////////////////////////////////////////////////////////////////////
	// Get Configuration Data
	/////////////////////////////////////////////////////////////////////////////////////
	
	private static IConfigurationElement[] getCustomCompareViewers() {
		// Queried anew on every call, so contributions are read each time a menu or an embedded
		// comparison is built.
		return Platform.getExtensionRegistry().getExtensionPoint("com.dalvinia.wpicore", "transactionCompareViewer").getConfigurationElements();
	}
	
	private static String getBaseContentType(iTransactionSelection selection) {
		HttpResponse response = selection.getResponse();
		// Null when there is no response or no Content-Type header, which later makes any factory
		// declaring a contentType attribute ineligible.
		if (response == null)
			return null;
		
		HeaderValueAttributesMap attribmap = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (attribmap == null)
			return null;
		
		return attribmap.getBaseValue();
    }
	
	public static void removeEmbeddedRestrictions(CompareEditorInput input) {
		CompareConfiguration config = input.getCompareConfiguration();
		// Nulls both keys in the configuration the input already holds, so it no longer carries
		// the embedded zoom and structure hiding.
		config.setProperty(CompareInputFactory.PROPERTY_ZOOM, null);
		config.setProperty(CompareInputFactory.PROPERTY_HIDE_STRUCTURE, null);
	}
	
	/**
	 * Keeps the factory alongside the input it produced so callers can reach both; only this
	 * package can construct one.
	 */
	public static class CompareInputWrapper {
		CompareInputWrapper(CompareInputFactory factory, CompareEditorInput input) {
			_factory = factory;
			_input = input;
		}
		
		public CompareEditorInput getEditorInput() { return _input; }
		public CompareInputFactory getFactory() { return _factory; }
		
		private final CompareInputFactory _factory;
		private final CompareEditorInput _input;
	}
	
	public static CompareInputWrapper createEmbeddedComparison(ErrorSelection error) {
		// A system setting can turn embedded comparison off entirely.
		if (!SystemProperties.getInstance().willAllowEmbeddedBrowserCompare())
			return null;
		
		String error_content_type = getBaseContentType(error);

		for (IConfigurationElement option : getCustomCompareViewers()) {
			String name = option.getName();
			if (!"compareFactory".equals(name)) {
				Debug.log.out("TransactionCompareRegistry.createEmbeddedComparison() - unexpected configuration element \"" +
									name + "\" in transactionCompareViewer extension point");
				continue;
			}
			
			// A missing contentType attribute matches any error, while a declared one must equal
			// the error's base type exactly. For example, a factory declaring text/html is skipped
			// for a response whose base type is image/png.
			String contentType = option.getAttribute("contentType");
			
			// if we have a content type and they don't match exactly then
			// skip this since we only have an exact type comparison viewer
			// for embedded comparison and we don't want to have the IDE
			// sniff for that option.  sniffing is valid only if its general
			// content-type comparison
			if ((contentType != null) && !contentType.equals(error_content_type))
				continue;
			
			// Failures only move on to the next element: runtime errors are logged, and a
			// CoreException from instantiating the class is also written to the plugin log.
			try {
				// create the registered compare input factory
				CompareInputFactory factory = (CompareInputFactory)option.createExecutableExtension("class");
				// A new factory instance is created for each element on every call, and it must
				// accept both the error on its own and the error paired with its root testcase.
				if (!factory.canCompare(error) || !factory.canCompare(error, error.getRootTestcase()))
					continue;
				
				// configure the embedded compare viewer
				CompareConfiguration config = factory.createCompareConfiguration();
				config.setRightEditable(false);
				config.setRightLabel(TextFactory.getText("Recorded"));
				config.setLeftEditable(false);
				config.setLeftLabel(getErrorLabel(error));
				
				// Sets half-size content and hides the structure pane for the embedded view;
				// removeEmbeddedRestrictions undoes both settings.
				config.setProperty(CompareInputFactory.PROPERTY_ZOOM, 0.5f);
				config.setProperty(CompareInputFactory.PROPERTY_HIDE_STRUCTURE, Boolean.TRUE);
				
				CompareEditorInput input = factory.createEmbeddedEditorInput(config, error);
				// A factory that returns null lets the next contributed factory try, so element
				// order decides which one wins.
				if (input == null)
					continue;
				
				return new CompareInputWrapper(factory, input);
			}
			catch (RuntimeException re) {
				Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - error creating compare input", re);
			}
			catch (CoreException ce) {
				Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - unable to initialize factory", ce);
				WpiCore.getDefault().getLog().log(ce.getStatus());
			}
		}
		
		// Null when embedding is disabled or no contributed factory produced an input.
		return null;
	}
	
	private static String getErrorLabel(ErrorSelection selection) {
		// Label precedence is a playback error's description, then a replay error's title, and
		// otherwise the selected testcase's name.
		if (selection instanceof PlaybackErrorSelection)
			return ((PlaybackErrorSelection)selection)._error.getDescription();
	
		if (selection instanceof ReplayErrorSelection)
			return ((ReplayErrorSelection)selection).getTitle();
				
		return selection.getRootOrReplayTestcase().getName();
	}
		
	/////////////////////////////////////////////////////////////////////////////////////
	// Get CompareInputFactory Factory Objects
	/////////////////////////////////////////////////////////////////////////////////////
	
	public static List<CompareInputFactory> getSelectableFactories() {
		IConfigurationElement[] options = getCustomCompareViewers();

		// Presized for every default and contributed factory, even though elements with other
		// names are skipped later.
		List<CompareInputFactory> results = new ArrayList<CompareInputFactory>(DEFAULT_FACTORIES.length + options.length);
		
		// add all the default viewers
		Collections.addAll(results, DEFAULT_FACTORIES);
		
		// now add any registered viewers
		for (IConfigurationElement option : options) {
			String name = option.getName();
			if (!"compareFactory".equals(name)) {
				Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - unexpected configuration element \"" +
									name + "\" in transactionCompareViewer extension point");
				continue;
			}
			
			// create an instance of the registered compare input factory
			try {
				// Only CoreException is caught here, so other exceptions from creating or casting
				// the extension reach the caller, unlike in createEmbeddedComparison.
				CompareInputFactory factory = (CompareInputFactory)option.createExecutableExtension("class");
				results.add(factory);
			}
			catch (CoreException ce) {
				Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - unable to initialize factory", ce);
				WpiCore.getDefault().getLog().log(ce.getStatus());
			}
		}
		
		return results;
	}
	
	/**
	 * The built-in comparison types, offered ahead of any registered through
	 * the transactionCompareViewer extension point.
	 */
	static final CompareInputFactory[] DEFAULT_FACTORIES = new CompareInputFactory[] {
		new HeadersCompare(true), new ContentCompare(true),
		new HeadersCompare(false), new ContentCompare(false)
	};
	
	/////////////////////////////////////////////////////////////////////////////////////
	// Default Comparison Type
	/////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * The default comparison type is simply the last comparison type registered
	 * in the default set of registered compare operations.
	 */
	static final CompareInputFactory DEFAULT_COMPARE_TYPE = ArrayUtils.last(DEFAULT_FACTORIES);
}
