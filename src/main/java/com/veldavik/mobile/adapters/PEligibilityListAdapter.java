/*
 * Shows a list of eligibility programs that mixes header rows and item rows, picking the layout
 * per position from each entry's isHeader flag. Item rows show the partner, description, validity
 * dates and a discount line derived from type name and rate. They also show a logo and an action
 * button whose label, tag and visibility depend on the entry's default value. Both row kinds are
 * inflated fresh on each getView call and convertView is not used. Every action button shares the
 * one click listener the caller supplies, which tells entries apart through the button's tag.
 */
package com.veldavik.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PEligibility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PEligibilityListAdapter extends ArrayAdapter<PEligibility> {
    private final static int HEADER = 0;
    private final static int SECTION = 1;

    /**
     * This is the same list handed to the base ArrayAdapter. getItem and getItemViewType read it
     * directly by position.
     */
    private final ArrayList<PEligibility> data;
    private final LayoutInflater inf;

    private final View.OnClickListener activateClickListener;

    public PEligibilityListAdapter(Context context, ArrayList<PEligibility> data, View.OnClickListener activateClickListener) {
        super(context, R.layout.eligibility_list_item, data);
        this.activateClickListener = activateClickListener;
        this.data = data;
        inf = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PEligibility eligibility = getItem(position);
        View view = (this.getItemViewType(position) == HEADER) ? getHeaderView(eligibility, parent) : getItemView(eligibility, parent);

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).isHeader() ? HEADER : SECTION;
    }

    @Override
    public PEligibility getItem(int position) {
        return data.get(position);
    }

    private View getHeaderView(PEligibility eligibility, ViewGroup parent) {
        View headerView = inf.inflate(R.layout.eligibility_header, parent, false);
        TextView headerName = headerView.findViewById(R.id.eligibilityHeaderName);
        headerName.setText(eligibility.getHeaderName());

        return headerView;
    }

    private View getItemView(PEligibility eligibility, ViewGroup parent) {
        View itemView = inf.inflate(R.layout.eligibility_list_item, parent, false);
        TextView signup_partner_name = itemView.findViewById(R.id.eligibilityPartnerName);
        TextView description = itemView.findViewById(R.id.eligibilityDescription);
        TextView valid_from_eligibility_data = itemView.findViewById(R.id.valid_from_eligibility_data);
        TextView valid_to_eligibility_data = itemView.findViewById(R.id.valid_to_eligibility_data);

        TextView discount_details_json = itemView.findViewById(R.id.eligibilityDiscount);
        ImageView eligibilityIcon = itemView.findViewById(R.id.eligibilityIcon);
        Button activeEligibilityBtn = itemView.findViewById(R.id.activateEligibility);

        signup_partner_name.setText(eligibility.getPartner_name());
        description.setText(eligibility.getVerificationDescription());
        valid_from_eligibility_data.setText(" " + eligibility.getValid_from() + " ");
        valid_to_eligibility_data.setText(" " + eligibility.getValid_to());

        // Stays empty when there are no discount details or the type name matches none of the four
        // cases, which leaves the discount line blank. A null type name would make the string
        // switch throw NullPointerException.
        String discount_type_value = "";
        if(eligibility.getDiscount_details_JSON() != null) {
            switch((eligibility.getType_name())){
                case "directticket":
                    discount_type_value = "Discount: Direct Ticket";
                    break;
                case "flat":
                    // Flat rate is given in cents
                    int flat_rate = Integer.parseInt(eligibility.getRate());
                    // For example, rate "250" gives 250 / 100.0 = 2.5, which the "0.00" pattern
                    // formats as "2.50", producing "Discount: $ 2.50". A non-numeric rate throws
                    // NumberFormatException from parseInt.
                    double d = (double)flat_rate/100;
                    DecimalFormat df = new DecimalFormat("0.00");
                    discount_type_value = "Discount: $ " + df.format(d);
                    break;
                case "newticket":
                    discount_type_value = "Discount: New Ticket";
                    break;
                case "percentage":
                    // The rate string is shown as given, so "15" becomes "Discount: 15%".
                    discount_type_value = "Discount: " + eligibility.getRate() + "%";
                    break;
            }
        }

        discount_details_json.setText(discount_type_value);


        // With no default value the button reads ENROLL. Its tag packs partner name, verification
        // id, logo URL and signup instruction into one "<"-separated string for the shared
        // listener to split.
        if(eligibility.getDefaultValue() == null)
        {
            activeEligibilityBtn.setTag(eligibility.getPartner_name() + "<" + eligibility.getVerification_id() + "<" + eligibility.getVerificationType_logo_url() + "<" + eligibility.getSignup_instruction());
            activeEligibilityBtn.setOnClickListener(activateClickListener);
            activeEligibilityBtn.setText("ENROLL");
        }
        else if(eligibility.getDefaultValue().equals("0"))
        {
            // A default value of "0" tags the button with the entry identifier instead. The
            // listener must tell this tag from the ENROLL form by its content.
            activeEligibilityBtn.setTag(eligibility.getIdentifier());
            activeEligibilityBtn.setOnClickListener(activateClickListener);
            activeEligibilityBtn.setText("ACTIVATE");
        }
        else if(eligibility.getDefaultValue().equals("1"))
        {
            // A default value of "1" hides the button. Any other value leaves the freshly inflated
            // button as laid out, with no listener attached.
            activeEligibilityBtn.setVisibility(View.GONE);
        }

        if (eligibility.getVerificationType_logo() != null) {
            eligibilityIcon.setImageBitmap(eligibility.getVerificationType_logo());
        } else {
            // A transparent drawable keeps the icon slot empty when no logo bitmap is loaded.
            eligibilityIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return itemView;
    }
}
