/*
 * Performs HTTP requests off the calling thread and hands each outcome to a per-request callback.
 * get, post, put and delete send a request typed as JSON with an optional Authorization header,
 * and upLoad sends one image file plus text fields as a multipart POST. run dispatches on the
 * stored method code to the matching do method, which ends in dealResult reading the status and
 * body. The status, or the exception that stopped the request, becomes a Message for the handler
 * shared from the single instance. MHandler then calls success or fail on that handler's thread.
 */
package com.mivavel.gf.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Runnable queued on ThreadPoolUtil. create and createUpload queue a new HttpUtil that holds just
 * that request, and its result reaches its own callback through the shared MHandler as
 * Message.what codes.
 */
public class HttpUtil implements Runnable {
    private static final String TAG = "HttpUtil";
    /**
     * Built by getInstance; every request it queues copies its handler, so every result goes to
     * this one MHandler.
     */
    private static HttpUtil instance;
    private int method;
    private String token;
    private CallBack callback;
    private String data;
    private String url;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the single
     * instance, so callbacks run on that thread, not on the pool thread.
     */
    private MHandler handler;
    /**
     * Request kinds stored in method and switched on in run; UPLOAD always goes out as a multipart
     * POST.
     */
    private static final int GET = 0x0000;
    private static final int POST = 0X0001;
    private static final int PUT = 0X0002;
    private static final int DELETE = 0X0003;
    private static final int UPLOAD = 0x0004;
    private Image image;
    private Set<Map.Entry<Object, Object>> params;
    private String multipart_form_data = "multipart/form-data";//数据类型为表单文件
    private String twoHyphens = "--";//分界线的开头
    /**
     * The Content-Type header names it bare; each part in the body opens with twoHyphens plus it,
     * and the body ends with it between two pairs of twoHyphens.
     */
    private String boundary = "WebKitFormBoundaryt8XjUNuE8usABhhk";//分界线
    private String lineEnd = "\r\n";//回车换行

    /**
     * Values of Message.what: sendMessage picks DID_SUCCEED, DID_ERROR or DID_SERVER_ERROR from
     * the status, and run picks DID_TIMEOUT, DID_NO_NETWORK or DID_SERVER_ERROR from an exception.
     */
    public static final int DID_START = 0x0000;
    public static final int DID_ERROR = 0X0001;
    public static final int DID_SUCCEED = 0X0002;
    public static final int DID_TIMEOUT = 0X0003;
    public static final int DID_NO_NETWORK = 0X0004;
    public static final int DID_SERVER_ERROR = 0X0005;

    /**
     * Only stores the request in a new HttpUtil and queues its run. The HTTP call happens later on
     * a pool thread.
     */
    public void create(int method, String url, String data, @Nullable String token, CallBack callback) {
        // The new request takes the handler of the instance this is called on, so its result is
        // posted to that handler's thread.
        HttpUtil request = new HttpUtil(handler);
        request.method = method;
        request.url = url;
        request.token = token;
        request.callback = callback;
        request.data = data;
        ThreadPoolUtil.execute(request);
    }

    /**
     * The request has no token or data. doUpload does not read them.
     */
    public void createUpload(int method, String url, Image image, Set<Map.Entry<Object, Object>> params, CallBack callback) {
        HttpUtil request = new HttpUtil(handler);
        request.method = method;
        request.url = url;
        request.image = image;
        request.params = params;
        request.callback = callback;
        ThreadPoolUtil.execute(request);
    }

    /**
     * The first call builds the instance and with it the handler, so the thread of that first call
     * is where every callback later runs.
     */
    public static HttpUtil getInstance() {
        if (null == instance) {
            instance = new HttpUtil(new MHandler());
        }
        return instance;
    }

    private HttpUtil(MHandler handler) {
        this.handler = handler;
    }

    /**
     * data becomes the JSON body; a null data makes getBytes throw in doPost, which run turns into
     * DID_SERVER_ERROR.
     */
    public void post(String url, String data, @Nullable String token, CallBack callback) {
        create(POST, url, data, token, callback);
    }

    public void get(String url, @Nullable String token, CallBack callback) {
        create(GET, url, null, token, callback);
    }

    public void put(String url, String data, @Nullable String token, CallBack callback) {
        create(PUT, url, data, token, callback);
    }

    public void delete(String url, @Nullable String token, CallBack callback) {
        create(DELETE, url, null, token, callback);
    }

    /**
     * The image goes out as one file part and each params entry as a text field, in that order.
     */
    public void upLoad(String url, Image image, Set<Map.Entry<Object, Object>> params, CallBack callback) {
        createUpload(UPLOAD, url, image, params, callback);
    }

    /**
     * 图片
     */
    private void addImageContent(Image image, DataOutputStream request) {
        // Part header: boundary line, Content-Disposition with the form and file names,
        // Content-Type, then the blank line that ends the headers.
        StringBuilder split = new StringBuilder();
        split.append(twoHyphens + boundary + lineEnd);
        split.append("Content-Disposition: form-data; name=\"" + image.getFormName() + "\"; filename=\"" + image.getFileName() + "\"" + lineEnd);
        split.append("Content-Type: " + image.getContentType() + lineEnd);
        split.append(lineEnd);
        Log.e("img", "img = " + split.toString());
        FileInputStream fStream = null;
        try {
            request.writeBytes(split.toString());

            fStream = new FileInputStream(new File(image.getFilePath()));
            // available gives the bytes left in the file, and later sizes only shrink, so a buffer
            // sized to the smaller of that and 1 MiB never needs to grow.
            int bytesAvailable = fStream.available();
            int maxBufferSize = 1024 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            //写图片数据
            int length = fStream.read(buffer, 0, bufferSize);
            // For a 2,500,000 byte file the reads are 1,048,576, 1,048,576 and 402,848 bytes; then
            // available is 0, the read asks for 0 bytes, returns 0 and the loop stops.
            while (length > 0) {
                request.write(buffer, 0, length);
                bytesAvailable = fStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                length = fStream.read(buffer, 0, bufferSize);
            }
            //一个换行符，不可少
            request.writeBytes(lineEnd);

        } catch (IOException e) {
            // Wrapped so the checked exception leaves this method; run catches it as a plain
            // Exception rather than an IOException, so even a timeout here ends as
            // DID_SERVER_ERROR.
            throw new RuntimeException(e);
        } finally {
            // Closes the file even when a write failed, and does nothing if the file never opened.
            IOUtils.closeQuietly(fStream);
        }
    }

    /**
     * 添加参数
     */
    private void addFormField(Set<Map.Entry<Object, Object>> params, DataOutputStream request) {
        //添加文本属性
        StringBuilder textEntity = new StringBuilder();
        // Each entry becomes its own part; key and value are turned to text by concatenation, and
        // an empty set writes nothing.
        for (Map.Entry<Object, Object> entry : params) {
            textEntity.append(twoHyphens + boundary + lineEnd);
            textEntity.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
            textEntity.append(lineEnd);
            textEntity.append(entry.getValue() + lineEnd);
        }
        try {
            request.writeBytes(textEntity.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the pool thread from run; any exception, including the RuntimeException from the
     * part writers, goes up to run's catch blocks.
     */
    private void doUpload(String actionUrl, Image image, Set<Map.Entry<Object, Object>> params) throws Exception {
        InputStream is = null;
        DataOutputStream request = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(actionUrl);
            conn = (HttpURLConnection) url.openConnection();
            // A 120 s connect timeout, longer than the 10 s the other methods use.
            conn.setConnectTimeout(1000 * 120);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Content-Type",
                    multipart_form_data + ";boundary=" + boundary);
            // Headers must be set before connect; after it, getOutputStream opens the body stream.
            conn.connect();

            request = new DataOutputStream(conn.getOutputStream());

            // The file part is written before the text fields, so the server sees them in that
            // order.
            addImageContent(image, request);

            addFormField(params, request);

            //添加结尾数据
            request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            // Flushed before dealResult, since reading the status completes the request and needs
            // the whole body sent first.
            request.flush();

            dealResult(conn);

        } finally {
            // Close errors are only logged so that disconnect below still runs.
            try {
                if (request != null) {
                    request.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * data is encoded with the platform default charset by getBytes and sent as the whole request
     * body.
     */
    private void doPost(String mUrl, String data, @Nullable String token) throws Exception {
        Log.e(TAG, mUrl);
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            byte[] mData = data.getBytes();
            URL url = new URL(mUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            //设置连接超时时间
            conn.setConnectTimeout(1000 * 10);
            //设置读取超时时间
            conn.setReadTimeout(1000 * 10);
            //打开输入流
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //Post请求不能使用缓存
            conn.setUseCaches(false);
            // Content-Type is fixed to JSON; the body is not checked to be JSON.
            conn.setRequestProperty("Content-Type", "application/json");

            //设置token
            if (!TextUtils.isEmpty(token)) {
                // The token is used verbatim as the header value; a null or empty token sends no
                // Authorization header at all.
                conn.setRequestProperty("Authorization", token);
            }

            conn.connect();
            out = conn.getOutputStream();
            out.write(mData);
            out.flush();

            // Blocks this pool thread until the status and body have been read.
            dealResult(conn);

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Like doPost but without a body; the timeouts and token rule are the same.
     */
    private void doGet(String mUrl, @Nullable String token) throws Exception {
        Log.e(TAG, mUrl);
        HttpURLConnection conn = null;

        try {
            URL url = new URL(mUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            //设置连接超时时间
            conn.setConnectTimeout(1000 * 10);
            //设置读取超时时间
            conn.setReadTimeout(1000 * 10);
            //打开输入流
            conn.setDoInput(true);
            //Get请求不能使用输出流
            conn.setDoOutput(false);
            //Get请求不能使用缓存
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");

            //设置token
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("Authorization", token);
            }

            conn.connect();
            dealResult(conn);

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same steps as doPost with the PUT verb; data must be non-null for getBytes.
     */
    private void doPut(String mUrl, String data, @Nullable String token) throws Exception {
        Log.e(TAG, mUrl);
        OutputStream out = null;
        HttpURLConnection conn = null;

        try {
            byte[] mData = data.getBytes();
            URL url = new URL(mUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            //设置连接超时时间
            conn.setConnectTimeout(1000 * 10);
            //设置读取超时时间
            conn.setReadTimeout(1000 * 10);
            //打开输入流
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");

            //设置token
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("Authorization", token);
            }

            conn.connect();

            out = conn.getOutputStream();
            out.write(mData);
            out.flush();

            dealResult(conn);

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Same steps as doGet with the DELETE verb.
     */
    private void doDelete(String mUrl, @Nullable String token) throws Exception {
        Log.e(TAG, mUrl);
        HttpURLConnection conn = null;

        try {
            URL url = new URL(mUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("DELETE");
            //设置连接超时时间
            conn.setConnectTimeout(1000 * 10);
            //设置读取超时时间
            conn.setReadTimeout(1000 * 10);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");

            //设置token
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("Authorization", token);
            }

            conn.connect();
            dealResult(conn);

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * getResponseCode sends the request and reads the status. For statuses of 400 and up the body
     * is read from the error stream, since getInputStream would throw, and sendMessage maps the
     * status.
     */
    private void dealResult(HttpURLConnection conn) throws Exception {
        Log.e(TAG, conn.getRequestMethod());
        Log.e(TAG, conn.getResponseCode() + "");
        Log.e(TAG, conn.getResponseMessage());
        // HttpURLConnection keeps the status after the first getResponseCode call, so the repeated
        // calls here send the request only once.
        dealResult(conn.getResponseCode(), conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream());
    }

    private void dealResult(int code, InputStream is) throws Exception {
        sendMessage(code, inputStream2String(is));
    }

    /**
     * Returns an empty string for a null stream, as getErrorStream gives when the server sent no
     * error body; the stream is closed even if a read fails.
     */
    private String inputStream2String(InputStream is) throws IOException {
        String str = "";
        byte[] bytes = new byte[1024];
        if (is != null) {
            try {
                int len;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // read returns -1 only at end of stream, so every chunk of up to 1024 bytes is
                // appended in order.
                while ((len = is.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                }
                // Decoded once as a whole, so a character split between two reads stays whole.
                str = out.toString();
            } finally {
                is.close();
            }
        }
        return str;
    }

    /**
     * Both methods run on the handler's thread; fail gets either a fixed text from sendMessage or
     * one set in MHandler.
     */
    public interface CallBack {
        void success(String response);

        void fail(String error);
    }

    private static class MHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the callback of the request that the message answers.
            CallBack callback = (CallBack) msg.obj;
            Bundle data = msg.getData();
            // DID_SUCCEED and DID_ERROR carry their text under "callbackkey"; the other codes
            // carry no Bundle, so fixed texts are used. A null callback makes every case do
            // nothing.
            switch (msg.what) {
                case DID_SUCCEED:
                    if (callback != null) {
                        String str = data.getString("callbackkey");
                        callback.success(str);
                    }
                    break;
                case DID_ERROR:
                    if (callback != null) {
                        String str = data.getString("callbackkey");
                        callback.fail(str);
                    }
                    break;
                case DID_TIMEOUT:
                    if (callback != null) {
                        callback.fail("连接失败，请重试");
                    }
                    break;
                case DID_NO_NETWORK:
                    if (callback != null) {
                        callback.fail("连接失败，请检查网络");
                    }
                    break;
                case DID_SERVER_ERROR:
                    if (callback != null) {
                        callback.fail("服务器响应失败");
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 200 goes to success with the response body. 404, 408, 500 and 504 go to fail with fixed text
     * under "callbackkey", any other status to fail as a server error. This request's callback is
     * attached as msg.obj.
     */
    private void sendMessage(int code, String respond) {
        // For example 201 or 302 falls to default and sends DID_SERVER_ERROR with no Bundle, so
        // MHandler reports its fixed server failure text and the body is dropped; a 404 body is
        // likewise replaced by fixed text.
        Message msg = null;
        switch (code) {
            case 404:
                msg = Message.obtain(handler, DID_ERROR, callback);
                Bundle data = new Bundle();
                data.putString("callbackkey", "找不到您访问的资源");
                msg.setData(data);
                break;
            case 408:
                msg = Message.obtain(handler, DID_ERROR, callback);
                data = new Bundle();
                data.putString("callbackkey", "请求超时,请检查网络后重试");
                msg.setData(data);
                break;
            case 500:
                msg = Message.obtain(handler, DID_ERROR, callback);
                data = new Bundle();
                data.putString("callbackkey", "服务器开小差去了，请稍后重试");
                msg.setData(data);
                break;
            case 504:
                msg = Message.obtain(handler, DID_ERROR, callback);
                data = new Bundle();
                data.putString("callbackkey", "网络连接超时，请稍后重试");
                msg.setData(data);
                break;
            case 200:
                msg = Message.obtain(handler, DID_SUCCEED, callback);
                data = new Bundle();
                data.putString("callbackkey", respond);
                msg.setData(data);
                break;
            default:
                msg = Message.obtain(handler, DID_SERVER_ERROR, callback);
                break;
        }
        // Only posts the message; the callback runs later on the handler's thread, not before this
        // returns.
        handler.sendMessage(msg);
    }

    @Override
    public void run() {
        try {
            // A method value outside the five cases matches nothing, so no message is sent and the
            // callback is never called.
            switch (method) {
                case GET:
                    doGet(url, token);
                    break;
                case POST:
                    doPost(url, data, token);
                    break;
                case PUT:
                    doPut(url, data, token);
                    break;
                case DELETE:
                    doDelete(url, token);
                    break;
                case UPLOAD:
                    doUpload(url, image, params);
                    break;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            Message msg = Message.obtain(handler, DID_TIMEOUT, callback);
            handler.sendMessage(msg);
        } catch (ConnectException e) {
            e.printStackTrace();
            Message msg = Message.obtain(handler, DID_NO_NETWORK, callback);
            handler.sendMessage(msg);
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = Message.obtain(handler, DID_SERVER_ERROR, callback);
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = Message.obtain(handler, DID_SERVER_ERROR, callback);
            handler.sendMessage(msg);
        }
    }

    private boolean isHttpConnectedSuccess(int statusCode) throws Exception {
        if (statusCode != 200) {
            throw new Exception("请求服务器出错,response code = " + statusCode);
        }
        return true;
    }
}
