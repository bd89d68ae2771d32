package com.ll.ui.frameworks;

import android.util.Log;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * Registers the subclass's onEvent* handlers on the default EventBus while the fragment is started,
 * with sticky delivery, so events posted while it was stopped reach it when it comes back.
 * <p>
 * Subclasses that return true from {@link #isStickyAvailable()} are registered in onStart, as soon
 * as their views exist. The others are registered in onResume, after their own onStart has run:
 * a subclass that registers itself in onStart is then left alone (EventBus throws on a second
 * registration). A subclass without any onEvent* method is not registered at all. Whoever
 * registered, the registration ends in onStop.
 */
public abstract class StickyEventFragment extends BaseFragment {

    private boolean noEventHandlers = false;

    /**
     * @return true to receive sticky events from onStart on, false to be registered from onResume
     */
    protected boolean isStickyAvailable() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isStickyAvailable()) {
            registerEventBus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerEventBus();
    }

    @Override
    public void onStop() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        super.onStop();
    }

    private void registerEventBus() {
        EventBus eventBus = EventBus.getDefault();
        if (noEventHandlers || eventBus.isRegistered(this)) {
            return;
        }
        try {
            eventBus.registerSticky(this);
        } catch (EventBusException e) {
            String message = e.getMessage();
            if (message == null || !message.contains("has no public methods")) {
                throw e;
            }
            // the subclass declares no onEvent* method: nothing to deliver
            noEventHandlers = true;
            Log.d(getClass().getSimpleName(), message);
        }
    }
}
