package com.tibco.pvm.dataexch.bpel.correlation;

import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnv;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyAliasDefinition;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyDefinition;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyRegistry;
import com.tibco.pvm.dataexch.xml.expr.PmxExpr;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.PmxTypeDesignator;
import com.tibco.pvm.infra.dataexch.bpel.util.IpmxBpelCompiledPropertyAlias;
import com.tibco.pvm.infra.dataexch.bpel.util.IpmxPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Class for aliases groupped by messagepart.
 */
public class IpmxBpelAliasesByPart {

    /**
     * Query used when an alias has no query or only whitespace, so it selects the whole part or
     * value.
     */
    private static final String DEFAULT_QUERY_EXPRESSION = ".";

    /**
     * Query language URI that switches path compilation into the legacy mode. It is public and not
     * final, so changing it changes every later compilation.
     */
    public static String xpathExpressionLanguage = "urn:oasis:names:tc:wsbpel:2.0:sublang:xpath1.0";

    private final PmxBpelDataEnv dataEnv;

    /** registry from which property definitions and their aliases are loaded */
    private final PmxBpelPropertyRegistry propertyRegistry;

    /**
     * Map | (messagetype,partname) -> List of aliases for that part
     */
    private final Map<IpmxPair<QName, String>, Collection<IpmxBpelCompiledPropertyAlias>> aliasesByPartKey;

    /**
     * Cache of the resolved aliases per (messagetype,partname) key
     */
    private final Map<IpmxPair<QName, String>, Iterable<IpmxBpelCompiledPropertyAlias>> aliasesCache;

    /**
     * Map: type_or_element_QName -> List of aliases for that type or element declaration.
     */
    private final Map<QName, Collection<IpmxBpelCompiledPropertyAlias>> aliasesByTypeOrElement;

    /**
     * 
     * @param dataEnv
     * @param propertyRegistry the propertyRegistry from where the aliases are loaded
     */
    public IpmxBpelAliasesByPart(PmxBpelDataEnv dataEnv, PmxBpelPropertyRegistry propertyRegistry) {
        this.dataEnv = dataEnv;
        this.propertyRegistry = propertyRegistry;
        aliasesByPartKey = new HashMap<IpmxPair<QName, String>, Collection<IpmxBpelCompiledPropertyAlias>>();
        aliasesCache = new HashMap<IpmxPair<QName, String>, Iterable<IpmxBpelCompiledPropertyAlias>>();
        aliasesByTypeOrElement = new HashMap<QName, Collection<IpmxBpelCompiledPropertyAlias>>();
    }

    /**
     * Compiles every alias of the property and files it either by (message type, part) or by
     * type/element name. An unknown property is ignored. Registering the same property twice adds
     * its aliases twice.
     */
    public void registerProperty(QName propName) {
        PmxBpelPropertyDefinition def = propertyRegistry.getPropertyDefinition(propName);
        if (def == null)
            return;

        for (PmxBpelPropertyAliasDefinition aliasDef : def.getAliases()) {
            // compile them and add to each group
            IpmxBpelCompiledPropertyAlias aliasCompiled = getCompiledAlias(aliasDef);

            // register it
            if (aliasDef.isForMessagePart()) {
                // The key is the message type name together with the part name. It matches the key
                // that getAliasesForPart builds from the message name and part name.
                IpmxPair<QName, String> key = new IpmxPair<QName, String>(aliasDef.getTypeDesignator().getName(),
                        aliasDef.getPartName());
                Collection<IpmxBpelCompiledPropertyAlias> aliasesForPart = aliasesByPartKey.get(key);
                if (aliasesForPart == null) {
                    aliasesForPart = new LinkedList<IpmxBpelCompiledPropertyAlias>();
                    aliasesByPartKey.put(key, aliasesForPart);
                }
                aliasesForPart.add(aliasCompiled);
            }
            else {
                // set by type or element
                Collection<IpmxBpelCompiledPropertyAlias> propertiesList = aliasesByTypeOrElement.get(aliasDef.getTypeDesignator().getName());
                if (propertiesList == null) {
                    propertiesList = new LinkedList<IpmxBpelCompiledPropertyAlias>();
                    aliasesByTypeOrElement.put(aliasDef.getTypeDesignator().getName(), propertiesList);
                }
                propertiesList.add(aliasCompiled);
            }
        }
    }

    /**
     * Compiles the alias query through the data environment's path helper. The last flag is true
     * only when the language equals xpathExpressionLanguage.
     */
    protected IpmxBpelCompiledPropertyAlias getCompiledAlias(PmxBpelPropertyAliasDefinition aliasDef) {
        PmxNamespaceContext namespaceContext;
    
        namespaceContext = aliasDef.getNamespaceContext();

        // compile pattern
        String patternString = aliasDef.getQueryString();

        String language = aliasDef.getQueryLanguageURI();
        boolean legacy = false;
        if (xpathExpressionLanguage.equals(language))
            legacy = true;

        if (patternString == null || "".equals(patternString.trim()))
            patternString = DEFAULT_QUERY_EXPRESSION;
    
        PmxExpr expression = dataEnv.getPathHelper().createPath(dataEnv, patternString, namespaceContext, null, true, true, legacy);
    
        return new IpmxBpelCompiledPropertyAlias(dataEnv, aliasDef, expression);
    }

    /**
     * Returns the correlationProperties for a message (messageName, partName)
     * 
     * @param messageName
     * @param partName
     * @param partDesignator
     * @return the aliases for the part, or null if there are none
     */
    public Iterable<IpmxBpelCompiledPropertyAlias> getAliasesForPart(QName messageName, String partName, PmxTypeDesignator partDesignator) {
        // Results are cached per (message, part). Only a non-null cached result short-circuits, so
        // a cached null is worked out again on the next call.
        IpmxPair<QName, String> key = new IpmxPair<QName, String>(messageName, partName);
        Iterable<IpmxBpelCompiledPropertyAlias> result = aliasesCache.get(key);
        if (result != null)
            return result;

        // Part-specific aliases come first, then the type/element aliases are merged in without
        // duplicates.
        Collection<IpmxBpelCompiledPropertyAlias> properties = aliasesByPartKey.get(key);

        // Add the ones that are defined in terms of the type or element
        Collection<IpmxBpelCompiledPropertyAlias> propertiesByTypeOrName = aliasesByTypeOrElement.get(partDesignator.getName());
        if (propertiesByTypeOrName != null) {
            if (properties == null) {
                properties = new ArrayList<IpmxBpelCompiledPropertyAlias>();
                // The merged list is written back into aliasesByPartKey. Later calls for this key
                // therefore see the merged aliases even before the cache is checked.
                aliasesByPartKey.put(key, properties);
            }
            for (IpmxBpelCompiledPropertyAlias aliasCompiled : propertiesByTypeOrName) {
                if (!properties.contains(aliasCompiled))
                    properties.add(aliasCompiled);
            }
        }
        // properties may still be null, and will be cached as that
        aliasesCache.put(key, properties);
        return properties;
    }

}
