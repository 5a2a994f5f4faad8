package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Firebase Realtime Database's reference: a path in the local tree of
 * FirebaseDatabase.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(name.split("/")));
        return new DatabaseReference(database, childPath);
    }

    /**
     * Returns nothing, unlike Firebase, whose setValue returns a Task that completes once the
     * write is committed.
     */
    public void setValue(Object value) {
        database.setValue(path, value);
    }

    public void addChildEventListener(ChildEventListener listener) {
        database.addChildEventListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeEventListener(path, listener);
    }
}
