/*
 * Builds three transactions: one with no status validator, one expecting 200 and one expecting
 * 200-299. It checks what StatusValidatorCellEditorValue reports as their common codes and which
 * edits it makes to set or clear them. apply plays each edit back in list order, deleting the
 * edited validator before creating its replacement.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.plugin.wpicore.view.actors.EditedActor;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Setting the expected status codes of transactions from the Status column (B11). */
class StatusValidatorEditTest
{
	/** What the editor's ConfigureActorOperation does with the edits. */
	static void apply(List<EditedActor<HttpValidator>> edits)
	{
		for (EditedActor<HttpValidator> edit : edits)
		{
			// Delete comes first so that the replacement is not added alongside the old validator.
			if (edit._edited != null) edit._edited.delete();
			if (edit._created != null) edit._created.create();
		}
	}

	@Test
	void codesReplaceTheStatusValidatorsAndEmptyRemovesThem()
	{
		HttpTransaction plain = new HttpTransaction(), checked = new HttpTransaction(), same = new HttpTransaction();
		checked.getValidators().addActor(new FreeformStatusValidator("200"));
		same.getValidators().addActor(new FreeformStatusValidator("200-299"));
		StatusValidatorCellEditorValue value = new StatusValidatorCellEditorValue(Arrays.asList(plain, checked, same));
		// The codes differ and one transaction has none, so there is no common value.
		assertNull(value.getCommonCodes());

		List<EditedActor<HttpValidator>> edits = value.createEdits("200-299");
		// Two edits: plain gets a new validator and checked has its 200 replaced, while same
		// already reads 200-299 and needs none.
		assertEquals(2, edits.size());
		apply(edits);
		assertEquals("200-299", value.getCommonCodes());
		assertEquals(1, checked.getValidators().size());

		// The empty string yields edits that only delete, after which every status validator is
		// gone and the common codes read as empty.
		apply(value.createEdits(""));
		assertEquals("", value.getCommonCodes());
		assertEquals(0, same.getValidators().size());
	}
}
