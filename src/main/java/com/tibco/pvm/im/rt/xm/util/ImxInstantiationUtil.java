/*
 * Ensures that a task or link prototype has an instance. It walks up the parent chain to the
 * nearest ancestor the mapper already holds, then asks each ancestor, from the top down, for its
 * children, and finally reads the target from the mapper.
 */
package com.tibco.pvm.im.rt.xm.util;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.ImxInstLink;
import com.tibco.pvm.im.rt.xm.ImxInstTask;

import java.util.ArrayList;
import java.util.List;

public class ImxInstantiationUtil
{

  private ImxInstantiationUtil()
  {}

  public static ImxInstTask instantiateTask(PmContext context, ImxCtrlMapper ctrlMapper,
      PmTask m_prototype)
  {
    // Example: parent ids 7 then 3, with 3 already mapped, give ids [7, 3]. Child tasks are
    // requested from 3 and then from 7, and then the prototype's own id is looked up. The walk
    // also stops at id 0.
    List<Integer> ids = new ArrayList<Integer>();
    PmTask parent = m_prototype.getParent(context);
    int id;
    do
    {
      id = (int)parent.getId().getPrimaryId();
      ids.add(id);
      parent = parent.getParent(context);
    }
    while (id != 0 && ctrlMapper.getTask(id) == null);

    for (int i = ids.size() - 1; i >= 0; i--)
    {
      ctrlMapper.getTask(ids.get(i)).getChildTasks(context, null);
    }

    return ctrlMapper.getTask((int)m_prototype.getId().getPrimaryId());

  }

  public static ImxInstLink instantiateLink(PmContext context, ImxCtrlMapper ctrlMapper,
      PmLink m_prototype)
  {
    List<Integer> ids = new ArrayList<Integer>();
    PmTask parent = m_prototype.getParent(context);
    int id;
    do
    {
      id = (int)parent.getId().getPrimaryId();
      ids.add(id);
      parent = parent.getParent(context);
    }
    while (id != 0 && ctrlMapper.getTask(id) == null);

    // ensure that all the parent has been instantiated
    for (int i = ids.size() - 1; i >= 0; i--)
    {
      // An ancestor still missing from the mapper at this point is reported as the link crossing
      // an MI task boundary.
      PmTask task = ctrlMapper.getTask(ids.get(i));
      if (task == null)
      {
        throw new IllegalStateException("Link not allowed to cross boundary of MI task");
      }
      task.getChildTasks(context, null);
    }

    // instantiate
    PmTask realParent = ctrlMapper.getTask(ids.get(0));
    realParent.getChildLinks(context, null);

    return ctrlMapper.getLink((int)m_prototype.getId().getPrimaryId());
  }
}
