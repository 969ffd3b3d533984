/*
 * Declares a type store, generic over type system, type and type spec, that registers types from
 * specs, ids or ready-made types, looks them up by integer id, and lists the type systems.
 */
package com.tibco.pvm.infra.system.registry.store;

import com.tibco.expr.core.util.type.Type;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.typesys.PmTypeSystem;
import com.tibco.pvm.system.registry.specs.PmTypeSpec;

import java.util.List;

public interface IpmTypeStore<TS extends PmTypeSystem, T extends Type, S extends PmTypeSpec> {

    public T getType(int typeId);

    public void registerType(PmContext context, S typeSpec);


    TS getTypeSystem(String typeSystemName);

    List<TS> getTypeSystems();

    boolean isRegistered(S typeSpec);

    boolean isRegistered(int typeId);

    void registerType(PmContext context, int typeId, S typeSpec);

    boolean registerType(PmContext context, T type);
}
