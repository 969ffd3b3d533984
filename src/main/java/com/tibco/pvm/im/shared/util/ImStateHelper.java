/*
 * Answers state queries about a task's children and predecessors, selecting controls through
 * IpmStateUtil and then checking or snapshotting their states.
 */
package com.tibco.pvm.im.shared.util;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.helpers.PmStateHelper;
import com.tibco.pvm.api.helpers.specs.PmStateSpec;
import com.tibco.pvm.api.helpers.specs.PmTagSpec;
import com.tibco.pvm.api.helpers.util.PmStateSnapshot;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.state.IpmStateHelperImpl;
import com.tibco.pvm.infra.api.impl.util.state.IpmStateUtil;

import java.util.ArrayList;
import java.util.List;

public class ImStateHelper implements PmStateHelper
{
	public List<PmStateSnapshot<PmTask>> getChildTaskStates(PmContext ctx, PmTask parent, PmTagSpec tagspec)
	{
		List<PmTask> matchingTasks =  IpmStateUtil.getChildTasksBasedOnTagSpec(ctx, parent, tagspec);

        List<PmStateSnapshot<PmTask>> snapshots = new ArrayList<PmStateSnapshot<PmTask>>(matchingTasks.size());

        for(PmTask task : matchingTasks)
        {
            // Each matching child is paired with its state as read now, in the order IpmStateUtil
            // returned them; the list is presized to the match count.
            snapshots.add(IpmStateHelperImpl.newStateSnapshot(task, task.getState(ctx)));
        }

		return snapshots;
	}

	public boolean allChildTasksInState(PmContext ctx, PmTask parent, PmTagSpec tagspec, PmStateSpec stateSpec)
	{
		List<PmTask> matchingTasks =  IpmStateUtil.getChildTasksBasedOnTagSpec(ctx, parent, tagspec);
		// The all-match test over the children selected by tagspec is left to IpmStateUtil, which
		// also decides the result for an empty selection.
		return IpmStateUtil.allControlsMatchStateSpec(ctx, stateSpec,matchingTasks);
	}

	public boolean allPredecessorsInState(PmContext ctx, PmTask task, PmStateSpec stateSpec)
	{
		// Predecessors are fetched as PmControl and checked with the same helper as the child
		// test.
		List<PmControl> preds = task.getPredecessors(ctx, PmControl.class);
		return IpmStateUtil.allControlsMatchStateSpec(ctx, stateSpec, preds);
	}
}
