/*
 * Rewrites styled text by deleting or swapping character spans, trims whitespace from any
 * CharSequence, and builds text in a single colour. replaceAll asks a SpanConverter to build each
 * new span from the old one. CustomUrlSpanConverter is one such converter: it turns each URLSpan
 * into a CustomUrlSpan, so a click reaches a listener as the view plus the URL.
 */
package com.talvetix.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Helpers for dealing with styled Spannable text.
 *
 * Example usage:
 *   Spanned originalSpanned...
 *   Spannable convertedSpannable = RichTextUtils.replaceAll(originalSpanned, URLSpan.class, new CustomUrlSpanConverter(new CustomUrlSpan.OnCustomUrlSpanClickListener() {
 *       @Override
 *       public void onClick(View widget, String url) {
 *           ...
 *       }
 *   }));
 */
public class RichTextUtils {
    /**
     * Deletes the text covered by each span of the given type, not just the span itself, from a
     * copy of the original. For example, "see link here" with a link span over "link " yields "see
     * here".
     */
    public static <A extends CharacterStyle> Spannable removeAll(Spanned original, Class<A> typeToRemove) {
        SpannableStringBuilder result = new SpannableStringBuilder(original);
        CharacterStyle[] allSpans = original.getSpans(0, original.length(), typeToRemove);
        // Start and end offsets come from the unchanged original, while the deletions happen in
        // result.
        for(int i = allSpans.length - 1; i >= 0; --i) {
            result.delete(original.getSpanStart(allSpans[i]), original.getSpanEnd(allSpans[i]));
        }
        return result;
    }

    /**
     * Works on a copy and swaps every span of the given type for the converter's output at the
     * same start, end and flags; the characters themselves are unchanged.
     */
    public static <A extends CharacterStyle, B extends CharacterStyle> Spannable replaceAll(Spanned original, Class<A> typeToRemove, SpanConverter<A, B> replacementFactory) {
        SpannableString result = new SpannableString(original);
        A[] allSpans = result.getSpans(0, result.length(), typeToRemove);
        for(A span : allSpans) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int spanFlags = result.getSpanFlags(span);
            result.removeSpan(span);
            result.setSpan(replacementFactory.convert(span), start, end, spanFlags);
        }
        return result;
    }

    /**
     * Null input returns null. For example, with "  ab " the end scan stops at index 3 and the
     * start scan at index 2, so subSequence(2, 4) gives "ab".
     */
    public static CharSequence trim(CharSequence textToTrim) {
        if(textToTrim == null) {
            return null;
        } else {
            int max = textToTrim.length();
            int end = max;

            // end settles on the last non-whitespace index, or -1 when the text is empty or all
            // whitespace.
            while (--end >= 0 && Character.isWhitespace(textToTrim.charAt(end))) {
                // do nothing
            }

            // Empty or all-whitespace input yields an empty subsequence of the same text, not
            // null.
            if (end < 0) {
                return textToTrim.subSequence(0, 0);
            } else {
                int start = -1;

                // This scan cannot run past end, because index end is known to hold a
                // non-whitespace character.
                while (++start < max && Character.isWhitespace(textToTrim.charAt(start))) {
                    // do nothing
                }

                return textToTrim.subSequence(start, end + 1);
            }
        }
    }

    /**
     * Colours the whole string; the inclusive-inclusive flag makes text later inserted at either
     * edge take the colour too.
     */
    public static CharSequence stringWithColor(String string, int color) {
        Spannable colored = new SpannableString(string);
        colored.setSpan(new ForegroundColorSpan(color), 0, colored.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return colored;
    }

    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
        public B convert(A span);
    }

    /**
     * Clickable span that carries its URL and hands it to the listener on click; with no listener
     * set, a click does nothing.
     */
    public static class CustomUrlSpan extends ClickableSpan {
        public interface OnCustomUrlSpanClickListener {
            public void onClick(View widget, String url);
        }

        private final String _url;
        private OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url) {
            _url = url;
        }

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            _url = url;
            _listener = listener;
        }

        public CustomUrlSpan setOnClickListener(OnCustomUrlSpanClickListener listener) {
            _listener = listener;
            return this;
        }

        @Override
        public void onClick(View widget) {
            if(_listener != null) {
                _listener.onClick(widget, _url);
            }
        }
    }

    /**
     * Converter for replaceAll that keeps each URLSpan's URL and attaches the same listener to
     * every replacement span.
     */
    public static class CustomUrlSpanConverter implements RichTextUtils.SpanConverter<URLSpan, CustomUrlSpan> {
        private final CustomUrlSpan.OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpanConverter(CustomUrlSpan.OnCustomUrlSpanClickListener listener) {
            _listener = listener;
        }

        @Override
        public CustomUrlSpan convert(URLSpan span) {
            return new CustomUrlSpan(span.getURL()).setOnClickListener(_listener);
        }
    }
}
