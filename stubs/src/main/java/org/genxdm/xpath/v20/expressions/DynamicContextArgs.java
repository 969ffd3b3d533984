// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.expressions;

import java.net.URI;
import javax.xml.namespace.QName;
import org.genxdm.typed.types.Emulation;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.xpath.v20.functions.FunctionImpls;
import org.genxdm.xpath.v20.functions.FunctionSigns;
import org.genxdm.xpath.v20.keys.KeyDefinition;
import org.genxdm.xpath.v20.operators.OperatorImpls;
import org.genxdm.xpath.v20.operators.OperatorSign;
import org.genxdm.xpath.v20.operators.OperatorSigns;
import org.genxdm.xpath.v20.policy.BindingMode;
import org.genxdm.xpath.v20.policy.BoundarySpacePolicy;
import org.genxdm.xpath.v20.policy.ConstructionMode;
import org.genxdm.xpath.v20.policy.CopyNamespacesPolicy;
import org.genxdm.xpath.v20.policy.EmptyOrderPolicy;
import org.genxdm.xpath.v20.policy.OrderingMode;
import org.genxdm.xs.types.SequenceType;

/**
 * A dynamic context being set up: bindings, functions, policies.
 */
public interface DynamicContextArgs<N, A> extends DynamicContext<N, A> {
    void bindVariableInfo(QName name, SequenceInfo info);
    void bindVariableType(QName name, SequenceType type);
    void bindVariableValue(QName name, ItemIterable<N, A> value);
    void setBindingMode(BindingMode mode);
    void setCurrentGroupType(SequenceType type);
    void setCurrentGroupingKeyType(SequenceType type);
    void setCurrentItemType(SequenceType type);
    void setFunctionImpls(String namespaceURI, FunctionImpls impls);
    void setFunctionSigns(String namespaceURI, FunctionSigns signs);
    void setBaseURI(URI uri);
    void setBoundarySpacePolicy(BoundarySpacePolicy policy);
    void setCompatibleMode(boolean flag);
    void setConstructionMode(ConstructionMode mode);
    void setCopyNamespacesModes(CopyNamespacesPolicy policy);
    void setDefaultCollation(URI uri);
    void setDefaultNamespaceForElementAndTypeNames(String ns);
    void setDefaultNamespaceForFunctionNames(String ns);
    void setEmptyOrderPolicy(EmptyOrderPolicy policy);
    void setEmulation(Emulation emulation);
    void setMode(QName mode);
    void setModuleURI(String prefix, String module);
    void setOption(QName name, String value);
    void setOrderingMode(OrderingMode mode);
    void setScriptingMode(boolean flag);
    void setKeys(KeyDefinition[] keys);
    OperatorSign resolveOperatorSign(QName op);
    void setOperatorImpls(OperatorImpls impls);
    void setOperatorSigns(OperatorSigns signs);
}
