/*
 * Supplies the Title column for tree viewers of testcase elements. A transaction's or page's text
 * comes from the nearest testcase in its tree path when there is one; otherwise it falls back to
 * the element's own name or string form. Images are chosen by the element's type. Title lookups
 * hold the testcase's modification lock while reading, and image lookup for a web page holds the
 * page's lock only while fetching its page transaction. The nested label provider connects
 * getImageFor to the column's cells.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iNamed;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.TreePathPropertyColumn;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.graphics.Image;

public class TestcaseElementTitleColumn extends TreePathPropertyColumn<String> {

    public static final String PROPERTY_TITLE = "Title";

    protected TestcaseElementTitleColumn() {
        super(TextFactory.getText(PROPERTY_TITLE), String.class, PROPERTY_TITLE);
        // Weight 1 with a minimum width of 300 pixels.
        _layout_data = new ColumnWeightData(1, 300);
    }

    /* (non-Javadoc)
     * @see com.dalvinia.swt.TreePathPropertyColumn#getLabelProvider(org.eclipse.jface.viewers.ColumnViewer)
     */
    @Override
    protected CellLabelProvider getLabelProvider(ColumnViewer viewer) {
        return new TestcaseElementLabelProvider();
    }

    /**
     * Testcase-specific titles apply only to transactions and pages; other elements, or a path
     * with no testcase, fall through to getProperty(Object).
     */
    protected String getProperty(TreePath parentpath, Object element) {
        HTTPTestCase testcase = getTestcase(parentpath);
        if (testcase != null) {
            // The testcase's lock is held for the whole type check and title read.
            synchronized (testcase.getModificationLock()) {
                if (element instanceof HttpTransaction) {
                    return testcase.getTitle((HttpTransaction)element);
                } else if (element instanceof WebPage) {
                    return testcase.getTitle((WebPage)element);
                }
            }
        }
        return getProperty(element);
    }

    /**
     * Named elements give their name and pending transactions their own title; anything else uses
     * toString, so the element must not be null.
     */
    protected String getProperty(Object element) {
        if (element instanceof iNamed) {
            return ((iNamed)element).getName();
        } else if (element instanceof PendingTransactionElement) {
            return ((PendingTransactionElement)element).getTitle();
        }
        return element.toString();
    }

    /**
     * Walks from the last segment toward the root, so the testcase closest to the element wins
     * when testcases are nested; a null path, or one with no testcase, gives null.
     */
    public static HTTPTestCase getTestcase(TreePath path) {
        if (path != null) {
            for (int seg = path.getSegmentCount() - 1; seg >= 0; seg--) {
                Object obj = path.getSegment(seg);
                if (obj instanceof HTTPTestCase) {
                    return (HTTPTestCase)obj;
                }
            }
        }
        return null;
    }

    public static Image getImageFor(Object element) {
        if (element instanceof HttpTransaction) {
            return TransactionImageClassifier.getImage((HttpTransaction)element);
        } else if (element instanceof WebPage) {
            WebPage page = (WebPage)element;
            HttpTransaction txn;
            // Only fetching the page transaction is locked; the image lookup runs after the lock
            // is released.
            synchronized (page.getModificationLock()) {
                txn = page.getPageTransaction();
            }
            return TransactionImageClassifier.getImage(txn);
        } else {
            String imagename = null;
            if (element instanceof PendingTransactionElement) {
                imagename = "hour_glass.gif";
            } else if (element instanceof HTTPTestCase) {
                imagename = "testcase.gif";
            } else if (element instanceof Repository) {
                imagename = "repository.gif";
            }
            // Element types with no assigned icon get no image.
            if (imagename == null) {
                return null;
            }
            return WPImageCache.getInstance().getImage(imagename);
        }
    }

    public class TestcaseElementLabelProvider extends TreePathPropertyColumn<String>.TreePathPropertyCellLabelProvider {

        protected Image getImage(Object element, String property) {
            return getImageFor(element);
        }
    }
}
