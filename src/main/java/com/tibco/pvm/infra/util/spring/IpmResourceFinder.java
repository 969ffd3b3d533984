package com.tibco.pvm.infra.util.spring;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.StringUtils;

public class IpmResourceFinder {

    private IpmResourceFinder() {
        super();
    }

    public static Resource findResource(String path) {
        return (findResource(path, null));
    }

    /**
     * Looks first on the classpath resource, then through three class loaders in turn, and falls
     * back to the classpath resource, so the result is never null. A null path throws.
     */
    public static Resource findResource(String path, ClassLoader loader) {
        // Class loaders take names without a leading slash, so one is stripped before lookup.
        String cleanPath = path.startsWith("/") ? path.substring(1) : path;
        cleanPath = StringUtils.cleanPath(cleanPath.trim());

        Resource cpr = new ClassPathResource(cleanPath);

        if (cpr.exists()) {
            return (cpr);
        }

        // First try to look using the supplied class loader.

        Resource r = findUrlResource(cleanPath, loader);
        if (r != null && r.exists()) {
            return (r);
        }

        // Second try to look using the context classloader of the current thread.

        r = findUrlResource(cleanPath, Thread.currentThread().getContextClassLoader());
        if (r != null && r.exists()) {
            return (r);
        }

        // Finally, look with the classloader that loaded this class, returning
        // the url version if we can locate it.

        r = findUrlResource(cleanPath, IpmResourceFinder.class.getClassLoader());
        if (r != null && r.exists()) {
            return (r);
        }

        // Returns the classpath resource (which may not exist.)
        return (cpr);
    }

    /**
     * Returns null when nothing is found or opening the stream fails; the caller owns and must
     * close the returned stream.
     */
    public static InputStream getResourceAsStream(String path) {

        Resource resource = findResource(path);
        if (resource.exists()) {
            try {
                return (resource.getInputStream());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (null);
    }

    private static Resource findUrlResource(String path, ClassLoader loader) {
        Resource r = null;

        if (loader != null) {
            URL url = loader.getResource(path);
            if (url != null) {
                r = new UrlResource(url);
            }
        }
        return (r);
    }
}
