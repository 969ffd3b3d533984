package com.tibco.pvm.infra.system.util;

/**
 * An interface that declares access to beans in the PVM system.
 * This is used by classes that want access to the beans but don't
 * have a direct reference to the bean factory (or need to limit the
 * access any further).
 */
public interface IpmBeanAccessor {

    /**
     * @param name The name of the bean being requested.
     * @param type The type of the bean being requested.
     * @param args The creation arguments (for prototype beans; if null, then this has no meaning)
     * @return A bean of the specified type with the specified bean name.
     */
    public <T> T getBean(final String name, final Class<T> type, final Object[] args);

    /**
     * @param name The name of the bean being requested.
     * @param type The type of the bean being requested.
     * @return A bean of the specified type with the specified bean name.
     */
    public <T> T getBean(final String name, final Class<T> type);

    /**
     * @param name The name of the bean to check is available
     * @return true if there is a bean in the system registered with that name
     *         otherwise false
     */
    public boolean beanExist(String name);

}
