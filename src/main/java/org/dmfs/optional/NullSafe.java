/*
 * Wraps a value that may be null as an Optional. A null value counts as absent, so value() throws
 * NoSuchElementException and value(fallback) returns the fallback. Any non-null value is returned
 * unchanged.
 */
package org.dmfs.optional;

import java.util.NoSuchElementException;

@Deprecated
public final class NullSafe<T> implements Optional<T>
{
  private final T mValue;


  public NullSafe(T value)
  {
    mValue = value;
  }


  @Override
  public boolean isPresent()
  {
    return mValue != null;
  }


  @Override
  public T value(T fallbackValue)
  {
    if (mValue == null)
    {
      return fallbackValue;
    }
    return mValue;
  }


  @Override
  public T value() throws NoSuchElementException
  {
    if (mValue == null)
    {
      throw new NoSuchElementException("The value of this Optional is not present.");
    }
    return mValue;
  }
}
