/*
 * Mutable serializable alias definition built in steps. The constructor fixes the property name,
 * then one of the three set...Alias methods records what the alias applies to and derives its type
 * designator. Further setters attach the query, query language, namespace context and owning
 * property definition. Until an alias setter runs, the type designator is null and
 * isForMessagePart is false.
 */
package com.tibco.pvm.dataexch.bpel.property.impl;

import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyAliasDefinition;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyDefinition;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.PmxTypeDesignator;
import com.tibco.pvm.dataexch.xml.util.PmxTypeDesignatorImpl;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class PmxBpelPropertyAliasDefinitionImpl
implements PmxBpelPropertyAliasDefinition, Serializable {

  private static final long serialVersionUID = 1L;

  private final QName m_propertyName;
  private QName		m_messageType;
  private String	m_partName;
  private QName		m_type;
  private QName		m_element;
  private String	m_queryString;
  private boolean	m_isMessageAlias;

  private PmxTypeDesignator m_typeDesignator;

  private PmxNamespaceContext m_namespaceContext;

  private PmxBpelPropertyDefinition m_propertyDefinition;

  private String m_queryLanguageURI;

  public PmxBpelPropertyAliasDefinitionImpl(QName propertyName) {
	m_propertyName = propertyName;
  }

  @Override
  public PmxTypeDesignator getTypeDesignator() {
	return m_typeDesignator;
  }

  @Override
  public boolean isForMessagePart() {
	return m_isMessageAlias;
  }

  @Override
  public String getPartName() {
    return m_partName;
  }

  public void setQueryString(String queryString) {
	m_queryString = queryString;
  }

  @Override
  public String getQueryString() {
	return m_queryString;
  }

  public void setQueryLanguageURI(String queryLanguageURI) {
    m_queryLanguageURI = queryLanguageURI;
  }

  @Override
  public String getQueryLanguageURI() {
    return m_queryLanguageURI;
  }

  public void setNamespaceContext(PmxNamespaceContext namespaceContext) {
    m_namespaceContext = namespaceContext;
  }

  @Override
  public PmxNamespaceContext getNamespaceContext() {
    return m_namespaceContext;
  }

  public void setPropertyDefinition(PmxBpelPropertyDefinition propertyDefinition) {
	m_propertyDefinition = propertyDefinition;
  }

  @Override
  public PmxBpelPropertyDefinition getPropertyDefinition() {
	return m_propertyDefinition;
  }

  /**
   * getName and getPropertyName both return the same QName supplied to the constructor.
   */
  public QName getName() {
	return m_propertyName;
  }

  public QName getPropertyName() {
	return m_propertyName;
  }

  public QName getElement() {
	return m_element;
  }

  public QName getMessageType() {
	return m_messageType;
  }

  public QName getType() {
	return m_type;
  }

  /**
   * Records an element alias. Its designator gets true as the second argument, whereas message and
   * type aliases pass false.
   */
  public void setElementAlias(QName element) {
	m_element = element;
	m_typeDesignator = new PmxTypeDesignatorImpl(element, true);
	}

  /**
   * Only this setter sets the message-part flag, and no method clears it. A later setElementAlias
   * or setTypeAlias call replaces only the designator, leaving isForMessagePart true and the
   * message type and part name in place.
   */
  public void setMessageAlias(QName messageType, String partName) {
	m_messageType = messageType;
	m_partName = partName;
	m_isMessageAlias = true;
	m_typeDesignator = new PmxTypeDesignatorImpl(messageType, false);
	}

  public void setTypeAlias(QName type) {
	m_type = type;
	m_typeDesignator = new PmxTypeDesignatorImpl(type, false);
	}

}
