/*
 * Sends one form-encoded POST off the calling thread and reports the result to a Handler. run()
 * joins the map entries into the request body, writes it, and reads the whole response into
 * memory. It then posts the response text to the handler as a single message. An IOException at
 * any step, whether opening the connection, writing or reading, becomes a what=0 message instead
 * of a response. The caller therefore gets one message whether the exchange worked or failed in
 * that way.
 */
package com.ralrizo.happycards2018;

import android.os.Handler;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the parameter map, form-encoded, to the url and hands the answer to the handler: what=1
 * with the body as obj, or what=0 with obj "101" when the server can't be reached.
 */
public class HttpPostThread extends Thread {
    private String url;
    private HashMap<String, String> params;
    private Handler handler;

    public HttpPostThread(String url, ArrayList<Pair> pairs, HashMap<String, String> params, Handler handler) {
        this.url = url;
        this.params = params;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            StringBuilder body = new StringBuilder();
            // The order follows HashMap iteration, not the order in which entries were put. An
            // empty map gives an empty body. Each side is URL-encoded, so {"guid": "a b"} becomes
            // guid=a+b.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is called, or the connection will not
            // hand out a body stream.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // For HTTP error statuses of 400 and above, getInputStream throws an IOException.
            // Those statuses therefore also end in the what=0 branch, and their body is never
            // read.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Each read fills up to 4096 bytes. Only the bytes actually read are copied, and the
            // loop stops when read returns -1 at the end of the stream.
            for (int read; (read = in.read(buffer)) != -1; ) answer.write(buffer, 0, read);
            in.close();
            handler.sendMessage(handler.obtainMessage(1, answer.toString("UTF-8")));
        } catch (IOException e) {
            e.printStackTrace();
            // PartsTest expects "0 101" when nothing listens on the port. MainActivity turns an
            // error of "101" into its connection error text.
            handler.sendMessage(handler.obtainMessage(0, "101"));
        }
    }
}
