package com.dalvinia.plugin.wpicore.jface;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/** Gives the rows of {@link ColorfulTag}s, and an icon, that stand for an element in a viewer. */
public interface IColorfulTagLabelProvider
{
   /** The rows of tags, top row first. */
   List<List<ColorfulTag>> getColorfulTags(Object element);

   /** The icon drawn before the tags, or <code>null</code>. */
   Image getIcon(Object element);
}
