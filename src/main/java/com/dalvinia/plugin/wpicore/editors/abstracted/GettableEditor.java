package com.dalvinia.plugin.wpicore.editors.abstracted;

import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Creates a "gettable editor", which remembers its current value so that it 
 * can be read back
 */
public class GettableEditor<E> implements Editor<E> {
	/**
	 * @param initial_value may be null
	 */
	public GettableEditor (E initial_value) {
		// Field initializers have already run, but _child is still null here, so this only stores
		// the value.
		if (initial_value != null)
			setValue(initial_value);
	}
	
	/**
	 * @param initial_value may be null
	 */
	public GettableEditor (E initial_value, Control control) {
		this(initial_value);
		_child = EditorFactories.wrapControl(control);
	}
	
	/**
	 * @param initial_value may be null
	 */
	public GettableEditor (E initial_value, EditorFactory<E> factory, Composite parent, ChangeListener<Modification<E>> listener) {
		this(initial_value);
		// The child reports through getListener, so _value is updated before any external listener
		// hears of a change.
		_child = factory.createControl(parent, getListener());
		// This is repeated now that the child exists, so that the child shows the initial value.
		if (initial_value != null)
			setValue(initial_value);
		
		if (listener != null)
			addListener(listener);
	}
	
	/*----------+
	 | Accessor |
	 +----------*/

	public final E getValue() {
		return _value.get();
	}
	
	@Override
	public void setValue(E t) {
		_value.set(t);
		if (_child != null)
			_child.setValue(t);
	}

	@Override
	public void hint(Map<String, Object> hints) {
		_hints.set(hints);
		// _child must be set first. The one-argument constructor leaves it null until setEditor is
		// called, and getControl has the same requirement.
		_child.hint(hints);
	}
	
	/**
	 * Should be called only during construction or else on appropriate threads
	 */
	protected final void setEditor(Editor<E> editor) {
		_child = editor;
	}
	
	@Override
	public final Control getControl() {
		return _child.getControl();
	}

	/**
	 * Returns the most recently given hints, so they can be passed on to 
	 * children that are built later.
	 */
	public Map<String, Object> getHints() {
		return _hints.get();
	}
	
	public ChangeListener<Modification<E>> getListener() {
		return new ChangeListener<Modification<E>>() {
			@Override
			public void changed(Modification<E> target) {
				// With listeners, the modification is applied to _value and each listener gets the
				// resulting constant, and the child is not set again. Without listeners, setValue
				// also pushes the result back into the child.
				if (_listeners.size() > 0) {
					_value.set(target.modify(getValue()));
					for (ChangeListener<Modification<E>> listener : _listeners) {
						listener.changed(Modifications.constant(_value.get()));
					}
				}
				else
					setValue(target.modify(getValue()));
			}
		};
	}

	public final void addListener(ChangeListener<Modification<E>> listener) {
		if (listener == null)
			throw new NullPointerException();
		
		_listeners.add(listener);
	}

	public final void removeListener(ChangeListener<Modification<E>> listener) {
		_listeners.remove(listener);
	}
	
	/*-----------+
	 | Instances |
	 +-----------*/

	private AtomicReference<E> _value = new AtomicReference<E>();
	private AtomicReference<Map<String, Object>> _hints = new AtomicReference<Map<String, Object>>(new HashMap<String, Object>());
	private Collection<ChangeListener<Modification<E>>> _listeners = new ArrayList<ChangeListener<Modification<E>>>();
	private Editor<E> _child;
}
