package com.midalia.blquan.util;

/**
 * 本地广播过滤规则
 * 
 * -------------------------------------------------------------------
 * com.midalia.[module].[button]
 * 
 * com.midalia.[module]= 模块名称
 * 
 * [button] = 模块中按钮名称
 * 
 * --------------------------------------------------------------------
 */
public class LocalAction {

    /**
     * 请求好友信息刷新好友列表
     */
    public static final String SINGLE_REFRESH = "com.midalia.action.single.refresh";
    
    /**
     * 接收到离线消息时，刷新会话列表
     */
    public static final String MESSAGE_UNREAD_REFRESH = "com.midalia.action.message.unread.refresh";
    
    /**
     * 请求群信息刷新群成员
     */
    public static final String MESSAGE_GROUP_REFRESH = "com.midalia.action.message.group.refresh";

}
