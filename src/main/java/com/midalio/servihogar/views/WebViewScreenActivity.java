/*
 * Shows a web page inside a WebView: it loads Config.URI_WEBVIEW_PAGE with a fixed "db" query
 * parameter, under the title held in Config.WEBVIEW_PAGE_NAME. The nested client keeps every link
 * inside the view and hides the progress bar once a page finishes loading. The on-screen back
 * arrow and the system back button both go through goBack, which chooses between simply closing
 * and opening the settings screen.
 */
package com.midalio.servihogar.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midalio.servihogar.Config;
import com.midalio.servihogar.DataModel;
import com.midalio.servihogar.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebViewScreenActivity extends Activity {


    public WebView webview;
    public ProgressBar pbar;
    public Context context;
    public SharedPreferences _preference;
    public TextView titlebar;
    ImageView backBtn;

    private String mCameraPhotoPath;

    private static final int FILECHOOSER_RESULTCODE = 1, RESULT_CODE_ICE_CREAM = 2;
    public static final int REQUEST_CODE_LOLIPOP = 1;

    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        context = this;

        webview = (WebView) this.findViewById(R.id.webView1);
        pbar = (ProgressBar) this.findViewById(R.id.progressBar1);
        titlebar = (TextView) this.findViewById(R.id.titlebar);
        backBtn = (ImageView)this.findViewById(R.id.imageView6);

        titlebar.setText("");

        titlebar.setText(Config.WEBVIEW_PAGE_NAME);

        // Uses the nested client below, not the platform default, so link clicks stay in this
        // view.
        webview.setWebViewClient(new WebViewClient());

        webview.loadUrl(Config.URI_WEBVIEW_PAGE+"?db=servihogar2020");
        webview.clearCache(true);
        webview.clearHistory();
        // JavaScript is on, while file access and file-URL access are off; content access stays
        // on.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowContentAccess(true);



        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);


        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });


    }

    /**
     * Decodes the asset "drawable/<filename>" into a drawable; the stream is closed by
     * try-with-resources, and a missing asset makes open throw IOException.
     */
    public static Drawable getBG(Context ctx, String filename) throws IOException {
        AssetManager am = ctx.getResources().getAssets();
        String path = "drawable/"+ filename;
        Bitmap bm;
        try (InputStream is = new BufferedInputStream(am.open(path))) {
            bm = BitmapFactory.decodeStream(is);
        }

        return new BitmapDrawable(ctx.getResources(), bm);
    }

    public class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL itself and returning true keeps every followed link inside this
            // WebView.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Nothing in this client shows the bar again, so it stays hidden for every later page.
            pbar.setVisibility(View.GONE);
        }

    }


    /**
     * A set isMainScreen flag is consumed and the screen just closes; otherwise the settings
     * screen opens and the page title is cleared for the next use.
     */
    public void goBack(){

        if(DataModel.isMainScreen){
            DataModel.isMainScreen = false;

            finish();
        }else{
            Config.goTo(context, SettingsScreenActivity.class);
            Config.WEBVIEW_PAGE_NAME = "";
            finish();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Marks the app as in the background while this screen is paused; onResume clears the
        // flag.
        Config.appIsPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.appIsPaused = false;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
