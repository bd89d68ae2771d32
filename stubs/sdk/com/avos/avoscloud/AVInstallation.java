/*
 * Stand-in for the AVOS Cloud (LeanCloud) push SDK's installation object, a hosted service that no
 * public Maven repository serves. Only the members the app calls: the installation id is a random
 * id made once per process; saving it talks to no server.
 */
package com.avos.avoscloud;

import java.util.UUID;

public class AVInstallation {

    private static AVInstallation currentInstallation;

    private final String installationId;

    private AVInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            currentInstallation = new AVInstallation(UUID.randomUUID().toString().replace("-", ""));
        }
        return currentInstallation;
    }

    /** Would register the installation with the push service: no-op. */
    public void saveInBackground() {
    }

    public String getInstallationId() {
        return installationId;
    }
}
