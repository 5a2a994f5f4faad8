package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's sign-in result, a sign-in service that can't be had here.
 * The app only names the type.
 */
public interface AuthResult {
}
