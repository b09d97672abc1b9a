/*
 * Keeps EditableChoice objects in the order they were added and builds editors by dispatching a
 * value to the first choice that recognizes it. The factory for that choice is given a switcher
 * (fancy or simple style) over all registered choices, so the user can replace the value with one
 * created by another choice. add, addAll and withSwitcherStyle return this for chaining. The
 * switcher style is read each time a control is created, not when a factory is built.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Given instances of {@link EditableChoice}, produces an {@link EditorFactory} which uses a
 * {@link EditableChoice} *subclass* to recognize its own input data, and delegates to it for its own internal state
 */
public class ChoiceMultiplexer<E>
{
  private final List<EditableChoice<E>> _choices;

  public ChoiceMultiplexer()
  {
    this._choices = new ArrayList<EditableChoice<E>>();
  }

  @SuppressWarnings("unchecked")
  public <K extends E> ChoiceMultiplexer<E> add(final EditableChoice<K> choice)
  {
    // Unchecked cast; it relies on K extending E so that the stored choice can be handled as a
    // choice of E.
    final EditableChoice<E> subclass_choice = (EditableChoice<E>)choice;
    this._choices.add(subclass_choice);
    return this;
  }

  public <K extends E> ChoiceMultiplexer<E> addAll(final Collection<EditableChoice<K>> choices)
  {
    for (final EditableChoice<K> choice : choices)
    {
      this.add(choice);
    }
    return this;
  }

  public ChoiceMultiplexer<E> withSwitcherStyle(final SwitcherStyle style)
  {
    this._switcher_style = style;
    return this;
  }

  public enum SwitcherStyle
  {
    FANCY,
    SIMPLE;

    /**
     * Maps each style constant to its switcher factory, passing the current choice and the full
     * list.
     */
    private <E> EditorFactory<E> makeSwitcher(
        final Choosable<E> this_choice,
        final List<? extends Choosable<E>> other_choices)
    {
      switch (this)
      {
        case FANCY:
          return new FancyMultiplexedEditorSwitcher<E>(this_choice, other_choices);
        case SIMPLE:
          return new SimpleMultiplexedEditorSwitcher<E>(this_choice, other_choices);
        default:
          // Reached only if a style constant is added without a matching case.
          throw new RuntimeException("unreachable code");
      }
    }
  }

  /**
   * Defaults to SIMPLE; because ChoiceEditorFactory reads this field in createControl, a later
   * withSwitcherStyle call also affects factories handed out earlier.
   */
  private SwitcherStyle _switcher_style = SwitcherStyle.SIMPLE;

  private class ChoiceEditorFactory implements EditorFactory<E>
  {
    private final EditableChoice<E> _choice;

    ChoiceEditorFactory(final EditableChoice<E> choice)
    {
      super();
      this._choice = choice;
    }

    public Editor<E> createControl(final Composite parent, final ChangeListener<Modification<E>> listener)
    {
      // The switcher receives the whole list, including the current choice; the fancy switcher
      // ignores a pick of the current choice.
      final EditorFactory<E> switcher = _switcher_style.makeSwitcher(this._choice, _choices);
      // The switcher and the outer listener go through EditorFactories.unEditorFactory, the result
      // goes to the choice's getEditorFactory, and the factory it returns builds the control with
      // the same listener.
      return this._choice.getEditorFactory(EditorFactories.unEditorFactory(switcher, listener)).createControl(parent, listener);
    }

    @Override
    public boolean equals(final Object other)
    {
      if (!(other instanceof ChoiceMultiplexer.ChoiceEditorFactory))
      {
        return false;
      }

      // Two factories are equal only when they wrap the same choice instance, and hashCode matches
      // this by using the identity hash of that choice.
      return ((ChoiceEditorFactory)other)._choice == this._choice;
    }

    @Override
    public int hashCode()
    {
      return System.identityHashCode(this._choice);
    }

  }

  public EditorDispatcher<E> getEditorDispatcher()
  {
    return new EditorDispatcher<E>() {
      public EditorFactory<? extends E> getEditorFactory(final E value)
      {
        // Choices are tried in the order they were added, and the first that recognizes the value
        // wins; for example, with two choices that both accept null, the one added first is used.
        for (int i = 0; i < _choices.size(); i++)
        {
          if (ChoiceMultiplexer.this._choices.get(i).recognize(value))
          {
            return new ChoiceEditorFactory(ChoiceMultiplexer.this._choices.get(i));
          }
        }
        // A value that no choice recognizes fails here, when the factory is requested, not when
        // controls are created.
        throw new UnsupportedOperationException("Out of choices for " + value);
      }
    };
  }

  public EditorFactory<E> getEditorFactory()
  {
    return new MultiplexedEditorFactory2<E>(this.getEditorDispatcher());
  }

  /**
   * Builds a modification that hands the previous value to the choosable's create method, so a
   * switch can carry state over from the old value.
   */
  public static <E> Modification<E> creation(final Choosable<? extends E> choosable)
  {
    return new Modification<E>() {

      public E modify(final E e)
      {
        return choosable.create(e);
      }

    };
  }
}
