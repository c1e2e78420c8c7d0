package ch.ergon.lib.layout.util;

import java.lang.reflect.InvocationTargetException;

/**
 * The interface for models which can be updated via the EBindingHelper.
 * The updateData() method resolves the data again and then fires the
 * matching change event.
 */
public
interface EBindingModel {

  /**
   * Resolve the data first, then fire the event, so listeners read the new state.
   */
  public void updateData()
    throws
    NoSuchFieldException,
    IllegalAccessException,
    InvocationTargetException;
}
