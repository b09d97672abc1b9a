/*
 * Gives generic code one handle for each actor kind: each constant knows its actor class and which
 * getter of a transaction returns that kind's list. Code that must treat all kinds alike loops
 * over accessors() and calls getListFrom on each transaction. Filters, validators, extractors and
 * processors then need no separate branches.
 */
package com.dalvinia.net.http.actors;

import java.util.Arrays;
import java.util.List;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.validator.HttpValidator;

/**
 * Reaches one kind of actor list on any transaction.
 */
public abstract class ActorListAccessor<A extends Actor>
{
	/**
	 * Package-private, so the set of kinds is limited to those defined in this package.
	 */
	ActorListAccessor(Class<A> type)
	{
		_type = type;
	}

	public Class<A> getActorType()
	{
		return _type;
	}

	public abstract ActorList<A> getListFrom(HttpTransaction txn);

	public static final ActorListAccessor<HttpFilter> FILTERS = new ActorListAccessor<HttpFilter>(HttpFilter.class)
	{
		@Override
		public ActorList<HttpFilter> getListFrom(HttpTransaction txn)
		{
			return txn.getFilters();
		}
	};

	public static final ActorListAccessor<HttpValidator> VALIDATORS = new ActorListAccessor<HttpValidator>(HttpValidator.class)
	{
		@Override
		public ActorList<HttpValidator> getListFrom(HttpTransaction txn)
		{
			return txn.getValidators();
		}
	};

	public static final ActorListAccessor<HttpExtractor> EXTRACTORS = new ActorListAccessor<HttpExtractor>(HttpExtractor.class)
	{
		@Override
		public ActorList<HttpExtractor> getListFrom(HttpTransaction txn)
		{
			return txn.getExtractors();
		}
	};

	public static final ActorListAccessor<TransactionProcessor> TRANSACTION_PROCESSORS = new ActorListAccessor<TransactionProcessor>(
			TransactionProcessor.class)
	{
		@Override
		public ActorList<TransactionProcessor> getListFrom(HttpTransaction txn)
		{
			return txn.getProcessors();
		}
	};

	/** All kinds, in the order they act on a transaction. */
	public static List<ActorListAccessor<? extends Actor>> accessors()
	{
		// Builds a new fixed-size list on every call, so callers cannot add or remove kinds
		// through it.
		return Arrays.<ActorListAccessor<? extends Actor>>asList(FILTERS, VALIDATORS, EXTRACTORS, TRANSACTION_PROCESSORS);
	}

	private final Class<A> _type;
}
