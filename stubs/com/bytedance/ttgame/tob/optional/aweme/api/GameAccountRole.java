/*
 * Holds role fields set once in the constructor; toString prints each one with a label, and a null
 * field prints as null.
 */
package com.bytedance.ttgame.tob.optional.aweme.api;

import org.json.JSONObject;

/**
 * Stand-in for the Douyin game SDK's role record, which is not served here.
 */
public class GameAccountRole {
    private final String roleId;
    private final String roleName;
    private final String roleLevel;
    private final String serverId;
    private final String serverName;
    private final String avatarUrl;
    private final JSONObject extra;

    public GameAccountRole(String roleId, String roleName, String roleLevel, String serverId, String serverName, String avatarUrl, JSONObject extra) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.serverName = serverName;
        this.avatarUrl = avatarUrl;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "roleId:" + roleId + " roleName:" + roleName + " roleLevel:" + roleLevel + " serverId:" + serverId
                + " serverName:" + serverName + " avatarUrl:" + avatarUrl + " extra:" + extra;
    }
}
