/*
 * Builds the agreement-and-privacy sentence as a SpannableString in which the two embedded titles
 * are tappable and open a fixed web page through Utils.skipBrowser. The type argument picks the
 * string template and which parts are greyed: 0 greys only the text between the titles, and any
 * other value greys everything except the titles. The clickable spans only receive taps when the
 * TextView showing the result has a link movement method.
 */
package com.mivarex.prescreen.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.mivarex.prescreen.R;

public class SpannStringUtils {

    /**
     * Both templates take the agreement title and the privacy title as format arguments, and their
     * positions are found again afterwards with indexOf.
     */
    public static SpannableString clickProtoPolicySpan(final Context context, int type){
        SpannableString ss;
        // The two listeners share the browser title resource and differ only in the page address;
        // both capture context for use at click time.
        final View.OnClickListener protocolListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.skipBrowser(context, context.getString(R.string.protocol_or_policy_browser_title),
                        "http://www.vendor.example/cn/about/user-agreement/prescreen/");
            }
        };
        final View.OnClickListener privacyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.skipBrowser(context,
                        context.getString(R.string.protocol_or_policy_browser_title),
                        "http://www.vendor.example/cn/about/user-privacy/prescreen/");
            }
        };
        final String protocol = context.getString(R.string.bs_settings_protocol);
        final String policy = context.getString(R.string.bs_settings_privacy);
        if (type == 0){
            final String contentText = context.getString(R.string.bs_settings_about_protocol, protocol, policy);
            ss = new SpannableString(contentText);
            // indexOf returns the first occurrence, so each title must appear in the formatted
            // text, and the agreement title must come before the privacy title, for the ranges
            // below to be valid.
            int protocol_index = contentText.indexOf(protocol);
            int privacy_index = contentText.indexOf(policy);
            // Only the gap between the titles is greyed: in "A and B", with A at 0 and B at 6, the
            // grey span runs from 1 to 6.
            ss.setSpan(new ForegroundColorSpan(Color.GRAY),
                    protocol_index + protocol.length(), privacy_index,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // INCLUSIVE_EXCLUSIVE lets text inserted at a title's start join its clickable span,
            // but not text inserted at its end.
            ss.setSpan(new SpannableClick(protocolListener), protocol_index,
                    protocol_index + protocol.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new SpannableClick(privacyListener), privacy_index,
                    privacy_index + policy.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }else{
            String contentText = context.getString(R.string.bs_news_protocol_policy, protocol, policy);
            ss = new SpannableString(contentText);
            int protocol_index = contentText.indexOf(protocol);
            int privacy_index = contentText.indexOf(policy);
            // Three grey spans cover the prefix, the gap between the titles and the suffix, so
            // only the two titles keep the TextView's own colour.
            ss.setSpan(new ForegroundColorSpan(Color.GRAY),
                    0, protocol_index,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.GRAY),
                    protocol_index + protocol.length(), privacy_index,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.GRAY),
                    privacy_index + policy.length(), contentText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new SpannableClick(protocolListener), protocol_index,
                    protocol_index + protocol.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new SpannableClick(privacyListener), privacy_index,
                    privacy_index + policy.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return ss;
    }

    /**
     * ClickableSpan's abstract onClick(View) and View.OnClickListener's method share one
     * signature, so this single override meets both and forwards every click to the wrapped
     * listener.
     */
    private static class SpannableClick extends ClickableSpan implements
            View.OnClickListener {

        private final View.OnClickListener mListener;

        public SpannableClick(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View view) {
            mListener.onClick(view);
        }

    }
}
