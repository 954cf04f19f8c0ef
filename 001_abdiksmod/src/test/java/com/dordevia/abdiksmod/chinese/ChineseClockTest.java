/*
 * Checks u4e2du6587u65f6u949f.时间文字 on several LocalTime values under both values of the config's
 * 中文时钟模式 field.
 */
package com.dordevia.abdiksmod.chinese;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.time.LocalTime;

import org.junit.jupiter.api.Test;

class ChineseClockTest {

    @Test
    void fullModeWritesChineseNumeralsAndHalfModeDigits() {
        AbdiksConfig cfg = AbdiksConfig.get();
        cfg.中文时钟模式 = "FULL";
        assertEquals("二十三点五十九分", u4e2du6587u65f6u949f.时间文字(LocalTime.of(23, 59)));
        assertEquals("十点零五分", u4e2du6587u65f6u949f.时间文字(LocalTime.of(10, 5)));
        assertEquals("零点零分", u4e2du6587u65f6u949f.时间文字(LocalTime.of(0, 0)));
        cfg.中文时钟模式 = "HALF";
        assertEquals("23点59分", u4e2du6587u65f6u949f.时间文字(LocalTime.of(23, 59)));
        // HALF mode pads the minutes to two digits but leaves the hour unpadded.
        assertEquals("9点05分", u4e2du6587u65f6u949f.时间文字(LocalTime.of(9, 5)));
        // Restores FULL because AbdiksConfig.get() is shared with every other test.
        cfg.中文时钟模式 = "FULL";
    }
}
