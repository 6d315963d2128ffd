/*
 * Keeps push state in step with the logged-in member and fetches a launch-screen advert through
 * the portal's Common endpoints. getMsgCount is the push entry point. It reads the uid from the
 * "push_user_data" preferences. With no uid it clears the stored alias and tag and unbinds the
 * device. With a uid it fetches the unread count, caches it through setShareMessage, and passes
 * the server's alias and tag to setUserTagAlias, which registers them with JPush and reports the
 * device through updateUserPushApp. getAdvertisingImage starts ADIntentService to download an
 * advert, and getCacheWithAdImage reads the "advertising" preferences back. All requests are
 * asynchronous, so callers get no result and failures are only logged.
 */
package com.quaviro.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import cn.jpush.android.api.JPushInterface;

import com.quaviro.common.service.ADIntentService;
import com.quaviro.common.util.FileUtil;
import com.quaviro.common.util.L;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members; every method needs a Context to reach preferences, JPush or services.
 */
public class UrlRequestData {

    // 网络请求数据资源
    private static String UrlDomain = "https://www.portal.example/index.php?terminal=android&m=App&c=Common&a=";

    // 网络广告图片存储路径
    private static String mSavePath = "portal/advertising";


    /**
     * 获取会员的消息数量，并设置推送的别名和标签
     */
    public static void getMsgCount(final Context mContext){

        // The same preferences file holds user_uid, user_alias and user_tag, and setUserTagAlias
        // writes the last two.
        SharedPreferences preferences_push = mContext.getSharedPreferences("push_user_data",Context.MODE_PRIVATE);
        final String uid = preferences_push.getString("user_uid","");


        // Both an empty value and the literal text "null" count as logged out; the "" default
        // covers a missing key.
        if(uid.isEmpty() || uid == null || uid.equals("") || uid.equals("null")){

            // 当处于未登录情况时，解除所有的消息推送
            setShareMessage(mContext,"0");  //设置推送的消息数量

            String alias = preferences_push.getString("user_alias","");
            String tag = preferences_push.getString("user_tag","");

            // 判断APP本地存储值的是否存在，以此间接地判断会员是否处于登陆状态
            if( (alias != null && !alias.equals("") && !alias.equals("null")) && (tag != null && !tag.equals("") && !tag.equals("null")) ){

                L.e("无会员uid时,即不登录时，移除本地的缓存的设置tag、alias");
                // Cleanup runs only when both an alias and a tag were stored. A second logged-out
                // call finds them removed and makes no JPush or server call.
                SharedPreferences.Editor editor = preferences_push.edit();
                editor.remove("user_id");
                editor.remove("user_alias");
                editor.remove("user_tag");
                editor.commit();

                // Rebuilds the same set that setUserTagAlias registered: the shared "user_all" tag
                // plus the member's tag.
                Set<String> tagSet = new HashSet<String>();
                tagSet.add("user_all");
                tagSet.add(tag);

                // 1 and 2 are the JPush sequence numbers that setUserTagAlias also uses for
                // setting.
                JPushInterface.deleteAlias(mContext,1);
                JPushInterface.deleteTags(mContext,2, tagSet);

                // 去掉别名中的 "userid_" 前缀，得到会员id
                String token = alias.replace("userid_", "");

                // 解除登录推送的APP设备
                updateUserPushApp(mContext,"2",token);
            }
            // While logged out, no count request is ever made.
            return;
        }

        // Each call builds its own client; the handler below runs after getMsgCount has already
        // returned.
        AsyncHttpClient client = new AsyncHttpClient(true,80,443);

        // 请求会员的消息数量
        client.get(UrlDomain + "get_msg_count&uid=" + uid, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                L.e("getMsgCount:" + "执行了onSuccess，执行网址：" + UrlDomain + "get_msg_count&uid=" + uid);

                // Only status code 200 is parsed; any other success code is dropped without a log.
                if (statusCode == 200) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody, "utf-8"));
                        int status = result.getInt("status");
                        L.e("接收到result的status" + status + "数据" + result);
                        // Any status other than 1 leaves both the cached count and the push
                        // settings unchanged.
                        if (status == 1) {
                            // 处理的是会员的消息数量
                            String message = result.getString("data");

                            // 设置APP右上角的，消息通知数量
                            setShareMessage(mContext,message);  //设置推送的消息数量

                            // 处理推送消息的设计
                            String dialog = result.getString("dialog");
                            JSONObject dialogObject = new JSONObject(dialog);

                            // 设置APP推送的消息
                            setUserTagAlias(mContext,dialogObject.getString("alias"),dialogObject.getString("tag"),uid);
                        }
                    } catch (Exception e) {
                        // A response whose "dialog" is missing or malformed lands here after
                        // setShareMessage has already run, so the count updates but the alias step
                        // is skipped.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                L.e("后台getMsgCount数据请求失败" + error);
            }


        });


    }

    /**
     * 设置会话消息推送功能
     */
    public static void setUserTagAlias(Context mContext ,String alias,String tag,String user_id){

        // Values of two characters or fewer count as absent, so an empty alias or tag from the
        // server never replaces the current registration.
        if((alias == null || alias.length()<=2) || (tag == null || tag.length()<=2) ){
            return;
        }

        L.e("setUserTagAlias接收到数据tag:" + alias + ",alias:" + tag);

        // 获取APP本地化存储的别名和标签
        SharedPreferences preferences_push = mContext.getSharedPreferences("push_user_data",Context.MODE_PRIVATE);
        // These hold the pair written below on the last change; a matching pair means the method
        // does nothing.
        String push_alias = preferences_push.getString("user_alias","");
        String push_tag = preferences_push.getString("user_tag","");

        // 判断APP本地的是否已经存在缓存的别名和标签
        if(!alias.equals(push_alias) || !tag.equals(push_tag) ){ //不相等时，重新设置新的

            // 后台返回的别名和标签和APP本地化缓存的别名和标签不同时，重新设置新的别名和标签
            Set<String> tagSet = new HashSet<String>();
            // Tags always pair the shared "user_all" group with the member tag; getMsgCount
            // deletes the same set on logout.
            tagSet.add("user_all");
            tagSet.add(tag);

            // The sequence numbers 1 and 2 match those getMsgCount passes when deleting.
            JPushInterface.setAlias(mContext, 1, alias);
            JPushInterface.setTags(mContext, 2, tagSet);


            // APP本地化存储一些相关的数据资料
            SharedPreferences.Editor editor_pushid = preferences_push.edit();
            // Storing the pair makes later calls with the same values return without touching
            // JPush or the server.
            editor_pushid.putString("user_alias", alias);
            editor_pushid.putString("user_tag", tag);
            editor_pushid.commit(); // 提交数据

            // Operate "1" binds this device to user_id; getMsgCount sends "2" to unbind.
            updateUserPushApp(mContext,"1",user_id);

            L.e("Set tag and alias success" + "极光推送别名设置成功");

        }

    }


    /**
     * 设置会员的消息提醒数量
     */
    @SuppressLint("NewApi")
    public static void setShareMessage(Context mContext , String message){
        // message is the count as text and must not be null, because isEmpty is called on it.
        L.e("获取当前setShareMessage的message值【" + message + "】");

        // An empty value or "0" means no unread messages, so any cached count is removed.
        if(message.isEmpty() || message.equals("0")){

            SharedPreferences preferences_message = mContext.getSharedPreferences("message_number", Context.MODE_PRIVATE);
            String storedMessage = preferences_message.getString("message", "");

            // Nothing is cached, so there is nothing to remove.
            if(storedMessage == null || storedMessage.equals("") || storedMessage.equals("null")){
                return;
            }

            // 当没有显示新消息数量时，则移除该APP本地化缓存的数据
            L.e("当没有新消息时，移除消息数值");

            SharedPreferences.Editor editor = preferences_message.edit();
            editor.remove("message");
            editor.commit(); // 提交数据

        }else{
            // 判断APP本地的消息数量与后台的推送的消息数量是否一致，如不一致，重写本地消息数量值
            SharedPreferences preferences_message = mContext.getSharedPreferences("message_number", Context.MODE_PRIVATE);
            String storedMessage = preferences_message.getString("message", "");

            if(storedMessage == null || storedMessage.equals("") || storedMessage.equals("null")){

                L.e("没有新消息数量，写消息数值" + message);

                SharedPreferences.Editor editor = preferences_message.edit();
                editor.putString("message", message);
                editor.commit(); // 提交数据

            }else{
                L.e("对比message【" + message + "】和storedMessage【" + storedMessage + "】的值");

                // Writes only when the value differs. For example, stored "3" with new "5" is
                // rewritten, while stored "5" with new "5" is left alone.
                if(!storedMessage.equals(message)){

                    L.e("消息数量不同，修改消息数值" + message);

                    SharedPreferences.Editor editor = preferences_message.edit();
                    editor.putString("message", message);
                    editor.commit(); // 提交数据
                }

            }

        }
    }


    /**
     * 更新会员登录推送的APP设备
     */
    public static void updateUserPushApp(Context mContext,final String operate, final String user_id){

        // A null, empty or "null" id skips the request. From getMsgCount the id is the alias minus
        // "userid_", which is empty for an alias of exactly that prefix.
        if(user_id == null || user_id.length()<= 0 || user_id.equals("null")){
            return;
        }
        L.e("异步更新会员是否登录android的APP设备");

        RequestParams params = new RequestParams();
        params.put("uid", user_id);  // 登录的唯一标识
        params.put("terminal", "android");   // android系统
        params.put("operate", operate);     // 1:更新登录的信息，或者2：解除登录的信息

        AsyncHttpClient client = new AsyncHttpClient(true,80,443);
        // 提交会员登录的APP设备信息
        client.post(UrlDomain + "update_user_push_app", params, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The logged URL looks like a query string, but uid, terminal and operate travel
                // in the POST body.
                L.e("updateUserPushApp:" + "执行了onSuccess，执行网址：" + UrlDomain + "update_user_push_app&uid=" + user_id + "&terminal=android&operate=" + operate );

                if (statusCode == 200) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody, "utf-8"));
                        // status is only logged; the reply never changes local state.
                        int status = result.getInt("status");
                        L.e("updateUserPushApp接收到result的status" + status + "数据" + result);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                L.e("后台updateUserPushApp数据请求失败" + error);
            }

        });

    }


    /**
     * 获取广告图片
     */
    public static void getAdvertisingImage(final Context mContext){


        AsyncHttpClient client = new AsyncHttpClient(true,80,443);
        // Picks one advert at random from the list and starts a download only when its cache file
        // is missing.
        client.get(UrlDomain + "ajax_launchscreen", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                L.e("getAdvertisingImage:" + "执行了onSuccess，执行网址：" + UrlDomain + "ajax_launchscreen"  );

                if (statusCode == 200) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody, "utf-8"));
                        int status = result.getInt("status");
                        L.e("接收到result的status" + status + "数据" + result);

                        if(status == 1){

                            JSONArray adData = result.getJSONArray("data");  // 处理图片的链接数据
                            // If "data" is missing or not an array, getJSONArray throws rather
                            // than returning null, and the catch below absorbs it.
                            if(adData == null || adData.length() <= 0){
                                return;
                            }


                            // 随机选取一张图片  0<=x<length
                            double rand = Math.random();

                            // Math.random() is in [0,1), so the cast yields an index from 0 to
                            // length-1. For example, 0.74 with 3 adverts gives 2.
                            int rand_int = (int)( rand * adData.length());

                            JSONObject data = adData.getJSONObject(rand_int);

                            String imageUrl = data.optString("img");
                            String linkUrl = data.optString("url");

                            // For example, "a/b/spring.png" gives imageFileName "spring.png" and
                            // imageName "spring". A name with no dot makes lastIndexOf return -1,
                            // the substring throws, and the catch handles it.
                            String imageFileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1,imageUrl.length());  // 带扩展名的图片名称
                            String imageName = imageFileName.substring(0,imageFileName.lastIndexOf("."));  // 图片名称

                            L.e("接收到result的resultsDict数据imageUrl:"+imageUrl+"，linkUrl:"+linkUrl+"，imageName:"+imageName );

                            String savePath = Environment.getExternalStorageDirectory() + "/" + mSavePath;
                            L.e("准备保存图片到本地时，先找一下路径:"+savePath+",adData.length"+adData.length());

                            // 判断，下载的广告图片是否已经存在本地
                            File cacheFile = FileUtil.getDiskCacheDir(mContext,imageName + ".jpg");
                            L.e("广告图片是否已经存在cacheFile"+cacheFile);

                            if(!cacheFile.exists()) {

                                // 开启intent服务用于下载广告图片
                                Intent intent = new Intent(mContext, ADIntentService.class);
                                // These three extras are the service's inputs; the check above
                                // stops a cached advert from being requested again.
                                intent.putExtra("imageUrl", imageUrl);
                                intent.putExtra("imageLinkUrl", linkUrl);
                                intent.putExtra("imageName", imageName);
                                mContext.startService(intent);

                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                L.e("后台getMsgCount数据请求失败" + error);
            }


        });

    }
    
    
    
    
    /**
     * 获取广告图片的缓存
     */
    public static String[] getCacheWithAdImage(Context mContext){


        // Both entries stay "" unless a cached image is found, so callers can test adInfo[0] for
        // emptiness.
        String[] adInfo = {"",""}; // 图片路径和链接

        SharedPreferences preferences_ad = mContext.getSharedPreferences("advertising",Context.MODE_PRIVATE);
        // This class only reads the "advertising" preferences; nothing shown here writes them.
        String adImageName = preferences_ad.getString("adImageName","");
        String adUrl = preferences_ad.getString("adUrl","");
        L.e("getCacheWithAdImage的adImageName:"+adImageName+"，adUrl："+adUrl);

        // Names of three characters or fewer are rejected. For example, "a.j" fails, while "x.jpg"
        // passes.
        if(adImageName.equals("") || adImageName.length()<= 3){
            return adInfo;
        }

        File cacheFile = FileUtil.getDiskCacheDir(mContext,adImageName);
        L.e("getCacheWithAdImage的cacheFile："+cacheFile);

        // 判断本地的推送广告图片是否已经存在
        if(cacheFile.exists()){

            // If the stored name's file no longer exists, the empty pair is returned even though
            // adUrl is set.
            adInfo[0] = cacheFile.toString();
            adInfo[1] = adUrl;
        }

        return adInfo;

    }

}
