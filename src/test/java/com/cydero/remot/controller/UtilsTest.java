package com.cydero.remot.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    // 0x006D = 109 gives 1,000,000 / (109 * 0.241246) = 38028 Hz; one once pair, one repeat pair
    private static final String PRONTO = "0000 006D 0001 0001 0156 00AB 0015 05ED";

    @Test
    public void prontoBecomesFrequencyAndCycleCountsWithTheRepeatPartRepeated() {
        assertEquals("38028,342,171,21,1517", Utils.convertProntoHexStringToIntString(PRONTO, 1));
        assertEquals("38028,342,171,21,1517,21,1517", Utils.convertProntoHexStringToIntString(PRONTO, 2));
        // SamsungIR appends a "0000" word before converting: the counts leave it out
        assertEquals("38028,342,171,21,1517", Utils.convertProntoHexStringToIntString(PRONTO + " 0000", 1));
        // no repeat part: the once part is what is repeated
        assertEquals("38028,342,171,342,171",
                Utils.convertProntoHexStringToIntString("0000 006D 0001 0000 0156 00AB", 2));
    }

    @Test
    public void prontoWithCountsBeyondItsWordsSendsAllItsWords() {
        assertEquals("38028,342,171,21,1517",
                Utils.convertProntoHexStringToIntString("0000 006D 0005 0003 0156 00AB 0015 05ED", 1));
    }
}
