/*
 * Actions that bring a workbench view forward by its id on the source part's page, with factories
 * for four views. Enablement follows the source part's selection: any non-empty selection enables
 * the action. run only shows the view and passes it nothing.
 */
package com.dalvinia.jface;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Brings a view to the front; the view then shows the source part's selection.
 */
public class ShowInViewAction extends ShowInAction
{
    public static ShowInViewAction showContentViewAction(IWorkbenchPart source)
    {
        return new ShowInViewAction(TextFactory.getText("Content_View"), source, "com.dalvinia.plugin.wpicore.content.ContentView");
    }

    public static ShowInViewAction showFieldsViewAction(IWorkbenchPart source)
    {
        return new ShowInViewAction(TextFactory.getText("Fields_View"), source, "com.dalvinia.plugin.wpicore.view.fields.FieldsView");
    }

    public static ShowInViewAction showHeadersViewAction(IWorkbenchPart source)
    {
        return new ShowInViewAction(TextFactory.getText("Headers_View"), source, "com.dalvinia.plugin.wpicore.headers.HeadersView");
    }

    public static ShowInViewAction showSearchViewAction(IWorkbenchPart source)
    {
        return new ShowInViewAction(TextFactory.getText("Search_View"), source, "com.dalvinia.plugin.wpicore.view.search.SearchView");
    }

    ShowInViewAction(String text, IWorkbenchPart source, String view_id)
    {
        super(text, source);
        // _view_id is assigned only after super has already called updateSelection, which is safe
        // because updateSelection does not read it.
        _view_id = view_id;
    }

    @Override
    protected void updateSelection(ISelection selection)
    {
        setEnabled(selection != null && !selection.isEmpty());
    }

    @Override
    public void run()
    {
        IWorkbenchPage page = _source_part.getSite().getPage();
        try
        {
            // showView opens the view if needed and activates it. A PartInitException is only
            // logged, with no message to the user.
            page.showView(_view_id);
        }
        catch (PartInitException e)
        {
            Debug.log.out("ShowInViewAction - unable to show " + _view_id, e);
        }
    }

    private final String _view_id;
}
