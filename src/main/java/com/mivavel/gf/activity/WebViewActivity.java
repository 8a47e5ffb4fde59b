/*
 * Shows a web page inside the app, titled from the "title" extra and loading the "url" extra, with
 * JavaScript enabled.
 */
package com.mivavel.gf.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivavel.gf.R;

/**
 * 网页界面：标题为extra "title"，加载extra "url"
 */
public class WebViewActivity extends BaseActivity {
    private TextView tvTitle;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.tv_title);
        // A missing extra gives null, which the TextView shows as an empty title.
        tvTitle.setText(getIntent().getStringExtra("title"));
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // 页面内的链接仍在本界面打开
        webView.setWebViewClient(new WebViewClient());
        // The load starts last, after the client is set, so links and redirects from the first
        // page also stay in this view.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
