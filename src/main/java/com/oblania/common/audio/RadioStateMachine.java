/*
 * Table-driven state machine for the radio. Transitions live in a map keyed by "STATE--TRIGGER"
 * strings, and triggerTransition looks up the current state with the given trigger to find the
 * next one. A trigger with no entry for the current state is ignored. A real change notifies
 * Observable observers and then calls the registered RadioController directly, and the controller
 * may fire further triggers before that call returns.
 */
package com.oblania.common.audio;

import java.util.HashMap;
import java.util.Observable;

public class RadioStateMachine extends Observable {

    private RadioState mCurrentState;
    private RadioController mController;

    public void setController(RadioController controller) {
        mController = controller;
    }

    private HashMap<String, RadioState> mTransitions;

    /**
     * Starts in IDLE. Sending can overlap a beep and playback: PLAY during SENDING goes to
     * BEEPING_AND_SENDING, and whichever ends first, the send or the beep/playback, drops that
     * part of the combined state.
     */
    public RadioStateMachine() {
        mCurrentState = RadioState.IDLE;
        mTransitions = new HashMap<>();
        addTransition(RadioState.IDLE, Trigger.RECORD, RadioState.RECORDING);
        addTransition(RadioState.IDLE, Trigger.PLAY, RadioState.BEEPING);

        addTransition(RadioState.RECORDING, Trigger.END_RECORD,
                RadioState.ENCODING);
        addTransition(RadioState.RECORDING, Trigger.CANCEL_RECORD, RadioState.IDLE);

        addTransition(RadioState.ENCODING, Trigger.END_ENCODING,
                RadioState.SENDING);
        addTransition(RadioState.ENCODING, Trigger.CANCEL_RECORD, RadioState.IDLE);

        addTransition(RadioState.SENDING, Trigger.END_SEND, RadioState.IDLE);
        addTransition(RadioState.SENDING, Trigger.PLAY,
                RadioState.BEEPING_AND_SENDING);

        addTransition(RadioState.BEEPING_AND_SENDING, Trigger.END_BEEP,
                RadioState.PLAYING_AND_SENDING);
        addTransition(RadioState.BEEPING_AND_SENDING, Trigger.END_SEND,
                RadioState.BEEPING);

        addTransition(RadioState.BEEPING, Trigger.END_BEEP, RadioState.PLAYING);

        addTransition(RadioState.PLAYING, Trigger.END_PLAY, RadioState.IDLE);

        addTransition(RadioState.PLAYING_AND_SENDING, Trigger.END_PLAY,
                RadioState.SENDING);
        addTransition(RadioState.PLAYING_AND_SENDING, Trigger.END_SEND,
                RadioState.PLAYING);
    }

    public RadioState getCurrentState() {
        return mCurrentState;
    }

    /**
     * True only in IDLE and RECORDING; any encode, send, beep or playback state disables
     * recording.
     */
    public boolean isRecordingEnabled() {
        return mCurrentState == RadioState.IDLE
                || mCurrentState == RadioState.RECORDING;
    }

    private String encodeTransition(RadioState state, Trigger trigger) {
        // For example, IDLE with PLAY gives the key "IDLE--PLAY", which maps to BEEPING.
        return state.toString() + "--" + trigger.toString();
    }

    private void addTransition(RadioState initialState, Trigger trigger,
            RadioState endState) {
        // A second entry for the same state and trigger would replace the first target.
        mTransitions.put(encodeTransition(initialState, trigger), endState);
    }

    public void triggerTransition(Trigger trigger) {
        RadioState oldState = mCurrentState;
        RadioState endState = mTransitions.get(encodeTransition(mCurrentState,
                trigger));
        // For a pair with no entry, the state stays the same and nobody is notified.
        if (endState != null) {
            mCurrentState = endState;
        }
        if (mCurrentState != oldState) {
            // Without setChanged, notifyObservers does nothing.
            setChanged();
            notifyObservers(mCurrentState);
            if (mController != null) {
                // Called synchronously after the observers; if the controller triggers again, this
                // call returns only after that nested chain ends, and mCurrentState may then
                // differ from the value observers just received.
                mController.update(this, mCurrentState);
            }
        }
    }

    public enum RadioState {
        IDLE, RECORDING, ENCODING, SENDING, BEEPING, PLAYING, PLAYING_AND_SENDING, BEEPING_AND_SENDING;
    }

    public enum Trigger {
        RECORD, END_RECORD, CANCEL_RECORD, END_ENCODING, PLAY, END_BEEP, END_PLAY, END_SEND
    }

}
