/*
 * Checks Party's mapping from raw connect states to list labels: musicHold and ONHOLD give Hold,
 * talkOp and muteOp give Operator, and waiting gives Other.
 */
package com.galvalor.android.olympushd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartyTest {

    @Test
    public void connectStatesMapToTheListLabels() {
        String[][] cases = {{"musicHold", "Hold"}, {"ONHOLD", "Hold"}, {"talkListen", "Talk/Listen"},
                {"monitor", "Monitor"}, {"talkOp", "Operator"}, {"muteOp", "Operator"}, {"waiting", "Other"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], new Party("n", "1", c[0]).getConnectState());
        }
    }
}
