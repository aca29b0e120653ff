/*
 * Checks CaptureFSM exhaustively through a Recorder listener that logs each handler call and
 * answers every guard true unless its name is in falseGuards. For each level 0 to 7 and each of
 * the nine events, startAt drives a fresh machine to the level along ADVANCE, send fires the
 * event, and the recorded handlers must equal the tail of the table row. assertAt then probes the
 * resulting level by which handler its advancing event runs, because the test never reads the
 * machine's state directly. The second test makes one guard false at a time and expects no calls
 * and no change of level.
 */
package com.lordevel.checkcapture.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * CaptureFSM against its transition table: every state (by level) with every event, and each guard
 * false in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureFSMTest {

    /** "level event next-level handlers..."; Start goes to 0 with no handler, any other pair is ignored */
    private static final String[] TABLE = {
            "0 Settled 1 onSettled",
            "1 Contrast 2 onContrast",
            "2 Light 3 onLight",
            "2 LowLight 2 maybeTurnOnTorch",
            "3 Camera 4 onCamera",
            "4 Lock4 5 onLockInit startFocus",
            "5 Lock4 6 onLocked",
            "6 Lock4 7 onCapture",
            "5 Lock3 4 onCamera",
            "6 Lock3 4 onCamera",
            "3 LowLight 2 onContrast",
            "4 LowLight 2 onContrast",
            "5 LowLight 2 onContrast",
            "6 LowLight 2 onContrast",
            "2 LowContrast 1 onSettled",
            "3 LowContrast 1 onSettled",
            "4 LowContrast 1 onSettled",
            "5 LowContrast 1 onSettled",
            "6 LowContrast 1 onSettled",
    };
    /**
     * Lock4 and Lock3 are the same fsm.Lock call with arguments 4 and 3.
     */
    private static final String[] EVENTS = {
            "Start", "Settled", "Contrast", "LowContrast", "Light", "LowLight", "Camera", "Lock4", "Lock3"};
    /** The event that takes each level 0..6 to the next, and the handler that then runs */
    private static final String[] ADVANCE = {"Settled", "Contrast", "Light", "Camera", "Lock4", "Lock4", "Lock4"};
    /**
     * Indexed by the level being entered: ADVANCE[l] runs HANDLER[l + 1], so Lock4 at level 4 runs
     * onLockInit, while HANDLER[0] is what enterStartState runs.
     */
    private static final String[] HANDLER = {
            "onInit", "onSettled", "onContrast", "onLight", "onCamera", "onLockInit", "onLocked", "onCapture"};

    private final Recorder owner = new Recorder();
    private CaptureFSM fsm;

    @Test
    public void everyStateAnswersEveryEventAsTheTableSays() {
        for (int level = 0; level <= 7; level++) {
            for (String event : EVENTS) {
                // Fields are level, event, next level, then handlers; a default row has only three
                // fields, so subList(3, 3) expects no calls.
                String[] row = row(level, event).split(" ");
                startAt(level);
                send(event);
                String context = level + " " + event;
                assertEquals(context, Arrays.asList(row).subList(3, row.length), owner.calls);
                assertAt(Integer.parseInt(row[2]), context);
            }
        }
    }

    @Test
    public void aFalseGuardLeavesTheStateAsItWas() {
        // Each level and event pair here advances in TABLE, so the named false guard is the only
        // thing holding the level.
        String[][] cases = {
                {"2", "LowLight", "isExtendedLowLight"},
                {"5", "Lock4", "isFocusSettleTimeReached"},
                {"5", "Lock4", "isFocussed"},
                {"6", "Lock4", "isLockHoldoffReached"},
                {"6", "Lock4", "isFocusHoldoffReached"},
                {"6", "Lock4", "isStable"},
                {"6", "Lock4", "isFocusSharp"},
        };
        for (String[] c : cases) {
            int level = Integer.parseInt(c[0]);
            startAt(level);
            // Added after startAt, because startAt clears falseGuards and needs every guard true
            // on the way up.
            owner.falseGuards.add(c[2]);
            send(c[1]);
            assertEquals(Arrays.toString(c), List.of(), owner.calls);
            assertAt(level, Arrays.toString(c));
        }
    }

    private static String row(int level, String event) {
        for (String row : TABLE) {
            if (row.startsWith(level + " " + event + " ")) {
                return row;
            }
        }
        // Start returns any level to 0 and any other unlisted pair keeps the level, so "7 Camera"
        // becomes "7 Camera 7".
        return level + " " + event + " " + (event.equals("Start") ? 0 : level);
    }

    /** A machine brought to level through the table with every guard true, its calls cleared */
    private void startAt(int level) {
        owner.calls.clear();
        owner.falseGuards.clear();
        fsm = new CaptureFSM(owner);
        fsm.enterStartState();
        assertEquals(List.of("onInit"), owner.calls);
        // For level 5 this sends Settled, Contrast, Light, Camera and Lock4; the last send moves 4
        // to 5 and calls onLockInit and startFocus, which the clear below discards.
        for (int l = 0; l < level; l++) {
            send(ADVANCE[l]);
        }
        owner.calls.clear();
    }

    /** The machine is at level: the event leading on from it runs the next handler; at 7 none acts */
    private void assertAt(int level, String context) {
        owner.calls.clear();
        owner.falseGuards.clear();
        // Below 7, only the first recorded call is compared, so Lock4 at level 4 passes on
        // onLockInit even though startFocus follows.
        if (level < 7) {
            send(ADVANCE[level]);
            assertEquals(context + " then " + ADVANCE[level], HANDLER[level + 1],
                    owner.calls.isEmpty() ? null : owner.calls.get(0));
        } else {
            // Level 7 has no advancing row, so each of the seven advancing events must leave the
            // calls empty.
            for (String event : ADVANCE) {
                send(event);
            }
            assertEquals(context + " then each advancing event", List.of(), owner.calls);
        }
    }

    private void send(String event) {
        // An unknown event name throws, so a typo in TABLE or EVENTS fails the test rather than
        // sending nothing.
        switch (event) {
            case "Start": fsm.Start(); break;
            case "Settled": fsm.Settled(); break;
            case "Contrast": fsm.Contrast(); break;
            case "LowContrast": fsm.LowContrast(); break;
            case "Light": fsm.Light(); break;
            case "LowLight": fsm.LowLight(); break;
            case "Camera": fsm.Camera(); break;
            case "Lock4": fsm.Lock(4); break;
            case "Lock3": fsm.Lock(3); break;
            default: throw new IllegalArgumentException(event);
        }
    }

    /** Records the handlers called; a guard is true unless named in falseGuards */
    private static class Recorder implements CaptureEventListenerI {
        final List<String> calls = new ArrayList<>();
        final Set<String> falseGuards = new HashSet<>();

        public void onInit() { calls.add("onInit"); }
        public void onSettled() { calls.add("onSettled"); }
        public void onContrast() { calls.add("onContrast"); }
        public void onLight() { calls.add("onLight"); }
        public void onCamera() { calls.add("onCamera"); }
        public void onLockInit() { calls.add("onLockInit"); }
        public void startFocus() { calls.add("startFocus"); }
        public void onLocked() { calls.add("onLocked"); }
        public void onCapture() { calls.add("onCapture"); }
        public void maybeTurnOnTorch() { calls.add("maybeTurnOnTorch"); }
        public boolean isExtendedLowLight() { return guard("isExtendedLowLight"); }
        public boolean isFocusSettleTimeReached() { return guard("isFocusSettleTimeReached"); }
        public boolean isFocussed() { return guard("isFocussed"); }
        public boolean isLockHoldoffReached() { return guard("isLockHoldoffReached"); }
        public boolean isFocusHoldoffReached() { return guard("isFocusHoldoffReached"); }
        public boolean isStable() { return guard("isStable"); }
        public boolean isFocusSharp() { return guard("isFocusSharp"); }

        private boolean guard(String name) {
            return !falseGuards.contains(name);
        }
    }
}
