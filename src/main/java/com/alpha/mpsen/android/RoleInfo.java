package com.alpha.mpsen.android;

/**
 * The game role that setRoleInfo parses from the game's JSON and stores.
 */
public class RoleInfo {
    public String serverId;
    public String serverName;
    public String serverType;
    public String roleId;
    public String roleName;
    public int level;
    public int vipLevel;
}
