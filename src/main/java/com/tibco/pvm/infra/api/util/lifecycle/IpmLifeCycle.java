package com.tibco.pvm.infra.api.util.lifecycle;

import com.tibco.pvm.api.util.PmLifeCycle;

/**
 * Interface implemented by object that support a simple life cycle mechanism.
 */
public interface IpmLifeCycle extends PmLifeCycle
{
  /**
   * Sets the status directly, without sending a life cycle event.
   */
  void setLifeCycleStatus(short status);

}
