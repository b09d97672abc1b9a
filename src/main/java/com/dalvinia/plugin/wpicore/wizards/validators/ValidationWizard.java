/*
 * Sub-wizard whose single page only explains what finishing does, then adds one finish task. The
 * task loads the saved global validation rules and walks every transaction of the test case,
 * adding each enabled, valid rule's validator unless an equal validator is already there.
 * flatten() and flattenWithDefaultSettings() add the same task, as the page holds no settings.
 */
package com.dalvinia.plugin.wpicore.wizards.validators;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.global.ValidationRule;
import com.dalvinia.net.http.validator.global.ValidationRuleList;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizard;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Applies the user's global validation rules to every transaction of a test case: each enabled
 * rule gives the transaction its validator, unless an equal one is already there.
 */
public class ValidationWizard extends SubWizard
{
	public ValidationWizard(HTTPTestCase testcase)
	{
		// With no toolkit creator, the page is a plain one.
		this(testcase, null);
	}

	/**
	 * @param ftc toolkit creator for the page, or null for a plain page
	 */
	public ValidationWizard(HTTPTestCase testcase, FormToolkitCreator ftc)
	{
		_testcase = testcase;
		_toolkit_creator = ftc;
		// The finish task reports progress per transaction and checks cancellation through the
		// monitor.
		setNeedsProgressMonitor(true);
		setWindowTitle(TextFactory.getText("ValidationWizard.windowtitle"));
	}

	/** One page telling what finishing does. */
	@Override
	public void addPages()
	{
		PlainTextWizardPage page = new PlainTextWizardPage("validation", _toolkit_creator);
		page.configureText("ValidationWizard.page");
		addPage(page);
	}

	@Override
	public void flatten(ArrayList<PrioritizedFinishable> tasks)
	{
		flattenWithDefaultSettings(tasks);
	}

	@Override
	public void flattenWithDefaultSettings(ArrayList<PrioritizedFinishable> tasks)
	{
		tasks.add(new PrioritizedFinishable()
		{
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
			{
				// The rules are loaded when the task runs, not when the wizard is built, so rules
				// saved in between are used.
				ValidationRuleList rules = new ValidationRuleList();
				try
				{
					rules.loadFromFile();
				}
				catch (IOException e)
				{
					// A failed load ends the task before any transaction is touched.
					throw new InvocationTargetException(e);
				}
				// One unit of work per transaction, so 200 transactions give a total of 200.
				monitor.beginTask(TextFactory.getText("ValidationWizard.applying", new Object[] { _testcase.getName() }),
					_testcase.getNumberTransactions());
				for (HttpTransaction txn : _testcase.getTransactions())
				{
					// Cancelling stops between transactions; validators already added stay.
					if (monitor.isCanceled())
						throw new InterruptedException();
					applyRules(rules, txn);
					monitor.worked(1);
				}
				monitor.done();
			}
		});
	}

	static void applyRules(ValidationRuleList rules, HttpTransaction txn)
	{
		ActorList<HttpValidator> validators = txn.getValidators();
		for (ValidationRule rule : rules.getList())
		{
			// Disabled rules and rules that do not pass isValid() are skipped.
			if (!rule.getEnabled() || !rule.isValid())
				continue;
			HttpValidator validator = rule.createValidator(txn);
			// contains() compares with equals(), so running the task twice adds no duplicate; a
			// rule may yield null for a transaction and then adds nothing.
			if (validator != null && !validators.getActors().contains(validator))
				validators.addActor(validator);
		}
	}

	private final HTTPTestCase _testcase;
	private final FormToolkitCreator _toolkit_creator;
}
