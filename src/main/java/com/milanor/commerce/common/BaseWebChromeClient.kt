/*
 * Shows the page's JavaScript alerts and confirm boxes in the app's own dialogs, passes load
 * progress to the owning BaseWebView, and hands file inputs to the main activity. The confirm
 * dialog is stored on the web view through its companion setter, so the static helpers below can
 * close that same dialog after they resolve the JsResult.
 */
package com.milanor.commerce.common

import app.ui.ConfirmDialog
import app.ui.CustomDialog
import app.util.LogUtil
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.milanor.commerce.MainActivity

/**
 * WebChromeClient 구현 Default 클래스
 */
class BaseWebChromeClient(private val webView: BaseWebView) : WebChromeClient() {
    override fun onCloseWindow(window: WebView) {
        super.onCloseWindow(window)
        // Together with the line above, this moves the window back two history entries after the
        // default close handling.
        window.goBack()
        window.goBack()
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Returning true tells WebView that the app shows the alert itself, so the page's alert
        // call waits until the OK button confirms the result.
        ConfirmDialog(BaseWebView.contextOf(webView)!!, message, DialogInterface.OnClickListener { _, _ -> confirmAlert(result) }).show()
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Each confirm call replaces the stored dialog, so the cancel and accept helpers always
        // close the most recent one.
        BaseWebView.setConfirmDialog(
            webView,
            CustomDialog(
                BaseWebView.contextOf(webView)!!,
                "알림!",
                message,
                { v: View? -> cancelConfirm(result, webView, v) },
                { v: View? -> acceptConfirm(result, webView, v) }
            )
        )
        BaseWebView.getConfirmDialog(webView)?.show()
        return true
    }

    override fun onProgressChanged(view: WebView, progress: Int) {
        BaseWebView.updateProgress(webView, progress)
        // The loading view is only ever shown here; at 100 this method just updates the bar.
        if (progress < 100) {
            BaseWebView.showLoading(webView)
        }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        super.onShowCustomView(view, callback)
        LogUtil.instance.debug("onShowCustomView()")
    }

    /**
     *     WebView에서 input file을 tag 해서 사용할 수 있도록 설정
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>?>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        (MainActivity.context as MainActivity).openFileChooser(filePathCallback)
        // Returning true means the activity now owns filePathCallback and must answer it.
        return true
    }

    companion object {
        private fun confirmAlert(result: JsResult) {
            result.confirm()
        }

        private fun cancelConfirm(result: JsResult, webView: BaseWebView, v: View?) {
            // Cancelling makes the page's confirm() call return false, and acceptConfirm below
            // makes it return true.
            result.cancel()
            BaseWebView.getConfirmDialog(webView)?.dismiss()
        }

        private fun acceptConfirm(result: JsResult, webView: BaseWebView, v: View?) {
            result.confirm()
            BaseWebView.getConfirmDialog(webView)?.dismiss()
        }
    }
}
