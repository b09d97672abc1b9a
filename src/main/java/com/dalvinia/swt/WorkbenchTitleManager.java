/*
 * Lazily created singleton that builds one title from the product name and the best licensed
 * application mode, then writes it to the shell of every open workbench window.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.ApplicationMode;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Keeps the workbench window titles showing the product name and the application mode.
 */
public class WorkbenchTitleManager
{
    public static synchronized WorkbenchTitleManager getInstance()
    {
        if (_instance == null)
            _instance = new WorkbenchTitleManager();
        return _instance;
    }

    /** Sets the title of every workbench window; call on the display thread. */
    public void updateWindowTitle()
    {
        IProduct product = Platform.getProduct();
        // Without a product, the name part is empty. Without a mode, the plain name is used and
        // the TextFactory pattern is skipped.
        String title = product != null ? product.getName() : "";
        ApplicationMode.Mode mode = ApplicationMode.getInstance().getBestLicensedMode();
        if (mode != null)
            title = TextFactory.getText("WorkbenchTitleManager.title", new Object[] { title, mode.toString() });
        // Windows whose shell is missing or already disposed are skipped.
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
            if (window.getShell() != null && !window.getShell().isDisposed())
                window.getShell().setText(title);
    }

    private static WorkbenchTitleManager _instance;
}
