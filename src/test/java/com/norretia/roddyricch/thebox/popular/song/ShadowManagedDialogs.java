/*
 * Robolectric shadow of Activity whose three managed-dialog methods forward, through a reflector,
 * to Activity's own implementations instead of ShadowActivity's. The @Direct methods of Real call
 * the unshadowed code, so a forwarded call does not come back into this shadow and recurse.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's managed dialogs. Robolectric's ShadowActivity keeps them in a map of its own, where
 * removeDialog leaves the dialog showing and recreation loses it; with this shadow Activity's own code runs.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    /**
     * Robolectric injects the Activity this shadow belongs to; every reflector call targets it.
     */
    @RealObject private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Real.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, activity).removeDialog(id);
    }

    /**
     * Reflector view of Activity: each method carries the same signature as the Activity method it
     * reaches.
     */
    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }
}
