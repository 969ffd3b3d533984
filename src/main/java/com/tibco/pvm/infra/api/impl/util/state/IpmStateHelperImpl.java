/*
 * Answers three task-state questions for a task instance: the states of its child tasks, whether
 * all child tasks match a state spec, and whether all predecessors do. Each query first rejects
 * non-instance ids with error 102301, then picks a helper by exec mode. For persistent instances,
 * the query joins an open transaction if there is one; otherwise it is wrapped in an IpmRunnable
 * and run through txBlockRunner. The file also provides a factory for immutable state snapshots
 * and a plain holder for a task's definition, prototype id, state and instance db id.
 */
package com.tibco.pvm.infra.api.impl.util.state;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.helpers.PmStateHelper;
import com.tibco.pvm.api.helpers.specs.PmStateSpec;
import com.tibco.pvm.api.helpers.specs.PmTagSpec;
import com.tibco.pvm.api.helpers.util.PmStateSnapshot;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.util.block.IpmRunnable;
import com.tibco.pvm.infra.util.block.IpmTxBlockRunner;

import java.util.List;

/**
 * Sends state queries to the persisted helper or the in-memory helper, based on the exec mode of
 * the instance.
 */
public class IpmStateHelperImpl implements PmStateHelper
{
	/**
	 * Both helpers and the runner are set only through the setters below; until then they are
	 * null, and any query routed to a null one throws NullPointerException.
	 */
	private PmStateHelper persistedStateHelper;
	private PmStateHelper inmemStateHelper;
	/**
	 * Both setPersistedStateHelper and setTxRunner write this field, so the later call wins.
	 */
	private IpmTxBlockRunner txBlockRunner;

	@Override
	public List<PmStateSnapshot<PmTask>> getChildTaskStates(final PmContext context,
			final PmTask parent, final PmTagSpec tagSpec) {

		// Only instances can be queried; definitions are rejected with 102301.
		if (!parent.getId().isInstance()) {
			throw new PmModelException(102301, null, null, parent);
		}

		if (PmExecMode.PERSISTENT == parent.getId().getExecMode()) {
			// Inside a transaction, the persisted helper is called directly; otherwise the call
			// runs in a transaction block from txBlockRunner.
			if (context.isTransactionInProgress()) {
				return persistedStateHelper.getChildTaskStates(context, parent, tagSpec); 
			}
			// The runner returns Object, so the list is cast back unchecked; the outer context is
			// only used to start the block.
			return (List<PmStateSnapshot<PmTask>>) txBlockRunner.run(context, new IpmRunnable() {
				
				@Override
				public Object run(PmContext context) {
					return loadChildTaskStates(context);
				}
				// Uses the context the runner passes in, which shadows the outer one, so the
				// persisted helper runs inside the new transaction; parent and tagSpec are
				// captured from the enclosing method.
				public List<PmStateSnapshot<PmTask>> loadChildTaskStates(PmContext context) {
					return persistedStateHelper.getChildTaskStates(context, parent, tagSpec);
				}
			});						
		}
		// Any exec mode other than PERSISTENT goes to the in-memory helper.
		return inmemStateHelper.getChildTaskStates(context, parent, tagSpec);
	}

	@Override
	public boolean allChildTasksInState(final PmContext context, final PmTask parent,
			final PmTagSpec tagSpec, final PmStateSpec stateSpec) {

		if (!parent.getId().isInstance()) {
			throw new PmModelException(102301, null, null, parent);
		}
	
		if (PmExecMode.PERSISTENT == parent.getId().getExecMode()) {
			if (context.isTransactionInProgress()) {
				return persistedStateHelper.allChildTasksInState(context, parent, tagSpec,
						stateSpec);
			}

			// The runner's Object result is cast to Boolean and then unboxed, so it has to be a
			// non-null Boolean.
			return ((Boolean) txBlockRunner.run(context, new IpmRunnable() {
				
				@Override
				public Object run(PmContext context) {
					return checkAllChildTasksInState(context);
				}
				
				public Boolean checkAllChildTasksInState(PmContext context) {
					return persistedStateHelper.allChildTasksInState(context, parent, tagSpec,
							stateSpec);
				}
			})).booleanValue();
		}
		return inmemStateHelper.allChildTasksInState(context, parent, tagSpec, stateSpec);
	}

	@Override
	public boolean allPredecessorsInState(final PmContext context, final PmTask task,
			final PmStateSpec stateSpec) {

		if (!task.getId().isInstance()) {
			throw new PmModelException(102301, null, null, task);
		}
		
		// Follows the same routing as getChildTaskStates: an open transaction is used directly,
		// otherwise a new block is run.
		if (PmExecMode.PERSISTENT == task.getId().getExecMode()) {
			if (context.isTransactionInProgress()) {
				return persistedStateHelper.allPredecessorsInState(context, task, stateSpec);
			}

			return ((Boolean) txBlockRunner.run(context, new IpmRunnable() {
				
				@Override
				public Object run(PmContext context) {
					return checkAllPredecessorsInState(context);
				}
				
				public Boolean checkAllPredecessorsInState(PmContext context) {
					return persistedStateHelper.allPredecessorsInState(context, task, stateSpec);
				}
			})).booleanValue();
		}
		return inmemStateHelper.allPredecessorsInState(context, task, stateSpec);
	}


	/**
	 * Callers get only the PmStateSnapshot interface, because the implementing class is private;
	 * for example, newStateSnapshot(task, (short) 3) yields a snapshot whose getState() returns 3.
	 */
	public static <T extends PmWorkUnit> PmStateSnapshot<T> newStateSnapshot(T workunit,
			short state) {
		return new IpmStateSnapshotImpl<T>(workunit, state);
	}

	/**
	 * Both fields are final and set once in the private constructor, so a snapshot never changes
	 * after it is created.
	 */
	private static class IpmStateSnapshotImpl<T extends PmWorkUnit> implements PmStateSnapshot<T> {

		final T workUnit;
		final short state;

		private IpmStateSnapshotImpl(T workunit, short state) {
			workUnit = workunit;
			this.state = state;
		}

		@Override
		public T getWorkUnit() {
			return workUnit;
		}

		@Override
		public short getState() {
			return state;
		}
	}

	/**
	 * Holds the definition, prototype id, state and instance db id of a task.
	 */
	public static class IpmTaskStateHelper {

		/**
		 * Fields are package-private with no setters, so only code in this package can change them
		 * after construction.
		 */
		IpmCompiledTask defTask;
		long prototypeId;
		short state;
		/**
		 * Boxed, unlike prototypeId, so it can hold null.
		 */
		Long instDbId;

		public IpmTaskStateHelper(IpmCompiledTask defTask, long prototypeId,
				short state, Long instDbId) {
			super();
			this.defTask = defTask;
			this.prototypeId = prototypeId;
			this.state = state;
			this.instDbId = instDbId;
		}

		public IpmCompiledTask getDefTask() {
			return defTask;
		}

		public long getPrototypeId() {
			return prototypeId;
		}

		public short getState() {
			return state;
		}

		public Long getInstDbId() {
			return instDbId;
		}
	}

	
	/**
	 * Sets the persisted helper and its transaction runner together, because persistent queries
	 * outside a transaction need both.
	 */
	public void setPersistedStateHelper(PmStateHelper helper, IpmTxBlockRunner txRunner) {
		persistedStateHelper = helper;
		txBlockRunner = txRunner;		
	}
	
	public void setInmemStateHelper(PmStateHelper helper) {
		inmemStateHelper = helper;
	}	

	/**
	 * Replaces only the runner and leaves persistedStateHelper as it was.
	 */
	public void setTxRunner(IpmTxBlockRunner txRunner) {
		txBlockRunner = txRunner;
	}
	
}
