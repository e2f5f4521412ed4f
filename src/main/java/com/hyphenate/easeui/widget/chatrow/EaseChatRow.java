/*
 * Base for one chat-list row. The constructor stores the message, position and adapter, builds an
 * inflater, then calls the inflate hook and the find-view hook once each. setUpView later rebinds
 * the same row to another message and position and asks the subclass to fill its views.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.hyphenate.chat.EMMessage;

/**
 * A message row of a chat list; subclasses inflate, find their views and fill them from the message.
 */
public abstract class EaseChatRow extends LinearLayout {
    protected Context context;
    protected EMMessage message;
    protected int position;
    protected BaseAdapter adapter;
    protected LayoutInflater inflater;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        inflater = LayoutInflater.from(context);
        // The hooks run in this order, so a subclass can look up children only after it has
        // inflated them.
        onInflateView();
        onFindViewById();
    }

    public void setUpView(EMMessage message, int position) {
        this.message = message;
        this.position = position;
        onSetUpView();
    }

    protected abstract void onInflateView();

    protected abstract void onFindViewById();

    protected abstract void onSetUpView();

    /** Called when the message's state changed. */
    protected abstract void onUpdateView();

    protected abstract void onBubbleClick();
}
