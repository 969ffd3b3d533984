/*
 * Looks up property definitions by name, and alias definitions by property name plus target name
 * and type.
 */
package com.tibco.pvm.dataexch.bpel.property;

import javax.xml.namespace.QName;

public interface PmxBpelPropertyRegistry {

  public PmxBpelPropertyDefinition getPropertyDefinition(QName propertyName);

  public PmxBpelPropertyAliasDefinition getPropertyAliasDefinition(
      QName propertyName, QName targetName, QName targetType);

}
