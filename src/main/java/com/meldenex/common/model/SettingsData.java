/*
 * Mutable description of one settings row: its texts, switch options, segue name and account type.
 */
package com.meldenex.common.model;

public class SettingsData {
    public String name;
    public String text;
    public String detailText;
    public boolean isOn;
    public boolean hasSeparator;
    public boolean isWithSwitchControl;
    public String segueName;
    public int accountType;
}
