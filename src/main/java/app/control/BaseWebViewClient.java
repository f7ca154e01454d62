package app.control;

import android.webkit.WebViewClient;

/**
 * WebViewClient 抽象基类。
 */
public abstract class BaseWebViewClient extends WebViewClient {}
