/*
 * Base for two-button confirmation dialogs: the constructor only stores the texts, the shared
 * layout is inflated and filled in onCreate, and both buttons report to the subclass's onClick,
 * which tells them apart by view id.
 */
package co.jalmevio;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public abstract class DialogPopup extends Dialog implements View.OnClickListener
{
    private String title;
    private String body;
    private String confirmation;
    /**
     * These views stay null until onCreate runs when the dialog is first shown, so subclasses may
     * only use them from then on.
     */
    protected TextView titleTextView;
    protected TextView bodyTextView;
    protected Button confirmButton;
    protected Button cancelButton;
    protected Activity activity;
    protected ProgressDialog progressDialog;

    public DialogPopup(Activity activity,
                       ProgressDialog progressDialog,
                       String title,
                       String body,
                       String confirmation)
    {
        super(activity);
        this.activity = activity;

        this.progressDialog = progressDialog;

        this.title = title;
        this.body = body;
        this.confirmation = confirmation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_logout_confirm);

        titleTextView = (TextView) findViewById(R.id.title_label);
        bodyTextView = (TextView) findViewById(R.id.notification_body);
        confirmButton = (Button) findViewById(R.id.confirm);
        cancelButton = (Button) findViewById(R.id.cancel);

        titleTextView.setText(title);
        bodyTextView.setText(body);
        confirmButton.setText(confirmation);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
}
