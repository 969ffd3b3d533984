package com.tibco.pvm.bpel.migr;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

/**
 * This class provides access to the migration service.
 *
 */
public class PmBpelMigrationServiceManager
{
  /**
   * Private constructor.
   */
  private PmBpelMigrationServiceManager()
  {
  }

  /**
   * Returns the migration service.
   * <p>
   * The service is looked up as the pvm-bpel-migrationService bean.
   *
   * @param context the context
   * @return the migration service
   */
  static public PmBpelMigrationService getMigrationService(PmContext context)
  {
    // The accessor is resolved from the given context on every call, so the service returned
    // depends on that context's bean registry rather than on any cached instance.
    IpmBeanAccessor beanAccessor =
      IpmAccessorHelper.getBeanAccessor(context);

    // The bean name and the interface type must both match the registration; the cast relies on
    // the accessor returning an object of the requested class.
    return (PmBpelMigrationService) beanAccessor.getBean("pvm-bpel-migrationService",
                                PmBpelMigrationService.class);
  }
}
