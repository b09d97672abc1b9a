/*
 * Lets the user pick one HTTP transaction, recorded or freshly fetched, as the subject of a
 * bandwidth test, and hands the chosen recordings and transaction to the wizard in complete().
 * Recordings come in through setRecordings, recordNewTestcase (a browser recording) or
 * selectNewUrl (a single GET run in the wizard container). populateViewer feeds them to a tabbed
 * URL viewer and a BandwidthTransactionAnalyzer that proposes a candidate. Two filter chains are
 * shared state: _group_analysis_rules picks the transaction that stands for each UrlMatchGroup,
 * cached in _txn_analysis_map, and _selection_analysis_rules, which contains it, goes to the
 * analyzer. Changes to the group criteria pass through groupAnalysisCriteriaChanged, which clears
 * the cache, refreshes the viewer and resets the analyzer.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.NotComparator;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ReportImageRegistry;
import com.dalvinia.jface.progress.UrlRequestRunnable;
import com.dalvinia.jface.viewers.EmptyTreeNodeFilter;
import com.dalvinia.jface.viewers.TypedViewerFilter;
import com.dalvinia.net.EffectiveSpeedMeasurement;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.SpeedMeasurement;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionAnalyzer;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.parsing.BodyParserEOS;
import com.dalvinia.net.http.parsing.BodyParserFactory;
import com.dalvinia.net.http.parsing.ContentParserFactory;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.HttpParsers;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.ZlibContentParser;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.FlatUrlViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.TabbedSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.TestcaseListUrlViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroupViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewerFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.util.Duration;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * getWizard() is cast to BandwidthTestWizard without a check, so the page only works inside that
 * wizard, where complete() pushes the result and revert() clears it.
 */
class RecordedUrlSelectionPage extends WizardPage implements CompletablePage {

    /**
     * Create the wizard page.
     */
    public RecordedUrlSelectionPage(String pageName) {
        super(pageName);
        // The page becomes complete only through setSelectedTransaction with a non-null
        // transaction; editing the URL field sets it back to incomplete.
        setPageComplete(false);

        // The group rules are nested inside the selection rules, so filters added later to
        // _group_analysis_rules, such as scalar rules, also reach the chain handed to the analyzer
        // in populateViewer.
        _selection_analysis_rules.addFilter(_group_analysis_rules);
        // don't allow network failures to be used for analysis
        _group_analysis_rules.addFilter(new NetworkFailureFilter());
    }

    /**
     * Create contents of the wizard.
     */
    @Override
    public void createControl(Composite parent) {
        Composite body = new Composite(parent, SWT.NONE);

        // _images must exist before any toggle rule shows its state, because setVisualApproval
        // looks up pass.gif and fail.gif in this registry.
        _images = ReportImageRegistry.createRegistry(body);

        body.setLayout(new GridLayout());
        
        // URL Tree Viewer

        UrlViewer viewer = createTree(body);
        // The URL tree takes all spare space; the sections below keep their preferred size.
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Manual Entry Field

        createManualUrlEntrySection(body).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        createRules(body).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        // createOptions runs after createRules because its checkbox listener reads
        // _rule_not_compressible; until the checkbox exists, willRemoveAcceptEncoding reports
        // false.
        createOptions(body).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        
        setControl(body);

        // setRecordings may run before the controls exist, in which case it only stores the
        // recordings; they are pushed into the viewer here.
        if (_recordings != null) {
            populateViewer();
        }
    }

    /**
     * Creates the URL entry field and the button that adds the entered URL.
     */
    private Control createManualUrlEntrySection(Composite parent) {
        // Kept in a field so recordNewTestcase can leave this section enabled while it disables
        // the rest of the page.
        _manual_url_selection_section = new Composite(parent, SWT.NONE);
        _manual_url_selection_section.setLayout(new GridLayout(3, false));

        Label lbl = new Label(_manual_url_selection_section, SWT.NONE);
        lbl.setText(TextFactory.getText("URL"));
        lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        _url_entry_field = new Text(_manual_url_selection_section, SWT.BORDER);
        _url_entry_field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        _url_entry_field.addModifyListener(_manual_url_change_listener);

        _add_entered_url = new Button(_manual_url_selection_section, SWT.PUSH);
        _add_entered_url.setText(TextFactory.getText("Add"));
        // Add stays disabled until the modify listener parses the text into a non-null
        // _manual_url.
        _add_entered_url.setEnabled(false);
        _add_entered_url.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        // Clicking Add always fetches. Default selection, such as Enter in the text field, fetches
        // only when the text parsed and no recording thread is registered in _browser_launcher.
        SelectionListener add_url_listener = new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                selectNewUrl();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                if (_manual_url != null && _browser_launcher.get() == null) {
                    // only create a manual url if we're not currently doing a recording
                    selectNewUrl();
                }
            }
        };
        _add_entered_url.addSelectionListener(add_url_listener);
        _url_entry_field.addSelectionListener(add_url_listener);

        return _manual_url_selection_section;
    }

    /**
     * Shows the added-transactions test case as the only recording; the tree is visible only once
     * that case holds at least one entry.
     */
    void switchToManualUrlEntryMode() {
        createManualTransactionContainer();
        setRecordings(Collections.singletonList(_added_transactions), _added_transactions.getCompositeSize() > 0);
    }
    
    /**
     * Fetches _manual_url with a GET run in the wizard container. On success it adds the
     * transaction to the added-transactions case, loosens rules that would reject it, and selects
     * it. Without a host filter the URL must name a host. With a host filter, a missing host is
     * taken from the filter and a different host is rejected. It relies on _manual_url being
     * non-null, which the Add button's enabled state tracks.
     */
    void selectNewUrl() {
        // Host varies only if the user is allowed to enter a URL independent of an explicit host
        String hostport = _manual_url.getHostPort();
        if (_host_filter != null) {
            if (hostport == null) {
                hostport = _host_filter._host;
            } else if (!_host_filter.hostPortMatches(hostport)) {
                setUrlErrorMessage(TextFactory.getText("BandwidthWizard.urlselection.wronghost"));
                return;
            }
        } else if (hostport == null) {
            setUrlErrorMessage(TextFactory.getText("BandwidthWizard.urlselection.nohost"));
            return;
        }

        iProxyAddressFactory proxifier = ProxyAddressFactoryFactory.createDefault();

        // Proxification is needed for correct URL format
        NetworkContext nc = new NetworkContext(proxifier);
        // The request goes through the same wizard network setup as recordings, so measured speeds
        // come from the same unthrottled context.
        initInWizardContext(nc);

        boolean proxify = false;
        try {
            if (proxifier.useProxy()) {
                String url;
                if (_manual_url.getProtocol() != null) {
                    // Full URL entered into field
                    url = _url_entry_field.getText();
                } else {
                    StringBuilder buf = new StringBuilder(80);
                    buf.append("http://");
                    buf.append(hostport);
                    String pathandquery = _manual_url.getPathQuery();
                    if (!pathandquery.startsWith("/")) {
                        buf.append('/');
                    }
                    buf.append(pathandquery);
                    url = buf.toString();
                }
                // proxify is true only when the factory returns a proxy address for this host and
                // URL; createGET receives it to shape the request.
                proxify = proxifier.getProxyAddress(HostHeaderParser.getHost(hostport), url) != null;
            }
        } catch (Exception ex) {
            Debug.log.out("RecordedUrlSelectionPage.createNewUrl() - unable to determine proxification " +
                    "for url " + _url_entry_field.getText() + ", assuming none", ex);
            // Any failure while querying proxy settings falls back to a NoProxyCalculator on the
            // same NetworkContext, so the fetch still runs, going direct.
            proxifier = new NoProxyCalculator();
            nc.setProxyCalculator(proxifier);
        }

        HttpRequest request = HttpRequestFactory.createGET(_manual_url, proxify);
        
        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(request);
        txn.setSecure(_manual_url.isSecure());
        
        // The transaction gets its own metrics object, which the Size, TTFB and Speed columns and
        // the scalar rules read later.
        txn.setMetrics(new HttpTransactionMetrics());
        
        // The container must exist before the response is added to it below.
        createManualTransactionContainer();

        UrlRequestRunnable requester = new UrlRequestRunnable(nc, txn);

        try {
            // fork=true keeps the request off the UI thread and cancelable=true lets the user
            // abort; a cancel reported as InterruptedException returns without touching the page.
            getContainer().run(true, true, requester);
        } catch (InterruptedException ie) {
            return;
        } catch (InvocationTargetException ite) {
            setErrorMessage(ExceptionUtils.getMessageForUser(ite));
            return;
        }

        HttpResponse response = requester.getResponse();
        // A null response means the request failed; the runnable's error description is shown
        // instead and clears at the next edit.
        if (response != null) {
            txn.setResponse(response);
            _added_transactions.add(new WebPage(txn));
            // The added-transactions case is appended to the recordings only once; later additions
            // go into the same object already in the list.
            if (!_recordings.contains(_added_transactions)) {
                // The list is copied because _recordings may be an immutable singleton list, as
                // set by switchToManualUrlEntryMode.
                List<HTTPTestCase> testcases = new ArrayList<HTTPTestCase>(_recordings);
                testcases.add(_added_transactions);
                setRecordings(testcases, true);
            }

            for (ToggleRule rule : _toggle_rules) {
                if (rule.isEnabled() && !rule._filter.select(txn)) {
                    // Disable any enabled toggle if the analysis transaction doesn't match
                    rule.setEnabled(false);
                }
            }
            
            for (ScalarRule rule : _scalar_rules) {
                // If the scalar value doesn't pass the current setting, set it to the
                // metric of the current transaction so that it passes.
                if (!rule._filter.select(txn)) {
                    // setValue receives the transaction's own metric, for the size rule its
                    // response size in bytes, so the new transaction passes the rule.
                    rule.setValue(rule._filter.getMetric(txn));
                }
            }

            Control ctrl = _viewer.getControl();
            // asyncExec defers the selection until the current event handling ends, after
            // setRecordings has given the viewer its new input.
            ctrl.getDisplay().asyncExec(new Runnable() {

                public void run() {
                    // switch the selection to be the added URL
                    _viewer.select(Collections.singleton(txn));
                }
            });

            // Shows the tree even if it was hidden, for example after switchToManualUrlEntryMode
            // with an empty added-transactions case.
            ctrl.setVisible(true);
        } else {
            setUrlErrorMessage(requester.getError().getDescription());
        }
    }

    /**
     * Sets the error message and attaches a listener that will unset it when
     * the user types something.
     */
    private void setUrlErrorMessage(String message) {
        setErrorMessage(message);
        // The listener removes itself on the first edit, so one keystroke clears the message and
        // later edits are not affected.
        _url_entry_field.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                setErrorMessage(null);
                _url_entry_field.removeModifyListener(this);
            }
        });
    }

    /**
     * Created once and reused for the page's lifetime, so manually fetched URLs accumulate in one
     * test case.
     */
    private void createManualTransactionContainer() {
        if (_added_transactions == null) {
            _added_transactions = new HTTPTestCase(TextFactory.getText("BandwidthWizard.urlselection.addedtxns.name"));
        }
    }

    /**
     * Builds five toggle rules (on/off TransactionFilters) and two spinner rules for response size
     * and time to first byte, in two equal columns. It then installs viewer filters. The explore
     * tab hides URL groups with neither children nor a representative transaction, hides empty
     * nodes, and uses _txn_analysis_map as its label cache. The recorded tab filters with the
     * group rules and hides empty nodes. The flat tab filters with the group rules only.
     */
    private Control createRules(Composite parent) {
        Group rulegroup = new Group(parent, SWT.NONE);

        rulegroup.setText(TextFactory.getText("BandwidthWizard.urlselection.rule.title"));

        GridLayout layout = new GridLayout(2, true);
        layout.horizontalSpacing = 20;
        rulegroup.setLayout(layout);
        GridDataFactory gdf = GridDataFactory.fillDefaults();

        createToggleRule(rulegroup, gdf, "nossl", NoSecurityFilter.INSTANCE);

        createToggleRule(rulegroup, gdf, "get", new TransactionFilter() {

            public boolean select(HttpTransaction txn) {
                return HttpRequestMethod.GET.equals(txn.getRequest().getRequestLine().getMethod());
            }
        });

        // A transaction counts as using a persistent connection only when three things hold. The
        // request is not HTTP/1.0. No response Connection header has the base value close,
        // compared ignoring case. The body parser chosen for the response is not BodyParserEOS.
        createToggleRule(rulegroup, gdf, "persistentcon", new TransactionFilter() {

            public boolean select(HttpTransaction txn) {
                HttpRequest request = txn.getRequest();
                if (HttpVersion.V10.equals(request.getRequestLine().getVersion())) {
                    // HTTP/1.0 requests are not treated as persistent connections
                    return false;
                }
                HttpResponse response = txn.getResponse();
                HeaderSet respheaders = response.getHeaders();
                int hdr = -1;
                // Walks every Connection header: each call continues from the previous hit,
                // starting from -1, until a negative index reports no more.
                while ((hdr = respheaders.findHeaderByID(HeaderID.CONNECTION, hdr)) >= 0) {
                    HeaderValueAttributesMap map = respheaders.getHeaderValueMap(hdr);
                    if ("close".equalsIgnoreCase(map.getBaseValue())) {
                        // Connection: close was specified in the response
                        return false;
                    }
                }
                try {
                    return BodyParserFactory.determineParserType(response, request) != BodyParserEOS.class;
                } catch (ParsingException pe) {
                    Debug.log.out("RecordedUrlSelectionPage.createRules$select([persistant connections]) - " +
                            "unable to determine parser for recorded transaction", pe);
                    // A response whose body parser cannot be determined is treated as not
                    // persistent.
                    return false;
                }
            }
        });

        createToggleRule(rulegroup, gdf, "static", new TransactionFilter() {

            public boolean select(HttpTransaction txn) {
                // The static check uses the page's shared analyzer, which dispose() closes.
                return _static_analyzer.appearsStatic(txn);
            }
        });

        // Determining compressibility is not as simple as checking the Content-Encoding header,
        // don't want to measure an uncompressed download if the content is already compressed,
        // especially with ZLIB
        _rule_not_compressible = createToggleRule(rulegroup, gdf, "nocompress", new TransactionFilter() {

            @SuppressWarnings("synthetic-access")
            public boolean select(HttpTransaction txn) {
                if (!willRemoveAcceptEncoding() &&
                        ZlibContentParser.class.isAssignableFrom(ContentParserFactory.getContentParserType(txn.getResponse()))) {
                    // test case will be compressed already since Accept-Encoding is left alone
                    return true;
                } else {
                    // This rule's result depends on the Remove Accept-Encoding checkbox, which is
                    // why toggling that checkbox re-checks this rule.
                    return !_static_analyzer.isTextResponseContent(txn);
                }
            }
        });

        SpinnerRuleConfig sizerule = new SpinnerRuleConfig();
        sizerule._increment = 1000;
        // The size spinner steps by 1000 bytes and pages by 100000; other settings keep
        // SpinnerRuleConfig's defaults.
        sizerule._page_increment = 100000;
        createScalarRule(rulegroup, gdf, "respsize", sizerule,
                TextFactory.getText("bytes"),
                new ScaledViewerFilter() {

                    @Override
                    public int getMetric(HttpTransaction txn) {
                        // The long size is narrowed to int, so sizes above Integer.MAX_VALUE wrap
                        // around.
                        return (int)txn.getMetrics().getResponseSize();
                    }

                    @Override
                    public boolean compareToScalar(int value) {
                        // Response size acts as a minimum: values at or above the setting pass.
                        return value >= _scalar;
                    }
                });

        SpinnerRuleConfig ttfbrule = new SpinnerRuleConfig();
        ttfbrule._digits = 3;
        // The spinner holds integers with three decimal digits under a seconds suffix: the initial
        // 5000 reads as 5.000, the maximum 60000 as 60.000, and each step of 100 as 0.100.
        ttfbrule._init_value = 5000;
        ttfbrule._max_value = 60000;
        ttfbrule._increment = 100;
        ttfbrule._page_increment = 1000;
        createScalarRule(rulegroup, gdf, "ttfb", ttfbrule,
                Duration.Unit.SECONDS.abbreviatedString(),
                new ScaledViewerFilter() {

                    @Override
                    public int getMetric(HttpTransaction txn) {
                        return (int)txn.getMetrics().getTimeToFirstByte();
                    }

                    @Override
                    public boolean compareToScalar(int value) {
                        // TTFB acts as a maximum: values at or below the setting pass.
                        return value <= _scalar;
                    }
                });
        
        ViewerFilter emptyNodeFilter = new EmptyTreeNodeFilter() {

            @Override
            protected boolean isLeaf(Object element, Object[] children) {
                // A UrlMatchGroup that has a representative transaction also counts as a leaf,
                // besides what the base class treats as one, so empty-node filtering keeps it.
                return super.isLeaf(element, children) || element instanceof UrlMatchGroup && lookupTransactionForAnalysis((UrlMatchGroup)element) != null;
            }
        };

        TypedViewerFilter<UrlMatchGroup> allMatchesFilteredHider = new TypedViewerFilter<UrlMatchGroup>(UrlMatchGroup.class, true) {

            @Override
            protected boolean selectType(Viewer viewer, Object parentElement, UrlMatchGroup element) {
                // Keeps a group only if it has children or one of its exact matches passes the
                // group rules.
                return element.hasChildren() || lookupTransactionForAnalysis(element) != null;
            }
        };
        _explore_viewer.addFilter(allMatchesFilteredHider);
        _explore_viewer.addFilter(emptyNodeFilter);
        // The explore tab's label cache is the same map that groupAnalysisCriteriaChanged clears,
        // so labels follow rule changes.
        _explore_viewer.getSubFactory().setTreeLabelProviderCache(_txn_analysis_map);
        
        _recorded_viewer.addFilter(_group_analysis_rules);
        _recorded_viewer.addFilter(emptyNodeFilter);

        _flat_viewer.addFilter(_group_analysis_rules);
        
        return rulegroup;
    }
    
    boolean willRemoveAcceptEncoding() {
        // Returns false until createOptions has built the checkbox.
        return _remove_accept_encoding != null && _remove_accept_encoding.getSelection();
    }
    
    private Control createOptions(Composite parent) {
        Group optgroup = new Group(parent, SWT.NONE);
        optgroup.setLayout(new RowLayout(SWT.HORIZONTAL));
        optgroup.setText(TextFactory.getText("BandwidthWizard.urlselection.option.title"));
        _remove_accept_encoding = new Button(optgroup, SWT.CHECK);
        _remove_accept_encoding.setText(TextFactory.getText("BandwidthWizard.urlselection.option.noacceptenc"));
        // The checkbox starts unchecked; setSelectedTransaction enables it only when the selected
        // request sends an Accept-Encoding header.
        _remove_accept_encoding.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Keep the enabled rule when no selection is defined (yet) or
                // the current selection passes the filter; otherwise disable it
                if (_rule_not_compressible.isEnabled()) {
                    if (_selected_transaction == null || _rule_not_compressible._filter.select(_selected_transaction)) {
                        // The rule stays enabled but its verdict changed with the checkbox, so the
                        // cache, viewer and analyzer are refreshed.
                        groupAnalysisCriteriaChanged();
                    } else {
                        _rule_not_compressible.setEnabled(false);
                    }
                }
            }
        });
        return optgroup;
    }

    /**
     * Wraps a filter in a ToggleRule labelled from the BandwidthWizard.urlselection.rule key plus
     * the given suffix, and registers it in _toggle_rules for populateViewer and selectNewUrl.
     * Enabling or disabling routes the filter through addFilter or removeFilter. The button shows
     * pass.gif or fail.gif for the selected transaction, and no image when nothing is selected.
     */
    private ToggleRule createToggleRule(Composite parent, GridDataFactory gdfactory, String text,
            TransactionFilter filter) {
        ToggleRule rule = new ToggleRule(parent, TextFactory.getText("BandwidthWizard.urlselection.rule." + text), filter) {

            @Override
            protected void changeEnabled(boolean enabled) {
                if (enabled) {
                    addFilter(_filter);
                } else {
                    removeFilter(_filter);
                }
            }

            @Override
            public void setVisualApproval(HttpTransaction txn) {
                Image img = null;
                if (txn != null) {
                    if (_filter.select(txn)) {
                        img = _images.get("pass.gif");
                    } else {
                        img = _images.get("fail.gif");
                    }
                }
                _button.setImage(img);
            }
        };
        _toggle_rules.add(rule);
        rule.getControl().setLayoutData(gdfactory.create());
        return rule;
    }

    /**
     * Unlike a toggle rule, a scalar filter joins _group_analysis_rules at once and stays there;
     * only its threshold changes, and each change calls groupAnalysisCriteriaChanged.
     */
    private ScalarRule createScalarRule(Composite parent, GridDataFactory gdfactory, String prefix,
            SpinnerRuleConfig config, String suffix, ScaledViewerFilter filter) {
        ScalarRule rule = new ScalarRule(parent, TextFactory.getText("BandwidthWizard.urlselection.rule." + prefix), config, suffix, filter) {

            @Override
            protected void changeScalar() {
                groupAnalysisCriteriaChanged();
            }
        };
        _group_analysis_rules.addFilter(filter);
        rule.getControl().setLayoutData(gdfactory.create());
        _scalar_rules.add(rule);
        return rule;
    }

    /**
     * Create contents of the tree.
     */
    protected UrlViewer createTree(Composite parent) {

        // Single selection; the explore, recorded and flat factories are passed to the tabbed
        // viewer.
        _viewer = new TabbedSelectableUrlViewer(parent, SWT.SINGLE | SWT.BORDER,
                _explore_viewer, _recorded_viewer, _flat_viewer);

        // Dialog units must be set up from the viewer's font before convertWidthInCharsToPixels
        // sizes the columns below.
        initializeDialogUnits(_viewer.getControl());

        _viewer.addColumn(createSpeedColumn("Speed", EffectiveSpeedMeasurement.INSTANCE), true);

        ColumnConfig sizecolumn = new ColumnConfig();
        sizecolumn._heading = TextFactory.getText("Size");
        sizecolumn.setWidth(convertWidthInCharsToPixels(10));
        sizecolumn._style = SWT.RIGHT;
        sizecolumn._label_provider = new CellLabelProvider() {

            @Override
            public void update(ViewerCell cell) {
                // A group row shows the values of its representative transaction; rows without one
                // stay blank.
                HttpTransaction txn = getTransactionForAnalysis(cell.getElement());
                if (txn != null) {
                    cell.setText(NumberUtil.formatBytes(txn.getMetrics().getResponseSize()));
                }
            }
        };
        setAnalysisSorter(sizecolumn, new Comparator<HttpTransaction>() {

            public int compare(HttpTransaction o1, HttpTransaction o2) {
                return Utils.compareLongs(o1.getMetrics().getResponseSize(), o2.getMetrics().getResponseSize());
            }
        });
        _viewer.addColumn(sizecolumn, true);

        ColumnConfig ttfbcolumn = new ColumnConfig();
        ttfbcolumn._heading = TextFactory.getText("TTFB");
        ttfbcolumn.setWidth(convertWidthInCharsToPixels(6));
        ttfbcolumn._style = SWT.RIGHT;
        ttfbcolumn._label_provider = new CellLabelProvider() {

            @Override
            public void update(ViewerCell cell) {
                HttpTransaction txn = getTransactionForAnalysis(cell.getElement());
                if (txn != null) {
                    cell.setText(DateUtil.toDurationString(
                            txn.getMetrics().getTimeToFirstByte(), 2));
                }
            }
        };
        setAnalysisSorter(ttfbcolumn, new Comparator<HttpTransaction>() {

            public int compare(HttpTransaction o1, HttpTransaction o2) {
                return Utils.compareLongs(o1.getMetrics().getTimeToFirstByte(),
                        o2.getMetrics().getTimeToFirstByte());
            }
        });
        _viewer.addColumn(ttfbcolumn, true);

        // One listener handles post-selection events, which settle after keyboard navigation, and
        // open events, such as a double-click.
        TreeSelectionListener selectionlistener = new TreeSelectionListener();
        _viewer.getPostSelectionProvider().addPostSelectionChangedListener(selectionlistener);
        _viewer.addOpenListener(selectionlistener);

        // Applies the visibility that setRecordings may have stored before the controls existed.
        _viewer.getControl().setVisible(_tree_visible);

        // Expansion level depends on whether a host filter is set
        updateAutoExpansion();

        return _viewer;
    }

    private void updateAutoExpansion() {
        int expansionlevel = -1;
        // Without a host filter the explore tree opens two levels deep; with one, -1 is passed to
        // the sub-factory.
        if (_host_filter == null) {
            expansionlevel = 2;
        }
        _explore_viewer.getSubFactory().setAutoExpansionLevel(expansionlevel);
    }

    /**
     * Creates a speed column that shows and sorts rows by the measurement's bytes per second. The
     * bytes-or-bits choice is read once from SystemProperties when the label provider is created.
     * Example: 125000 bytes per second is shown as 1000000 bits per second when conversion is on.
     */
    private ColumnConfig createSpeedColumn(String name_key, final SpeedMeasurement measurement) {
        ColumnConfig speedcolumn = new ColumnConfig();
        speedcolumn._heading = TextFactory.getText(name_key);
        speedcolumn.setWidth(convertWidthInCharsToPixels(10));
        speedcolumn._style = SWT.RIGHT;
        speedcolumn._label_provider = new CellLabelProvider() {

            public void update(ViewerCell cell) {
                HttpTransaction txn = getTransactionForAnalysis(cell.getElement());
                if (txn == null) {
                    return;
                }
                double speed_bytes = measurement.getSpeedBps(txn);
                String speed_label;
                if (_bytes_to_bits) {
                    speed_label = NumberUtil.formatBitsTransferSpeed((float) (speed_bytes * 8));
                } else {
                    speed_label = NumberUtil.formatBytesTransferSpeed((float) speed_bytes);
                }
                cell.setText(speed_label);
            }
            final boolean _bytes_to_bits = SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled();
        };
        setAnalysisSorter(speedcolumn, new Comparator<HttpTransaction>() {

            public int compare(HttpTransaction o1, HttpTransaction o2) {
                return Double.compare(measurement.getSpeedBps(o1), measurement.getSpeedBps(o2));
            }
        });
        return speedcolumn;
    }

    class TreeSelectionListener implements ISelectionChangedListener, IOpenListener {

        private void updateFromSelection(ISelection selection) {
            setSelectedTransaction(getTransactionForAnalysis(getElement(selection)));
        }
        
        public void selectionChanged(SelectionChangedEvent event) {
            updateFromSelection(event.getSelection());
        }

        public void open(OpenEvent event) {
            updateFromSelection(event.getSelection());
            // Complete here means the opened element resolved to a transaction.
            if (isPageComplete()) {
                // Double clicking will automatically move to the next page
                getContainer().showPage(getNextPage());
            }
        }
    }

    Object getElement(ISelection selection) {
        // Empty or non-structured selections yield null, and setSelectedTransaction(null) then
        // marks the page incomplete.
        Object element = null; // lost selection would be a null selection
        if (!selection.isEmpty() && (selection instanceof IStructuredSelection)) {
            element = ((IStructuredSelection) selection).getFirstElement();
        }
        return element;
    }

    private void setAnalysisSorter(ColumnConfig config, Comparator<HttpTransaction> comp) {
        // Ascending and descending sorters wrap the same comparator, the descending one passed
        // through NotComparator.not.
        config.setElementSorter(
                new TransactionAnalysisComparator(comp),
                new TransactionAnalysisComparator(NotComparator.not(comp)));
    }

    /**
     * Sorts rows by their representative transactions. Rows without one sort after rows with one,
     * and two rows with the same or no transaction are equal. The null handling sits outside the
     * wrapped comparator, so blank rows stay last in both sort directions.
     */
    class TransactionAnalysisComparator implements Comparator<Object> {

        private final Comparator<HttpTransaction> _txn_comparator;

        TransactionAnalysisComparator(Comparator<HttpTransaction> comp) {
            _txn_comparator = comp;
        }

        public int compare(Object o1, Object o2) {
            HttpTransaction t1 = getTransactionForAnalysis(o1);
            HttpTransaction t2 = getTransactionForAnalysis(o2);
            if (t1 == t2) {
                return 0;
            } else if (t1 == null) {
                return 1;
            } else if (t2 == null) {
                return -1;
            }
            return _txn_comparator.compare(t1, t2);
        }
    };

    HttpTransaction getSelectedTransaction() {
        return _selected_transaction;
    }

    /**
     * Records the selection, sets page completion, writes the full URL (or empty text) into the
     * entry field, updates each toggle rule's pass/fail image, and enables the Accept-Encoding
     * option only when the request sends that header.
     */
    protected void setSelectedTransaction(HttpTransaction txn) {
        _selected_transaction = txn;
        setPageComplete(txn != null);
        String url;
        if (txn != null) {
            url = txn.getRequest().getFullURL(txn.isSecure());
        } else {
            url = "";
        }
        // The modify listener is detached while the text is set here. Otherwise it would parse the
        // URL into _manual_url, enable Add and mark the page incomplete right after it was
        // completed.
        _url_entry_field.removeModifyListener(_manual_url_change_listener);
        _url_entry_field.setText(url);
        _url_entry_field.addModifyListener(_manual_url_change_listener);
        // The field now shows the selection's URL, not a manual entry, so Add stays disabled until
        // the user edits it.
        _manual_url = null;
        _add_entered_url.setEnabled(false);
        for (ToggleRule rule : _toggle_rules) {
            rule.setVisualApproval(txn);
        }

        if (txn != null) {
            HttpRequest request = txn.getRequest();
            _remove_accept_encoding.setEnabled(request.getHeaders().findHeaderByID(HeaderID.ACCEPT_ENCODING) >= 0);
            String hostport = request.getRequestLine().getUrl().getHostPort();
            if (hostport == null) {
                hostport = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
            }
        }

        // Selecting a new URL means the text entered manually (if any) is no longer an error
        // Unset message in case an error was previously registered
        setErrorMessage(null);
    }

    /**
     * Picks, from the exact matches that pass the group rules, the one with the latest Date
     * header. A 304 never replaces a non-304 match, and a match without a parsable Date gives way
     * to any later candidate. A candidate without a date never replaces a dated match, and equal
     * dates go to the later candidate. Example: A (200, 10:00), B (304, 11:00), C (200, 09:00)
     * gives A. Returns null when none pass.
     */
    private HttpTransaction getBestTransactionForAnalysis(UrlMatchGroup group) {
        Collection<HttpTransaction> transactions = group.getExactMatches();
        if (transactions.isEmpty()) {
            return null;
        }

        HttpTransaction best_match = null;
        // -1 means no match chosen yet.
        int match_status = -1;
        Date match_time = null;
        for (HttpTransaction txn : transactions) {
            if (!_group_analysis_rules.select(txn)) {
                // transaction must pass filter criteria to be considered
                continue;
            }
            HttpResponse response = txn.getResponse();
            int sc = response.getStatusLine().getStatusCode();
            if (sc == 304 && best_match != null && match_status != 304) {
                // 304 Not Modified won't replace a match that has a full response
                continue;
            }

            // testcase may consist of requests performed at different arbitrary times
            // use the later of the transactions as the best approximation to the current content size
            Date tx_date = null;
            String svr_date = response.getHeaders().getHeaderValueByID(HeaderID.DATE);
            if (svr_date != null) {
                try {
                    tx_date = HttpParsers.parseDate(svr_date);
                } catch (ParseException pe) {
                    Debug.log.out("RecordedUrlSelectionPage.getBestTransaction - unable to parse date header \"" + svr_date + '"');
                }
            }
            // A candidate is skipped when the current match has a date and the candidate has none
            // or an earlier one.
            if (match_time != null && (tx_date == null || tx_date.before(match_time))) {
                continue;
            }

            best_match = txn;
            match_status = sc;
            match_time = tx_date;
        }
        return best_match;
    }

    /**
     * Representative transaction per group, shared with the explore tab's label cache. WeakHashMap
     * keys let groups the viewer drops be garbage-collected.
     */
    final Map<UrlMatchGroup, HttpTransaction> _txn_analysis_map = new WeakHashMap<UrlMatchGroup, HttpTransaction>(100);
    TabbedSelectableUrlViewer _viewer;

    protected HttpTransaction getTransactionForAnalysis(Object element) {
        if (element instanceof HttpTransaction) {
            return (HttpTransaction) element;
        } else if (element instanceof UrlMatchGroup) {
            return lookupTransactionForAnalysis((UrlMatchGroup) element);
        }
        return null;
    }

    HttpTransaction lookupTransactionForAnalysis(UrlMatchGroup group) {
        HttpTransaction match;
        // Null results are cached as well, which is why presence is tested with containsKey
        // instead of a null check on get.
        if (_txn_analysis_map.containsKey(group)) {
            match = _txn_analysis_map.get(group);
        } else {
            match = getBestTransactionForAnalysis(group);
            _txn_analysis_map.put(group, match);
        }
        return match;
    }

    /**
     * Replaces the host filter; null removes it. The same hostname again returns early through the
     * finally block, skipping the analyzer reset. While the field is null, addFilter and
     * removeFilter skip their own resets, so a host switch resets the analyzer once.
     */
    void setHostFilter(String hostname) {
        // The analyzer is detached while the filters change and reset once afterwards
        BandwidthTransactionAnalyzer txn_analyzer = _bandwidth_txn_analyzer;
        _bandwidth_txn_analyzer = null;
        try {
            if (_host_filter != null) {
                if (_host_filter._host.equals(hostname)) {
                    return; // no change
                } else {
                    removeFilter(_host_filter);
                }
            }
            if (hostname == null) {
                _host_filter = null;
            } else {
                _host_filter = new HostnameFilter(hostname);
                addFilter(_host_filter);
            }

            if (_viewer != null) {
                updateAutoExpansion();
            }
        } finally {
            _bandwidth_txn_analyzer = txn_analyzer;
        }

        if (txn_analyzer != null) {
            txn_analyzer.reset();
        }
    }

    void addFilter(TransactionFilter filter) {
        // TransactionAndGroupFilter instances go to the viewer and the selection chain; every
        // other filter joins the group rules and triggers a full criteria refresh.
        if (filter instanceof TransactionAndGroupFilter) {
            if (_viewer != null) {
                _viewer.addFilter((TransactionAndGroupFilter) filter);
            }
            _selection_analysis_rules.addFilter(filter);
            if (_bandwidth_txn_analyzer != null) {
                HttpTransaction candidate = _bandwidth_txn_analyzer.getBestCandidate();
                // Adding a constraint can only remove candidates, so the analyzer is reset only
                // when its current best fails the new filter.
                if (candidate != null && !filter.select(candidate)) {
                    // the current best candidate no longer passes the filter
                    _bandwidth_txn_analyzer.reset();
                }
            }
        } else {
            _group_analysis_rules.addFilter(filter);
            groupAnalysisCriteriaChanged();
        }
    }

    void removeFilter(TransactionFilter filter) {
        if (filter instanceof TransactionAndGroupFilter) {
            if (_viewer != null) {
                _viewer.removeFilter((TransactionAndGroupFilter) filter);
            }
            _selection_analysis_rules.removeFilter(filter);
            if (_bandwidth_txn_analyzer != null) {
                // removing a constraint may admit transactions that were filtered out up to now,
                // so the analysis has to be recomputed
                _bandwidth_txn_analyzer.reset();
            }
        } else {
            _group_analysis_rules.removeFilter(filter);
            groupAnalysisCriteriaChanged();
        }
    }

    void groupAnalysisCriteriaChanged() {
        // The cache is cleared before the refresh, so filters and labels recompute each group's
        // representative transaction under the new criteria.
        _txn_analysis_map.clear();
        if (_viewer != null) {
            _viewer.refresh();
        }
        if (_bandwidth_txn_analyzer != null) {
            _bandwidth_txn_analyzer.reset();
        }
    }

    /**
     * Safe to call before createControl: recordings and visibility are stored and applied when the
     * controls are created. The old analyzer is disposed first in either case.
     */
    public void setRecordings(Collection<HTTPTestCase> recordings, boolean treevisible) {
        disposeTransactionAnalyzer();
        _recordings = recordings;
        if (_viewer != null) {
            populateViewer();
        }

        setTreeVisible(treevisible);
    }

    private void setTreeVisible(boolean visible) {
        _tree_visible = visible;
        if (_viewer != null) {
            _viewer.getControl().setVisible(visible);
        }
    }

    /**
     * Requires _viewer. Replaces the analyzer with a new one over the current recordings. When
     * nothing is selected, it selects the analyzer's best candidate. If none passes the enabled
     * toggles, every enabled toggle is switched off and the analysis retried, and then every
     * toggle that the chosen candidate passes is switched on.
     */
    private void populateViewer() {
        disposeTransactionAnalyzer();
        _viewer.setInput(_recordings);

        assert _bandwidth_txn_analyzer == null;
        BandwidthTransactionAnalyzer txn_analyzer = new BandwidthTransactionAnalyzer(_toggle_rules, 
                _selection_analysis_rules, _viewer.getControl().getDisplay(),
                _recordings);

        if (_viewer.getSelection().isEmpty()) {
            HttpTransaction candidate = txn_analyzer.getBestCandidate();
            if (candidate == null) {
                // No candidate passes the enabled rules: disable them and try again
                boolean refresh = false;
                for (ToggleRule rule : _toggle_rules) {
                    if (rule.isEnabled()) {
                        rule.setEnabled(false);
                        refresh = true;
                    }
                }
                if (refresh) {
                    // Only if filters have changed is the best transaction re-evaluated
                    txn_analyzer.reset();
                    candidate = txn_analyzer.getBestCandidate();
                }
            }

            if (candidate != null) {
                _viewer.select(Collections.singleton(candidate));
                for (ToggleRule rule : _toggle_rules) {
                    if (!rule.isEnabled() && rule._filter.select(candidate)) {
                        rule.setEnabled(true);
                    }
                }
            }
        }

        // The listener and field are set last, so any filter change triggered above finds no
        // analyzer in the field and does not reset this one.
        txn_analyzer.addListener(_bandwidth_txn_listener);
        _bandwidth_txn_analyzer = txn_analyzer;
    }

    void initInWizardContext(NetworkContext nc) {
        // Content saving goes through LargeTransactionRecordingContext; recordNewTestcase sets the
        // delegate back to the recording default when it finishes.
        nc.setContentSaveDelegate(LargeTransactionRecordingContext.INSTANCE);
        // No incoming speed limit, because that would interfere with the measured speed
        nc.setIncomingBandwidthLimit(NetworkSpeedSettingManager.UNLIMITED);
    }

    /**
     * Records a browser session into a reusable recording test case. The page is disabled except
     * the manual URL section, and the recorder is configured with the default browser, repository
     * and test case. The browser is launched, and the runnable waits on the launcher thread until
     * it ends or the user cancels. The finally block puts back the prior page-grouping and
     * streaming values, sets the content-save delegate to the recording default, and clears the
     * recorder's browser, repository and test case.
     */
    void recordNewTestcase() {
        if (_recorded_testcase == null) {
            _recorded_testcase = new HTTPTestCase(TextFactory.getText("BandwidthWizard.urlselection.recording.name"));
        }

        // disable the page, except the manual URL section, while the browser is being launched
        Control pagectrl = getControl();

        ControlEnableState pagectrl_state =
                ControlEnableState.disable(pagectrl, Collections.singletonList(_manual_url_selection_section));

        // This will _always_ set the recordings viewable
        setRecordings(Collections.singletonList(_recorded_testcase), true);

        // The repository is read on the UI thread before the forked runnable starts, and the
        // runnable uses only this captured value.
        final Repository repo = getRepository();
        try {
            getContainer().run(true, true, new IRunnableWithProgress() {

                @SuppressWarnings("synthetic-access")
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    monitor.beginTask(TextFactory.getText("Recording..."), IProgressMonitor.UNKNOWN);

                    Browser browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();

                    Recorder recorder = Recorder.getInstance();
                    recorder.setBrowser(browser);
                    recorder.setRepository(repo);
                    recorder.setTestcase(_recorded_testcase);
                    NetworkContext nc = recorder.getNetworkContext();
                    initInWizardContext(nc); // no speed restrictions for full speed recordings
                    WebPageGrouper grouper = recorder.getWebPageGrouper();
                    boolean recpages = grouper.isRecordWebPpages();
                    // Page grouping is turned off and streaming on for the recording; the prior
                    // values are kept so the finally block can put them back.
                    grouper.setRecordWebPages(false);
                    SystemProperties sysprops = SystemProperties.getInstance();
                    boolean streaming = sysprops.isStreamingEnabled();
                    sysprops.setStreamingEnabled(true);
                    recorder.setRecording(true);
                    Thread launched = BrowserLaunchSynchronizer.configureAndLaunchBrowser(browser, SystemProperties.getInstance().getDiagnosticPageURL(), recorder);
                    // Registering the thread lets stopRecording or a later recording interrupt it,
                    // and blocks manual fetches by Enter while it runs.
                    setRecordingThread(launched);

                    // The page's enable state is restored on the UI thread as soon as the browser
                    // is launched, while the recording continues.
                    pagectrl.getDisplay().syncExec(new Runnable() {

                        public void run() {
                            pagectrl_state.restore();
                        }
                    });

                    try {
                        do {
                            if (monitor.isCanceled()) {
                                throw new InterruptedException();
                            }
                            // Joining for at most one second at a time means a cancel is noticed
                            // within about a second.
                            launched.join(1000);
                        } while (launched.isAlive());
                    } catch (InterruptedException ie) {
                        // clear the reference since this thread is basically done
                        _browser_launcher.compareAndSet(launched, null);
                        launched.interrupt();
                        throw ie;
                    } finally {
                        recorder.setRecording(false);
                        sysprops.setStreamingEnabled(streaming);
                        grouper.setRecordWebPages(recpages);
                        nc.setContentSaveDelegate(NetworkContext.RECORDING_SAVE_DELEGATE);
                        recorder.setTestcase(null);
                        recorder.setRepository(null);
                        recorder.setBrowser(null);
                    }

                    monitor.done();
                }
            });
        } catch (InterruptedException e1) {
            // user canceled
        } catch (InvocationTargetException ite) {
            Debug.log.out("RecordedUrlSelectionPage.recordNewTestcase() - unable to complete recording", ite);
            setErrorMessage(ExceptionUtils.getMessageForUser(ite));
        }

        // Restoring again after the run also covers paths where the runnable failed before
        // reaching its own restore.
        pagectrl_state.restore();
        // Button states are refreshed because the selection, and with it page completion, may have
        // changed during the recording.
        getContainer().updateButtons();
    }

    void stopRecording() {
        setRecordingThread(null);
    }

    void setRecordingThread(Thread t) {
        // getAndSet hands back the previous thread atomically, so only one caller interrupts it;
        // passing null just stops the current one.
        Thread active = _browser_launcher.getAndSet(t);
        if (active != null) {
            active.interrupt();
        }
    }

    private void disposeTransactionAnalyzer() {
        if (_bandwidth_txn_analyzer != null) {
            _bandwidth_txn_analyzer.dispose();
            _bandwidth_txn_analyzer = null;
        }
    }

    public void dispose() {
        super.dispose();
        disposeTransactionAnalyzer();
        // The shared static-content analyzer is closed only here, after the transaction analyzer
        // is disposed.
        _static_analyzer.close();
    }

    Repository getRepository() {
        return getBandwidthWizard()
                .getRepository();
    }

    private BandwidthTestWizard getBandwidthWizard() {
        return (BandwidthTestWizard) getWizard();
    }

    public void complete() {
        BandwidthTestWizard wizard = getBandwidthWizard();
        // Passes the current recordings and selection to the wizard; revert() clears both there.
        wizard.setRecordings(_recordings);
        wizard.setTransaction(_selected_transaction);
    }

    public void revert() {
        BandwidthTestWizard wizard = getBandwidthWizard();
        wizard.setRecordings(null);
        wizard.setTransaction(null);
    }

    private final TestcaseListUrlViewerFactory<UrlGroupViewerFactory> _explore_viewer =
            new TestcaseListUrlViewerFactory<UrlGroupViewerFactory>(new UrlGroupViewerFactory());
    private final UrlViewerFactory _recorded_viewer = new OrderedUrlTreeFactory();
    private final UrlViewerFactory _flat_viewer = new FlatUrlViewerFactory(false);
    private final List<ToggleRule> _toggle_rules = new LinkedList<ToggleRule>();
    private final List<ScalarRule> _scalar_rules = new LinkedList<ScalarRule>();
    ImageRegistry _images;
    private Composite _manual_url_selection_section;
    Text _url_entry_field;
    Button _add_entered_url;
    HttpUrl _manual_url;
    private Button _remove_accept_encoding;
    private boolean _tree_visible = true;
    /**
     * Decides each group's representative transaction and filters the recorded and flat tabs;
     * scalar filters and non-group toggle filters live here.
     */
    final AndTransactionFilter _group_analysis_rules = new AndTransactionFilter();
    /**
     * Contains _group_analysis_rules plus the TransactionAndGroupFilter instances, and is given to
     * the analyzer in populateViewer.
     */
    private final AndTransactionFilter _selection_analysis_rules = new AndTransactionFilter();
    private HostnameFilter _host_filter = null;
    ToggleRule _rule_not_compressible;
    private Collection<HTTPTestCase> _recordings;
    HttpTransaction _selected_transaction;
    HTTPTestCase _recorded_testcase = null;
    private HTTPTestCase _added_transactions = null;
    /**
     * Atomic because the recording runnable writes it off the UI thread while the UI thread reads
     * it for Enter handling and stopRecording.
     */
    final AtomicReference<Thread> _browser_launcher = new AtomicReference<Thread>();
    /**
     * Null while detached during host filter changes or before populateViewer; every caller checks
     * for null before using it.
     */
    private BandwidthTransactionAnalyzer _bandwidth_txn_analyzer;
    final HttpTransactionAnalyzer _static_analyzer = new HttpTransactionAnalyzer();
    /**
     * Selects each candidate transaction discovered by the analyzer in the viewer.
     */
    private final BandwidthTransactionAnalysisListener _bandwidth_txn_listener = new BandwidthTransactionAnalysisListener() {

        public void candidateDiscovered(HttpTransaction txn) {
            if (_viewer != null && txn != null) {
                _viewer.select(Collections.singleton(txn));
            }
        }
    };
    private final ModifyListener _manual_url_change_listener = new ModifyListener() {

        public void modifyText(ModifyEvent e) {
            String url = _url_entry_field.getText();
            try {
                // Any text that HttpUrl rejects by throwing leaves _manual_url null, which keeps
                // Add disabled.
                _manual_url = new HttpUrl(url);
            } catch (Exception ex) {
                _manual_url = null;
            }

            _add_entered_url.setEnabled(_manual_url != null);
            // The transaction in the viewer may not match the new URL
            setPageComplete(false);
        }
    };
}
