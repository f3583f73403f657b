/*
 * An abstract base with no bodies, so subclasses still implement all three callbacks.
 */
package com.syvetra.commons.lifecycle;

public abstract class LifecycleCallbacksAdapter implements LifecycleCallbacks {
}
