/*
 * Exports the single selected dataset to a CSV file chosen in a save dialog. The dataset is
 * wrapped in a DatasetExportProvider and written by CsvStatsExporter, and write failures are
 * logged rather than shown to the user.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetExportProvider;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.CsvStatsExporter;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class ExportDatasetAction extends Action
{
    public ExportDatasetAction(NavigatorSelection selection)
    {
        _selection = selection;
        setText(TextFactory.getText("Dataset...")); //$NON-NLS-1$
        // This requires exactly one resource and exactly one dataset in the selection. run relies
        // on it to take the first dataset without checking for an empty set.
        setEnabled(selection.getResources().size() == 1 && selection.getSelectedDatasets().size() == 1);
    }

    @Override
    public void run()
    {
        DataSet selected_dataset = _selection.getSelectedDatasets().iterator().next();
        
        FileDialog saveDialog = new FileDialog(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                SWT.SAVE);
        saveDialog.setText(TextFactory.getText("NavigatorView.export.title")); //$NON-NLS-1$
        // The *.csv filter comes first, and *.* lets the user see and pick any file.
        String[] filterExtensions = { "*.csv", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
        saveDialog.setFilterExtensions(filterExtensions);
        String selectedFile = saveDialog.open();
        // A null result means the dialog was cancelled, and an empty path is treated the same way.
        if (selectedFile == null || selectedFile.equals(""))  //$NON-NLS-1$
        { return; }

        File file = new File(selectedFile);
        CsvStatsExporter exporter = new CsvStatsExporter(new DatasetExportProvider(selected_dataset));
        // An IOException is only logged. The user gets no message, and the method still goes on to
        // write the final log line.
        try {
            exporter.export(file);
        } catch (IOException e) {
            Debug.log.out("While exporting a dataset", e); //$NON-NLS-1$
        }
        Debug.log.out("NavigatorView.handleExport() - export to: " + file.getPath()); //$NON-NLS-1$
    }

    
    private NavigatorSelection _selection;

}
