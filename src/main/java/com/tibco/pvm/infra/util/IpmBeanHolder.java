package com.tibco.pvm.infra.util;

/**
 * Super class which can be used by any classes which want to wrap an ipm bean
 */
public class IpmBeanHolder {
    /**
     * Bean being wrapped.
     */
    private final Object bean;

    /**
     * Create an instance of the bean holder for a given bean.
     *
     * @param bean Bean to hold on to
     */
    public IpmBeanHolder(final Object bean) {
        // Null is allowed and is returned as is.
        this.bean = bean;
    }

    /**
     * Retrieve the bean being held.
     * @return Bean being held.
     */
    public Object getObject() {
        return bean;
    }
}
