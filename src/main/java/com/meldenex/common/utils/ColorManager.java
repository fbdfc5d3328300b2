/*
 * Converts colours between CIE Lab and sRGB and compares RGB colours. One Lab-to-RGB path passes
 * the work to Iccuutils with a profile directory, profile name and ambient temperature held in
 * static fields, so those settings are shared by every instance. The other path and rgb2lab do the
 * arithmetic here against the D65 white point.
 */
package com.meldenex.common.utils;

import com.meldenex.common.model.ColourCard;

import java.util.List;
import java.util.logging.Logger;

public class ColorManager {


    @Deprecated
    public ColorManager() {
    }

    public boolean recalculateAllColours() {
        return false;
    }

    private static String ICC_PROFILES_BASE_PATH;
    private static String ACTIVE_ICC_PROFILE;
    private static int ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE = 5000;

    private static final Logger LOG = Logger.getLogger(ColorManager.class.getName());



    /**
     * Fills in the profile directory and file name only while they are null, so a value already
     * stored is kept.
     */
    private void checkAndSetDefaultValues()
    {
        if(ICC_PROFILES_BASE_PATH == null)
            ICC_PROFILES_BASE_PATH = "/icc/profiles/";
        if(ACTIVE_ICC_PROFILE == null)
            ACTIVE_ICC_PROFILE = "sRGB_v4.icc";
    }

    public void setActiveIccProfile(String iccProfileFileNameOnly)
    {
    }

    public void setActiveAmbientIlluminantTemperature(int kelvinDegrees)
    {
    }

    /**
     * dest_rgb must not be null. The Lab triple is packed into an array and handed, with the
     * current static settings, to Iccuutils, whose boolean result is returned.
     */
    public boolean convertLab2RGB(double L, double a, double b, int[] dest_rgb, boolean useAmbientLightCorrection)
    {
        checkAndSetDefaultValues();
        if(dest_rgb == null)
            throw new NullPointerException("destination RGB array cannot be NULL");
        double[] in_lab_values = new double[3];
        in_lab_values[0] = L;
        in_lab_values[1] = a;
        in_lab_values[2] = b;
        if(ACTIVE_ICC_PROFILE == null)
            ACTIVE_ICC_PROFILE = "sRGB_v4.icc";
        // Clamp the ambient temperature to the supported range
        if(ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE < 4000)
            ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE = 4000;
        else if(ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE > 25000)
            ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE = 25000;
        // The temperature field was clamped in place above, so a stored 3000 has become 4000 for
        // this call and for every later call.
        return Iccuutils.colorManageLittleCmsUnbounded(ICC_PROFILES_BASE_PATH,
                ACTIVE_ICC_PROFILE,
                dest_rgb,
                in_lab_values,
                true,
                ACTIVE_AMBIENT_ILLUMINANT_TEMPERATURE,
                useAmbientLightCorrection);
    }

    /**
     * Goes from Lab to XYZ (D65 white), then to linear RGB through the sRGB matrix, then through
     * the sRGB curve. Each channel is clamped to 0..1 and written into dst_rgb[0..2], and the
     * method returns true whenever it completes. L=100, a=0, b=0 gives fX=fY=fZ=1, so X=0.95047,
     * Y=1 and Z=1.08883, and R, G and B each come out at about 1.0.
     */
    public boolean convertLab2RGB(double L, double a, double b, float[] dst_rgb) throws Exception
    {
        double R, G, B;
        {
            // For D65
            final double Xn = 95.047;
            final double Yn = 100.0;
            final double Zn = 108.883;

            double fY = ( L + 16 ) / 116;
            double fX = fY + (a / 500);
            double fZ = fY - (b / 200);

            double power_3_val = Math.pow(fY, 3.0);
            // Below the cube threshold the linear segment of the Lab curve replaces the cube; L=0
            // gives fY=16/116, and this branch makes Y=0.
            if (power_3_val <= 0.008856)
                power_3_val = (fY - (16.0 / 116.0)) / 7.787;

            double Y = Yn * power_3_val / 100;

            power_3_val = Math.pow(fX, 3.0);
            if (power_3_val <= 0.008856)
                power_3_val = (fX - (16.0 / 116.0)) / 7.787;

            double X = Xn * power_3_val / 100;

            power_3_val = Math.pow(fZ, 3.0);
            if (power_3_val <= 0.008856)
                power_3_val = (fZ - (16.0 / 116.0)) / 7.787;

            double Z = Zn * power_3_val / 100;

            R =  3.2406 * X + -1.5372 * Y + -0.4986 * Z;
            G = -0.9689 * X +  1.8758 * Y +  0.0415 * Z;
            B =  0.0557 * X + -0.2040 * Y +  1.0570 * Z;

            // Linear values above 0.0031308 take the 2.4-power segment of the sRGB curve, and
            // smaller ones take the 12.92 linear segment.
            double gamma = 1.0/2.4;

            if (R > 0.0031308)
            {
                R = 1.055 * Math.pow(R, gamma) - 0.055;
            }
            else
            {
                R = 12.92 * R;
            }

            if (G > 0.0031308)
            {
                G = 1.055 * Math.pow(G, gamma) - 0.055;
            }
            else
            {
                G = 12.92 * G;
            }

            if (B > 0.0031308)
            {
                B = 1.055 * Math.pow(B, gamma) - 0.055;
            }
            else
            {
                B = 12.92 * B;
            }

            // Lab colours outside the sRGB gamut produce channels below 0 or above 1, so each
            // channel is clipped before the float cast.
            if (R < 0.0)
            {
                R = 0;
            }

            if (G < 0.0)
            {
                G = 0;
            }

            if (B < 0.0)
            {
                B = 0;
            }

            if (R > 1.0)
            {
                R = 1.0;
            }

            if (G > 1.0)
            {
                G = 1.0;
            }
            if (B > 1.0)
            {
                B = 1.0;
            }
            dst_rgb[0] = (float)R;
            dst_rgb[1] = (float)G;
            dst_rgb[2] = (float)B;

            return true;
        }
    }

    public boolean convertLab2sRGB(double L, double a, double b, int[] dest_rgb)
    {
        return false;
    }

    public List topSimilarColorsFromArray(List colorsArray, ColourCard referenceColor, float deltaE, int resultsLimit)
    {
        return null;
    }

    /**
     * The test is strict, so a limit of 0 never passes, and the int casts truncate each channel
     * difference to a whole number. With R1=138 and R2=118 and equal G and B, rMean is 128, the
     * weight is 2.5 and the distance is sqrt(2.5*400), about 31.6, so a limit of 32 passes and 31
     * fails.
     */
    public boolean colorsWithinDeltaE(double maxDeltaE, double R1, double G1, double B1, double R2, double G2, double B2)
    {
        // Weighted RGB distance based on the mean red value
        double rMean = (R1 + R2) / 2.0;
        double dR = (int) (R1 - R2);
        double dG = (int) (G1 - G2);
        double dB = (int) (B1 - B2);
        return Math.sqrt((rMean / 256.0 + 2.0) * dR * dR + 4.0 * dG * dG
                + ((255.0 - rMean) / 256.0 + 2.0) * dB * dB) < maxDeltaE;
    }

    /**
     * Takes channels on a 0..255 scale, linearises them with the sRGB curve, maps them to XYZ,
     * divides by the D65 white and applies the Lab cube-root function. Input 255,255,255 gives L
     * of about 100 with a and b near 0, returned in a new array.
     */
    public double[] rgb2lab(double R1, double G1, double B1) {

        double Xr = 0.95047;  // reference white D65
        double Yr = 1.0;
        double Zr = 1.08883;

        // RGB to XYZ
        double r = R1/255.f; //R 0..1
        double g = G1/255.f; //G 0..1
        double b = B1/255.f; //B 0..1

        // assuming sRGB (D65)
        if (r <= 0.04045) 	r = r/12.92;
        else 				r = Math.pow((r+0.055)/1.055,2.4);

        if (g <= 0.04045) 	g = g/12.92;
        else				g = Math.pow((g+0.055)/1.055,2.4);

        if (b <= 0.04045) 	b = b/12.92;
        else				b = Math.pow((b+0.055)/1.055,2.4);

        double X = 0.4124564*r + 0.3575761*g + 0.1804375*b;
        double Y = 0.2126729*r + 0.7151522*g + 0.0721750*b;
        double Z = 0.0193339*r + 0.1191920*g + 0.9503041*b;

        X = X/Xr;
        Y = Y/Yr;
        Z = Z/Zr;

        double fX, fY, fZ;
        double L, a, bb;

        if ( X > 0.008856 )
            fX = Math.pow(X, 1/3.0);
        else
            fX = (X * 7.787037) + (16.0/116.0);

        fY = (Y > 0.008856)? Math.pow(Y, 1/3.0) : Y * 7.787037 + (16.0/116.0);

        if ( Z > 0.008856 )
            fZ = Math.pow(Z, 1/3.0);
        else
            fZ = (Z * 7.787037) + (16.0/116.0);

        L = 116.f * fY - 16.f;	// L from 0 to 100
        a = 500.f * (fX - fY);		//a from -100 to 100
        bb = 200.f * (fY - fZ);	//b from -100 to 100
        return new double[]{L, a, bb};
    }



}
