/*
 * A full-screen text entry screen started by xtSystem.showTextInput. It reads the title, hint,
 * initial text, maximum length and autocorrect choice from intent extras and streams each edit to
 * native code. It reports how entry ended through xtTextInputOver: 1 for Done or Enter, 0 for a
 * tap on the background pad, and 2 when the screen is destroyed without either. The submitted flag
 * lets at most one end report through. Focus state follows onResume and onPause.
 */
package io.bravaria;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.foreversaturn.pockettown.R;

public class xtTextInputActivity extends Activity
{
    /**
     * Set by whichever path reports the end first, and checked before every xtTextInputOver call.
     */
    private boolean submitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Assumes the starting intent carries extras; showTextInput sets all five keys.
        Bundle extras = getIntent().getExtras();

        setTitle(extras.getString(EXTRAS_PARAM_TITLE));
        setContentView(R.layout.activity_text_input);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setFinishOnTouchOutside(false);

        TextView textInputEdit = findViewById(R.id.TextInputEdit);
        textInputEdit.setHint(extras.getString(EXTRAS_PARAM_HINT));
        // The initial text is appended before the length filter and the text watcher are attached.
        // Text longer than the limit therefore stays as given, and it is not echoed to native
        // code.
        textInputEdit.append(extras.getString(EXTRAS_PARAM_INITIAL_TEXT));

        InputFilter[] filter = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(extras.getInt(EXTRAS_PARAM_MAX_LENGTH));
        textInputEdit.setFilters(filter);

        if(extras.getBoolean(EXTRAS_PARAM_ALLOW_AUTO_CORRECT))
        {
            textInputEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                                       InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                                       InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        }
        else
        {
            // The visible-password variation turns off suggestions and autocorrect while still
            // showing the typed characters.
            textInputEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                                       InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        textInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter arrives as a KeyEvent, possibly more than once, and submitText's
                // guard keeps it from reporting twice.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submitText(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        textInputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Sends the full current text after every change, not a delta, so native code
                // always holds the latest string.
                xtSystem.xtTextInputUpdateText(s.toString());
            }
        });

        // Down events are consumed so that the matching up event reaches this listener. An up ends
        // entry with reason 0 and keeps whatever text the watcher last sent.
        findViewById(R.id.BackgroundInputPad).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                // Ending here sets submitted, so neither onDestroy nor a later tap reports again.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                {
                    if(submitted == false)
                    {
                        submitted = true;
                        xtSystem.xtTextInputOver(0);
                        finish();
                    }
                    return true;
                }
                else if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                {
                    return true;
                }
                return false;
            }
        });
    }

    private void submitText(String text)
    {
        if(submitted == false)
        {
            submitted = true;
            // The final text is sent immediately before reason 1, so native code receives the
            // submitted string ahead of the end report.
            xtSystem.xtTextInputUpdateText(text);
            xtSystem.xtTextInputOver(1);
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Reason 2 is sent only when neither submitText nor a background tap has already reported
        // completion.
        if (submitted == false)
        {
            // User canceled.
            submitted = true;
            xtSystem.xtTextInputOver(2);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with onPause: native code sees false while another screen covers this one, and
        // true again on return.
        xtSystem.xtTextInputUpdateIsFocused(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        xtSystem.xtTextInputUpdateIsFocused(false);
    }

    /**
     * Keys shared with xtSystem.showTextInput, which writes all five into the starting intent.
     */
    public static final String EXTRAS_PARAM_TITLE = "EXTRAS_PARAM_TITLE";
    public static final String EXTRAS_PARAM_HINT = "EXTRAS_PARAM_HINT";
    public static final String EXTRAS_PARAM_INITIAL_TEXT = "EXTRAS_PARAM_INITIAL_TEXT";
    public static final String EXTRAS_PARAM_MAX_LENGTH = "EXTRAS_PARAM_MAX_LENGTH";
    public static final String EXTRAS_PARAM_ALLOW_AUTO_CORRECT = "EXTRAS_PARAM_ALLOW_AUTO_CORRECT";
}
