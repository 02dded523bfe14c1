// Stand-in for the maker's log-upload library (not served): the slf4j logger factory it provides,
// whose loggers keep their lines for PPLogback to upload.
package com.passport.pplogback;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PPLoggerFactory implements ILoggerFactory {

    private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();

    @Override
    public Logger getLogger(String name) {
        return loggers.computeIfAbsent(name, PPLogger::new);
    }
}
