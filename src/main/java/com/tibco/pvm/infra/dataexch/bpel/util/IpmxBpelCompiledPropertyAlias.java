/*
 * Binds a property alias definition to its compiled path expression and the data environment that
 * can run it. The property name is read through the alias definition's property definition, and
 * evaluation hands the path to the environment's path helper.
 */
package com.tibco.pvm.infra.dataexch.bpel.util;

import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnv;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyAliasDefinition;
import com.tibco.pvm.dataexch.xml.expr.PmxExpr;

import javax.xml.namespace.QName;

public class IpmxBpelCompiledPropertyAlias {
    private final PmxBpelPropertyAliasDefinition aliasDefinition;
    private final PmxExpr path;
    private final PmxBpelDataEnv dataEnv;

    public IpmxBpelCompiledPropertyAlias(PmxBpelDataEnv dataEnv,
            PmxBpelPropertyAliasDefinition aliasDefinition, PmxExpr path) {
        this.dataEnv = dataEnv;
        this.aliasDefinition = aliasDefinition;
        this.path = path;
    }

    public PmxBpelPropertyAliasDefinition getAliasDefinition() {
        return aliasDefinition;
    }
    
    public QName getPropertyName() {
        return aliasDefinition.getPropertyDefinition().getName();
    }
    
    /**
     * The content type is generic, so any node form accepted by the path helper can be passed in.
     */
    public <N> Object evaluate(N content) {
        return dataEnv.getPathHelper().evaluate(path, content);
    }

}
