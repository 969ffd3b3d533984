package com.tibco.pvm.dataexch.xml.util;

import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;

import java.net.URI;

/**
 * Utility class used to resolve a namespace and a schema location relative to
 * a base path.
 */
public class PmxCatalogResolver {
    private PmxCatalogResolver() {
        // Not instantiable.
    }

    /**
     * Resolves a namespaceUri and schemaLocationUri relative to a base path.
     * The logic that this method implements is the following:
     * <p>
     * namespace == null basePath == null ==&gt; null
     * <br>
     * namespace == null basePath != null schema == null ==&gt; basePath (unchanged)
     * <br>
     * namespace == null basePath != null schema != null ==&gt; result.path =
     * basePath.resolve(schema).path, result.fragment = basePath.fragment
     * <br>
     * namespace != null basePath != null schema != null basePath.path != null ==&gt;
     * result.path = basePath.resolve(schema).path, result.fragment = namespace
     * <br>
     * namespace != null schema == null namespace is the XML Schema namespace ==&gt; null
     * <br>
     * namespace != null schema == null ==&gt; result.path = basePath.path (or null if
     * basePath is null), result.fragment = namespace
     * <br>
     * otherwise ==&gt; result.path = schema.path, result.fragment = namespace
     *
     * @param basePath          The current base path. May be null.
     * @param namespaceURI      The namespace that is to be resolved. May be null.
     * @param schemaLocationUri The schema location. May be null.
     * @return the resolved URI, carrying the namespace in its fragment when a
     *         namespace was given
     * @throws PmxException if the URI could not be built
     */
    public static URI resolveNamespaceAndSchemaLocation(final URI basePath, final URI namespaceURI,
            final URI schemaLocationUri) {
        // Normalizing first collapses "." and ".." segments so the resolved path and the error
        // message show the cleaned location.
        final URI location = schemaLocationUri == null ? null : schemaLocationUri.normalize();
        try {
            URI newUri;
            /*
             * These URIs are made with new URI( null, null, value, value )
             * instead of new URI( value ), because the latter parses the whole
             * string and might take part of the schema filename for a URI
             * scheme.
             */
            if (namespaceURI == null) {
                if (basePath == null) {
                    return null;
                }
                if (location == null) {
                    return basePath;
                }
                // URI.resolve keeps the base scheme and authority, but only the path is copied
                // into the result, so the returned URI is relative.
                newUri = basePath.resolve(location);
                // The base fragment is carried over, so a namespace carried by an earlier
                // resolution survives a relative include. Example: base "a/b.xsd#ns" with "c.xsd"
                // gives "a/c.xsd#ns".
                newUri = new URI(null, null, newUri.getPath(), basePath.getFragment());
                return newUri;
            }
            // namespaceURI is NOT NULL.
            if ((basePath == null) || (location == null) || (basePath.getPath() == null)) {
                // The XML Schema namespace itself is not resolved to a location
                if (location == null) {
                    // The check ignores case, so an upper-case variant of the XML Schema namespace
                    // also returns null.
                    if (namespaceURI.toString().equalsIgnoreCase("http://www.w3.org/2001/XMLSchema")) {
                        return null;
                    }
                    // With no location the namespace alone identifies the schema; the path stays
                    // null when there is no base.
                    return new URI(null, null, basePath == null ? null : basePath.getPath(),
                            namespaceURI.toString());
                }
                // Without a usable base the location path is taken as it stands, unresolved.
                return new URI(null, null, location.getPath(), namespaceURI.toString());
            }
            newUri = basePath.resolve(location);
            newUri = new URI(null, null, newUri.getPath(), namespaceURI.toString());
            return newUri;
        }
        catch (Exception e) { throw new PmxException(106020, new Object[] { namespaceURI + " location " + location }, e); }
    }

    /**
     * Same rules as the URI overload, but the location is not normalized, and a relative path with
     * no base is kept verbatim.
     */
    public static URI resolveNamespaceAndSchemaLocation(final URI basePath, final String namespaceURI,
            final String schemaLocation) {
        try {
            URI newUri;
            /*
             * These URIs are made with new URI( null, null, value, value )
             * instead of new URI( value ), because the latter parses the whole
             * string and might take part of the schema filename for a URI
             * scheme.
             */
            if (namespaceURI == null) {
                if (basePath == null) {
                    return null;
                }
                if (schemaLocation == null) {
                    return basePath;
                }
                // URI.resolve(String) parses the location, so a malformed location throws here and
                // is wrapped in the 106020 error below.
                newUri = basePath.resolve(schemaLocation);
                newUri = new URI(null, null, newUri.getPath(), basePath.getFragment());
                return newUri;
            }
            // namespaceURI is NOT NULL.
            if ((basePath == null) || (schemaLocation == null) || (basePath.getPath() == null)) {
                // The XML Schema namespace itself is not resolved to a location
                if (schemaLocation == null) {
                    if (namespaceURI.equalsIgnoreCase("http://www.w3.org/2001/XMLSchema")) {
                        return null;
                    }
                    return new URI(null, null, basePath == null ? null : basePath.getPath(), namespaceURI);
                }
                // The raw location string becomes the path; multi-argument URI constructors quote
                // illegal characters instead of failing.
                return new URI(null, null, schemaLocation, namespaceURI);
            }
            newUri = basePath.resolve(schemaLocation);
            newUri = new URI(null, null, newUri.getPath(), namespaceURI);
            return newUri;
        }
        catch (Exception e) { throw new PmxException(106020, new Object[] { namespaceURI + " location " + schemaLocation }, e); }
    }

}
