/*
 * Checked throwable raised when no Firebase user is signed in.
 */
package at.garlavia.tshop.sync.firebase;

public class FirebaseNotAuthenticatedException extends Throwable
{

}
