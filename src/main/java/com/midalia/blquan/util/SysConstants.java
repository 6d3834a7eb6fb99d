package com.midalia.blquan.util;

/**
 * 描述:系统静态变量
 */
public class SysConstants {

	/**
	 * 系统错误
	 */
	public static final int MESSAGE_TYPE_ERROR = -1;
	
	/**
	 * 默认不提示
	 */
	public static final int MESSAGE_TYPE_NONE = 0;
	
	/**
	 * 操作成功，需要提示
	 */
	public static final int MESSAGE_TYPE_SUCCESS = 1;

	/**
	 * 自定义消息提示
	 */
	public static final int MESSAGE_TYPE_TOAST = 2;
	
	/**
	 * 返回结果正常，没有异常数据
	 */
	public static final String SYS_RESPONSE_SUCCESS="0000";
	
	/**
	 * 没有更多数据，或者在最后一页，用于数据分页的时候
	 */
	public static final String SYS_RESPONSE_NO_MORE_DATA="0001";
	
	/**
	 * 普通用户登录
	 */
	public static final int USER_LOGIN_TYPE_NORMAL=0;
	
	/**
	 * 申请加入用户登录（手机号登录，没有验证和申请通过）
	 */
	public static final int USER_LOGIN_TYPE_APPLY=1;
	
	/**
	 * 未验证
	 */
	public static final int USER_STATUS_NOVALIDATION = 0;
	
	/**
	 * 验证成功
	 */
	public static final int USER_STATUS_VERIFIED = 1;
	
	/**
	 * 冲突用户
	 */
	public static final int USER_STATUS_CONFLICT = 2;
	
	/**
	 * 信件
	 */
	public static final int VERIFY_TYPE_EMAIL = 0;
	
	/**
	 * 照片
	 */
	public static final int VERIFY_TYPE_PHOTO = 1;
	
	/**
	 * 普通消息
	 */
	public static final int MSG_TYPE_NORMAL = 0;
	
	/**
	 * 服务通知
	 */
	public static final int MSG_TYPE_SERVICE = 1;
	
	/**
	 * 心动消息
	 */
	public static final int MSG_TYPE_MATCH = 2;
	
	/**
	 * 蛋疼区帖子消息
	 */
	public static final int MSG_TYPE_BBS = 3;
	
	/**
	 * 通讯录通知消息
	 */
	public static final int MSG_TYPE_CONTACT = 4;
	
	/**
	 * 从偶遇过来的请求类型
	 */
	public static final int FROM_ENCOUNTER = 0;
	
	/**
	 * 从蛋疼区帖子过来的请求类型
	 */
	public static final int FROM_BBS = 1;
	
	/**
	 * 从消息界面过来的请求类型
	 */
	public static final int FROM_CHAT = 2;
	
	/**
	 * 正常聊天
	 */
	public static final int CHAT_TYPE_NORMAL = 0;
	
	/**
	 * 抽一抽聊天
	 */
	public static final int CHAT_TYPE_SINGLE = 1;
	
	/**
	 * 心动范围聊天
	 */
	public static final int CHAT_TYPE_BE_LIKE = 2;
	
	/**
	 * 群聊
	 */
	public static final int CHAT_TYPE_GROUP_CHAT = 3;
	
	/**
	 * 大表情
	 */
	public static final int FACE_TYPE_DA_BIAO_QING = 0;
	
	/**
	 * 公艇
	 */
	public static final int FACE_TYPE_GONG_TING = 1;
	
	/**
	 * 嘲闻
	 */
	public static final int FACE_TYPE_CHAO_WEN = 2;
	
	/**
	 * 颜文字
	 */
	public static final int FACE_TYPE_TEXT_EMOJI = 3;
	
	/**
	 * 标点符号
	 */
	public static final int FACE_TYPE_TEXT_SYMBOL = 4;
	
	/**
	 * 文本类型
	 */
	public static final int ITEM_TYPE_TEXT = 0;
	/**
	 * 表情类型
	 */
	public static final int ITEM_TYPE_FACE=1;
	
	/**
	 * 语音类型
	 */
	public static final int ITEM_TYPE_VOICE = 2;
	
	/**
	 * 音标
	 */
	public static final int ITEM_TYPE_PHONETIC = 3;
	
	/**
	 * 图片
	 */
	public static final int ITEM_TYPE_IMAGER = 4;
	
	/**
	 * 接受通知并且响铃
	 */
	public static final int GROUP_SETTING_NOTIFY = 0;
	
	/**
	 * 接受通知但是不响铃
	 */
	public static final int GROUP_SETTING_NOT_NOTIFY = 1;
	
	/**
	 * 设置为接受来自该群的消息，但是不在消息列表界面中通知
	 */
	public static final int GROUP_SETTING_NONE = 2;
	
	/**
	 * 无效的用户群，从服务器拉入本地之后存储
	 */
	public static final int GROUP_TYPE_INVALID = 0;
	
	/**
	 * 有效的用户群
	 */
	public static final int GROUP_TYPE_VALID = 1;
	
	/**
	 * 普通类型的群消息
	 */
	public static final int GROUP_MSG_TYPE_NORMAL = 0;
	
	/**
	 * 通知类型的群消息
	 */
	public static final int GROUP_MSG_TYPE_NOTIFY = 1;
}
