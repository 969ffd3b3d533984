package com.tibco.pvm.infra.api.util.attr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;

/**
 * Property whose value is read and written against a target model object within a runtime context.
 */
public interface IpmProperty
{

  /**
   * Get a property's value in context of an iModelObject.
   * 
   * @param context
   *          the runtime context
   * @param target
   *          the object (be either IPmModelObject or ModelElement) to perform
   *          the operation on
   */
  Object getPropertyValue(PmContext context, PmModelObject target);

  /**
   * Set a property's value in context of an iModelObject.
   * 
   * @param context
   *          the runtime context
   * @param target
   *          the object (be either IPmModelObject or ModelElement) to perform
   *          the operation on
   * @param value
   *          the desired value of this property
   */
  void setPropertyValue(PmContext context, PmModelObject target, Object value);

  String getName();

  DataType getDataType();

  /**
   * Boxed traits, so the result may be null; getDetails returns a primitive short.
   */
  Short getTraits();

  short getDetails();
}
