/*
 * An EditTextPreference that stores the SHA-1 hex of the entered text instead of the text itself,
 * and stores null for an empty entry. getText returns null, so the edit dialog never shows the
 * stored hash. onSetInitialValue restores the persisted value without hashing it again.
 */
package com.alvodor.youtuze;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.google.api.client.util.Charsets;
import com.google.common.hash.Hashing;

public class HashedEditTextPreference extends EditTextPreference {
        public HashedEditTextPreference(Context context) {
            super(context);
        }

        public HashedEditTextPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HashedEditTextPreference(Context context, AttributeSet attrs,
                                        int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public String getText() {
            // The superclass value is read but discarded, so the edit field always opens empty.
            super.getText();
            return null;
        }

        @Override
        public void setText(String text) {
            // An empty entry is passed on as null rather than hashed.
            if(!text.isEmpty())
                text = Hashing.sha1().hashString(text, Charsets.UTF_8).toString();
            else
                text = null;

            super.setText(text);
        }

        @Override
        protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
            defaultValue = restoreValue ? getPersistedString(null) : (String) defaultValue;
            // This calls the superclass setter directly, so a restored hash or a default value is
            // stored as it is and not hashed a second time.
            super.setText((String)defaultValue);
          }
}
