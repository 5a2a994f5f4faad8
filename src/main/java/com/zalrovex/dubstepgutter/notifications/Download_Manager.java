/*
 * Downloads the file at a given link into a subfolder of the public Downloads directory as an
 * AsyncTask, behind a progress dialog the user cannot cancel. onPreExecute shows the dialog.
 * doInBackground streams the HTTP response to disk in 1 KB chunks and publishes percentages, which
 * onProgressUpdate applies to the dialog. onPostExecute dismisses the dialog and picks a toast
 * from the shared isDone flag.
 */
package com.zalrovex.dubstepgutter.notifications;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.zalrovex.dubstepgutter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Download_Manager extends AsyncTask<String, String, String> {
    private ProgressDialog pDialog;
    private String link, filename;
    private Context context;
    /**
     * Set only after the output stream is flushed and closed; any exception before that leaves it
     * false, which onPostExecute reports with the noSpace message.
     */
    private boolean isDone = false;

    public Download_Manager(Context context, String link, String filename) {
        this.context = context;
        this.link = link;
        this.filename = filename;
    }

    @Override
    protected void onPreExecute() {
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getResources().getString(R.string.downloading));
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setCancelable(false);
        pDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // The percentage string serves both as the number text shown beside the bar and, once
        // parsed, as the bar value on the 0–100 scale set in onPreExecute.
        pDialog.setProgressNumberFormat(values[0]);
        pDialog.setProgress(Integer.parseInt(values[0]));
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(String... aurl) {
        isDone = false;
        int count;
        try {
            URL url = new URL(link);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoInput(true);
            c.setRequestMethod("GET");
            c.connect();
            // If mkdirs fails, opening the FileOutputStream below throws and the task ends with
            // isDone still false.
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Dubstep Gutter");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The length is read before streaming so each chunk can become a percentage; total is
            // a long, so total * 100 cannot overflow for large files, e.g. 512 of 2048 bytes gives
            // 25.
            int lenghtOfFile = c.getContentLength();
            File file = new File(folder, filename);
            file.createNewFile();
            InputStream input = c.getInputStream();
            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            long total = 0;

            // read returns -1 at end of stream, which ends the loop; count is what gets written
            // because the last read may fill less than the 1024-byte buffer.
            while ((count = input.read(data)) > 0) {
                total += count;
                // A length of -1 means the server did not give one, so there is no percentage.
                if (lenghtOfFile > 0)
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            isDone = true;
            // Broadcasting the file URI asks the media scanner to add the finished download to the
            // media library.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            intent.setData(contentUri);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String unused) {
        super.onPostExecute(unused);
        pDialog.dismiss();
        if (isDone) {
            Toast.makeText(context, context.getResources().getString(R.string.downCompleted), Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.noSpace), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    private long getFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }
}
