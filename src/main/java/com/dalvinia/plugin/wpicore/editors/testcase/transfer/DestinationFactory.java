/*
 * Chooses the destination that incoming pages or transactions are stored into, for a selected
 * testcase element and a drop location. getPlaces lists candidate places in order of preference.
 * createDestination first looks for a place that takes the incoming type as is and that
 * acceptsDirectly allows. Failing that, it looks for a place that a converter from getConverter
 * can adapt to, and wraps it in a ConvertedDestination. The two constants set the policy:
 * STANDARD_ADAPTER converts in both directions, while FORCE_WEBPAGE_ADAPTER uses only page places
 * directly.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerDropAdapter;

/**
 * Finds where incoming elements go for a target element of a testcase and a drop location
 * (ViewerDropAdapter.LOCATION_*): transactions go into a page, pages into the testcase. When the
 * incoming level differs from the place's, a converter adapts them; without one there is no
 * destination (null).
 */
abstract class DestinationFactory
{
	/**
	 * Converts from incoming_type to required_type, or null when that is not possible. Only asked
	 * when the two differ.
	 */
	protected abstract ElementHeirarchyConverter getConverter(Class<?> incoming_type, Class<?> required_type);

	/** Whether elements may be stored directly into places of this type. */
	protected boolean acceptsDirectly(Class<?> place_type)
	{
		// By default every place whose type matches the incoming type is used directly.
		return true;
	}

	/** The destination for pasting at the target (same as dropping on it). */
	public ElementDestination createDestination(ISingleTestcaseElementSelection target, Class<?> incoming_type)
	{
		// Pasting uses LOCATION_ON, so pasting onto a page also offers that page itself as a
		// place.
		return createDestination(target, ViewerDropAdapter.LOCATION_ON, incoming_type);
	}

	public ElementDestination createDestination(ISingleTestcaseElementSelection target, int location, Class<?> incoming_type)
	{
		// With no target, or a target inside a replay, no place is considered at all.
		if (target == null || target.isReplay())
			return null;
		List<ElementDestination> places = getPlaces(target, location);
		// First pass: the earliest place in list order whose child type is exactly the incoming
		// type, and which acceptsDirectly allows, wins.
		for (ElementDestination place : places)
		{
			if (place.getChildType() == incoming_type && acceptsDirectly(place.getChildType()))
				return place;
		}
		// The second pass runs only if the first found nothing, so any type-equal place left here
		// was refused by acceptsDirectly and is skipped.
		for (ElementDestination place : places)
		{
			if (place.getChildType() == incoming_type)
				continue;
			ElementHeirarchyConverter converter = getConverter(incoming_type, place.getChildType());
			// The first place with a converter wins, so the order that getPlaces builds decides
			// which level a conversion targets.
			if (converter != null)
				return new ConvertedDestination(place, converter);
		}
		return null;
	}

	/** The places next to the target at the location, for transactions and for pages. */
	private static List<ElementDestination> getPlaces(ISingleTestcaseElementSelection target, int location)
	{
		// Capacity two, because at most one place for transactions and one at page level are
		// produced.
		List<ElementDestination> places = new ArrayList<ElementDestination>(2);
		HTTPTestCase testcase = target.getRootOrReplayTestcase();
		// Every location other than LOCATION_BEFORE, including LOCATION_ON and LOCATION_AFTER,
		// inserts after the target.
		boolean after = location != ViewerDropAdapter.LOCATION_BEFORE;
		if (target instanceof TransactionSelection)
		{
			TransactionSelection ts = (TransactionSelection) target;
			places.add(new WebPageDestination(ts.getWebPage(), ts.getTransaction(), after));
			// The page-level place next to a transaction always inserts after that transaction's
			// page, whatever the location.
			places.add(new CompositeDestination(testcase, WebPage.class, ts.getWebPage(), true));
		}
		else if (target instanceof WebPageSelection)
		{
			WebPage page = ((WebPageSelection) target).getWebPage();
			// Only a drop onto a page offers the page itself; before or after it, only the
			// testcase level is offered.
			if (location == ViewerDropAdapter.LOCATION_ON)
				places.add(new WebPageDestination(page));
			places.add(new CompositeDestination(testcase, WebPage.class, page, after));
		}
		else if (target instanceof TestcaseSelection)
		{
			// A testcase target offers only its page level. Any other selection type gives an
			// empty list, and therefore no destination.
			places.add(new CompositeDestination(testcase, WebPage.class));
		}
		return places;
	}

	/** Pages into transaction places as their transactions; transactions into page places as a new page. */
	public static final DestinationFactory STANDARD_ADAPTER = new DestinationFactory()
	{
		@Override
		protected ElementHeirarchyConverter getConverter(Class<?> incoming_type, Class<?> required_type)
		{
			if (incoming_type == WebPage.class && required_type == HttpTransaction.class)
				return new ContentsOnlyConverter(WebPage.class, HttpTransaction.class);
			if (incoming_type == HttpTransaction.class && required_type == WebPage.class)
				return new NewWebPageConverter();
			return null;
		}
	};

	/** Everything goes in as new pages: transactions are made into one new page. */
	public static final DestinationFactory FORCE_WEBPAGE_ADAPTER = new DestinationFactory()
	{
		@Override
		protected boolean acceptsDirectly(Class<?> place_type)
		{
			// A place for transactions is never used as is, so incoming transactions fall to the
			// second pass and reach a page place through NewWebPageConverter.
			return place_type == WebPage.class;
		}

		@Override
		protected ElementHeirarchyConverter getConverter(Class<?> incoming_type, Class<?> required_type)
		{
			if (incoming_type == HttpTransaction.class && required_type == WebPage.class)
				return new NewWebPageConverter();
			// Unlike STANDARD_ADAPTER, pages are never converted into transaction places here.
			return null;
		}
	};

}
