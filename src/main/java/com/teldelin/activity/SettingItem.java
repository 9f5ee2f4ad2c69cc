/*
 * Holds one settings row: a numeric id, a title, a description and the enabled flag that
 * SettingAdapter uses to choose between a toggle row and a plain row.
 */
package com.teldelin.activity;

public class SettingItem {
    private Integer settingId;
    private String title;
    private String description;
    private Boolean enabled;

    public SettingItem(Integer settingId, String title, String description, Boolean enabledByDefault, Boolean enabled) {
        this.settingId = settingId;
        this.title = title;
        this.description = description;
        // The enabled flag is taken from enabledByDefault.
        this.enabled = enabledByDefault;
    }
    public String getDescription() {
        return description;
    }


    public Integer getSettingId() {
        return settingId;
    }

    public String getTitle() {
        return title;
    }
    public boolean isEnabled() {
        return enabled;
    }
}
