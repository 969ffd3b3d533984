package com.tibco.pvm.infra.system.main;

import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

import java.util.List;
import java.util.Map;

/**
 * This interface extends the {@link IpmBeanAccessor} to provide additional
 * control methods.
 */
public interface IpmBeanManager extends IpmBeanAccessor {

  /**
   * Initializes this bean manager.
   *
   * @param props The user specified properties.
   */
  void initialize(Map<String,Object> props);

  /**
   * Returns all the beans of the given type.
   *
   * @param type The bean type.
   * @return The list of beans.
   */
  <T> List<T> getBeansOfType(Class<T> type);

}
