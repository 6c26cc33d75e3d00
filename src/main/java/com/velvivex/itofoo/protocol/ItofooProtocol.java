/*
 * Holds the fixed vocabulary of a client–server protocol: a version marker, integer codes for
 * event categories, permission categories and evolution-sheet states, two enums of command names
 * for requests and responses, and an enum of per-child event codes. Everything here is a static
 * constant or an enum constant, so there is no mutable state and no required call order. Commands
 * travel as the strings returned by getCommand(). Event codes travel as ints, and
 * BabyEvent.valueOf(int) turns them back into constants. Each *_desc string gathers one group's
 * values into readable text and is built only from other constants in this class.
 */
package com.velvivex.itofoo.protocol;

public class ItofooProtocol {
    /**
     * A static final String set from a literal is a compile-time constant, and Java copies its
     * value into every class that reads it. A changed value therefore reaches other classes only
     * when they are recompiled. The same holds for every int and *_desc constant below.
     */
    public static final String ItofooProtocolVersion = "10.1";
    /**
     * Carries the same version as the string above and has to be edited together with it. The
     * literal 10.1f is the nearest float to 10.1, so comparing it with the double 10.1 using ==
     * gives false; compare it with another float such as 10.1f instead.
     */
    public static final float ItofooProtocolVersionF = 10.1f;
    /**
     * Joining a constant String to another constant String is itself a constant expression, so
     * this text is fixed at compile time and follows ItofooProtocolVersion without further edits.
     */
    public static final String ItofooProtocolVersion_desc = "协议版本号: " + ItofooProtocolVersion;

    // EventCategory_define
    public static final int EventCategory_Clean = 100001;
    /**
     * Category codes run from 100001 to 100005 in steps of one, then jump to 100512 for Other,
     * leaving the values in between unassigned. A new category needs a code that no other constant
     * here uses, and it must also be added to EventCategory_desc by hand.
     */
    public static final int EventCategory_Dinner = 100002;
    public static final int EventCategory_School_Bus = 100003;
    public static final int EventCategory_Distribute_Picture = 100004;
    public static final int EventCategory_Settings = 100005;
    public static final int EventCategory_Other = 100512;
    /**
     * The list is assembled field by field rather than generated, so it shows exactly the six
     * codes named here. With the current values it reads 100001 through 100005 and then 100512,
     * joined by full-width commas.
     */
    public static final String EventCategory_desc = "事件类属定义：" + EventCategory_Clean + "，" + EventCategory_Dinner + "，" + EventCategory_School_Bus
            + "，" + EventCategory_Distribute_Picture + "，" + EventCategory_Settings + "，" + EventCategory_Other;

    // AuthorityCategory_define
    public final static int PermissionCategory_Event = 1; // 事件
    /**
     * Permission codes are plain ints from 1 to 31 with no gaps, one per capability, and the
     * trailing comments give their meanings. The numbers themselves are what gets exchanged, so
     * renumbering an existing code changes what that number means to any code that stores or sends
     * it.
     */
    public final static int PermissionCategory_Interlocution = 2; // 对话
    public final static int PermissionCategory_Usetime = 3; // 允许查看教工使用时间
    public final static int PermissionCategory_Contact_Guardian = 4; // 允许联系家长
    public final static int PermissionCategory_Community_Group_Chat = 5; // 社区工作交流
    public final static int PermissionCategory_Vehicle_Roll_Call = 6; // 允许查看送车点名
    public final static int PermissionCategory_Camera_Open_Time = 7; // 允许查看摄像头开放时间
    public final static int PermissionCategory_Share_Document = 8; // 文件共享
    public final static int PermissionCategory_Camera_For_Teacher = 9; // 查看教师打卡照片
    public final static int PermissionCategory_Community_Event_Initial = 10; // 创建子事件
    public final static int PermissionCategory_Report_Comment = 11; // 报表备注
    public final static int PermissionCategory_Calendar_For_Teacher = 12; // 使用通知
    public final static int PermissionCategory_Guestmanage_For_Teacher = 13; // 访客管理
    public final static int PermissionCategory_Guardian_Event = 14; // 家长可见事件
    public final static int PermissionCategory_ForbiddenView_Event = 15; // 禁止查看事件
    public final static int PermissionCategory_Guardian_Theme = 16; // 家长主页风格替换
    public final static int PermissionCategory_Interlocution_AutoNote = 17; // 接受第三方提供的autoNote回答问题
    public final static int PermissionCategory_Share_Course = 18; // 只有管理者 允许分享课程
    public final static int PermissionCategory_AUTO_ARRIVAL = 19; // 指纹签到权限
    public final static int PermissionCategory_Baby_Basicinfo = 20; // 分享宝宝基本信息
    public final static int PermissionCategory_Share_RollCall_With_Guardian = 21; // 点名状态是否共享给家长
    public final static int PermissionCategory_Assistant_Teacher_Attendance = 22; // 副班考勤
    public final static int PermissionCategory_Forbidden_Contact_Info = 23; //禁止通讯录
    public final static int PermissionCategory_Forbidden_CommunityPersonalChatGroup = 24; //禁止个人组设置
    public final static int PermissionCategory_Forbidden_Evolution_Guardian_Eidt = 25; //禁止家长查看编辑发展检核表
    public final static int PermissionCategory_Community_Routine = 26; // 允许手动生成事件
    public final static int PermissionCategory_Guardian_Charge_Export = 27; // 导出自己孩子的计费项目
    public final static int PermissionCategory_Feed_Default_Time = 28; // 营养餐设定餐单权限
    public final static int PermissionCategory_Sleep_Check = 29; // 寝洗设定权限
    public final static int PermissionCategory_Charge_Undertaker = 30; // 是否计费事件承办人
    public final static int PermissionCategory_Medicine_Nofeed = 31; // 用药不撤撤
    /**
     * Lists all 31 permission codes in ascending order, written out by hand, so a new
     * PermissionCategory constant shows up here only if it is appended. The separators vary
     * between full-width commas, a comma followed by a space, and a bare comma.
     */
    public final static String PermissionCategory_desc = "权限类属定义：" + PermissionCategory_Event + "，" + PermissionCategory_Interlocution + "，"
            + PermissionCategory_Usetime + "，" + PermissionCategory_Contact_Guardian + "，"
            + PermissionCategory_Community_Group_Chat + "，" + PermissionCategory_Vehicle_Roll_Call + "，"
            + PermissionCategory_Camera_Open_Time + "，" + PermissionCategory_Share_Document
            + ", " + PermissionCategory_Camera_For_Teacher + ", " + PermissionCategory_Community_Event_Initial
            + ", " + PermissionCategory_Report_Comment + ", " + PermissionCategory_Calendar_For_Teacher
            + ", " + PermissionCategory_Guestmanage_For_Teacher + ", " + PermissionCategory_Guardian_Event
            + ", " + PermissionCategory_ForbiddenView_Event
            + ", " + PermissionCategory_Guardian_Theme
            + "," + PermissionCategory_Interlocution_AutoNote
            + "," + PermissionCategory_Share_Course
            + "," + PermissionCategory_AUTO_ARRIVAL
            + "," + PermissionCategory_Baby_Basicinfo
            + "," + PermissionCategory_Share_RollCall_With_Guardian
            + "," + PermissionCategory_Assistant_Teacher_Attendance
            + "," + PermissionCategory_Forbidden_Contact_Info
            + "," + PermissionCategory_Forbidden_CommunityPersonalChatGroup
            + "," + PermissionCategory_Forbidden_Evolution_Guardian_Eidt
            + "," + PermissionCategory_Community_Routine
            + "," + PermissionCategory_Guardian_Charge_Export
            + "," + PermissionCategory_Feed_Default_Time
            + "," + PermissionCategory_Sleep_Check
            + "," + PermissionCategory_Charge_Undertaker
            + "," + PermissionCategory_Medicine_Nofeed;

    /**
     * Evolution-sheet states use the codes 1, 2 and 3, and their declaration order matches the
     * numbers. Nothing in this class limits which state may follow which.
     */
    public final static int EvolutionState_Check_Pending = 1; // 待填写
    public final static int EvolutionState_Confirm_Sending = 2; // 待确认
    public final static int EvolutionState_Signed = 3; // 已签名
    /**
     * Built from the three state codes, so with the current values the list part reads 1, 2 and 3
     * joined by full-width commas.
     */
    public final static String EvolutionState_desc = "发展检核表状态类属定/义：" + EvolutionState_Check_Pending + "，"
            + EvolutionState_Confirm_Sending + "，" + EvolutionState_Signed;

    // UA label
    public enum RequestCommand {
        /**
         * Each RequestCommand carries the wire name of one request. For every constant except
         * _cmdEnd that name is identical to the constant's own name(), so
         * RequestCommand.valueOf(x.getCommand()) returns x again. Declaration order only sets
         * ordinal(), so constants can be regrouped as long as nothing stores ordinals.
         */
        REGISTER("REGISTER"),
        ADDKEEPER("ADDKEEPER"),
        DELKEEPER("DELKEEPER"),
        EDITKEEPER("EDITKEEPER"),
        QUERYKEEPER("QUERYKEEPER"),
        QUERYSUPERADMIN("QUERYSUPERADMIN"),
        QUERYUSERINFO("QUERYUSERINFO"),
        EDITUSER("EDITUSER"),
        LOGIN("LOGIN"),
        RESETPASSWORD("RESETPASSWORD"),
        ACTIVATEUSER("ACTIVATEUSER"),
        QUERYKEEPERPERMISSION("QUERYKEEPERPERMISSION"),
        CHANGEKEEPERPERMISSION("CHANGEKEEPERPERMISSION"),
        QUERYCOMMUNITYPERMISSION("QUERYCOMMUNITYPERMISSION"),
        CHANGECOMMUNITYPERMISSION("CHANGECOMMUNITYPERMISSION"),
        CHECKWORKTIME("CHECKWORKTIME"),
        CHECKCAMERAOPENTIME("CHECKCAMERAOPENTIME"),
        CHANGEMANAGER_STEP1("CHANGEMANAGER_STEP1"),
        CHANGEMANAGER_STEP2("CHANGEMANAGER_STEP2"),
        BANNED("BANNED"),

        APPLYCOMMUNITY("APPLYCOMMUNITY"),
        ADDCOMMUNITY("ADDCOMMUNITY"),
        EDITCOMMUNITY("EDITCOMMUNITY"),
        ADDDEPARTMENT("ADDDEPARTMENT"),
        DELDEPARTMENT("DELDEPARTMENT"),
        EDITDEPARTMENT("EDITDEPARTMENT"),
        TESTACCOUNT("TESTACCOUNT"),
        TESTCOMMUNITYNAME("TESTCOMMUNITYNAME"),
        ADDOPTION("ADDOPTION"),
        DELOPTION("DELOPTION"),
        QUERYOPTION("QUERYOPTION"),
        QUERYDAYCAREINFORMATION("QUERYDAYCAREINFORMATION"),
        QUERYCOMMUNITY("QUERYCOMMUNITY"),
        QUERYDEPARTMENT("QUERYDEPARTMENT"),

        ADDBABY("ADDBABY"),
        /**
         * Several commands come both plain and with a V2 or V3 suffix, for example ADDBABY and
         * ADDBABYV2. Each variant is a separate constant with its own wire name, so a receiver
         * that dispatches on these strings must handle every variant it accepts.
         */
        ADDBABYV2("ADDBABYV2"),
        ADDBABY2COMMUNITY("ADDBABY2COMMUNITY"),
        DELBABY("DELBABY"),
        EDITBABY("EDITBABY"),
        QUERYBABY("QUERYBABY"),
        QUERYBABYV2("QUERYBABYV2"),
        LISTCHILDREN("LISTCHILDREN"),
        ADDGROWTHDATA("ADDGROWTHDATA"),
        DELGROWTHDATA("DELGROWTHDATA"),
        QUERYGROWTHDATA("QUERYGROWTHDATA"),
        QUERYGROWTHDATAV2("QUERYGROWTHDATAV2"),
        EXPORTGROWTHDATA("EXPORTGROWTHDATA"),
        QUERYROSTERHISTORY("QUERYROSTERHISTORY"),

        ADDBABYGENERALEVENT("ADDBABYGENERALEVENT"),
        EDITBABYGENERALEVENT("EDITBABYGENERALEVENT"),
        QUERYBABYGENERALEVENT("QUERYBABYGENERALEVENT"),
        EXPORTBABYEVENTTOEXCEL("EXPORTBABYEVENTTOEXCEL"),
        DIARYSUMMARY("DIARYSUMMARY"),
        EXPORTBABYEVENTTOFILE("EXPORTBABYEVENTTOFILE"),
        VOLUMEADDBABYEVENT("VOLUMEADDBABYEVENT"),
        VOLUMEADDBABYEVENTV2("VOLUMEADDBABYEVENTV2"),
        VOLUMEADDBABYEVENTV3("VOLUMEADDBABYEVENTV3"),
        ADDBABYEVENT("ADDBABYEVENT"),
        EDITBABYEVENT("EDITBABYEVENT"),
        EDITBABYROLLCALLEVENT("EDITBABYROLLCALLEVENT"),
        QUERYBABYEVENT("QUERYBABYEVENT"),
        QUERYLEAVINGBABYEVENT("QUERYLEAVINGBABYEVENT"),
        QUERYBABYEVENTV3("QUERYBABYEVENTV3"),
        QUERYBABYREMINDINGEVENT("QUERYBABYREMINDINGEVENT"),
        QUERYBABYEVENTGROUPBYTYPE("QUERYBABYEVENTGROUPBYTYPE"),
        QUERYBABYEVENTCOMMUNITYROUTINE("QUERYBABYEVENTCOMMUNITYROUTINE"),
        QUERYLATESTBABYEVENT("QUERYLATESTBABYEVENT"),
        QUERYLATESTBABYEVENTV2("QUERYLATESTBABYEVENTV2"),
        QUERYBULKEVENT("QUERYBULKEVENT"),
        QUERYBABYEVENTV2("QUERYBABYEVENTV2"),
        QUERYBABYEVENTWITHKEY("QUERYBABYEVENTWITHKEY"),
        DELETEBABYEVENT("DELETEBABYEVENT"),
        QUERYABSENCE("QUERYABSENCE"),
        QUERYASKFORLEAVE("QUERYASKFORLEAVE"),
        QUERYDIAGRAMDATA("QUERYDIAGRAMDATA"),
        /**
         * The wire name is spelled exactly like the constant, so changing the spelling here also
         * changes the string sent, and the other side must use the same spelling.
         */
        QUERYAUIDINGBABYLIST("QUERYAUIDINGBABYLIST"),
        SHAREEVENT("SHAREEVENT"),
        CANCELSHAREEVENT("CANCELSHAREEVENT"),
        QUERYSHAREEVENT("QUERYSHAREEVENT"),

        ADDGUARDIAN("ADDGUARDIAN"),
        EDITGUARDIANRELEATION("EDITGUARDIANRELEATION"),
        DELETEGUARDIAN("DELETEGUARDIAN"),
        QUERYGUARDIAN("QUERYGUARDIAN"),
        BREAKGUARDIANRELEATION("BREAKGUARDIANRELEATION"),
        GUARDIANADDOPTION("GUARDIANADDOPTION"),
        GUARDIANDELOPTION("GUARDIANDELOPTION"),
        GUARDIANQUERYOPTION("GUARDIANQUERYOPTION"),
        QUERYDIARY("QUERYDIARY"),
        DELETEDIARY("DELETEDIARY"),

        REGISTERDEVICE("REGISTERDEVICE"),
        UNREGISTERDEVICE("UNREGISTERDEVICE"),
        SUBSCRIBENOTIFICATION("SUBSCRIBENOTIFICATION"),
        CANCELSUBSCRIBENOTIFICATION("CANCELSUBSCRIBENOTIFICATION"),
        GETSUBSCRIBEDNOTIFICATION("GETSUBSCRIBEDNOTIFICATION"),
        SUBSCRIBENOTIFICATIONV2("SUBSCRIBENOTIFICATIONV2"),
        CANCELSUBSCRIBENOTIFICATIONV2("CANCELSUBSCRIBENOTIFICATIONV2"),
        GETSUBSCRIBEDNOTIFICATIONV2("GETSUBSCRIBEDNOTIFICATIONV2"),
        STARTINTERLOCUTION("STARTINTERLOCUTION"),
        REPLYINTERLOCUTION("REPLYINTERLOCUTION"),
        DELETEINTERLOCUTION("DELETEINTERLOCUTION"),
        QUERYINTERLOCUTION("QUERYINTERLOCUTION"),
        QUERYINTERLOCUTIONV2("QUERYINTERLOCUTIONV2"),
        SYNCINTERLOCUTION("SYNCINTERLOCUTION"),
        SYNCREPLYINTERLOCUTION("SYNCREPLYINTERLOCUTION"),
        SYNCREPLYINTERLOCUTIONV2("SYNCREPLYINTERLOCUTIONV2"),
        SYNCREPLYINTERLOCUTIONV3("SYNCREPLYINTERLOCUTIONV3"),
        SYNCREPLYINTERLOCUTIONV3WITHVERIFIED("SYNCREPLYINTERLOCUTIONV3WITHVERIFIED"),
        COUNTUNREADINTERLOCUTION("COUNTUNREADINTERLOCUTION"),
        COUNTTOTALINTERLOCUTION("COUNTTOTALINTERLOCUTION"),
        READINTERLOCUTION("READINTERLOCUTION"),
        REPLYVERIFIEDPENDINGINTERLOCUTION("REPLYVERIFIEDPENDINGINTERLOCUTION"),
        VERIFYINTERLOCUTION("VERIFYINTERLOCUTION"),
        SYNCVERIFIEDINTERLOCUTION("SYNCVERIFIEDINTERLOCUTION"),
        LISTSYSNOTIFICATION("LISTSYSNOTIFICATION"),
        QUERYSYSNOTIFICATION("QUERYSYSNOTIFICATION"),
        QUERYCOUNTRYCODE("QUERYCOUNTRYCODE"),
        QUERYVACCINE("QUERYVACCINE"),
        SETBABYVACCINE("SETBABYVACCINE"),
        QUERYBABYVACCINE("QUERYBABYVACCINE"),
        EDITBABYVACCINERECORD("EDITBABYVACCINERECORD"),
        DELBABYVACCINERECORD("DELBABYVACCINERECORD"),
        QUERYBABYVACCINERECORD("QUERYBABYVACCINERECORD"),
        QUERYBABYHEALTHEXAMRECORD("QUERYBABYHEALTHEXAMRECORD"),
        ADDBABYHEALTHEXAMRECORD("ADDBABYHEALTHEXAMRECORD"),
        EDITBABYHEALTHEXAMRECORD("EDITBABYHEALTHEXAMRECORD"),
        DELETEBABYHEALTHEXAMRECORD("DELETEBABYHEALTHEXAMRECORD"),
        QUERYDEVELOPMENT("QUERYDEVELOPMENT"),
        QUERYBABYDEVELOPMENTRECORD("QUERYBABYDEVELOPMENTRECORD"),
        EDITBABYDEVELOPMENTRECORD("EDITBABYDEVELOPMENTRECORD"),
        DELETEBABYDEVELOPMENTRECORD("DELETEBABYDEVELOPMENTRECORD"),
        LISTAPPLICATIONS("LISTAPPLICATIONS"),
        AUTHORIZEDAPPLICATIONS("AUTHORIZEDAPPLICATIONS"),
        ADDEVALUATION("ADDEVALUATION"),
        QUERYEVALUATION("QUERYEVALUATION"),
        QUERYEVALUATIONV2("QUERYEVALUATIONV2"),

        ADDCOMMENT("ADDCOMMENT"),
        QUERYCOMMENT("QUERYCOMMENT"),
        DELETECOMMENT("DELETECOMMENT"),

		/* share document */
        ADDDOCUMENT("ADDDOCUMENT"),
        DELDOCUMENT("DELDOCUMENT"),
        MOVEDOCUMENT("MOVEDOCUMENT"),
        RENAMEDOCUMENT("RENAMEDOCUMENT"),
        QUERYDOCUMENT("QUERYDOCUMENT"),
        QUERYSTRUCTURE("QUERYSTRUCTURE"),
        QUERYPARENTSTRUCTURE("QUERYPARENTSTRUCTURE"),
        QUERYLOG("QUERYLOG"),
        SHAREDOCUMENT("SHAREDOCUMENT"),
        TESTSHAREACCOUNT("TESTSHAREACCOUNT"),
        QUERYSHARESTATUS("QUERYSHARESTATUS"),
        EDITDOCUMENT("EDITDOCUMENT"),

        GETUSERPROFILE("GETUSERPROFILE"),
        PUTUSERPROFILE("PUTUSERPROFILE"),

		/* fetch & update evolution sheet */
        EDITEVOLUTIONSHEET("EDITEVOLUTIONSHEET"),
        QUERYEVOLUTIONSHEET("QUERYEVOLUTIONSHEET"),

        /**
         * _cmdEnd is the one constant whose wire name differs from its constant name: getCommand()
         * returns "_xxEnd". RequestCommand.valueOf("_xxEnd") throws IllegalArgumentException
         * because Enum.valueOf matches constant names only. Keeping _cmdEnd last lets new commands
         * be inserted above it without touching the closing semicolon.
         */
        _cmdEnd("_xxEnd");

        /**
         * Set once by the constructor and read only through getCommand(). It is not declared
         * final, but nothing in this enum assigns it afterwards.
         */
        private String command;

        /**
         * Enum constructors run once per constant when the enum class is initialised, so each
         * constant's string is fixed from then on.
         */
        private RequestCommand(String cmd) {
            this.command = cmd;
        }

        /**
         * Returns the wire name written in the constant's declaration, for example "LOGIN" for
         * LOGIN and "_xxEnd" for _cmdEnd. Use this rather than name() when building a message,
         * because the two differ for _cmdEnd.
         */
        public String getCommand() {
            return this.command;
        }
    }

    // UA response
    public enum ResponseCommand {
        /**
         * ResponseCommand repeats every RequestCommand name with the same string and adds two
         * more, Role and EDITDIARY, which have no request counterpart. Converting by name from a
         * request to a response always finds a match. Converting the other way fails for Role and
         * EDITDIARY, where RequestCommand.valueOf throws.
         */
        REGISTER("REGISTER"),
        ADDKEEPER("ADDKEEPER"),
        DELKEEPER("DELKEEPER"),
        EDITKEEPER("EDITKEEPER"),
        QUERYKEEPER("QUERYKEEPER"),
        QUERYSUPERADMIN("QUERYSUPERADMIN"),
        QUERYUSERINFO("QUERYUSERINFO"),
        EDITUSER("EDITUSER"),
        LOGIN("LOGIN"),
        RESETPASSWORD("RESETPASSWORD"),
        ACTIVATEUSER("ACTIVATEUSER"),
        QUERYKEEPERPERMISSION("QUERYKEEPERPERMISSION"),
        CHANGEKEEPERPERMISSION("CHANGEKEEPERPERMISSION"),
        QUERYCOMMUNITYPERMISSION("QUERYCOMMUNITYPERMISSION"),
        CHANGECOMMUNITYPERMISSION("CHANGECOMMUNITYPERMISSION"),
        CHECKWORKTIME("CHECKWORKTIME"),
        CHECKCAMERAOPENTIME("CHECKCAMERAOPENTIME"),
        CHANGEMANAGER_STEP1("CHANGEMANAGER_STEP1"),
        CHANGEMANAGER_STEP2("CHANGEMANAGER_STEP2"),
        BANNED("BANNED"),
        /**
         * Role is the only mixed-case constant in either command enum, and its wire string "Role"
         * keeps that casing. Enum.valueOf is case-sensitive, so "ROLE" would not match it.
         */
        Role("Role"),
        APPLYCOMMUNITY("APPLYCOMMUNITY"),
        ADDCOMMUNITY("ADDCOMMUNITY"),
        EDITCOMMUNITY("EDITCOMMUNITY"),
        ADDDEPARTMENT("ADDDEPARTMENT"),
        DELDEPARTMENT("DELDEPARTMENT"),
        EDITDEPARTMENT("EDITDEPARTMENT"),
        TESTACCOUNT("TESTACCOUNT"),
        TESTCOMMUNITYNAME("TESTCOMMUNITYNAME"),
        ADDOPTION("ADDOPTION"),
        DELOPTION("DELOPTION"),
        QUERYOPTION("QUERYOPTION"),
        QUERYDAYCAREINFORMATION("QUERYDAYCAREINFORMATION"),
        QUERYCOMMUNITY("QUERYCOMMUNITY"),
        QUERYDEPARTMENT("QUERYDEPARTMENT"),

        ADDBABY("ADDBABY"),
        ADDBABYV2("ADDBABYV2"),
        ADDBABY2COMMUNITY("ADDBABY2COMMUNITY"),
        DELBABY("DELBABY"),
        EDITBABY("EDITBABY"),
        QUERYBABY("QUERYBABY"),
        QUERYBABYV2("QUERYBABYV2"),
        LISTCHILDREN("LISTCHILDREN"),
        ADDGROWTHDATA("ADDGROWTHDATA"),
        DELGROWTHDATA("DELGROWTHDATA"),
        QUERYGROWTHDATA("QUERYGROWTHDATA"),
        QUERYGROWTHDATAV2("QUERYGROWTHDATAV2"),
        EXPORTGROWTHDATA("EXPORTGROWTHDATA"),
        QUERYROSTERHISTORY("QUERYROSTERHISTORY"),

        ADDBABYGENERALEVENT("ADDBABYGENERALEVENT"),
        EDITBABYGENERALEVENT("EDITBABYGENERALEVENT"),
        QUERYBABYGENERALEVENT("QUERYBABYGENERALEVENT"),
        EXPORTBABYEVENTTOEXCEL("EXPORTBABYEVENTTOEXCEL"),
        DIARYSUMMARY("DIARYSUMMARY"),
        EXPORTBABYEVENTTOFILE("EXPORTBABYEVENTTOFILE"),
        VOLUMEADDBABYEVENT("VOLUMEADDBABYEVENT"),
        VOLUMEADDBABYEVENTV2("VOLUMEADDBABYEVENTV2"),
        VOLUMEADDBABYEVENTV3("VOLUMEADDBABYEVENTV3"),
        ADDBABYEVENT("ADDBABYEVENT"),

        EDITBABYEVENT("EDITBABYEVENT"),
        EDITBABYROLLCALLEVENT("EDITBABYROLLCALLEVENT"),
        QUERYBABYEVENT("QUERYBABYEVENT"),
        QUERYLEAVINGBABYEVENT("QUERYLEAVINGBABYEVENT"),
        QUERYBABYEVENTV3("QUERYBABYEVENTV3"),
        QUERYBABYREMINDINGEVENT("QUERYBABYREMINDINGEVENT"),
        QUERYBABYEVENTGROUPBYTYPE("QUERYBABYEVENTGROUPBYTYPE"),
        QUERYBABYEVENTCOMMUNITYROUTINE("QUERYBABYEVENTCOMMUNITYROUTINE"),
        QUERYLATESTBABYEVENT("QUERYLATESTBABYEVENT"),
        QUERYLATESTBABYEVENTV2("QUERYLATESTBABYEVENTV2"),
        QUERYBULKEVENT("QUERYBULKEVENT"),
        QUERYBABYEVENTV2("QUERYBABYEVENTV2"),
        QUERYBABYEVENTWITHKEY("QUERYBABYEVENTWITHKEY"),
        DELETEBABYEVENT("DELETEBABYEVENT"),
        QUERYABSENCE("QUERYABSENCE"),
        QUERYASKFORLEAVE("QUERYASKFORLEAVE"),
        QUERYDIAGRAMDATA("QUERYDIAGRAMDATA"),
        QUERYAUIDINGBABYLIST("QUERYAUIDINGBABYLIST"),
        SHAREEVENT("SHAREEVENT"),
        CANCELSHAREEVENT("CANCELSHAREEVENT"),
        QUERYSHAREEVENT("QUERYSHAREEVENT"),

        ADDGUARDIAN("ADDGUARDIAN"),
        EDITGUARDIANRELEATION("EDITGUARDIANRELEATION"),
        DELETEGUARDIAN("DELETEGUARDIAN"),
        QUERYGUARDIAN("QUERYGUARDIAN"),
        BREAKGUARDIANRELEATION("BREAKGUARDIANRELEATION"),
        GUARDIANADDOPTION("GUARDIANADDOPTION"),
        GUARDIANDELOPTION("GUARDIANDELOPTION"),
        GUARDIANQUERYOPTION("GUARDIANQUERYOPTION"),
        /**
         * EDITDIARY exists only on the response side; RequestCommand has QUERYDIARY and
         * DELETEDIARY but no EDITDIARY.
         */
        EDITDIARY("EDITDIARY"),

        QUERYDIARY("QUERYDIARY"),
        DELETEDIARY("DELETEDIARY"),

        REGISTERDEVICE("REGISTERDEVICE"),
        UNREGISTERDEVICE("UNREGISTERDEVICE"),
        SUBSCRIBENOTIFICATION("SUBSCRIBENOTIFICATION"),
        CANCELSUBSCRIBENOTIFICATION("CANCELSUBSCRIBENOTIFICATION"),
        GETSUBSCRIBEDNOTIFICATION("GETSUBSCRIBEDNOTIFICATION"),
        SUBSCRIBENOTIFICATIONV2("SUBSCRIBENOTIFICATIONV2"),
        CANCELSUBSCRIBENOTIFICATIONV2("CANCELSUBSCRIBENOTIFICATIONV2"),
        GETSUBSCRIBEDNOTIFICATIONV2("GETSUBSCRIBEDNOTIFICATIONV2"),
        STARTINTERLOCUTION("STARTINTERLOCUTION"),
        REPLYINTERLOCUTION("REPLYINTERLOCUTION"),
        DELETEINTERLOCUTION("DELETEINTERLOCUTION"),
        QUERYINTERLOCUTION("QUERYINTERLOCUTION"),
        QUERYINTERLOCUTIONV2("QUERYINTERLOCUTIONV2"),
        SYNCINTERLOCUTION("SYNCINTERLOCUTION"),
        SYNCREPLYINTERLOCUTION("SYNCREPLYINTERLOCUTION"),
        SYNCREPLYINTERLOCUTIONV2("SYNCREPLYINTERLOCUTIONV2"),
        SYNCREPLYINTERLOCUTIONV3("SYNCREPLYINTERLOCUTIONV3"),
        SYNCREPLYINTERLOCUTIONV3WITHVERIFIED("SYNCREPLYINTERLOCUTIONV3WITHVERIFIED"),
        COUNTUNREADINTERLOCUTION("COUNTUNREADINTERLOCUTION"),
        COUNTTOTALINTERLOCUTION("COUNTTOTALINTERLOCUTION"),
        READINTERLOCUTION("READINTERLOCUTION"),
        REPLYVERIFIEDPENDINGINTERLOCUTION("REPLYVERIFIEDPENDINGINTERLOCUTION"),
        VERIFYINTERLOCUTION("VERIFYINTERLOCUTION"),
        SYNCVERIFIEDINTERLOCUTION("SYNCVERIFIEDINTERLOCUTION"),
        LISTSYSNOTIFICATION("LISTSYSNOTIFICATION"),
        QUERYSYSNOTIFICATION("QUERYSYSNOTIFICATION"),
        QUERYCOUNTRYCODE("QUERYCOUNTRYCODE"),
        QUERYVACCINE("QUERYVACCINE"),
        SETBABYVACCINE("SETBABYVACCINE"),
        QUERYBABYVACCINE("QUERYBABYVACCINE"),
        EDITBABYVACCINERECORD("EDITBABYVACCINERECORD"),
        DELBABYVACCINERECORD("DELBABYVACCINERECORD"),
        QUERYBABYVACCINERECORD("QUERYBABYVACCINERECORD"),
        QUERYBABYHEALTHEXAMRECORD("QUERYBABYHEALTHEXAMRECORD"),
        ADDBABYHEALTHEXAMRECORD("ADDBABYHEALTHEXAMRECORD"),
        EDITBABYHEALTHEXAMRECORD("EDITBABYHEALTHEXAMRECORD"),
        DELETEBABYHEALTHEXAMRECORD("DELETEBABYHEALTHEXAMRECORD"),
        QUERYDEVELOPMENT("QUERYDEVELOPMENT"),
        QUERYBABYDEVELOPMENTRECORD("QUERYBABYDEVELOPMENTRECORD"),
        EDITBABYDEVELOPMENTRECORD("EDITBABYDEVELOPMENTRECORD"),
        DELETEBABYDEVELOPMENTRECORD("DELETEBABYDEVELOPMENTRECORD"),
        LISTAPPLICATIONS("LISTAPPLICATIONS"),
        AUTHORIZEDAPPLICATIONS("AUTHORIZEDAPPLICATIONS"),
        ADDEVALUATION("ADDEVALUATION"),
        QUERYEVALUATION("QUERYEVALUATION"),
        QUERYEVALUATIONV2("QUERYEVALUATIONV2"),

        ADDCOMMENT("ADDCOMMENT"),
        QUERYCOMMENT("QUERYCOMMENT"),
        DELETECOMMENT("DELETECOMMENT"),

		/* share document */
        ADDDOCUMENT("ADDDOCUMENT"),
        DELDOCUMENT("DELDOCUMENT"),
        MOVEDOCUMENT("MOVEDOCUMENT"),
        RENAMEDOCUMENT("RENAMEDOCUMENT"),
        QUERYDOCUMENT("QUERYDOCUMENT"),
        QUERYSTRUCTURE("QUERYSTRUCTURE"),
        QUERYPARENTSTRUCTURE("QUERYPARENTSTRUCTURE"),
        QUERYLOG("QUERYLOG"),
        SHAREDOCUMENT("SHAREDOCUMENT"),
        TESTSHAREACCOUNT("TESTSHAREACCOUNT"),
        QUERYSHARESTATUS("QUERYSHARESTATUS"),
        EDITDOCUMENT("EDITDOCUMENT"),

        GETUSERPROFILE("GETUSERPROFILE"),
        PUTUSERPROFILE("PUTUSERPROFILE"),

		/* fetch & update evolution sheet */
        EDITEVOLUTIONSHEET("EDITEVOLUTIONSHEET"),
        QUERYEVOLUTIONSHEET("QUERYEVOLUTIONSHEET"),

        /**
         * As in RequestCommand, getCommand() on this end marker returns "_xxEnd" rather than its
         * constant name, so ResponseCommand.valueOf on that string throws
         * IllegalArgumentException.
         */
        _cmdEnd("_xxEnd");

        /**
         * Holds the response's wire name and is assigned only in the constructor below.
         */
        private String command;

        private ResponseCommand(String cmd) {
            this.command = cmd;
        }

        /**
         * Returns the string from the declaration, for example "Role" for Role and "_xxEnd" for
         * _cmdEnd.
         */
        public String getCommand() {
            return this.command;
        }
    }

    /**
     * Each BabyEvent has an explicit int code that is exchanged instead of the constant. Codes are
     * not ordinals: ARRIVAL has code 0 but ordinal 2, because two negative-coded constants come
     * first, so storing ordinal() instead of getEvent() gives different numbers. The codes run
     * from -2 to 59 with 22 unused, then 256 and 512, plus -3 for _xxEnd.
     */
    public enum BabyEvent {
        /**
         * The codes -2 and -1 are kept apart from all the non-negative event codes, and
         * valueOf(int) maps both of them back explicitly.
         */
        EVENTS_SCHEDULED(-2), // keeper管理: 日程设置
        EVENTS_UPDATED(-1), // keeper管理: 日程在您睡一觉的这段时间里发生了修改...
        ARRIVAL(0),
        LEAVE(1),
        /**
         * The two *_DEPRECATE constants keep codes 2 and 3 while TEMPERATURE uses code 29. Codes 2
         * and 3 therefore still decode through valueOf(int) to these constants rather than to
         * _xxEnd.
         */
        ARRIVALTEMP_DEPRECATE(2), // 入托体温(此事件考虑废弃, 兼容现在版本)
        TEMPERATURE_DEPRECATE(3), // 体温测量(此事件考虑废弃, 兼容现在版本)
        DRINKMILK(4),
        DRINKWATER(5),
        SUBFOOD(6),
        BREAKFAST(7),
        LUNCH(8),
        SUPPER(9),
        DEFECATE(10),
        DIAPER(11),
        ACTIVITY(12),
        EMOTION(13),
        SLEEP(14),
        WAKEUP(15),
        BATH(16),
        BRUSHTEETH(17),
        CUTNAIL(18),
        DRUG(19),
        CLEANNOSE(20),
        ACCIDENT(21),
        /**
         * Code 22 is skipped: CLEAN takes 23 right after ACCIDENT's 21. valueOf(int) has no case
         * for 22, so valueOf(22) returns _xxEnd.
         */
        CLEAN(23),
        NEEDS(24),
        APPETITE(25),
        NEWFOUND(26),
        REMARK(27),
        PHOTO(28),
        TEMPERATURE(29), // 新版体温事件
        ABSENCE(30), // 缺勤
        BREAST(31), // 母乳
        BROADCAST(32), // 对个班级的广播
        EXTRAMEAL(33), // 零食
        VIDEO(34), // 视频
        MEDICINE_AUTHORIZATION(35), // 用药授权-废弃
        PICKUP_KIDS_AUTHORIZATION(36), // 接送授权
        GENERAL_AUTHORIZATION(37), // 通用授权
        HEALTH(38), // 保健
        DEFECATEV2(39), //大便
        PARENTS_DIARY_SIGN(40),
        MEDICINE_AUTHORIZATION_V2(41),
        ASK_FOR_LEAVE(42), // 请假
        QUESTIONNAIRE(43),
        INDIVIDUAL_DEVELOPMENT(44), // 个人发展记录
        PICKUP_KIDS_REMIND(45), // 接送通知
        SNACK(46), // 下午茶
        CHANGEDRESSES(47), // 换衣
        REPORT(48), // 日报
        VEHICLE(49), // 车辆考勤
        POTTYTRAINING(50), // 人便训练
        WASHHAND(51), // 洗手
        CHARGE(52), // 费用项目
        WASHFACE(53), // 洗脸
        REMINDER(54), // 备忘录
        CLEANHIP(55), //换湿
        JOININ(56), //入托表
        ROLLCALL(57), //点名表
        COURSE(58), //中午课程
        LEARNINGZONE(59), //学习区域

        /**
         * USERDEFINE and OTHER jump to 256 and 512, leaving 60 to 255 and 257 to 511 unassigned.
         * Both still have cases in valueOf(int), so 256 decodes to USERDEFINE even though its
         * comment marks it as not used for communication.
         */
        USERDEFINE(256), // 客户端用于显示按钮变换的类型定义, 不是通信用的
        OTHER(512),
        /**
         * _xxEnd has a code of its own, below every assigned one, so an unknown event that is
         * stored by its code and read back stays _xxEnd.
         */
        _xxEnd(-3);

        /**
         * Holds the event's code, set only by the constructor and read through getEvent(). No two
         * constants share a code, which is what lets valueOf(int) map each code to exactly one
         * constant.
         */
        private int event;

        /**
         * Runs once per constant when the enum is initialised, and the int in each declaration
         * becomes that constant's code.
         */
        private BabyEvent(int evt) {
            this.event = evt;
        }

        /**
         * Returns the numeric code to send or store, for example 29 for TEMPERATURE and -3 for
         * _xxEnd.
         */
        public int getEvent() {
            return this.event;
        }

        /**
         * Adds a lookup by numeric code next to the generated valueOf(String), which looks up by
         * constant name. Unlike the String form, it never throws and never returns null; any code
         * without a case falls back to _xxEnd, so valueOf(60) and valueOf(22) both return _xxEnd.
         * Every constant added to the enum needs a matching case here, or its own code will decode
         * as _xxEnd.
         */
        public static BabyEvent valueOf(int event) {
            // The mapping is written out by hand rather than searched from values().
            switch (event) {
                // Each case returns right away, so there is no fall-through even though no case
                // has a break statement.
                case -2:
                    return EVENTS_SCHEDULED;
                case -1:
                    return EVENTS_UPDATED;
                case 0:
                    return ARRIVAL;
                case 1:
                    return LEAVE;
                case 2:
                    return ARRIVALTEMP_DEPRECATE;
                case 3:
                    return TEMPERATURE_DEPRECATE;
                case 4:
                    return DRINKMILK;
                case 5:
                    return DRINKWATER;
                case 6:
                    return SUBFOOD;
                case 7:
                    return BREAKFAST;
                case 8:
                    return LUNCH;
                case 9:
                    return SUPPER;
                case 10:
                    return DEFECATE;
                case 11:
                    return DIAPER;
                case 12:
                    return ACTIVITY;
                case 13:
                    return EMOTION;
                case 14:
                    return SLEEP;
                case 15:
                    return WAKEUP;
                case 16:
                    return BATH;
                case 17:
                    return BRUSHTEETH;
                case 18:
                    return CUTNAIL;
                case 19:
                    return DRUG;
                case 20:
                    return CLEANNOSE;
                case 21:
                    return ACCIDENT;
                case 23:
                    return CLEAN;
                case 24:
                    return NEEDS;
                case 25:
                    return APPETITE;
                case 26:
                    return NEWFOUND;
                case 27:
                    return REMARK;
                case 28:
                    return PHOTO;
                case 29:
                    return TEMPERATURE;
                case 30:
                    return ABSENCE;
                case 31:
                    return BREAST;
                case 32:
                    return BROADCAST;
                case 33:
                    return EXTRAMEAL;
                case 34:
                    return VIDEO;
                case 35:
                    return MEDICINE_AUTHORIZATION;
                case 36:
                    return PICKUP_KIDS_AUTHORIZATION;
                case 37:
                    return GENERAL_AUTHORIZATION;
                case 38:
                    return HEALTH;
                case 39:
                    return DEFECATEV2;
                case 40:
                    return PARENTS_DIARY_SIGN;
                case 41:
                    return MEDICINE_AUTHORIZATION_V2;
                case 42:
                    return ASK_FOR_LEAVE;
                case 43:
                    return QUESTIONNAIRE;
                case 44:
                    return INDIVIDUAL_DEVELOPMENT;
                case 45:
                    return PICKUP_KIDS_REMIND;
                case 46:
                    return SNACK;
                case 47:
                    return CHANGEDRESSES;
                case 48:
                    return REPORT;
                case 49:
                    return VEHICLE;
                case 50:
                    return POTTYTRAINING;
                case 51:
                    return WASHHAND;
                case 52:
                    return CHARGE;
                case 53:
                    return WASHFACE;
                case 54:
                    return REMINDER;
                case 55:
                    return CLEANHIP;
                case 56:
                    return JOININ;
                case 57:
                    return ROLLCALL;
                case 58:
                    return COURSE;
                case 59:
                    return LEARNINGZONE;
                // 256 and 512 are the only cases above 59, so any code from 60 to 255 or from 257
                // to 511 reaches the default branch.
                case 256:
                    return USERDEFINE;
                case 512:
                    return OTHER;
                // Unmatched codes end here, for example -7, 22, 100 or 1000, and so does -3, which
                // is _xxEnd's own code. A caller can compare the result with _xxEnd to detect a
                // code that has no named event.
                default:
                    return _xxEnd;
            }
        }
    }

}
