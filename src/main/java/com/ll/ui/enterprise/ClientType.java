/*
 * Two constants that distinguish personal clients from enterprise clients.
 */
package com.ll.ui.enterprise;

/**
 * 账户登录类型
 */
public enum ClientType {
    PERSONAL, ENTERPRISE;
}
