package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database, a server that can't be had here: one tree of nodes
 * per process, kept in memory. It starts from the JSON file that the system property
 * firebase.database names, or empty. Child listeners hear, on the main thread, of each child
 * already under their node, in key order, and of each child that setValue adds there later,
 * until they are removed.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final Map<List<String>, List<ChildEventListener>> listeners = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("firebase.database");
            if (file != null) {
                try {
                    instance.root.putAll(read(new JSONObject(
                            new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))));
                } catch (IOException | JSONException e) {
                    throw new IllegalStateException("Cannot read the database file " + file, e);
                }
            }
        }
        return instance;
    }

    private static TreeMap<String, Object> read(JSONObject json) throws JSONException {
        TreeMap<String, Object> node = new TreeMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            node.put(key, value instanceof JSONObject ? read((JSONObject) value) : value);
        }
        return node;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /**
     * Reports only keys that did not exist before, and only through onChildAdded. Firebase also
     * fires onChildChanged when a value is replaced, but this stub never does. Firebase removes a
     * node when given null, while this stub stores null and reports it as an added child.
     */
    @SuppressWarnings("unchecked")
    synchronized void setValue(List<String> path, Object value) {
        TreeMap<String, Object> node = root;
        for (int i = 0; i < path.size(); i++) {
            String key = path.get(i);
            Object child = node.get(key);
            boolean added = child == null;
            if (i == path.size() - 1) {
                child = value;
            } else if (!(child instanceof TreeMap)) {
                child = new TreeMap<String, Object>();
            }
            node.put(key, child);
            if (added) {
                for (ChildEventListener listener : listenersOf(path.subList(0, i))) {
                    deliver(listener, key, child, node.lowerKey(key));
                }
            }
            if (child instanceof TreeMap) {
                node = (TreeMap<String, Object>) child;
            }
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void addChildEventListener(List<String> path, ChildEventListener listener) {
        listenersOf(path).add(listener);
        Object node = root;
        for (String key : path) {
            node = node instanceof TreeMap ? ((TreeMap<String, Object>) node).get(key) : null;
        }
        if (node instanceof TreeMap) {
            String previous = null;
            for (Map.Entry<String, Object> child : ((TreeMap<String, Object>) node).entrySet()) {
                deliver(listener, child.getKey(), child.getValue(), previous);
                previous = child.getKey();
            }
        }
    }

    synchronized void removeEventListener(List<String> path, ChildEventListener listener) {
        listenersOf(path).remove(listener);
    }

    private List<ChildEventListener> listenersOf(List<String> path) {
        List<ChildEventListener> list = listeners.get(path);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(new ArrayList<>(path), list);
        }
        return list;
    }

    private static void deliver(final ChildEventListener listener, String key, Object value,
                                final String previous) {
        final DataSnapshot snapshot = new DataSnapshot(key, value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onChildAdded(snapshot, previous);
            }
        });
    }
}
