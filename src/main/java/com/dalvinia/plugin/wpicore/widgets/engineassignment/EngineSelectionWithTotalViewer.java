/*
 * Shows a top row with a recommendation pass/fail icon, a bold "Total_Engines" label, an enlarged
 * spinner and a recommendation label, and places a client EngineSelectionViewer in a full-width
 * row below it. The spinner and the client are kept in step both ways: editing the spinner asks
 * the client for that many selected engines, and a client selection change writes the client's
 * count back into the spinner. Each direction raises the other listener's _ignore flag while it
 * writes, so one change does not bounce back. Configuration, validation, read-only state and the
 * more-engines hint are passed on to the client, so setClient must run before they are used.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ResourceDisposer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class EngineSelectionWithTotalViewer extends EngineSelectionViewer {
    /**
     * Reacts to spinner edits by pushing the new total into the client and then notifying this
     * viewer's listeners. It does nothing while updateTotalEngineCount(int) is writing the
     * spinner.
     */
    class TotalChangeListener implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            if (_ignore)
                return;
            updateClientEngineCount();
            fireEngineSelectionsChanged();
        }

        // set while the spinner is updated programmatically, to avoid feedback loops
        boolean _ignore = false;
    }
    /**
     * Registered on the client in setClient. It recomputes the spinner from the client's count and
     * notifies listeners, unless updateClientEngineCount is the one changing the client.
     */
    class SelectionChangeListener implements EngineSelectionListener {
        @Override
        public void engineSelectionChanged() {
            if (_ignore)
                return;
            updateTotalEngineCount();
            fireEngineSelectionsChanged();
        }
        // set while the client selection is updated programmatically, to avoid feedback loops
        boolean _ignore = false;
    }

    public EngineSelectionWithTotalViewer(Composite parent, EngineCountRecommendation rec) {
        _control = new Composite(parent, SWT.NONE);
        
        // The four columns hold the icon, label, spinner and recommendation label, and the client
        // control added later spans all of them on its own row.
        _control.setLayout(new GridLayout(TOP_ROW_COLUMN_COUNT, false));
        
        EngineRecommendationPassFailIcon icon = new EngineRecommendationPassFailIcon(_control, rec, this);
        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        Point iconsize = icon.getRecommendedSize();
        gd.widthHint = iconsize.x;
        gd.heightHint = iconsize.y;
        icon.getControl().setLayoutData(gd);
        
        Label lbl = new Label(_control, SWT.NONE);
        lbl.setText(TextFactory.getText("Total_Engines"));
        lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        adjustFont(lbl, 2, SWT.BOLD);
        _total_engine_count = new Spinner(_control, SWT.BORDER);
        // Sets value 0, range 0 to _current_maximum, no decimals, step 1 and page step 25. The
        // maximum is already 9999 here because field initializers run before the constructor body.
        _total_engine_count.setValues(0, 0, _current_maximum, 0, 1, 25);
        _total_engine_count.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        _total_engine_count.addModifyListener(_total_listener);
        adjustFont(_total_engine_count, 2, -1);
        
        EngineRecommendationLabel reclabel = new EngineRecommendationLabel(_control, rec);
        reclabel.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }
    
    /**
     * Builds a font from the control's current one. It adds size to each FontData height, so a 9
     * pt font with size 2 becomes 11 pt, and it replaces the style only when style is zero or
     * more, so -1 keeps the existing style. The new font is tied to the control's disposal because
     * SWT fonts are not freed automatically.
     */
    private static void adjustFont(Control ctrl, int size, int style) {
        Font oldfont = ctrl.getFont();
        FontData[] fontdata = oldfont.getFontData();
        for (FontData fd : fontdata) {
            if (size != 0)
                fd.setHeight(size + fd.getHeight());
            if (style >= 0)
                fd.setStyle(style);
        }
        Font newfont = new Font(ctrl.getDisplay(), fontdata);
        ResourceDisposer.disposeWithWidget(newfont, ctrl);
        ctrl.setFont(newfont);
    }
    
    @Override
    public int countSelectedEngines() {
        return _total_engine_count.getSelection();
    }

    /**
     * Returns how far the spinner fell short of the request after clamping to its range. With
     * maximum 9999, asking for 10001 leaves 9999 and returns 2, and asking for -3 leaves 0 and
     * returns -3.
     */
    @Override
    public int setSelectionCount(int engines) {
        _total_engine_count.setSelection(engines);
        int updated = _total_engine_count.getSelection();
        return engines - updated;
    }

    /**
     * Parent for creating the client control, so that the spanning GridData set in setClient
     * applies under this composite's GridLayout.
     */
    public Composite getClientComposite() {
        return _control;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer#getControl()
     */
    @Override
    public Control getControl() {
        return _control;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer#configure(com.webperfcenter.trainer.model.engines.
     * EngineAssignmentConfigurationBuilder)
     */
    @Override
    public void configure(EngineAssignmentConfigurationBuilder builder) {
        _client.configure(builder);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer#validate()
     */
    @Override
    public ValidationResult validate() {
        return _client.validate();
    }

    /**
     * Can be called only once. It hooks the client's selection changes, gives the client's control
     * a full row that grows both ways, then copies the client's count into the spinner and
     * notifies listeners.
     */
    public void setClient(EngineSelectionViewer client) {
        if (_client != null)
            throw new IllegalStateException("client already set");
        _client = client;
        _client.addAssignmentListener(_table_listener);
        _client.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, TOP_ROW_COLUMN_COUNT, 1));
        updateTotalEngineCount();
        fireEngineSelectionsChanged();
    }
    
    /**
     * Raises the spinner maximum when the client reports more engines than it allows, then re-lays
     * out the row so the wider value fits. The maximum only grows.
     */
    void updateTotalEngineCount() {
        int engines = _client.countSelectedEngines();
        if (engines > _current_maximum) {
            _current_maximum = engines;
            _total_engine_count.setMaximum(_current_maximum);
            _total_engine_count.getParent().layout();
        }
        
        updateTotalEngineCount(engines);
    }
    /**
     * The finally clears the mute flag even if setSelection throws, so later user edits are not
     * ignored.
     */
    private void updateTotalEngineCount(int engines) {
        _total_listener._ignore = true;
        try {
            _total_engine_count.setSelection(engines);
        } finally {
            _total_listener._ignore = false;
        }
    }
    
    /**
     * A nonzero remainder from the client means it could not reach the spinner's count.
     */
    void updateClientEngineCount() {
        if (_client == null)
            return;
        int engines = _total_engine_count.getSelection();
        int remaining;
        _table_listener._ignore = true;
        try {
            remaining = _client.setSelectionCount(engines);
        } finally {
            _table_listener._ignore = false;
        }
        // For example, the spinner asks for 8 but the client can reach only 6 and returns 2. The
        // spinner is reset to 6, the display beeps and the client's more-engines hint is shown.
        if (remaining != 0) {
            updateTotalEngineCount(engines - remaining);
            _control.getDisplay().beep();
            showGetMoreEnginesHint();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer#setReadOnly(boolean)
     */
    @Override
    public void setReadOnly(boolean readonly) {
        // Only the spinner is disabled here; the client handles its own controls.
        _total_engine_count.setEnabled(!readonly);
        _client.setReadOnly(readonly);
    }

    /* (non-Javadoc)
     * @see com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSelectionViewer#showGetMoreEnginesHint()
     */
    @Override
    public boolean showGetMoreEnginesHint() {
        return _client.showGetMoreEnginesHint();
    }

    private final Composite _control;
    private final Spinner _total_engine_count;
    private EngineSelectionViewer _client;
    private final TotalChangeListener _total_listener = new TotalChangeListener();
    private final SelectionChangeListener _table_listener = new SelectionChangeListener();
    /**
     * Initial spinner maximum, which updateTotalEngineCount raises whenever the client reports
     * more.
     */
    private int _current_maximum = 9999; // MAGIC NUMBER
    private static int TOP_ROW_COLUMN_COUNT = 4;
}
