/*
 * Shows one saved payment card passed in activityParams under "card": a type image, a text
 * description and, when the operator enables use_default_card, a toggle that makes it the default
 * card. Deleting asks for confirmation first, calls the delete API and navigates back on success.
 * The card field is read once in initComponents, and every later method relies on it.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

public class CardDetailActivity extends PActivity {

	private PCard card;



	//region ---------------------------------------- Initialization

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_detail);
		setupUI(findViewById(R.id.parent));
		initComponents();
	}


	private void initComponents() {

		// The later setup methods dereference card, so the launching screen must supply it.
		card = activityParams.getParcelable("card");

		setCardTypeImage();

		setCardDescription();

		if (Whitelabel.getOperatorSettings().isEnabled("use_default_card")) {
			setMakeDefaultToggle();
		}
	}


	private void setCardTypeImage() {

		ImageView cardTypeImage = findViewById(R.id.cdaCardTypeImage);
		cardTypeImage.setImageResource(PCard.getResourceForCardType(card));
	}


	private void setCardDescription() {

		String decsription;

		// With no usable name the description is the formatted ph_card_info text with type and
		// tail. A name "Work" with tail "4242" becomes "Work (4242)", while "Visa 4242" already
		// contains the tail and is left unchanged; then " - 7/2027" is appended for month 7 and
		// year 2027.
		if (card.getCardName() == null || card.getCardName().trim().equals("")) {
			decsription = Strings.get(R.string.ph_card_info, card.getCardType(), card.getCardTail());
		} else {
			String name = card.getCardName();
			if (!name.contains(card.getCardTail())) {
				name += " (" + card.getCardTail() + ")";
			}
			decsription = name;
		}

		decsription += " - " + card.getExpMonth() + "/" + card.getExpYear();

		setViewText(findViewById(R.id.cdaCardDescription), decsription);
	}


	private void setMakeDefaultToggle() {

		final ToggleSetting setting = findViewById(R.id.cdaMakeDefaultToggleSetting);
		final ToggleSwitch field = setting.getField();

		// Disable the button if this is already the default card
		if (card.getCardRank().equals("1")) {
			field.toggle(true);
			field.setInputEnabled(false);
		} else {
			field.toggle(false);
			field.setInputEnabled(true);
		}

		// Only switching on triggers a request; switching off does nothing. On success the whole
		// setting is locked, matching how an already-default card is shown, and on failure the
		// switch is turned back off and the API error is shown.
		field.setOnToggleCallback(isChecked -> {
            if (isChecked) {
                showSpinner(Strings.get(R.string.loading));

                PRestService.updateDefaultCard(new HashMap<String, String>() {{
                    put("cardId", card.getId());
                }}, success -> {
                    hideSpinner();
                    setting.setInputEnabled(false);
                }, error -> {
                    hideSpinner();
                    field.toggle(false);   // reset to previous
                    ViewUtils.showApiErrorMessage(error);
                });
            }
        });

		// The setting is made visible only after its state and callback are configured.
		setViewVisibility(setting, true);
	}


	private void deleteCard() {

		showSpinner(Strings.get(R.string.ccd_deleting));

		PRestService.deleteCard(new HashMap<String, String>() {{
			put("cardId", card.getId());
		}}, success -> {
			hideSpinner();
            navigateBack();
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
	}


	//endregion ------------------------------------------------


	//region ---------------------------------------- Listeners/Recyclers


	public void onDeleteButtonClick(View v) {

		// deleteCard is the positive action and the negative action is null, so choosing No only
		// closes the dialog.
		PDialog dialog = new PDialog(this, Strings.get(R.string.ccd_delete), Strings.get(R.string.ccd_deleteConfirmation),
				this::deleteCard, null);

		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));
		dialog.show();
	}


	public void onPrivacyClick(View v) {

		Router.go(PrivacyActivity.class);
	}


	//endregion ------------------------------------------------

}
