/*
 * Shows one conversation and sends messages to it over Retrofit. onCreate reads the signed-in
 * user, the current event and the other person's id, then builds the list. Each onResume reloads
 * the whole thread, replaces the list and marks the last message read when the other person sent
 * it. send posts one message and appends the server's copy. Both calls finish in UiCallback.done
 * on the main thread, where a missing reply or body goes to failed.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A conversation with one person (extra "personID", int) in the current event: the messages from
 * the server, oldest first, and a box to send a new one.
 */
public class ChatActivity extends ToolbarActivity {

    /**
     * Id of the other person; 0 when the intent carries no personID extra.
     */
    private int personID;
    private Person user;
    private Event event;
    private Chat.Calls calls;

    private ListView listView;
    private EditText editMessage;
    private Button buttonSend;
    private ArrayAdapter<Chat> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        personID = getIntent().getIntExtra("personID", 0);
        calls = NetworkHelper.getRetrofit().create(Chat.Calls.class);

        // the other person's name, also taken from their messages once loaded
        Person person = globalContents.getCurrentPerson();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The cached current person's name is used only when that person is this chat's partner.
        // Otherwise a generic title stands until messages arrive.
        getSupportActionBar().setTitle(person != null && person.getPersonID() == personID
                ? person.getName() : getString(R.string.chat_title));

        listView = (ListView) findViewById(R.id.listView);
        editMessage = (EditText) findViewById(R.id.editMessage);
        buttonSend = (Button) findViewById(R.id.buttonSend);

        adapter = new ArrayAdapter<Chat>(this, R.layout.adapter_chat_message) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_chat_message, parent, false);
                }
                // getDate holds seconds and is multiplied by 1000L (a long, so there is no int
                // overflow) to get Date's milliseconds. For example, 1500000000 becomes
                // 1500000000000.
                Chat chat = getItem(position);
                // A message counts as mine when its sender is the signed-in user. It is aligned to
                // the end with the mine bubble; any other sender's message sits at the start with
                // the other bubble.
                boolean mine = chat.getSenderID() == user.getPersonID();
                ((LinearLayout) convertView).setGravity(mine ? Gravity.END : Gravity.START);
                convertView.findViewById(R.id.layoutBubble).setBackgroundResource(
                        mine ? R.drawable.chat_bubble_mine : R.drawable.chat_bubble_other);
                ((TextView) convertView.findViewById(R.id.chatMessage)).setText(chat.getMessage());
                ((TextView) convertView.findViewById(R.id.chatTime)).setText(
                        new SimpleDateFormat("dd/MM HH:mm").format(new Date(chat.getDate() * 1000L)));
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen always refetches the whole thread.
        calls.get(user.getTokenID(), event.getEventID(), personID).enqueue(new UiCallback<List<JsonResponse>>(this) {
            @Override
            void done(Response<List<JsonResponse>> response) {
                if (response == null || response.body() == null) {
                    failed(response);
                    return;
                }
                // The list is cleared before the refill so a reload never shows a message twice.
                adapter.clear();
                for (JsonResponse item : response.body()) {
                    Chat chat = new Chat(item.self);
                    adapter.add(chat);
                    // A message from the other person carries their Person, whose name replaces
                    // the provisional title.
                    if (chat.getSenderID() == personID) {
                        getSupportActionBar().setTitle(chat.getSender().getName());
                    }
                }
                // Messages arrive oldest first, so the last index is the newest one.
                listView.setSelection(adapter.getCount() - 1);
                // what the other person wrote is now read
                if (!adapter.isEmpty()) {
                    Chat last = adapter.getItem(adapter.getCount() - 1);
                    // Only the last message is checked. If someone other than the user sent it and
                    // it is not yet viewed, it is marked viewed with the user's token and the
                    // event, then stored locally.
                    if (last.getSenderID() != user.getPersonID() && !last.isViewed()) {
                        last.setViewed(true, user.getTokenID(), event, ChatActivity.this);
                        last.saveToBD(ChatActivity.this);
                    }
                }
            }
        });
    }

    private void send() {
        String message = editMessage.getText().toString().trim();
        if (message.isEmpty()) {
            return;
        }
        // The button stays disabled until a reply or failure reaches done, so a second tap can't
        // send the same text twice.
        buttonSend.setEnabled(false);
        calls.create(user.getTokenID(), event.getEventID(), personID, message).enqueue(new UiCallback<JsonResponse>(this) {
            @Override
            void done(Response<JsonResponse> response) {
                buttonSend.setEnabled(true);
                if (response == null || response.body() == null) {
                    failed(response);
                    return;
                }
                // The server's copy is appended instead of reloading the thread. The box is
                // cleared only after success, so the text of a failed send stays for another try.
                adapter.add(new Chat(response.body().self));
                listView.setSelection(adapter.getCount() - 1);
                editMessage.setText("");
            }
        });
    }

    /**
     * A 401 reply posts UnauthorizedEvent so the application signs the user out. Every failure,
     * including the null response of a network error, also shows the network snackbar.
     */
    private void failed(Response<?> response) {
        if (response != null && response.code() == 401) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        }
        SnackbarHelper.make(listView, R.string.networking_network_error);
    }

    /**
     * Hands a reply (null when the call failed) to the main thread: Retrofit may call back on its own.
     */
    abstract static class UiCallback<T> implements Callback<T> {
        private final Activity activity;

        UiCallback(Activity activity) {
            this.activity = activity;
        }

        abstract void done(Response<T> response);

        @Override
        public void onResponse(Call<T> call, final Response<T> response) {
            // Moves done onto the main thread, since the adapter and views are touched there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    done(response);
                }
            });
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // A network failure is passed on as a null response, which each done treats like a
            // missing body.
            onResponse(call, null);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
