/*
 * Describes one alias of a BPEL property: the type it applies to, whether it targets a message
 * part, its query with language and namespace context, and its owning property.
 */
package com.tibco.pvm.dataexch.bpel.property;

import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.PmxTypeDesignator;

public interface PmxBpelPropertyAliasDefinition {

  public PmxTypeDesignator getTypeDesignator();

  public boolean isForMessagePart();

  // Only valid for a message part alias
  public String getPartName();

  public String getQueryString();

  public String getQueryLanguageURI();

  public PmxNamespaceContext getNamespaceContext();

  public PmxBpelPropertyDefinition getPropertyDefinition();

}
