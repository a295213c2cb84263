/*
 * Result codes that the services here pass to ResultReceiver.send.
 */
package com.ralrodex.common.service;

public class ServiceStatus {
    public final static int STARTED = 100;
    public final static int ERROR = 101;
    public final static int DONE = 104;
}
