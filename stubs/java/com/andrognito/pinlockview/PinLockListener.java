/*
 * Stand-in for PinLockListener of PinLockView (com.andrognito.pinlockview), which no registry
 * here serves. The callbacks the app implements.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The pin has reached the length set with setPinLength. */
    void onComplete(String pin);

    /** The last digit was deleted (or delete was pressed with nothing entered). */
    void onEmpty();

    /** A digit was added or deleted and the pin is not yet complete. */
    void onPinChange(int pinLength, String intermediatePin);
}
