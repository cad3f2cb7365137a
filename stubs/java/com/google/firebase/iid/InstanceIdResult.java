// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID, not served at a version with getInstanceId()).
package com.google.firebase.iid;

/** This install's instance id and its push token. */
public interface InstanceIdResult {
    String getId();
    String getToken();
}
