/*
 * Supplies fourteen fixed phrases for the mobile trip banner, one static getter per phrase, with
 * no state and no logic beyond the lookup. Each getter calls ResManager.loadKDString with a
 * Chinese default text, a resource key built from the class name and the getter's number, and the
 * PROJECT resource group, so translations are found by key rather than by the default text.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * The words shown in turn on the banner of the mobile trip home page, in the user's language.
 */
public class ErTripMobPersonSettingUtil {

    /**
     * Every key below is looked up in this group, so it has to match the group where the keys'
     * translations are registered.
     */
    private static final String PROJECT = "fi-er-business";

    /**
     * Holds only static getters, so no instance is ever needed.
     */
    private ErTripMobPersonSettingUtil() {
    }

    /**
     * Keys run from ErTripMobPersonSettingUtil_1 to ErTripMobPersonSettingUtil_14 in step with the
     * getter numbers; adding a phrase takes both a new getter and a key that follows the same
     * pattern.
     */
    public static String getwordArray1() {
        return ResManager.loadKDString("出发，去看更大的世界", "ErTripMobPersonSettingUtil_1", PROJECT);
    }

    public static String getwordArray2() {
        return ResManager.loadKDString("每一段路都算数", "ErTripMobPersonSettingUtil_2", PROJECT);
    }

    public static String getwordArray3() {
        return ResManager.loadKDString("行万里路，见万般景", "ErTripMobPersonSettingUtil_3", PROJECT);
    }

    public static String getwordArray4() {
        return ResManager.loadKDString("在路上，遇见更好的自己", "ErTripMobPersonSettingUtil_4", PROJECT);
    }

    public static String getwordArray5() {
        return ResManager.loadKDString("山海皆可平，前路亦可行", "ErTripMobPersonSettingUtil_5", PROJECT);
    }

    public static String getwordArray6() {
        return ResManager.loadKDString("风景在远方，也在脚下", "ErTripMobPersonSettingUtil_6", PROJECT);
    }

    public static String getwordArray7() {
        return ResManager.loadKDString("轻装上阵，一路顺风", "ErTripMobPersonSettingUtil_7", PROJECT);
    }

    public static String getwordArray8() {
        return ResManager.loadKDString("把平凡的日子走成诗", "ErTripMobPersonSettingUtil_8", PROJECT);
    }

    public static String getwordArray9() {
        return ResManager.loadKDString("心之所向，步履不停", "ErTripMobPersonSettingUtil_9", PROJECT);
    }

    public static String getwordArray10() {
        return ResManager.loadKDString("世界很大，值得一看", "ErTripMobPersonSettingUtil_10", PROJECT);
    }

    public static String getwordArray11() {
        return ResManager.loadKDString("旅途中的每一站都是收获", "ErTripMobPersonSettingUtil_11", PROJECT);
    }

    public static String getwordArray12() {
        return ResManager.loadKDString("带上好心情，说走就走", "ErTripMobPersonSettingUtil_12", PROJECT);
    }

    public static String getwordArray13() {
        return ResManager.loadKDString("远方不远，出发即达", "ErTripMobPersonSettingUtil_13", PROJECT);
    }

    public static String getwordArray14() {
        return ResManager.loadKDString("愿你出行平安，归来欢喜", "ErTripMobPersonSettingUtil_14", PROJECT);
    }
}
