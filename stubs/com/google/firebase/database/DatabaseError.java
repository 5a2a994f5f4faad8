package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's error; the local tree never fails, so none is made.
 */
public class DatabaseError {
}
