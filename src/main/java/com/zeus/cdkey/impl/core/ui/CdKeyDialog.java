/*
 * Shows the CD-key dialog in the RateDialog style and wires its three buttons in onCreate: the
 * redeem button goes to InputClickListener with this dialog as its owner, close dismisses it, and
 * the help link opens a second dialog. The input field, the pending flag and the listener are
 * package-visible so that InputClickListener and UseCdKeyCallback can read and clear them.
 */
package com.zeus.cdkey.impl.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixtafen.colorbynumber.R;
import com.zeus.cdkey.api.OnUseCdKeyListener;

/**
 * The SDK's own CD-key dialog: a code field whose button redeems through
 * {@link InputClickListener}, a help link and a close button. The result goes to the opener's
 * listener.
 */
public class CdKeyDialog extends Dialog {

    static final String TAG = "com.zeus.cdkey.ui";

    EditText inputEdit;
    /**
     * True while a redeem is pending; UseCdKeyCallback clears it.
     */
    boolean isRequesting;

    final OnUseCdKeyListener listener;

    public CdKeyDialog(Context context, OnUseCdKeyListener listener) {
        super(context, R.style.RateDialog);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cdk);
        // Looked up after setContentView, because before it the dialog has no view tree for
        // findViewById to search.
        inputEdit = findViewById(R.id.input);
        findViewById(R.id.button).setOnClickListener(new InputClickListener(this));
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.qa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new help dialog is built on each tap of the help link; its close and its
                // button both only dismiss it, so the CD-key dialog stays open underneath.
                final Dialog help = new Dialog(getContext(), R.style.RateDialog);
                help.setContentView(R.layout.dialog_cdk2);
                final View.OnClickListener close = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        help.dismiss();
                    }
                };
                help.findViewById(R.id.close).setOnClickListener(close);
                help.findViewById(R.id.button).setOnClickListener(close);
                help.show();
            }
        });
    }
}
