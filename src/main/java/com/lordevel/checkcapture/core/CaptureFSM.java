/*
 * Turns the analyzers' events into capture progress: each event method checks the current state,
 * moves to the next one and calls the owner's matching handler, while the owner's guards gate the
 * lock and capture steps. States climb one at a time from Init to Capture. Low contrast falls back
 * to Settled and low light to Contrast, and losing an edge in LockInit or Locked falls back to
 * Camera.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

/**
 * The capture state machine. Each state matches a level in Conditions, which the listener's
 * handlers set: Init 0, Settled 1, Contrast 2, Light 3, Camera 4, LockInit 5, Locked 6, Capture 7.
 * An event a state does not list is ignored.
 */
public class CaptureFSM {
    private static final String TAG = "CheckCapture::CaptureFSM";
    /**
     * Lock counts edges against this. In Camera only 4 starts LockInit, and in LockInit or Locked
     * any count below 4, such as 3, falls back to Camera.
     */
    private static final int kAllEdges = 4;

    /**
     * Order matters here: isAtLeast compares ordinals, so moving a constant changes which states
     * the low-contrast and low-light events fall back from.
     */
    enum State {
        Init,
        Settled,
        Contrast,
        Light,
        Camera,
        LockInit,
        Locked,
        Capture
    }

    private final CaptureEventListenerI owner;
    private State state = State.Init;

    public CaptureFSM(CaptureEventListenerI owner) {
        this.owner = owner;
    }


    public void enterStartState() {
        setState(State.Init);
        owner.onInit();
    }

    /**
     * Back to Init from any state; the manager resets the level and settling itself.
     */
    public void Start() {
        setState(State.Init);
    }

    public void Settled() {
        if (state == State.Init) {
            setState(State.Settled);
            owner.onSettled();
        }
    }

    public void Contrast() {
        if (state == State.Settled) {
            setState(State.Contrast);
            owner.onContrast();
        }
    }

    public void LowContrast() {
        // Capture is excluded, so a flat frame after capture leaves the state in place.
        if (isAtLeast(State.Contrast) && state != State.Capture) {
            setState(State.Settled);
            owner.onSettled();
        }
    }

    public void Light() {
        if (state == State.Contrast) {
            setState(State.Light);
            owner.onLight();
        }
    }

    public void LowLight() {
        if (state == State.Contrast) {
            // Low light in Contrast keeps the state and can only turn on the torch.
            if (owner.isExtendedLowLight()) {
                owner.maybeTurnOnTorch();
            }
        } else if (isAtLeast(State.Light) && state != State.Capture) {
            setState(State.Contrast);
            owner.onContrast();
        }
    }

    public void Camera() {
        if (state == State.Light) {
            setState(State.Camera);
            owner.onCamera();
        }
    }

    public void Lock(int nActiveEdges) {
        switch (state) {
            case Camera:
                if (nActiveEdges == kAllEdges) {
                    setState(State.LockInit);
                    owner.onLockInit();
                    owner.startFocus();
                }
                break;
            case LockInit:
                if (nActiveEdges < kAllEdges) {
                    lost();
                } else if (owner.isFocusSettleTimeReached() && owner.isFocussed()) {
                    setState(State.Locked);
                    owner.onLocked();
                }
                break;
            case Locked:
                if (nActiveEdges < kAllEdges) {
                    lost();
                } else if (owner.isLockHoldoffReached() && owner.isFocusHoldoffReached()
                        && owner.isStable() && owner.isFocusSharp()) {
                    setState(State.Capture);
                    owner.onCapture();
                }
                break;
            default:
                break;
        }
    }

    private void lost() {
        setState(State.Camera);
        owner.onCamera();
    }

    private boolean isAtLeast(State other) {
        return state.ordinal() >= other.ordinal();
    }

    private void setState(State newState) {
        if (newState != state) {
            // Only real changes are logged, so re-entering the same state stays silent.
            Log.d(TAG, state + " -> " + newState);
        }
        state = newState;
    }
}
