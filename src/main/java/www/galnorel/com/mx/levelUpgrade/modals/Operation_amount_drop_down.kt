/*
 * Declares two file-private constants with the string values param1 and param2.
 */
package www.galnorel.com.mx.levelUpgrade.modals

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
