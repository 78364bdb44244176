/*
 * A one-method callback that carries one value of type T, so a lambda can implement it.
 */
package com.altero.pugpigbolt.util;

/**
 * A callback that takes one value.
 */
public interface IRunnableWith<T> {
    void run(T param);
}
