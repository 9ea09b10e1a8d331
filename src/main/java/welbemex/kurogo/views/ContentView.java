/*
 * Wraps a fragment's web view in a frame. It listens for the page-content broadcast only while
 * attached to a window, and hands the received content and options to the fragment. The receiver
 * is registered on attach and removed on detach, so these two calls must stay paired.
 */
package welbemex.kurogo.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.FrameLayout;

import welbemex.kurogo.fragment.KurogoFragment;
import welbemex.kurogo.page.model.PageOptions;

/**
 * A fragment's page: holds its web view, and while on screen shows the stale content that
 * CacheInterceptor broadcasts after a background refresh.
 */
public class ContentView extends FrameLayout {
    public static final String ACTION_BROADCAST = "welbemex.kurogo.action.PAGE_CONTENT";

    private final KurogoFragment fragment;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras named "PageContent" and "PageOptions" must match what the sender puts in;
            // a missing extra arrives as null.
            fragment.showContent(intent.getStringArrayExtra("PageContent"),
                    (PageOptions) intent.getSerializableExtra("PageOptions"));
        }
    };

    public ContentView(Context context, KurogoFragment fragment) {
        super(context);
        this.fragment = fragment;
        addView(fragment.webView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered as not exported, so only broadcasts sent from within this app reach the
        // receiver.
        getContext().registerReceiver(receiver, new IntentFilter(ACTION_BROADCAST), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering a receiver that is not registered throws, which is why this must mirror
        // the registration in onAttachedToWindow.
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
