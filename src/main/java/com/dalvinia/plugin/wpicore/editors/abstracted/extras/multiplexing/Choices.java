/*
 * Builds EditableChoice lists for fixed values. Each constant choice has a label and no image, and
 * creates its constant whatever the previous value was. It recognizes values equal to the
 * constant, and its editor is only the switcher control. booleans lists true and then false, and
 * fromEnum adds one choice per enum constant in declaration order, labelled by toString.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class Choices
{
  public static List<EditableChoice<Boolean>> booleans(final String s_true, final String s_false)
  {
    final List<EditableChoice<Boolean>> result = new ArrayList<EditableChoice<Boolean>>();
    result.add(constant(s_true, true));
    result.add(constant(s_false, false));
    return result;
  }

  public static <E extends Enum<E>> List<EditableChoice<E>> fromEnum(final Class<E> enumeration)
  {
    final E[] ks = enumeration.getEnumConstants();
    final List<EditableChoice<E>> result = new ArrayList<EditableChoice<E>>();
    for (final E e : ks)
    {
      // Labels come from toString, so an enum that overrides toString shows that text instead of
      // the constant name.
      result.add(constant(e.toString(), e));
    }
    return result;
  }

  public static <E> EditableChoice<E> constant(final String label, final E constant)
  {
    return new EditableChoice<E>() {

      public String getName()
      {
        return label;
      }

      public ImageDescriptor getImageDescriptor()
      {
        return null;
      }

      public E create(final Object previous)
      {
        // The previous value is ignored, so switching to a constant drops any earlier state.
        return constant;
      }

      public boolean recognize(final Object this_choice)
      {
        // equals is called on the constant, so the constant must not be null; comparing against a
        // null value returns false.
        return constant.equals(this_choice);
      }

      public EditorFactory<E> getEditorFactory(final ControlFactory switcher)
      {
        // A constant has nothing to edit, so its editor is just the switcher.
        return EditorFactories.wrapControlFactory(switcher);
      }

    };
  }
}
