package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Converter used to turn transactions into a single new web page, whose
 * page transaction is the first of the transactions.
 */
class NewWebPageConverter implements ElementHeirarchyConverter {

    /**
     * The first element must be a CompositeWrapper wrapping an HttpTransaction; an empty array or
     * another type throws. The remaining elements are added after it in order, and the result
     * always holds exactly one page.
     */
    public iComposite[] convert(iComposite[] elements) {
        HttpTransaction firsttxn = (HttpTransaction)((CompositeWrapper)elements[0]).getWrappedObject();
        WebPage page = new WebPage(firsttxn);
        for (int i = 1; i < elements.length; i++) {
            page.add(elements[i]);
        }
        return new WebPage[] {page};
    }

    public Class<?> getChildType() {
        return HttpTransaction.class;
    }

    public Class<?> getTargetType() {
        return WebPage.class;
    }
}
