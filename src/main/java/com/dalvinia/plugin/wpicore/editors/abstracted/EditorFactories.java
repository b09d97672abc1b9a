/*
 * Static helpers that wrap one EditorFactory in another. Each returned factory's createControl
 * builds the inner editor, often handing it a wrapping listener, and returns an Editor that
 * forwards setValue, hint and getControl, changing one of them along the way. Values come in
 * through setValue and go out to the caller's ChangeListener as Modification objects, so the
 * wrappers can be stacked; embiggen, for instance, is just putInGridLayout with a fixed size hint.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.StaticLabelFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceMultiplexer;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choices;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This static class contains ways of manipulating and transforming EditorFactories.
 */
public class EditorFactories {
	/**
	 * Returns an editor factory which modifies all set values and emitted values
	 */
	public static <T extends Serializable> EditorFactory<T> guardValues(final EditorFactory<T> factory, 
			final Modification<T> in, final Modification<T> out) {
		// The in modification is applied to every value before it reaches the inner editor. The
		// out modification is merged onto every modification the inner editor emits before the
		// caller's listener sees it.
		return new EditorFactory<T>() {
			@Override
			public Editor<T> createControl(Composite parent,
					ChangeListener<Modification<T>> listener) {
				final Editor<T> editor = factory.createControl(parent, new ChangeListener<Modification<T>>() {
					@Override
					public void changed(Modification<T> target) {
						listener.changed(Modifications.merge(target, out));
					}
				});
				
				return new Editor<T>() {
					@Override
					public void setValue(T t) {
						editor.setValue(Modifications.modify(in, t));
					}

					@Override
					public Control getControl() {
						return editor.getControl();
					}

					@Override
					public void hint(Map<String, Object> hints) {
						editor.hint(hints);
					}
				};
			}
		};
	}
	
	/**
	 * Returns an EditorFactory which is careful to avoid edit loops 
	 * (i.e. a setValue() call results in a modification event, which 
	 * causes an emission of a modification event, which causes a 
	 * setValue() call ...)
	 */
	public static <T> EditorFactory<T> resistEditLoops(final EditorFactory<T> inner) {
		return new EditorFactory<T>() {
			@Override
			public Editor<T> createControl(Composite parent,
					ChangeListener<Modification<T>> listener) {
				// Starts true so that any modification events the inner editor fires while it is
				// being built are dropped. The outer finally clears it once construction ends,
				// even if construction throws.
				final AtomicBoolean resist_emitting_modification_events_during_set_value = new AtomicBoolean(true); 
				// True only while an event is being passed on, so a listener that calls setValue
				// back synchronously hits the early return in setValue instead of looping.
				final AtomicBoolean resist_set_value_calls_during_modification_events = new AtomicBoolean(false); 
				// Wall-clock milliseconds of the last event passed to the listener; 0 until one is
				// sent.
				final AtomicLong last_modification_event = new AtomicLong(0);
				
				try {
					final Editor<T> inner_editor = inner.createControl(parent, new ChangeListener<Modification<T>>() {
						@Override
						public void changed(Modification<T> target) {
							try {
								// Raised before forwarding and cleared in the finally, so the flag
								// stays correct even if the listener throws.
								resist_set_value_calls_during_modification_events.set(true);
								// Events the inner editor emits as a side effect of setValue are
								// swallowed here, because setValue raises this flag around its
								// call.
								if (!resist_emitting_modification_events_during_set_value.get()) {
									listener.changed(target);
									last_modification_event.set(System.currentTimeMillis());
								}
							} finally {
								resist_set_value_calls_during_modification_events.set(false);
							}
						}
					});
					
					return new Editor<T>() {
						@Override
						public void setValue(T t) {
							// The value is dropped, not queued, when it arrives from inside a
							// modification event.
							if (resist_set_value_calls_during_modification_events.get())
								return;
							
							try {
								resist_emitting_modification_events_during_set_value.set(true);
								inner_editor.setValue(t);
								// This catches a setValue that was deferred past the synchronous
								// guard; the set itself still happens. Example: an event sent at
								// t=1000 and this check at t=1008 gives 1000 >= 998, so the
								// warning is logged.
								if (last_modification_event.get() >= System.currentTimeMillis() - 10)
									Debug.log.out("Warning: setValue() called within a few milliseconds of " +
											"sending a modification event -- you may be bypassing edit loop " +
											"resistance via AsyncExec, which could result in strange timing " +
											"bugs in the UI.");
							} finally {
								resist_emitting_modification_events_during_set_value.set(false);
							}
						}
						
						@Override
						public void hint(Map<String, Object> hints) {
							inner_editor.hint(hints);
						}
						
						@Override
						public Control getControl() {
							return inner_editor.getControl();
						}
					};
				}
				finally {
					// This runs after the wrapping editor is built, so only events during
					// inner.createControl are suppressed and later user edits pass through.
					resist_emitting_modification_events_during_set_value.set(false);
				}
			}
		};
	}

	/**
	 * Add a label to the editor
	 */
	public static <T> EditorFactory<T> label(String label, EditorFactory<T> inner) {
		// A StaticLabelFactory for the text and the inner factory as the only child are passed
		// with the pattern string given verbatim.
		return new TranslatableEditorFactory<T>("[label]: {0}",
				new StaticLabelFactory<T>(label),
				Collections.<EditorFactory<T>> singletonList(inner));
	}
	
	/**
	 * Get a boolean editor
	 */
	public static EditorFactory<Boolean> booleans(String s_true, String s_false) {
        // The choices come from Choices.booleans for the two display strings and are shown with
        // the SIMPLE switcher style.
        return new ChoiceMultiplexer<Boolean>()
                .addAll(Choices.booleans(s_true, s_false))
                .withSwitcherStyle(ChoiceMultiplexer.SwitcherStyle.SIMPLE)
                .getEditorFactory();
    }

	/**
	 * Returns an editor factory which puts the given editor in a grid-layout 
	 * composite, using the given layout data
	 */
	public static <T> EditorFactory<T> putInGridLayout(final EditorFactory<T> inner, final GridDataFactory gd) {
		return new EditorFactory<T>() {
			@Override
			public Editor<T> createControl(Composite parent,
					ChangeListener<Modification<T>> listener) {
				// A zero-margin, one-column composite wraps the inner control, and getControl
				// returns this wrapper rather than the inner control. The caller therefore lays
				// out the wrapper, while gd applies to the inner control inside it.
				final Composite c = new Composite(parent, SWT.NONE);
				c.setLayout(GridLayoutFactory.swtDefaults().margins(0, 0).create());
				final Editor<T> editor = inner.createControl(c, listener);
				// gd.create() runs on every createControl call, so each editor built from this
				// factory gets its own GridData instance.
				editor.getControl().setLayoutData(gd.create());
				return new Editor<T>() {
					@Override
					public void setValue(T t) {
						editor.setValue(t);
					}

					@Override
					public Control getControl() {
						return c;
					}

					@Override
					public void hint(Map<String, Object> hints) {
						editor.hint(hints);
					}
				};
			}
		};
	}

    /**
     * Binds the listener at adaptation time; the HasControl handed back is the Editor itself, so
     * its value side is still live.
     */
    public static <E> ControlFactory unEditorFactory(final EditorFactory<E> factory, final ChangeListener<Modification<E>> listener) {
        return new ControlFactory() {
            @Override
            public HasControl createControl (final Composite parent) {
                return factory.createControl(parent, listener);
            }
        };
    }

	/**
	 * The listener is never used and setValue does nothing, so the wrapped control is
	 * display-only.
	 */
	public static <E> EditorFactory<E> wrapControlFactory(final ControlFactory factory) {
		return new EditorFactory<E>() {
			@Override
			public Editor<E> createControl(Composite parent,
					ChangeListener<Modification<E>> listener) {
				final HasControl control = factory.createControl(parent);
				return new Editor<E>() {
					@Override public void setValue(E t) {}

					@Override
					public Control getControl() {
						return control.getControl();
					}

					@Override
					public void hint(Map<String, Object> hints) {
						control.hint(hints);
					}
				};
			}
		};
	}
	
	/**
	 * Lays out two editors horizontally
	 */
	public static <E> EditorFactory<E> layoutHorizontal(final EditorFactory<E> e1, final EditorFactory<E> e2) {
		// A convenience overload that builds a two-element list for the list version.
		List<EditorFactory<E>> editors = new ArrayList<EditorFactory<E>>();
		editors.add(e1);
		editors.add(e2);
		return layoutHorizontal(editors);
	}
	
	/**
	 * Lays out editors horizontally
	 */
	public static <E> EditorFactory<E> layoutHorizontal(final List<EditorFactory<E>> editors) {
		return new EditorFactory<E>() {
			@Override
			public Editor<E> createControl(final Composite parent,
					ChangeListener<Modification<E>> listener
			) {
				final Composite root = new Composite(parent, SWT.NONE);
				final ArrayList<Editor<E>> controls = new ArrayList<Editor<E>>();
				// One column per factory puts all editors in a single row; for example, three
				// factories give numColumns(3).
				root.setLayout(GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(editors.size()).create());
				for (int i = 0 ; i < editors.size() ; i++) {
					EditorFactory<E> factory = editors.get(i);
					// A null entry throws only when it is reached, after the earlier editors have
					// already been created inside root.
					if (factory == null)
						throw new NullPointerException();
					// Every child gets the same listener, so an edit in any child reaches the
					// caller unchanged, and setValue sends the same value to every child.
					Editor<E> control = factory.createControl(root, listener);
					controls.add(control);
					
					// Each child fills its cell's width without taking extra horizontal space, and
					// is centred vertically.
					control.getControl().setLayoutData(GridDataFactory.fillDefaults().grab(false,  true).align(SWT.FILL, SWT.CENTER).create());
				}
				
				return new Editor<E>() {
					@Override
					public void setValue(E t) {
						for (Editor<E> control : controls) {
							control.setValue(t);
						}
					}
					
					@Override
					public void hint(Map<String, Object> hints) {
						for (Editor<E> control : controls) {
							control.hint(hints);
						}
					}
					
					@Override
					public Control getControl() {
						return root;
					}
				};
			}
		};
	}
	
	/**
	 * Wraps an existing control so it can be used as an Editor; hint and setValue are ignored.
	 */
	public static <E> Editor<E> wrapControl(final Control control) {
		return new Editor<E>() {
			@Override public void hint(Map<String, Object> hints) {}
			
			@Override
			public void setValue(E t) {}

			@Override
			public Control getControl() {
				return control;
			}
		};
	}
	
    public static <E> EditorFactory<E> embiggen(final EditorFactory<E> small) {
        // Goes through putInGridLayout, so the 600 by 400 size hint applies to the inner control
        // inside the wrapper composite.
        return putInGridLayout(small, GridDataFactory.swtDefaults().hint(600, 400));
    }
}
