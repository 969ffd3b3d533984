package com.tibco.pvm.infra.util.cfg;

import java.util.List;
import java.util.Map;

/**
 * Supplies the Spring configuration files and the pre-built singleton beans to register by name.
 */
public interface IpmSpringConfig {
  
  /**
   * @return list of Spring configuration files
   */
  List<String> getSpringFiles(boolean forceReinit);
  
  /**
   * @return map of bean names to singleton objects
   */
  Map<String, Object> getSingletons();

}
