/*
 * One light for a foil in a selector: an integer name, diffuse and specular RGB components, and a
 * specular exponent.
 */
package com.meldenex.common.model;

public class LightData {
    public long foilId;
    public long selectorId;
    public int name;
    public float diffuseRed;
    public float diffuseGreen;
    public float diffuseBlue;
    public float specularRed;
    public float specularGreen;
    public float specularBlue;
    public float specularExponent;
}
