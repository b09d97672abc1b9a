package org.eclipse.nebula.widgets.xviewer;

/**
 * Small stand-in for the Nebula XViewer library, written from its callers: the XViewer plug-in class, used only as the source named in log entries.
 */
public class Activator
{
}
