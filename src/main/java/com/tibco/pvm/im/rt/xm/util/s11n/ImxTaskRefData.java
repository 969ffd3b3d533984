/*
 * Holds a task's reference data: related task ids, arrays of child and linked ids, and maps from
 * definition ids to task and link ids. The int fields start at -1, while the arrays and maps stay
 * null until assigned.
 */
package com.tibco.pvm.im.rt.xm.util.s11n;

import java.util.Map;

public class ImxTaskRefData {
    public int fromTaskId = -1;
    public int toTaskId = -1;
    public int parentTaskId = -1;
    public int ctrlMapperId = -1;
    public int[] childTaskIds;
    public int[] childLinkIds;
    public int[] succLinkIds;
    public int[] predLinkIds;
    public Map<Integer, Integer> defToTaskIdMap;
    public Map<Integer, Integer> defToLinkIdMap;

    /**
     * Like the other int ids, defaults to -1; slaveTaskIdMap stays null until set.
     */
    public int masterId = -1;
    public Map<Integer, Integer> slaveTaskIdMap;
}
