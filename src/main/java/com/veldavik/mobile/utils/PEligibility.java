/*
 * Models one row of an eligibility list: either a header row holding only a name, or an entry
 * parsed from JSON with partner, validity, verification and optional discount details. An entry
 * can fetch its verification logo from a URL on a background AsyncTask. When the bitmap arrives,
 * it is stored on the entry and the adapter passed to loadImage is told to redraw. Until then, or
 * if loading fails, getVerificationType_logo returns null.
 */
package com.veldavik.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.veldavik.mobile.adapters.PEligibilityListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PEligibility {
    private String partner_name;
    private String valid_from;
    private String valid_to;
    private String signup_instruction;

    private String verification_description;
    private String verification_type_logo_url;
    private Bitmap verification_type_logo;

    private String default_value;
    private String identifier;
    private String verification_id;

    private String type_name;
    private String rate;

    private JSONObject discount_details_JSON;

    private PEligibilityListAdapter eligibility_adapter;


    private String headerName;
    private boolean isHeader;



    /**
     * Each field is read only when its key is present and not JSON null, so absent keys leave
     * nulls instead of throwing. The JSON keys can differ from the field names: vt_logo feeds the
     * logo URL and default feeds default_value.
     */
    public PEligibility(JSONObject jsonObject ) throws JSONException {
            partner_name = jsonObject.isNull("partner_name") ? null : jsonObject.getString("partner_name");
            verification_type_logo_url = jsonObject.isNull("vt_logo") ? null : jsonObject.getString("vt_logo");
            verification_description = jsonObject.isNull("verification_description") ? null : jsonObject.getString("verification_description");
            valid_from = jsonObject.isNull("valid_from") ? null : jsonObject.getString("valid_from");
            valid_to = jsonObject.isNull("valid_to") ? null : jsonObject.getString("valid_to");
            default_value = jsonObject.isNull("default") ? null : jsonObject.getString("default");
            identifier = jsonObject.isNull("identifier") ? null : jsonObject.getString("identifier");
            verification_id = jsonObject.isNull("verification_id") ? null : jsonObject.getString("verification_id");

            // discount_details is used only when it is a JSON object. Any other type leaves the
            // details JSON, type_name and rate all null.
            Object obj = jsonObject.isNull("discount_details") ? null : jsonObject.get("discount_details");
            if(obj instanceof JSONObject){
                discount_details_JSON = (JSONObject) obj;
                type_name = discount_details_JSON.isNull("type_name") ? null : discount_details_JSON.getString("type_name");
                rate = discount_details_JSON.isNull("rate") ? null : discount_details_JSON.getString("rate");
            }

            signup_instruction = !jsonObject.isNull("signup_instruction") ? jsonObject.getString("signup_instruction") : null;
    }

    /**
     * Header rows set only headerName; every data field stays null.
     */
    public PEligibility(String headerName){
        this.headerName = headerName;
        isHeader = true;
    }

    public Bitmap getVerificationType_logo() { return verification_type_logo; }

    public String getVerificationType_logo_url() {
        return verification_type_logo_url;
    }

    public String getPartner_name(){
        return partner_name;
    }

    public String getValid_from(){
        return valid_from;
    }

    public String getValid_to(){
        return valid_to;
    }

    public String getSignup_instruction() {return signup_instruction;}

    public String getVerificationDescription() { return verification_description; }

    public String getDefaultValue() {return default_value;}

    public String getIdentifier() {return identifier;}

    public String getVerification_id() {return verification_id;}

    public String getHeaderName(){
        return headerName;
    }

    public boolean isHeader(){
        return isHeader;
    }

    public JSONObject getDiscount_details_JSON(){
        return discount_details_JSON;
    }

    public String getType_name() {return type_name;}

    public String getRate() {return rate;}

    /**
     * Keeps the adapter so the task can refresh it later. A null or empty URL starts no download
     * and leaves the logo null. Each call starts a new task, so calling twice downloads the image
     * twice.
     */
    public void loadImage(PEligibilityListAdapter adapter){
        eligibility_adapter = adapter;
        if(!(verification_type_logo_url == null || verification_type_logo_url.equals(""))) {
            new ImageLoadTask().execute(verification_type_logo_url);
        }
    }


    /**
     * As a non-static inner class, the task writes its result into this entry's logo field and
     * holds a reference to the entry while it runs.
     */
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            // Runs off the main thread. Any exception becomes a null result, which onPostExecute
            // logs as a failure.
            try {
                return getBitmapFromURL(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread, so storing the bitmap and notifying the
            // adapter happen where UI updates are allowed.
            if(result != null){
                PLog.i("ImageLoadTask", "Successfully loaded image");
                verification_type_logo = result;

                // Update adapter that new image is set.
                if(eligibility_adapter != null) {eligibility_adapter.notifyDataSetChanged();}
            } else {
                PLog.e("ImageLoadTask", "Failed to load image");
            }
        }

        /**
         * Opens a plain connection and decodes the response stream directly. decodeStream returns
         * null for data it cannot decode, and an IOException also yields null.
         */
        Bitmap getBitmapFromURL(String src) {
            try {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
