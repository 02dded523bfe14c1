// Stand-in for the maker's log-upload library (not served), which is the app's slf4j backend: binds
// slf4j 1.7's LoggerFactory to PPLoggerFactory, so what the app logs through PLog is kept for upload.
package org.slf4j.impl;

import com.passport.pplogback.PPLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

public class StaticLoggerBinder implements LoggerFactoryBinder {

    // Not final, so the compiler does not fold it into slf4j's version check.
    public static String REQUESTED_API_VERSION = "1.6.99";

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    private final ILoggerFactory loggerFactory = new PPLoggerFactory();

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return PPLoggerFactory.class.getName();
    }
}
