// Stand-in for Firestore's FirebaseFirestoreException (not served): the error a snapshot listener may get. The
// in-memory stand-in never fails, so it never passes one.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
