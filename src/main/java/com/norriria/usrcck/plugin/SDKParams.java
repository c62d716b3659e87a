/*
 * Plain holder for a plugin's tag, app credentials and extra JSON settings.
 */
package com.norriria.usrcck.plugin;

import org.json.JSONObject;

/**
 * DESCRIPTION: 渠道插件需要用到的参数
 */
public class SDKParams {
    public String tag;
    public String appId;
    public String appName;
    public String appKey;
    public JSONObject expand;
}
