/*
 * Holds the string names of application events and maps server request namespaces onto them. Each
 * constant's value is its own field name, so the strings work directly as Intent actions.
 * Xmpp_Action_Service_Check serves the alarms and local broadcasts, and Userinfo_Detail is the
 * profile reply. The static initializer fills eventMap once, so the map is complete before any
 * code can read it, and looking up a namespace with no entry returns null.
 */
package com.midalia.blquan.xmpp;

import java.util.HashMap;
import java.util.Map;

public class XmppEvents {

    /**
     * Used by ServiceManagerTool's alarms and by the application's local receiver filter.
     * XmppBroadcastReceiver answers it by calling startXmppService.
     */
    public static final String Xmpp_Action_Service_Check = "Xmpp_Action_Service_Check";

    public static final String Account_Register = "Account_Register";

    public static final String Account_Login = "Account_Login";

    public static final String Account_Verify = "Account_Verify";

    public static final String Account_ResendEmail = "Account_ResendEmail";

    public static final String Portrait_List = "Portrait_List";

    public static final String Portrait_Upload = "Portrait_Upload";

    public static final String Userinfo_Attendance = "Userinfo_Attendance";

    public static final String Userinfo_Save = "Userinfo_Save";

    /**
     * When this arrives as an action, XmppBroadcastReceiver parses the user's own profile XML, but
     * only while its static handler is set.
     */
    public static final String Userinfo_Detail = "Userinfo_Detail";

    public static final String Userinfo_Detail_Result = "Userinfo_Detail_Result";

    public static final String Userinfo_BindPhone = "Userinfo_BindPhone";

    public static final String Userinfo_VerifySms = "Userinfo_VerifySms";

    public static final String Userinfo_UploadContact = "Userinfo_UploadContact";

    public static final String Userinfo_ModifyPassword = "Userinfo_ModifyPassword";

    public static final String Reference_List = "Reference_List";

    public static final String Reference_Defriend = "Reference_Defriend";

    public static final String Single_List = "Single_List";

    public static final String Single_SendHeart = "Single_SendHeart";

    public static final String Single_SendLike = "Single_SendLike";

    public static final String Single_EncounterPhoto = "Single_EncounterPhoto";

    public static final String Single_UserinfoCollection = "Single_UserinfoCollection";

    public static final String Userinfo_UpdateMyPortrait = "Userinfo_UpdateMyPortrait";

    public static final String Userinfo_UpdateMyUserInfo = "Userinfo_UpdateMyUserInfo";

    public static final String Message_Action_Send = "Message_Action_Send";

    public static final String Message_Action_Receive = "Message_Action_Receive";

    public static final String Message_List = "Message_List";

    public static final String Friend_List = "Friend_List";

    public static final String Friend_Add = "Friend_Add";

    public static final String User_Verify_Success = "User_Verify_Success";

    public static final String Bbs_Comment_Success = "Bbs_Comment_Success";

    public static final String Bbs_Send_New_Post = "Bbs_Send_New_Post";

    public static final String Market_Comment_Success = "Market_Comment_Success";

    public static final String Message_Action_Be_Like = "Message_Action_Be_Like";

    public static final String Message_Action_Send_Group_Msg = "Message_Action_Send_Group_Msg";

    public static final String Message_Action_Receive_Group_Msg = "Message_Action_Receive_Group_Msg";

    public static final String Message_Action_Group_Msg_State_Update = "Message_Action_Group_Msg_State_Update";

    public static final String Message_Action_Private_Msg_State_Update = "Message_Action_Private_Msg_State_Update";

    public static final String Message_Action_Update_Group_User_Info = "Message_Action_Update_Group_User_Info";

    public static final String Friend_Delete = "Friend_Delete";

    public static final String Message_Receive_Receipt = "Message_Receive_Receipt";



    /**
     * The keys are namespaces: two jabber:iq entries for register and login, and midalia-prefixed
     * entries for the rest. Several names have no entry, among them Xmpp_Action_Service_Check,
     * Userinfo_Detail_Result, the Userinfo_Update and Message_Action_ events, the Bbs_ and Market_
     * events, and User_Verify_Success.
     */
    public static final Map<String, String> eventMap = new HashMap<String, String>();

    static {
        // The order of these puts has no effect, because HashMap iteration order is unspecified.
        eventMap.put("jabber:iq:register", Account_Register);
        eventMap.put("jabber:iq:login", Account_Login);
        eventMap.put("midalia:account:verify", Account_Verify);
        eventMap.put("midalia:account:resendEmail", Account_ResendEmail);
        eventMap.put("midalia:portrait:list", Portrait_List);
        eventMap.put("midalia:portrait:upload", Portrait_Upload);
        eventMap.put("midalia:userinfo:attendance", Userinfo_Attendance);
        eventMap.put("midalia:userinfo:save", Userinfo_Save);
        eventMap.put("midalia:userinfo:detail", Userinfo_Detail);
        eventMap.put("midalia:userinfo:bindPhone", Userinfo_BindPhone);
        eventMap.put("midalia:userinfo:verifySms", Userinfo_VerifySms);
        eventMap.put("midalia:userinfo:modifyPassword", Userinfo_ModifyPassword);
        eventMap.put("midalia:userinfo:uploadContact", Userinfo_UploadContact);
        eventMap.put("midalia:reference:list", Reference_List);
        eventMap.put("midalia:reference:defriend", Reference_Defriend);
        eventMap.put("midalia:single:list", Single_List);
        eventMap.put("midalia:single:sendHeart", Single_SendHeart);
        eventMap.put("midalia:single:sendLike", Single_SendLike);
        eventMap.put("midalia:single:encounterPhoto", Single_EncounterPhoto);
        eventMap.put("midalia:single:userinfoCollection", Single_UserinfoCollection);
        eventMap.put("midalia:message:list", Message_List);
        eventMap.put("midalia:friend:list", Friend_List);
        eventMap.put("midalia:friend:add", Friend_Add);
        eventMap.put("midalia:friend:delete",Friend_Delete);
        eventMap.put("midalia:message:receipt", Message_Receive_Receipt);
    }
}
