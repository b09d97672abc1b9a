/*
 * Base for the comparison types offered in the transaction compare menus. Each factory is bound at
 * construction to either the request or the response side of a transaction, and selectMessage is
 * the single place where that choice is applied. Callers first use canCompare to decide whether a
 * source, and then each candidate testcase, qualifies. They then take a configuration from
 * createCompareConfiguration, adjust it, and pass it to createEditorInput or
 * createEmbeddedEditorInput to get what the compare editor displays.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.swt.graphics.Image;

/**
 * Class responsible for constructing the ICompareInput object needed to
 * display a compare editor between any two items of interest.
 **/
public abstract class CompareInputFactory {
	
	/**
	 * The flag is fixed for the factory's lifetime, so comparing both sides needs two instances,
	 * as the registry's default list has with its true and false pairs.
	 */
	public CompareInputFactory(boolean userequest) {
	    _use_request = userequest;
    }
		
	protected final BaseMessage selectMessage(HttpRequest request, HttpResponse response) {
		// May return null when the chosen side is absent; canCompare treats that as not
		// comparable.
		return (_use_request ? request : response);
    }
	
	protected final BaseMessage selectMessage(iTransactionSelection selection) {
		// Reads only the chosen side of the selection, so a missing opposite side does not affect
		// the result.
		return (_use_request ? selection.getRequest() : selection.getResponse());
    }
	
	/**
	 * Returns the image that should be displayed next to the name of the comparison type
	 * in the context menu which allows selection of the type.
	 */
	public abstract Image getImage();

	/**
	 * Returns the text that should be used as the label for MenuItems that invoke this
	 * comparison type.
	 */
	public abstract String getItemText();
	
	/**
	 * Creates the CompareConfiguration object used for this compare.  The caller
	 * will override and default settings that need to be changed but may assume
	 * that any non-null keys in the passed in instance will be honored by the
	 * created CompareEditorInput
	 */
	public CompareConfiguration createCompareConfiguration() {
		// Returns a fresh configuration on every call, so each compare editor can be adjusted
		// independently; subclasses may override it to preset properties such as the zoom and
		// hide-structure keys.
		return new CompareConfiguration();
	}
	
	/**
	 * Returns whether the transaction passed in can be compared using this 
	 * factory with this factory.  Although a transaction selection my be 
	 * legitimately compared to itself, it is not advisable since there may be
	 * effects that make features like undo act in bad ways.
	 * 
	 * @return whether the caller should include this transaction as a candidate
	 * @param source the transaction being compared against
	 */
	public boolean canCompare(iTransactionSelection source) {
		// A source qualifies whenever its chosen side exists. For example, a response-side factory
		// rejects a selection whose getResponse() is null, even if its request is present.
		return (selectMessage(source) != null);
	}

	/**
	 * Returns whether the target transaction passed in can be compared with the
	 * source selection using this factory.  Although a transaction selection my 
	 * be legitimately compared to itself, it is not advisable since there may 
	 * be effects that make features like undo act in bad ways.
	 * 
	 * @return whether the caller should include this transaction as a candidate
	 * @param source the primary selection being compared against
	 * @param target the candidate transaction for the right side of the comparison
	 */
	public abstract boolean canCompare(iTransactionSelection source, HTTPTestCase target);

	/**
	 * Returns the CompareEditorInput object needed to perform the specified
	 * compare.  If an ancestor is not required, this field can be null.  If
	 * it is not required and provided, it may be used or ignored.  Parameters
	 * other than ancestor will not be null.
	 * @param config this is the configuration to use for this comparison
	 * @param ancestor this is the transaction to use as the base for the comparison
	 * 		if one is not required by this comparison type and is null, a
	 * 		two-way comparison should be used.  If it is not null and can be
	 * 		used by this comparison type, it should be used.  If it cannot
	 * 		be used in this comparison type, it should be ignored and a 2-way
	 * 		comparison should be done
	 * @param left the left hand side of the compare.  not null
	 * @param right the right hand side of the compare.  not null
	 */
	public abstract CompareEditorInput createEditorInput(CompareConfiguration config, HTTPTestCase ancestor, 
																	iTransactionSelection left, HTTPTestCase right);

	/**
	 * Returns the CompareEditorInput object needed to perform the specified
	 * embedded compare.  If embedded comparisons are not supported by this
	 * factory or if an embedded comparison cannot be created for the given
	 * item, null should be returned.
	 * @param config this is the configuration to use for this comparison
	 * @param error the error to display embedded in the compare editor
	 */
	public abstract CompareEditorInput createEmbeddedEditorInput(CompareConfiguration config, ErrorSelection error);

	/**
	 * CompareConfiguration property holding the content zoom factor used
	 * when a comparison is embedded.
	 */
	public static final String PROPERTY_ZOOM = "com.dalvinia.wpicore.ContentZoom";
	
	/**
	 * This property should be used in conjunction with the zoom property to 
	 * allow clients to hide the structure display when embedding an html compare
	 */
	public static final String PROPERTY_HIDE_STRUCTURE = "com.dalvinia.wpicore.HideStructure";

    /////////////////////////////////////////////////////////////////////////
	// PRIVATE MEMBERS
	/////////////////////////////////////////////////////////////////////////

	protected final boolean _use_request;	
}
