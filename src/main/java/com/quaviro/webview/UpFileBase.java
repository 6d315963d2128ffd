/*
 * Turns an image picked from the gallery into a compressed local file Uri and hands it to a web
 * page's file-chooser callback. startActivity_ForResult opens the picker with a request code, and
 * selectImage prepares the target path. Later, upfileOnActivityResult resolves the returned Uri to
 * an on-disk path through getRealFilePath, copies it through UpFileUtils.compressFile, and
 * delivers the result. Request code 1 feeds the single-Uri callback and code 2 feeds the array
 * callback. The constructor casts its Context to Activity, so it must be given an Activity.
 */
package com.quaviro.webview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import java.io.File;

public class UpFileBase {
	/**
	 * Used both to query the content resolver and to launch the picker.
	 */
	private Activity mActivity;
	public UpFileBase(Context context){
		mActivity = (Activity) context;
	}
	
	/**
	 * 文件选取，关键，uri处理
	 */
	public void upfileOnActivityResult(int requestCode, int resultCode, Intent intent, String UPLOAD_FILE_PATH,
			ValueCallback<Uri> mUploadMsgBelow5, ValueCallback<Uri[]> mUploadMsg) {
		if (requestCode == 1) { // 单个Uri回调
			Uri result = afterChosePic(intent, UPLOAD_FILE_PATH);
			// A null result is still passed on, so the pending single-Uri chooser always gets an
			// answer.
			if (mUploadMsgBelow5 != null) {
				mUploadMsgBelow5.onReceiveValue(result);
			}
		} else if (requestCode == 2) { // Uri数组回调
			try {
				Uri result = afterChosePic(intent, UPLOAD_FILE_PATH);
				// An empty array, not null, is delivered when nothing was picked or processing
				// returned no file.
				if(result == null){
					mUploadMsg.onReceiveValue(new Uri[]{});
					return;
				}
				if (mUploadMsg != null && result != null) {
					mUploadMsg.onReceiveValue(new Uri[] { result });
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mUploadMsg != null) {
					mUploadMsg.onReceiveValue(new Uri[]{});
				}
			}
		}
	}
	
	private Uri afterChosePic(Intent intent, String UPLOAD_FILE_PATH) {
		// 返回uri
		if(intent == null){
			return null;
		}
		Uri backuri = intent.getData();
		
		// 根据uri获取真实的路径
		String uri2filePath = getRealFilePath(backuri);
		if (uri2filePath == null) {
			return null;
		}
		
		// 获得该图片的扩展名
		String[] nameParts = new File(uri2filePath).getName().split("\\.");
		String extension = null;
		// For "IMG_01.jpg" the last dot-separated part, "jpg", is taken; a name with no dot yields
		// the whole name.
		if (nameParts != null) {
			extension = nameParts[nameParts.length - 1];
		}
		if (extension != null) {
			// Only the text before the target path's first dot is kept. So "/x/temp/compress.png"
			// with "jpg" becomes "/x/temp/compress.jpg", but a dot in a directory name would cut
			// the path at that point.
			String[] pathParts = UPLOAD_FILE_PATH.split("\\.");
			UPLOAD_FILE_PATH = pathParts[0] + "." + extension;
		}
		
		File compressFile = null;
		try {
			// 对图片处理后保存至指定目录并返回
			compressFile = UpFileUtils.compressFile(uri2filePath, UPLOAD_FILE_PATH);
		} catch (Exception e) {
			// Any compression failure is reported the same way as no selection.
			return null;
		}
		
		return Uri.fromFile(compressFile);
	}
	
	/**
	 * 根据uri获取真实的路径
	 * @param backuri
	 * @return
	 */
	public String getRealFilePath(final Uri backuri) {
		if (null == backuri) {
			return null;
		}
		final String scheme = backuri.getScheme();
		String data = null;
		if (scheme == null) {
			data = backuri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = backuri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// For content Uris, the media store DATA column of the first row holds the path; an
			// empty cursor or a missing column leaves null.
			Cursor cursor = mActivity.getContentResolver().query(backuri, new String[] { MediaStore.Images.ImageColumns.DATA }, null,
					null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}
	
	/**
	 * 存放图片路径
	 * @param type
	 * @return
	 */
	public String selectImage(int type) {
		String UPLOAD_FILE_PATH = null;

		//判断手机目录，若不存在就创建之
		UPLOAD_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/appdata/temp";
		File tempDir = new File(UPLOAD_FILE_PATH);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		UPLOAD_FILE_PATH += File.separator + "compress.png";
		//判断图片，若已存在就删除之
		File file = new File(UPLOAD_FILE_PATH);
		// An earlier file at this path is deleted, so the next compression writes a fresh one.
		if (file.exists()) {
			 file.delete();
		}
		return UPLOAD_FILE_PATH;
	}
	
	/**
	 * 启动相册
	 * @param type
	 */
	public void startActivity_ForResult(int type){
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The request code given as type must be 1 or 2 for upfileOnActivityResult to deliver the
		// result.
		mActivity.startActivityForResult(intent, type);
	}
}
