package com.qq.gdt.action;

/**
 * Stand-in for the GDT action SDK's channel types, which are not served here.
 */
public enum ChannelType {
    CHANNEL_TENCENT
}
