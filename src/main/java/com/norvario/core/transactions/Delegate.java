/*
 * A no-argument callback, run through execute().
 */
package com.norvario.core.transactions;

public interface Delegate {
    void execute();
}
