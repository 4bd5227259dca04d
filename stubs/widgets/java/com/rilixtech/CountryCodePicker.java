/*
 * Stand-in for com.rilixtech's CountryCodePicker (joielechong CountryCodePicker 1.7.8 - 2.3.3,
 * JitPack), which no registry here serves: only the members this app calls.
 */
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Shows the selected country's calling code ("+1"). A click opens a list of countries; picking
 * one updates the text and tells the OnCountryChangeListener. The first selection is the
 * country of the default locale when it is in the list, otherwise the United States.
 */
public class CountryCodePicker extends AppCompatTextView {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    /**
     * The stub offers only these thirteen countries, not the library's full world list, so any
     * other locale gets the United States as its start.
     */
    private static final Country[] COUNTRIES = {
            new Country("AU", "61", "Australia"),
            new Country("BR", "55", "Brazil"),
            new Country("CA", "1", "Canada"),
            new Country("CN", "86", "China"),
            new Country("FR", "33", "France"),
            new Country("DE", "49", "Germany"),
            new Country("IN", "91", "India"),
            new Country("IT", "39", "Italy"),
            new Country("JP", "81", "Japan"),
            new Country("MX", "52", "Mexico"),
            new Country("ES", "34", "Spain"),
            new Country("GB", "44", "United Kingdom"),
            new Country("US", "1", "United States"),
    };

    private Country selectedCountry;
    private OnCountryChangeListener onCountryChangeListener;

    public CountryCodePicker(Context context) {
        super(context);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });
        select(defaultCountry(), false);
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        onCountryChangeListener = listener;
    }

    /** The selected country's calling code as digits without '+', for example "1". */
    public String getSelectedCountryCode() {
        return selectedCountry.getPhoneCode();
    }

    private void showCountryDialog() {
        String[] labels = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            labels[i] = COUNTRIES[i].toString();
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(COUNTRIES[which], true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void select(Country country, boolean notify) {
        selectedCountry = country;
        setText("+" + country.getPhoneCode());
        if (notify && onCountryChangeListener != null) {
            onCountryChangeListener.onCountrySelected(country);
        }
    }

    private static Country defaultCountry() {
        String iso = Locale.getDefault().getCountry();
        Country fallback = null;
        for (Country country : COUNTRIES) {
            if (country.getIso().equalsIgnoreCase(iso)) {
                return country;
            }
            if ("US".equals(country.getIso())) {
                fallback = country;
            }
        }
        return fallback;
    }
}
