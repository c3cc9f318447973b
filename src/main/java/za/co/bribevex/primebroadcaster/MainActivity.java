/*
 * Requests one runtime permission per call and reports the outcome as a boolean to an event sink,
 * while also owning an audio engine that is created in onCreate and has its microphone released in
 * onDestroy. requestPermission either answers true at once or stores the sink under its request
 * code and asks the system. onRequestPermissionsResult later removes that sink and emits the
 * result. onDestroy answers every still-stored sink with false, so the map is the state these
 * three methods share.
 */
package za.co.bribevex.primebroadcaster;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

import audio.engine.AudioEngine;

import base.BaseActivity;

import event.EventSink;

import permission.PermissionHelper;

import state.StateHolder;

import validation.ArgumentErrors;

/**
 * Pending permission requests are tracked by request code, so several
 * requests can wait for their results independently.
 */
public final class MainActivity extends BaseActivity {

    /**
     * Compared against both checkPermission results and grantResults entries to mean granted.
     */
    public static final int granted = 0;

    public AudioEngine engine;

    /**
     * Iteration order is insertion order, so onDestroy answers leftover waiters oldest first.
     */
    public final LinkedHashMap<Integer, EventSink> pendingRequests = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new AudioEngine(this);
    }

    public final void requestPermission(
            String permission, int requestCode, StateHolder stateHolder) {
        if (PermissionHelper.checkPermission(this, permission) == granted) {
            stateHolder.emit(true);
        } else {
            // A second request with the same code replaces the earlier waiter, which is answered
            // false so it is not left waiting.
            EventSink existing = pendingRequests.remove(requestCode);
            if (existing != null) {
                existing.emit(false);
            }
            pendingRequests.put(requestCode, stateHolder);
            String[] permissions = {permission};
            HashSet<Integer> unsupported = new HashSet<>();
            // A null or empty permission skips the request and reaches ArgumentErrors.raise after
            // the sink was already stored.
            if (!TextUtils.isEmpty(permissions[0])) {
                // The notification permission does not exist before Android 13
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        && TextUtils.equals(permissions[0], android.Manifest.permission.POST_NOTIFICATIONS)) {
                    unsupported.add(0);
                }
                int size = unsupported.size();
                String[] supported = size > 0 ? new String[1 - size] : permissions;
                if (size > 0) {
                    // Asking for POST_NOTIFICATIONS below Android 13 gives size 1, so this branch
                    // answers false.
                    if (size == 1) {
                        // Nothing is left to ask the system, so the waiter is answered at once.
                        pendingRequests.remove(requestCode).emit(false);
                        return;
                    }
                    if (!unsupported.contains(0)) {
                        supported[0] = permissions[0];
                    }
                }
                requestPermissions(permissions, requestCode);
                return;
            }
            ArgumentErrors.raise("Permission request for permissions "
                    + Arrays.toString(permissions) + " must not contain null or empty values");
        }
    }

    @Override
    public final void onDestroy() {
        // Unblock any callers still waiting for a permission result
        for (EventSink pending : pendingRequests.values()) {
            pending.emit(false);
        }
        pendingRequests.clear();
        // Null if onCreate never reached the engine's creation.
        if (engine != null) {
            engine.releaseMicrophone();
        }
        super.onDestroy();
    }


    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Calling getClass makes a null array fail here with a NullPointerException.
        permissions.getClass();
        grantResults.getClass();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Removing means each sink is answered once, and a code with no waiter, such as one
        // arriving after onDestroy cleared the map, is ignored.
        EventSink stateHolder = pendingRequests.remove(requestCode);
        if (stateHolder != null) {
            // An empty grantResults counts as denied.
            boolean permissionGranted =
                    grantResults.length != 0
                            && grantResults[0] == granted;
            stateHolder.emit(permissionGranted);
        }

    }
}
