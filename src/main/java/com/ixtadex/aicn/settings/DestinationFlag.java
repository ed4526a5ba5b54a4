/*
 * Each constant carries one distinct power-of-two bit, from 1 for None up to 65536.
 * GlobalSettings.hasDestFlag tests that bit against the stored destination search list.
 */
package com.ixtadex.aicn.settings;

public enum DestinationFlag
{
    None(1),
    Two(2),
    Three(4),
    Four(8),
    Five(16),
    Six(32),
    Seven(64),
    Eight(128),
    Nine(256),
    Ten(512),
    Eleven(1024),
    Twelve(2048),
    Thirteen(4096),
    Fourteen(8192),
    Fiveteen(16384),
    Sixteen(32768),
    MoreThanSixteen(65536);

    private final int flag;

    DestinationFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
