/*
 * Edits one custom field row through the content resolver. ACTION_INSERT creates a row on first
 * creation and keeps its URI across re-creation through the saved instance state. ACTION_EDIT
 * opens an existing row and disables its type buttons. onResume loads the name and type into the
 * views and onPause writes them back, so the row is saved whenever the screen leaves the
 * foreground, while Save only sets the result and finishes. A row whose name is empty when the
 * activity finishes is deleted, and the deleted flag stops any later write to it.
 */
package com.Ralnoza.RepairOrderManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.firebase.crash.FirebaseCrash;

public class CustomFieldEditor extends AppCompatActivity implements View.OnClickListener
{
    private Uri fieldUri;
    private EditText nameEditText;
    private String fieldType;

    /**
     * Set only once a delete actually removed a row; onPause checks it so a removed row is not
     * updated again.
     */
    private boolean deleted = false;

    private final String[] PROJECTION = {
            "field_name",
            "field_type",
    };

    private void deleteCustomField()
    {
        AppLog.log(Log.VERBOSE, "CustomFieldEditor", "deleteCustomField()");
        // A later call after a successful delete skips the resolver and only sets the result and
        // finishes.
        if (!deleted)
        {
            // using ContentResolver.delete() here
            int deleteCount = getContentResolver().delete(fieldUri, null, null);
            if (deleteCount > 0)
            {
                deleted = true;
            }
        }
        // The result is CANCELED even when no row was removed, so the caller gets no URI for a
        // discarded field.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSave:
                // finish() hands on the result set so far, so it is set here; onPause deletes a
                // nameless row.
                setResult(TextUtils.isEmpty(nameEditText.getText().toString()) ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(fieldUri));
                finish();
                return;
            case R.id.btnClear:
                // With an empty name there is nothing to keep, so the row is removed without
                // asking; a named field needs confirmation first.
                if (TextUtils.isEmpty(nameEditText.getText().toString())) {
                    deleteCustomField();
                    return;
                }
                new AlertDialog.Builder(this).setMessage(R.string.dialog_delete_customfield_message).setCancelable(true).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteCustomField();
                    }
                }).setNegativeButton(R.string.dialog_no, null).create().show();
                return;
            // The group only gets this listener in edit mode, where its buttons are disabled, so a
            // click here just reveals the fieldTypeEditWarning view.
            case R.id.radioGroupCustomFieldType:
                if (getIntent().getAction().equals(Intent.ACTION_EDIT)) {
                    findViewById(R.id.fieldTypeEditWarning).setVisibility(View.VISIBLE);
                    return;
                }
                return;
            default:
                AppLog.log(Log.ERROR, "CustomFieldEditor", "Received unknown onClick from " + view.toString());
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customfieldseditor);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnClear).setOnClickListener(this);
        nameEditText = (EditText) findViewById(R.id.editTextCustomFieldName);
        Intent intent = getIntent();
        if (intent != null)
        {
            String action = intent.getAction();
            if (Intent.ACTION_EDIT.equals(action))
            {
                fieldUri = intent.getData();
                RadioGroup group = (RadioGroup) findViewById(R.id.radioGroupCustomFieldType);
                // Disabling every child keeps an existing field's type as stored; clicks on the
                // group itself still reach onClick.
                group.setOnClickListener(this);
                for (int i = 0; i < group.getChildCount(); i++) {
                    group.getChildAt(i).setEnabled(false);
                }
            }
            else if (Intent.ACTION_INSERT.equals(action))
            {
                // The row is inserted only on first creation. After re-creation the URI saved in
                // onSaveInstanceState is reused, so a rotation does not add a second row.
                if (savedInstanceState == null)
                {
                    fieldUri = getContentResolver().insert(intent.getData(), null);
                }
                else
                {
                    fieldUri = Uri.parse(savedInstanceState.getString("customFieldUri"));
                }
                // Finishing from onCreate ends the activity without onResume or onPause running,
                // so the null URI is never queried or updated.
                if (fieldUri == null)
                {
                    AppLog.log(Log.ERROR, "CustomFieldEditor", "Failed to insert new operation into " + getIntent().getData());
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
            else
            {
                AppLog.log(Log.ERROR, "CustomFieldEditor", "Unknown action, exiting");
                finish();
            }
        }
    }

    /**
     * Changes are written here, not by the Save button, which only sets the result and finishes.
     * Finishing with an empty name deletes the row instead of storing a nameless field.
     */
    protected void onPause() {
        super.onPause();
        String fieldName = nameEditText.getText().toString();
        // Only a finishing activity deletes an empty-named row. A pause that does not finish, such
        // as switching apps, writes the current name even when it is empty.
        if (isFinishing()) {
            if (TextUtils.isEmpty(fieldName)) {
                deleteCustomField();
                return;
            }
        }
        if (!deleted) {
            ContentValues fieldValues = new ContentValues();
            fieldValues.put("field_name", fieldName);
            RadioGroup typeGroup = (RadioGroup) findViewById(R.id.radioGroupCustomFieldType);
            // Any checked id other than the two cases below, including -1 when nothing is checked,
            // stores the Text type.
            switch (typeGroup.getCheckedRadioButtonId()) {
                case R.id.radioCustomFieldCheckbox:
                    fieldType = CustomField.toTypeString(CustomField.CustomFieldType.CheckBox);
                    break;
                case R.id.radioCustomFieldLongText:
                    fieldType = CustomField.toTypeString(CustomField.CustomFieldType.LongText);
                    break;
                default:
                    fieldType = CustomField.toTypeString(CustomField.CustomFieldType.Text);
                    break;
            }
            fieldValues.put("field_type", fieldType);
            getContentResolver().update(fieldUri, fieldValues, null, null);
            // Once the row is written, this OK result with the URI replaces whatever Save set
            // before finishing.
            setResult(Activity.RESULT_OK, new Intent().setData(fieldUri));
        }
    }

    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so after a pause the views show what onPause just wrote.
        Cursor cursor = getContentResolver().query(fieldUri, PROJECTION, null, null, "field_name asc");
        RadioButton radioCustomFieldText = (RadioButton) findViewById(R.id.radioCustomFieldText);
        RadioButton rbCustomFieldLongText = (RadioButton) findViewById(R.id.radioCustomFieldLongText);
        RadioButton rbCustomFieldCheckbox = (RadioButton) findViewById(R.id.radioCustomFieldCheckbox);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    nameEditText.setText(cursor.getString(cursor.getColumnIndexOrThrow("field_name")));
                    fieldType = cursor.getString(cursor.getColumnIndexOrThrow("field_type"));
                    // Each button is set by string equality, so a stored type matching none of the
                    // three leaves all unchecked, and onPause would then save it as Text. An empty
                    // or null type checks Text directly.
                    if (!TextUtils.isEmpty(fieldType)) {
                        radioCustomFieldText.setChecked(CustomField.toTypeString(CustomField.CustomFieldType.Text).equals(fieldType));
                        rbCustomFieldCheckbox.setChecked(CustomField.toTypeString(CustomField.CustomFieldType.CheckBox).equals(fieldType));
                        rbCustomFieldLongText.setChecked(CustomField.toTypeString(CustomField.CustomFieldType.LongText).equals(fieldType));
                    } else {
                        radioCustomFieldText.setChecked(true);
                    }
                }
            } catch (IllegalArgumentException e) {
                // A missing column is logged and reported, and the cursor is still closed below.
                AppLog.log(Log.ERROR, "CustomFieldEditor", "Failed to get field info from cursor");
                FirebaseCrash.report(e);
            } catch (Throwable th) {
                // Any other failure closes the cursor before rethrowing.
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the row URI so that re-creating an ACTION_INSERT editor reopens the same row
        // instead of inserting again.
        outState.putString("customFieldUri", fieldUri.toString());
    }
}
