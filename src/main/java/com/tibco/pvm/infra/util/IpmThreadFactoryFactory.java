/*
 * Builds thread factories and timers whose thread names carry the thread prefix from the
 * "pvm-settings-system" bean, which is looked up through the context's bean accessor. The single
 * and pool factories differ only in the name format they give the builder. newBuilder skips the
 * settings and passes a null prefix.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.thread.IpmThreadFactoryBuilder;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.Timer;
import java.util.concurrent.ThreadFactory;

public class IpmThreadFactoryFactory
{

    /**
     * @param context
     * @return A ThreadFactoryBuilder that can be used to build an
     *         IpmThreadFactory.
     */
    public static IpmThreadFactoryBuilder newBuilder(PmContext context)
    {
        // Unlike the other methods, no settings are read here, so the builder starts without a
        // prefix.
        String prefix = null;
        
        return new IpmThreadFactoryBuilder(prefix);
    }

    public static ThreadFactory newSingleFactory(PmContext context,
            String fullname,
            boolean daemon)
    {
        PmJavaUtil.nonNullParam(context,"context");
        PmJavaUtil.nonEmptyParam(fullname,"name");
        
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
        // The bean is fetched by name and type on every call rather than cached.
        IpmSystemSettings settings = accessor.getBean("pvm-settings-system", IpmSystemSettings.class);

        String prefix = settings.getThreadPrefix();

        IpmThreadFactoryBuilder builder =  new IpmThreadFactoryBuilder(prefix);
        builder.setThreadGroup(fullname);
        builder.setDaemon(daemon);
        // String.format turns "%%s" into a literal "%s". For fullname "Poller" the builder
        // receives "%s:Poller", with the placeholder left for the builder to fill.
        builder.setNameFormat(String.format("%%s:%s", fullname));
        return builder.build();
    }



    public static ThreadFactory newPoolFactory(PmContext context,
            String fullname,
            boolean daemon)
    {
        PmJavaUtil.nonNullParam(context,"context");
        PmJavaUtil.nonEmptyParam(fullname,"name");
        
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
        IpmSystemSettings settings = accessor.getBean("pvm-settings-system", IpmSystemSettings.class);

        String prefix = settings.getThreadPrefix();
        
        IpmThreadFactoryBuilder builder =  new IpmThreadFactoryBuilder(prefix);
        builder.setThreadGroup(fullname);
        builder.setDaemon(daemon);
        // The same escaping plus "%%d", so fullname "Poller" yields the format "%s:Poller-%d".
        builder.setNameFormat(String.format("%%s:%s-%%d", fullname));
        return builder.build();
    }

    /**
     * @param context
     * @param fullname
     * @return a new Timer
     */
    public static Timer newTimer(PmContext context, String fullname)
    {
        PmJavaUtil.nonNullParam(context,"context");
        PmJavaUtil.nonEmptyParam(fullname,"name");
        
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
        IpmSystemSettings settings = accessor.getBean("pvm-settings-system", IpmSystemSettings.class);

        String prefix = settings.getThreadPrefix();
  
        // The prefix is joined straight into the name here, e.g. prefix "pvm" and fullname "Sched"
        // give "pvm:Sched". Timer(String) starts a non-daemon thread.
        return new Timer(prefix + ':' + fullname);
    }

}
