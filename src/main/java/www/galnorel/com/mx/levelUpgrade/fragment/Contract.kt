/*
 * Declares two private string keys that only this file can reference.
 */
package www.galnorel.com.mx.levelUpgrade.fragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
