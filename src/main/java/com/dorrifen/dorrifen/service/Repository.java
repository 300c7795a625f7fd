/*
 * Fetches generator metadata, the catalog and per-generator files from two base URLs read from
 * preferences. Metadata and the catalog go through the application's Volley request queue; parsing
 * is left to the response listener objects and errors are only logged. Images and the .bin package
 * go through one OkHttp client via downloadFile. That method streams the body to the generator's
 * local path and reports progress and the outcome as events on the default EventBus.
 */
package com.dorrifen.dorrifen.service;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorrifen.dorrifen.DorriFenApplication;
import com.dorrifen.dorrifen.event.FileDownloadCompletionEvent;
import com.dorrifen.dorrifen.event.PackageDownloadProgress;
import com.dorrifen.dorrifen.util.ContextProvider;
import com.dorrifen.dorrifen.util.FileSystemUtil;
import com.dorrifen.dorrifen.util.VolleyRequestProvider;
import com.dorrifen.dorrifen.volley.CatalogResponse;
import com.dorrifen.dorrifen.volley.GeneratorMetaDataResponse;
import com.pixplicity.easyprefs.library.Prefs;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Downloader for Generator files.
 * This will download the complete generator, and associated images
 */
class Repository {

  /**
   * Both base URLs are read once for each Repository instance, so a preference change takes effect
   * only in a newly constructed one.
   */
  private final String backendURL = Prefs.getString("backend.url", "https://backend.example/app/");
  private final String imageURL = Prefs.getString("cdn.url", "https://cdn.example/Data/");
  private final String TAG = "MN.Backend";
  private final OkHttpClient client;

  Repository() {
    this.client = new OkHttpClient();
  }

  void refreshMetaData(
      final String code,
      final String packageRoot,
      int metaVersion,
      int remotePackageVersion,
      int fastForward) {
    // Joins the base URL and the code with a .DAT suffix; code ABC gives the backend URL followed
    // by ABC.DAT.
    String url = MessageFormat.format("{0}{1}.DAT", backendURL, code);
    final GeneratorMetaDataResponse generatorMetaDataResponse =
        new GeneratorMetaDataResponse(code, packageRoot, remotePackageVersion, metaVersion, fastForward);
    // A failure is only logged; no event is posted, so nothing waiting on the metadata is told.
    final Response.ErrorListener errorListener =
        new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            Log.e(
                TAG,
                "Something went wrong when downloading metadata for " + code,
                error);
          }
        };

    StringRequest stringRequest =
        VolleyRequestProvider.produceStringRequest(com.android.volley.Request.Method.GET, url, generatorMetaDataResponse, errorListener);
    DorriFenApplication.getRequestQueue().add(stringRequest);
  }

  void refreshCatalog(final boolean fromIntent) {
    Log.d(TAG, "Downloading CSV");
    String url = backendURL + "GENCATALOG.CSV";
    // The fromIntent flag is passed through unchanged for the response listener to use.
    CatalogResponse catalogResponse = new CatalogResponse(fromIntent);
    final Response.ErrorListener errorListener =
        new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Could not download catalog:" + error);
            error.printStackTrace();
          }
        };

    StringRequest stringRequest =
        VolleyRequestProvider.produceStringRequest(com.android.volley.Request.Method.GET, url, catalogResponse, errorListener);
    DorriFenApplication.getRequestQueue().add(stringRequest);
  }

  void downloadBackground(final String code, final boolean large) {
    // The large flag picks the @2x image; the local name is background.jpg either way, so a later
    // call overwrites the other size.
    String url =
        imageURL + code + "/" + (large ? "iphone-background@2x.jpg" : "iphone-background.jpg");
    downloadFile(code, url, "background.jpg", DownloadKind.Background);
  }

  void downloadThumb(final String code, final boolean large) {
    String url =
        imageURL + code + "/" + (large ? "iphone-thumb@2x.jpg" : "iphone-thumb.jpg");
    downloadFile(code, url, "thumb.jpg", DownloadKind.Thumb);

  }

  public void downloadBigThumb(final String code, final boolean large) {
    String url =
            imageURL + code + "/" + (large ? "iphone-bigthumb@2x.jpg" : "iphone-bigthumb.jpg");
    downloadFile(code, url, "bigthumb.jpg", DownloadKind.BigThumb);
  }

  public void downloadBin(final String code) {
    // The remote and local names are both code.bin, which is the pattern FileProvider's .bin
    // filter matches when it deletes packages.
    String fileName = code + ".bin";
    String url = imageURL + code + "/" + fileName;

    downloadFile(code, url, fileName, DownloadKind.Package);
  }

  private void downloadFile(final String code, final String urlString, final String fileName, final DownloadKind kind) {
    // The destination is resolved before the request starts; the file is opened only after a
    // successful response arrives.
    final File dest = FileSystemUtil.getLocalPath(code, fileName);

    Request request = new Request.Builder().url(urlString).build();
    // enqueue returns at once; OkHttp runs the callbacks on its own worker threads, so the events
    // are posted from those threads.
    client
        .newCall(request)
        .enqueue(
            new Callback() {
              @Override
              public void onFailure(Call call, IOException e) {
                Log.e(
                        TAG,
                        String.format(
                            "Error downloading %s (%s/%s)",
                                urlString, code, fileName), e);
                // HTTP errors and read or write errors are routed here too, so a subscriber gets a
                // completion event with false for them.
                EventBus.getDefault().post(new FileDownloadCompletionEvent(fileName, code, kind, false));
              }

              @Override
              public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // An error status is a failure too: its body is not saved as the file.
                if (!response.isSuccessful()) {
                  response.close();
                  onFailure(call, new IOException("HTTP " + response.code()));
                  return;
                }
                InputStream is = response.body().byteStream();
                // A missing header gives 0; total divided by 0 is then Infinity, so one progress
                // event is posted on the first chunk and none after, because Infinity minus
                // Infinity is NaN.
                double len = Integer.parseInt(response.header("Content-Length", "0"));
                BufferedInputStream input = new BufferedInputStream(is);
                OutputStream output = new FileOutputStream(dest);

                byte[] data = new byte[4096];
                double total = 0;
                int count;
                double oldRatio = 0, newRatio, delta;
                EventBus eb = EventBus.getDefault();
                // A read or write that fails closes both streams and is reported as a failure.
                try {
                  while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // Example: with len 1,000,000 and full 4096-byte chunks the ratio rises about
                    // 0.0041 per chunk, so an event goes out every third chunk, first at 12288
                    // bytes (ratio 0.0123).
                    newRatio = total / len;
                    delta = newRatio - oldRatio;

                    // Wait until we reach 1% before we send a progress update.
                    if (delta > 0.01) {
                      oldRatio = newRatio;
                      eb.post(new PackageDownloadProgress(total, len, code, kind));
                    }
                  }
                  output.flush();
                } catch (IOException e) {
                  onFailure(call, e);
                  // Returning skips the success event, but the finally block still closes both
                  // streams.
                  return;
                } finally {
                  output.close();
                  input.close();
                }

                Picasso picasso = Picasso.with(ContextProvider.provideApplicationContext());
                // Dropping Picasso's cached copy of dest makes the next load show the newly
                // written image.
                picasso.invalidate(dest);

                // This is posted only after both streams are closed, so the file is complete when
                // subscribers see true.
                eb.post(new FileDownloadCompletionEvent(fileName, code, kind, true));
              }
            });
  }

  public enum IMAGE_TYPE {
    BACKGROUND,
    THUMB,
    BIGTHUMB
  }
}
