package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.util.CollectionUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Base class for a hint for what kind of datasource editor to initialize.
 */
public abstract class DatasourceEditorSelectionContext {

	/**
	 * Returns the display name for this context, or null if it does not have
	 * one.
	 */
	public abstract String getName();

	/**
	 * Returns the prefered character set for text representations.
	 * 
	 * @return Returns null to indicate the user's default/system locale.
	 */
	public String getTextCharsetName() {
		return null;
	}

	/**
	 * Returns the sources to be edited.  This set may be empty.
	 */
	public abstract Collection<? extends DataSource> getSources();

	/**
	 * The state of this context requires it to edit a single datasource,
	 * by default this returns the single selected datasource, if there
	 * is no selection or multiple selection, then returns null.
	 */
	public DataSource getSource() {
		Collection<? extends DataSource> sources = getSources();
		if (sources.isEmpty()) {
			return null;
		}

		Iterator<? extends DataSource> it = sources.iterator();
		DataSource ds = it.next();
		// The first element decides. If it is null, null is returned without looking further.
		// Otherwise every later element must be equal to it, or the result is null.
		if (ds != null) {
			while (it.hasNext()) {
				if (!ds.equals(it.next())) {
					return null;
				}
			}
		}
		return ds;
	}

	/**
	 * Returns the most derived type common to all datasources in this context
	 * for any datasources that should be editable in this context.
	 */
	public Class<? extends DataSource> getSourceType() {
		Collection<? extends DataSource> sources = getSources();
		if (sources.isEmpty()) {
			return null;
		}

		Collection<Class<? extends DataSource>> types = new LinkedList<Class<? extends DataSource>>();
		Iterator<? extends DataSource> srcit = sources.iterator();
		// The first source must be non-null, because its class seeds the candidate list.
		DataSource ds = srcit.next();

		// Populate the types collection with most derived types from the first source ...
		for (Class<?> c = ds.getClass(); DataSource.class.isAssignableFrom(c);
				c = c.getSuperclass()) {

			// Interfaces already listed by a subclass are removed, then re-added after this class.
			// The list ends up ordered from the most derived class down, with each interface after
			// the highest class declaring it. Example: Sub extends Base, both implementing I,
			// gives [Sub, Base, I]. Only directly declared interfaces are collected.
			Class<?>[] interfaces = c.getInterfaces();
			types.removeAll(Arrays.asList(interfaces));

			types.add(c.asSubclass(DataSource.class));

			for (Class<?> iface : interfaces) {
				if (DataSource.class.isAssignableFrom(iface)) {
					types.add(iface.asSubclass(DataSource.class));
				}
			}
		}

		// Each later source drops the candidates it is not an instance of. The scan stops at the
		// first class it does match, leaving the entries after it unchecked. If every candidate is
		// dropped, there is no common type.
		while (srcit.hasNext()) {
			ds = srcit.next();

			/**
			 * Walk from most derived to least deriving interassigning against the types list and
			 * removing impossible types ...
			 */
			for (Iterator<Class<? extends DataSource>> clsit = types.iterator();
					clsit.hasNext();) {
				Class<?> c = clsit.next();

				if (!c.isInstance(ds)) {
					clsit.remove();

					if (types.isEmpty()) {
						// Sources do not inherit a single common type ...
						return null;
					}
					continue;
				} else if (!c.isInterface()) {
					break;	// Assuming that only a single base class will apply,
					// no other types in the list sort before the current one
				}
			}
		}

		// The first surviving candidate is the most derived type shared by all sources.
		return CollectionUtils.first(types);
	}

	/**
	 * Returns a valid replacement (at the exact specified type) for the context's source type.
	 * 
	 * This is mainly to deal with the old transaction model where certain subtypes of
	 * datasources were handled differently than the element datasource class.  For example
	 * body field datasources were always straight up ByteArrayDataSources, not the specialized
	 * HtmlStringValueDataSource.  These casting worries should be deprecated/removed as part
	 * of updating the transaction model ...
	 */
	public Class<? extends DataSource> getAllowedReplacementType() {
		return DataSource.class;
	}

	/**
	 * Returns the fixed/constant base value, if one exists.
	 */
	public abstract ByteBuffer getBaseValue();

	/**
	 * Returns the datasource to use as the initial source for
	 * a newly created text/constant source ...
	 */
	public ConstantDataSource getTextSource() {
		// Order of preference: the first ConstantDataSource, then the base of the first
		// DerivedDataSource, then the wrapped base value, then an empty fixed value.
		Collection<? extends DataSource> sources = getSources();

		for (DataSource<?> ds : sources) {
			if (ds instanceof ConstantDataSource) {
				return (ConstantDataSource)ds;
			}
		}

		for (DataSource<?> ds : sources) {
			if (ds instanceof DerivedDataSource) {
				return ((DerivedDataSource<?, ?>)ds).getBaseSource();
			}
		}

		ByteBuffer baseval = getBaseValue();
		if (baseval != null) {
			return ByteArrayDataSource.wrapByteBuffer(
						DataSourceInitializer.createUserInitiatedContext(),
						baseval
					);
		}

		// A null charset name selects the default, as getTextCharsetName documents.
		return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(),
										"",
										getTextCharsetName()
									);
	}
}
