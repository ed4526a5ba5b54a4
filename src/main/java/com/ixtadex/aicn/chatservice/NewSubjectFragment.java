/*
 * Form that starts a chat subject with a title and a first message. On send it hides the keyboard
 * and goes on only when both trimmed fields are non-empty. It then chains two requests:
 * CreateChatSubject with the title, then, from that call's success callback and using the returned
 * subjectid, PostChatMessage with the message. Once the post succeeds, ChatMessagesFragment for
 * the new subject replaces the content frame. Failures end in toasts, with a separate one when the
 * server reports an existing subject.
 */
package com.ixtadex.aicn.chatservice;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.settings.Section;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONObject;

public class NewSubjectFragment extends AnimatedFragment {

    private RelativeLayout rootView;
    private FragmentActivity activity;
    private EditText titleInput;
    private EditText messageInput;
    private InputMethodManager inputManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        rootView = (RelativeLayout)inflater.inflate(
                R.layout.fragment_chat_newsubject, container, false);
        MainActivity.setupHeaderImage(activity, rootView);
        MainActivity.setupBackground(activity, rootView, Section.MessageBoard);

        int bkColor = GlobalPreferences.getBackgroundColor(activity);
        int textColor = GlobalPreferences.getTextColor(activity);
        int bkButtonColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int tkButtonColor = GlobalPreferences.getButtonTextColor(activity);

        titleInput = (EditText) rootView.findViewById(R.id.et_chat_newsubjecttitle);
        messageInput = (EditText) rootView.findViewById(R.id.et_chat_newmessage);
        Button sendButton = (Button)rootView.findViewById(R.id.btn_chat_createsubject);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed and final so the nested callbacks can still use both values after the
                // click handler returns.
                final String title = titleInput.getText().toString().trim();
                final String message = messageInput.getText().toString().trim();
                // hide keyboard
                View v = activity.getCurrentFocus();
                if (v != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // If either field is empty the click does nothing, with no message.
                if ((title.length() > 0) && (message.length() > 0)) {
                    try {
                        // Only the title goes with this request; the message is posted separately
                        // once the subject exists.
                        new ApiCallTask(activity, "CreateChatSubject", ChatFragment.buildCredentials().put("title", title)) {
                            @Override
                            public void onError(ResultStatus status) {
                                Feedback.showToast(activity, R.string.chat_error_no_connection);
                            }

                            @Override
                            public void onSuccess(JSONObject result) {
                                if (getBoolean(result, "success", false)) {
                                    // A missing id reads as 0, and a non-positive id ends the flow
                                    // with no toast.
                                    final int subjectId = getInt(result, "subjectid", 0);
                                    if (subjectId > 0) {
                                        try {
                                            // Started from the first request's callback, so the
                                            // two requests run one after the other.
                                            new ApiCallTask(activity, "PostChatMessage", ChatFragment.buildCredentials().put("subjectid", subjectId).put("message", message)) {
                                                @Override
                                                public void onError(ResultStatus status) {
                                                    Feedback.showToast(activity, R.string.chat_error_no_connection);
                                                }

                                                @Override
                                                public void onSuccess(JSONObject result) {
                                                    if (getBoolean(result, "success", false)) {
                                                        // go to messages
                                                        FragmentTransaction transaction = NewSubjectFragment.this.activity.getSupportFragmentManager().beginTransaction();
                                                        transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
                                                        // The title typed here becomes the header of the
                                                        // messages screen.
                                                        transaction.replace(R.id.activity_main_content_frame, new ChatMessagesFragment(subjectId, title), MainActivity.chatMessageFragmentTag);
                                                        transaction.commit();
                                                    }
                                                }
                                            };
                                        } catch (Exception ex2) {
                                            Feedback.showToast(activity, R.string.chat_error_unexpected);
                                        }
                                    }
                                } else {
                                    // A failed create with a positive useid means the subject
                                    // already exists; any other failure gets the generic toast.
                                    int matchId = getInt(result, "useid", 0);
                                    if (matchId > 0) {
                                        Feedback.showToast(activity, R.string.chat_subject_exists);
                                    } else {
                                        Feedback.showToast(activity, R.string.chat_error_newsubjectfail);
                                    }
                                }
                            }
                        };
                    } catch (Exception ex) {
                        Feedback.showToast(activity, R.string.chat_error_unexpected);
                    }
                }
            }
        });

        LinearLayout header = (LinearLayout)rootView.findViewById(R.id.ll_chat_newsubject_header);
        GradientDrawable drawable = new GradientDrawable();
        float radius = dpToPx(6);
        // Radii go in x,y pairs clockwise from the top-left corner, so the header rounds only its
        // top corners and the body only its bottom ones, forming one panel.
        drawable.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
        drawable.setColor(AppUtils.colorWithAlpha(0.95f, bkColor));
        ViewStyler.setBackgroundCompat(header, drawable);
        LinearLayout body = (LinearLayout)rootView.findViewById(R.id.ll_chat_newsubject_body);
        ViewStyler.applyBackground(body, bkColor, 0.95f, new float[] { 0, 0, 0, 0, radius, radius, radius, radius });

        // Same button as sendButton, looked up again by id.
        ViewStyler.styleButton((Button)rootView.findViewById(R.id.btn_chat_createsubject), bkButtonColor, tkButtonColor, 1.0f);
        ((TextView)rootView.findViewById(R.id.tv_chat_newsubject_header)).setTextColor(textColor);
        ((TextView)rootView.findViewById(R.id.tv_chat_newsubject_subheader)).setTextColor(textColor);
        return rootView;
    }
}
