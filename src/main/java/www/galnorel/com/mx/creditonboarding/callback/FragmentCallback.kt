/*
 * A single-method hook that a fragment calls to hand a user action back.
 */
package www.galnorel.com.mx.creditonboarding.callback

interface FragmentCallback {
    fun action()
}
