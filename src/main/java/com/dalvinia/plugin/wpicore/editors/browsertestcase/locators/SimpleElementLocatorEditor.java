/*
 * Edits a locator whose only input is one data source, laid out as a two-column row with a chooser
 * control on the left and an inline datasource editor on the right. The descriptor given at
 * construction turns the editor's current data source into a locator. Every edit in the datasource
 * editor rebuilds the locator that way, highlights it through the live-edit queue and reports it
 * to the listener as a constant modification. setValue and hint work the other way, pushing the
 * locator's data source and the hints into the child controls.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.locators;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.HasControl;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditor;
import com.dalvinia.realbrowsers.model.actions.ElementHiliterLiveEditQueue;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Provides UI to construct an ElementLocator from an ElementLocatorDescriptor by displaying
 * an editor for its singular datasource.
 */
public class SimpleElementLocatorEditor implements Editor<ElementLocatorWithSingleDatasource>
{
    private final Composite _body;
    /**
     * Control made by the chooser factory; here it only receives hints, and its value is never
     * read.
     */
    private HasControl _locator_chooser;
    /**
     * Protected, so subclasses can reach the datasource editor; it is the sole input to
     * createLocator.
     */
    protected InlineDatasourceEditor _source_editor;
    /**
     * Decides which kind of locator createLocator builds; it is only set in the constructor.
     */
    private ElementLocatorDescriptor _descriptor;

    SimpleElementLocatorEditor(Composite parent,
                                      Repository repo,
                                      SteppedTestcase testcase,
                                      ElementLocatorDescriptor descriptor,
                                      ControlFactory chooser,
                                      final ChangeListener<Modification<ElementLocatorWithSingleDatasource>> listener)
    {
        _body = new Composite(parent, SWT.NONE);
        // Two columns put the chooser and the source editor side by side, with no outer margin.
        _body.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).margins(0, 0).create());
        _descriptor = descriptor;

        _locator_chooser = chooser.createControl(_body);
        _locator_chooser.getControl().setLayoutData(
                GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).create());

        // The datasource editor is restricted to entries selected by the CONTEXTLESS and
        // REAL_BROWSER attributes.
        _source_editor = new InlineDatasourceEditor(_body,
            new DatasourceEditorInitializationContext(repo, testcase,
            DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS,
                                                 DataSourceEditorEntry.Attribute.REAL_BROWSER), false));

        // The source editor grabs the spare space, so the chooser keeps its natural width.
        _source_editor.getControl().setLayoutData(
                GridDataFactory.fillDefaults().
                grab(true, true).align(SWT.FILL, GridData.CENTER).create());

        _source_editor.addEditListener(new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                // Each edit builds a fresh locator; if creation fails, createLocator's
                // IllegalArgumentException propagates out of this listener.
                listener.changed(Modifications.constant(createLocator()));
            }
        });

    }

    @Override
    public Control getControl()
    {
        return _body;
    }

    /**
     * Returns the ElementLocator corresponding to the
     * ElementLocatorDescriptor instance held by this editor,
     * using the data source specified in the editor. 
     */
    public ElementLocatorWithSingleDatasource createLocator()
    {
        try
        {
            // Any exception from the descriptor, e.g. a data source it cannot accept, is logged
            // and rethrown as IllegalArgumentException naming the descriptor. The highlight
            // happens only after a successful create.
            ElementLocatorWithSingleDatasource locator = _descriptor.create(_source_editor.getDataSource());
            ElementHiliterLiveEditQueue.getInstance().hiliteLocator(locator);
            return locator;
        }
        catch (Exception e)
        {
            Debug.log.out("SimpleLocatorEditor.createLocator()", e);
            throw new IllegalArgumentException ("Unable to create locator of " + _descriptor.getDescription() + ".");
        }
    }

    /**
     * Enables or disables the UI elements contained in this editor, depending on the enabled
     * argument of this function.
     */
    public void setEnabled(boolean enabled)
    {
        // Only the source editor is toggled; the chooser keeps its enabled state.
        _source_editor.getControl().setEnabled(enabled);
    } 

    @Override
    public void setValue(ElementLocatorWithSingleDatasource locator)
    {
        // Only the data source is loaded; the descriptor is not updated from the locator, so the
        // locator kind stays the one given at construction.
        _source_editor.setValue(locator.getDatasource());
    }

    @Override
    public void hint(Map<String, Object> hints)
    {
        // Both children receive the same hints map.
        _locator_chooser.hint(hints);
        _source_editor.hint(hints);
    }
}
