package com.oracle.jdeveloper.nbwindowsystem;

import org.openide.filesystems.spi.CustomInstanceFactory;
import org.openide.util.SharedClassObject;

/**
 * Creates a shared action (a SharedClassObject) named by a configuration entry as its one
 * instance, the one SystemAction.get returns.
 */
public final class SharedInstanceFactory implements CustomInstanceFactory {
    @Override
    public <T> T createInstance(Class<T> clazz) {
        if (!SharedClassObject.class.isAssignableFrom(clazz)) {
            return null;
        }
        return clazz.cast(SharedClassObject.findObject(clazz.asSubclass(SharedClassObject.class), true));
    }
}
