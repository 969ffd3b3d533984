/*
 * An in-memory task instance that is also a control: it holds child tasks and child links and can
 * be tokenized explicitly.
 */
package com.tibco.pvm.im.rt.imr;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

public interface ImrInstTask
    extends PmTask, ImrInstControl
{
    void addChildTask(ImrInstTask task);

    List<ImrInstTask> getChildTasks();

    void addChildLink(ImrInstLink link);

    List<ImrInstLink> getChildLinks();

    void explicitlyTokenized(PmContext context);
}
