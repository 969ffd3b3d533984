/*
 * Maps a long definition id to an Integer compiled id.
 */
package com.tibco.pvm.infra.support.compiled.impl;

public interface IpmCmpIdMapper {
    public Integer getCompiledId(long definitionId);
}
