/*
 * Holds a copy of one Status cell's transactions and derives from their validator lists both the
 * codes shown for editing and the edits that apply new codes. getCommonCodes and createEdits both
 * look up each transaction's validator through findValidator, so only the first
 * FreeformStatusValidator of a transaction is ever read or replaced.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.status;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.plugin.wpicore.view.actors.EditedActor;
import com.dalvinia.plugin.wpicore.view.actors.SourceActorAssignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The transactions whose expected status codes a Status cell edits.
 */
class StatusValidatorCellEditorValue
{
	StatusValidatorCellEditorValue(Collection<HttpTransaction> transactions)
	{
		// The collection is copied, so later changes to the caller's collection do not change
		// which transactions are edited.
		_transactions = new ArrayList<HttpTransaction>(transactions);
	}

	List<HttpTransaction> getTransactions()
	{
		return _transactions;
	}

	/** The transaction's status validator, or null. */
	static FreeformStatusValidator findValidator(HttpTransaction txn)
	{
		// Returns the first match in actor order; any further status validators of the same
		// transaction are not seen.
		for (HttpValidator validator : txn.getValidators().getActors())
		{
			if (validator instanceof FreeformStatusValidator)
				return (FreeformStatusValidator) validator;
		}
		return null;
	}

	/** The expected codes all transactions share ("" for none), or null when they differ. */
	String getCommonCodes()
	{
		String common = null;
		for (HttpTransaction txn : _transactions)
		{
			FreeformStatusValidator validator = findValidator(txn);
			// A transaction without a validator counts as "". For example, validators "200" and
			// none give null, while none and none give "". With no transactions at all the result
			// is null.
			String codes = validator == null ? "" : validator.getCodes();
			if (common == null)
				common = codes;
			else if (!common.equals(codes))
				return null;
		}
		return common;
	}

	/** For each transaction: its status validator replaced by one for the codes (none when empty). */
	List<EditedActor<HttpValidator>> createEdits(String codes)
	{
		List<EditedActor<HttpValidator>> edits = new ArrayList<EditedActor<HttpValidator>>();
		for (HttpTransaction txn : _transactions)
		{
			FreeformStatusValidator old = findValidator(txn);
			// Transactions already in the wanted state are skipped: either no validator with empty
			// codes, or a validator with exactly these codes. The returned list can therefore be
			// empty.
			if (old == null ? codes.isEmpty() : old.getCodes().equals(codes))
				continue;
			// removed is null when there is nothing to replace, and added is null for empty codes,
			// so each edit is a pure add, a pure remove or a replacement.
			SourceActorAssignment<HttpValidator> removed = old == null ? null
				: new SourceActorAssignment<HttpValidator>(txn.getValidators(), old, txn);
			SourceActorAssignment<HttpValidator> added = codes.isEmpty() ? null
				: new SourceActorAssignment<HttpValidator>(txn.getValidators(), new FreeformStatusValidator(codes), txn);
			edits.add(new EditedActor<HttpValidator>(removed, added));
		}
		return edits;
	}

	private final List<HttpTransaction> _transactions;
}
