/*
 * Shows the user's messages in a list and keeps it current. onViewCreated builds the adapter
 * straight from messageService.getMessages(). onActivityCreated then starts loader 0, and each
 * MessagesLoader result replaces the adapter's data in onLoadFinished, which also switches between
 * the list and a waiting text. Tapping a row marks the message read through the service, flags the
 * row in the adapter and sends a usage log. The fragment is handed to the action bar helper as a
 * click listener, and its onClick opens the suggestions dialog.
 */
package com.nordenia.stencil.lib.ui.message;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.ui.adapter.CustomAdapterMessage;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.suggestions.SuggestionsDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.List;

public class MessagesFragment extends BaseFragment implements
        CustomAdapterMessage.OnMessageClickListener,
        LoaderManager.LoaderCallbacks<List<Messages>>, View.OnClickListener {

    @Inject
    private MessagesService messageService;
    @Inject
    private TTAHelper ttaService;
    private ListView list;
    private CustomAdapterMessage adapter;
    /**
     * Category string passed as the second argument of every usage log this fragment sends.
     */
    private final String ttaTitle = "Messages";
    private TextView textWaitDownload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list = (ListView) view.findViewById(R.id.stencil__messages_main_list);
        textWaitDownload = (TextView) view.findViewById(R.id.stencil__messages_available_text);

        // Create action bar
        String title = getString(R.string.stencil__message_title);
        ActionBarCustomizationUtil.makeActionBar(title, "", R.drawable.ic_mail, this, getActivity());

        // Build Adapter
        adapter = new CustomAdapterMessage(getActivity(), messageService.getMessages(), ttaService);
        adapter.setOnMessageClickListener(this);
        list.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the adapter already exists when onLoadFinished swaps data
        // into it. initLoader reuses an existing loader with id 0 rather than creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Messages>> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<List<Messages>> cl = new MessagesLoader(getActivity(), messageService);
        // Sets a minimum of 100 ms between loads, so rapid content changes reach the list at most
        // that often.
        cl.setUpdateThrottle(100);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<List<Messages>> loader, List<Messages> data) {
        adapter.swap(data);
        adapter.notifyDataSetChanged();
        // An empty result hides the list and shows the waiting text instead; any row brings the
        // list back.
        if (adapter.getCount() != 0) {
            list.setVisibility(View.VISIBLE);
            textWaitDownload.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.GONE);
            textWaitDownload.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Messages>> loader) {
    }

    @Override
    public void onClick(View v) {
        new SuggestionsDialogFragment().show(getActivity().getSupportFragmentManager(),"dialogSuggestions");
    }

    @Override
    public void OnMessageClick(int position, Messages message) {
        // Indicamos que el mensaje ya fue leido
        messageService.setAsReaded(message.getId());

        // Marcamos la fila como ya leida
        adapter.setClick(position);
        adapter.notifyDataSetChanged();

        // Usage tracking
        if (!message.getOpened()) {
            // Chosen by message.getOpened(): a message not yet opened logs ViewContent, an already
            // opened one logs CloseContent, both with the message title.
            ttaService.sendLog("ViewContent", ttaTitle, message.getTitle(), "", "", "");
        } else {
            ttaService.sendLog("CloseContent", ttaTitle, message.getTitle(), "", "", "");
        }
    }

}
