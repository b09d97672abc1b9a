package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.compare.CompareInputFactory;
import com.dalvinia.plugin.wpicore.compare.view.TransactionCompareConfig;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.swt.graphics.Image;

/**
 * Partial base class for compares that use textual contents.
 * @see HeadersCompare
 */
abstract class TextualCompareInputFactory extends CompareInputFactory
{
    /**
     * The filename of the image to show in the view menu.
     */
    private final String _image_name;
    
    /**
     * The text shown in the view menu.
     */
    private final String _item_text;
    
    /**
     * Constructor.  All the real work is in createInputElement which is type-specific, that's why this class is abstract.
     */
    public TextualCompareInputFactory( boolean userequest, String image, String text_suffix )
    {
        super( userequest );
        _image_name = image;
        
        // The text key is the direction prefix plus the suffix. For example, a request view with
        // suffix "Headers" uses "Request_Headers".
        _item_text = TextFactory.getText( ( userequest ? "Request_" : "Response_" ) + text_suffix );
    }
    
    /**
     * Creates the compare element for the request and response of this transaction.
     * @param txn Transaction to get the messages from 
     * @return The compare element, or null if txn is null
     */
    public IMessageElement createInputElement( HttpTransaction txn, TransactionCompareInput input )
    {
        // Null transaction gives null without calling the subclass.
        if( txn == null )
            return null;
        return createInputElement( txn.getRequest(), txn.getResponse(), input );
    }
    
    /**
     * Creates the compare element for the request and response of this selection.
     * @param selection Selection to get the messages from 
     * @return The compare element, or null if selection is null
     */
    public IMessageElement createInputElement( iTransactionSelection selection, TransactionCompareInput input )
    {
        // Null selection gives null without calling the subclass.
        if( selection == null )
            return null;
        return createInputElement( selection.getRequest(), selection.getResponse(), input );
    }

    /**
     * Creates the type-specific compare element; subclasses decide which message to use given the arguments.
     * @param req Corresponding HTTP request
     * @param res Corresponding HTTP response
     * @return The compare element
     */
    public abstract IMessageElement createInputElement( HttpRequest req, HttpResponse res, TransactionCompareInput input );
    
    @Override
    public Image getImage()
    {
        return WPImageCache.getInstance().getImage( _image_name );
    }

    @Override
    public String getItemText()
    {
        return _item_text;
    }

    @Override
    public CompareConfiguration createCompareConfiguration()
    {
        return new TransactionCompareConfig();
    }
    
    private static HttpTransaction findComparableTransaction( iTransactionSelection selection, HTTPTestCase testcase )
    {
        // With no test case there is nothing to match, so the result is null.
        if( testcase == null )
            return null;
        try
        {
            // Matching is by transaction id alone. An IllegalArgumentException from the lookup is
            // treated as "no match".
            return testcase.findTransactionById( selection.getTransaction().getTransactionId() );
        }
        catch( IllegalArgumentException iae )
        {
            return null;
        }
    }

    @Override
    public boolean canCompare( iTransactionSelection source, HTTPTestCase target )
    {
        // Comparable only when the target holds a transaction with the source's id.
        return findComparableTransaction( source, target ) != null;
    }

    @Override
    public CompareEditorInput createEmbeddedEditorInput( CompareConfiguration cc, ErrorSelection selection )
    {
        // Embedded compare is not offered: this always returns null.
        return null;
    }

    @Override
    public CompareEditorInput createEditorInput( CompareConfiguration cc, HTTPTestCase ancestor, iTransactionSelection left, HTTPTestCase right )
    {
        // Ancestor and right are both looked up by the left selection's transaction id. Either may
        // be null when that test case lacks the transaction.
        return new TransactionCompareInput( cc, this, findComparableTransaction( left, ancestor ), left, findComparableTransaction( left, right ) );
    }
}
