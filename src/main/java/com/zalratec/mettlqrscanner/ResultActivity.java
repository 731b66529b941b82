/*
 * Shows the text that MainActivity passed in the "url" extra and offers copy and rescan actions.
 * Rescan, from either the button or the back key, finishes this activity and starts a new
 * MainActivity, which asks for permission and scans again. Copy puts the same text on the
 * clipboard as plain text and confirms with a toast.
 */
package com.zalratec.mettlqrscanner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ResultActivity extends AppCompatActivity {

    Button rescanButton;
    Button copyButton;
    TextView scannedResultTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        String url = getIntent().getStringExtra("url");

        defineComponents(url);

    }

    @Override
    public void onBackPressed() {
        // A new MainActivity is started before the default back handling runs, so going back leads
        // to a new scan.
        rescanAction();
        super.onBackPressed();
    }

    private void rescanAction() {
        Intent i = new Intent(ResultActivity.this, MainActivity.class);
        // Finishing first keeps this screen off the back stack, so the new scanner is not stacked
        // over an old result.
        ResultActivity.this.finish();
        startActivity(i);
    }

    private void copyToClipBoard(Context context, String url) {
        ClipboardManager myclipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "URL" is only the clip's label; the clip's content is the scanned text.
        ClipData myclip = ClipData.newPlainText("URL", url);
        myclipboard.setPrimaryClip(myclip);

        Toast.makeText(
                        ResultActivity.this.getApplicationContext(),
                        "URL copied successfully",
                        Toast.LENGTH_SHORT)
                .show();
    }

    private void defineComponents(String url) {
        scannedResultTextView = findViewById(R.id.text);
        scannedResultTextView.setText(url);
        copyButton = findViewById(R.id.copyBtn);
        rescanButton = findViewById(R.id.resetBtn);
        rescanButton.setOnClickListener(view -> rescanAction());
        // The lambda captures the url read in onCreate, so copying always uses the text from the
        // starting intent.
        copyButton.setOnClickListener(view -> copyToClipBoard(getApplicationContext(), url));
    }
}
