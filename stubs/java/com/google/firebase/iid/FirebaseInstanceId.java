// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, not served at a version with getInstanceId()).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.SecureRandom;

/**
 * Gives this install's push token: "<id>:<random>", made at random once per install and kept in
 * the app's files dir (FILE_NAME). The Application comes from ActivityThread.currentApplication();
 * with none, the token is made once per process and kept in memory.
 */
public class FirebaseInstanceId {
    public static final String FILE_NAME = "firebase-instance-id.txt";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final SecureRandom RANDOM = new SecureRandom();
    private String processToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token;
        try {
            token = token();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        final String id = token.substring(0, token.indexOf(':'));
        return Tasks.forResult(new InstanceIdResult() {
            @Override public String getId() { return id; }
            @Override public String getToken() { return token; }
        });
    }

    private synchronized String token() throws IOException {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            if (processToken == null) processToken = newToken();
            return processToken;
        }
        File file = new File(app.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                if (line != null && line.indexOf(':') > 0) return line.trim();
            }
        }
        String token = newToken();
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            writer.write(token);
        }
        return token;
    }

    private static String newToken() {
        return random(8) + ":" + random(96);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
