package com.google.android.inputmethod.latin.dictionarypack;

import android.app.Activity;
import android.os.Bundle;

/** The start: shows the popup, which runs an update by hand. */
public class UpdateByHandActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When re-created, the framework restores the popup itself
        if (null == savedInstanceState) new UpdateProgress().show(getFragmentManager(), null);
    }
}
