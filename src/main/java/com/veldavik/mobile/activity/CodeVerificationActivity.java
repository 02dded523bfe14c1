/*
 * Verifies a three-digit code sent by SMS, email or voice call to the destination passed in
 * activityParams. The instructions label is filled according to the verification method, and the
 * keyboard hides once three digits are typed. Verify sends the code, with either the email or the
 * phone number and optional prefix, to PRestService.verifyCode. On success it stores the
 * verification key and contact; users without a PIN go to PIN creation, while users with one get
 * their parker id saved and continue to login after an alert.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeVerificationActivity
        extends PActivity
{
    private EditText codeTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * For users with a PIN, HAS_PIN is set in the success callback before this runs, so they go to
     * login; others go to CreatePinActivity carrying emailAddress, or phonePrefix when no email
     * was given.
     */
    @Override
    public void navigateForward()
    {
        if (AppData.getBoolean("HAS_PIN"))
        {
            Router.goFromRoot(LoginActivity.class);
        }
        else
        {
            Router.goFromRoot(CreatePinActivity.class, new HashMap<String, Object>()
            {
                {
                    // The anonymous map initializer reads the enclosing activity's activityParams,
                    // and at most one of the two keys is passed on.
                    if (activityParams.containsKey("emailAddress"))
                    {
                        put("emailAddress", activityParams.getString("emailAddress"));
                    }
                    else if (activityParams.containsKey("phonePrefix"))
                    {
                        put("phonePrefix", activityParams.getString("phonePrefix"));
                    }
                }
            });
        }
    }

    public void onVerifyButtonClick(View view)
    {
        // Invalid input shows an alert whose dismissal clears the box and refocuses it.
        if (isCodeValid())
        {
            verifyCode();
        }
        else
        {
            ViewUtils.alert(this,
                    Strings.get(R.string.cvw_invalid_code_title),
                    Strings.get(R.string.cvw_invalid_code_message),
                    this::clearCode);
        }
    }

    private void initComponents()
    {
        String message = "";

        // An unknown or missing method leaves the message empty.
        switch (activityParams.getString("verificationMethod", ""))
        {
            case "SMS":
                message =
                        Strings.get(R.string.cvw_text_info, PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", "")));
                break;

            case "EMAIL":
                // The email text uses a literal "EMAIL" placeholder replaced by the address, not a
                // format argument.
                message = Strings.get(R.string.cvw_email_whats_happening).replace("EMAIL", activityParams.getString("emailAddress", ""));
                break;

            case "VOICE":
                message =
                        Strings.get(R.string.cvw_call_info, PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", "")));
                break;
        }

        setViewText(findViewById(R.id.descriptionLabel), message);

        this.codeTextBox = findViewById(R.id.codeTextBox);
        this.codeTextBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Runs on every edit; the keyboard hides once the text is exactly three digits.
                if (isCodeValid())
                {
                    hideKeyboard();
                }
            }
        });
    }

    private void verifyCode()
    {
        showSpinner(Strings.get(R.string.cvw_progress_message));

        // Three callbacks follow: success, a rejected-code failure that clears the box, and a
        // general failure; each hides the spinner first.
        PRestService.verifyCode(new HashMap<String, String>()
                                {{
                                    put("code", codeTextBox.getText().toString());

                                    // Email takes precedence; otherwise the phone number,
                                    // defaulting to empty, plus the prefix when given.
                                    if (activityParams.containsKey("emailAddress"))
                                    {
                                        put("email", activityParams.getString("emailAddress"));
                                    }
                                    else
                                    {
                                        put("phoneNumber", activityParams.getString("phoneNumber", ""));

                                        if (activityParams.containsKey("phonePrefix"))
                                        {
                                            put("phonePrefix", activityParams.getString("phonePrefix"));
                                        }
                                    }
                                }},
                                response -> {
                                    this.hideSpinner();

                                    try
                                    {
                                        // A missing ppverifiedparker or haspin key throws
                                        // JSONException, which shows the generic API error.
                                        JSONObject data = (JSONObject) response.opt("data");

                                        AppData.setString("VERIFICATION_KEY", data.getString("ppverifiedparker"));

                                        // Stores whichever contact was verified, matching the
                                        // branch used in the request.
                                        if (activityParams.containsKey("emailAddress"))
                                        {
                                            AppData.setString("EMAIL_ADDRESS", activityParams.getString("emailAddress"));
                                        }
                                        else
                                        {
                                            AppData.setString("PHONE_NUMBER", activityParams.getString("phoneNumber", ""));
                                        }

                                        // If user does not have a PIN, navigate to create pin activity
                                        if (!data.getBoolean("haspin"))
                                        {
                                            this.navigateForward();
                                        }
                                        // Else inform user of success, then close activity
                                        else
                                        {
                                            // Saved before navigateForward runs, so the HAS_PIN
                                            // check routes to login.
                                            AppData.setString("PARKER_ID", data.getString("parkerid"));
                                            AppData.setBoolean("HAS_PIN", true);

                                            ViewUtils.alert(this,
                                                    Strings.get(R.string.cvw_verify_success_title),
                                                    Strings.get(R.string.cvw_verify_success),
                                                    this::navigateForward);
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                        ViewUtils.showApiErrorMessage();
                                    }
                                },
                                response -> {
                                    this.hideSpinner();

                                    ViewUtils.showApiErrorMessage(response,
                                            Strings.get(R.string.cvw_invalid_code_title),
                                            Strings.get(R.string.cvw_invalid_code_message),
                                            this::clearCode);
                                },
                                response -> {
                                    this.hideSpinner();
                                    ViewUtils.showApiErrorMessage(response);
                                });
    }

    private boolean isCodeValid()
    {
        // Exactly three ASCII digits: "123" passes, while "12" and "1234" fail; the anchors make
        // find act as a full match.
        Pattern p = Pattern.compile("^[0-9]{3}$");
        Matcher m = p.matcher(this.codeTextBox.getText().toString());
        return m.find();
    }

    private void clearCode()
    {
        this.codeTextBox.setText("");
        // Refocuses the box and shows the keyboard so the user can type the code again.
        setFocusShowKeyboard(this.codeTextBox);
    }
}
