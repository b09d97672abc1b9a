/*
 * Composite editors such as those of SubEditorFactory pass the same hints map on to their inner
 * editors.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import java.util.Map;

/**
 * Something that adapts its presentation to hints (named settings) given by its container.
 */
public interface Hintable
{
	public void hint(Map<String, Object> hints);
}
