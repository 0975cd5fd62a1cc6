/*
 * Keeps SDK configuration as key-value rows in a SQLite table named AppConfig and refreshes them
 * from a config server. CheckVersion saves the game id, package type and server address, then
 * hands off to ConfigMonitor. ConfigMonitor fetches a version text file after a 500 ms delay and
 * retries on failure or empty content. When the fetched version differs from the stored Version
 * key, setWebConfig downloads the matching JSON and Load writes each of its keys through set. Most
 * getters read those rows back and cache them in static fields shared by every instance.
 */
package com.lanredex;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppConfig {
    /**
     * Static, so every instance uses the same map; each constructor call replaces it with the same
     * two TEXT columns, GMKey and GMValue.
     */
    private static ContentValues Fields;	//表字段定义


    private Context mContext;	//上下文

    private static AppConfig instance;
    private static String TableName = "AppConfig";
    /**
     * Creates the shared instance from SDKApp.mContext on the first call only, so later calls get
     * the same object and keep the context captured then.
     */
    public static AppConfig init(){
        if(instance == null)
            instance = new AppConfig(SDKApp.mContext);
        return instance;
    }


    //初始化
    public AppConfig(Context _mContext) {
        mContext = _mContext;

        Fields = new ContentValues();
        Fields.put("GMKey", "TEXT");
        Fields.put("GMValue", "TEXT");
    }


    //取数据库
    public SqliteBase getDB(){
        // A new SqliteBase is built on every call, taking the database name from
        // comm.getSqliteDBName for this context together with the table name and column map.
        return  new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, Fields);
    }

    private GMInterface.AppConfigCallback _callback;


    //验证版本开始(异步+回调)
    public void CheckVersion(String GameId,
                             String PackageType,
                             String ConfigURI,
                             GMInterface.AppConfigCallback callback){
        // Kept in a field because it fires later from ConfigMonitor, setWebConfig or Load; a
        // second CheckVersion replaces it, also for a run still in progress.
        _callback = callback;	//回调函数归集

        // Persisted before any request, so getGameId, getPackageType and getConfigURI return these
        // values even if the check later fails.
        setGameId(GameId);
        setPackageType(PackageType);
        setConfigURI(ConfigURI);

        // With ConfigURI base, GameId 7 and PackageType main, this becomes
        // base/Android/Version/7/main.txt?_t= plus the current UTC timestamp, so every request URL
        // is different.
        String URL = "[ConfigUrl]/Android/Version/[GameId]/[PackageType].txt?_t=[_t]";
        URL = URL.replace("[ConfigUrl]", ConfigURI);
        URL = URL.replace("[GameId]", GameId);
        URL = URL.replace("[PackageType]", PackageType);
        URL = URL.replace("[_t]", String.valueOf(comm.getUTCTimeStamp()));	//UTC时间时间戳
        ConfigMonitor(URL);
    }

    /**
     * Retries are capped by handler_RunCount: each attempt increments it before the request, so
     * once it exceeds 10 (the twelfth call after a reset) OnError fires instead of another
     * request, and the count starts again for the next CheckVersion. A non-null callback is
     * required here, unlike in the success paths.
     */
    private void ConfigMonitor(final String URL){
        if(handler_RunCount > 10){
            handler_RunCount = 0;
            _callback.OnError();
            return;
        }	//超出次数取消

        //延迟500毫秒做处理

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run(){
                //处理

                handler_RunCount++;
                comm.Http_GET(URL, new GMInterface.HttpCallback() {
                    @Override
                    public void Result(boolean ok, String LatestVersion) {
                        Log.d("AppConfig", "读取配置" + handler_RunCount + "次:" +ok);
                        // A failed request goes back through ConfigMonitor, which either schedules
                        // the next attempt or, past the limit, calls OnError.
                        if(!ok){
                            ConfigMonitor(URL);
                            Log.e("AppConfig","GMLog:  读取配置版本错误：" + URL);
                            return;
                        }
                        // Only space characters are removed, so " 12 " compares as "12"; other
                        // whitespace stays.
                        LatestVersion = LatestVersion.replace(" ","");
                        Log.i("AppConfig", "GMLog:  配置最新版本：" + LatestVersion);
                        // Content that is empty after removing spaces counts as a failed attempt
                        // and uses the same retry budget.
                        if(LatestVersion == null || LatestVersion.equals("") || LatestVersion.length() <= 0){
                            ConfigMonitor(URL);
                            return;
                        }// 内容为空时重试
                        // The counter is reset once a non-empty version arrives or the retries
                        // run out, so the retry budget applies per CheckVersion run.
                        handler_RunCount = 0;	//初始化为0次
                        // With no Version row yet, get returns "", so any non-empty server version
                        // differs and triggers a download.
                        String Version = getVersion();	//AppConfig版本

                        Log.i("AppConfig", "GMLog:  配置当前版本：" + Version);  //第一次加载的是""
                        // Plain string comparison: any difference, higher or lower, loads the
                        // server's config.
                        if(!Version.equals(LatestVersion)){
                            // The fetched version becomes both the new Version row and part of the
                            // config file name.
                            setWebConfig(LatestVersion, GameId, PackageType, ConfigURI);
                            return;
                        }	//网站与本地配置版本不相同时，load配置先
                        // Equal versions mean the stored keys are already current, so nothing is
                        // downloaded.
                        if(_callback != null){
                            _callback.OnSuccess();
                        }   //版本相同，直接回调
                    }

                });
            }
        }, 500);
    }

    /**
     * One counter for the whole instance, so a second CheckVersion started before the first ends
     * shares the same count.
     */
    private int handler_RunCount = 0;

    /**
     * The new version is stored before the config JSON is downloaded; if that download or its
     * parsing fails, the stored version is cleared again and OnError fires, so the next
     * CheckVersion downloads this config once more.
     */
    void setWebConfig(String Version,
                      String GameId,
                      String PackageType,
                      String ConfigURI){
        //保存到默认配置
        set("Version", Version);
        String URL = "[ConfigUrl]/Android/Config/[GameId]/[PackageType]_[Version].json?_t=[_t]";
        URL = URL.replace("[ConfigUrl]", ConfigURI);
        URL = URL.replace("[GameId]", GameId);
        URL = URL.replace("[PackageType]", PackageType);
        URL = URL.replace("[Version]", Version);
        URL = URL.replace("[_t]", String.valueOf(comm.getUTCTimeStamp()));    //UTC时间时间戳
        Log.i("AppConfig", "GMLog: " + URL);
        comm.Http_GET(URL, new GMInterface.HttpCallback() {
            @Override
            public void Result(boolean ok, String json) {
                if(!ok){
                    set("Version", "");
                    if(_callback != null) _callback.OnError();
                    return;
                }
                // Load reports OnSuccess or OnError itself.
                Load(json);
            }
        });
    }

    //加载web配置方法
    void Load(String json){
        // A null or empty body returns without calling OnSuccess or OnError, and the Version saved
        // by setWebConfig stays stored.
        if(json!=null && json.length()>0){
            try{
                JSONObject jo = new JSONObject(json);
                // Each top-level key becomes one row; getString returns numbers and booleans as
                // text, which the int getters later parse with Integer.parseInt.
                Iterator<String> it = jo.keys();
                while (it.hasNext()){
                    // Keys are written one at a time, each through set with its own existence
                    // check and write.
                    String key = it.next();
                    set(key, jo.getString(key));    //set_key:value

                    Log.i("AppConfig", "GMLog:  set key：" + key + "=" + jo.getString(key));
                }
                Log.i("AppConfig", "GMLog: "+ json);
                // Success is reported only after every key is written; a parse error midway leaves
                // earlier keys saved, clears the stored version and reports the error.
                if(_callback != null){
                    _callback.OnSuccess();
                }
            }catch(Exception ex) {
                Log.e("AppConfig","GMLog:   gmconfig" +
                        ".Load json error:" +
                        ex.getMessage());
                set("Version", "");
                if(_callback != null) _callback.OnError();
            }
        }
    }

    /**
     * True only when the DefaultConfig row holds non-blank text; ClearDefaultConfig writes "",
     * which makes this return false.
     */
    public boolean isDefaultConfig(){// 初始版本
        String DefaultConfig = get("DefaultConfig");
        if(DefaultConfig != null && !DefaultConfig.equals("") && DefaultConfig.trim().length() > 0) {
            return true;
        }else{
            return false;
        }
    }

    public void ClearDefaultConfig(){
        set("DefaultConfig", "");
    }


    /**
     * Static caches like this one last for the process and are shared by every instance; the
     * setter fills both the cache and the table row.
     */
    private static String GameId;    //游戏ID
    private void setGameId(String _GameId){
        GameId = _GameId;
        set("GameId", _GameId);
    }
    public String getGameId(){
        // The table is read only while the cache is null or empty; once a value is cached, later
        // changes to the row, such as those made by Load, are not seen here.
        if(GameId == null || GameId.equals("") || GameId.length() == 0)
            GameId = get("GameId");
        return GameId;
    }

    private static String PackageType;    //包类型
    private void setPackageType(String _PackageType){
        PackageType = _PackageType;
        set("PackageType", _PackageType);
    }
    public String getPackageType(){
        if(PackageType == null || PackageType.equals("") || PackageType.length() == 0)
            PackageType = get("PackageType");
        return PackageType;
    }

    private static String WXAppId;    //微信APPID
    public void setWXAppId(String _WXAppId){
        WXAppId = _WXAppId;
        set("WXAppId", _WXAppId);
    }
    public String getWXAppId(){
        if(WXAppId == null || WXAppId.equals("") || WXAppId.length() == 0)
            WXAppId = get("WXAppId");
        return WXAppId;
    }

    private static String ConfigURI;    //配置服务器域名
    private void setConfigURI(String _ConfigURI){
        ConfigURI = _ConfigURI;
        set("ConfigURI", _ConfigURI);
    }
    public String getConfigURI(){
        if(ConfigURI == null || ConfigURI.equals("") || ConfigURI.length() == 0)
            ConfigURI = get("ConfigURI");
        return ConfigURI;
    }

    private static String BuglyAppId = "";    //BuglyAppId
    private void setBuglyAppId(String _BuglyAppId){
        BuglyAppId = _BuglyAppId;
        set("BuglyAppId", _BuglyAppId);
    }
    public String getBuglyAppId(){
        if(BuglyAppId == null || BuglyAppId.equals("") || BuglyAppId.length() == 0)
            BuglyAppId = get("BuglyAppId");
        return BuglyAppId;
    }

    private static int SystemId;
    public int getSystemId(){
        // Zero means not yet loaded, so a stored 0 is read from the table on every call;
        // non-numeric text makes Integer.parseInt throw NumberFormatException.
        if(SystemId == 0){
            String str = get("SystemId");
            if(str != null && !str.equals("") && str.trim().length() > 0)
                SystemId = Integer.parseInt(str);
        }
        Log.i("AppConfig", "GMLog:  SystemId：" + SystemId);
        return SystemId;
    }


    /**
     * Like the other string getters, this reads the table until it gets a non-empty value; a
     * missing row yields "".
     */
    private static String APIDomain = "";    //接口域名
    public String getAPIDomain(){
        if(APIDomain == null || APIDomain.equals("") || APIDomain.length() == 0){
            APIDomain = get("APIDomain");
        }
        return APIDomain;
    }


    private static String AppUserDomain = "";    //用户域名
    public String getAppUserDomain(){
        if(AppUserDomain == null || AppUserDomain.equals("") || AppUserDomain.length() == 0){
            AppUserDomain = get("AppUserDomain");
        }
        return AppUserDomain;
    }

    private static String PayAPIURL = "";    //支付接口网址
    public String getPayAPIURL(){
        if(PayAPIURL == null || PayAPIURL.equals("") || PayAPIURL.length() == 0){
            PayAPIURL = get("PayAPIURL");
        }
        return PayAPIURL;
    }

    private static String PayURL = "";        //支付域名
    public String getPayURL(){
        if(PayURL == null || PayURL.equals("") || PayURL.length() == 0)
            PayURL = get("PayURL");
        return PayURL;
    }


    private static String PayTypeList = "";        //支付列表
    public String getPayTypeList(){
        if(PayTypeList == null || PayTypeList.equals("") || PayTypeList.length() == 0)
            PayTypeList = get("PayTypeList");
        return PayTypeList;
    }

    public String getVersion(){
        // Read from the table on every call, as setWebConfig changes it.
        return get("Version");
    }    //当前版本

    private static long LoginTimeout;    //超时间隔
    public long getLoginTimeout(){
        if(LoginTimeout == 0){
            String str = get("LoginTimeout");
            // Parsed as an int and then widened to long, so a stored value above 2147483647 throws
            // NumberFormatException.
            if(str != null && !str.equals("") && str.trim().length() > 0)
                LoginTimeout = Integer.parseInt(str);
        }
        return LoginTimeout;
    }

    private static String AnalysisURL = ""; //统计接口网址
    public String getAnalysisURL(){
        if(AnalysisURL == null || AnalysisURL.equals("") || AnalysisURL.length() == 0){
            AnalysisURL = get("AnalysisURL");
        }
        return AnalysisURL;
    }

    private static int PaymentMode; //支付模式
    public int getPaymentMode(){
        // Read on every call with no cache check; a missing or blank row gives 2.
        String str = get("PaymentMode");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            PaymentMode = Integer.parseInt(str);
        }else{
            PaymentMode = 2;
        }
        return PaymentMode;
    }

    private static String ForcedUpdateInfo = ""; //强制更新信息
    public String getForcedUpdateInfo(){
        if(ForcedUpdateInfo == null || ForcedUpdateInfo.equals("") || ForcedUpdateInfo.length() == 0){
            ForcedUpdateInfo = get("ForcedUpdateInfo");
        }
        return ForcedUpdateInfo;
    }


    private static int isShowPrivacy; //是否显示隐私协议
    /**
     * Read on every call; when the row is missing or blank, the last parsed value is returned,
     * which is 0 before any value has been parsed.
     */
    public int getisShowPrivacy(){
        String str = get("isShowPrivacy");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            isShowPrivacy = Integer.parseInt(str);
        }
        return isShowPrivacy;
    }

    private static int PaymentModeRuleStatus;    //是否开启支付规则提示
    public int getPaymentModeRuleStatus(){
        String str = get("PaymentModeRuleStatus");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            PaymentModeRuleStatus = Integer.parseInt(str);
        }
        return PaymentModeRuleStatus;
    }

    private static String PaymentModeRuleUrl = ""; //支付规则url
    public String getPaymentModeRuleUrl(){
        if(PaymentModeRuleUrl == null || PaymentModeRuleUrl.equals("") || PaymentModeRuleUrl.length() == 0){
            PaymentModeRuleUrl = get("PaymentModeRuleUrl");
        }
        return PaymentModeRuleUrl;
    }

    private static String PaymentModeRule = ""; //支付规则提示
    public String getPaymentModeRule(){
        if(PaymentModeRule == null || PaymentModeRule.equals("") || PaymentModeRule.length() == 0){
            PaymentModeRule = get("PaymentModeRule");
        }
        return PaymentModeRule;
    }

    private static int isOpenWechat;//是否开启微信
    public int getisOpenWechat(){
        String str = get("isOpenWechat");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            isOpenWechat = Integer.parseInt(str);
        }
        return isOpenWechat;
    }

    private static String undisplayWechatVersion = ""; //隐藏微信的版本号
    public String getundisplayWechatVersion(){
        if(undisplayWechatVersion == null || undisplayWechatVersion.equals("") || undisplayWechatVersion.length() == 0){
            undisplayWechatVersion = get("undisplayWechatVersion");
        }
        return undisplayWechatVersion;
    }

    /**
     * Starts at 1, so with no OpenRegister row this reads as 1; once a row value is parsed it
     * stays in the field, even if the row is later blank.
     */
    private static int OpenRegister=1;//是否开启注册，默认开通
    public int getOpenRegister(){
        String str = get("OpenRegister");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            OpenRegister = Integer.parseInt(str);
        }
        return OpenRegister;
    }

    /**
     * Same default-1 rule as OpenRegister.
     */
    private static int OpenGuest=1;//是否开启游客，默认开通
    public int getOpenGuest(){
        String str = get("OpenGuest");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            OpenGuest = Integer.parseInt(str);
        }
        return OpenGuest;
    }

    private static int OpenFloatMenu;    //是否开启手机端悬浮球功能
    public int getOpenFloatMenu(){
        String str = get("OpenFloatMenu");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            OpenFloatMenu = Integer.parseInt(str);
        }
        return OpenFloatMenu;
    }

    private static int OpenFloatMenu_Web;    //是否开启Web配置
    public int getOpenFloatMenu_Web(){
        String str = get("OpenFloatMenu_Web");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            OpenFloatMenu_Web = Integer.parseInt(str);
        }
        return OpenFloatMenu_Web;
    }

    /**
     * Same default-1 rule as OpenRegister.
     */
    private static int OpenFloatMenu_User=1;    //是否开启手机端用户菜单
    public int getOpenFloatMenu_User(){
        String str = get("OpenFloatMenu_User");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            OpenFloatMenu_User = Integer.parseInt(str);
        }
        return OpenFloatMenu_User;
    }

    private static int OpenFloatMenu_Payment;    //是否开启充值菜单
    public int getOpenFloatMenu_Payment(){
        String str = get("OpenFloatMenu_Payment");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            OpenFloatMenu_Payment = Integer.parseInt(str);
        }
        return OpenFloatMenu_Payment;
    }

    /**
     * Same default-1 rule as OpenRegister.
     */
    private static int OpenFloatMenu_CustomerService=1;    //是否开启客服功能
    public int getOpenFloatMenu_CustomerService(){
        String str = get("OpenFloatMenu_CustomerService");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            OpenFloatMenu_CustomerService = Integer.parseInt(str);
        }
        return OpenFloatMenu_CustomerService;
    }

    private static int OpenFloatMenu_FBGroup;    //是否开启FB群组功能
    public int getOpenFloatMenu_FBGroup(){
        String str = get("OpenFloatMenu_FBGroup");
        if(str != null && !str.equals("") && str.trim().length() > 0){
            OpenFloatMenu_FBGroup = Integer.parseInt(str);
        }
        return OpenFloatMenu_FBGroup;
    }

    private static String OpenFloatMenu_WebURL = "";    //开启手机端WebURL
    public String getOpenFloatMenu_WebURL(){
        if(OpenFloatMenu_WebURL == null || OpenFloatMenu_WebURL.equals("") || OpenFloatMenu_WebURL.length() == 0){
            OpenFloatMenu_WebURL = get("OpenFloatMenu_WebURL");
        }
        return OpenFloatMenu_WebURL;
    }

    private static String OpenFloatMenu_CustomerServiceURL = "";    //开启手机端客服URL
    public String getOpenFloatMenu_CustomerServiceURL(){
        if(OpenFloatMenu_CustomerServiceURL == null || OpenFloatMenu_CustomerServiceURL.equals("") || OpenFloatMenu_CustomerServiceURL.length() == 0){
            OpenFloatMenu_CustomerServiceURL = get("OpenFloatMenu_CustomerServiceURL");
        }
        return OpenFloatMenu_CustomerServiceURL;
    }

    private static String OpenFloatMenu_FBGroupURL = "";    //开启手机端Facebook群网址
    public String getOpenFloatMenu_FBGroupURL(){
        if(OpenFloatMenu_FBGroupURL == null || OpenFloatMenu_FBGroupURL.equals("") || OpenFloatMenu_FBGroupURL.length() == 0){
            OpenFloatMenu_FBGroupURL = get("OpenFloatMenu_FBGroupURL");
        }
        return OpenFloatMenu_FBGroupURL;
    }

    private static String FBPermissions = "";    //FB授权权限
    public String getFBPermissions(){
        if(FBPermissions == null || FBPermissions.equals("") || FBPermissions.length() == 0){
            FBPermissions = get("FBPermissions");
        }
        return FBPermissions;
    }

    private static String GMWebSiteURL = "";    //查询服务器配置网站域名

    public String printConfig(){
        StringBuffer sb = new StringBuffer();
        SqliteBase db = getDB();
        List<Map<String, String>> list = db.getList(db.GetFieldsString(), null, null, null);
        for(int i = 0; i <list.size(); i++){
            // Each row becomes one key=value line ending in \r\n, in the order getList returns the
            // rows.
            sb.append(String.format("%s=%s\r\n", list.get(i).get("GMKey"), list.get(i).get(
                    "GMValue")));
        }
        return sb.toString();
    }

    /**
     * Every stored GMKey with its GMValue.
     */
    public Map<String, String> getConfig(){
        SqliteBase db = getDB();
        Map<String, String> map = new HashMap<String, String>();//新建Map对象
        List<Map<String, String>> list = db.getList(db.GetFieldsString(), null, null, null);
        for(int i = 0; i < list.size(); i++){
            // If a key has several rows, the later one in the list overwrites the earlier one in
            // the map.
            map.put(list.get(i).get("GMKey"), list.get(i).get("GMValue"));
        }
        return map;
    }

    //以键值对形式保存
    public boolean set(String key, String val){
        SqliteBase db = getDB();
        // The existence check keeps one row per key: Update replaces GMValue, otherwise Insert
        // adds the pair; the method returns false when the Update or Insert result is zero or
        // less.
        boolean isExistKey = ExistsKey(key);
        long pk = 0;
        if(isExistKey){
            ContentValues rfields = new ContentValues();
            rfields.put("GMValue", val);
            pk = db.Update("GMKey=?", new String[]{String.valueOf(key)}, rfields);
        }else{
            ContentValues rfields = new ContentValues();
            rfields.put("GMKey", key);
            rfields.put("GMValue", val);
            pk = db.Insert(rfields);
        }
        if(pk <= 0){
            return false;
        }
        return true;
    }

    //根据键取值
    public String get(String key){
        SqliteBase db = getDB();
        // 单引号转义，防止键值破坏SQL条件
        Map<String, String> map = db.getOne("GMValue", String.format("GMKey='%s'", String.valueOf(key).replace("'", "''")), "ID Desc");
        // A missing key gives ""; ordering by ID Desc picks the newest row if a key was stored
        // twice.
        if(map == null || map.size() == 0){
            return "";
        }
        return map.get("GMValue");
    }

    private boolean ExistsKey(String key){
        SqliteBase db = getDB();
        // Uses the same quote doubling as get, so a key such as it's matches the row that set
        // stored.
        if(db.Exists(String.format("GMKey='%s'", String.valueOf(key).replace("'", "''")))){
            return true;
        }
        return false;
    }


}
