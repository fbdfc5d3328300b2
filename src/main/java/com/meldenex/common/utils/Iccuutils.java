package com.meldenex.common.utils;

// Stub implementation
public class Iccuutils {
    public static boolean colorManageLittleCmsUnbounded(String iccProfilesBasePath, String activeIccProfile,
                                                        int[] dest_rgb, double[] in_lab_values, boolean writeOutcomingValuesTo32bitFloat,
                                                        int ambientColorTemperature, boolean useAmbientLightCorrection) {
        return true;
    }
}
