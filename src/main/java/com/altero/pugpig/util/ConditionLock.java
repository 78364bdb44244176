/*
 * Wraps one ReentrantLock and its single Condition, so callers lock, await and signalAll through
 * one object. signalAll, like await, needs the caller to hold the lock.
 */
package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition, so a worker thread can wait for work while holding it and be woken by
 * signalAll from another thread.
 */
public class ConditionLock {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    public void lock() { lock.lock(); }

    public void unlock() { lock.unlock(); }

    /**
     * Must be called with the lock held; it is released while waiting and held again on return.
     */
    public void await() {
        try {
            condition.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and returns normally, so the flag is set again for
            // the caller's loop to see.
            Thread.currentThread().interrupt();
        }
    }

    public void signalAll() { condition.signalAll(); }
}
