/*
 * Tests PatchDispatcher, the hook through which a patch Invoker can take over a method call.
 * AdcError consults its static patchInvoker; dispatch calls invokeBoolean on the invoker and, when
 * that answers true, returns invokeObject's value in a DispatchResult marked handled. A global
 * disabled switch, or an invokeBoolean that throws, leaves the call to the method's own body. The
 * invoker field and the switch are static, so reset restores both after each test.
 */
package com.xiaomi.gamecenter.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.xiaomi.gamecenter.sdk.error.AdcError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatchDispatcherTest {

    /** A patch class as the hot-patch would install: takes over every call it is asked about. */
    static class Patch implements Invoker {
        @Override
        public Object invokeObject(String property, Object[] params) {
            // Echoes the property and the argument count, so the tests can see what dispatch
            // passed in.
            return "patched " + property + " args=" + params.length;
        }

        @Override
        public boolean invokeBoolean(String property, Object[] params) {
            return true;
        }
    }

    /**
     * Builds an AdcError from a Parcel holding errorCode 3, subErrorCode 4 and message "m",
     * rewound before reading.
     */
    private static AdcError error() {
        Parcel p = Parcel.obtain();
        p.writeInt(3);
        p.writeInt(4);
        p.writeString("m");
        p.setDataPosition(0);
        return new AdcError(p);
    }

    @After
    public void reset() {
        AdcError.patchInvoker = null;
        PatchDispatcher.setDisabled(false);
    }

    @Test
    public void hookTakesOverCallUntilDisabled() {
        AdcError e = error();
        AdcError.patchInvoker = new Patch();
        // The property takes the form "::", a flag, ":" and a number; AdcError.toString passes
        // false and 351 with one argument.
        assertEquals("patched ::false:351 args=1", e.toString());

        // With two arguments, a null object, flag true and number 42, the invoker receives
        // "::true:42" and a two-element params array.
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{"a", "b"}, null, new Patch(), true, 42,
                new Class[]{String.class, String.class}, String.class);
        assertTrue(r.handled);
        assertEquals("patched ::true:42 args=2", r.result);

        // Once dispatch is disabled, toString runs its own body even though patchInvoker is still
        // set.
        PatchDispatcher.setDisabled(true);
        assertEquals("MiAdcError{errorCode=3, subErrorCode='4', message='m'}", e.toString());
    }

    @Test
    public void throwingInvokerLeavesCallToOriginalBody() {
        // Only invokeBoolean throws; the call must then fall back to the original body instead of
        // propagating the exception.
        AdcError.patchInvoker = new Patch() {
            @Override
            public boolean invokeBoolean(String property, Object[] params) {
                throw new IllegalStateException("broken patch");
            }
        };
        assertEquals("MiAdcError{errorCode=3, subErrorCode='4', message='m'}", error().toString());
        assertFalse(PatchDispatcher.dispatch(new Object[0], null, AdcError.patchInvoker, true, 1,
                new Class[0], void.class).handled);
    }
}
