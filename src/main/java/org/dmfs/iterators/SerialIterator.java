/*
 * Chains several iterators and returns every element of the first, then of the second, and so on.
 * hasNext moves a shared index past exhausted iterators and never moves it back. next calls
 * hasNext first.
 */
package org.dmfs.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

@Deprecated
public final class SerialIterator<E> extends AbstractBaseIterator<E>
{
  private int mCurrentIterator = 0;
  private final Iterator<E>[] mIterators;


  @SafeVarargs
  public SerialIterator(Iterator<E>... iterators)
  {
    mIterators = iterators;
  }


  @Override
  public boolean hasNext()
  {
    while (mCurrentIterator < mIterators.length && !mIterators[mCurrentIterator].hasNext())
    {
      mCurrentIterator++;
    }
    return mCurrentIterator < mIterators.length;
  }


  @Override
  public E next()
  {
    if (hasNext())
    {
      return mIterators[mCurrentIterator].next();
    }
    throw new NoSuchElementException("No more elements to iterate");
  }

}
