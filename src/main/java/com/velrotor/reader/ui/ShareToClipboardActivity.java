package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The "copy to clipboard" target of the share chooser: puts the shared text (ACTION_SEND,
 * text/plain, EXTRA_TEXT) on the clipboard and closes.
 */
public class ShareToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Any other action or type leaves the clipboard untouched; the screen closes either way.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The subject, which may be absent, becomes the clip's label.
            clipboard.setPrimaryClip(ClipData.newPlainText(intent.getStringExtra(Intent.EXTRA_SUBJECT), text));
        }
        finish();
    }
}
