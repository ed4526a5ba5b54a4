package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

/**
 * Plain stand-in for the Facebook SDK 3.x WebDialog, for running under Robolectric and in tests.
 * It is not the real library and posts nothing: the dialog shows the post's name and one button.
 * The button completes with a new "post_id"; cancelling completes with a
 * FacebookOperationCanceledException.
 */
public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.parameters = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, parameters, listener);
        }
    }

    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Context context, Bundle parameters, OnCompleteListener listener) {
        super(context);
        this.parameters = parameters;
        this.listener = listener;
        setTitle(parameters.getString("name"));

        Button shareButton = new Button(context);
        shareButton.setId(android.R.id.button1);
        shareButton.setText("Share");
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle values = new Bundle();
                values.putString("post_id", UUID.randomUUID().toString());
                complete(values, null);
                dismiss();
            }
        });
        setContentView(shareButton);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("User canceled dialog"));
            }
        });
    }

    /**
     * The parameters the dialog was built with.
     */
    public Bundle getParameters() {
        return parameters;
    }

    private void complete(Bundle values, FacebookException error) {
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }
}
