/*
 * Dialog offered on back press with three choices: close it, exit through the host activity's
 * finishAffinity, or open the store listing. The buttons are wired in onCreateView from the
 * inflated layout. If the listing cannot be opened, the host activity is finished instead.
 */
package com.dorvanex.gallerygo.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorvanex.gallerygo.R;

public class RateUsDialog extends DialogFragment {

    private Button btnCancelDialog, btnExitApp, btnRateApp;

    /**
     * Factory with no arguments; the dialog keeps no state beyond its button references.
     */
    public static RateUsDialog newInstance(){
        return new RateUsDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate_us, container);

        btnCancelDialog = view.findViewById(R.id.btnCancel);
        btnExitApp = view.findViewById(R.id.btnExit);
        btnRateApp = view.findViewById(R.id.btnRateUs);

        btnCancelDialog.setOnClickListener(v -> dismiss());

        // getActivity returns null once the fragment is detached, so exit is only attempted while
        // a host is attached.
        btnExitApp.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finishAffinity();
            }
        });

        btnRateApp.setOnClickListener(v -> rateApp());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Each caught exception finishes the host activity, so a failed store launch still closes the
     * screen the dialog was shown over.
     */
    private void rateApp() {
        //rate the app
        String BASE_URL = "https://play.google.com/store/apps/details?id=com.dorvanex.gallerygo";
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BASE_URL));
        try {
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } catch (SecurityException e) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } catch (IllegalArgumentException e) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } catch (NullPointerException e) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
