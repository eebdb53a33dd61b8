package com.eg.ch.qos.logback.classic.gaffer;

import com.eg.ch.qos.logback.classic.LoggerContext;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

import java.io.File;
import java.net.URL;

import org.codehaus.groovy.control.customizers.ImportCustomizer;

/**
 * A configurator class for Gaffer loggers configuration.
 *
 */
public class GafferConfigurator implements GroovyObject {

    /**
     * Initialize the configurator with the context 
     */
    public GafferConfigurator(LoggerContext loggerContext) {
    }

    public MetaClass getMetaClass() {
        return null;
    }

    public void setMetaClass(MetaClass mc) {
    }

    public Object invokeMethod(String method, Object arguments) {
        return null;
    }

    public Object getProperty(String property) {
        return null;
    }

    public void setProperty(String property, Object value) {
    }

    public LoggerContext getContext() {
        return null;
    }

    public void setContext(LoggerContext value) {
    }

    protected void informContextOfURLUsedForConfiguration(URL url) {
    }
  
    /**
     * Execute the configuration found at the given URL.
     */
    public void run(URL configurationURL) {
    }

    /**
     * Method used to run a script file
     * 
     * @param rangerFile
     */
    public void run(File rangerFile) {
    }

    /**
     * Method used to run a script given as text.
     * 
     * @param body the string representation of the script to be executed.
     */
    public void run(String body) {
    }

    protected ImportCustomizer importCustomizer() {
        return null;
    }
    
}
