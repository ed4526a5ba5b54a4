/*
 * Shows the messages of one chat subject and lets the user post to it. onCreateView reads the
 * subject from the arguments, builds and styles the views, and loads messages through an
 * ApiCallTask whose onSuccess installs a new list adapter. The send button has two modes, tracked
 * by isComposing. The first tap opens the input and hides the header and list. The second tap
 * closes it, posts the trimmed text and reloads on success. Tapping the header reloads, and the
 * keyboard back key closes the input without sending.
 */
package com.ixtadex.aicn.chatservice;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.settings.Section;

import java.util.ArrayList;
import java.util.List;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessagesFragment extends AnimatedFragment {

    private FragmentActivity activity;
    private RelativeLayout rootView;
    private InputMethodManager inputManager;
    private ListView messageList;
    private Button sendButton;
    private ScrollView scrollView;
    private EditTextBackEvent messageInput;
    private LinearLayout headerLayout;
    private int subjectId;
    private String subjectTitle;
    /**
     * True while the input area is open; the send button reads it to choose between opening the
     * input and posting.
     */
    private boolean isComposing;

    /**
     * Used when the framework recreates the fragment; onCreateView refills the subject fields from
     * the saved arguments.
     */
    public ChatMessagesFragment() {
    }

    /**
     * subjectId goes with every request this fragment makes, and subjectTitle only fills the
     * header text. Both are kept in the arguments, so the framework can build the fragment again
     * when the activity is recreated.
     */
    ChatMessagesFragment(int subjectId, String subjectTitle) {
        super();

        Bundle args = new Bundle();
        args.putInt("subjectid", subjectId);
        args.putString("subjecttitle", subjectTitle);
        setArguments(args);
    }

    private void loadMessages() {
        try {
            // The context is an Activity, so both callbacks run on the UI thread and may touch
            // views. Any failed request shows the no-connection toast, whatever its status.
            new ApiCallTask(activity, "GetMessages", ChatFragment.buildCredentials().put("subjectid", subjectId)) {
                @Override
                public void onError(ResultStatus status) {
                    Feedback.showToast(activity, R.string.chat_error_no_connection);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    // A reply without success=true leaves the current list unchanged.
                    if (getBoolean(result, "success", false)) {
                        List<ChatMessage> messages = new ArrayList<ChatMessage>();
                        JSONArray messageArray = result.optJSONArray("messages");
                        // A subject without messages may come without the array.
                        int count = messageArray == null ? 0 : messageArray.length();
                        for (int i = 0; i < count; i++) {
                            messages.add(new ChatMessage(messageArray.optJSONObject(i)));
                        }
                        // A new adapter each time, so a reload replaces the whole list.
                        messageList.setAdapter(new LayoutAdapter<ChatMessage>(activity, R.layout.row_chatmessage, messages) {
                            @Override
                            public void bindView(Context context, View row, ChatMessage item, int position) {
                                // Own messages show a fixed label instead of the author name.
                                if (item.own) {
                                    ((TextView) row.findViewById(R.id.tv_name)).setText(R.string.chat_own_message);
                                } else {
                                    ((TextView) row.findViewById(R.id.tv_name)).setText(item.author);
                                }
                                ((TextView) row.findViewById(R.id.tv_timestamp)).setText(item.timestamp);
                                ((TextView) row.findViewById(R.id.tv_message)).setText(item.text);
                            }
                        });
                    }
                }
            };
        } catch (Exception ex) {
            // Reached when the request can't be built, for example when buildUrl throws because
            // setConfig was not called.
            Feedback.showToast(activity, R.string.chat_error_unexpected);
        }
    }

    /**
     * Returns to list mode: hides the keyboard, discards the typed text, shows the header and list
     * again and shrinks the input area to 80 dp.
     */
    private void collapseInput() {
        inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        messageInput.setVisibility(View.GONE);
        messageInput.setText("");
        sendButton.setText(R.string.chat_button_newmessage);
        headerLayout.setVisibility(View.VISIBLE);
        messageList.setVisibility(View.VISIBLE);
        android.view.ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        params.height = dpToPx(80);
        scrollView.setLayoutParams(params);
        isComposing = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = super.getActivity();
        subjectId = getArguments().getInt("subjectid");
        subjectTitle = getArguments().getString("subjecttitle");
        inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        rootView = (RelativeLayout)inflater.inflate(
                R.layout.fragment_chat_messages, container, false);
        sendButton = (Button)rootView.findViewById(R.id.btn_chat_newmessage);
        headerLayout = (LinearLayout)rootView.findViewById(R.id.ll_chat_messages_header);
        messageList = (ListView)rootView.findViewById(R.id.lv_chat_messages);
        scrollView = (ScrollView)rootView.findViewById(R.id.sv_chat_newmessage);
        messageInput = (EditTextBackEvent)rootView.findViewById(R.id.et_chat_newmessage);
        // The keyboard back key leaves compose mode the same way a post does, discarding the
        // draft.
        messageInput.setOnEditTextImeBackListener(new OnEditTextImeBackListener(){
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                collapseInput();
            }
        });
        TextView subjectTitleText = (TextView)rootView.findViewById(R.id.tv_chat_messages_subject);
        subjectTitleText.setText(subjectTitle);

        loadMessages();

        // Tapping the header refreshes by hand.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMessages();
            }
        });

        MainActivity.setupHeaderImage(activity, rootView);
        MainActivity.setupBackground(activity, rootView, Section.MessageBoard);

        int bkColor = GlobalPreferences.getBackgroundColor(activity);
        int textColor = GlobalPreferences.getTextColor(activity);

        GradientDrawable drawable = new GradientDrawable();
        float radius = dpToPx(6);
        // Eight values give x and y radii for the four corners, so both panels get 6 dp rounding
        // on every corner.
        drawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
        drawable.setColor(AppUtils.colorWithAlpha(1f, bkColor));
        ViewStyler.setBackgroundCompat(headerLayout, drawable);
        subjectTitleText.setTextColor(textColor);
        GradientDrawable drawable2 = new GradientDrawable();
        drawable2.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
        drawable2.setColor(AppUtils.colorWithAlpha(1f, bkColor));
        ViewStyler.setBackgroundCompat(rootView.findViewById(R.id.ll_chat_newmessage), drawable2);

        int buttonBackgroundColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        ViewStyler.styleButton(sendButton, buttonBackgroundColor, buttonTextColor, 1f);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isComposing) {
                    // Read before collapseInput, which clears the field.
                    String newText = messageInput.getText().toString();
                    collapseInput();
                    newText = newText.trim();
                    // Whitespace-only text closes the input without sending.
                    if (newText.length() > 0) {
                        try {
                            new ApiCallTask(activity, "PostChatMessage", ChatFragment.buildCredentials().put("subjectid", subjectId).put("message", newText)) {
                                @Override
                                public void onError(ResultStatus status) {
                                    Feedback.showToast(activity, R.string.chat_error_no_connection);
                                }

                                @Override
                                public void onSuccess(JSONObject result) {
                                    // On success the list reloads to show the new message; a reply
                                    // without success=true gives no feedback.
                                    if (getBoolean(result, "success", false)) {
                                        // reload messages
                                        loadMessages();
                                    }
                                }
                            };
                        } catch (Exception ex) {
                            Feedback.showToast(activity, R.string.chat_error_unexpected);
                        }
                    }
                } else {
                    // Opens compose mode: the header and list are hidden and the input area grows
                    // to 228 dp.
                    sendButton.setText("Post");
                    messageInput.setVisibility(View.VISIBLE);
                    messageInput.requestFocus();
                    inputManager.showSoftInput(messageInput, 0);
                    headerLayout.setVisibility(View.GONE);
                    messageList.setVisibility(View.GONE);
                    android.view.ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                    params.height = dpToPx(228);
                    scrollView.setLayoutParams(params);
                    isComposing = true;
                }
            }
        });

        return rootView;
    }

    /**
     * Built from one message object's stamp, name, msg and own keys; missing strings become empty
     * and own defaults to false.
     */
    private class ChatMessage {
        public String timestamp;
        public String author;
        public String text;
        public boolean own;

        public ChatMessage(JSONObject json) {
            this.timestamp = json.optString("stamp");
            this.author = json.optString("name");
            this.text = json.optString("msg");
            this.own = json.optBoolean("own", false);
        }
    }
}
