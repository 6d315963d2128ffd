/*
 * Runs a background poller that fetches pending messages from a server, shows each as a system
 * notification, and reports each one shown back to the server. A worker thread picks an interval
 * from its run count and the current hour, sleeps, then posts a Message to m_handler. The handler
 * does the GET, parses the JSON and calls notification() once per array entry. notification()
 * builds the notification, and for entries with a server id it resets the run count and POSTs the
 * id and type back. The thread, handler and callbacks share executionNumber, sleepTime and
 * get_url_uid; onDestroy stops the thread and schedules the service to start again.
 */
package com.quaviro.notification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.quaviro.R;
import com.quaviro.broadcast.NotificationReceiver;
import com.quaviro.common.util.CookieUtil;
import com.quaviro.common.util.L;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知Service
 */
public class NotificationService extends Service {

    // 创建通知使用
    int notifyId = 100;
    // 多线程参数
    private volatile boolean flag = true;
    // 时间格式化
    private SimpleDateFormat dateFormat;
    // 当前时间
    private Date dateService;
    // 多线程
    private MyThread m_thread;
    // Get封装请求
    private AsyncHttpClient client;
    // Get请求url
    private String get_url = "https://www.service.example/index.php?m=App&c=NotificationService&a=push_message&terminal=android";
    // Get请求url附带uid
    private String get_url_uid = get_url + "&uid=0";
    // Post请求url
    private String post_url = "https://www.service.example/index.php?m=App&c=NotificationService&a=post_message&terminal=android";
    // 执行次数
    int executionNumber = 0;
    // 休眠次数
    int sleepNumber = 12;
    // 休眠时间
    int sleepTime = 1000 * 60 * 10;
    // 休眠时间第一次
    int sleepTime_first = 3000;
    // 休眠时间开始10分钟
    int sleepTime_begin = 1000 * 60 * 10;
    // 休眠时间正常1小时
    int sleepTime_normal = 1000 * 60 * 60;
    // 休眠时间凌晨1点至8点休眠2小时
    int sleepTime_morning = 1000 * 60 * 60 * 2;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate() {
        // The handler field is built with the service on the main thread, so its callbacks run
        // there. One worker thread starts per service instance; onStartCommand starts none.
        L.e("后台Service创建成功Oncreate()");
        //创建Get请求客户端
        client = new AsyncHttpClient(false, 80, 443);
        //初始化日期格式 HH
        dateFormat = new SimpleDateFormat("HH");
        //实例化对象
        m_thread = new MyThread();
        //开启线程
        m_thread.start();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.e("后台Service创建成功onStartCommand");
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        L.e("消毁了后台Service");
        //启动闹钟重启该Service
        flag = false;
        m_thread.interrupt();
        // Clearing flag and interrupting the sleep end the loop at once. The alarm recreates the
        // service 5000 ms from now, even if the device sleeps. Request code 1 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated destroys replace the alarm
        // rather than add to it.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Date now = new Date();
        Intent in = new Intent(getApplicationContext(), NotificationService.class);
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 1, in, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTime() + 1000 * 5, pi);
        super.onDestroy();
    }

    // 多线程
    private class MyThread extends Thread {

        //线程逻辑执行函数
        @Override
        public void run() {
            while (flag) {
                try {
                    //获取uid for get参数
                    String uid = "0";
                    //获取cookie
                    List<Cookie> cookies = CookieUtil.getCookie(getApplicationContext());
                    // With no cookies the threshold drops from 12 to 3, so hourly polling begins
                    // earlier; nothing here sets it back to 12.
                    if (cookies.isEmpty()) {
                        sleepNumber = 3;
                    } else {
                        // Only the last cookie's name survives the loop, e.g. cookies named "a"
                        // then "42" give uid "42".
                        for (Cookie cookie : cookies) {
                            //cookie的key
                            uid = cookie.getName();
                        }
                    }
                    // Only the query suffix is kept here because the handler prepends get_url
                    // itself. It is rewritten before every request.
                    get_url_uid = "&uid=" + uid;
                    L.e("判断登录状态：" + get_url_uid);
                    //休眠时间
                    if (executionNumber > sleepNumber) {
                        // With the default threshold 12, runs 0, 1..12 and 13+ wait 3 s, 10 min
                        // and 1 h respectively.
                        sleepTime = sleepTime_normal;
                        //当前时间
                        dateService = new Date();
                        //格式化日期
                        int nowDate = Integer.parseInt(dateFormat.format(dateService));

                        // "HH" gives 00–23, so hours 1 to 8 inclusive (01:00 through 08:59)
                        // stretch the wait to 2 h.
                        if (nowDate >= 1 && nowDate <= 8) {
                            //夜间1点至8点休眠时间
                            sleepTime = sleepTime_morning;
                            L.e("判断当前是：" + nowDate + "点 ，更改间隔时间");
                        }

                    } else if (executionNumber == 0) {
                        // The first run, and the first after a wrap or reset, polls after only
                        // 3000 ms.
                        sleepTime = sleepTime_first;
                    } else {
                        sleepTime = sleepTime_begin;
                    }
                    //开启休眠
                    Thread.sleep(sleepTime);

                    L.e("后台Service多线程第" + executionNumber + "次执行，睡眠间隔时间" + sleepTime + "毫秒");
                    // The GET is handed to the main-thread handler rather than issued from this
                    // thread; arg1 0 is the only code sent.
                    Message message = m_handler.obtainMessage();
                    message.arg1 = 0;
                    m_handler.sendMessage(message);

                    //执行次数递进
                    executionNumber++;
                    // After run 750 the count restarts, so the 3 s and 10-minute phases repeat.
                    if (executionNumber > 750) {
                        //超过750次了置零一次
                        executionNumber = 0;
                    }
                } catch (InterruptedException e) {
                    // An interrupt from onDestroy lands here without incrementing the count; the
                    // loop then sees flag false and the thread ends.
                    e.printStackTrace();
                }
            }
        }
    }

    // 通知handler
    @SuppressLint("HandlerLeak")
    final Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
            // Any other arg1 is ignored.
            if (msg.arg1 == 0) {
                //拉取消息
                client.get(get_url + get_url_uid, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        L.e("client:执行了onSuccess，执行网址：" + get_url + get_url_uid);

                        // Only status 200 is parsed; other success codes are dropped silently.
                        if (statusCode == 200) {
                            L.e("得到的返回码" + statusCode);
                            try {
                                // Any bad JSON, missing key or non-object entry jumps to the catch
                                // below, so entries after the failing one are not shown in this
                                // round.
                                JSONObject jsonInfo = new JSONObject(new String(responseBody, "utf-8"));

                                int num = jsonInfo.getInt("numbers");

                                L.e("接收到numbers的数据" + num);

                                if (num > 0) {

                                    String data = jsonInfo.getString("data");

                                    // "data" is read as text and reparsed, so it must hold a JSON
                                    // array.
                                    JSONArray jsonArray = new JSONArray(data);

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonMsg = (JSONObject) jsonArray.get(i);
                                        // 推送信息
                                        int id = jsonMsg.getInt("id");
                                        String type = jsonMsg.getString("type");
                                        String title = jsonMsg.getString("title");
                                        String description = jsonMsg.getString("content");
                                        // 通知
                                        notification(id, type, title, description);
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failed poll is only logged; the next attempt waits for the thread's
                        // next interval.
                        L.e("后台Service数据请求失败");
                    }
                });
            }
        }
    };

    // 通知业务接口
    private void notification(int id, String type, String title, String content) {
        // 是否向服务端请求消息已阅读
        boolean isRead = true;
        // An id of 0 means no server id: the local counter is used instead and no read report is
        // sent.
        if (id == 0) {
            id = notifyId;
            isRead = false;
        }
        // A missing title also suppresses the read report, though the message is still shown.
        if (title == null) {
            title = "通知消息";
            isRead = false;
        }
        if (type == null) {
            type = "pms";
        }
        if (content == null) {
            content = "您收到新的消息，请及时查看";
        }

        L.e("第" + notifyId + "条消息：【id" + id + "】、【type" + type + "】、【title" + title + "】、【content" + content + "】");
        // Instantiate a Builder object.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // Add an auto-cancel action
        builder.setAutoCancel(true);
        // Set the notification's two most important attributes.
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(content);
        // The ticker joins title and content with a full-width colon.
        builder.setTicker(title + "：" + content);
        builder.setWhen(System.currentTimeMillis());
        //Level.MIN = -2
        //Level.LOW = -1
        //Level.DEFAULT = 0
        //Level.HIGH = 1
        //Level.MAX = 2
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);

        // 自定义跳转Action，用于传参
        Intent explicitIntent = new Intent(getApplicationContext(), NotificationReceiver.class);
        explicitIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //Action，一般为系统预定动作或者自定义动作字符串
        explicitIntent.setAction(Intent.ACTION_MAIN);
        explicitIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // This replaces the flags set above rather than adding to them, so only NEW_TASK and
        // RESET_TASK_IF_NEEDED remain.
        explicitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // 跳转传参
        Bundle argsBundle = new Bundle();
        // The page URL carries the message id and type. When the id fell back, it is the local
        // counter, e.g. msg_id=100.
        argsBundle.putString("webUrl", "https://m.service.example/members/pms_list.html?msg_id=" + id + "&msg_type=" + type);
        // NotificationReceiver gets these extras inside the "argsBundle" bundle.
        argsBundle.putString("visible_more", "gone");
        // Add the args bundle to the intent
        explicitIntent.putExtra("argsBundle", argsBundle);

        // The request code notifyId gives each notification its own PendingIntent and page.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notifyId, explicitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // Get an instance of the Notification manager
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call posts under a fresh id starting at 100 (100, 101, …), so notifications stack
        // instead of replacing each other.
        manager.notify(notifyId, builder.build());
        // The counter grows by one per call and is never reset within one service instance.
        notifyId++;
        //修改消息为已推送服务端
        if (isRead) {
            //重新初始化休眠时间
            executionNumber = 0;
            // This restarts the 10-minute phase. The thread recomputes sleepTime at the top of
            // every loop, so this value is overwritten before it is used, and a sleep already
            // under way is not shortened.
            sleepTime = sleepTime_begin;
            try {
                RequestParams params = new RequestParams();
                params.put("id", id);
                params.put("type", type);
                // The report uses its own client, separate from the polling client field.
                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                // The server is told which message was shown by its id and type.
                client.post(post_url, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        L.e("已推送的消息异步更新client:执行了onSuccess，执行网址：" + post_url);

                        // The reply is only logged; nothing else depends on it.
                        if (statusCode == 200) {
                            try {
                                JSONObject jsonInfo = new JSONObject(new String(responseBody, "utf-8"));

                                int num = jsonInfo.getInt("numbers");

                                if (num > 0) {

                                    // 信息修改更新请求状态
                                    String data = jsonInfo.getString("data");

                                    // Here "data" must be a single object with id and type, not an
                                    // array.
                                    JSONObject objectData = new JSONObject(data);

                                    L.e("已推送的消息【" + objectData.getString("id") + "-" + objectData.getString("type") + "】已更新为推送状态");

                                }

                            } catch (Exception e) {
                                // Parse failures of the acknowledgement are logged and otherwise
                                // ignored.
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failed report is only logged and never retried, so the server may
                        // return the same message on a later poll.
                        L.e("后台Service数据请求失败");
                    }
                });
            } catch (Exception e) {
                // Errors building or sending the request are swallowed, so the notification stays
                // shown either way.
                e.printStackTrace();
            }
        }
    }
}
