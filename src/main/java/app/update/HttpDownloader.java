/*
 * Downloads a URL to a file asynchronously through one shared OkHttpClient, held by a lazily
 * created singleton. download enqueues the request, and OkHttp calls back on its own worker
 * thread, so the DownloadCallback methods do not run on the main thread. The callback receives
 * onProgress during the copy and then onComplete. It receives onError instead for a network
 * failure, an unsuccessful status or any error while writing.
 */
package app.update;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpDownloader {
    public final OkHttpClient client;
    public static HttpDownloader instance;

    public HttpDownloader(){
        client = new OkHttpClient();
    }

    /**
     * Created on first use; every later caller shares this instance's client.
     */
    public static HttpDownloader getInstance(){
        if(instance == null){
            instance = new HttpDownloader();
        }
        return instance;
    }

    public void download(String url, final String dirPath, String fileName, final DownloadCallback callback){
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                File dir = new File(dirPath);
                // The target directory is created if it is missing, and an existing file with the
                // same name is overwritten.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, fileName);
                try {
                    is = response.body().byteStream();
                    // A non-2xx status is turned into an IOException, so it reaches onError
                    // through the same catch block.
                    if (!response.isSuccessful()) {
                        throw new IOException("下载失败,code: " + response.code());
                    }
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percentage from a float ratio: 2048 of 4096 bytes gives 50. When the
                        // length is unknown, so total is not positive, no progress is reported.
                        int progress = (int) (sum * 1.0f / total * 100);
                        if (total > 0)
                            callback.onProgress(progress);
                    }
                    fos.flush();
                    // Called after flushing but while the stream is still open; the finally block
                    // closes it only after onComplete returns.
                    callback.onComplete(file);
                } catch (Exception e) {
                    callback.onError(e);
                } finally {
                    // Each close is guarded separately, so a failure closing the input still lets
                    // the output close.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    public interface DownloadCallback{
        void onProgress(int progress);
        void onError(Exception e);
        void onComplete(File file);
    }
}
