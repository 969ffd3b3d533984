/*
 * Extends Spring's GenericApplicationContext so that callers first register ready-made singleton
 * objects, then load XML bean definitions and refresh once. A GenericApplicationContext can be
 * refreshed only a single time, so loadConfigurationFiles is a one-shot call and
 * registerSingletons must come before it, which is the order IpmSpringBeanManager uses.
 */
package com.tibco.pvm.infra.system.spring;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.DelegatingEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;

/**
 * Application context that loads Spring XML configuration files
 */
public class IpmXmlApplicationContext extends GenericApplicationContext {


    private final Logger logger;

    /**
     * Constructor
     *
     * @param logger PVM Logger
     */
    public IpmXmlApplicationContext(Logger logger) {
        this.logger = logger;
    }

    /**
     * Constructor with Parent Context
     *
     * @param logger PVM Logger
     * @param parent Parent Context
     */
    public IpmXmlApplicationContext(Logger logger, ApplicationContext parent) {
        super(parent);
        this.logger = logger;
    }

    /**
     * Read config resources and Load into Spring
     *
     * @param configFiles  Spring Configuration files
     * @param props        Placeholder properties, may be null
     */
    public void loadConfigurationFiles(String[] configFiles, Properties props) {

        // Resources are resolved through this class's loader before any file is looked up.
        setClassLoader(this.getClass().getClassLoader());

        if ( props != null && !props.isEmpty()) {

            ConfigurableListableBeanFactory bf = this.getBeanFactory();

            PropertyPlaceholderConfigurer configurer = new PropertyPlaceholderConfigurer();
            // registerSingleton runs no aware callbacks, so the bean factory and name are set by
            // hand; as a BeanFactoryPostProcessor the configurer is applied during refresh,
            // replacing placeholders and leaving unknown ones as written.
            configurer.setBeanFactory(bf);
            configurer.setBeanName("pvm-prop-configurer");
            configurer.setProperties(props);
            configurer.setIgnoreResourceNotFound(true);
            configurer.setIgnoreUnresolvablePlaceholders(true);
            configurer.setOrder(0);
            bf.registerSingleton("pvm-prop-configurer", configurer);
        }

        XmlBeanDefinitionReader beanDefinitionReader = new XmlBeanDefinitionReader(this);
        // Resolves DTD and XSD references in the XML files through schemas found on that class
        // loader.
        beanDefinitionReader.setEntityResolver(new DelegatingEntityResolver(XmlBeanDefinitionReader.class.getClassLoader()));

        logger.debug("PVM: Loading Spring configuration resources...");

        for (String resourceLocation : configFiles) {
            Resource res = this.getResource(resourceLocation);

            // A missing file is only logged at debug level and skipped, so a wrong path yields
            // fewer beans rather than an error.
            if ( res == null || !res.exists()) {
                logger.debug("PVM: Unable to load resource: " + resourceLocation);
                continue;
            }

            if (logger.isTraceEnabled()) {
                logger.trace("PVM: Loaded resource " + resourceLocation);
            }

            beanDefinitionReader.loadBeanDefinitions(res);
        }

        logger.debug("PVM: Done Loading Spring configuration resources");

        // Creates the singletons defined so far; a second call on this context throws an
        // IllegalStateException.
        this.refresh();
    }

    /**
     *
     * @param singletons  List of objects we want to register as singletons into Spring
     */
    void registerSingletons(Map<String, Object> singletons) {

        // Register Other Singletons
        ConfigurableListableBeanFactory beanFactory = getBeanFactory();
        // registerSingleton throws an IllegalStateException for a name that is already bound, so a
        // name registered by an earlier call fails here.
        for (Map.Entry<String, Object> entry : singletons.entrySet())  {
            String beanName = entry.getKey();
            Object beanBody = entry.getValue();
            beanFactory.registerSingleton(beanName, beanBody);
        }
    }
}
