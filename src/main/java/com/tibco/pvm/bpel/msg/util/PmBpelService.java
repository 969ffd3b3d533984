package com.tibco.pvm.bpel.msg.util;

/**
 * Service information.
 * <br>
 *
 */
public interface PmBpelService {
  /**
   * Returns the id of this service.
   *
   * @return service id
   */
  public long getId();

  /**
   * Returns the service name.
   *
   * @return service name
   */
  public String getName();

  /**
   * Returns the service namespace.
   *
   * @return service namespace
   */
  public String getNamespace();

  /**
   * Returns the service module name.
   *
   * @return the ALRDINFO module name
   */
  public String getModuleName();

  /**
   * Returns the service app name.
   *
   * @return the app name
   */
  public String getAppName();

  /**
   * Returns the version of this service.
   *
   * @return service version
   */
  public int getVersion();

}
