/*
 * Holds the role details a game passes with each role report, all as strings with no checks or
 * defaults, so unset fields stay null. The tests build one per report and vary only the event name
 * and the level, from which the channels tell role creation from a level-up.
 */
package com.norriria.proxy;

/**
 * DESCRIPTION: 游戏传入的角色信息
 */
public class ProxyRole {
    private String eventname;
    private String roleid;
    private String rolename;
    /**
     * The level is kept as text; the tests also pass a non-number, "x", which channels must cope
     * with.
     */
    private String rolelevel;
    private String serverid;
    private String servername;

    public String getEventname() {
        return eventname;
    }

    public void setEventname(String eventname) {
        this.eventname = eventname;
    }

    public String getRoleid() {
        return roleid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }

    public String getRolelevel() {
        return rolelevel;
    }

    public void setRolelevel(String rolelevel) {
        this.rolelevel = rolelevel;
    }

    public String getServerid() {
        return serverid;
    }

    public void setServerid(String serverid) {
        this.serverid = serverid;
    }

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }
}
