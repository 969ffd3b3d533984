/*
 * Wraps one Spring application context behind IpmBeanManager: initialize builds the context from
 * the provider's XML files plus the given singleton objects, and the lookup methods read from it.
 * initialize must run first; until then the context field is null and every lookup throws a
 * NullPointerException.
 */
package com.tibco.pvm.infra.system.spring;

import com.tibco.pvm.infra.system.main.IpmBeanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * IpmBeanManager implementation for Spring.
 * 
 *
 */
public class IpmSpringBeanManager implements IpmBeanManager {

    /**
     * Implemented by IpmPvmSystemSpring, which supplies the XML file list and the logger handed to
     * the context.
     */
    interface SpringConfigProvider {
        String[] getConfigFiles();
        Logger getLogger();
    }

    private final ApplicationContext parentContext;
    private final SpringConfigProvider configProvider;
    private final boolean childContext;
    private ApplicationContext appContext;
    private boolean initialized;

    public IpmSpringBeanManager(ApplicationContext parentContext, SpringConfigProvider configProvider) {
        this.parentContext = parentContext;
        this.configProvider = configProvider;
        this.childContext = (parentContext != null);
    }

    @Override
    public synchronized void initialize(Map<String, Object> singletons) {

        // A second call does nothing, even with different singletons.
        if (this.initialized) {
            return;
        }

        IpmXmlApplicationContext ctxApp;
        ClassLoader origCL = Thread.currentThread().getContextClassLoader();

        try {

            // This class's loader is installed while the context is built, and the original is
            // restored even if creation throws.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

            if (childContext) {
                ctxApp = new IpmXmlApplicationContext(this.configProvider.getLogger(), this.parentContext);
            } else {
                ctxApp = new IpmXmlApplicationContext(this.configProvider.getLogger());
            }

            ctxApp.registerSingletons(singletons);
            ctxApp.loadConfigurationFiles(configProvider.getConfigFiles(), null);
        }
        finally {

            Thread.currentThread().setContextClassLoader(origCL);
        }

        // Reached only on success; after a failure initialized stays false, and a later call
        // starts over.
        this.appContext = ctxApp;
        this.initialized = true;
    }

    public boolean isChildContext() {
        return childContext;
    }

    @Override
    public <T> T getBean(String name, Class<T> clazz) {

        try {
            return appContext.getBean(name, clazz);
        }
        catch (NoSuchBeanDefinitionException know) {
            // A missing bean name yields null rather than an exception; the three-argument getBean
            // below has no such catch.
            return null;
        }
    }

    @Override
    public boolean beanExist(String name) {
        return appContext.containsBean(name);
    }

    @Override
    public <T> List<T> getBeansOfType(Class<T> clazz) {
        return new ArrayList<T>(this.appContext.getBeansOfType(clazz).values());
    }

    @Override
    public <T> T getBean(String name, Class<T> clazz, Object[] args) {

        // The bean factory of a GenericApplicationContext is a DefaultListableBeanFactory, an
        // AbstractBeanFactory, whose getBean passes args to the bean's constructor or factory
        // method.
        AbstractBeanFactory beanFactory = (AbstractBeanFactory)
                this.appContext.getAutowireCapableBeanFactory();

        return (T)beanFactory.getBean(name, clazz, args);
    }
}
