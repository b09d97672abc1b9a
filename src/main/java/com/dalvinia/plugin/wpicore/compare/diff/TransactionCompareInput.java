/*
 * Builds an Eclipse compare editor input for two HTTP transaction sources, turning each side into
 * a message element through the factory and then into a diff tree. prepareInput picks one of three
 * paths: an ordered field-list diff for field maps, a recursive diff for facade trees, or the
 * standard Differencer, which runs three-way when an ancestor is given. Two checkbox actions are
 * shared by every viewer this input creates. Tree viewers register in _diff_viewers and are
 * refreshed by the "show changed" toggle. Encoded text viewers register in _url_text_viewers and
 * are refreshed by the encoding toggle. Each viewer removes itself from its collection when
 * disposed.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.compare.diff.FieldMapElement.FieldElement;
import com.dalvinia.plugin.wpicore.compare.document.FieldElementDocumentAdapter;
import com.dalvinia.plugin.wpicore.compare.view.ShowChangedFilter;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.DiffTreeViewer;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class TransactionCompareInput
	extends CompareEditorInput
{
    public TransactionCompareInput
        (CompareConfiguration cc, TextualCompareInputFactory factory, HttpTransaction ancestor,
        iTransactionSelection left, HttpTransaction right
        )
    {
        super (cc);
        _factory = factory;
        _left = left;
        _right = right;
        _ancestor = ancestor;

        final WPImageCache images = WPImageCache.getInstance();

        // The action holds no filter logic of its own; run only refreshes every live tree viewer,
        // so that ShowChangedFilter reads the new checked state.
        _showchanged = new Action(TextFactory.getText("Show_Only_Changed_Fields"), IAction.AS_CHECK_BOX){
            @Override
            @SuppressWarnings({ "unchecked" })
            public void run(){
                for (Viewer viewer : _diff_viewers){
                    viewer.refresh();
                }
            }
        };
        // Checked by default, so trees open with unchanged elements already hidden.
        _showchanged.setChecked(true);
        _showchanged.setImageDescriptor(images.getImageDescriptor("changed.gif"));

        _show_with_encoding = new Action(TextFactory.getText("Show_with_Encoding"), IAction.AS_CHECK_BOX){
        	@Override
        	public void run(){
        		for (EncodedTextViewer viewer : _url_text_viewers){
        			viewer.refresh();
        		}
        	}
        };
        _show_with_encoding.setImageDescriptor(images.getImageDescriptor("show_raw.gif"));
        _show_with_encoding.setChecked(false);
    }
    @Override
    public boolean canRunAsJob() 
    {
        // Returning true lets the compare framework run prepareInput in a background job with a
        // progress monitor.
        return true;
    }
    @Override
    public Viewer createDiffViewer(Composite parent){

        DiffTreeViewer viewer = new DiffTreeViewer(parent,getCompareConfiguration()){
            /*
             * @see DiffTreeViewer#createToolItems(ToolBarManager)
             * Adds the action to hide equal elements to the tool bar menu.
             */
            @Override
            protected void createToolItems(ToolBarManager toolbarManager){
                super.createToolItems(toolbarManager);
                toolbarManager.add(_showchanged);
            }
            /*
             * @see Viewer#handleDispose(DisposeEvent)
             * Ensures that collection no longer keeps a reference to this 
             * viewer once it's disposed.
             */
            @Override
            protected void handleDispose(DisposeEvent event){
                _diff_viewers.remove(this);
                super.handleDispose(event);
            }
        };
        // The filter keeps a reference to the action, not a copy of its state, so a later refresh
        // applies whatever the checkbox currently says.
        viewer.setFilters(new ViewerFilter[]{new ShowChangedFilter(_showchanged)});
        // This registration is what lets _showchanged.run reach this viewer; handleDispose above
        // undoes it.
        _diff_viewers.add(viewer);
        return viewer;
    }

	// A null element, such as an absent ancestor, fails both instanceof tests and yields false.
	private static boolean usesEncoding(ITypedElement input){
        if (input instanceof FieldElement)
            return ((FieldElement)input).requiresURLEncoding();
        if (input instanceof FieldFacadeElement)
        	return ((FieldFacadeElement)input).hasEncoding();
        return false;
	}

	@Override
    public Viewer findContentViewer(Viewer viewer, ICompareInput input, Composite parent){
    	Viewer contentViewer = viewer;
    	// If any one side needs encoding, the encoded viewer handles the whole comparison.
    	if (usesEncoding(input.getLeft()) || usesEncoding(input.getRight()) || usesEncoding(input.getAncestor())){
    		// An existing EncodedTextViewer is reused. Otherwise a new one is created, and its
    		// constructor adds it to _url_text_viewers.
    		if (contentViewer instanceof EncodedTextViewer){
    			/*nothing special to do*/
    		}else
    			contentViewer =
    				new EncodedTextViewer(parent, getCompareConfiguration());
            // Input must be set here because this branch bypasses super.findContentViewer.
            contentViewer.setInput(input);
    	} else {
    		contentViewer = super.findContentViewer(contentViewer, input, parent);
        }
    	return contentViewer;
    }	
    
    // An inner class rather than a static one, so it can reach the enclosing input's
    // _url_text_viewers and _show_with_encoding.
    class EncodedTextViewer extends TextMergeViewer {
    	EncodedTextViewer(Composite parent, CompareConfiguration configuration) {
    		super(parent, configuration);
    		_url_text_viewers.add(this);
        }
    	@Override
    	protected void createToolItems(ToolBarManager tbm) {
    	    // Added before the inherited items, so the encoding toggle appears first on the
    	    // toolbar.
    	    tbm.add(_show_with_encoding);
        	super.createToolItems(tbm);
    	}
    	@Override 
    	protected void handleDispose(DisposeEvent evt) {
    		_url_text_viewers.remove(this);
    		super.handleDispose(evt);
    	}
    }
    
    @Override
    protected Object prepareInput(IProgressMonitor monitor)
                throws InvocationTargetException,InterruptedException {
        try {
            final IMessageElement left = _factory.createInputElement(_left, this);
            final IMessageElement right = _factory.createInputElement(_right, this);
            // Both custom paths ignore _ancestor entirely. The ancestor element is only built for
            // the Differencer fallback below.
            if (left instanceof FieldMapElement
            		&& right instanceof FieldMapElement)
    			return doDiff((FieldMapElement)left, (FieldMapElement)right);
            if (left instanceof FieldFacadeElement
            		&& right instanceof FieldFacadeElement)
    			return doDiff((FieldFacadeElement)left, (FieldFacadeElement)right);
            IMessageElement ancestor = null;
            if (_ancestor != null)
                ancestor = _factory.createInputElement(_ancestor, this);
            // The three-way flag is true only when an ancestor element was actually created.
            return new Differencer().findDifferences
                (ancestor != null, monitor, null, ancestor, left, right);
        } finally {
            // Placed in finally so the monitor is closed even when the factory or diff throws.
            monitor.done();
        }
    }

    @Deprecated
    private static IDiffContainer doDiff(FieldMapElement a, FieldMapElement b) {
    	// The root's kind comes from comparing the whole maps. Children are then matched in order
    	// by equals via indexOf. B elements skipped before a match become DELETION nodes, and
    	// unmatched A elements become ADDITION nodes. Example: a=[x,y,z], b=[y,w,x]. The element x
    	// matches index 2, so y and w are emitted as deletions and x is paired with x. The list
    	// bunprocessed is now empty, so y and z both become additions. As a result, y shows as
    	// deleted and added.
    	final DiffNode root_node = new DiffNode(a.hasEqualContent(b)?Differencer.NO_CHANGE:Differencer.CHANGE, null, a,  b);
    	final List<FieldElement> alist = a.getFieldElementList();
    	final List<FieldElement> blist = b.getFieldElementList();
    	List<FieldElement> bunprocessed = blist;
    	int boffset = 0;
    	for (FieldElement aele : alist) {
    		final int bmatch = bunprocessed.indexOf(aele);
    		if (bmatch < 0) {
    			new DiffNode(root_node, Differencer.ADDITION, null, aele, null);
    		} else {
    			final ListIterator<FieldElement> beles = bunprocessed.listIterator();
    			while (beles.nextIndex() < bmatch)
    				new DiffNode(root_node, Differencer.DELETION, null, null, beles.next());
    			final FieldElement bele = beles.next();
    			new DiffNode(root_node, aele.hasEqualContent(bele)?Differencer.NO_CHANGE:Differencer.CHANGE, null, aele, bele);
    			// bmatch is relative to the current sublist, so adding bmatch+1 turns it into an
    			// absolute offset in blist. Example: blist=[p,q,r,s]. A match at 1 gives offset 2
    			// and sublist [r,s]. A match at 0 then gives offset 3 and sublist [s].
    			boffset += bmatch + 1;
    			bunprocessed = blist.subList(boffset, blist.size());
    		}
    	}
    	// B elements left after the last match are reported as deletions.
    	for (FieldElement bele : bunprocessed)
    		new DiffNode(root_node, Differencer.DELETION, null, null, bele);
        return root_node;
    }	

    private static IDiffContainer doDiff(FieldFacadeElement a, FieldFacadeElement b) {
    	// Equal facades produce null instead of a diff tree.
    	if (a.hasEqualContent(b))
    		return null;
    	return doDiff(null, a, b);
    }

    // Works like the field-map diff, but each matched pair recurses instead of becoming a leaf. At
    // the top call, container is null; if either side has children, a CHANGE wrapper node is
    // created and returned, with the pair's node as its child. Recursive calls always pass
    // root_node as the container, so a wrapper is only ever made at the top.
    private static IDiffContainer doDiff(IDiffContainer container, FieldFacadeElement a, FieldFacadeElement b) {
    	IDiffContainer result = null;
    	final List<FieldFacadeElement> alist = a.getChildList();
    	final List<FieldFacadeElement> blist = b.getChildList();
    	List<FieldFacadeElement> bunprocessed = blist;
    	if (container == null
    			&& (alist.isEmpty() == false || blist.isEmpty() == false)) {
    		container = new DiffNode(container, Differencer.CHANGE);
    		result = container;
    	}
    	// Every call creates exactly one node for the pair (a, b). Matched children get their
    	// nodes through the recursion at the doDiff call below.
    	final DiffNode root_node = new DiffNode(container, a.hasEqualContent(b)?Differencer.NO_CHANGE:Differencer.CHANGE, null, a,  b);
    	if (result == null)
    		result = root_node;
    	int boffset = 0;
    	for (FieldFacadeElement aele : alist) {
    		final int bmatch = bunprocessed.indexOf(aele);
    		if (bmatch < 0) {
    			new DiffNode(root_node, Differencer.ADDITION, null, aele, null);
    		} else {
    			final ListIterator<FieldFacadeElement> beles = bunprocessed.listIterator();
    			while (beles.nextIndex() < bmatch)
    				new DiffNode(root_node, Differencer.DELETION, null, null, beles.next());
    			final FieldFacadeElement bele = beles.next();
    			doDiff(root_node, aele, bele);
    			boffset += bmatch + 1;
    			bunprocessed = blist.subList(boffset, blist.size());
    		}
    	}
    	for (FieldFacadeElement bele : bunprocessed)
    		new DiffNode(root_node, Differencer.DELETION, null, null, bele);
        return result;
    }

    // Created lazily on first call. The single adapter is then shared by every caller for the life
    // of this input.
    ISharedDocumentAdapter getSharedDocumentAdapter(){
        if(_shared_doc_adapter == null){
            _shared_doc_adapter = new FieldElementDocumentAdapter();
        }
        return _shared_doc_adapter;
    }

    final Action _show_with_encoding;
    final Action _showchanged;
    // Holds only tree viewers that are still live; each one adds itself in createDiffViewer and
    // removes itself in handleDispose.
    final Collection<DiffTreeViewer> _diff_viewers = new LinkedList<DiffTreeViewer>();
    final Collection<EncodedTextViewer> _url_text_viewers = new LinkedList<EncodedTextViewer>();
    private final HttpTransaction _right;
    private final HttpTransaction _ancestor;
    private final iTransactionSelection _left;
    private final TextualCompareInputFactory _factory;
    // Stays null until getSharedDocumentAdapter is first called.
    FieldElementDocumentAdapter _shared_doc_adapter = null;
}
