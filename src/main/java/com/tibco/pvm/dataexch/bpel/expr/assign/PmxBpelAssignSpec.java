/*
 * Defines one side of a BPEL assign as a type tag plus a bag of named parameters. It also holds
 * string constants for the parameter names and an enum for the kinds of source or target.
 */
package com.tibco.pvm.dataexch.bpel.expr.assign;

import java.io.Serializable;

public interface PmxBpelAssignSpec extends Serializable {

  /**
   * Keys used with getAssignParam and setAssignParam; each AssignType uses only the subset that
   * PmxBpelAssignSpecs fills in for it.
   */
  public static interface AssignParam {

    public final static String VARIABLE            = "variable";
    public final static String PART                = "part";
    public final static String QUERY               = "query";
    public final static String QUERY_LANGUAGE      = "queryLanguage";
    public final static String PARTNER_LINK        = "partnerLink";
    public final static String ENDPOINT_REFERENCE  = "endpointReference";
    public final static String EXPRESSION          = "expression";
    public final static String EXPRESSION_LANGUAGE = "expressionLanguage";
    public final static String PROPERTY            = "property";
    public final static String LITERAL             = "literal";

  }

  public static enum AssignType {

    VARIABLE, EXPRESSION, LITERAL, PROPERTY, PARTNERLINK

  }

  public AssignType getAssignType();

  public Object getAssignParam(String paramName);

  public void setAssignParam(String paramName, Object paramValue);

}
