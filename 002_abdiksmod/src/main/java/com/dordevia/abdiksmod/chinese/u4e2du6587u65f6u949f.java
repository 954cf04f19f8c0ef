/*
 * Builds the clock text from LocalTime and the 中文时钟模式 config value. 渲染 draws it with the "现在时间："
 * prefix in opaque white at the given position.
 */
package com.dordevia.abdiksmod.chinese;

import com.dordevia.abdiksmod.config.AbdiksConfig;

import java.time.LocalTime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

// 中文时钟: the computer's local time as "现在时间：" plus hours and minutes, written in Chinese
// numerals ("FULL", 二十三点五十九分) or with digits ("HALF", 23点59分) as 中文时钟模式 says.
public final class u4e2du6587u65f6u949f {
    private u4e2du6587u65f6u949f() {}

    private static final String[] 数字 = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    /** The time text without the "现在时间：" prefix. */
    public static String 当前时间文字() {
        return 时间文字(LocalTime.now());
    }

    static String 时间文字(LocalTime 时间) {
        int 时 = 时间.getHour();
        int 分 = 时间.getMinute();
        // Any mode other than "FULL", null included, gives digits with two-digit minutes, so 9:05
        // becomes 9点05分.
        if (!"FULL".equals(AbdiksConfig.get().中文时钟模式)) {
            return 时 + "点" + String.format("%02d", 分) + "分";
        }
        // Minutes 1-9 are read with a leading 零, as in 九点零五分.
        return 中文数字(时) + "点" + (分 > 0 && 分 < 10 ? "零" : "") + 中文数字(分) + "分";
    }

    /** 0-59 in Chinese numerals: 十, 十五, 二十, 二十三. */
    private static String 中文数字(int n) {
        // Example: for 23, n / 10 = 2 gives 二十, and 23 % 10 = 3 appends 三. For 10 the result is
        // just 十. For 0 it is 零, so 9:00 in FULL mode reads 九点零分.
        if (n < 10) return 数字[n];
        String 十位 = n / 10 == 1 ? "十" : 数字[n / 10] + "十";
        return n % 10 == 0 ? 十位 : 十位 + 数字[n % 10];
    }

    public static void 渲染(GuiGraphicsExtractor ctx, int x, int y) {
        Minecraft client = Minecraft.getInstance();
        ctx.text(client.font, Component.literal("现在时间：" + 当前时间文字()), x, y, 0xFFFFFFFF);
    }
}
