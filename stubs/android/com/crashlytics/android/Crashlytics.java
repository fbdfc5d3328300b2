/*
 * Stand-in for Crashlytics (the Fabric SDK is not served here): logException, which the GL
 * classes call when they find a leaked texture or shader program. It writes to the log only.
 */
package com.crashlytics.android;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Crashlytics {

    private static final Logger LOG = Logger.getLogger(Crashlytics.class.getName());

    public static void logException(Throwable throwable) {
        LOG.log(Level.WARNING, "logException", throwable);
    }
}
