package com.tibco.pvm.infra.api.impl.util.state;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.helpers.specs.PmStateSpec;
import com.tibco.pvm.api.helpers.specs.PmTagSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmMultiInstanceTask;

import java.util.ArrayList;
import java.util.List;

public class IpmStateUtil {
	private IpmStateUtil() {} // prevent construction

	/**
	 * Test the tasks against the given spec.
	 * 
	 * @return if provided tasks conform to expected state
	 */
	public static boolean allTasksMatchStateSpec(PmStateSpec stateSpec,
			List<IpmStateHelperImpl.IpmTaskStateHelper> tasks) {

		// An empty list matches every spec, and the spec's states are not read in that case.
		if (tasks.isEmpty()) {
			return true;
		}
		// States are shorts, and the spec must hold at least one state; RANGE needs two.
		short expectedState = stateSpec.getStates()[0]; // note short
		switch (stateSpec.getOperator()) {
		case EQUAL:
			for (IpmStateHelperImpl.IpmTaskStateHelper task : tasks) {
				if (task.getState() != expectedState) {
					return false;
				}
			}
			return true;
		// RANGE is inclusive at both ends; with states {2,5}, a state of 5 matches and 6 does not.
		case RANGE:
			short expectedUpperState = stateSpec.getStates()[1];
			for (IpmStateHelperImpl.IpmTaskStateHelper task : tasks) {
				if (task.getState() < expectedState
						|| task.getState() > expectedUpperState) {
					return false;
				}
			}
			return true;
		case LESS_THAN:
			for (IpmStateHelperImpl.IpmTaskStateHelper task : tasks) {
				if (task.getState() >= expectedState) {
					return false;
				}
			}
			return true;
		case GREATER_THAN:
			for (IpmStateHelperImpl.IpmTaskStateHelper task : tasks) {
				if (task.getState() <= expectedState) {
					return false;
				}
			}
			return true;
		// IN checks each task's state against every state listed in the spec.
		case IN:
			for (IpmStateHelperImpl.IpmTaskStateHelper task : tasks) {
				boolean has = false;
				short taskState = task.getState();
				for (int i = 0; i < stateSpec.getStates().length; ++i) {
					short expStateI = stateSpec.getStates()[i]; // note short
					if (taskState == expStateI) {
						has = true;
						break;
					}
				}
				if (!has) {
					return false;
				}
			}
			return true;
		}
		// An operator not handled by the switch matches every list.
		return true;
	}

	/**
	 * Test the controls against the given spec.
	 * 
	 * @return if provided controls conform to expected state
	 */
	public static <T extends PmControl> boolean allControlsMatchStateSpec(
			PmContext context, PmStateSpec stateSpec, List<T> controls) {

		if (controls.isEmpty()) {
			return true;
		}
		// Controls are compared by their current state, read from the context.
		short expectedState = stateSpec.getStates()[0];
		switch (stateSpec.getOperator()) {
		case EQUAL:
			for (PmControl control : controls) {
				if (control.getState(context) != expectedState) {
					return false;
				}
			}
			return true;
		case RANGE:
			short expectedUpperState = stateSpec.getStates()[1];
			for (PmControl control : controls) {
				if (control.getState(context) < expectedState
						|| control.getState(context) > expectedUpperState) {
					return false;
				}
			}
			return true;
		case LESS_THAN:
			for (PmControl control : controls) {
				if (control.getState(context) >= expectedState) {
					return false;
				}
			}
			return true;
		case GREATER_THAN:
			for (PmControl task : controls) {
				if (task.getState(context) <= expectedState) {
					return false;
				}
			}
			return true;
		case IN:
			for (PmControl control : controls) {
				boolean has = false;
				short ctrlState = control.getState(context);
				for (int i = 0; i < stateSpec.getStates().length; ++i) {
					short expStateI = stateSpec.getStates()[i];
					if (ctrlState == expStateI) {
						has = true;
						break;
					}
				}
				if (!has) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Test the given objState against given spec.
	 * @param stateSpec spec
	 * @param objectState to test for conformance to spec
	 * @return if state conforms to spec
	 */
	public static boolean matchesStateSpec(PmStateSpec stateSpec,
			short objectState) {
		
		short expectedState = stateSpec.getStates()[0]; // note short
		switch (stateSpec.getOperator()) {
		case EQUAL:
			if (objectState == expectedState) {
				return true;
			}
			break;
		case RANGE:
			// the upper bound is only read once the lower bound is met
			if (objectState >= expectedState
					&& objectState <= stateSpec.getStates()[1]) {
				return true;
			}
			break;
		case LESS_THAN:
			if (objectState < expectedState) {
				return true;
			}
			break;
		case GREATER_THAN:
			if (objectState > expectedState) {
				return true;
			}
			break;
		case IN:
			for (int i = 0; i < stateSpec.getStates().length; ++i) {
				if (objectState == stateSpec.getStates()[i]) {
					return true;
				}
			}
			break;
		}
		// Unlike the list checks, an operator not handled here gives false.
		return false;
	}

	/**
	 * Get child tasks for given parent based on the tagSpec.
	 * @param context process context
	 * @param parentTask source of child list
	 * @param tagSpec spec to decide if task should be in return set
	 * @return matching children
	 */
	public static List<PmTask> getChildTasksBasedOnTagSpec(PmContext context,
			PmTask parentTask, PmTagSpec tagSpec) {
		
		if(tagSpec == null) {
			return getChildTasksByTag(context, parentTask, null);
		}
		// EQUAL uses only the first tag.
		if(tagSpec.getOperator() == PmTagSpec.OP.EQUAL) {
			return getChildTasksByTag(context, parentTask, tagSpec.getTags()[0]);
		}

		// Any operator other than EQUAL keeps only the children whose tag differs from the first
		// tag.
		List<PmTask> children = getChildTasksByTag(context, parentTask, null);
		List<PmTask> matches = new ArrayList<PmTask>();
		
		short expTag = tagSpec.getTags()[0];
		
		for (PmTask task : children) {
			if (task.getTag(context) != expTag) {
				matches.add(task);
			}
		}
		return matches;
	}

	private static List<PmTask> getChildTasksByTag(PmContext context,
			PmTask parentTask, Short tag) {
		
		// Multi-instance tasks take their children from the instance children.
		if (parentTask instanceof PmMultiInstanceTask) {
			return ((PmMultiInstanceTask)parentTask)
					.getInstanceChildTasks(context, tag);
		} else {
			return parentTask.getChildTasks(context, tag);
		}
	}
}
