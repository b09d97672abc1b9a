/*
 * Builds a field view of one GET request with a two-parameter query, a Host header and an empty
 * body. The view is built first in the default flat structure and then in the hierarchical one.
 * Both go through the same FieldStructureFactory and one FieldViewerCustomizeData object, which is
 * changed between the two calls.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

/** The fields view shows a request's fields flat (each field without children a row) or as their hierarchy. */
class FieldStructureTest
{
    @Test
    void flatListsTheLeafFieldsAndHierarchyKeepsOneRootPerMessage() throws Exception
    {
        HeaderSet headers = new HeaderSet();
        headers.addHeader("Host", "127.0.0.1");
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(new HttpRequest(RequestLine.parse("GET /a?x=1&y=2 HTTP/1.1"), headers, new MessageBody(new byte[0])));
        StructuredSelection fields = new StructuredSelection(new HttpRequestFieldFacade(txn));

        FieldStructureFactory factory = new FieldStructureFactory(new FieldViewerContext());
        FieldViewerCustomizeData customizations = new FieldViewerCustomizeData();
        // The factory keeps this object, so changing its structure later affects the next
        // getFieldStructure call.
        factory.setCustomizations(customizations);

        // Built with the default customizations, which give the flat structure.
        FieldStructure flat = factory.getFieldStructure(fields, null);
        flat.build(new NullProgressMonitor());
        assertTrue(flat.getRoots().length > 1);
        for (FieldElement root : flat.getRoots())
        {
            FieldFacade field = root.getField();
            // A name-value field may have children and still count as a flat row; the assertion
            // message names any field that fails.
            assertTrue(field.getChildren() == null || field.getChildren().isEmpty() || field instanceof NameValueFieldFacade,
                    field.getDisplayName());
            assertEquals(0, root.getChildren().length);
        }

        customizations.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
        FieldStructure full = factory.getFieldStructure(fields, null);
        full.build(new NullProgressMonitor());
        assertEquals(1, full.getRoots().length);
        // The one hierarchical root must cover at least as many fields as the flat view had rows.
        assertTrue(full.getRoots()[0].getFieldCount() >= flat.getRoots().length);
    }
}
