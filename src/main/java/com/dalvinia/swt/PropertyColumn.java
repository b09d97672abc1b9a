package com.dalvinia.swt;

import com.webperfcenter.util.NaturalComparator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.viewers.ICellEditorCommandRedirectionHandler;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.jface.viewers.WPCellEditingSupport;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Utils;

import java.text.Collator;
import java.text.Format;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.layout.AbstractColumnLayout;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Layout;

/**
 * <p>Extension of {@link ColumnConfig} that works with an arbitrary property
 * that can be retrieved from elements, displayed, sorted (with a natural or
 * string-based comparator) and optionally edited.</p>
 * 
 * <p>Subclasses implement {@link #getProperty(Object)} to retrieve the
 * property for an element.</p>
 *
 */
public abstract class PropertyColumn<P> extends ColumnConfig
{
    /**
     * Constructor.
     * 
     * @param heading Heading string for column.
     * @param propertytype Class type used to represent the property.
     * @param propertyid Property identification constant, or null if no
     *        official identification is available.
     */
    public PropertyColumn(String heading, Class<P> propertytype, String propertyid)
    {
        // Assigned before _property_type so the heading is set even if the null check below
        // throws.
        _heading = heading;
        Assert.isNotNull(propertytype);
        _property_type = propertytype;
        // Numeric properties are right-aligned, so digits of different lengths line up.
        if (Number.class.isAssignableFrom(propertytype))
        {
            _style = SWT.RIGHT;
        }
        _property_id = propertyid;
        // Must stay after _property_type is assigned, because createSorter reads it to choose the
        // comparator.
        setSortable(true);
    }
    /**
     * If true, the column widens to fit the text of the cells it renders.
     * The column only ever widens, never shrinks.
     */
    public boolean _auto_expand_to_packed_width = false;
    /**
     * Applies the formatter to property to get the string representation or,
     * if no formatter is set, returns property.toString().  If the property 
     * is null, returns an empty string.
     *
     * @param property Property, or null if no property is available.
     * @return Formatted property.
     */
    protected String getStringValue(P property)
    {
        // Null is handled before the formatter, so the formatter is only ever given non-null
        // properties.
        if (property == null)
        {
            return "";
        }
        else if (_formatter!=null)
        {
            return _formatter.format(property);
        }
        else
        {
            return property.toString();
        }
    }
    /**
     * Returns the property identification for this column.
     */
    public String getPropertyId()
    {
        return _property_id;
    }
    /** 
     * Retrieves property associated with given element, or returns null if
     * not available.
     *
     * @throws MultipleValuePropertyException Thrown if multiple distinct 
     *    property values are present in the element.
     */
    protected abstract P getProperty(Object element)
        throws MultipleValuePropertyException;
    /** Used to convert a set of multiple property values into a single value.
     * Returns null for an empty set, the only element for a single-element
     * set, and throws a MultipleValuePropertyException if it is passed more
     * than one.
     */
    protected P selectProperty(Set<? extends P> values)
        throws MultipleValuePropertyException
    {
        // An empty set gives null, the same result as a single null value, so callers cannot tell
        // the two apart.
        switch (values.size())
        {
        case 0:
            return null;
        case 1:
            return CollectionUtils.first(values);
        default:
            throw new MultipleValuePropertyException();
        }
    }
    /** As {@link #selectProperty(java.util.Set)} but for iterables that
     * may repeat the same value; throws a MultipleValuePropertyException
     * if any value differs from the first one.
     */
    @SuppressWarnings("unchecked")
    protected P selectProperty(Iterable<? extends P> values)
        throws MultipleValuePropertyException
    {
        // Every value is compared with the first one. For [a, a, a] the result is a; an empty
        // iterable returns null.
        Iterator<? extends P> it = values.iterator();
        if (!it.hasNext())
        {
            return null;
        }
        P value = it.next(); // First value.
        while (it.hasNext()) // If there's another value...
        {
            P match = it.next(); // get it
            if (!Utils.equal(match,value))
            {
                // and if it's different from the previous value, we have
                // multiple values.
                throw new MultipleValuePropertyException();
            }
        }
        return value;
    }
    /** As {@link #selectProperty(java.lang.Iterable)} but retrieves the
     * property of each element with {@link #getProperty(Object)}.
     */
    protected P selectPropertyFromElements(
        Iterable<?> elements)
        throws MultipleValuePropertyException
    {
        Iterator<?> it = elements.iterator();
        if (!it.hasNext())
        {
            return null;
        }
        // A MultipleValuePropertyException from getProperty itself propagates. The loop stops at
        // the first mismatch, so getProperty is not called for the remaining elements.
        P value = getProperty(it.next()); // First value.
        while (it.hasNext()) // If there's another value...
        {
            P match = getProperty(it.next()); // get it
            if (!Utils.equal(match,value))
            {
                // and if it's different from the previous value, we have
                // multiple values.
                throw new MultipleValuePropertyException();
            }
        }
        return value;
    }
    /** Thrown when an element has more than one distinct property value. */
    public static class MultipleValuePropertyException
        extends Exception
    {
        private static final long serialVersionUID = 1L;
    }
    /**
     * Sets help context to use for documentation popups.
     *
     * @param id ID of help context to use when user hovers over column or
     *        null if no help supported for this column.
     */
    protected void setHelpContextId(String id)
    {
        // Null clears any help context set earlier.
        if (id==null)
        {
            _help_context = null;
        }
        else
        {
            _help_context = HelpSystem.getContext(id);
        }
    }
    protected IContext getHelpContext()
    {
        return _help_context;
    }
    //
    // Internal (protected & private) data and functions
    //
    private final Class<P> _property_type;
    /** Property identification, if available. */
    protected final String _property_id;
    /** Formatter is applied to property to format it for rendered form. This
     * must be initialized by the subclass if the default {@link #getStringValue}
     * implementation is used.
     */
    protected Format _formatter;
    /**
     * Help context for documentation popups.
     */
    private IContext _help_context;
    @Override
    protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
    {
        // A new provider is made on each call, so each one keeps its own width-updater state.
        return new PropertyCellLabelProvider();
    }
    /**
     * Pass false to make column unsortable.  Otherwise the sorter created by
     * {@link #createSorter} handles all sorting.
     */
    public void setSortable(boolean sortable)
    {
        // Each call replaces the sorter, so a sorter built earlier does not survive
        // setSortable(true).
        if (sortable)
        {
            _sorter = createSorter();
        }
        else
        {
            _sorter = null;
        }
    }
    /**
     * Creates standard sorter for this column.  Comparable non-string
     * properties are sorted naturally; others are sorted by their string
     * values using a collator.
     */
    protected ColumnConfig.Sorter createSorter()
    {
        Comparator<P> comp;
        Comparator<P> descending;
        // String is excluded from natural ordering even though it is Comparable, so strings sort
        // with the locale collator. For example, compareTo puts "Banana" before "apple" because
        // uppercase sorts first; the collator puts "apple" first.
        if ((_property_type!=String.class)&&
            Comparable.class.isAssignableFrom(_property_type))
        {
            comp = new NaturalComparator();
            descending = Collections.reverseOrder();
        }
        else
        {
            // Collator.getInstance() uses the default locale.
            Comparator<? super String> strcomp = Collator.getInstance();
            if (_property_type!=String.class)
            {
                // Other types are compared by their formatted text, so the order follows what the
                // cell displays. A null property compares as "".
                comp = new StringValueComparator(strcomp);
            }
            else
            {
                // The property type is String, so the collator can compare
                // the properties directly.
                comp = (Comparator<P>)(Object)strcomp;
            }
            // Descending reverses the same comparator, so the two directions stay exact mirrors.
            descending = Collections.reverseOrder(comp);
        }
        ViewerComparator vascending = createPropertyComparator(comp);
        ViewerComparator vdescending = createPropertyComparator(descending);
        // The arguments go in descending-then-ascending order; keep that order if this call
        // changes.
        return new Sorter(vdescending,vascending);
    }
    /**
     * Tracks the widest text seen and only ever widens the column. State is kept per label
     * provider.
     */
    protected class CellWidthUpdater
    {
        public CellWidthUpdater()
        {
        }
        public void expandColumnWidth(ViewerCell cell)
        {
            // TODO: this could also be based on image height as well as width
            String text = cell.getText();
            // Cheap filter: text no longer in characters than the longest seen is skipped before
            // any font measuring.
            if (text.length()<=_longest_cell_chars)
            {
                return;
            }
            _longest_cell_chars = text.length();
            Font cellfont = cell.getFont();
            FontData[] cellfontdata = (cellfont!=null)?cellfont.getFontData():null;
            // Font metrics are reused until the cell's font data changes. Null font data means the
            // control's default font is used.
            if ((_cached_font_metrics==null)||
                (!Arrays.equals(_cached_font_metrics_data,cellfontdata)))
            {
                // Create a GC, set its font, and read the font metrics for the
                // cell.  This will be used to figure out how wide the cell is
                // when showing an element with the given label text.
                GC gc = new GC(cell.getControl());
                try
                {
                    if (cellfont!=null)
                    {
                        gc.setFont(cellfont);
                    }
                    _cached_font_metrics = gc.getFontMetrics();
                    _cached_font_metrics_data = cellfontdata;
                }
                finally
                {
                    gc.dispose();
                }
            }
            // This is an estimate, not the exact text extent. For example, a 7-pixel average width
            // times 20 characters gives 140, plus a 16-pixel image gives 156.
            int width = _cached_font_metrics.getAverageCharWidth() * text.length();
            Rectangle image_reservation = cell.getImageBounds();
            if (image_reservation!=null)
                width+=image_reservation.width;
            if (_last_recommended_width>=width)
            {
                // This happens if our calculation starts coming up *less*, as
                // it would if the font size is reduced.  But the widest column
                // we've seen isn't suddenly less wide.
                return;
            }
            updateRecommendedWidth(width,true);
            _last_recommended_width = width;
            // getRelayoutTarget returns null when auto-expand is off, so no relayout happens in
            // that case.
            Composite target = getRelayoutTarget(cell);
            if (target!=null)
                target.layout();
        }
        private int _longest_cell_chars = 0;

        private int _last_recommended_width = 0;

        private FontMetrics _cached_font_metrics;

        private FontData[] _cached_font_metrics_data;
    }
    /**
     * Returns the control itself when it uses a TableLayout. Returns its parent when the parent
     * has an AbstractColumnLayout, which sits on the parent composite rather than on the table or
     * tree. Otherwise returns null.
     */
    protected Composite getRelayoutTarget(ViewerCell cell)
    {
        if (!_auto_expand_to_packed_width)
        {
            return null;
        }
        else
        {
            Control control = cell.getControl();
            if (!(control instanceof Composite))
            {
                return null;
            }
            Composite comp = (Composite)control;
            if (comp.getLayout() instanceof TableLayout)
            {
                return comp;
            }
            Composite parent = comp.getParent();
            // The parent may be null.
            Layout parent_layout = (parent!=null)?parent.getLayout():null;
            if (parent_layout instanceof AbstractColumnLayout)
            {
                return parent;
            }
            return null;
        }
    }
    protected ViewerComparator createPropertyComparator(final Comparator<? super P> comp)
    {
        return new ElementPropertyViewerComparator(comp);
    }
    class StringValueComparator implements Comparator<P>
    {
        StringValueComparator(Comparator<? super String> subcomp)
        {
            Assert.isNotNull(subcomp);
            _sub_comp = subcomp;
        }
        public int compare(P p1, P p2)
        {
            return _sub_comp.compare(
                getStringValue(p1),
                getStringValue(p2));
        }
        private final Comparator<? super String> _sub_comp;
    }

    private class ElementPropertyViewerComparator
        extends ViewerComparator
    {
        ElementPropertyViewerComparator(Comparator<?> comp)
        {
            super((Comparator)comp);
        }
        /**
         * Null handling is done here, outside the supplied comparator. Nulls therefore sort last
         * in both directions: ascending [3, null, 1] gives [1, 3, null], and descending gives [3,
         * 1, null].
         */
        public int compare(Viewer viewer, Object e1, Object e2)
        {
            int catdiff = category(e1)-category(e2);
            if (catdiff!=0)
            {
                // Categories (if any) determine sorting *before* actual
                // content comparator.
                return catdiff;
            }
            // Elements with multiple values become null here, so they group with elements that
            // have no value.
            P p1 = getSortProperty(e1);
            P p2 = getSortProperty(e2);
            if (p1==null)
            {
                if (p2==null)
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
            else if (p2==null)
            {
                return -1;
            }
            else
            {
                // Both properties are non-null; the comparator was created
                // for the property type.
                return ((Comparator) getComparator()).compare(p1,p2);
            }
        }
        /**
         * Retrieves sort property from element; may return null.  Null is
         * used to group elements with no certain sort value.  
         */
        private P getSortProperty(Object element)
        {
            try
            {
                return getProperty(element);
            }
            catch (MultipleValuePropertyException mvpe)
            {
                // This is handled generically - null is used for cases where
                // two or more values apply.
                return null;
            }
        }
        @Override
        public boolean isSorterProperty(Object element, String property)
        {
            // With a known property id, only updates to that property trigger a re-sort.
            if (_property_id!=null)
            {
                return _property_id.equals(property);
            }
            else
            {
                return super.isSorterProperty(element, property);
            }
        }
    }
    /**
     * The abstract portion of a cell label provider for items that include a
     * property of the given type, possibly updating on tree expansion changes. 
     * Since the implementation includes some listener-based functionality,
     * when subclassing you MUST call super.dispose if you override dispose.
     */
    public abstract class BasePropertyCellLabelProvider
        extends CellLabelProvider
    {
        /**
         * The no-argument form registers no expansion change tester.
         */
        protected BasePropertyCellLabelProvider()
        {
            this(null);
        }
        protected BasePropertyCellLabelProvider(
            TreeViewerExpansionUpdateHandler.ElementExpansionListener listener)
        {
            // The tester is keyed to this column's property id.
            this._change_tester = (listener!=null)?
                 new TreeViewerExpansionUpdateHandler.PropertyChangeTester(listener,
                     PropertyColumn.this._property_id):
                null;
            // Decided once, here. Later changes to _auto_expand_to_packed_width do not affect this
            // provider.
            this._width_updater = _auto_expand_to_packed_width?
                 new CellWidthUpdater():
                null;
        }
        /** Tracks changes in property value and provides notification. Optional
         * but normally used for columns with properties that change based on
         * viewer state. */
        private final TreeViewerExpansionUpdateHandler.PropertyChangeTester _change_tester;
        private final CellWidthUpdater _width_updater;
        /**
         * A null property and multiple values both go to the missing-value rendering; the
         * exception argument tells them apart.
         */
        public void update(ViewerCell cell)
        {
            Object element = cell.getElement();
            try
            {
                P property = getProperty(element);
                if (property==null)
                {
                    applyMissingPropertyCellUpdate(cell, null);
                }
                else
                {
                    applyCellUpdate(cell, property);
                }
            }
            catch (MultipleValuePropertyException mvpe)
            {
                applyMissingPropertyCellUpdate(cell, mvpe);
            }
        }
        /**
         * Call this after the cell text is set, because the updater measures cell.getText(). It
         * does nothing when auto-expand was off when this provider was constructed.
         */
        protected void updateColumnWidth(ViewerCell cell)
        {
            if (_width_updater!=null)
                _width_updater.expandColumnWidth(cell);
        }
        /** Retrieves image for element; returns null by default.
         */
        protected Image getImage(Object element, P property)
        {
            return null;
        }
        protected Color getForegroundColor(Object element, P property)
        {
            return null;
        }
        /**
         * Applies standard, default rendering methods for this column.
         */
        protected void applyCellUpdate(ViewerCell cell, P property)
        {
            Object element = cell.getElement();
            cell.setText(getStringValue(property));
            cell.setImage(getImage(element, property));
            cell.setForeground(getForegroundColor(element, property));
            updateColumnWidth(cell);
        }
        protected void applyMissingPropertyCellUpdate(ViewerCell cell,
            MultipleValuePropertyException mvpe)
        {
            // Multiple values show a localized marker in dark gray; a missing value shows empty
            // text. The image and foreground are always set explicitly, so nothing carries over
            // from an element the item showed before.
            cell.setText((mvpe!=null)?
                TextFactory.getText("(multiple_values)"):
                "");
            cell.setImage(null);
            Color fg = (mvpe!=null)?
                cell.getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY):
                null;
            cell.setForeground(fg);
        }
        @Override
        public boolean isLabelProperty(Object element, String property)
        {
            // Same rule as the sorter: with a known property id, only changes to that property
            // refresh the label.
            if (_property_id!=null)
            {
                return _property_id.equals(property);
            }
            else
            {
                return super.isLabelProperty(element, property);
            }
        }
        @Override
        public String getToolTipText(Object element)
        {
            // The help context is set before the tooltip text is returned.
            IContext context = PropertyColumn.this.getHelpContext();
            if (context!=null)
            {
                ColumnViewerToolTipSupportWithHelp.setHelpContextMatch(context);
            }
            return super.getToolTipText(element);
        }
        @Override
        protected void initialize(ColumnViewer viewer,
            ViewerColumn column)
        {
            super.initialize(viewer, column);
            // The same condition is checked in dispose, so every registration has a matching
            // unregistration.
            if ((viewer instanceof AbstractTreeViewer)&&
                (_change_tester!=null))
            {
                TreeViewerExpansionUpdateHandler.registerExpansionProperty(
                    (AbstractTreeViewer)viewer,_change_tester);
            }
        }
        @Override
        public void dispose(ColumnViewer viewer,
            ViewerColumn column)
        {
            if ((viewer instanceof AbstractTreeViewer)&&
                (_change_tester!=null))
            {
                // Unregistered before super.dispose, while the viewer is still usable.
                TreeViewerExpansionUpdateHandler.unregisterExpansionProperty(
                    (AbstractTreeViewer)viewer,_change_tester);
            }
            super.dispose(viewer, column);
        }
    }
    /**
     * The property cell label provider assigned to columns with properties. 
     * It also implements ILabelProvider.
     */
    public class PropertyCellLabelProvider
        extends PropertyColumn<P>.BasePropertyCellLabelProvider
        implements ILabelProvider
    {
        protected PropertyCellLabelProvider()
        {
            super();
        }
        protected PropertyCellLabelProvider(
            TreeViewerExpansionUpdateHandler.ElementExpansionListener listener)
        {
            super(listener);
        }
        /**
         * Calls getProperty and then getImage(element,property).
         */
        public Image getImage(Object element)
        {
            // Multiple values give no image.
            try
            {
                return getImage(element,getProperty(element));
            }
            catch (MultipleValuePropertyException mvpe)
            {
                return null;
            }
        }
        /**
         * Calls getProperty and converts result to string using
         * getStringValue(property), or returns textual message for the
         * multiple values error, if that occurs.
         */
        @Override
        public String getText(Object element)
        {
            try
            {
                // A null property becomes "", and multiple values become the localized marker.
                return getStringValue(getProperty(element));
            }
            catch (MultipleValuePropertyException mvpe)
            {
                return TextFactory.getText("(multiple_values)");
            }
        }
    }
    public abstract class PropertyEditingSupport
        extends WPCellEditingSupport
    {
        public PropertyEditingSupport(ColumnViewer viewer, Item column,
            ICellEditorCommandRedirectionHandler actionhandler)
        {
            super(viewer, column, actionhandler);
        }
        protected Object getValue(Object element)
        {
            try
            {
                // Multiple values give null, so the editor starts as it would for a missing value.
                return getProperty(element);
            }
            catch (MultipleValuePropertyException mvpe)
            {
                return null;
            }
        }
    }
    protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget)
    {
        // No editing support by default; subclasses override to provide it.
        return null;
    }
    @Override
    protected void onColumnCreated(ColumnViewer viewer, ViewerColumn column,
        Item column_widget)
    {
        super.onColumnCreated(viewer, column, column_widget);
        // Added after the superclass has set up the column. A null result leaves the column
        // without editing support.
        EditingSupport support = createEditingSupport(viewer, column_widget);
        if (support!=null)
        {
            column.setEditingSupport(support);
        }
    }
}
