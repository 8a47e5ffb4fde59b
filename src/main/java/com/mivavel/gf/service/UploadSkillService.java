/*
 * Uploads two image files one after the other and broadcasts the keys the server returns for them.
 * onStartCommand reads the "paths" list and uploads its first entry. The success callback of that
 * upload starts the upload of the second entry, and that upload's callback runs doCertify, which
 * broadcasts both keys and stops the service. The keys pass through the faceImage and backImage
 * fields: the upload callbacks set them and doCertify reads them. A rejected response, a network
 * failure or an exception at any step stops the service without broadcasting.
 */
package com.mivavel.gf.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mivavel.gf.constant.ActionConstant;
import com.mivavel.gf.model.UploadStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.net.Image;
import com.mivavel.gf.utils.ResponseConfig;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class UploadSkillService extends Service {

	private static final int TYPE_SKILL_FORE = 1;
	private static final int TYPE_SKILL_BACK = 2;

	private boolean isIdFSuccess = false;
	private boolean isIdBSuccess = false;
	private String faceImage;
	private String backImage;
	/**
	 * Holds the keys sent in the broadcast; it is recreated at each start so that keys from an
	 * earlier start are not sent again.
	 */
	private ArrayList<String> imageList;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("service", "create");
		super.onCreate();
		imageList = new ArrayList<String>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stays 0 when there is no intent or no paths, in which case nothing is uploaded;
		// otherwise the superclass's start mode is returned.
		int result = 0;
		if (intent == null) {
			Log.e("service", "intent = null");
		} else {
			final ArrayList<String> paths = intent
					.getStringArrayListExtra("paths");
			if (paths == null || paths.size() == 0) {
				Log.e("service", "paths = null");
			} else {
				imageList = new ArrayList<String>();
				try {
					Log.e("service", "upload start");
					doUpload(2, paths.get(0), TYPE_SKILL_FORE, new Callback() {
						@Override
						public void callback() {
							try {
								// Runs only after the first upload succeeded; a list with a single
								// path throws here, which is caught and stops the service.
								doUpload(2, paths.get(1), TYPE_SKILL_BACK,
										new Callback() {
											@Override
											public void callback() {
												doCertify();
											}
										});
							} catch (Exception e) {
								e.printStackTrace();
								stopSelf();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					stopSelf();
				}
				result = super.onStartCommand(intent, flags, startId);
			}
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Hashes the file at path, then posts it with purpose and the hex MD5 as form fields; on an
	 * accepted reply it stores the returned key under imageType before running callback. A missing
	 * file throws from the FileInputStream constructor before any request is sent, so the caller's
	 * catch stops the service.
	 */
	private void doUpload(int purpose, String path, final int imageType,
			final Callback callback) throws Exception {
		// -- 文件上传接口的post参数为：
		// purpose,md5Str,image
		Hashtable<Object, Object> ht = new Hashtable<Object, Object>();
		ht.put("purpose", purpose);
		FileInputStream fis = new FileInputStream(path);
		String md5 = new String(Hex.encodeHex(DigestUtils.md5(fis)));
		ht.put("md5Str", md5);
		IOUtils.closeQuietly(fis);
		Set<Map.Entry<Object, Object>> params = ht.entrySet();
		final Image image = new Image(path, "image");

		String url = "https://203.0.113.10:8080/bee/master/100000001/uploadFile";
		HttpUtil.getInstance().upLoad(url, image, params,
				new HttpUtil.CallBack() {
					@Override
					public void success(String result) {
						UploadStatus us = new Gson().fromJson(result,
								UploadStatus.class);
						// A file the server already has (FILE_UPLOADED) still comes with its key.
						if (ResponseConfig.newInstance(
								UploadSkillService.this.getApplicationContext())
								.config(us.getStatusCode()) || !TextUtils.isEmpty(us.getImageKey())) {
							switch (imageType) {
							case TYPE_SKILL_FORE:
								Log.e("service", "id face success");
								isIdFSuccess = true;
								faceImage = us.getImageKey();
								break;
							case TYPE_SKILL_BACK:
								Log.e("service", "id back success");
								isIdBSuccess = true;
								backImage = us.getImageKey();
								break;
							default:
								break;
							}
							callback.callback();
						} else {
							stopSelf();
						}
					}

					@Override
					public void fail(String error) {
						Toast.makeText(UploadSkillService.this, error,
								Toast.LENGTH_SHORT).show();
						stopSelf();
					}
				});
	}

	/** 认证请求 */
	private void doCertify() {
		Log.e("service", "didCertify");
		// send broadcast
		Intent intent = new Intent(ActionConstant.BROADCAST_SKILL_SUCCESS);
		// The face key goes first and the back key second, so receivers read them by position in
		// the "images" list.
		imageList.add(faceImage);
		imageList.add(backImage);
		intent.putStringArrayListExtra("images", imageList);
		sendBroadcast(intent);
		stopSelf();
	}

	private interface Callback {
		void callback();
	}
}
