/*
 * Identifies one HTTP transaction of a test case as input for the workbench editor, and carries
 * the repository and test case along. It is never persisted: exists is false and there is no
 * persistable element, so the workbench neither keeps it in its recent-file list nor restores it
 * at restart.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the {@link TransactionEditor2}: one transaction of a test case in a repository.
 */
public class TransactionEditor2Input implements IEditorInput {

	public TransactionEditor2Input(Repository repository, HTTPTestCase testcase, HttpTransaction transaction) {
		_repository = repository;
		_testcase = testcase;
		_transaction = transaction;
	}

	public Repository getRepository() {
		return _repository;
	}

	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	public HttpTransaction getTransaction() {
		return _transaction;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		// String.valueOf gives "null" rather than throwing when the transaction is null.
		return String.valueOf(_transaction);
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	/**
	 * Two inputs are equal when they edit the same transaction.
	 */
	@Override
	public boolean equals(Object o) {
		// Identity is compared, not equals, so two distinct but equal-looking transactions get
		// separate editors; hashCode uses the same identity.
		return o instanceof TransactionEditor2Input && ((TransactionEditor2Input) o)._transaction == _transaction;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(_transaction);
	}

	private final Repository _repository;
	private final HTTPTestCase _testcase;
	private final HttpTransaction _transaction;
}
