/*
 * Describes a named BPEL property with its type designator and the alias definitions that map it
 * onto concrete types.
 */
package com.tibco.pvm.dataexch.bpel.property;

import com.tibco.pvm.dataexch.xml.util.PmxTypeDesignator;

import javax.xml.namespace.QName;

public interface PmxBpelPropertyDefinition {

  public QName getName();

  public PmxTypeDesignator getTypeDesignator();

  public Iterable<PmxBpelPropertyAliasDefinition> getAliases();

}
