/*
 * Generic single-method callback that receives one value of type T.
 */
package com.sydario.serviceplease;

public interface Action<T> {
	public void call(T param);
}
