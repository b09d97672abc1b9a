/*
 * Defines a right-aligned tree column that shows, for each row, how many cookies are sent or
 * received, as chosen by the CookieType given by the factory methods. Counts come from the
 * TestcaseElementFacade as ValueComparison values formatted as deltas. The label provider adds a
 * tooltip listing the cookies and turns the text blue when the facade reports differing cookie
 * names.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.cookies;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.AbstractSummaryOnCollapseTreePathColumn;
import com.dalvinia.plugin.wpicore.editors.testcase.ComparisonFormatter;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseElementFacade;
import com.dalvinia.plugin.wpicore.editors.testcase.ValueComparison;
import com.dalvinia.util.StringUtils;

import java.util.Collection;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.PlatformUI;

public class CookiesColumn extends AbstractSummaryOnCollapseTreePathColumn<ValueComparison> {
    /**
     * Selects sent or received cookies for every facade call made by this column.
     */
    final CookieType _cookietype;
    final TestcaseElementFacade _te_facade;
    
    public static final String PROPERTY_COOKIES_SENT = "Cookies-Sent";
    public static final String PROPERTY_COOKIES_RECEIVED = "Cookies-Received";

    CookiesColumn(final CookieType type, final String heading, final String property, final TestcaseElementFacade tefacade) {
        super(heading, ValueComparison.class, property);
        _cookietype = type;
        _te_facade = tefacade;

        _layout_data = new ColumnWeightData(1, 60);
        _auto_expand_to_packed_width = true;
        // SWT.RIGHT right-aligns the numeric text.
        _style = SWT.RIGHT;
    }

    public static CookiesColumn createCookiesSentColumn(final TestcaseElementFacade tef) {
        return new CookiesColumn(CookieType.SENT_COOKIES, TextFactory.getText("Cookies_Sent"), PROPERTY_COOKIES_SENT, tef); //$NON-NLS-1$
    }

    public static CookiesColumn createCookiesReceivedColumn(final TestcaseElementFacade tef) {
        return new CookiesColumn(CookieType.RECEIVED_COOKIES, TextFactory.getText("Cookies_Received"), PROPERTY_COOKIES_RECEIVED, tef); //$NON-NLS-1$
    }

    @Override
    protected ValueComparison getProperty(final Object element) {
        // Without a tree path, the facade is given a null parent path.
        return getProperty(null, element);
    }
    
    @Override
    protected ValueComparison getProperty(final TreePath parentpath, final Object element) {
        // Both getProperty overloads end here; the count depends on the cookie type, the parent
        // path and the element.
        return _te_facade.getCookieCount(_cookietype, parentpath, element);
    }

    @Override
    protected String getStringValue(final ValueComparison comparison) {
        if (comparison == null) {
            // A missing comparison gives an empty cell rather than a formatted value.
            return ""; //$NON-NLS-1$
        }
        return ComparisonFormatter.DELTA_FORMATTER.format(comparison);
    }

    @Override
    protected CellLabelProvider getLabelProvider(final ColumnViewer viewer) {
        return new CookieLabelProvider();
    }

    protected class CookieLabelProvider extends SpecificElementLabelProvider {
        protected CookieLabelProvider() {
            super();
        }
        
        @Override
        public String getToolTipText(final Object element) {
            // Looks the cookies up from the element alone, without the tree path used for the
            // count. Returning null means no tooltip is shown for the cell.
            final Collection<DisplayableCookie> cookies = TestcaseElementFacade.getCookies(_cookietype, element);
            if (cookies == null || cookies.isEmpty()) {
                return null;
            }
            
            final StringBuilder buf = new StringBuilder();
            
            boolean isfirst = true;
            // Builds one line per cookie as name=value, or just the name when the value is null,
            // with both parts escaped for an SWT widget. Example: cookies a=1 and b with no value
            // give "a=1\nb".
            for (final DisplayableCookie cookie : cookies) {
                if (isfirst) {
                    isfirst = false;
                } else {
                    buf.append('\n');
                }
                
                buf.append(StringUtils.escapeStringForSwtWidget(cookie.getName()));
                final String value = cookie.getValue();
                if (value != null) {
                    buf.append('=');
                    buf.append(StringUtils.escapeStringForSwtWidget(value));
                }
            }
            
            return buf.toString();
        }
        
        @Override
        protected Color getForegroundColor(final Object element, final ValueComparison property) {
            // Blue marks rows whose cookie names differ according to the facade for the current
            // row's parent path; returning null keeps the default color.
            if (_te_facade.hasDifferentCookieNames(_cookietype, getCurrentElementPath().getParentPath(), element)) {
                return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_BLUE);
            }
            return null;
        }
        
    }
}
