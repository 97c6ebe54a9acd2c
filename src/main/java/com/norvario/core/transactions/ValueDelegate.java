package com.norvario.core.transactions;

/**
 * A Delegate that can also be handed a value; callers that have one call execute(T).
 */
public abstract class ValueDelegate<T> implements Delegate {
    /**
     * Subclasses must still implement the no-argument execute() from Delegate.
     */
    public abstract void execute(T value);
}
