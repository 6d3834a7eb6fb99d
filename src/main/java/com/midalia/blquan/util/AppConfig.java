/*
 * Holds app-wide settings as static fields: compile-time constants for the debug flag, image cache
 * folder, image size limit, voice length limits, intervals and personal mail domains, plus
 * non-final fields for server addresses, XMPP port, reply timeout, database name and version,
 * paging size and receipt and ping settings. ImageloaderHelper in this document uses
 * IMAGE_CACHE_DIR as its default disc cache path.
 */
package com.midalia.blquan.util;

public class AppConfig {

    /** 是否为调试版本 */
    public static final boolean IS_DEBUG_VERSION = false;

    /** 图片缓存路径(默认是此文件夹) */
    public static final String IMAGE_CACHE_DIR = "image cache";
    /** 原图片最大分辨率 */
    public static final int IMAGE_MAX_SIZE = 1000;

    /** 语音最短时长（秒） */
    public static final int PHONETIC_MIN_TIME = 1;

    /** 语音最长时长（秒） */
    public static final int PHONETIC_MAX_TIME = 60;
    
    /**
     * As a static final int, this value is inlined into every class that reads it when that class
     * is compiled, so changing it means rebuilding those classes. The non-final fields below are
     * instead read at run time and can be reassigned while the app runs.
     */
    public static final int DEFAULT_INTERVAL_SECONDS = 60; 
    
    /**
     * Equals five times DEFAULT_INTERVAL_SECONDS. Unlike the neighbouring names, this name states
     * no unit.
     */
    public static final int SERVICE_INTERVAL_LOAD_MESSAGE = 300;
    

    /**
     * 个人邮箱后缀表
     */
    public static final String[] PERSONAL_EMAIL_LIST = {"gmail.com", "qq.com", "163.com", "126.com", "sina.com.cn",
            "sohu.com", "hotmail.com", "189.com", "139.com", "tom.com", "21cn.com", "live.com", "yahoo.com", "msn.com",
            "chinaren.com"
    };

    /** 服务器主机 */
    public static String SERVER_HOST = "203.0.113.1";

    /** web服务器地址 */
    public static String WEB_SERVER_URL = "http://203.0.113.2:8888";

    /** 论坛服务器地址 */
    public static String BBS_SERVER_URL = "http://203.0.113.2:3001";

    /** http服务器地址 */
    public static String API_SERVER_URL = "http://203.0.113.1:8080";

    /** 游戏http服务器地址 */
    public static String GAME_SERVER_URL = "http://game.example";

    /** 校贰图像 */
    public static String XIAO_ER_PORTRAIT_URL = "http://203.0.113.2/rs/icon/oper/2.jpg";
    
    /** 论坛规则地址 */
    public static String BBS_RULE_URL = "http://www.site.example/bbs_rule.html";
    
    /** 问答规则地址 */
    public static String QA_URL = "http://www.site.example/qa.html";
    
    /** 入驻规则地址 */
    public static String PROTOCOL_URL = "http://www.site.example/protocol.html";

    /** XMPP 服务器端口 */
    public static int SERVER_PORT = 5222;

    /** 连接超时，默认5000ms */
    public static int PACKET_REPLY_TIMEOUT = 5 * 1000;

    /** 数据库名称 */
    public static String DB_NAME = "blquan";

    /** 数据库版本号 */
    public static int DB_VERSION = 5;

    /** 用户消息列表，每次获取消息数量 */
    public static int MSG_LIST_PAGE_SIZE = 10;

    /** 校贰jid */
    public static String XIAO_ER_JID = "2";

    /** 未收到回执 次数 */
    public static int MESSAGE_RECEIPT_TIMEOUT = 5;

    /** XmppService循环的时间间隔 */
    public static int SERVICE_INTERVAL_SECONDS = 60;

    /** XmppService 发送PING 间隔 */
    public static int SERVICE_INTERVAL_PING = 60;

}
