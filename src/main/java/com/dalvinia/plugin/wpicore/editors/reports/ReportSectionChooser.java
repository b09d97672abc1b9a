package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.RootSection;
import com.dalvinia.swt.PopupTreeSelector;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.StringUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A widget for our reports that shows which section is being displayed and allows the user to choose
 * a new one. This is very tightly bound to the ReportViewer/ReportSectiom framework. We register
 * ourselves with a vuewer, which notifies us as to When the report changes. We therefore know what
 * report sections the report has (since that's what it's all about).
 */
public class ReportSectionChooser extends Composite implements SelectionListener, ReportNavigationListener
{
    /**
     * Holds two controls, the section title label and the drop-down arrow. Both open the section
     * popup.
     */
    public ReportSectionChooser (final Composite parent)
    {
        super (parent, SWT.NONE);
        final GridLayout layout = new GridLayout (4, false);
        setLayout (layout);

        /**
         * We want our cursor to be a "hand", to show something clickable.
         */
        setCursor (getDisplay().getSystemCursor (SWT.CURSOR_HAND));

        _current_section = new Label (this, SWT.BORDER);
        _current_section.setLayoutData (new GridData (SWT.FILL, SWT.FILL, true, false));
        _current_section.setFont (SwtUtils.getLargerFont (_current_section.getFont(), 4, getDisplay()));
        _current_section.setBackground (ColorCache.WHITE);
        _current_section.setToolTipText (TextFactory.getText ("ReportSectionChooser.bubble"));
        _current_section.addMouseListener (new MouseListener()
        {
            @Override
            public void mouseDoubleClick (final MouseEvent e)
            {
            }

            @Override
            public void mouseDown (final MouseEvent e)
            {
            }

            @Override
            public void mouseUp (final MouseEvent e)
            {
                // Releasing the mouse over the title opens the same popup as the arrow button.
                showNavigation();
            }
        });

        _choose_button = new Button (this, SWT.ARROW | SWT.DOWN);
        _choose_button.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false));
        _choose_button.addSelectionListener (this);
        _choose_button.setToolTipText (TextFactory.getText ("ReportSectionChooser.tip"));
        
        // The bubble belongs to the shell, not to this composite, so it is not disposed along with
        // this widget. dispose() disposes it explicitly.
        _bubble = new ToolTip (getShell(), SWT.BALLOON);
        _bubble.setMessage (TextFactory.getText ("ReportSectionChooser.bubble"));
    }

    /**
     * Dispose the help bubble and release the report references.
     */
    @Override
    public void dispose()
    {
        super.dispose();
        _bubble.dispose();
        _report = null;
        _selected_section = null;
    }

    /**
     * Only stores the report. The popup tree is rebuilt from it on every open, so later changes to
     * the report show up there.
     */
    public void addSections (final CompoundReport report)
    {
        _report = report;
    }

    @Override
    public void navigationChanged (final ReportSection section)
    {
        // Viewer navigation only updates the label and the stored section. No listener is
        // notified, so back and forward moves don't trigger another navigation.
        select (section);
    }

    public void select (final ReportSection section)
    {
        // A null section shows an empty title and clears the stored selection.
        String title = "";

        if (section != null)
        {
            title = section.getTitle();
        }

        _current_section.setText (StringUtils.escapeStringForSwtWidget (title));
        _selected_section = section;
    }

    public ReportSection getSelectedSection()
    {
        return _selected_section;
    }

    @Override
    protected void checkSubclass()
    {
    }

    /* -------------------------- Observer pattern -------------------------- */

    public void addReportSectionChooserListener (final ReportSectionChooserListener listener)
    {
        _listener_manger.addTarget (listener);
    }

    /** An observer to notify of events. */
    private MethodDispatcher _listener_manger = new MethodDispatcher(ReportSectionChooserListener.class);

    /**
     * An object to listen for when we go from one reporting section to another. This
     * is dynamically generated, so it avoids the overhead of maintaining an actual
     * list.
     */
    protected ReportSectionChooserListener _listener = (ReportSectionChooserListener) MethodDispatcher.getImplementation(_listener_manger);

    /* ------------------------ private member data ------------------------- */

    private Label _current_section;

    private ReportSection _selected_section;

    private CompoundReport _report;

    private Button _choose_button;
    private final ToolTip _bubble;

    @Override
    public void widgetDefaultSelected (final SelectionEvent e)
    {
    }

    @Override
    public void widgetSelected (final SelectionEvent e)
    {
        if (e.getSource() == _choose_button)
        {
            showNavigation();
        }
    }

    public void showNavigation()
    {
        /**
         * When we trigger the popup, get information on whatever section we think we're
         * showing.
         */

        final PopupTreeSelector popup = createPopupSelector (_selected_section);
        // The popup opens directly under this widget, using a zero-height rectangle at y = widget
        // height that is as wide as the widget, mapped to display coordinates. For a 300x30 widget
        // that is (0, 30, 300, 0) before mapping.
        popup.open (getShell().getDisplay().map (this, null, new Rectangle (0, getSize().y, getSize().x, 0)));

        // Null means the popup closed without a choice, so nothing is changed or notified.
        final Object selection = popup.getSelectedData();
        if (selection != null)
        {
            /*
             * Look up the chosen section by its ID and pass it on together with the
             * sections that are checked.
             */
            _selected_section = _report.getRootSection().getSection ((String) selection);
            _listener.reportSectionChosen (_selected_section, popup.getCheckedItemData());
        }
    }

    /**
     * Popup a the help bubble for section chooser. This is called by way of
     * ReportEditorPanel.showSectionChooserHelpBubble()
     */
    public void showHelpBubble()
    {
        final Point location = _current_section.toDisplay (getLocation());
        // The bubble is placed below the label, offset by the label's height.
        _bubble.setLocation (new Point (location.x, location.y + _current_section.getSize().y));
        _bubble.setVisible (true);
    }

    /**
     * Create a PopupTreeSelector from the current range of sections in the report.
     */
    private PopupTreeSelector createPopupSelector (final ReportSection selected_section)
    {
        final PopupTreeSelector popup = new PopupTreeSelector (_current_section);
        final TreeItem root_item = new TreeItem (popup.getTree(), SWT.NONE);
        TreeItem selected_item = null;

        final ReportSection root_section = _report.getRootSection();
        // selected_item is threaded through the recursion. It comes back as the item for
        // selected_section, or null when no item matched.
        selected_item = createTreeItems (root_item, root_section, selected_item, selected_section);

        /*
         * Now we can expand the tree. We're defaulting to 2 levels.
         */
        expandItems (root_item, 1, 1);

        popup.setRootItem (root_item);
        if (selected_item != null)
        {
            popup.select (selected_item);
        }

        return popup;
    }

    /**
     * Recursively walk a cluster of sections, and create a tree that will show its
     * structure.
     */
    private TreeItem createTreeItems (final TreeItem item, final ReportSection section, final TreeItem selected_item, final ReportSection selected_section)
    {
        item.setText (section.getTitle());
        // The ID stored as item data is what showNavigation later looks up in the report.
        item.setData (section.getId());
        /*
         * The root section is always checked. Everyone else follows its shown state.
         */
        if (section instanceof RootSection)
        {
            item.setChecked (true);
        }
        else
        {
            item.setChecked (section.isShownInParent());
        }

        TreeItem new_selection;
        // Matching is by identity, so only the very object passed in is selected. If it appears
        // more than once, the last occurrence wins.
        if (section == selected_section)
        {
            new_selection = item;
        }
        else
        {
            new_selection = selected_item;
        }

        /*
         * Now if it's a compound section, then walk the children.
         */
        if ((Object) section instanceof CompoundSection)
        {
            final CompoundSection compound_section = (CompoundSection) (Object) section;
            for (final ReportSection sub_section : compound_section.getSectionList())
            {
                /*
                 * The only things we want are actually navigable sections.
                 */
                if (sub_section.isNavigable())
                {
                    // Non-navigable sections are left out together with their whole subtree.
                    final TreeItem sub_item = new TreeItem (item, SWT.NONE);
                    new_selection = createTreeItems (sub_item, sub_section, new_selection, selected_section);
                }
            }
        }

        /*
         * Return whichever item matches the selected section so far, if any.
         */
        return new_selection;
    }

    /**
     * Walk through a tree of items and expand each to the appropriate level.
     */
    private void expandItems (final TreeItem root_item, final int level, final int expand_to_level)
    {
        /*
         * Since we root doesn't represent a real element, this level represents it. So
         * level==1 is really the root's children.
         */
        root_item.setExpanded (true);

        /*
         * Having hit the required level, we don't need toi go any furtjer.
         */
        if (level > expand_to_level)
        {
            // With level 1 and limit 1, the root and its direct children are expanded and
            // grandchildren stay collapsed. The children enter at level 2, expand themselves, then
            // stop here.
            return;
        }

        for (final TreeItem item : root_item.getItems())
        {
            expandItems (item, level + 1, expand_to_level);
        }
    }
}
