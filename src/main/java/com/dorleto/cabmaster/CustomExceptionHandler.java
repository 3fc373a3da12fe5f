package com.dorleto.cabmaster;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports an uncaught exception's stack trace, then hands the exception to the handler that was
 * the default before any CustomExceptionHandler: the app installs a new one on each FrontScreen
 * start and worker thread, and a crash is still reported once. The trace is written to a file in
 * localPath and posted to url, each only when given.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultUEH;
    private final String localPath;
    private final String url;

    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        this.url = url;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        this.defaultUEH = previous instanceof CustomExceptionHandler
                ? ((CustomExceptionHandler) previous).defaultUEH : previous;
    }

    public void uncaughtException(Thread t, Throwable e) {
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        printWriter.close();
        final String stacktrace = result.toString();
        final String filename = System.currentTimeMillis() + ".stacktrace";

        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }
        if (url != null) {
            // Android refuses network use on the main thread, where most crashes happen, so the
            // post runs on its own thread and this one waits for it.
            Thread sender = new Thread() {
                public void run() {
                    sendToServer(stacktrace, filename);
                }
            };
            sender.start();
            try {
                sender.join();
            } catch (InterruptedException ie) {
                Log.e("CustomExceptionHandler", "interrupted while posting the stack trace");
            }
        }

        if (defaultUEH != null) {
            defaultUEH.uncaughtException(t, e);
        }
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(new File(localPath, filename)));
            bos.write(stacktrace);
            bos.close();
        } catch (IOException e) {
            Log.e("CustomExceptionHandler", "could not write the stack trace", e);
        }
    }

    /**
     * Posts the form fields filename and stacktrace, URL-encoded.
     */
    private void sendToServer(String stacktrace, String filename) {
        try {
            String body = "filename=" + URLEncoder.encode(filename, "UTF-8")
                    + "&stacktrace=" + URLEncoder.encode(stacktrace, "UTF-8");
            byte[] data = body.getBytes("UTF-8");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setFixedLengthStreamingMode(data.length);
            OutputStream out = c.getOutputStream();
            out.write(data);
            out.close();
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            Log.e("CustomExceptionHandler", "could not post the stack trace", e);
        }
    }
}
