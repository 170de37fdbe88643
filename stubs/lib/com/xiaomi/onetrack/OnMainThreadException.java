// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack), which can't be had here:
// thrown when the OAID is asked for on the main thread.
package com.xiaomi.onetrack;

public class OnMainThreadException extends Exception {
    public OnMainThreadException(String message) {
        super(message);
    }
}
