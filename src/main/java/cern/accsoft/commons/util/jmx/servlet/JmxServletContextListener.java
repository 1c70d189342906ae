/*
 * Ties the registry to the web application's lifecycle. On startup it sets the "app.id" context
 * init parameter as the JMX application name, which is used as the domain for names created
 * afterwards; when the parameter is absent, names are left unchanged. On shutdown it unregisters
 * every bean the registry recorded.
 */
package cern.accsoft.commons.util.jmx.servlet;

import cern.accsoft.commons.util.jmx.MBeanRegistry;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxServletContextListener implements ServletContextListener {

    private static final Logger LOG = LoggerFactory.getLogger(JmxServletContextListener.class);
    
    private static final String APP_ID_PARAM = "app.id";

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        String appId = context.getInitParameter(APP_ID_PARAM);

        MBeanRegistry.get().setJmxAppName(appId);
        
        LOG.info("Application " + appId + " is initialized");
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Unregistration comes first; the parameter is read again only for the log message.
        MBeanRegistry.get().unregisterAll(LOG);
    
        ServletContext context = event.getServletContext();
        String appId = context.getInitParameter(APP_ID_PARAM);
        
        LOG.info("Application " + appId + " is shut down");
    }

}
