/*
 * Lookup and storage of instantiated tasks and links by integer id, which the instantiation
 * helpers read from.
 */
package com.tibco.pvm.im.rt.xm.util;

import com.tibco.pvm.im.rt.xm.ImxInstLink;
import com.tibco.pvm.im.rt.xm.ImxInstTask;

public interface ImxCtrlMapper
{

  long getPrimaryId();

  ImxInstTask getTask(int id);

  ImxInstLink getLink(int id);

  void putTask(int id, ImxInstTask task);

  void putLink(int id, ImxInstLink link);

  boolean isMI();

}
