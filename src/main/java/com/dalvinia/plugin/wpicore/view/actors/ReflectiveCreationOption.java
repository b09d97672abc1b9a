/*
 * Builds actor dialogs by reflection from a given dialog class. For a new actor it uses a public
 * constructor taking (Shell, HttpTransaction, Repository), or else any that also takes an Actor
 * fourth parameter. For editing it needs a constructor whose fourth parameter is the actor's own
 * class. supportsEditing caches per actor class whether that edit constructor exists.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.repository.Repository;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

class ReflectiveCreationOption<A extends Actor> extends ActorCreationOption<A> {
	
	public ReflectiveCreationOption(Class<? extends ActorCreationDialog<A>> cls) {
		_dialog_class = cls;
	}

	@Override
	public ActorCreationDialog<A> createDialog(Shell s, HttpTransaction txn, HTTPTestCase testcase, Repository repo, A editme) {
		try {
			Constructor<?> constructor = lookupConstructor(editme);
			List<Object> args = new ArrayList<Object>(4);
			args.add(s);
			args.add(txn);
			args.add(repo);
			// The actor is appended when editing, and also as null when the four-argument fallback
			// constructor was chosen for a new actor.
			if (editme != null || constructor.getParameterTypes().length == 4) args.add(editme);
			return (ActorCreationDialog<A>) constructor.newInstance(args.toArray());
		} catch(RuntimeException re) {
			throw re;
		} catch (Exception e) {
			Debug.log.out("ReflectiveCreationOption.createDialog() -", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public CharSequence getDescription() {
		// The description key is the dialog class's simple name plus ".menu_description".
		return TextFactory.getText(_dialog_class.getSimpleName() + ".menu_description");
	}

	private Constructor<?> lookupConstructor(A actor) throws NoSuchMethodException {
		// getConstructor matches parameter types exactly, so a constructor declared with a
		// supertype of the actor's class is not found.
		if (actor != null) return _dialog_class.getConstructor(Shell.class, HttpTransaction.class, Repository.class, actor.getClass());
		try {
			return _dialog_class.getConstructor(Shell.class, HttpTransaction.class, Repository.class);
		} catch (NoSuchMethodException nsme) {
			// fall back to any constructor taking an actor as its fourth parameter
			for(Constructor<?> c : _dialog_class.getConstructors()) {
				Class<?>[] params = c.getParameterTypes();
				if (params.length == 4
					&& params[0] == Shell.class
					&& params[1] == HttpTransaction.class
					&& params[2] == Repository.class
					&& Actor.class.isAssignableFrom(params[3])) 
				{
					return c;
				}
			}
			throw nsme;
		}
	}

	@Override
	public SourceActorAssignment<A> findDefaultEditTarget(Collection<SourceActorAssignment<A>> ignored, HttpTransaction txn) {
		// This option never proposes a default edit target.
		return null;
	}

	@Override
	public boolean supportsEditing(SourceActorAssignment<A> actor) {
		if (!isEnabledFor(actor._transaction))
			return false;
		// Keyed by the actor's runtime class, so the constructor lookup runs once per class and
		// later calls reuse the answer.
		Boolean b = _editable_types.get(actor._actor.getClass());
		if (b == null) {
			boolean can_edit;
			try {
				lookupConstructor(actor._actor);
				can_edit = true;
			} catch (NoSuchMethodException nsme) {
				can_edit = false;
			}
			_editable_types.put(actor._actor.getClass(), b = can_edit);
		}
		return b;
	}

	private final Map<Class<?>, Boolean> _editable_types = new HashMap<Class<?>, Boolean>();
	private final Class<? extends ActorCreationDialog<A>> _dialog_class;

}
