/*
 * Downloads a launch-screen advertisement image on the IntentService worker thread, so the caller
 * never blocks and the user sees no message. The image URL, the link URL and the base name come
 * from Intent extras. The file is written into the disk cache directory as name + ".jpg".
 * Afterwards the "advertising" preferences record the current image name and link, and the
 * previously recorded file is deleted when the name changes. Failures are only printed, never
 * rethrown.
 */
package com.quaviro.common.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.quaviro.common.util.FileUtil;
import com.quaviro.common.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 简介：子线程下载启动页广告图片，不会弹消息提示
 */
public class ADIntentService extends IntentService {

    public ADIntentService() {
        super("ADIntentService");
    }

    @Override
    protected void onHandleIntent(Intent i) {
        L.e("线程下载启动页广告图片onHandleIntent");
        // A null Intent is ignored, so nothing is downloaded or recorded.
        if (i != null) {
            //下载图片
            downloadAdImageWithUrl(i);
        }
    }
    /**
     * 下载图片
     */
    public void downloadAdImageWithUrl(Intent i) {

        try {
            // When external storage is not mounted the whole step is skipped: no file is written
            // and the preferences are left as they were.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String imageUrl = i.getStringExtra("imageUrl");
                String imageLinkUrl = i.getStringExtra("imageLinkUrl");
                // For example, an extra of "ad01" gives the file "ad01.jpg". This suffixed name is
                // also what gets stored in and compared against the preferences.
                String imageName = i.getStringExtra("imageName") + ".jpg";
                File imgFile = FileUtil.getDiskCacheDir(getApplicationContext(), imageName);
                //建立一个URL对象
                URL url = new URL(imageUrl);
                //打开URL对应的资源输入流
                HttpURLConnection cn = (HttpURLConnection) url.openConnection();
                // Asking for the identity encoding requests uncompressed bytes, so the file holds
                // the image exactly as it was sent.
                cn.setRequestProperty("Accept-Encoding", "identity");
                cn.connect();
                //从cn中获取输入流
                InputStream is = cn.getInputStream();
                FileOutputStream fos = new FileOutputStream(imgFile);
                byte[] buff = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while((len = is.read(buff)) > 0) {
                    fos.write(buff, 0, len);
                    fos.flush();
                }

                fos.flush();
                fos.close();
                is.close();

                //保存图片的名称
                SharedPreferences sp = getSharedPreferences("advertising", Context.MODE_PRIVATE);
                String adImageName = sp.getString("adImageName", "");

                L.e("当前广告图片名称"+imageName+"，沙盒广告图片名称"+adImageName);
                //如果当前图片名称同沙盒图片名称不相同,保存图片，删除老图片
                if(!imageName.equals(adImageName)) {
                    SharedPreferences.Editor spEditor = sp.edit();
                    spEditor.putString("adImageName", imageName);
                    spEditor.putString("adUrl", imageLinkUrl);
                    spEditor.commit();
                    //删除沙盒文件夹里老图片文件
                    if(!adImageName.equals("") && adImageName.length()>3) {
                        File oldImgFile = FileUtil.getDiskCacheDir(getApplicationContext(), adImageName);
                        L.e("如果当前广告图片名称与沙盒广告图片名称不相同,删除"+oldImgFile);
                        FileUtil.deleteFile(oldImgFile);
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




}
