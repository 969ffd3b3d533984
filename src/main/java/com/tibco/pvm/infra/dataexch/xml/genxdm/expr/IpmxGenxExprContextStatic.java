/*
 * Builds the XPath 2.0 static context used to compile user expressions. The constructor fills a
 * GenXDM DefaultStaticContext with XML Schema constructor functions, the fn:* functions, the XPath
 * 2 operators, an optional base URI, extension function groups from the data environment,
 * scripting mode and optional legacy emulation. Most StaticContext, OperatorSigns and
 * OperatorImpls methods forward to that delegate. Prefix lookup, type definitions and variable
 * types are answered locally from the namespace context, the data environment and the typed scope.
 * Each variable the compiler asks about is recorded by local name, so after compilation
 * getVariables lists the variables the expression uses.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.typed.TypedScope;
import com.tibco.genxdm.processor.xslt.XSLTCompositeFunctionGroup;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.genxdm.processor.xpath.v20.factories.DefaultStaticContext;
import org.genxdm.processor.xpath.v20.fnop.FunctionGroup;
import org.genxdm.processor.xpath.v20.functions.schema.signatures.ConstructorFunctionGroup;
import org.genxdm.processor.xpath.v20.operators.XPath2OperatorImpls;
import org.genxdm.processor.xpath.v20.operators.XPath2OperatorResolver;
import org.genxdm.processor.xpath.v20.operators.XPath2OperatorSigns;
import org.genxdm.typed.types.Emulation;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.SequenceInfo;
import org.genxdm.xpath.v20.expressions.StaticContext;
import org.genxdm.xpath.v20.functions.FunctionSign;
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
 * Static XPath context backed by a GenXDM DefaultStaticContext
 */
public class IpmxGenxExprContextStatic implements StaticContext, OperatorImpls, OperatorSigns
{
    /**
     * May be null; getNamespace then relies only on the delegate context.
     */
    private final PmxNamespaceContext nsContext;
    /**
     * Source of variable data types, looked up by local name only; variableType dereferences it,
     * so it must be non-null once any variable is resolved.
     */
    private final TypedScope scope;
    /**
     * Delegate holding every function, operator and policy setting; it is configured only in the
     * constructor.
     */
    private final DefaultStaticContext staticContext;
    /**
     * Supplies the process URI, extension functions, type lookup and data type conversion; the
     * constructor dereferences it, so it must not be null.
     */
    private final PmxGenxDataEnv dataEnv;

    /**
     * Variables accessed by user expression
     */
    private final Set<String> variables = new HashSet<String>();

    public IpmxGenxExprContextStatic(PmxGenxDataEnv dataEnv, TypedScope scope, PmxNamespaceContext context, boolean isLegacy)
    {
        // set parent data env
        this.dataEnv = dataEnv;
        staticContext = new DefaultStaticContext();

        // First, add XMLSchema functions, casting/testing operations
        staticContext.setFunctionSigns("http://www.w3.org/2001/XMLSchema",
            new ConstructorFunctionGroup());
        // The Schema namespace gets two separate ConstructorFunctionGroup instances, one for
        // signatures used at compile time and one for implementations.
        staticContext.setFunctionImpls("http://www.w3.org/2001/XMLSchema",
            new ConstructorFunctionGroup());

        // Add XPath and fn:* functions
        XSLTCompositeFunctionGroup compositeFunction = new XSLTCompositeFunctionGroup(null);

        // One composite instance serves as both the signature and the implementation provider, so
        // compile-time checks and runtime calls see the same fn:* functions.
        staticContext.setFunctionSigns(
            "http://www.w3.org/2005/xpath-functions",
            compositeFunction);
        staticContext.setFunctionImpls(
            "http://www.w3.org/2005/xpath-functions",
            compositeFunction);

        // Operator signatures and implementations are both set on the delegate;
        // resolveOperatorSign and resolveOperatorImpl later read them from there.
        staticContext.setOperatorSigns(new XPath2OperatorSigns());
        staticContext.setOperatorImpls(new XPath2OperatorImpls(new XPath2OperatorResolver()));

        try
        {
            // The base URI is set only when the data environment reports a process URI; otherwise
            // the delegate keeps its own default.
            if (dataEnv.getProcesURI() != null)
            {
                URI uri = new URI(dataEnv.getProcesURI());
                staticContext.setBaseURI(uri);
            }
        }
        catch (URISyntaxException e)
        {
            // A malformed process URI is printed and otherwise ignored, so construction continues
            // with no base URI set.
            e.printStackTrace();
        }

        // Config the extended functions
        List xpathFunctions = dataEnv.getXPathFunctions();
        // A null list means no extension functions are registered.
        if(xpathFunctions != null)
        {
            // The raw list is cast element by element; any element that is not a FunctionGroup
            // raises ClassCastException here.
            for(FunctionGroup fnGroup : (List<FunctionGroup>) xpathFunctions)
            {
                // Each group is registered under the namespace URI it reports, as both
                // implementation and signature provider, after the built-in groups.
                staticContext.setFunctionImpls(
                    fnGroup.getNamespaceURI(), fnGroup);
                staticContext.setFunctionSigns(
                    fnGroup.getNamespaceURI(), fnGroup);
            }
        }

        // Processor capabilities
        staticContext.setScriptingMode(true);
        
        // Legacy emulation is applied only when requested; otherwise the delegate's default
        // emulation stays in effect.
        if (isLegacy)
        {
            staticContext.setEmulation(Emulation.LEGACY);
        }
        this.scope = scope;
        this.nsContext = context;
    }

    /**
     * Returns the live set, not a copy; it fills as the compiler calls variableType, e.g.
     * compiling "$a + $b" leaves {"a", "b"}.
     */
    public Set<String> getVariables()
    {
        return variables;
    }

    /**
     * Resolve the namespace uri for a prefix. If namespace context is available, it is used
     * first, and the staticContext only as a fallback.
     *
     * @param prefix namespace prefix
     * @return Returns null if unbound prefix
     */
    public String getNamespace(String prefix)
    {
        // use the PmxNamespaceContext if avail
        String ns = null;
        // If both sources bind the prefix, the namespace context wins; the delegate is consulted
        // only when it is absent or returns null.
        if (nsContext != null)
        {
            ns = nsContext.getNamespaceForPrefix(prefix);
        }

        // if NSC not available, or if prefix not populated in NSC, use static context
        if (ns == null)
        {
            ns = staticContext.getNamespace(prefix);
        }
        return ns;
    }

    public SequenceType typeDefinition(QName typeName)
    {
        // The false flag matches the isElement argument passed by variableType, so a named type is
        // looked up as a non-element type.
        SequenceType sequenceType = dataEnv.getType(typeName, false);
        return sequenceType;
    }

    public SequenceType variableType(QName varName)
    {
        // The name is recorded before the scope lookup, so variables unknown to the scope are
        // still listed; the namespace is dropped, so a:x and b:x share one entry.
        variables.add(varName.getLocalPart());
        XmlDataType varType = null;
        
        DataType type = scope.getDataType(varName.getLocalPart());
        if (type != null)
        {
            if (type instanceof XmlDataType)
            {
                varType = (XmlDataType) type;
            }
            else
            {
                // Non-XML data types are converted by the data environment so that a name and an
                // element flag are available.
                varType = dataEnv.convertDataType(type);
            }
            // The sequence type is resolved from the XML type name, either as an element
            // declaration or as a type, depending on the element flag.
            return dataEnv.getType(varType.getName(), varType.isElement());
        }
        // Null signals that the scope has no variable of that local name.
        return null;
    }

    public SequenceInfo variableInfo(QName varName)
    {
        // Goes through variableType, so it also records the variable and may wrap a null type.
        return new SequenceInfo(variableType(varName));
    }

    public URI getBaseURI()
    {
        // This and the remaining accessors forward unchanged to the delegate configured in the
        // constructor.
        return staticContext.getBaseURI();
    }

    public BoundarySpacePolicy getBoundarySpacePolicy()
    {
        return staticContext.getBoundarySpacePolicy();
    }

    public ConstructionMode getConstructionMode()
    {
        return staticContext.getConstructionMode();
    }

    public CopyNamespacesPolicy getCopyNamespacesPolicy()
    {
        return staticContext.getCopyNamespacesPolicy();
    }

    public URI getDefaultCollation()
    {
        return staticContext.getDefaultCollation();
    }

    public Emulation getEmulation()
    {
        return staticContext.getEmulation();
    }

    public EmptyOrderPolicy getEmptyOrderPolicy()
    {
        return staticContext.getEmptyOrderPolicy();
    }

    public QName getMode()
    {
        return staticContext.getMode();
    }

    public String getModuleURI(String prefix)
    {
        return staticContext.getModuleURI(prefix);
    }

    public String getOption(QName name)
    {
        return staticContext.getOption(name);
    }

    public OrderingMode getOrderingMode()
    {
        return staticContext.getOrderingMode();
    }

    public boolean isCompatibleMode()
    {
        return staticContext.isCompatibleMode();
    }

    public boolean isScriptingMode()
    {
        return staticContext.isScriptingMode();
    }

    public String getPrefix(String namespaceURI, String defaultPrefix, boolean required)
    {
        return staticContext.getPrefix(namespaceURI, defaultPrefix, required);
    }

    public String getDefaultNamespaceForElementAndTypeNames()
    {
        return staticContext.getDefaultNamespaceForElementAndTypeNames();
    }

    public String getDefaultNamespaceForFunctionNames()
    {
        return staticContext.getDefaultNamespaceForFunctionNames();
    }

    public FunctionSign resolveFunctionSign(QName name, int arity)
    {
        // Resolution covers the built-in groups and any extension groups registered in the
        // constructor.
        return staticContext.resolveFunctionSign(name, arity);
    }

    public Expr resolveFunctionImpl(QName name, Expr[] args)
    {
        return staticContext.resolveFunctionImpl(name, args);
    }

    public BindingMode getBindingMode()
    {
        return staticContext.getBindingMode();
    }

    public SequenceType getCurrentGroupingKeyType()
    {
        return staticContext.getCurrentGroupingKeyType();
    }

    public SequenceType getCurrentGroupType()
    {
        return staticContext.getCurrentGroupType();
    }

    public SequenceType getCurrentItemType()
    {
        return staticContext.getCurrentItemType();
    }

    public Expr resolveOperatorImpl(QName op, Expr left, Expr right)
    {
        return staticContext.resolveOperatorImpl(op, left, right);
    }

    public OperatorSign resolveOperatorSign(QName op)
    {
        // Signatures come from the XPath2OperatorSigns set in the constructor.
        return staticContext.resolveOperatorSign(op);
    }
}
