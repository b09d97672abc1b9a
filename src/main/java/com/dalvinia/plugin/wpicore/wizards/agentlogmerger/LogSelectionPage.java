/*
 * Shows pending agent logs as a checklist, with a read-only text box under it for details of the
 * selected log. setSources must come after createControl, since it uses the viewer. getLogsToMerge
 * splits the ticked logs: the ones with results go back to the caller. For the others, their
 * remote files are queued on the wizard for deletion, and the merger is told to ignore their
 * sources.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.IFilePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Lists the agent logs waiting to be merged, each with a tick. A ticked log that has matching
 * results is merged into them; a ticked log without results is deleted from its agents.
 */
class LogSelectionPage extends WizardPage
{
    private CheckboxTableViewer _viewer;
    private Text _details;

    LogSelectionPage()
    {
        super("LogSelectionPage");
        setTitle(TextFactory.getText("LogSelectionPage.title"));
        setDescription(TextFactory.getText("LogSelectionPage.description"));
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite body = new Composite(parent, SWT.NONE);
        body.setLayout(new GridLayout(1, false));
        // SWT.SINGLE allows one selected row, which is the one the details box describes.
        _viewer = CheckboxTableViewer.newCheckList(body, SWT.BORDER | SWT.SINGLE);
        _viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        _viewer.setContentProvider(ArrayContentProvider.getInstance());
        _viewer.setLabelProvider(new LabelProvider());
        _details = new Text(body, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        // The details box is about five text lines high and does not grow vertically.
        gd.heightHint = convertHeightInCharsToPixels(5);
        _details.setLayoutData(gd);
        _viewer.addSelectionChangedListener(e -> {
            Object log = ((IStructuredSelection)e.getSelection()).getFirstElement();
            // When the selection is cleared, the element is null and the box is emptied. Otherwise
            // each element is cast to MergableLog.
            _details.setText(log == null ? "" : ((MergableLog)log).getDescriptiveMessage(Text.DELIMITER));
        });
        setControl(body);
    }

    /**
     * Shows the logs; those with results to merge into start ticked.
     */
    void setSources(Collection<MergableLog> logs)
    {
        // The input must be set first, since check states can only be set on elements the viewer
        // already shows.
        _viewer.setInput(logs);
        for (MergableLog log : logs)
            _viewer.setChecked(log, log.isMergable());
    }

    /**
     * @return the ticked logs that can be merged; the ticked ones that cannot are queued in the
     *         wizard for deletion from their agents.
     */
    Collection<MergableLog> getLogsToMerge()
    {
        // The page works only inside a LogMergeWizard; another wizard throws ClassCastException.
        LogMergeWizard wizard = (LogMergeWizard)getWizard();
        List<MergableLog> merge = new ArrayList<MergableLog>();
        // Only ticked logs are considered; unticked ones are neither merged nor deleted.
        for (Object o : _viewer.getCheckedElements())
        {
            MergableLog log = (MergableLog)o;
            if (log.isMergable())
            {
                merge.add(log);
                continue;
            }
            // The remote file locations are grouped by their source's configuration. The HashSet
            // removes duplicates, so calling this twice queues each file only once.
            for (AgentLogFileSource source : log._sources)
                wizard._logs_to_remove.computeIfAbsent(source._configuration, c -> new HashSet<IFilePath>())
                    .add(source._description.getRemoteFileLocation());
            // The merger is told to ignore these sources, so the logs being deleted are not
            // merged.
            wizard._log_merger._sources.ignore(log._sources);
        }
        return merge;
    }
}
