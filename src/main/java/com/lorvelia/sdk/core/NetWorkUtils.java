/*
 * Checks whether a URL answers a GET with status 200. A new thread makes the request and posts the
 * result to a Handler created on the calling thread, which passes true or false to the callback's
 * compareTo. The Comparable serves only as a boolean callback, and its return value is ignored.
 */
package com.lorvelia.sdk.core;

import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetWorkUtils {
    /**
     * Must run on a thread with a Looper, since new Handler() binds to it; the callback runs on
     * that thread.
     */
    public static void isNetWorkAvailableOfGet(final String urlString, final Comparable<Boolean> callback) {
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(callback != null)
                {
                    callback.compareTo(msg.arg1 == 0);
                }
            }
        };
        Connection connection = new Connection(urlString,handler);
        new Thread(connection).start();
    }

    /**
     * 通过GET请求检查URL是否可访问，结果通过Handler返回（0 为成功）
     */
    private static class Connection implements Runnable{
        private String urlStr;
        private int responseCode = -1;
        Handler handler = null;

        public Connection(String urlStr,Handler handler) {
            this.urlStr = urlStr;
            this.handler = handler;
        }

        @Override
        public void run() {
            Message  message = new Message();
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                // Only exactly 200 counts; 204, 404 and any other code give -1.
                message.arg1 = conn.getResponseCode() == 200 ? 0:-1;
                conn.disconnect();

            } catch (Exception e) {
                message.arg1 = -1;
                e.printStackTrace();
            }finally {
                // Sent in finally, so exactly one message goes out even when the request throws.
                handler.sendMessage(message);
            }
        }

        public synchronized void set(int code) {
            this.responseCode = code;
        }

        public synchronized int get() {
            return responseCode;
        }
    }

}
