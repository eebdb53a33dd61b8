/*
 * Registers the logging JMX configurator with the platform MBean server from a background daemon
 * thread after a one-minute delay. Once the wait ends, it builds a JMXConfigurator over the
 * current logback LoggerContext and registers it under a fixed ObjectName, unless that name is
 * already registered. Any failure is logged as a warning through JTMLog.logger and is not
 * rethrown.
 */
package com.eg.jtm;

import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.jmx.JMXConfigurator;
import com.eg.ch.qos.logback.classic.jmx.MBeanUtil;
import com.eg.org.slf4j.LoggerFactory;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Register all Logging components to MBean Server
 * 
 */
public class JMXRegisterThread extends Thread {

	public JMXRegisterThread() {
		super();
		// As a daemon thread it never keeps the JVM alive while it sleeps.
		super.setDaemon(true);
	}

	public void run() {
		boolean sleepEnd = false;
		try {
			Thread.sleep(60000L);
			// sleepEnd is set only if the full 60 s sleep finishes; if the sleep is interrupted,
			// the thread ends without registering anything.
			sleepEnd = true;
		} catch (Exception e) {
		}

		if (sleepEnd) {
			try {
				// MBean Server instance

				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				ObjectName objectName = null;
				objectName = new ObjectName(
						"com.eg.ch.qos.logback.classic.jmx:type=JTMLogging");

				// Skipping a name that is already registered avoids a second registration of the
				// same ObjectName, for example when this thread is started twice.
				if (!MBeanUtil.isRegistered(mbs, objectName)) {

					// The cast assumes the SLF4J binding is logback's LoggerContext; any other
					// factory throws ClassCastException, which the last catch below logs.
					LoggerContext loggerContext = (LoggerContext) LoggerFactory
							.getILoggerFactory();

					// Register Logging beans with mbean server
					JMXConfigurator jmxConfigurator = new JMXConfigurator(
							loggerContext, mbs, objectName);
					try {
						// Register an MBean
						mbs.registerMBean(jmxConfigurator, objectName);
						JTMLog.logger
								.info("Loggers related to JTM are registered in MBeanServer successfully!!!");

					} catch (Exception e) {
						JTMLog.logger.warn(
								"*********** Failure in Logger Registration ************",
								e);
					}
				}
			} catch (MalformedObjectNameException e) {
				JTMLog.logger.warn(
						"*********** Failure in Logger Registration ************",
						e);
			} catch (NullPointerException e) {
				JTMLog.logger.warn(
						"*********** Failure in Logger Registration ************",
						e);
			} catch (Exception e) {
				JTMLog.logger.warn(
						"*********** Failure in Logger Registration ************",
						e);
			}
		}
	}

}
