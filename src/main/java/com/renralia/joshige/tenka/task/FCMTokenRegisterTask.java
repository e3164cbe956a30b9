package com.renralia.joshige.tenka.task;

/**
 * Sends the device's push token to the server when it has changed.
 */
public class FCMTokenRegisterTask {
    public void execute() {
    }
}
