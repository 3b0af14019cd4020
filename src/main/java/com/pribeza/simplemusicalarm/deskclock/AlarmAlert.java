package com.pribeza.simplemusicalarm.deskclock;

/**
 * The ringing alarm's screen when the phone is not locked, shown as a dialog (see the manifest).
 */
public class AlarmAlert extends AlarmAlertFullScreen {
}
