/*
 * Downloads the update package in the background with resume support and opens the system
 * installer once it is complete. doInBackground first reads the full size, then requests only the
 * missing byte range and writes it after the partial file's existing bytes, publishing a
 * percentage per chunk. onProgressUpdate, on the main thread, forwards rising values to the
 * ProgressListener and starts installation at 100. The cancelled and paused flags are checked
 * between chunks; pausing keeps the partial file for the next run, while cancelling deletes it.
 */
package app.update;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.ui.ProgressListener;

import com.lanvemex.mobilebhj.MyApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * @description: 下载任务
 * 结果：0 下载成功；1 下载失败；2 下载暂停；3 下载取消
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {

    public ProgressListener listener;//进度监听

    public boolean cancelled = false;
    public boolean paused = false;

    public String url;//下载连接
    /**
     * Highest percentage passed to the listener so far; it starts at 0, so a first value of 0 is
     * never forwarded.
     */
    public int lastProgress;//上一次下载进度



    public DownloadTask(ProgressListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    public Integer doInBackground(String... params) {
        Log.d("DOWNLOADUTIL", "开始下载apk安装包包");

        InputStream is = null;
        RandomAccessFile randomAccessFile = null;
        File file = new File(MyApplication.getContext().getFilesDir(), "bhj1.apk");
        long downloadedLength = 0;//记录文件的长度
        if (file.exists()) {
            // An existing file is treated as a partial download, and its length becomes the resume
            // offset.
            downloadedLength = file.length();
        }
        try {
            long contentLength = getContentLength(url);//文件的总长度
            // A size of zero counts as failure; getContentLength also returns zero for an
            // unsuccessful response.
            if (contentLength == 0) {
                return 1;
            } else if (contentLength == downloadedLength) {
                installApk();//该文件已完整则直接打开安装
                return 0;
            }
            OkHttpClient okHttpClient = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            // Requests only the bytes from the resume offset onward; with 400000 bytes on disk,
            // the header is bytes=400000-.
            builder.header("RANGE", "bytes="+downloadedLength+"-");
            builder.url(url);
            Response response = okHttpClient.newCall(builder.build()).execute();
            //断点续传
            if (response != null) {
                is = response.body().byteStream();
                if (!response.isSuccessful()) {
                    return 1;
                }
                randomAccessFile = new RandomAccessFile(file, "rw");
                // New bytes are written after the existing ones instead of overwriting them.
                randomAccessFile.seek(downloadedLength);
                byte[] b = new byte[1024];
                int total = 0;
                int len;
                //循环读取下载的文件
                while ((len = is.read(b)) != -1) {
                    // The flags are checked once per 1024-byte read, so a stop takes effect at the
                    // next chunk. The finally block deletes the file only when cancelled, which
                    // leaves a paused file available for resuming.
                    if (cancelled) {
                        return 3;
                    } else if (paused) {
                        return 2;
                    } else {
                        total += len;
                        randomAccessFile.write(b, 0, len);

                        //计算已经下载的百分比
                        int progress = (int) ((total + downloadedLength) * 100 / contentLength);
                        Log.i("pro--",""+progress);
                        publishProgress(progress);
                    }
                }
                //关闭资源
                response.body().close();
                return 0;
            }
        } catch (Exception e) {
            // After the finally block closes the streams, an exception falls through to the final
            // return of 1, meaning failure.
            e.printStackTrace();
        } finally {
            try {
                //关闭资源
                if (is != null) {
                    is.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                if (cancelled && file != null) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
        return 1;
    }
    /**
     * 获取ContentLength
     *
     * @param downloadUrl 下载链接
     * @return 下载安装包大小
     */
    public final long getContentLength(String downloadUrl) throws IOException {
        // Issues a full GET only to learn the body length, closing the response without reading
        // it; returns 0 for an unsuccessful response.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(downloadUrl);
        Response response = okHttpClient.newCall(builder.build()).execute();
        if (response != null && response.isSuccessful()) {
            long contentLength = response.body().contentLength();
            response.close();
            return contentLength;
        }
        if (response != null) {
            response.close();
        }
        return 0;
    }
    /*
     **
     *安装apk
     */
    public final void installApk() {
        DebugLog.log("安装","开始安装");
        File apkFile = new File(MyApplication.getContext().getFilesDir(), "bhj1.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 7 on, a file URI cannot be handed to another app. The package is therefore
        // shared through a FileProvider content URI with a temporary read grant, and the authority
        // must match a FileProvider declared for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(MyApplication.getContext(), "com.lanvemex.mobilebhj" + ".fileProvider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        MyApplication.getContext().startActivity(intent);
    }
    /**
     * 当这个异步任务执行完毕后所执行的
     * @param status 下载状态
     */
    @Override
    public void onPostExecute(Integer status) {
        // Only logs the result codes listed in the class comment; nothing else reacts to them
        // here.
        switch (status) {
            case 0:
                Log.i("下载成功：","0");
                break;
            case 1:
                Log.i("下载失败：","1");
                break;
            case 2:
                Log.i("下载暂停：","2");
                break;
            case 3:
                Log.i("下载取消：","3");
                break;
            default:
                break;
        }
        super.onPostExecute(status);
    }

    /**
     * 当这个异步任务的下载进度更新时执行的方法
     * @param values 进度
     */
    @Override
    public void onProgressUpdate(Integer... values) {
        int progress = values[0];
        DebugLog.log("安装process==>",progress+"");
        // Runs on the main thread; reaching 100 percent triggers installation.
        if (progress>=100){
            installApk();
        }

        // Forwards only increases: values 5, 5, 7 reach the listener as 5 and 7.
        if (progress > lastProgress) {
            //进度回调
            DebugLog.log("下载进度--->",progress+"");
            listener.onProgress(progress);
            lastProgress = progress;
        }
        super.onProgressUpdate(values);
    }
}
