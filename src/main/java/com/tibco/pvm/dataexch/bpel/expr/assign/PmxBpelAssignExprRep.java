/*
 * Holds the serializable description of one BPEL assign: a fixed to-spec and from-spec, plus
 * mutable flags for validation, keeping the source element name and ignoring missing from-data.
 * The specs are set once in a constructor, and the flags change through setters after
 * construction. Parameter lookups pass straight through to the specs.
 */
package com.tibco.pvm.dataexch.bpel.expr.assign;

import com.tibco.expr.script.emf.util.ScriptConfig;

import java.io.Serializable;

public class PmxBpelAssignExprRep implements Serializable {

  private static final long serialVersionUID = 1L;

  private final PmxBpelAssignSpec m_toSpec;
  private final PmxBpelAssignSpec m_fromSpec;
  private boolean     m_validate;
  private boolean     m_keepSrcElementName;
  private boolean     m_ignoreMissingFromData;

  private ScriptConfig m_scriptConfig;

  public PmxBpelAssignExprRep(
      PmxBpelAssignSpec toSpec, PmxBpelAssignSpec fromSpec, boolean keepSrcElementName) {
    m_toSpec = toSpec;
    m_fromSpec = fromSpec;
    m_keepSrcElementName = keepSrcElementName;
  }

  /**
   * Leaves keepSrcElementName, validate and ignoreMissingFromData at false until a setter changes
   * them.
   */
  public PmxBpelAssignExprRep(PmxBpelAssignSpec toSpec, PmxBpelAssignSpec fromSpec) {
    m_toSpec = toSpec;
    m_fromSpec = fromSpec;
  }

  public PmxBpelAssignSpec getToSpec() {
    return m_toSpec;
  }

  public PmxBpelAssignSpec getFromSpec() {
    return m_fromSpec;
  }

  public boolean doValidation() {
    return m_validate;
  }

  public void setValidate(boolean validate) {
    m_validate = validate;
  }
  
  @Deprecated
  public void setScriptConfig(ScriptConfig scriptConfig) {
	  m_scriptConfig = scriptConfig;
  }
  
  @Deprecated
  public ScriptConfig getScriptConfig() {
    return m_scriptConfig;
  }
  /**
   * Reads a named parameter from the to-spec, so a null to-spec makes this throw
   * NullPointerException. With specs made by PmxBpelAssignSpecs, an absent parameter yields null.
   */
  public Object getToSpecParam(String param) {
    return m_toSpec.getAssignParam(param);
  }

  public Object getFromSpecParam(String param) {
    return m_fromSpec.getAssignParam(param);
  }

  public boolean keepSrcElementName() {
    return m_keepSrcElementName;
  }

  public void setKeepSrcElementName(boolean srcElementName) {
    m_keepSrcElementName = srcElementName;
  }

  public boolean ignoreMissingFromData() {
    return m_ignoreMissingFromData;
  }

  public void setIgnoreMissingFromData(boolean missingFromData) {
    m_ignoreMissingFromData = missingFromData;
  }

  @Override
  public String toString() {
    return String.format("BpelAssignExprRep[toSpec: %s, fromSpec: %s]", m_toSpec, m_fromSpec);
  }

}
