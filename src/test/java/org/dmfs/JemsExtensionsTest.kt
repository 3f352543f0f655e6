/*
 * Checks two library helpers through what they return: an iterator that walks several iterators
 * one after another, and an optional wrapper that treats null as absent. Each test also checks
 * that asking for a value that is not there throws NoSuchElementException.
 */
package org.dmfs

import org.dmfs.iterators.SerialIterator
import org.dmfs.optional.NullSafe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JemsExtensionsTest {
  @Test
  fun serialIteratorYieldsEachIteratorInTurnSkippingEmptyOnes() {
    // The middle iterator is empty, so getting exactly 1, 2, 3 shows it is passed over without
    // ending the walk early.
    val all = SerialIterator(listOf(1, 2).iterator(), emptyList<Int>().iterator(), listOf(3).iterator())
    val seen = mutableListOf<Int>()
    while (all.hasNext()) seen.add(all.next())
    assertEquals(listOf(1, 2, 3), seen)
    assertFalse(all.hasNext())
    assertTrue(runCatching { all.next() }.exceptionOrNull() is NoSuchElementException)
  }

  @Test
  fun nullSafeTreatsNullAsAbsent() {
    assertEquals("x", NullSafe("x").value())
    assertTrue(NullSafe("x").isPresent)
    val absent = NullSafe<String>(null)
    assertFalse(absent.isPresent)
    assertEquals("fallback", absent.value("fallback"))
    assertTrue(runCatching { absent.value() }.exceptionOrNull() is NoSuchElementException)
  }
}
