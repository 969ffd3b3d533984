/*
 * Static factory methods build an assign spec for each assign type. Each one creates a private
 * map-backed implementation tagged with its type and fills only the parameters that type uses.
 * Callers see only the interface, but setAssignParam can still add or overwrite entries
 * afterwards.
 */
package com.tibco.pvm.dataexch.bpel.expr.assign;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class PmxBpelAssignSpecs {

  private PmxBpelAssignSpecs() {
  }

  /**
   * Stores all four parameters even when they are null, so a missing part or query is kept as a
   * null value, and getAssignParam returns null either way.
   */
  public static PmxBpelAssignSpec createVariableSpec(String variable, String part, String query, String queryLanguage) {
    PmxBpelAssignSpec assignSpec = new PmxBpelAssignSpecImpl(PmxBpelAssignSpec.AssignType.VARIABLE);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.VARIABLE, variable);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.PART, part);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.QUERY, query);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.QUERY_LANGUAGE, queryLanguage);
    return assignSpec;
  }

  public static PmxBpelAssignSpec createPartnerLinkSpec(String partnerLink, String endpointReference) {
    PmxBpelAssignSpec assignSpec = new PmxBpelAssignSpecImpl(PmxBpelAssignSpec.AssignType.PARTNERLINK);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.PARTNER_LINK, partnerLink);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.ENDPOINT_REFERENCE, endpointReference);
    return assignSpec;
  }

  /**
   * Tagged PROPERTY but reuses the VARIABLE key for the variable name. The property is stored as a
   * QName object, not a string.
   */
  public static PmxBpelAssignSpec createPropertySpec(String variable, QName property) {
    PmxBpelAssignSpec assignSpec = new PmxBpelAssignSpecImpl(PmxBpelAssignSpec.AssignType.PROPERTY);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.VARIABLE, variable);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.PROPERTY, property);
    return assignSpec;
  }

  public static PmxBpelAssignSpec createExpressionSpec(String expression, String expressionLanguage) {
    PmxBpelAssignSpec assignSpec = new PmxBpelAssignSpecImpl(PmxBpelAssignSpec.AssignType.EXPRESSION);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.EXPRESSION, expression);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.EXPRESSION_LANGUAGE, expressionLanguage);
    return assignSpec;
  }

  /**
   * The literal object is stored as given, with no conversion.
   */
  public static PmxBpelAssignSpec createLiteralSpec(Object literal) {
    PmxBpelAssignSpec assignSpec = new PmxBpelAssignSpecImpl(PmxBpelAssignSpec.AssignType.LITERAL);
    assignSpec.setAssignParam(PmxBpelAssignSpec.AssignParam.LITERAL, literal);
    return assignSpec;
  }

  private static class PmxBpelAssignSpecImpl implements PmxBpelAssignSpec {

    private static final long serialVersionUID = 1L;

    private final AssignType m_assignType;
    private final Map<String, Object> m_paramMap;

    PmxBpelAssignSpecImpl(AssignType assignType) {
      m_assignType = assignType;
      // Initial capacity 3, which HashMap rounds to a table of 4 with a resize threshold of 3.
      // Variable specs set four parameters, the most of any factory here, so only their map grows
      // on the fourth put.
      m_paramMap = new HashMap<String, Object>(3);
    }

    @Override
    public AssignType getAssignType() {
      return m_assignType;
    }

    @Override
    public Object getAssignParam(String paramName) {
      return m_paramMap.get(paramName);
    }

    @Override
    public void setAssignParam(String paramName, Object paramValue) {
      // A later put with the same name replaces the earlier value; HashMap accepts null values.
      m_paramMap.put(paramName, paramValue);
    }

    @Override
    public String toString() {
      return String.format("BpelAssignSpec[%s - params: %s]", m_assignType, m_paramMap);
    }

  }

}
