/*
 * Lifecycle for the inline camera preview: RESUMED from construction on the UI thread, so CameraX
 * starts the bound use cases at once, and DESTROYED by close, so CameraX unbinds them.
 */
package com.elvano.smartscale.uniapp;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

final class PreviewLifecycleOwner implements LifecycleOwner {
    private final LifecycleRegistry registry = new LifecycleRegistry(this);

    PreviewLifecycleOwner() {
        registry.setCurrentState(Lifecycle.State.RESUMED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    void close() {
        registry.setCurrentState(Lifecycle.State.DESTROYED);
    }
}
