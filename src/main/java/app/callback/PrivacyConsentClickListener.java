/*
 * Applies the ad privacy choice when the consent dialog's button is pressed. The chosen radio
 * button decides between personalized and off. The choice is saved and applied to components, and
 * the ad SDK is started if personalized ads were chosen and it is not yet initialized.
 */
package app.callback;

import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.solmenix.archiveshot.CsjAdManager;
import com.solmenix.archiveshot.R;

import app.archive.ConsentState;
import app.archive.PrivacyManager;

import fragment.AccountFragment;

public class PrivacyConsentClickListener implements DialogInterface.OnClickListener {

    public final AccountFragment fragment;
    public final RadioGroup radioGroup;
    public final RadioButton radioButton;
    public final PrivacyManager consentManager;

    public PrivacyConsentClickListener(AccountFragment fragment, RadioGroup radioGroup, RadioButton radioButton, PrivacyManager consentManager) {
        this.fragment = fragment;
        this.radioGroup = radioGroup;
        this.radioButton = radioButton;
        this.consentManager = consentManager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the given radio button counts as personalized; any other checked button, or none
        // (-1), means OFF.
        ConsentState selected = radioGroup.getCheckedRadioButtonId() == radioButton.getId()
            ? ConsentState.PERSONALIZED
            : ConsentState.OFF;
        consentManager.setPrivacyMode(selected);
        consentManager.applyComponentState();
        // Choosing OFF does not stop an SDK that is already initialized; the long toast below only
        // suggests a restart.
        if (selected == ConsentState.PERSONALIZED && !CsjAdManager.getInstance().isInitialized()) {
            CsjAdManager.getInstance().initialize(fragment.requireContext(), selected);
        }
        Toast.makeText(fragment.requireContext(), R.string.privacy_ad_restart_suggested, Toast.LENGTH_LONG).show();
    }
}
