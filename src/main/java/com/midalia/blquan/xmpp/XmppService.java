/*
 * Keeps one process-wide XMPP connection in static fields and wraps login state, chat messages and
 * the server's custom IQ requests around it. getConnection builds a Smack TCP connection with TLS
 * required through createNewConnection. That connection's listener adopts it and, once
 * authenticated, sends the token request and starts the offline-message loader. login and
 * autoLogin authenticate with values kept in the login_info preferences. Most request methods
 * build an IQPacket from a namespace and child XML and hand it to sendRequestPacket, whose boolean
 * only says the packet was handed to the connection, not what the server answered. The Service
 * instance itself only schedules a check that starts XmppStatusCheckService when it is not
 * running.
 */
package com.midalia.blquan.xmpp;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.midalia.blquan.R;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.LogHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.listener.IQPacket;
import com.midalia.blquan.xmpp.listener.IQResultProvider;
import com.midalia.blquan.xmpp.listener.MessageListener;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.MessageExtensionProvider;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.MessageExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * All connection state is static, so it outlives any instance of this service and is shared by
 * every caller in the process; the instance fields serve only the status-check scheduling.
 */
public class XmppService extends Service {
	private static String TAG="XmppService";
	/**
	 * Guards the check-and-set of the two running flags and the already-logged-in check in login;
	 * the flags themselves are also cleared outside it.
	 */
	private static final Object LOCK_OBJECT=new Object();
	/**
	 * True from the moment loadOfflineMessage claims the loader until its thread finishes or
	 * closeConnection clears it; while true, further calls return at once.
	 */
	private static boolean isLoadOfflineMessageRunning=false;
	/**
	 * Handle of the current loader thread so closeConnection can interrupt it; the thread sets it
	 * back to null when it ends.
	 */
	private static Thread loadOfflineMessageThread=null;
	/**
	 * Same role as the loader flag, for the single background autoLogin started by
	 * reconnectToServer.
	 */
	private static boolean isReconnectRunning=false;
	private static Thread reconnectThread=null;
	/**
	 * Cached user id; empty means getMyJid must compute it again. getConnection empties it
	 * whenever it builds a new connection, so a previous account's id is not kept.
	 */
	private static String myJid="";
	
	static {
		try{
			// Forcing this class to load runs its static initialiser before any connection is
			// built, so Smack's automatic reconnection applies to the connections created here.
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * The shared connection, null after closeConnection. getConnection sets it, and so do the
	 * listener callbacks when they fire for this same connection.
	 */
	private static XMPPConnection connection = null;
	/**
	 * Configuration of the newest connection; closeConnection turns off its reconnection flag
	 * before disconnecting.
	 */
	private static ConnectionConfiguration config=null;
	private Handler mHandler;
	private HandlerThread mHandlerThread;

	/**
	 * Closes any current connection first, then builds the configuration, registers providers,
	 * attaches the listener, connects and starts pinging. Any exception is only logged and
	 * _connection is still returned, so the result may be null or not connected and callers must
	 * check it.
	 */
	private static XMPPConnection createNewConnection() {
		XMPPConnection _connection=null;
		try {
			closeConnection();
			// A fresh configuration each time, because closeConnection switches off reconnection
			// on the previous one.
			config=new ConnectionConfiguration(AppConfig.SERVER_HOST, AppConfig.SERVER_PORT);
		    config.setReconnectionAllowed(true);
		    config.setDebuggerEnabled(false);
			// STARTTLS first, so that PLAIN sends the password only inside TLS; the platform checks the certificate and its host
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			config.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			// No presence is sent at login. The offline loader sends available presence only after
			// querying stored messages, because under flexible offline message retrieval the
			// client queries before its presence; otherwise the server pushes the stored messages
			// by itself.
			config.setSendPresence(false);
			// Index 0 puts PLAIN first in the order Smack tries SASL mechanisms.
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			// Every namespace key in XmppEvents.eventMap gets the same provider for a child
			// element named response, so server replies in those namespaces are parsed by
			// IQResultProvider. Registration is global, so repeating it on each new connection
			// just replaces the entry.
			for (String namespace : XmppEvents.eventMap.keySet()) {
				ProviderManager.addIQProvider("response", namespace, new IQResultProvider());
			}
			MessageExtensionProvider.register();

			_connection = new XMPPTCPConnection(config);
			// The same timeout bounds the synchronous wait in getUserInfoDetail.
			_connection.setPacketReplyTimeout(AppConfig.PACKET_REPLY_TIMEOUT);
			_connection.addConnectionListener(new ConnectionListener() {
				@Override
				public void connected(XMPPConnection conn) {
					// a closed connection that Smack brings back late does not replace the current one
					if (connection != null && connection != conn) return;
					// On the first connect the field is still null, because closeConnection
					// cleared it and getConnection assigns the returned value only after connect()
					// returns; adopting it here makes it visible earlier.
					connection = conn;
					LogHelper.d(TAG, "connected");
				}

				@Override
				public void authenticated(XMPPConnection conn) {
					if (connection != null && connection != conn) return;
					connection = conn;	
					// Runs on each authentication of the adopted connection, including the one
					// made by login. updateToken reads getMyJid, which takes the new user when
					// getConnection has emptied the cache.
					updateToken();
					// Returns at once if a loader is already flagged as running.
					loadOfflineMessage();
					LogHelper.d(TAG, "authenticated");
				}

				@Override
				public void connectionClosed() {
					LogHelper.d(TAG, "connectionClosed");
					// The status checker is notified on both a normal and an error close; what
					// happens next is decided there.
					XmppStatusCheckService.checkConnectionStatus();
				}

				@Override
				public void connectionClosedOnError(Exception e) {
					LogHelper.d(TAG, "connectionClosedOnError");
					XmppStatusCheckService.checkConnectionStatus();
				}
				
				@Override
				public void reconnectingIn(int paramInt) {
					LogHelper.d(TAG, "reconnectingIn");
				}
				
				@Override
				public void reconnectionSuccessful() {
					LogHelper.d(TAG, "断网重连成功");
					
					try{
						// If the connection came back but is not authenticated, the status checker
						// is asked to log in again. Otherwise the loader is started, and because
						// loadOfflineMessage ignores calls while one runs, the call after this
						// block normally returns at once. Exceptions here, such as a null field,
						// are swallowed.
						if(connection.isConnected()){
							LogHelper.d(TAG, "XMPP重新连接成功！");
							if(connection.isAuthenticated()){
								LogHelper.d(TAG, "XMPP身份验证成功！");
								LogHelper.d(TAG, "断网重连成功，开始获取离线消息...");
								loadOfflineMessage();
							}else{
								LogHelper.d(TAG, "XMPP身份验证失败，重新登陆！");
								XmppStatusCheckService.checkConnectionStatus();
							}
						}
						loadOfflineMessage();
						
					}catch (Exception e) {
					
					}
				}
				
				@Override
				public void reconnectionFailed(Exception paramException) {
					LogHelper.d(TAG, "reconnectionFailed");
				}
			});

			// The listener is attached before connect() so that connected() fires on it.
			// PingManager then pings at SERVICE_INTERVAL_PING seconds.
			_connection.connect();
			PingManager ping=PingManager.getInstanceFor(_connection);
			ping.setPingInterval(AppConfig.SERVICE_INTERVAL_PING);
		}catch (Exception e) {
			LogHelper.e(e);
		}
		return _connection;
	}
	
	/**
	 * Returns the shared connection, replacing it whenever it is null or no longer connected. The
	 * replacement may itself be null or unconnected when createNewConnection failed.
	 */
	public static XMPPConnection getConnection() {
		if (connection==null || !connection.isConnected()) {
			myJid="";
			connection = createNewConnection();
		}
		return connection;
	}
	
	/**
	 * True only for a connection that is both authenticated and connected, and any exception
	 * counts as false. sendRequestPacket and sendMessage use it to decide whether to send at all.
	 */
	public static boolean isConnected(){
		boolean result=false;
		try{
			if(connection!=null && connection.isAuthenticated() && connection.isConnected()){
				result=true;
			}
		}catch (Exception e) {
			
		}
		return result;
	}
	
	public static void closeConnection(){
		// a loader still waiting on the old connection must not make the next login skip its load
		if (loadOfflineMessageThread!=null) {
			loadOfflineMessageThread.interrupt();
		}
		isLoadOfflineMessageRunning=false;
		if (connection!=null) {
			// a closed connection (config is its configuration) is not brought back by Smack's reconnection next to the new one
			config.setReconnectionAllowed(false);
			try {
				if(connection.isConnected()){
					// Unavailable presence goes out only on an authenticated session. An interval
					// of 0 stops PingManager from scheduling further pings for this connection.
					if(connection.isAuthenticated()){
						Presence presence = new Presence(Presence.Type.unavailable);
						connection.sendPacket(presence);
					}
					PingManager ping=PingManager.getInstanceFor(connection);
					ping.setPingInterval(0);
				}
				// If sending the presence throws NotConnectedException, disconnect is skipped, but
				// the field is still cleared below.
				connection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
			
			connection =null;
		}
	}
	
	/**
	 * Null until the first connection has been built.
	 */
	public static ConnectionConfiguration getConfig() {
		return config;
	}

	/**
	 * Computes the id once and caches it: from the authenticated user through
	 * Tools.parseJidServerToJid, otherwise from the stored user_uid preference. When neither gives
	 * a value it returns "0" and caches nothing, so the next call tries again.
	 */
	public static String getMyJid() {
		if(TextUtils.isEmpty(myJid)){
			if(connection!=null && connection.isAuthenticated()){
				myJid = Tools.parseJidServerToJid(connection.getUser());
			}else{
				myJid = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(), 
						"login_info", "user_uid");
			}
		}
		
		return TextUtils.isEmpty(myJid)?"0":myJid;
	}

	/**
	 * Lets a bound client reach this instance, for example to call checkServiceStatus.
	 */
	public class XmppBinder extends Binder {
		public XmppService getService() {
            return XmppService.this;
        }
    }
	
	/**
	 * The request methods below share one pattern: an anonymous IQPacket carrying a namespace,
	 * with IQ.Type.SET where given and IQPacket's default type otherwise. Its getXML returns the
	 * child elements, and the packet is sent through sendRequestPacket.
	 */
	public static boolean singleSendLike(String toUid,final String toLoginEmail,final int likeFlag,final int type){
		final String getNameSpace="midalia:single:sendLike";
		IQPacket packet=new IQPacket(getNameSpace){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();
				// toUid goes in as given, unlike the uid lists elsewhere that pass through
				// parseEmailToJid.
				buf.append("<toUid>").append(toUid).append("</toUid>");
				buf.append("<toLoginEmail>").append(toLoginEmail).append("</toLoginEmail>");
				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				buf.append("<likeFlag>").append(likeFlag).append("</likeFlag>");
				buf.append("<type>").append(type).append("</type>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	/**
	 * A null emailList leaves out the userList element entirely, while an empty list yields an
	 * empty userList element.
	 */
	public static boolean portraitList(final int israndom,final List<String> emailList){
		final String getNameSpace="midalia:portrait:list";
		IQPacket packet=new IQPacket(getNameSpace){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<random>").append(israndom).append("</random>");
				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				
				if(emailList!=null){
					buf.append("<userList>");
					for(String item:emailList)
						buf.append("<uid>").append(Tools.parseEmailToJid(item)).append("</uid>");
					buf.append("</userList>");
				}
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	/**
	 * The whole Base64 portrait travels as the text of a single element in one IQ stanza.
	 */
	public static boolean portraitUpload(final int type,final String portraitBase64){
		final String getNameSpace="midalia:portrait:upload";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();
	
				buf.append("<type>").append(type).append("</type>");
				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				buf.append("<portrait>").append(portraitBase64).append("</portrait>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	public static boolean userinfoSave(final int msgType,final String userInfo){
		final String getNameSpace="midalia:userinfo:save";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				buf.append("<msgType>").append(msgType).append("</msgType>");
				buf.append("<userInfo>").append(userInfo).append("</userInfo>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	/**
	 * With a null list the body is empty: type, loginEmail and channel sit inside the null check
	 * along with the uid elements.
	 */
	public static boolean userinfoDetail(final List<String> uidList,final int type){
		boolean result=false;
		final String getNameSpace="midalia:userinfo:detail";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.GET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				if(uidList!=null){
					buf.append("<type>").append(String.valueOf(type)).append("</type>");
					buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
					buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
					for(String item:uidList)
						buf.append("<uid>").append(Tools.parseEmailToJid(item)).append("</uid>");
				}
				
				return buf.toString();
			}
		};
		
		try{
			result=sendRequestPacket(packet);
		}catch (Exception ex) {
			LogHelper.d(TAG, ex.getStackTrace().toString());
		}
		
		return result;
	}
	
	/**
	 * 同步获取用户资料
	 */
	public static String getUserInfoDetail(final String uid,final int type) {
		// Synchronous variant: waits up to PACKET_REPLY_TIMEOUT for the reply carrying this packet
		// id. It returns that id when the reply is a RESULT IQ, and "" on timeout, an error reply
		// or any exception. login treats a non-empty return as proof that the session works.
		final String getNameSpace="midalia:userinfo:detail";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.GET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				buf.append("<uid>").append(uid).append("</uid>");
				buf.append("<type>").append(String.valueOf(type)).append("</type>");
				
				return buf.toString();
			}
		};
		
		try {
			// The collector is registered before sending, so a fast reply cannot arrive before
			// anything is listening for it. This method uses the static field directly rather than
			// isConnected, so a null connection ends in the catch and returns "".
			PacketFilter filter=new PacketIDFilter(packet.getPacketID());
			PacketCollector collector=connection.createPacketCollector(filter);
			connection.sendPacket(packet);
			IQ iqResult = (IQ) collector.nextResult(AppConfig.PACKET_REPLY_TIMEOUT);
			// Removes the collector from the connection so it stops queuing packets.
			collector.cancel();
			if(iqResult!=null && iqResult.getType()== IQ.Type.RESULT){
				return packet.getPacketID();
			}
		}catch (Exception ex) {
			LogHelper.d(TAG, ex.getStackTrace().toString());
		}
		
		return "";
	}
	
	/**
	 * Unlike most requests, this one carries no channel element.
	 */
	public static boolean verify(final String verifyCode,final int verifyType){
		final String getNameSpace="midalia:account:verify";
		IQPacket packet=new IQPacket(getNameSpace){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>"); 
				buf.append("<verifyCode>").append(verifyCode).append("</verifyCode>");
				buf.append("<verifyType>").append(verifyType).append("</verifyType>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	public static boolean resendEmail(){
		final String getNameSpace="midalia:account:resendEmail";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>"); 
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	/**
	 * Logs in with the uid, email and password saved by the last successful login. If any of them
	 * is empty it returns the username-or-password error id without contacting the server. Results
	 * are string resource ids, and 0 means success.
	 */
	public static int autoLogin(){
		int result= R.string.username_or_password_error;
		
		String uid=PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(), 
				"login_info", "user_uid");
		String username = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(), 
				"login_info", "user_login_email");
		String password = PreferenceUtils.getPrefStringByKey(
				XmppApplication.getInstance(), "login_info", "user_password");
		
		if(!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
			result=login(uid, username, password);
		}
		
		return result;
	}
	
	/**
	 * Returns 0 on success or a string resource id for the failure. When already logged in with
	 * the same uid, email and password, it only re-requests the user details and returns 0.
	 * Otherwise it tears down the connection, builds a new one, authenticates and saves the
	 * credentials.
	 */
	public static int login(String uid,String email,String password){
		int result= R.string.username_or_password_error;
		try{
			String localPassword = PreferenceUtils.getPrefStringByKey(
					XmppApplication.getInstance(), "login_info", "user_password");
			String localEmail = Tools.parseJidToEmail(PreferenceUtils.getPrefStringByKey(
					XmppApplication.getInstance(), "login_info", "user_login_email"));
			// Only this check runs under LOCK_OBJECT; closeConnection and the new login below run
			// outside it.
			synchronized(LOCK_OBJECT){
				if(isConnected() && uid.equals(getMyJid())
						&& email.equals(localEmail)
						&& localPassword.equals(password)){
					getUserInfoDetail(uid, 0);
					
					return 0;
				}
			}
			closeConnection();
			
			// This local shadows the static field. getConnection has just built a new connection
			// because closeConnection left the field null.
			XMPPConnection connection = getConnection();
			if(!connection.isConnected()){
				return R.string.sys_cannot_connect_server;
			}
			
			// localJid keeps the email-derived form for storing. email is then reused for the full
			// JID built from the uid, which is the login name, for example uid u1 becomes
			// parseEmailToJid(u1) + "@" + SERVER_HOST.
			String localJid=Tools.parseEmailToJid(email);
			email =formatToJidServer(uid);
			// The listener is added before login: the authenticated callback fetches and purges the offline messages.
			PacketTypeFilter filter=new PacketTypeFilter(Message.class);
			MessageListener messageListener=new MessageListener();
			connection.addPacketListener(messageListener, filter);
			// The resource is a fixed prefix plus the app's version name. Successful
			// authentication fires the listener's authenticated callback, which sends the token
			// request and starts the offline loader.
			connection.login(email, password,"blquan-andoird-"+Tools.getVersionName());
			if(connection.isAuthenticated()){
				PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), 
						"login_info", "user_uid", uid);
				PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), 
						"login_info", "user_login_email", Tools.parseJidToEmail(localJid));
				PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), 
						"login_info", "user_password", password);
			    
				// Credentials are saved as soon as authentication succeeds. Status 1, the service
				// start and the 0 result all also need the synchronous detail request to get a
				// RESULT; if it does not, the error id is returned even though the session is
				// authenticated.
				if(!TextUtils.isEmpty(getUserInfoDetail(uid, 0))){
					PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", 
							"user_login_status", "1");
					ServiceManagerTool.startXmppService();
					
					result=0;
				}
			}
		}catch (Exception ex) {
			// Any exception leaves result at the username-or-password error id.
			LogHelper.e(TAG, "登录异常"+(ex.getMessage()==null?"":ex.getMessage()));
		}
		
		return result;
	}
	
	/**
	 * Starts a background thread unless a loader is already flagged as running. The thread fetches
	 * stored one-to-one messages with the offline message protocol and deletes them on the server
	 * if any came back. It then sends available presence and asks for the group offline messages.
	 * The flag is claimed under the lock and later cleared by the thread itself or by
	 * closeConnection.
	 */
	public static void loadOfflineMessage(){
		synchronized(LOCK_OBJECT){
			if(isLoadOfflineMessageRunning){
				return;
			}
			isLoadOfflineMessageRunning=true;	
		}
		
		try{
			// the connection that is current now: a thread that starts late must not ask the next login's connection before it is authenticated
			final XMPPConnection loadConnection=connection;
			loadOfflineMessageThread=new Thread(){
				@Override
				public void run(){
					try{
						OfflineMessageManager offlineManager=new OfflineMessageManager(loadConnection);
						// The list is used only for its count. The existing comment in login
						// relies on these messages also reaching the MessageListener it adds
						// before authenticating.
						List<Message> messageList=offlineManager.getMessages();
						
						int count=messageList.size();
						LogHelper.d("获取到"+count+"条私聊离线消息");
						// Deleting removes the messages from the server so the next login does not
						// fetch them again; with none returned the delete request is skipped.
						if(count>0){
							offlineManager.deleteMessages();
						}
					}catch (Exception ex) {
						LogHelper.e(TAG, "获取离线消息出错");
					}
					
					try{
						// Presence goes out after the offline query whether or not that query
						// failed, because the connection was configured not to send presence at
						// login.
						Presence presence = new Presence(Presence.Type.available);
						loadConnection.sendPacket(presence);
						LogHelper.d("开始加载群聊离线消息");
						// The group request goes through sendRequestPacket, which uses the static
						// connection rather than loadConnection.
						loadGroupOfflineMessage();

						// The flag stays set for 5 seconds after the requests. Calls in that
						// window, such as the extra one in reconnectionSuccessful or the one after
						// autoLogin in reconnectToServer, return without starting another loader.
						Thread.sleep(5000);
					}catch (Exception ex) {
						
					}
					
					isLoadOfflineMessageRunning=false;
					if(loadOfflineMessageThread!=null){
						synchronized(loadOfflineMessageThread){
							loadOfflineMessageThread.interrupt();
							loadOfflineMessageThread=null;
						}
					}
				}
			};
			loadOfflineMessageThread.start();
		}catch (Exception ex) {
			isLoadOfflineMessageRunning=false;
		}
	}
	
	/**
	 * Marks the status 0 and blanks the stored password before closing, so a later autoLogin finds
	 * an empty password and does nothing. Clearing auto_start_service also disables
	 * reconnectToServer and the restart broadcast in onDestroy.
	 */
	public static boolean logout(){
		boolean result=false;
		
		try{
			Context context=XmppApplication.getInstance();
			PreferenceUtils.setPrefStringByKey(context, "login_info",
					"user_login_status", "0");
			PreferenceUtils.setPrefStringByKey(context, "login_info", "user_password", "");
			closeConnection();
			XmppApplication.auto_start_service=false;
			ServiceManagerTool.stopXmppService();
			
			result=true;
		}catch (Exception ex) {
			LogHelper.e(ex);
		}
		
		return result;
	}
	
	/**
	 * Does nothing unless auto_start_service is set. Otherwise it runs autoLogin on one background
	 * thread, guarded by isReconnectRunning the same way the offline loader is guarded, and on
	 * success it also calls loadOfflineMessage.
	 */
	public static void reconnectToServer(){
		try{
			if(XmppApplication.auto_start_service){
				synchronized(LOCK_OBJECT){
					if(isReconnectRunning){
						return;
					}
					
					isReconnectRunning=true;	
				}
				
				try{
					reconnectThread=new Thread(new Runnable(){
						@Override
						public void run() {
							try{
								int result=autoLogin();
								if(result==0){
									loadOfflineMessage();
								}
							}catch (Exception e) {
							}
							
							// Reset whether autoLogin succeeded, failed or threw, so the next call
							// can try again.
							isReconnectRunning=false;
							if(reconnectThread!=null){
								synchronized(reconnectThread){
									reconnectThread.interrupt();
									reconnectThread=null;
								}
							}
						}
					});
					reconnectThread.start();
				}catch (Exception e) {
					isReconnectRunning=false;
				}
			}
		}catch (Exception ex) {
			LogHelper.e(ex.getStackTrace().toString());
		}
	}
	
	public static boolean referenceList(){
		final String getNameSpace="midalia:reference:list";
		IQPacket packet=new IQPacket(getNameSpace){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	/**
	 * Only uid elements are sent, with no loginEmail or channel, and a null list sends an empty
	 * request.
	 */
	public static boolean referenceDefriend(final List<String> uidList){
		final String getNameSpace="midalia:reference:defriend";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				if(uidList!=null){
					for(String item:uidList)
						buf.append("<uid>").append(Tools.parseEmailToJid(item)).append("</uid>");
				}
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	public static boolean singleList(final int type){
		final String getNameSpace="midalia:single:list";
		IQPacket packet=new IQPacket(getNameSpace){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				buf.append("<type>").append(type).append("</type>");
				
				return buf.toString();
			}
		};
		return sendRequestPacket(packet);
	}
	
	/**
	 * uid is normalised through parseEmailToJid before it is sent.
	 */
	public static boolean singleEncounterPhoto(final String uid){
		final String getNameSpace="midalia:single:encounterPhoto";
		IQPacket packet=new IQPacket(getNameSpace){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<uid>").append(Tools.parseEmailToJid(uid)).append("</uid>");
				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	public static boolean userinfoBindPhone(final String phone,final int verifyType){
		final String getNameSpace="midalia:userinfo:bindPhone";
		IQPacket packet=new IQPacket(getNameSpace){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<phone>").append(phone).append("</phone>");
				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				buf.append("<verifyType>").append(verifyType).append("</verifyType>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	public static boolean userinfoVerifySms(final String phone,final String verifyCode){
		final String getNameSpace="midalia:userinfo:verifySms";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<phone>").append(phone).append("</phone>");
				buf.append("<verifyCode>").append(verifyCode).append("</verifyCode>");
				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	/**
	 * Returns 0 when oldPassword differs from the stored password, without any server call. It
	 * returns 1 after the server accepts the change, and -1 when anything throws, for example a
	 * null oldPassword or a refused change.
	 */
	public static int userinfoModifyPassword(String oldPassword,String newPassword){
		int code=-1;

		try{
			String localPassword =PreferenceUtils.getPrefStringByKey(
					XmppApplication.getInstance(), "login_info", "user_password");
			if(!oldPassword.equals(localPassword)){
				return 0;
			}else{
				AccountManager accountManager=AccountManager.getInstance(connection);
				accountManager.changePassword(newPassword);
				// The stored password is updated only after changePassword returns, so autoLogin
				// keeps using a password the server accepts.
				PreferenceUtils.setPrefStringByKey(XmppApplication.getInstance(), "login_info", 
						"user_password",newPassword);
				
				return 1;
			}
		}catch (Exception ex) {
		}
		
		return code;
	}
	
	/**
	 * Each number becomes its own mobile element as given. A null list sends only loginEmail and
	 * channel.
	 */
	public static boolean uploadContact(final List<String> mobileList){
		final String getNameSpace="midalia:userinfo:uploadContact";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

                buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				if(mobileList!=null){
					for(String item:mobileList){
						buf.append("<mobile>").append(item).append("</mobile>");
					}
				}
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	/**
	 * Called from the authenticated callback; getMyJid supplies the uid from the newly
	 * authenticated user when getConnection emptied the cache.
	 */
	public static boolean updateToken(){
		final String getNameSpace="midalia:userinfo:getToken";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<uid>").append(getMyJid()).append("</uid>");
				buf.append("<loginEmail>").append(Tools.getUserLoginEmail()).append("</loginEmail>");
				buf.append("<channel>").append(Tools.getChannel()).append("</channel>");
				buf.append("<deviceToken>").append("").append("</deviceToken>");
				
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	/**
	 * A greeting is a plain chat message with msgType, chatType and itemType all 0.
	 */
	public static boolean greet(String content,String toUid){
		return sendMessage(0, 0, 0,content,toUid);
	}
	
	/**
	 * Builds a chat message carrying the three type values as extensions and returns true once
	 * Smack accepts it. History is written with flag 1 before the send, so it is recorded even
	 * when sending then throws. When not logged in it sends nothing, starts a background reconnect
	 * and returns false.
	 */
	public static boolean sendMessage(int msgType,int chatType,int itemType,String content,String uid){
		Message message=new Message();
		message.addExtension(new MessageExtension("msgType", "msgType",String.valueOf(msgType)));
		message.addExtension(new MessageExtension("chatType", "chatType",String.valueOf(chatType)));
		message.addExtension(new MessageExtension("itemType", "itemType",String.valueOf(itemType)));
		message.setType(Message.Type.chat);
		message.setFrom(Tools.parseJidToJidServer(getMyJid()));
		message.setTo(Tools.parseJidToJidServer(uid));
		message.setBody(content);
		
		boolean result=false;
		if(isConnected()){
			try{
				ChatManager chatManager=ChatManager.getInstanceFor(connection);
				Chat chat=chatManager.createChat(formatToJidServer(uid), null);
				MessageListener.savePrivateMsgHistory(message, 1,"");
				chat.sendMessage(message);
				result=true;
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			reconnectToServer();
		}
		
		return result;
	}
	
	/**
	 * Sends a group message as an IQ. getXML serialises the Smack message and copies its child
	 * elements and text into the IQ, dropping the message element and its attributes. openElement
	 * writes only tag names, so attributes of the children are dropped too. The IQ carries the
	 * message's packet id.
	 */
	public static boolean sendGroupMessage(final Message message){
		final String getNameSpace="midalia:groupchat:message";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
			@Override
			public String getXML(){
				XmlPullParser parser=Xml.newPullParser();
				XmlStringBuilder buf = new XmlStringBuilder();
				boolean done=false;

				try{
					ByteArrayInputStream inputStream=new ByteArrayInputStream(message.toXML().toString().getBytes("UTF-8"));
					parser.setInput(inputStream, "UTF-8");
					// The first next() lands on the message start tag, which is skipped; the loop
					// then copies events until the matching end tag. Example: <message
					// to='x'><body>hi</body></message> becomes <body>hi</body>.
					parser.next();
					// copy the children of <message> without the message element itself
					while(!done){
						int eventType=parser.next();
						if(eventType==XmlPullParser.START_TAG){
							buf.openElement(parser.getName());
						}
						if(!TextUtils.isEmpty(parser.getText())){
							buf.escape(parser.getText());
						}
						if(eventType==XmlPullParser.END_TAG){
							// Any parse exception ends the loop and returns whatever had been
							// copied so far.
							if(parser.getName().equals("message")){
								done=true;
							}else{
								buf.closeElement(parser.getName());
							}
						}
					}
				}catch (Exception ex) {
					
				}
				
				return buf.toString();
			}
		};
		packet.setPacketID(message.getPacketID());
		
		return sendRequestPacket(packet);
	}
	
	/**
	 * Same conversion, but from raw XML text into a hand-built buffer. It checks isConnected and
	 * sends directly instead of through sendRequestPacket, so a failure returns false without the
	 * empty-result broadcast.
	 */
	public static boolean sendGroupMessage(final String msgId,final String xml){
		boolean result=false;
		try{
			if(isConnected()){
				final String getNameSpace="midalia:groupchat:message";
				IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
					@Override
					public String getXML(){
						XmlPullParser parser=Xml.newPullParser();
						StringBuffer buf = new StringBuffer();
						boolean done=false;

						try{
							ByteArrayInputStream inputStream=new ByteArrayInputStream(xml.getBytes("UTF-8"));
							parser.setInput(inputStream, "UTF-8");
							parser.next();
							while(!done){
								int eventType=parser.next();
								if(eventType==XmlPullParser.START_TAG){
									buf.append("<").append(parser.getName()).append(">");
								}
								if(!TextUtils.isEmpty(parser.getText())){
									buf.append(StringUtils.escapeForXML(parser.getText()));
								}
								if(eventType==XmlPullParser.END_TAG){
									if(parser.getName().equals("message")){
										done=true;
									}else{
										buf.append("</").append(parser.getName()).append(">");
									}
								}
							}
						}catch (Exception ex) {
							
						}
						
						return buf.toString();
					}
				};
				packet.setFrom(connection.getUser());
				packet.setPacketID(msgId);
				connection.sendPacket(packet);
				
				result=true;
			}
		}catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Asks for group messages stored while offline, identified only by the current user id.
	 */
	public static boolean loadGroupOfflineMessage(){
		final String getNameSpace="midalia:groupchat:offline";
		IQPacket packet=new IQPacket(getNameSpace,IQ.Type.SET){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				buf.append("<uid>").append(getMyJid()).append("</uid>");
				
				return buf.toString();
			}
		};
		
		// The packet id is the user id, a dash and the current milliseconds, for example u1-1234,
		// so calls made in different milliseconds get different ids.
		packet.setPacketID(new StringBuilder(getMyJid()).append("-").append(System.currentTimeMillis()).toString());
		
		return sendRequestPacket(packet);
	}
		
	public static boolean sendMessageReceipt(final Message.Type type,final String detailIdList){
		final String getNameSpace="midalia:message:receipt";
		IQPacket packet=new IQPacket(getNameSpace){
			@Override
			public String getXML(){
				StringBuilder buf = new StringBuilder();

				// Any type other than chat is reported as groupchat. detailIdList goes into one
				// detailId element as given.
				buf.append("<type>").append(type==Message.Type.chat?"chat":"groupchat").append("</type>");
				buf.append("<detailId>").append(detailIdList).append("</detailId>");
		
				return buf.toString();
			}
		};
		
		return sendRequestPacket(packet);
	}
	
	public static String formatToJidServer(String email){
		return TextUtils.isEmpty(email)?"":(Tools.parseEmailToJid(email)+"@"+AppConfig.SERVER_HOST);
	}
	
	/**
	 * Stamps the sender with the logged-in user and sends only when isConnected; when not
	 * connected it returns false with no broadcast. When sending throws, it logs and broadcasts an
	 * intent whose action is the packet's namespace with an empty result extra, so listeners for
	 * that namespace get an empty result instead of a reply.
	 */
	public static boolean sendRequestPacket(Packet packet){
		boolean result=false;

		try{
			if(isConnected()){
				packet.setFrom(connection.getUser());
				connection.sendPacket(packet);

				result=true;
			}
		}catch (Exception ex) {
			LogHelper.e(ex.getStackTrace().toString());
			Intent intent=new Intent();
			intent.setAction(packet.getXmlns());
			intent.putExtra("result", "");
			LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(XmppApplication.getInstance());
			localBroadcastManager.sendBroadcast(intent);
		}
		
		return result;
	}

    /**
     * Scans IQ XML for the first error element that has a code attribute and returns its value.
     * Example: <iq><error code='e1'/></iq> gives e1. It returns null when the iq closes without
     * one or the text does not parse.
     */
    protected static String parseErrorCode(String xml) {
        XmlPullParser parser=Xml.newPullParser();
        String errorCode=null;
        int attrCount=0;

        try{
            ByteArrayInputStream inputStream=new ByteArrayInputStream(xml.getBytes("UTF-8"));
            parser.setInput(inputStream, "UTF-8");
            boolean done=false;
            while(!done){
                int eventType=parser.next();
                if(eventType==XmlPullParser.START_TAG && parser.getName().equals("error")){
                    attrCount=parser.getAttributeCount();
                    for(int i=0;i<attrCount;i++){
                        if(parser.getAttributeName(i).equals("code")){
                            errorCode=parser.getAttributeValue(i);
                            done=true;
                        }
                    }
                }
                if(eventType==XmlPullParser.END_TAG && parser.getName().equals("iq")){
                    done=true;
                }
            }
        }catch (Exception ex) {

        }
        return errorCode;
    }

	/**
	 * Runs on the handler thread. It lists the running services and starts XmppStatusCheckService
	 * only when no running service has that class name, so repeated checks do not call
	 * startService on it again.
	 */
	private Runnable mRunnable=new Runnable(){
		@Override
		public void run() {
			ActivityManager manager = (ActivityManager) XmppApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE); 
			boolean isRunning = false; 
			for(ActivityManager.RunningServiceInfo info : services){
				if (info.service.getClassName().equals("com.midalia.blquan.xmpp.XmppStatusCheckService")) {
					isRunning = true; 
					break;
				}
			}
			
			Log.d(TAG, String.valueOf(isRunning));
			if(!isRunning){
				Intent i=new Intent(XmppApplication.getInstance(), XmppStatusCheckService.class);
				XmppApplication.getInstance().startService(i);
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		LogHelper.d(TAG, "onBind");
		// Each bind gets a new binder, all pointing at this same instance.
		return new XmppBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogHelper.d(TAG, "onCreate");
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only while auto_start_service is set, which logout clears.
		if(XmppApplication.auto_start_service){
			checkServiceStatus();
		}
		
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	@Override
	public void onDestroy() {
		LogHelper.d(TAG, "onDestroy");
		// While auto-start is on, destruction broadcasts the service-check action locally, so a
		// receiver for that action can bring the service back.
		if(XmppApplication.auto_start_service){
			LogHelper.d(TAG, "Restart");
			
			Intent intent=new Intent(XmppEvents.Xmpp_Action_Service_Check);
			LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(XmppApplication.getInstance());
			localBroadcastManager.sendBroadcast(intent);
		}
			
		if(mHandlerThread!=null){
			try{
				mHandlerThread.interrupt();
				mHandlerThread=null;
				mRunnable=null;
			}catch (Exception e) {
			}
		}
		super.onDestroy();
	}	
	
	/**
	 * Creates the handler thread with the given priority on first use, or after onDestroy dropped
	 * it, then posts the check. Later calls reuse the same thread.
	 */
	public void checkServiceStatus(){
		if(mHandler==null || mHandlerThread==null){
			mHandlerThread=new HandlerThread("handler", 5);
			mHandlerThread.start();
			mHandler=new Handler(mHandlerThread.getLooper());
		}
		mHandler.post(mRunnable);
	}
}
