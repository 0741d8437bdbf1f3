/*
 * Builds an alert dialog with one text field for entering a repair order number. The field takes
 * digits only unless the alphanumeric setting is on. OK passes the text to the
 * OnNumberEnteredListener, while Cancel has no handler and only closes the dialog. The typed text
 * is saved into and restored from the instance state bundle, so it survives recreation.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

class RoNumberDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    private final EditText input;
    private final OnNumberEnteredListener listener;

    public RoNumberDialog(Context context, OnNumberEnteredListener l, String initialText)
    {
        super(context);
        listener = l;

        setTitle(R.string.ro_number);
        setIcon(android.R.drawable.ic_menu_set_as);
        // Set up the buttons
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.button_ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.button_cancel),
            (DialogInterface.OnClickListener)null);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.stringpickerdialog, null);
        setView(layout);
        input = (EditText)layout.findViewById(R.id.stringPickerDialogEditText);
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean alphanumericRoNumbers = appPrefs.getBoolean(context.getString(R.string.settings_behavior_ronumber_key),
            false);
        if(!alphanumericRoNumbers)
        {
            // Numeric input is the default because the setting defaults to false.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if(initialText != null)
        {
            input.append(initialText);
        }
        input.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    // Asks for the soft keyboard to stay shown whenever the field gains focus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if(listener != null)
        {
            input.clearFocus();
            // The text is passed as typed and may be empty; no check is made here, and the field
            // itself is handed over too.
            listener.onNumberEntered(input, input.getText().toString());
        }
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle savedInstanceState = super.onSaveInstanceState();

        // The same key is read back in onRestoreInstanceState.
        savedInstanceState.putString("RoNumberPickerText", input.getText().toString());

        return savedInstanceState;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives null, which setText shows as an empty field; the saved text replaces
        // whatever super restored.
        String text = savedInstanceState.getString("RoNumberPickerText");
        input.setText(text);
    }

    public interface OnNumberEnteredListener
    {
        void onNumberEntered(EditText input, String numberToUse);
    }
}
