/*
 * Callback that receives a success flag along with a result of type T.
 */
package com.calmevo.orderahead.lib;

public interface ResultCallback<T> {

    public void onResult(boolean success, T result);

}
