/*
 * Editor that shows a locale-specific welcome page in an embedded browser, with a "show on
 * startup" checkbox below it. A location listener intercepts http navigation: the support address
 * opens the support wizard, other web links go to the external default browser, and each kind of
 * link is counted in the session usage log. Only WPWelcomeInput is accepted. The auto-start flag
 * is kept in the plugin's SETTINGS dialog-settings section under SHOW_WELCOME; the checkbox writes
 * it through setAutoStart, and startup reads it through isAutoStartEnabled before calling
 * WPWelcome.launch.
 */
package com.dalvinia.plugin.wpicore.welcome;

import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserLaunchContext;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.EclipseTranslationHelper;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

public class WPWelcomeEditor extends EditorPart
{
   public static final String ID_EDITOR = "com.dalvinia.plugin.wpicore.welcome.WPWelcomeEditor";
   
   public WPWelcomeEditor()
   {
      
   }
  
   
   @Override
   public void createPartControl(Composite parent)
   {
      // Layout Composite Page
      parent.setLayout(new FillLayout());
      Composite body = new Composite(parent, SWT.NONE);
      body.setLayout(new BorderLayout());
     
      _browser = new Browser(body, SWT.BORDER);
      _browser.setLayoutData(BorderLayout.CENTER);
      /**
       * Links to web pages open in an external browser; the support link opens the support wizard.
       */
      _browser.addLocationListener(new LocationListener()
      {   
         public void changing(LocationEvent event)
         {
            Process launched = null;
            // Locations that don't start with "http", such as the bundled welcome page itself,
            // load normally inside the embedded browser.
            if (!event.location.startsWith("http"))
               return;
            // matches() must cover the whole location, so a support URL with any path after the
            // optional trailing slash falls to the external-browser branch.
            if (event.location.matches("http(s)?://support.vendor(inc)?.example(/)?"))
            {
               UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_WELCOME_SUPPORT_LINK);
               SupportWizard.launchWizard(getSite().getShell());
               // Cancelling the navigation keeps the embedded browser on the welcome page while
               // the wizard is open.
               event.doit = false;
            }
            else
            {
               UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_WELCOME_VIDEO_LINK);
               try
               {
                  launched = BrowserConfigurationManager.getInstance().getDefaultBrowser().displayURL(event.location, BrowserLaunchContext.INDEPENDENT_PROCESS);
               }
               catch (IOException ie)
               {
                  Debug.log.out("WPWelcomeEditor$LocationListener.changing - unable to start new browser", ie);
               }
               // Navigation is cancelled only when an external browser process came back; if
               // displayURL threw or returned null, the link opens inside the embedded browser
               // instead.
               event.doit = launched==null;
            }

         }
         
         public void changed(LocationEvent event) { }
      });
      // set the browser contents to html/welcome/welcome.html in the user's locale
      URL url = EclipseTranslationHelper.getLocaleSpecificResourceURL("html/welcome/welcome.html");
      // If no localized resource is found, the browser is left blank but the checkbox is still
      // created.
      if (url!=null)
         _browser.setUrl(url.toExternalForm());
      
      final Button show_on_startup = new Button(body, SWT.CHECK);
      show_on_startup.setText(TextFactory.getText("Show_on_startup"));
      // The checkbox starts from the stored flag, and each toggle writes the new value straight to
      // the dialog settings.
      show_on_startup.setSelection(WPWelcomeEditor.isAutoStartEnabled());
      show_on_startup.setLayoutData(BorderLayout.SOUTH); 
      show_on_startup.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            WPWelcomeEditor.setAutoStart(((Button)e.widget).getSelection());
         }
   
      });
      
      /* Help ID */
      getSite().getWorkbenchWindow().getWorkbench().getHelpSystem().setHelp(parent, "com.dalvinia.analyzer.help.welcome_editor");
      
   }

   
   @Override
   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      // Throwing PartInitException makes the workbench refuse to open this editor on any other
      // kind of input.
      if (!(input instanceof WPWelcomeInput))
         throw new PartInitException("Invalid Input: Must be WPWelcomeInput");
      
      setSite(site);
      setInput(input);
      setPartName(input.getName());
      setTitleToolTip(input.getToolTipText());
   }
   

   @Override
   public void doSave(IProgressMonitor monitor)
   {
      // no op
   }

   
   @Override
   public void doSaveAs()
   {
      // no op
   }

   
   @Override
   public boolean isSaveAsAllowed()
   {
      // Together with isDirty always returning false, this means the workbench never asks to save,
      // so the no-op save methods are never needed.
      return false;
   }
   

   @Override
   public boolean isDirty()
   {
      return false;
   }

   
   @Override
   public void setFocus()
   {
      // Relies on createPartControl having already created the browser.
      _browser.setFocus();
   }
   
   
   /**
    * Used in conjunction with {@link #startup()}, this is an indicator of whether or not this editor 
    * will automatically launch on startup.
    */
   public static boolean isAutoStartEnabled()
   {
      IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
      String openWelcome = settings.get(SHOW_WELCOME);
      // Returns false only when a value is stored and it does not parse as "true"
      // (case-insensitive). A missing key gives true, so auto-start is on by default. For example,
      // "false" or "no" gives false, and no entry gives true.
      if (openWelcome != null && !Boolean.parseBoolean(openWelcome))
      {
         return false;
      }
      else
         return true;
   }
   
   
   /**
    * Set the setting for {@link #isAutoStartEnabled()}
    * @see #SHOW_WELCOME
    */
   public static void setAutoStart(boolean auto_start)
   {
      IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
      settings.put(SHOW_WELCOME, Boolean.toString(auto_start));
   }
   
   
   /**
    * Automatically launch the Welcome part under the right conditions.  True is returned to indicate
    * that the welcome was launched.
    * 
    * @see #isAutoStartEnabled()
    */
   public static boolean startup()
   {
      if (isAutoStartEnabled())
         return WPWelcome.launch(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
      else
         return false;
   }
   
   
   /**
    * Setting for whether or not the Welcome editor should be automatically shown on startup.
    */
   public static final String SHOW_WELCOME = "showWelcome"; //$NON-NLS-1$
   /**
    * Welcome View Settings
    */
   public static final String SETTINGS = "WelcomeView.SETTINGS";   //$NON-NLS-1$
   
   private Browser _browser;
}
