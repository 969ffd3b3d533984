/*
 * Lets XPath expressions in the process engine read process state through a dynamic evaluation
 * context that adds process-specific variable and property lookup over an existing genxdm context.
 * A wrapped dynamic context, a static context, a variable resolver and a serializer are supplied
 * once at construction, and every interface method forwards to one of them. Variables in four
 * reserved namespaces become single typed atoms built with the serializer's atom bridge: a
 * dateTime, or a boolean for a constraint, a milestone or a checkpoint. Three property namespaces
 * are answered by the resolver. Which of the two contexts answers a query differs from one getter
 * to another and is noted at each method.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import com.tibco.pvm.dataexch.xml.PmxCustomXpathFunctions;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.IpmxGenxVariableResolver;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions.ConstraintViolatedSignature;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions.MilestoneCompetionTimeSignature;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions.MilestoneCompletedSignature;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions.ProcessCheckpointedSignature;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util.IpmxGenxSerializerImpl;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URI;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.genxdm.ProcessingContext;
import org.genxdm.exceptions.SpillagePolicy;
import org.genxdm.io.Resolver;
import org.genxdm.processor.xpath.v20.widget.XDynEnvWithNewVariable;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.typed.types.Emulation;
import org.genxdm.typed.variant.Item;
import org.genxdm.typed.variant.ItemIterable;
import org.genxdm.typed.variant.ItemIterable.AtomIterable;
import org.genxdm.xpath.v20.err.ExprException;
import org.genxdm.xpath.v20.expressions.DynamicContext;
import org.genxdm.xpath.v20.expressions.DynamicContextArgs;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.expressions.SequenceInfo;
import org.genxdm.xpath.v20.functions.FunctionImpls;
import org.genxdm.xpath.v20.functions.FunctionSign;
import org.genxdm.xpath.v20.functions.FunctionSigns;
import org.genxdm.xpath.v20.functions.NodeComparator;
import org.genxdm.xpath.v20.keys.KeyDefinition;
import org.genxdm.xpath.v20.namespace.PrefixMappingStack;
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
 * Dynamic XPath context that wraps a base context: static settings come from the static context,
 * runtime state and setters go to the wrapped env, and variable lookup is routed through the
 * resolver.
 */
public class IpmxGenxExprContextDynamic<T, A> implements DynamicContextArgs<T, A>
  {
    /**
     * Wrapped runtime context; it serves every runtime lookup, every setter and binding, and every
     * variable when no resolver is set. It is dereferenced without a null check, so it must not be
     * null.
     */
    final private DynamicContextArgs<T, A> env;
    /**
     * Answers typing, namespace, function-resolution and policy getters. Its base URI takes
     * precedence over the wrapped env's.
     */
    private final IpmxGenxExprContextStatic context;
    
    /**
     * May be null; null turns off both the reserved variable namespaces and the property routing,
     * so all of those lookups go to the wrapped env.
     */
    private final IpmxGenxVariableResolver resolver;
    /**
     * Supplies the atom bridge for every reserved-namespace result and is passed to the resolver
     * for ordinary variables. It is dereferenced on those paths, so it must be non-null whenever a
     * resolver is given.
     */
    private final IpmxGenxSerializerImpl<T, A> serializer;
    
    /**
     * Stores the four references as given, with no null checks; the fields are final, so the
     * wiring cannot change after construction.
     */
    public IpmxGenxExprContextDynamic(DynamicContextArgs<T, A> env,  
                                      IpmxGenxExprContextStatic context,
                                      IpmxGenxVariableResolver resolver,
                                      IpmxGenxSerializerImpl<T, A> ser)
    {
      this.env = env;
      this.context = context;
      this.resolver = resolver;
      this.serializer = ser;
    }
  

    /**
     * Without a resolver every variable goes to the wrapped env. With one, the variable's
     * namespace URI selects a built-in query (milestone time, constraint, milestone completed,
     * checkpoint); any other name goes to the resolver with the serializer.
     */
    public ItemIterable<T, A> resolveVariable(QName var)
    {
      // The namespace tests run in this order and the first match wins; a name in none of the
      // reserved namespaces skips them all and reaches the general resolver call at the end.
      if (resolver == null)
        return env.resolveVariable(var);
      else if (MilestoneCompetionTimeSignature.getName().equals(var.getNamespaceURI()))
      {
        // The local part names the milestone; for example, a variable with local part m1 in this
        // namespace asks the resolver for the completion time of m1.
        long ms = resolver.getMilestoneCompetionTime(var.getLocalPart());
        // A non-positive time means no completion time is known; control then falls through to the
        // general resolver rather than returning an empty sequence.
        if (ms > 0)
        {
          // The result is one xs:dateTime atom with an explicit zone offset, wrapped as a one-item
          // sequence.
          AtomBridge<A> atomBridge = serializer.getAtomBridge();
          GregorianCalendar  cal = new GregorianCalendar();
          // Clears all fields so nothing from the current clock leaks in before the millis are
          // applied.
          cal.clear();
          cal.setTimeInMillis(ms);
          // Zone offset in minutes including daylight saving, taken from the JVM default zone at
          // that instant; for example 3,600,000 + 3,600,000 ms becomes 120.
          int tzOffset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);
          // Calendar months start at 0, so one is added to get the 1 to 12 month of an
          // xs:dateTime.
          return new AtomIterable(atomBridge.wrapAtom(atomBridge.createDateTime(cal.get(Calendar.YEAR), 
                                                                                cal.get(Calendar.MONTH) + 1, 
                                                                                cal.get(Calendar.DATE), 
                                                                                cal.get(Calendar.HOUR_OF_DAY), 
                                                                                cal.get(Calendar.MINUTE), 
                                                                                cal.get(Calendar.SECOND),
                                                                                cal.get(Calendar.MILLISECOND),
                                                                                new BigDecimal(0),
                                                                                tzOffset )));
        }
      }
      else if (ConstraintViolatedSignature.getName().equals(var.getNamespaceURI()))
      {
        // The local part names the constraint; the answer is wrapped as a one-item sequence
        // holding a single xs:boolean.
        boolean violated = resolver.isConstraintViolated(var.getLocalPart());
        return new AtomIterable(serializer.getAtomBridge().wrapAtom(serializer.getAtomBridge().createBoolean(violated)));
      }
      else if (MilestoneCompletedSignature.getName().equals(var.getNamespaceURI()))
      {
        // Same shape as the constraint case: one xs:boolean for the milestone named by the local
        // part.
        boolean completed = resolver.isMilestoneCompleted(var.getLocalPart());
        return new AtomIterable(serializer.getAtomBridge().wrapAtom(serializer.getAtomBridge().createBoolean(completed)));
      }
      else if (ProcessCheckpointedSignature.getName().equals(var.getNamespaceURI()))
      {
        // Ignores the local part; any name in this namespace gives the same answer.
        boolean checkpointed = resolver.restartedFromCheckpoint();
        return new AtomIterable(serializer.getAtomBridge().wrapAtom(serializer.getAtomBridge().createBoolean(checkpointed)));
      }
      // Reached for any non-reserved namespace, and also from the milestone-time branch when the
      // time is not positive; for example, ms = 0 sends that same milestone-namespace QName to the
      // resolver here.
      return resolver.resolveVariable(var, serializer);
    }
    
    
    /**
     * Nothing is stored in this object or in env; the binding exists only in the returned context,
     * so callers must evaluate against that return value to see it.
     */
    public DynamicContext<T, A> varValue(QName var, 
                                         ItemIterable<T, A> value,
                                         ProcessingContext<T> pc)
    {
      // Binds the new variable in a layer over this context, so built-in namespaces and resolver
      // lookup still apply to every other name.
      return new XDynEnvWithNewVariable<T, A>(var, value, this, pc);
    }
    
    /**
     * Current time and implicit zone come from env; a milestone dateTime built above takes its
     * offset from the JVM default zone instead, so the two can differ.
     */
    @Override
    public A getCurrentDateTime()
    {
      return env.getCurrentDateTime();
    }

    @Override
    public int getImplicitTimeZone()
    {
      return env.getImplicitTimeZone();
    }


    @Override
    public MathContext getMathContext()
    {
      return env.getMathContext();
    }

    @Override
    public SpillagePolicy getSpillagePolicy()
    {
      return env.getSpillagePolicy();
    }

    @Override
    public boolean getAttributeAxisInheriting()
    {
      return env.getAttributeAxisInheriting();
    }

    @Override
    public Map<QName, List<A>> getAttributeSetValues(QName name)
    {
      return env.getAttributeSetValues(name);
    }

    @Override
    public ItemIterable<T, A> getCurrentGroup()
    {
      return env.getCurrentGroup();
    }

    @Override
    public A getCurrentGroupKey()
    {
      return env.getCurrentGroupKey();
    }

    @Override
    public Item<T, A> getCurrentItem()
    {
      return env.getCurrentItem();
    }

    /**
     * The resolver parameter here shadows the field: the document resolver passed in goes on to
     * env, and the variable resolver plays no part in loading documents.
     */
    @Override
    public T getDocument(String absoluteURI, ProcessingContext<T> processingContext, Resolver resolver) throws ExprException
    {
      return env.getDocument(absoluteURI, processingContext, resolver);
    }

    @Override
    public boolean getNamespaceAxisInheriting()
    {
      return env.getNamespaceAxisInheriting();
    }

    @Override
    public NodeComparator<T> getNodeComparator()
    {
      return env.getNodeComparator();
    }

    /**
     * The three property type names are used as namespace URIs; properties in them go to the
     * resolver, all others to the wrapped env. Without a resolver every property goes to the
     * wrapped env.
     */
    @Override
    public String getSystemProperty(QName name)
    {
      // The namespace URI is matched case-sensitively against the enum constant names; for
      // example, namespace SYSTEM with local part x calls resolver.getProperty("SYSTEM", "x"),
      // while namespace system goes to env.
      if (PmxCustomXpathFunctions.PropertyType.ENVIRONMENT.name().equals(name.getNamespaceURI())  ||
          PmxCustomXpathFunctions.PropertyType.MODULE.name().equals(name.getNamespaceURI())  ||
          PmxCustomXpathFunctions.PropertyType.SYSTEM.name().equals(name.getNamespaceURI()))
        return resolver != null ? resolver.getProperty(name.getNamespaceURI(), name.getLocalPart()) : env.getSystemProperty(name);
      else
        return env.getSystemProperty(name);
    }

    @Override
    public Writer getWriter(String href, URI absoluteURI) throws IOException
    {
      return env.getWriter(href, absoluteURI);
    }

    @Override
    public boolean isDocumentAvailable(String absoluteURI, ProcessingContext<T> processingContext, Resolver resolver) throws ExprException
    {
      return env.isDocumentAvailable(absoluteURI, processingContext, resolver);
    }

    @Override
    public Iterable<T> keyFunction(QName keyName, Iterable<? extends A> values, 
        T document, TypedContext<T, A> typedContext) throws ExprException
    {
      return env.keyFunction(keyName, values, document, typedContext);
    }

    /**
     * Both setting and reading the current item go to env, so this pair stays consistent, unlike
     * the type getters and setters, which are split.
     */
    @Override
    public Item<T, A> setCurrentItem(Item<T, A> currentItem)
    {
      return env.setCurrentItem(currentItem);
    }

    @Override
    public ItemIterable<T, A> sortFunction(QName function, ItemIterable<T, A> input) throws ExprException
    {
      return env.sortFunction(function, input);
    }

    /**
     * Read from the static context; setBindingMode writes to env, so a mode set through this
     * object is not returned here.
     */
    public BindingMode getBindingMode()
    {
      return context.getBindingMode();
    }

    public SequenceType getCurrentGroupingKeyType()
    {
      return context.getCurrentGroupingKeyType();
    }

    public SequenceType getCurrentGroupType()
    {
      return context.getCurrentGroupType();
    }

    public SequenceType getCurrentItemType()
    {
      return context.getCurrentItemType();
    }


    /**
     * Operator implementations are resolved by the static context, while operator signatures, and
     * the setters for both, go to env, so the signature and implementation of one operator can
     * come from different sources.
     */
    public Expr resolveOperatorImpl(QName op, Expr left, Expr right)
    {
      return context.resolveOperatorImpl(op, left, right);
    }


    public SequenceType typeDefinition(QName name)
    {
      return context.typeDefinition(name);
    }

    /**
     * The static context answers variableInfo and variableType, but bindVariableInfo and
     * bindVariableType write to env, so types bound through this object are not seen here.
     */
    public SequenceInfo variableInfo(QName var)
    {
      return context.variableInfo(var);
    }

    public SequenceType variableType(QName var)
    {
      return context.variableType(var);
    }

    /**
     * Base URI of the static context wins; the wrapped env is asked only when that is null.
     */
    @Override
    public URI getBaseURI()
    {
      URI uri = context.getBaseURI();
      // setBaseURI writes to env, so a base URI set through this object only takes effect when the
      // static context has none.
      if (uri == null)
        uri = env.getBaseURI();
      return uri;
    }
    public BoundarySpacePolicy getBoundarySpacePolicy()
    {
      return context.getBoundarySpacePolicy();
    }

    public ConstructionMode getConstructionMode()
    {
      return context.getConstructionMode();
    }

    public CopyNamespacesPolicy getCopyNamespacesPolicy()
    {
      return context.getCopyNamespacesPolicy();
    }

    public URI getDefaultCollation()
    {
      return context.getDefaultCollation();
    }

    public EmptyOrderPolicy getEmptyOrderPolicy()
    {
      return context.getEmptyOrderPolicy();
    }

    /**
     * Unlike the other policy getters, emulation is read from env, the same place setEmulation
     * writes, so this pair stays consistent.
     */
    @Override
    public Emulation getEmulation()
    {
      return env.getEmulation();
    }

    public QName getMode()
    {
      return context.getMode();
    }

    public String getModuleURI(String prefix)
    {
      return context.getModuleURI(prefix);
    }

    public String getOption(QName qName)
    {
      return context.getOption(qName);
    }

    public OrderingMode getOrderingMode()
    {
      return context.getOrderingMode();
    }

    public boolean isCompatibleMode()
    {
      return context.isCompatibleMode();
    }

    public boolean isScriptingMode()
    {
      return context.isScriptingMode();
    }

    /**
     * Prefix lookups use the static context, while getInScopeNamespaces returns env's stack, so
     * the two views can disagree.
     */
    public String getNamespace(String prefix)
    {
      return context.getNamespace(prefix);
    }

    public String getPrefix(String namespaceURI, String defaultPrefix,
        boolean required)
    {
      return context.getPrefix(namespaceURI, defaultPrefix, required );
    }

    public String getDefaultNamespaceForElementAndTypeNames()
    {
      return context.getDefaultNamespaceForElementAndTypeNames();
    }

    public String getDefaultNamespaceForFunctionNames()
    {
      return context.getDefaultNamespaceForFunctionNames();
    }

    /**
     * Function signatures and implementations are resolved by the static context, while
     * setFunctionSigns and setFunctionImpls write to env, so functions registered through those
     * setters are not found by these two methods.
     */
    public FunctionSign resolveFunctionSign(QName name, int arity)
    {
      return context.resolveFunctionSign(name, arity);
    }

    public Expr resolveFunctionImpl(QName op, Expr[] arguments)
    {
      return context.resolveFunctionImpl(op, arguments);
    }

    /**
     * Setters and bindings all go to the wrapped env, while the matching getters above read the
     * static context, so a value set here need not be seen by those getters.
     */
    @Override
    public void bindVariableInfo(QName name, SequenceInfo info)
    {
      env.bindVariableInfo(name, info);
      
    }

    @Override
    public void bindVariableType(QName name, SequenceType type)
    {
      env.bindVariableType(name, type);
      
    }

    @Override
    public void setBindingMode(BindingMode mode)
    {
      env.setBindingMode(mode);
      
    }

    @Override
    public void setCurrentGroupType(SequenceType type)
    {
      env.setCurrentGroupType(type);
    }

    @Override
    public void setCurrentGroupingKeyType(SequenceType type)
    {
      env.setCurrentGroupingKeyType(type);      
    }

    @Override
    public void setCurrentItemType(SequenceType type)
    {
      env.setCurrentItemType(type);
    }


    @Override
    public void setFunctionImpls(String namespaceURI, FunctionImpls impls)
    {
      env.setFunctionImpls(namespaceURI, impls);
    }

    @Override
    public void setFunctionSigns(String namespaceURI, FunctionSigns signs)
    {
      env.setFunctionSigns(namespaceURI, signs);
    }

    @Override
    public PrefixMappingStack getInScopeNamespaces()
    {
      // Returned from env rather than the static context, which answers getNamespace and getPrefix
      // above.
      return env.getInScopeNamespaces();
    }

    @Override
    public void setBaseURI(URI uri)
    {
      env.setBaseURI(uri);
      
    }

    @Override
    public void setBoundarySpacePolicy(BoundarySpacePolicy policy)
    {
      env.setBoundarySpacePolicy(policy);
      
    }

    @Override
    public void setCompatibleMode(boolean flag)
    {
      env.setCompatibleMode(flag);
      
    }

    @Override
    public void setConstructionMode(ConstructionMode mode)
    {
      env.setConstructionMode(mode);
      
    }

    @Override
    public void setCopyNamespacesModes(CopyNamespacesPolicy policy)
    {
      env.setCopyNamespacesModes(policy);
    }

    @Override
    public void setDefaultCollation(URI uri)
    {
      env.setDefaultCollation(uri);
      
    }

    @Override
    public void setDefaultNamespaceForElementAndTypeNames(String ns)
    {
      env.setDefaultNamespaceForElementAndTypeNames(ns);
    }

    @Override
    public void setDefaultNamespaceForFunctionNames(String ns)
    {
      env.setDefaultNamespaceForFunctionNames(ns);
    }

    @Override
    public void setEmptyOrderPolicy(EmptyOrderPolicy policy)
    {
      env.setEmptyOrderPolicy(policy);
      
    }

    @Override
    public void setEmulation(Emulation emulation)
    {
      env.setEmulation(emulation);
      
    }

    @Override
    public void setMode(QName name)
    {
      env.setMode(name);
    }

    @Override
    public void setModuleURI(String prefix, String module)
    {
      env.setModuleURI(prefix, module);
    }

    @Override
    public void setOption(QName qName, String value)
    {
      env.setOption(qName, value);
      
    }

    @Override
    public void setOrderingMode(OrderingMode mode)
    {
      env.setOrderingMode(mode);
      
    }

    @Override
    public void setScriptingMode(boolean flag)
    {
      env.setScriptingMode(flag);
      
    }

    /**
     * With a resolver set, resolveVariable never consults env, so a value bound here cannot be
     * read back through resolveVariable; without a resolver it can.
     */
    @Override
    public void bindVariableValue(QName var, ItemIterable<T, A> val)
    {
      env.bindVariableValue(var, val);
      
    }

    /**
     * Key definitions and keyFunction both go to env, so keys set here are the ones keyFunction
     * uses.
     */
    @Override
    public void setKeys(KeyDefinition[] keys)
    {
      env.setKeys(keys);
      
    }

    @Override
    public OperatorSign resolveOperatorSign(QName op)
    {
      // Signatures come from env, implementations from the static context, as noted at
      // resolveOperatorImpl.
      return env.resolveOperatorSign(op);
    }

    @Override
    public void setOperatorImpls(OperatorImpls impls)
    {
      env.setOperatorImpls(impls);
    }

    @Override
    public void setOperatorSigns(OperatorSigns signs)
    {
      env.setOperatorSigns(signs);
    }
  }
