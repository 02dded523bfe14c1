package com.veldavik.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Whitelabel;

public class PaymentMethodFragment extends Fragment {
    private Button ccButton, zoneCashButton, validationButton, familyAccountsButton;
    private ImageButton paypalButton;
    private TextView zoneCashDescriptionText, validationDescriptionText, ccDescriptionText, paypalDescriptionText, familyPaymentMessage, zoneCashAsteriskText, ccAsteriskText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);

        //regular
        zoneCashButton = view.findViewById(R.id.zoneCashButton);
        familyAccountsButton = view.findViewById(R.id.faButton);
        ccButton = view.findViewById(R.id.ccButton);
        paypalButton = view.findViewById(R.id.paypalButton);
        validationButton = view.findViewById(R.id.validationButton);

        //text
        zoneCashDescriptionText = view.findViewById(R.id.zoneCashDescriptionText);
        familyPaymentMessage=view.findViewById(R.id.familyDescriptionText);
        ccDescriptionText = view.findViewById(R.id.ccDescriptionText);
        paypalDescriptionText = view.findViewById(R.id.paypalDescriptionText);
        validationDescriptionText = view.findViewById(R.id.validationDescriptionText);
        zoneCashAsteriskText = view.findViewById(R.id.zoneCashAsteriskText);
        ccAsteriskText = view.findViewById(R.id.ccAsteriskText);
        return view;
    }

    public void showPaymentMethods
        (
                POperatorSettings pos,
                boolean isAccount,
                boolean isFamilyMember,
                boolean familyAcctHasCard,
                boolean familyAcctHasPP,
                int zoneCashCredit,
                int fmaCredit
        )
    {
        //First check if there is only one valid payment method
        if( pos.isOnlyOneValidPaymentMethod(
                zoneCashCredit,
                isAccount,
                isFamilyMember,
                familyAcctHasCard,
                familyAcctHasPP))
        {
            //click that button
            if (!isAccount && !isFamilyMember && pos.getZonecashEnabled() == 1 && zoneCashCredit > 0) {
                zoneCashButton.callOnClick();
            } else if ((!isAccount && !isFamilyMember && pos.getCardBillingEnabled() == 1) || (isAccount || isFamilyMember) && familyAcctHasCard) {
                ccButton.callOnClick();
            } else if ((!isAccount && !isFamilyMember && pos.getPaypalEnabled() == 1) || (isAccount || isFamilyMember) && familyAcctHasPP) {
                paypalButton.callOnClick();
            } else if (!isAccount && !isFamilyMember && pos.getValidationBillingEnabled() == 1) {
                validationButton.callOnClick();
            }
        }
        else{
            //More than one valid payment method.  Show all valid buttons
            //ZoneCash, CC, PayPal, Validation, Family Payment

            //Family Payment shows only if enabled from the operator settings
            //and credit amount is over 0
            //and if it is not a Family Payment account or family member
            if(pos.getFamilyAccountEnabled()==1 && fmaCredit>0 && !isAccount && !isFamilyMember){
                familyAccountsButton.setVisibility(View.VISIBLE);
                familyPaymentMessage.setVisibility(View.VISIBLE);
            }

            //ZONECASH SHOWS ONLY IF ~
            //ZONECASH IS ENABLED FROM THE OPERATOR SETTINGS &&
            //USER IS NOT A FAMILY PAY ACCOUNT &&
            //USER IS NOT A FAMILY MEMBER &&
            //THERE IS A ZONECASH BALANCE
            if (!isAccount && !isFamilyMember && pos.getZonecashEnabled() == 1 && zoneCashCredit > 0) {
                zoneCashButton.setVisibility(View.VISIBLE);
                zoneCashDescriptionText.setVisibility(View.VISIBLE);
                if(Strings.get(R.string.pma_zonecash_asterisk_text).trim().isEmpty()){
                    //The asterisk text is not required.  do nothing.
                }
                else{
                    zoneCashAsteriskText.setVisibility(View.VISIBLE);
                }
            }

            //CREDIT CARD BUTTON SHOWS ONLY IF ~
            //(isAccount is FALSE and isFamilyMember is FALSE
            //AND CREDIT CARD IS ENABLED FOR THE OPERATOR)
            //OR
            //(isAccount is TRUE or isFamilyMember is TRUE AND
            //familyAcctHasCard is true)
            if((!isAccount && !isFamilyMember && pos.getCardBillingEnabled()==1)
                    ||
                    ((isAccount || isFamilyMember) && familyAcctHasCard)
                    ){
                ccButton.setVisibility(View.VISIBLE);
                ccDescriptionText.setVisibility(View.VISIBLE);
                if(Strings.get(R.string.pma_credit_asterisk_text).trim().isEmpty()){
                    //The asterisk text is not required.  do nothing
                }
                else{
                    ccAsteriskText.setVisibility(View.VISIBLE);
                }
            }
            if((!isAccount && !isFamilyMember && pos.getPaypalEnabled()==1)
                    ||
                    ((isAccount || isFamilyMember) && familyAcctHasPP)
                    ){
                paypalButton.setVisibility(View.VISIBLE);
                paypalDescriptionText.setVisibility(View.VISIBLE);
            }
            if(!isAccount && !isFamilyMember && pos.getValidationBillingEnabled()==1 && !Whitelabel.hideValidation()) {
                validationButton.setVisibility(View.VISIBLE);
                validationDescriptionText.setVisibility(View.VISIBLE);
            }
        }
    }
}
