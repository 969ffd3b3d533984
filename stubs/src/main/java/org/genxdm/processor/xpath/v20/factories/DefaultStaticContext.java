// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.factories;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import javax.xml.namespace.QName;
import org.genxdm.typed.types.Emulation;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.StaticContext;
import org.genxdm.xpath.v20.functions.FunctionImpls;
import org.genxdm.xpath.v20.functions.FunctionSign;
import org.genxdm.xpath.v20.functions.FunctionSigns;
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
 * A static context that keeps what is set on it: namespaces, function groups, operators, policies.
 */
public class DefaultStaticContext implements StaticContext {
    private final Map<String, String> namespaces = new HashMap<>();
    private final Map<String, FunctionSigns> functionSigns = new HashMap<>();
    private final Map<String, FunctionImpls> functionImpls = new HashMap<>();
    private OperatorImpls operatorImpls;
    private OperatorSigns operatorSigns;
    private URI baseURI;
    private Emulation emulation = Emulation.MODERN;
    private boolean scriptingMode;

    public DefaultStaticContext() {
        namespaces.put("xml", "http://www.w3.org/XML/1998/namespace");
        namespaces.put("xs", "http://www.w3.org/2001/XMLSchema");
        namespaces.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        namespaces.put("fn", "http://www.w3.org/2005/xpath-functions");
        namespaces.put("", "");
    }
    @Override public URI getBaseURI() { return baseURI; }
    public void setBaseURI(URI uri) { this.baseURI = uri; }
    public BindingMode getBindingMode() { return BindingMode.STRICT; }
    public BoundarySpacePolicy getBoundarySpacePolicy() { return BoundarySpacePolicy.STRIP; }
    public ConstructionMode getConstructionMode() { return ConstructionMode.PRESERVE; }
    public CopyNamespacesPolicy getCopyNamespacesPolicy() { return CopyNamespacesPolicy.PRESERVE_INHERIT; }
    public SequenceType getCurrentGroupType() { return null; }
    public SequenceType getCurrentGroupingKeyType() { return null; }
    public SequenceType getCurrentItemType() { return null; }
    public URI getDefaultCollation() { return URI.create("http://www.w3.org/2005/xpath-functions/collation/codepoint"); }
    public String getDefaultNamespaceForElementAndTypeNames() { return ""; }
    @Override public String getDefaultNamespaceForFunctionNames() { return "http://www.w3.org/2005/xpath-functions"; }
    public EmptyOrderPolicy getEmptyOrderPolicy() { return EmptyOrderPolicy.EMPTY_LEAST; }
    @Override public Emulation getEmulation() { return emulation; }
    public void setEmulation(Emulation emulation) { this.emulation = emulation; }
    public QName getMode() { return null; }
    public String getModuleURI(String prefix) { return null; }
    @Override public String getNamespace(String prefix) { return namespaces.get(prefix == null ? "" : prefix); }
    public String getOption(QName name) { return null; }
    public OrderingMode getOrderingMode() { return OrderingMode.ORDERED; }
    public String getPrefix(String namespaceURI, String defaultPrefix, boolean required) {
        for (Map.Entry<String, String> e : namespaces.entrySet()) if (e.getValue().equals(namespaceURI)) return e.getKey();
        return defaultPrefix;
    }
    @Override public boolean isCompatibleMode() { return emulation == Emulation.LEGACY; }
    public boolean isScriptingMode() { return scriptingMode; }
    public void setScriptingMode(boolean flag) { this.scriptingMode = flag; }
    @Override public Expr resolveFunctionImpl(QName name, Expr[] args) {
        FunctionImpls impls = functionImpls.get(name.getNamespaceURI());
        return impls == null ? null : impls.resolveFunctionImpl(name, args);
    }
    @Override public FunctionSign resolveFunctionSign(QName name, int arity) {
        FunctionSigns signs = functionSigns.get(name.getNamespaceURI());
        return signs == null ? null : signs.resolveFunctionSign(name, arity);
    }
    public Expr resolveOperatorImpl(QName op, Expr left, Expr right) { return operatorImpls == null ? null : operatorImpls.resolveOperatorImpl(op, left, right); }
    public OperatorSign resolveOperatorSign(QName op) { return operatorSigns == null ? null : operatorSigns.resolveOperatorSign(op); }
    public void setFunctionImpls(String namespaceURI, FunctionImpls impls) { functionImpls.put(namespaceURI, impls); }
    public void setFunctionSigns(String namespaceURI, FunctionSigns signs) { functionSigns.put(namespaceURI, signs); }
    public void setOperatorImpls(OperatorImpls impls) { this.operatorImpls = impls; }
    public void setOperatorSigns(OperatorSigns signs) { this.operatorSigns = signs; }
}
