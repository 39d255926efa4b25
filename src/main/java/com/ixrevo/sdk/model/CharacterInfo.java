/*
 * Plain mutable holder for a character's id and name and its area's id and name. Values are set
 * one at a time through setters, with no parsing or checks, so each getter returns the last value
 * passed to its setter, empty text and null included.
 */
package com.ixrevo.sdk.model;

/**
 * The character last reported by the game (setUserConfig); each field stays null until set.
 */
public class CharacterInfo {

    private String roleId;
    private String areaId;
    private String roleName;
    private String areaName;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
}
