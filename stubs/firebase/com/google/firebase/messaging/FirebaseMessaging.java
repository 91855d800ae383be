/*
 * Stand-in for Firebase Cloud Messaging (a cloud service that can't be had here): the token task
 * fails, and topic subscriptions are only recorded.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(null, new IllegalStateException("push messaging is not available"));
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return new Task<>(null, null);
    }

    /** The topics subscribed so far. */
    public Set<String> getTopics() {
        return topics;
    }
}
