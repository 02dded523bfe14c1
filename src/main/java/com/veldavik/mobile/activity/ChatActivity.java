/*
 * Runs a customer support chat over Pubnub. On start it subscribes to the operator's default
 * support channel and asks whether to request a session. Accepting publishes a chat request that
 * carries a fresh random private channel name, then subscribes to that channel once the publish
 * succeeds. Incoming payloads pass through channelCallback, are parsed into ChatMessageNative and
 * are handled by handlePubnubMessage as text, acceptance or an agent-ended session. A shared
 * Handler timer expires the session after the operator's no-response timeout and restarts on each
 * sent or received message. On expiry the session disconnects and, for logged-in users with a
 * transcript, chatContents is emailed before the expired dialog appears.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ChatAdapter;
import com.veldavik.mobile.crypto.EncryptionUtil;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity
        extends PActivity
{

    /**
     * Set from the launching intent; either flag swaps the side menu for a back button in
     * initComponents.
     */
    private boolean fromHelpActivity = false;
    private boolean fromHomeActivity = false;
    /**
     * When true, navigateBack asks for confirmation first; dialog actions clear it before calling
     * navigateBack, so the second pass skips the prompt and disconnects directly.
     */
    private boolean promptOnNavigateBack = true;

    private ListView messagesContainer;
    private EditText messageTextField;
    private ChatAdapter chatAdapter;

    private Pubnub ppPubnub;
    private PDialog connectingToSupportDialog;

    /**
     * Static, so one Handler bound to the looper of the thread that loads this class is shared by
     * all instances, and every timer post lands on that thread.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Plain-text transcript built from "user: " and "opsman_user: " lines, each followed by a
     * blank line; it becomes the email body on expiry.
     */
    private String chatContents = "";

    /**
     * Assigned in constructChatRequest: the stored PARKER_ID when present, otherwise the random
     * private channel name. Incoming messages are matched against it.
     */
    private String userId;
    private String privateChannelName = "";

    /**
     * Overwritten by connectCallback with whichever channel last reported a connection; outgoing
     * chat text is published here, and it is unsubscribed on disconnect.
     */
    private String channelName = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before initComponents, which reads the two origin flags.
        getIntentData();
        setContentView(R.layout.activity_chat);
        setupUI(findViewById(R.id.messagesContainer));
        initComponents();
    }

    private void getIntentData()
    {
        if (getIntent().getExtras() != null)
        {
            Bundle b = getIntent().getExtras();

            // Only one flag is read; if both keys are present, fromHomeActivity stays false.
            if (b.containsKey("fromHelpActivity"))
            {
                this.fromHelpActivity = b.getBoolean("fromHelpActivity");
            }
            else if (b.containsKey("fromHomeActivity"))
            {
                this.fromHomeActivity = b.getBoolean("fromHomeActivity");
            }
        }
    }

    private void initComponents()
    {
        // configure navigation buttons
        ImageView backButton = findViewById(R.id.backButton);
        ImageView menuImageView = findViewById(R.id.menuImageView);

        if (fromHelpActivity || fromHomeActivity)
        {
            menuImageView.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
        else
        {
            backButton.setVisibility(View.GONE);
            menuImageView.setVisibility(View.VISIBLE);
            setMenuEnabled(true);
        }

        //Initialize PPPubnub
        this.ppPubnub =
                new Pubnub(MobileApp.getOperatorSettings().getPubnubPublishKey(), MobileApp.getOperatorSettings().getPubnubSubscribeKey());
        // Subscribing to the default channel first lets its connectCallback set channelName before
        // any private channel exists; a failure is only printed.
        try
        {
            this.ppPubnub.subscribe(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), this.channelCallback);
        }
        catch (PubnubException e)
        {
            e.printStackTrace();
        }

        messagesContainer = findViewById(R.id.messagesContainer);
        messageTextField = findViewById(R.id.messageTextField);

        // Reuses the adapter stored by onStop, so a recreated activity shows the earlier messages;
        // otherwise it starts with an empty list.
        if (MobileApp.getChatActivityAdapter() != null)
        {
            chatAdapter = MobileApp.getChatActivityAdapter();
            messagesContainer.setAdapter(chatAdapter);
        }
        else
        {
            chatAdapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
            messagesContainer.setAdapter(chatAdapter);
        }

        // Called last, after the adapter and the Pubnub client exist, since sendChatRequest and
        // the callbacks use both.
        promptRequestChatSession();
    }

    private void promptRequestChatSession()
    {
        // Yes sends the request; No clears promptOnNavigateBack so navigateBack leaves without
        // asking a second time.
        PDialog requestChatSessionDialog = new PDialog(this,
                Strings.get(R.string.chat_request_chat_support_title),
                Strings.get(R.string.chat_request_chat_support_message),
                this::sendChatRequest,
                () -> {
                    promptOnNavigateBack = false;
                    navigateBack();
                });

        requestChatSessionDialog.setPositiveButtonText(Strings.get(R.string.yes));
        requestChatSessionDialog.setNegativeButtonText(Strings.get(R.string.no));
        requestChatSessionDialog.show();
    }

    /**
     * The negative action is null, so No just closes the dialog and the chat continues.
     */
    private void promptEndChatSession(Runnable onOK)
    {
        PDialog endChatSessionDialog = new PDialog(this,
                Strings.get(R.string.chat_leaving_title),
                Strings.get(R.string.chat_leaving_message),
                onOK,
                null);

        endChatSessionDialog.setPositiveButtonText(Strings.get(R.string.yes));
        endChatSessionDialog.setNegativeButtonText(Strings.get(R.string.no));
        endChatSessionDialog.show();
    }

    /**
     * Uses runOnUiThread because it is called from a Pubnub callback; the dialog is kept in a
     * field so handlePubnubMessage can dismiss it on acceptance.
     */
    private void showConnectingToSupportDialog()
    {
        runOnUiThread(() -> {

            connectingToSupportDialog = new PDialog(this,
                    Strings.get(R.string.chat_connecting_title),
                    Strings.get(R.string.chat_connecting_message),
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });

            // The single button is labelled Cancel and leaves the screen without a further
            // confirmation.
            connectingToSupportDialog.setPositiveButtonText(Strings.get(R.string.cancel));
            connectingToSupportDialog.show();
        });
    }

    private void showConnectedToSupportDialog()
    {
        runOnUiThread(() -> {
            // Acknowledging this dialog starts the no-response timer, so the session clock starts
            // only after the user sees the connection.
            PDialog connectedToSupportDialog = new PDialog(this,
                    Strings.get(R.string.chat_connected_title),
                    Strings.get(R.string.chat_connected_message),
                    this::startChatSessionTimer);

            connectedToSupportDialog.setPositiveButtonText(Strings.get(R.string.ok));
            connectedToSupportDialog.show();
        });
    }

    private void showSessionExpiredDialog(boolean chatSessionContentsEmailedToSupport)
    {
        runOnUiThread(() -> {

            // The flag comes from parseSendEmailResponse; expireChatSession passes false directly
            // when no transcript was emailed.
            String message = chatSessionContentsEmailedToSupport
                    ? Strings.get(R.string.chat_expired_emailed_message)
                    : Strings.get(R.string.chat_expired_message);

            PDialog sessionExpiredDialog = new PDialog(this,
                    Strings.get(R.string.chat_expired_title),
                    message,
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });

            sessionExpiredDialog.setPositiveButtonText(Strings.get(R.string.ok));

            // Skipped when the activity is inactive or finishing, because the expiry can fire
            // after the user has left the screen.
            if (getActivityIsActive() && !isFinishing())
            {
                sessionExpiredDialog.show();
            }
        });
    }

    private void showSessionEndedByAgentDialog()
    {
        runOnUiThread(() -> {

            PDialog requestChatSessionDialog = new PDialog(this,
                    Strings.get(R.string.chat_ended),
                    Strings.get(R.string.chat_closed_by_opsmanuser),
                    () -> {
                        promptOnNavigateBack = false;
                        navigateBack();
                    });

            requestChatSessionDialog.setPositiveButtonText(Strings.get(R.string.ok));
            requestChatSessionDialog.show();
        });
    }

    @Override
    public void onBackButtonClick(View view)
    {
        // Leaves only after the user confirms; the action clears the prompt flag so navigateBack
        // disconnects and goes back in one pass.
        promptEndChatSession(() -> {
            promptOnNavigateBack = false;
            navigateBack();
        });
    }

    public void onSendChatButtonClick(View view)
    {
        // Whitespace-only input is ignored, but the untrimmed text is what gets sent, shown and
        // logged.
        if (!messageTextField.getText().toString().trim().isEmpty())
        {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(messageTextField.getText().toString());
            // Local-time stamp with abbreviated month, day, 12-hour time with seconds and AM/PM;
            // the English locale keeps month and AM/PM names fixed.
            chatMessage.setDate(new SimpleDateFormat("MMM d, h:mm:ss a", Locale.ENGLISH).format(new Date()));
            chatMessage.setMe(true);

            // Goes to channelName, the last connected channel. A successful publish restarts the
            // expiry timer; a failure only shows an alert.
            ppPubnub.publish(channelName, constructChatMessage(messageTextField.getText().toString()), new Callback()
            {
                @Override
                public void successCallback(String channel, Object message)
                {
                    startChatSessionTimer();
                }

                @Override
                public void errorCallback(String channel, PubnubError error)
                {
                    ViewUtils.alert(ChatActivity.this,
                            Strings.get(R.string.error),
                            Strings.get(R.string.chat_message_not_sent));
                }
            });

            // Shown and appended to the transcript right away, before the publish result, so a
            // message whose send failed still appears locally.
            displayMessage(chatMessage);
            this.chatContents += "user: " + chatMessage.getMessage() + "\n\n";
        }
    }

    private void sendChatRequest()
    {
        // constructChatRequest is evaluated before the publish, so privateChannelName and userId
        // are set before the success callback subscribes.
        this.ppPubnub.publish(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), constructChatRequest(), new Callback()
        {
            @Override
            public void successCallback(String channel, Object message)
            {
                showConnectingToSupportDialog();
                try
                {
                    // Connecting to the private channel fires connectCallback, which moves
                    // channelName there so later chat text goes to the private channel.
                    ChatActivity.this.ppPubnub.subscribe(ChatActivity.this.privateChannelName, ChatActivity.this.channelCallback);
                }
                catch (PubnubException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void errorCallback(String channel, PubnubError error)
            {
                PLog.i("pubnub error in channel: " + channel + " : " + error.toString());
                ViewUtils.alert(ChatActivity.this,
                        Strings.get(R.string.error),
                        Strings.get(R.string.chat_message_not_sent));
            }
        });
    }

    private void disconnectChatSession(boolean userInitiatedDisconnect)
    {
        // Stopped first so an expiry cannot fire again during teardown.
        stopChatSessionTimer();

        runOnUiThread(() -> {
            // Clears the same adapter that onStop stores app-wide, so a later reuse starts empty.
            chatAdapter.clearAll();
        });

        if (userInitiatedDisconnect)
        {
            // Only user- or timeout-initiated ends publish a chat_end; an agent-ended session is
            // not echoed back. The empty Callback ignores the result.
            this.ppPubnub.publish(MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), constructChatEnd(), new Callback()
            {
            });
        }

        // Drops both the default channel and the current channelName.
        ppPubnub.unsubscribe(new String[] {MobileApp.getOperatorSettings().getChatSupportDefaultChannel(), this.channelName});
    }

    /**
     * Returns null for null or empty text and on a parse failure; getChatMessage turns null into
     * an empty message.
     */
    private JSONObject getJSON(String data)
    {
        JSONObject json = null;

        if (data != null && !data.isEmpty())
        {
            try
            {
                json = new JSONObject(data);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Copies only the four known keys, leaving fields null for absent ones. A null input yields an
     * empty object, not null; only a JSONException returns null.
     */
    private ChatMessageNative getChatMessage(JSONObject jsonObject)
    {
        ChatMessageNative chatMessageNative = new ChatMessageNative();

        if (jsonObject != null)
        {
            try
            {
                if (jsonObject.has("publish_type"))
                {
                    chatMessageNative.setPublishType(jsonObject.getString("publish_type"));
                }

                if (jsonObject.has("message"))
                {
                    chatMessageNative.setMessage(jsonObject.getString("message"));
                }

                if (jsonObject.has("to_user_type"))
                {
                    chatMessageNative.setToUserType(jsonObject.getString("to_user_type"));
                }

                if (jsonObject.has("to_user_id"))
                {
                    chatMessageNative.setToUserId(jsonObject.getString("to_user_id"));
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }

        return chatMessageNative;
    }

    /**
     * Uses the device locale's default date-time format, unlike the fixed English format of the
     * user's own messages.
     */
    private void showOpsmanUserMessage(String message)
    {
        if (!message.isEmpty())
        {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(message);
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            Date date = new Date();
            chatMessage.setDate(dateFormat.format(date));
            chatMessage.setMe(false);
            displayMessage(chatMessage);
            this.chatContents += "opsman_user: " + chatMessage.getMessage() + "\n\n";
        }
    }

    /**
     * All adapter and view work runs on the UI thread, since callers include Pubnub callbacks.
     */
    private void displayMessage(ChatMessage chatMessage)
    {
        runOnUiThread(() -> {
            chatAdapter.add(chatMessage);
            chatAdapter.notifyDataSetChanged();
            scroll();

            // Clears the input only for the user's own message, after it has been added to the
            // list.
            if (chatMessage.isMe)
            {
                messageTextField.setText("");
            }
        });
    }

    private void scroll()
    {
        // Jumps the list to the newest row by selecting the last index.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * Shared by both subscriptions: connectCallback records the connected channel, and
     * successCallback parses each payload and hands it on.
     */
    private final Callback channelCallback = new Callback()
    {
        @Override
        public void connectCallback(String channel, Object message)
        {
            // With two subscriptions the later connection wins; after the private subscription,
            // this holds the private channel.
            channelName = channel;
        }

        @Override
        public void disconnectCallback(String channel, Object message)
        {
            System.out.println("SUBSCRIBE : DISCONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
        }

        @Override
        public void reconnectCallback(String channel, Object message)
        {
            System.out.println("SUBSCRIBE : RECONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString());
        }

        @Override
        public void successCallback(String channel, Object message)
        {
            System.out.println("SUBSCRIBE successcb... : " + message.toString());

            ChatMessageNative chatMessageNative = getChatMessage(getJSON(message.toString()));

            // Null only when a known key held a value of the wrong JSON type, so such messages are
            // dropped.
            if (chatMessageNative != null)
            {
                handlePubnubMessage(chatMessageNative);
            }
        }

        @Override
        public void errorCallback(String channel, PubnubError error)
        {
            System.out.println("SUBSCRIBE : ERROR on channel " + channel + " : " + error.toString());
        }
    };

    private void handlePubnubMessage(ChatMessageNative chatMessageNative)
    {
        // Messages without to_user_id or addressed to another user are ignored, which filters
        // other traffic on the shared default channel.
        if (chatMessageNative.getToUserId() != null && chatMessageNative.getToUserId().equals(userId))
        {
            // Both fields must match: a chat_message whose to_user_type is "user" is shown and
            // restarts the timer; any other target type is ignored.
            if (chatMessageNative.getPublishType().equals(ChatMessageNativeConstants.CHAT_MESSAGE) &&
                    chatMessageNative.getToUserType().equals(ChatMessageNativeConstants.CUSTOMER))
            {
                // display message and start the session timer again
                startChatSessionTimer();
                showOpsmanUserMessage(chatMessageNative.getMessage());
            }
            else if (chatMessageNative.getPublishType().equals(ChatMessageNativeConstants.CHAT_ACCEPTED))
            {
                // from opsman user
                // Dismiss connecting dialog
                // Show connected dialog
                connectingToSupportDialog.dismiss();
                showConnectedToSupportDialog();
            }
            else if (chatMessageNative.getPublishType().equals(ChatMessageNativeConstants.CHAT_END))
            {
                // from opsman user
                stopChatSessionTimer();
                // false means no chat_end is published back, since the agent ended the session.
                disconnectChatSession(false);
                showSessionEndedByAgentDialog();
            }
        }
    }

    /**
     * Kept as one Runnable instance so removeCallbacks in stopChatSessionTimer finds the one that
     * was posted.
     */
    private final Runnable chatSessionTimer = this::expireChatSession;

    /**
     * Runs on the Handler's thread when the timeout passes without a sent or received message.
     */
    private void expireChatSession()
    {
        disconnectChatSession(true);

        // only email the chat content for logged in users
        if (userId.equals(AppData.getString("PARKER_ID")) && !chatContents.trim().isEmpty())
        {
            // The email request runs on a background thread; parseSendEmailResponse then shows the
            // result dialog through runOnUiThread.
            new Thread(() -> {
                String
                        userName = AppData.getString("USER_FIRST_NAME").trim(),
                        lastName = AppData.getString("USER_LAST_NAME").trim(),
                        emailAddress = AppData.getString("EMAIL_ADDRESS"),
                        phoneNumber = AppData.getString("PHONE_NUMBER");

                // Name examples: "Ann" and "Lee" give "Ann Lee"; "" and "Lee" give "Lee"; "Ann"
                // and "" keep "Ann".
                if (!userName.isEmpty() && !lastName.isEmpty())
                {
                    userName = userName + " " + lastName;
                }
                else if (!lastName.isEmpty())
                {
                    userName = lastName;
                }

                List<String> customerInfoList = new ArrayList<>();

                if (!userName.isEmpty())
                {
                    customerInfoList.add(userName);
                }

                if (!emailAddress.isEmpty())
                {
                    customerInfoList.add(emailAddress);
                }

                if (!phoneNumber.isEmpty())
                {
                    customerInfoList.add(phoneNumber);
                }

                // The body is name, email and phone, each on its own line if non-empty, then a
                // blank line and the trimmed transcript; with no customer info it is the
                // transcript alone.
                String
                        customerInfo = customerInfoList.size() > 0 ? StringUtils.join(customerInfoList, "\n") : "",
                        emailBody = customerInfo + (customerInfo.isEmpty() ? "" : "\n\n") + this.chatContents.trim();

                PResponse response = PRestService.sendEmailForChatSupport(emailBody);
                parseSendEmailResponse(response);
            }).start();
        }
        else
        {
            // no data to send
            showSessionExpiredDialog(false);
        }
    }

    /**
     * A null response, any other status or a parse error all lead to the dialog without the
     * emailed wording.
     */
    private void parseSendEmailResponse(PResponse response)
    {
        boolean success = false;

        if (response.response != null)
        {
            try
            {
                if (response.response.getInt("status") == PRestService.StatusCodes.SUCCESS)
                {
                    success = true;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        showSessionExpiredDialog(success);
    }

    /**
     * Stopping first keeps at most one pending expiry; the timeout in seconds becomes
     * milliseconds, e.g. 300 gives 300000.
     */
    private void startChatSessionTimer()
    {
        stopChatSessionTimer();
        mHandler.postDelayed(this.chatSessionTimer,
                (MobileApp.getOperatorSettings().getChatSupportNoResponseTimeoutSecs() * 1000));
    }

    private void stopChatSessionTimer()
    {
        mHandler.removeCallbacks(this.chatSessionTimer);
    }

    /**
     * Chat text addressed to opsman_user; from_user_id is the userId that constructChatRequest
     * set.
     */
    private JSONObject constructChatMessage(String message)
    {
        JSONObject mMessage = new JSONObject();
        try
        {
            mMessage.put("message", message);
            mMessage.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            mMessage.put("from_user_id", userId);
            mMessage.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            mMessage.put("publish_type", ChatMessageNativeConstants.CHAT_MESSAGE);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return mMessage;
    }

    /**
     * Same envelope as a chat message but without text; the publish_type tells the other side the
     * customer left.
     */
    private JSONObject constructChatEnd()
    {
        JSONObject mMessage = new JSONObject();
        try
        {
            mMessage.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            mMessage.put("from_user_id", userId);
            mMessage.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            mMessage.put("publish_type", ChatMessageNativeConstants.CHAT_END);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return mMessage;
    }

    /**
     * Each call makes a new random privateChannelName and sets userId, so it must run before
     * subscribing to the private channel.
     */
    private JSONObject constructChatRequest()
    {
        JSONObject mMessage = new JSONObject();
        JSONObject mChloeMessage = new JSONObject();
        try
        {
            privateChannelName = UUID.randomUUID().toString();
            mMessage.put("to_user_type", ChatMessageNativeConstants.OPSMAN_USER);
            mMessage.put("from_user_type", ChatMessageNativeConstants.CUSTOMER);
            mMessage.put("publish_type", ChatMessageNativeConstants.CHAT_REQUEST);

            mChloeMessage.put("channel_name", privateChannelName);

            // Logged-in users send their stored profile; guests use the channel UUID as their id
            // and a fixed placeholder name.
            if (AppData.has("PARKER_ID"))
            {
                userId = AppData.getString("PARKER_ID");
                mMessage.put("from_user_id", userId);
                mChloeMessage.put("first_name", AppData.getString("USER_FIRST_NAME"));
                mChloeMessage.put("last_name", AppData.getString("USER_LAST_NAME"));
                mChloeMessage.put("email", AppData.getString("EMAIL_ADDRESS"));
                mChloeMessage.put("phone", AppData.getString("PHONE_NUMBER"));
            }
            else
            {
                userId = privateChannelName;
                mMessage.put("from_user_id", userId);
                mChloeMessage.put("first_name", ChatMessageNativeConstants.UNREGISTERED_USER);
                mChloeMessage.put("last_name", "");
            }

            // The profile object, including the private channel name, travels only as this
            // encrypted "chloe" value.
            mMessage.put("chloe", EncryptionUtil.encryptParams(mChloeMessage.toString()));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return mMessage;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stores the adapter app-wide so a new instance of this screen can show the same messages.
        MobileApp.setChatActivityAdapter(this.chatAdapter);

    }

    /**
     * The first pass asks for confirmation, and its action disconnects, clears the flag and calls
     * again; the second pass disconnects and navigates.
     */
    @Override
    public void navigateBack()
    {
        if (promptOnNavigateBack)
        {
            promptEndChatSession(() -> {
                disconnectChatSession(true);
                promptOnNavigateBack = false;
                navigateBack();
            });
        }
        else
        {
            disconnectChatSession(true);
            super.navigateBack();
        }
    }

    /**
     * Returns false to block immediate side-menu navigation; it happens only through the
     * confirmation's action.
     */
    @Override
    public boolean isNavigateWithSideMenuAllowed()
    {
        promptEndChatSession(() -> {
            disconnectChatSession(true);
            forceAttemptedNavigationWithSideMenu();
        });

        return false;
    }

    /**
     * Wire values for publish_type and the user type fields, plus the guest placeholder name.
     */
    private final class ChatMessageNativeConstants
    {
        public static final String CHAT_INIT = "chat_init";
        static final String CHAT_MESSAGE = "chat_message";
        static final String CHAT_ACCEPTED = "chat_accepted";
        static final String CHAT_REQUEST = "chat_request";
        static final String CHAT_END = "chat_end";
        static final String OPSMAN_USER = "opsman_user";
        /**
         * The customer side is sent and matched as "user".
         */
        static final String CUSTOMER = "user";
        static final String UNREGISTERED_USER = "Unregistered User";
    }

    /**
     * Incoming message as parsed by getChatMessage; fields stay null for keys absent from the
     * JSON.
     */
    public class ChatMessageNative
    {
        String message, publishtype, touserid, tousertype;

        ChatMessageNative()
        {
        }

        void setPublishType(String publishType)
        {
            this.publishtype = publishType;
        }

        void setToUserType(String toUserType)
        {
            this.tousertype = toUserType;
        }

        void setToUserId(String toUserId)
        {
            this.touserid = toUserId;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        String getPublishType()
        {
            return this.publishtype;
        }

        String getToUserType()
        {
            return this.tousertype;
        }

        String getToUserId()
        {
            return this.touserid;
        }

        public String getMessage()
        {
            return this.message;
        }

    }

    /**
     * Row model for ChatAdapter; isMe marks the local user's own messages and decides whether the
     * input is cleared.
     */
    public class ChatMessage
    {
        private boolean isMe;
        private String message;
        private String dateTime;

        public boolean getIsMe()
        {
            return this.isMe;
        }

        public String getMessage()
        {
            return this.message;
        }

        public String getDate()
        {
            return this.dateTime;
        }

        public void setMe(boolean isMe)
        {
            this.isMe = isMe;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public void setDate(String date)
        {
            this.dateTime = date;
        }
    }
}
