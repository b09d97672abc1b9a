package org.eclipse.wst.jsdt.internal.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.wst.jsdt.ui.text.JavaScriptTextTools;

/**
 * Small stand-in for the WST JSDT UI plug-in class, written from its callers: hands out the shared
 * JavaScript text tools and a preference store.
 */
public class JavaScriptPlugin
{
  private static final JavaScriptPlugin _default = new JavaScriptPlugin();

  private final JavaScriptTextTools _text_tools = new JavaScriptTextTools();
  private final IPreferenceStore _store = new PreferenceStore();

  public static JavaScriptPlugin getDefault()
  {
    return _default;
  }

  public JavaScriptTextTools getJavaTextTools()
  {
    return _text_tools;
  }

  public IPreferenceStore getCombinedPreferenceStore()
  {
    // An empty in-memory store here; JSDT's combines the plug-in's and editors' stores.
    return _store;
  }
}
