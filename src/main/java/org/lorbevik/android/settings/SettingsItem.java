/*
 * A plain holder that pairs a setting name with a list of string values.
 */
package org.lorbevik.android.settings;

import java.util.List;

public class SettingsItem {
    public String name;
    public List<String> values;
}
