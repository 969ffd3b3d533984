package com.tibco.pvm.bpel.msg;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

/**
 * This class provides access to the message service.
 *
 */
public class PmBpelMsgServiceManager
{
  /**
   * Private constructor.
   */
  private PmBpelMsgServiceManager()
  {
  }

  /**
   * Returns the message service.
   * <p>
   * The service is looked up as the pvm-bpel-messageService bean.
   *
   * @param context the context
   * @return the message service
   */
  static public PmBpelMsgService getMessageService(PmContext context)
  {
    // The accessor is taken from the caller's context each time, so no message service instance is
    // held between calls.
    IpmBeanAccessor beanAccessor =
      IpmAccessorHelper.getBeanAccessor(context);

    // Lookup is by the fixed bean name plus expected interface; renaming the bean registration
    // without changing this string breaks every caller.
    return (PmBpelMsgService) beanAccessor.getBean("pvm-bpel-messageService",
                                PmBpelMsgService.class);
  }
}
