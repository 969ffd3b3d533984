/*
 * Serializable property definition whose name and type designator are fixed at construction, while
 * the alias collection is attached afterwards through setAliases. getAliases returns null until
 * setAliases runs, and after that returns the same Iterable it was given.
 */
package com.tibco.pvm.dataexch.bpel.property.impl;

import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyAliasDefinition;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyDefinition;
import com.tibco.pvm.dataexch.xml.util.PmxTypeDesignator;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class PmxBpelPropertyDefinitionImpl
implements PmxBpelPropertyDefinition, Serializable {

  private static final long serialVersionUID = 1L;

  private final QName               m_name;
  private final PmxTypeDesignator   m_typeDesignator;

  private Iterable<PmxBpelPropertyAliasDefinition> m_aliases;

  public PmxBpelPropertyDefinitionImpl(QName name, PmxTypeDesignator typeDesignator) {
    m_name = name;
    m_typeDesignator = typeDesignator;
  }

  @Override
  public QName getName() {
    return m_name;
  }

  @Override
  public PmxTypeDesignator getTypeDesignator() {
    return m_typeDesignator;
  }

  @Override
  public Iterable<PmxBpelPropertyAliasDefinition> getAliases() {
    return m_aliases;
  }

  /**
   * Each call replaces the previous alias collection outright instead of adding to it.
   */
  public void setAliases(Iterable<PmxBpelPropertyAliasDefinition> aliases) {
    m_aliases = aliases;
  }

}
