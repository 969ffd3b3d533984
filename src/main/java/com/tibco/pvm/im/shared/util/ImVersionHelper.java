/*
 * Resolves which stored version of a named module, or of a process definition inside it, a caller
 * should use, reading every version from the session's module manager. With no version spec the
 * choice is the largest integer module version (findLatestWithDefinition). With a spec, a module
 * qualifies only if the value of the spec's attribute lies in the spec's range, and the highest
 * OSGi version wins (findLatestInRange). findModules returns the whole in-range list, sorted
 * highest first through VersionComparator. toVersionType turns the spec's attribute type into
 * integer or OSGi range matching.
 */
package com.tibco.pvm.im.shared.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.helpers.PmVersionHelper;
import com.tibco.pvm.api.helpers.specs.PmVersionSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.dataexch.pvm.PvmDataType;
import com.tibco.pvm.infra.util.IpmVersionUtil;
import com.tibco.pvm.system.manager.PmModuleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ImVersionHelper implements PmVersionHelper {

    /**
     * Comparator used to sort PmModule objects by version, with the highest version first.
     */
    static class VersionComparator implements Comparator {

        //--------------------
        // fields
        //--------------------

        final PmContext     context;
        /**
         * Name of the module attribute that holds the version string; both modules being compared
         * are read from it under the same context.
         */
        final String        attrName;
        
        //--------------------
        // interface constructor
        //--------------------

        VersionComparator( PmContext context, String versionAttrName ) {
            this.context = context;
            this.attrName = versionAttrName;
        }

        //--------------------
        // interface methods
        //--------------------

        public int compareModules( PmModule m1, PmModule m2 ) {
            // Both attribute values are cast to String, so every module being sorted must carry
            // the attribute as a string; findModules only passes modules that have it.
            String versionStr1 = (String) m1.getAttributeValue( context, attrName );
            String versionStr2 = (String) m2.getAttributeValue( context, attrName );
            IpmVersionUtil.OSGIVersion version1 = IpmVersionUtil.getOSGIVersion( versionStr1 );
            IpmVersionUtil.OSGIVersion version2 = IpmVersionUtil.getOSGIVersion( versionStr2 );
            // Negating reverses the natural order: when version1 compares below version2 the
            // result becomes positive, so m2 is placed first and a sorted list runs from highest
            // to lowest.
            return -version1.compareTo( version2 ); // Highest version first
        }

        /**
         * Raw Comparator entry point used by Collections.sort; every element must be a PmModule or
         * the cast throws ClassCastException.
         */
        public int compare(Object o, Object o1) {
            PmModule m1 = (PmModule) o;
            PmModule m2 = (PmModule) o1;
            return this.compareModules(m1, m2);
        }

    }

    //--------------------
    // interface methods
    //--------------------

    public PmModule findLatestModule( PmContext context, String moduleName, PmVersionSpec versionSpec ) {
        // A null module name is rejected up front. A null spec picks the highest integer version;
        // otherwise the highest OSGi version inside the range is picked. In both cases no
        // particular definition is required.
        if ( moduleName == null )
            throw new NullPointerException( "Parameter 'moduleName' cannot be null" );
        if ( versionSpec == null )
            return findLatestWithDefinition( context, moduleName, null );
        else
            return findLatestInRange( context, moduleName, null, versionSpec );
    }

    public List<PmModule> findModules( PmContext context, String moduleName, PmVersionSpec versionSpec ) {
        PmModuleManager manager = context.getSession().getModuleManager();

        List modules = manager.getModuleVersions( context, moduleName );
        if ( versionSpec == null ) {
            // With no spec the result holds at most one module: the one the manager returns for a
            // null version, or an empty list when it returns null.
            PmModule module = manager.getModule( context, moduleName, null ); // Try to find "highest version" module, whether or not it has any version attributes
            if ( module == null )
                return Collections.emptyList();
            else
                return Arrays.asList( module );
        }

        String attrName = versionSpec.getAttributeName();
        String versionRange = versionSpec.getVersionRange();
        // Throws UnsupportedOperationException when the spec's type is neither integer nor
        // version, before any module is examined.
        IpmVersionUtil.VersionType type = toVersionType( versionSpec.getAttributeType() );
        List moduleList = new ArrayList();
        for ( Iterator i=modules.iterator(); i.hasNext() ; ) {
	    PmModule module = (PmModule) i.next();
            PmAttribute versionAttr = module.getAttribute( context, attrName );
            if ( versionAttr == null ) // ignore modules with no version attribute
                continue;
            String version = (String) versionAttr.getValue();
            // The version type chosen above decides how the range and the attribute value are
            // compared.
            boolean inRange = IpmVersionUtil.isInRange( versionRange, version, type );
            if ( inRange ) {
                moduleList.add( module );
            }
	}

        // Sorting after filtering returns the in-range modules with the highest version first; for
        // example, 1.0.0, 2.1.0 and 1.5.0 come back as 2.1.0, 1.5.0, 1.0.0.
        Collections.sort( moduleList, new VersionComparator( context, attrName ) );

        return moduleList;
    }

    public PmProcessDefinition findLatestDefinition( PmContext context, String moduleName, String definitionName, PmVersionSpec versionSpec ) {
        if ( moduleName == null )
            throw new NullPointerException( "Parameter 'moduleName' cannot be null" );
        if ( definitionName == null )
            throw new NullPointerException( "Parameter 'definitionName' cannot be null" );
        // Uses the same module search as findLatestModule, but passes definitionName so that only
        // modules containing that definition qualify.
        PmModule latestModule;
        if ( versionSpec == null )
            latestModule = findLatestWithDefinition( context, moduleName, definitionName );
        else
            latestModule = findLatestInRange( context, moduleName, definitionName, versionSpec );
        // Null means no module version qualified; otherwise the definition is fetched from the
        // chosen module, which the search has already found to contain it.
        if ( latestModule == null )
            return null;
        return latestModule.getDefinition( context, definitionName );
    }

    //--------------------
    // internal methods
    //--------------------

    private static PmModule findLatestWithDefinition( PmContext context, String moduleName, String definitionName ) {
        // Keeps the module with the largest integer version among those that contain the
        // definition, or among all modules when definitionName is null. For example, versions 1, 3
        // and 2, where 3 lacks the definition, yield version 2; an empty list or no match yields
        // null.
        PmModuleManager manager = context.getSession().getModuleManager();

        List modules = manager.getModuleVersions( context, moduleName );
        int latestVersion = -1;
        PmModule latestModule = null;
        for ( Iterator i=modules.iterator(); i.hasNext(); ) {
            PmModule module = (PmModule) i.next();
            int version = module.getVersion( context );
            boolean hasDefinition = (definitionName == null) || (module.getDefinition( context, definitionName ) != null);
            // The -1 sentinel lets the first qualifying module be taken whatever its version
            // number; later ones replace it only when strictly greater, so among equal versions
            // the one earlier in the manager's order stays.
            if ( latestVersion == -1 && hasDefinition ) {
                latestVersion = version;
                latestModule = module;
            } else if ( hasDefinition && version > latestVersion ) {
                latestVersion = version;
                latestModule = module;
            }
        }
        return latestModule;
    }

    /**
     * Runs the same scan as findLatestWithDefinition but keyed on the spec's attribute. A module
     * qualifies only if it has the attribute, its value is in range and it holds the definition;
     * among those the largest OSGi version is kept, or null is returned if none qualify.
     */
    private static PmModule findLatestInRange( PmContext context, String moduleName, String definitionName, PmVersionSpec versionSpec ) {
        PmModuleManager manager = context.getSession().getModuleManager();

        List modules = manager.getModuleVersions( context, moduleName );

        String attrName = versionSpec.getAttributeName();
        String versionRange = versionSpec.getVersionRange();
        IpmVersionUtil.VersionType type = toVersionType( versionSpec.getAttributeType() );

        IpmVersionUtil.OSGIVersion latestVersion = null;
        PmModule latestModule = null;
        for ( Iterator i=modules.iterator(); i.hasNext(); ) {
            PmModule module = (PmModule) i.next();
            PmAttribute versionAttr = module.getAttribute( context, attrName );
            if ( versionAttr == null ) // ignore modules with no version attribute
                continue;
            String version = (String) versionAttr.getValue();
            boolean inRange = IpmVersionUtil.isInRange( versionRange, version, type );
            if ( !inRange )
                continue;
            boolean hasDefinition = (definitionName == null) || (module.getDefinition( context, definitionName ) != null);
            // Parsing happens only after the range check, so values outside the range are never
            // converted.
            IpmVersionUtil.OSGIVersion osgiVersion = IpmVersionUtil.getOSGIVersion( version );
            if ( latestVersion == null && hasDefinition ) {
                latestVersion = osgiVersion;
                latestModule = module;
            } else if ( hasDefinition && latestVersion.compareTo( osgiVersion ) == -1 ) {
                latestVersion = osgiVersion;
                latestModule = module;
            }
        }
        return latestModule;
    }

    /**
     * Maps the spec's attribute data type to a comparison mode, INTEGER to INT and VERSION to
     * OSGI; equals is called on dataType itself, so a null type throws NullPointerException.
     */
    private static IpmVersionUtil.VersionType toVersionType( DataType dataType ) {
        if ( dataType.equals( JavaDataTypes.INTEGER ) )
            return IpmVersionUtil.VersionType.INT;
        if ( dataType.equals( PvmDataType.VERSION ) )
            return IpmVersionUtil.VersionType.OSGI;
        throw new UnsupportedOperationException();
    }

}
