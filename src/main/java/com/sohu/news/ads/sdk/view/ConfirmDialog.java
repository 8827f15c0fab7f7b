/*
 * Wraps a ConfirmDialogView in a title-less Dialog with a transparent window background and maps
 * the view's two buttons onto a ConfirmListener. Either button first calls the listener, if one is
 * set, and then dismisses the dialog. The view is built in the constructor, so setNotifyText and
 * setListener work before show, but it only becomes the content in onCreate.
 */
package com.sohu.news.ads.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class ConfirmDialog extends Dialog{
    private ConfirmDialogView dialogView;
    private ConfirmListener listener;

    public ConfirmDialog(Context context) {
        super(context);
        // requestWindowFeature must come before any content is set, so it runs here ahead of
        // onCreate's setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent so the view's rounded white corners show instead of the default dialog
        // frame.
        this.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        dialogView = new ConfirmDialogView(getContext());
        dialogView.setCancleOnclickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(listener != null){
                    listener.onCancel();
                }
                ConfirmDialog.this.dismiss();
            }
        });
        dialogView.setConfirmOnclickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(listener != null){
                    listener.onConfirm();
                }
                ConfirmDialog.this.dismiss();
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(dialogView);
        super.onCreate(savedInstanceState);
    }

    public interface ConfirmListener{
         void onCancel();
         void onConfirm();
    }
    public void setListener(ConfirmListener listener){
        this.listener = listener;
    }
    public void setNotifyText(String notify){
        if(dialogView != null){
            dialogView.setNotifyText(notify);
        }
    }
}
