/*
 * Answers annotation questions from the annotation itself: its type is its getType, every
 * annotation counts as multi-line, and an annotation is temporary exactly when it is not
 * persistent.
 */
package com.dalvinia.jface;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;

/**
 * Annotation access with no dependencies: an annotation's type is its own type, and none is
 * temporary.
 */
public class SimpleAnnotationAccess implements IAnnotationAccess
{
    public Object getType(Annotation annotation)
    {
        return annotation.getType();
    }

    public boolean isMultiLine(Annotation annotation)
    {
        return true;
    }

    public boolean isTemporary(Annotation annotation)
    {
        return !annotation.isPersistent();
    }
}
