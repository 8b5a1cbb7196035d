/*
 * Provides blocking network helpers: a POST that returns the whole body as text, a form-encoded
 * POST that returns the raw response stream, a bytes-to-file writer, and a URL download into a
 * folder. Each HTTP call creates its own DefaultHttpClient and takes its timeout in seconds,
 * converting it to milliseconds for both the connection and socket timeouts.
 */
package com.mimetra.drugcodemanager.utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpClientUtil {

	/**
	 * Sends a POST with no body and throws on any network or I/O error. A response with no entity
	 * yields an empty string.
	 */
	public static String getStringByPost(String url, int timeout) throws Exception { //注意 有Exception
        LogUtil.debug("getStringByPost url " + url);
        StringBuilder sb = new StringBuilder();
        HttpClient ht = new DefaultHttpClient();
        HttpPost post;
        String strEntity;

        //将超时时间的单位由 秒（s）转换为毫秒（ms）
        ht.getParams().setParameter("http.connection.timeout", timeout * 1000);
        ht.getParams().setParameter("http.socket.timeout", timeout * 1000);
        post = new HttpPost(url);

        HttpResponse resp = ht.execute(post);
        HttpEntity entity = resp.getEntity();

        if (entity != null) {

            // The body is decoded as UTF-8 and its lines are joined with no separator, so line
            // breaks in the response are lost.
            BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
            while ((strEntity = br.readLine()) != null) {
                sb.append(strEntity);
            }
            br.close();
        }

        return sb.toString();
    }

    /**
     * Form fields come from the toString() of each map key and value. A null value throws a
     * NullPointerException here, before anything is sent.
     */
    public static InputStream getStreamByPost(String url, Map params, int timeout) throws Exception {
        LogUtil.debug("getStreamByPost url " + url);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        if (params != null) {
            List<NameValuePair> formparams = new ArrayList<NameValuePair>();

            for (Object key : params.keySet()) {
                Object value = params.get(key);
                formparams.add(new BasicNameValuePair(key.toString(), value.toString()));
            }

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams);
            httppost.setEntity(entity);
        }

        InputStream in = null;

        //将超时时间的单位由 秒（s）转换为毫秒（ms）
        httpclient.getParams().setParameter("http.connection.timeout", timeout * 1000);
        httpclient.getParams().setParameter("http.socket.timeout", timeout * 1000);

        HttpResponse response = httpclient.execute(httppost);


        // A 404 returns null, as does a failure while obtaining the content. Any other status,
        // including other errors, returns the body stream.
        if (response.getStatusLine().getStatusCode() == 404) {
            //404时返回null
        } else {
            try {

                HttpEntity resEntity;
                resEntity = response.getEntity();

                in = resEntity.getContent();

            } catch (Exception e) {
                // The caller owns the returned stream and must close it.
                LogUtil.debug("InputStream:" + in + "--" + e.toString());
            }
        }

        return in;
    }

    /**
     * Returns the File object even when writing failed (the error is only printed), so the result
     * alone does not prove the bytes were saved.
     */
    public static File getFileFromBytes(byte[] b, String strFileName) {
        File file = null;
        BufferedOutputStream stream = null;
        try {

            file = new File(strFileName);
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            stream.write(b);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The returned value is the same object that was created before writing.
        return file;
    }

    //下载远程图片
    public static File getAdvertImage(String path, String strSavePath, String strFileName) {
        try {
            System.out.println(path);
            path = path.replace("\\", "/");

            System.out.println(path);
            URL url = new URL(path);
            File dir = new File(strSavePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // An existing file with this name is overwritten.
            File file = new File(dir, strFileName);
            OutputStream os = new FileOutputStream(file);
            InputStream is = url.openStream();
            byte[] buff = new byte[1024];
            while (true) {
                int readCount = is.read(buff);
                if (readCount == -1) {
                    break;
                }
                // Each read is copied into an array of the exact size so that only the bytes
                // actually read are written.
                byte[] temp = new byte[readCount];
                System.arraycopy(buff, 0, temp, 0, readCount);
                os.write(temp);
            }
            is.close();
            os.close();
            return file;

        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
        // Any failure returns null after printing the message.
        return null;
    }

}
