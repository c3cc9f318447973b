/*
 * Robolectric tests of the activity's runtime permission requests. requestPermission answers a
 * waiter at once when the permission is already granted; otherwise it keeps the waiter under its
 * request code and asks the system. onRequestPermissionsResult answers and removes that waiter.
 * Destroying the activity answers every remaining waiter false and releases the microphone.
 */
package za.co.bribevex.primebroadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import state.StateHolder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** A waiter that keeps every answer it gets. */
    static final class Waiter implements StateHolder {
        /**
         * Each emit appends, so a waiter answered twice would show two entries.
         */
        final List<Boolean> answers = new ArrayList<>();

        public void emit(boolean granted) {
            answers.add(granted);
        }

        public void onValue(Object value) {
        }

        public void onEvent(String code, String message, Object details) {
        }

        public void onPending() {
        }
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void requestPermissionAnswersGrantedAtOnceOrAsksTheSystem() {
        // Already granted: answered true right away, with nothing kept pending.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Waiter granted = new Waiter();
        activity.requestPermission(Manifest.permission.CAMERA, 5, granted);
        assertEquals(List.of(true), granted.answers);
        assertTrue(activity.pendingRequests.isEmpty());

        Waiter first = new Waiter();
        // Not granted: the system is asked with code 7 and the waiter keeps waiting.
        activity.requestPermission(Manifest.permission.RECORD_AUDIO, 7, first);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertTrue(first.answers.isEmpty());
        Waiter second = new Waiter();
        // A second request under the same code answers the first waiter false.
        activity.requestPermission(Manifest.permission.RECORD_AUDIO, 7, second);
        assertEquals(List.of(false), first.answers);

        // An empty permission name reaches the system request, which throws with this message.
        IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
                () -> activity.requestPermission("", 8, new Waiter()));
        assertEquals("Permission request for permissions [] must not contain null or empty values",
                empty.getMessage());

        // SDK 32 predates the notification permission, so the request answers false without asking
        // the system: the last request code stays 7 and nothing is kept under 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        Waiter notifications = new Waiter();
        activity.requestPermission(Manifest.permission.POST_NOTIFICATIONS, 9, notifications);
        assertEquals(List.of(false), notifications.answers);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.pendingRequests.get(9));
    }

    @Test
    public void resultAnswersTheWaiterOnceFromTheFirstEntry() {
        Waiter allowed = new Waiter();
        Waiter denied = new Waiter();
        activity.requestPermission(Manifest.permission.RECORD_AUDIO, 1, allowed);
        activity.requestPermission(Manifest.permission.CAMERA, 2, denied);
        // An extra grant entry is ignored; only the first counts, so the waiter gets true.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {0, -1});
        // The first result already removed the waiter, so this repeat answers nobody.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {0});
        // Empty results answer the camera waiter false.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        // An unknown code is ignored.
        activity.onRequestPermissionsResult(3, new String[0], new int[] {0});
        assertEquals(List.of(true), allowed.answers);
        assertEquals(List.of(false), denied.answers);
    }

    @Test
    public void destroyAnswersWaitersFalseAndReleasesTheMicrophone() {
        List<Map> events = new ArrayList<>();
        activity.engine.onListen(events::add);
        Waiter waiting = new Waiter();
        activity.requestPermission(Manifest.permission.RECORD_AUDIO, 4, waiting);
        // Destroy answers the waiter false once; the later result finds nothing to answer.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), waiting.answers);
        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {0});
        assertEquals(List.of(false), waiting.answers);
        // Releasing the microphone emits one zeroed level event and clears the recorder.
        assertEquals(List.of(Map.of("type", "level", "mic", 0.0, "peak", 0.0)), events);
        assertNull(activity.engine.recorder);
    }
}
