/*
 * Holds the zone, role id, role name and role level that the game passes to a channel, each with a
 * plain setter and getter.
 */
package com.pellalix.channelagent;

/**
 * 主逻辑传给渠道的角色信息（区服、角色）
 *
 */
public class UserInfo {
    private int zoneId;
    private long roleId;
    /**
     * Starts as an empty string rather than null; the numeric fields start at zero.
     */
    private String roleName = "";
    private int roleLevel;

    public void SetZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public int GetZoneId() {
        return zoneId;
    }

    public void SetRoleId(long roleId) {
        this.roleId = roleId;
    }

    public long GetRoleId() {
        return roleId;
    }

    public void SetRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String GetRoleName() {
        return roleName;
    }

    public void SetRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public int GeteRoleLevel() {
        return roleLevel;
    }
}
