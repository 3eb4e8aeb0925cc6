/*
 * Stand-in for Google Analytics v4's HitBuilders: each builder collects the hit's parameters
 * under the Measurement Protocol's names.
 */
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> params = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        public final T set(String name, String value) {
            if (name != null) {
                params.put(name, value);
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public final T setAll(Map<String, String> values) {
            if (values != null) {
                params.putAll(values);
            }
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        /** Campaign parameters (utm_*) of a URL. */
        @SuppressWarnings("unchecked")
        public T setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url);
            String[][] names = {{"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
                    {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"utm_id", "&ci"}, {"gclid", "&gclid"}};
            for (String[] name : names) {
                String value = uri.isHierarchical() ? uri.getQueryParameter(name[0]) : null;
                if (value != null) {
                    set(name[1], value);
                }
            }
            return (T) this;
        }

        /**
         * Returns a copy of just the parameters set so far; the library's builder also folds in
         * the products, promotions and impressions added to it, which this stub has no methods to
         * take.
         */
        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            set("&t", "timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("&utc", category);
        }

        public TimingBuilder setVariable(String variable) {
            return set("&utv", variable);
        }

        public TimingBuilder setValue(long value) {
            return set("&utt", Long.toString(value));
        }

        public TimingBuilder setLabel(String label) {
            return set("&utl", label);
        }
    }
}
