/*
 * Each constant is one distinct power-of-two bit from 1 to 1024, so GlobalSettings can OR several
 * into one int mask and test each separately.
 */
package com.ixtadex.aicn.settings;

public enum ModuleFlag
{
    Banners(1),
    Randomize(2),
    BulletinBoard(4),
    Selection(8),
    Complaints(16),
    iDEAL(32),
    Order(64),
    ComplaintsUseAddress(128),
    Cafetaria(256),
    ExtendedShop(512),
    PostCodeCheck(1024);

    private final int flag;

    ModuleFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
