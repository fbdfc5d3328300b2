/*
 * Stand-in for the native colour-management binding (LittleCMS), which is not part of this build:
 * it answers true and leaves dest_rgb as it is.
 */
package com.meldenex.common.utils;

public class Iccuutils {
    public static boolean colorManageLittleCmsUnbounded(String iccProfilesBasePath, String activeIccProfile,
                                                        int[] dest_rgb, double[] in_lab_values, boolean writeOutcomingValuesTo32bitFloat,
                                                        int ambientColorTemperature, boolean useAmbientLightCorrection) {
        return true;
    }
}
