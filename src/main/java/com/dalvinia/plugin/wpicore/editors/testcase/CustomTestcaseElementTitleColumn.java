/*
 * Supplies the testcase editor's title column: each label combines a parent-relative index, the
 * parsed name with styled tags and counter, and an image with per-element decorations, and editing
 * is limited to transactions, pages and testcases. Both labelling and editing resolve the element
 * from the tree path and ask the editor pane's element facade and testcase selection for context.
 * An accepted edit is trimmed and turned into a ChangeTitleOperation, or a navigator rename for a
 * testcase, which the editor's operation helper runs.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.TitleValidator;
import com.dalvinia.jface.viewers.ICellEditorCommandRedirectionHandler;
import com.dalvinia.jface.viewers.ValidatedTextCellEditor;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.TestcaseElementTitleColumn;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.TreePathPropertyColumn;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * Custom title generation for the elements of a testcase.
 */
class CustomTestcaseElementTitleColumn extends TestcaseElementTitleColumn
{
    final TestcaseEditorPane _editor;
    
    CustomTestcaseElementTitleColumn(TestcaseEditorPane editor)
    {
        _editor = editor;
        // Weight 2 with a minimum width of 300 pixels.
        _layout_data = new ColumnWeightData(2, 300);
    }

    protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
    {
        return new StyledCellLabelProvider()
        {
            /**
             * Render the title with its index, tags and counter styled.
             */
            public void update(ViewerCell cell)
            {
                // Index and decorations are looked up relative to the parent path, not from the
                // element alone.
                TreePath path = cell.getViewerRow().getTreePath();
                Object element = path.getLastSegment();
                TreePath parentPath = path.getParentPath();
                String text = getText(parentPath, element);
                NameManager.ParsedName name = NameManager.parseName(text);
                Integer index = _editor.getElementFacade().getParentRelativeIndex(parentPath, element);
                StyledString string = new StyledString();
                // A null index gives no prefix; index 3 yields a qualifier-styled prefix such as
                // "3. ".
                if (index != null) 
                    string.append(NumberUtil.formatInteger(index) + ". ", StyledString.QUALIFIER_STYLER);
                string.append(name.getBaseName());
                string.append(name.getTags(), StyledString.DECORATIONS_STYLER);
                string.append(name.getIndexString(), StyledString.COUNTER_STYLER);

                // Text and style ranges must be set before super.update so the styled provider
                // paints them.
                cell.setText(string.getString());
                cell.setStyleRanges(string.getStyleRanges());
                cell.setImage(getImage(parentPath, element));
            
                super.update(cell);
            }

            private String getText(TreePath parentPath, Object element)
            {
                String text = getProperty(parentPath, element);
                // Only the testcase root is wrapped, in the Replay_X or Entire_Testcase text
                // depending on the selection.
                if(element instanceof HTTPTestCase) 
                    if (_editor.getTestcaseSelection().isReplay())
                        text = TextFactory.getText("Replay_X", new Object[] {text});
                    else
                        text = TextFactory.getText("Entire_Testcase", new Object[] {text});
                return text;
            }
            
            private Image getImage(TreePath parentPath, Object element)
            {
                // the read-only image overrides any decorations
                if((element instanceof HTTPTestCase) && 
                    _editor.getTestcaseSelection().isReadOnly())
                {
                    return WPImageCache.getInstance().getImage("testcase-readonly.gif");
                }

                // Unknown types have no base image and fall back to the page image; with no
                // decorations the base is returned and no new image is created.
                Image base = TestcaseElementTitleColumn.getImageFor(element);
                ImageDescriptor[] decorations = _editor.getElementFacade().getTitleImageDecorations(parentPath, element);
                if (base == null)
                    // For lack of a better choice
                    base = WPImageCache.getInstance().getImage("base_page.gif");
                if (decorations == null)
                    return base;
                ImageDescriptor decorated = new DecorationOverlayIcon(base, decorations);
                // Decorated images are created through the editor's resource manager rather than
                // constructed directly.
                return _editor.getEditorResourceManager().createImage(decorated);
            }

            public boolean isLabelProperty(Object element, String property)
            {
                // Only a change to the "Title" property makes the viewer relabel a cell.
                return "Title".equals(property);
            }
        };
    }

    /**
     * Editing support limited to transactions, pages and testcases.
     */
    protected EditingSupport createEditingSupport(ColumnViewer viewer, Item column_widget)
    {
        return new TestcaseElementTitleEditingSupport(viewer, column_widget, _editor.getCellEditorActionHandler());
    }
    
    /**
     * Matches the three element types that setValue can turn into an operation.
     */
    static boolean isEditableType(Object element)
    {
        return (element instanceof HttpTransaction) ||
               (element instanceof WebPage) ||
               (element instanceof HTTPTestCase);
    }
    
    class TestcaseElementTitleEditingSupport extends TreePathPropertyColumn<String>.TreePathPropertyEditingSupport
    {
        /**
         * Reused text cell editor with testcase name validator.
         */
        private TextCellEditor _name_editor;
        
        TestcaseElementTitleEditingSupport(ColumnViewer viewer, Item column, ICellEditorCommandRedirectionHandler actionhandler)
        {
            super(viewer, column, actionhandler);
        }
        
        protected CellEditor getCellEditor2(Object element)
        {
            Repository repo = _editor.getTestcaseSelection().core_data.repository;

            // The editor is created once and reused; read-only style comes from the repository's
            // write access at first creation and is not updated afterwards.
            if (_name_editor == null) {
                int style = SWT.SINGLE;
                if (!repo.isWriteEnabled())
                    style = style | SWT.READ_ONLY;
                _name_editor = new ValidatedTextCellEditor((Composite)getViewer().getControl(), style);
            }
            
            ICellEditorValidator validator;
            
            // A testcase outside replay gets a repository-aware validator; every other element
            // gets a plain TitleValidator. The validator is replaced on every call because the
            // editor is shared.
            if(element instanceof HTTPTestCase && !_editor.getTestcaseSelection().isReplay())
            {
                HTTPTestCase testcase = (HTTPTestCase)element;
                validator = TitleValidator.createTestcaseTitleValidator(repo, testcase);
            }
            else
                validator = new TitleValidator();

            _name_editor.setValidator(validator);
            
            return _name_editor;
        }

        protected void setValue(TreePath path, Object value)
        {
            // Delegates with the last path segment, the edited element.
            setValue(path.getLastSegment(), value);
        }
        
        protected void setValue(Object element, Object value)
        {
            // A null value makes no change.
            if (value == null)
                return ;
            // Surrounding whitespace is dropped, so "  Login  " becomes "Login".
            String name = ((String) value).trim();
            IUndoableOperation op;
            // canEdit limits editing to these three types, so the final else returns without
            // running anything.
            if (element instanceof HttpTransaction)
                op = ChangeTitleOperation.createOperation(
                    (HttpTransaction) element, name);
            else if (element instanceof WebPage)
                op = ChangeTitleOperation.createOperation(
                    _editor, (WebPage) element, name);
            else if (element instanceof HTTPTestCase)
                op = ChangeTitleOperation.createOperation(
                    _editor.getCoreData().repository,
                    (HTTPTestCase) element, name);
            else // should not happen
                return ;
            // Every title change, including a testcase rename, is run through the editor's
            // operation helper.
            _editor.getOperationHelper().runOperation(op);
        }
        
        protected boolean canEdit(Object element)
        {
            return isEditableType(element);
        }
    }
}
